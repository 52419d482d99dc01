/*
 * Settings screen for the daily greeting reminder and for choosing between two app packages. The
 * switch only mirrors the session flag: onResume copies isDailyGreetingReminderSet into it.
 * Enabling goes through DailyGreetReminderGuideActivity, while disabling happens here after a
 * confirmation dialog by cancelling the alarm and clearing the flag. The app choice row appears
 * only when both packages are installed, and a radio change writes the chosen package name to
 * AppPreferences.
 */
package com.i2e1.taltenia.activities;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RadioGroup;
import android.widget.Switch;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import com.i2e1.taltenia.R;
import com.taltenia.application.AppController;
import com.i2e1.taltenia.share.Analytics;
import com.i2e1.taltenia.share.AppPreferences;
import com.i2e1.taltenia.share.AppUtils;
import com.i2e1.taltenia.share.DailyGreetings;
import com.i2e1.taltenia.widget.CustomFontTextView;

public class NotificationSettingsActivity extends BaseActivity {

  private CustomFontTextView versionText;
  private Switch notificationSwitch;
  private View enableRow;
  private View whatsappRow;
  private RadioGroup appChoiceGroup;

  /**
   * The whole row works as a toggle: with a reminder set it asks before disabling, otherwise it
   * opens the guide to enable one.
   */
  private void onEnableClicked(View btn) {
    if (session.isDailyGreetingReminderSet()) {
      showDisableDialog();
    } else {
      setNotificationsEnabled(true);
    }
  }

  private void onDisableConfirmed(AlertDialog dialog, View btn) {
    dialog.dismiss();
    setNotificationsEnabled(false);
  }

  /**
   * Enabling only starts the guide and changes no state here; onResume updates the switch on
   * return. Disabling unchecks the switch, cancels the alarm and clears the stored flag, tagged
   * with this screen's name.
   */
  private void setNotificationsEnabled(boolean enabled) {
    if (enabled) {
      Intent reminderIntent = new Intent(NotificationSettingsActivity.this, DailyGreetReminderGuideActivity.class);
      reminderIntent.putExtra("EXTRA_ORIGIN", "More");
      startActivity(reminderIntent);
      overridePendingTransition(0, 0);
    } else {
      notificationSwitch.setChecked(false);
      DailyGreetings.cancelAlarm(NotificationSettingsActivity.this);
      session.setDailyGreetingReminderSet("NotificationSettings", false);
      AppUtils.showToast(NotificationSettingsActivity.this, getString(R.string.txt_daily_greeting_reminder_disabled));
    }
  }

  private void setupToolbar() {
    Toolbar toolbar = findViewById(R.id.toolbar);
    setSupportActionBar(toolbar);
    getSupportActionBar().setTitle(getString(R.string.title_notifications));
    getSupportActionBar().setHomeButtonEnabled(true);
    getSupportActionBar().setDisplayHomeAsUpEnabled(true);
  }

  private void initViews() {
    setupToolbar();

    versionText = findViewById(R.id.txt_version);
    versionText.setText(getString(R.string.fmt_version, "2.2.7(436)"));


    notificationSwitch = findViewById(R.id.switch_notify);
    enableRow = findViewById(R.id.row_enable_notifications);
    enableRow.requestFocus();

    whatsappRow = findViewById(R.id.row_whatsapp_preference);
    appChoiceGroup = findViewById(R.id.whatsapp_choice_group);

    setupAppChooser();

    enableRow.setOnClickListener(view -> onEnableClicked(view));
  }

  private void showDisableDialog() {
    AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.Custom_Dialog_Style_1);
    View confirmDialog = getLayoutInflater().inflate(R.layout.dialog_confirm_disable, null);
    builder.setView(confirmDialog);
    builder.setCancelable(true);

    // Created before the button listeners so both lambdas can capture it: cancel only dismisses,
    // while confirm dismisses and then disables.
    AlertDialog disableDialog = builder.create();

    confirmDialog.findViewById(R.id.btn_disable_cancel).setOnClickListener(view -> disableDialog.dismiss());
    confirmDialog.findViewById(R.id.btn_disable_confirm).setOnClickListener(view -> onDisableConfirmed(disableDialog, view));

    // Any exception from show() is ignored, and the window sizing below still runs.
    try {
      disableDialog.show();
    } catch (Exception e) {}

    // Applied after show() so the dialog window exists; it then spans the full width and its
    // height fits the content.
    WindowManager.LayoutParams params = new WindowManager.LayoutParams();
    Window window = disableDialog.getWindow();
    params.copyFrom(window.getAttributes());
    params.width = WindowManager.LayoutParams.MATCH_PARENT;
    params.height = WindowManager.LayoutParams.WRAP_CONTENT;
    window.setAttributes(params);
  }

  private void setupAppChooser() {
    // Each installed package adds one. getApplicationInfo throws NameNotFoundException for a
    // missing package, which leaves the count unchanged, so the result is 0, 1 or 2.
    int appCount = 0;
    try {
      if (getPackageManager().getApplicationInfo("com.whatsapp.w4b", 0) != null) {
        appCount += 1;
      }
    } catch (PackageManager.NameNotFoundException t) {
    }
    try {
      if (getPackageManager().getApplicationInfo("com.whatsapp", 0) != null) {
        appCount += 1;
      }
    } catch (PackageManager.NameNotFoundException t) {
    }

    // The row is shown and wired only when both packages are installed (count 2); with one or none
    // it keeps its layout visibility and gets no listener.
    if (appCount > 1) {
      whatsappRow.setVisibility(View.VISIBLE);

      String packageName = AppPreferences.getInstance(AppController.getInstance()).getWhatsAppPackage();
      if ("com.whatsapp".equals(packageName)) {
        appChoiceGroup.check(R.id.rb_whatsapp_public);
      } else {
        appChoiceGroup.check(R.id.rb_whatsapp_biz);
      }

      // Attached after check() so the preselection above does not write the preference.
      appChoiceGroup.setOnCheckedChangeListener((radioGroup, checkedId) -> onAppSelected(radioGroup, checkedId));
    }
  }

  private void onAppSelected(RadioGroup radioGroup, int checkedId) {
    // Writes only when the callback's id is the group's current selection; each of the two ids
    // maps to one package name, and any other id changes nothing.
    if (appChoiceGroup.getCheckedRadioButtonId() == checkedId) {
      if (checkedId == R.id.rb_whatsapp_biz) {
        AppPreferences.getInstance(AppController.getInstance()).setWhatsAppPackage("com.whatsapp.w4b");
      } else if(checkedId == R.id.rb_whatsapp_public) {
        AppPreferences.getInstance(AppController.getInstance()).setWhatsAppPackage("com.whatsapp");
      }
    }
  }


  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_notifications_settings);

    Analytics.getInstance(AppController.getInstance()).trackScreen(this, "App Settings");

    initViews();
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    if (item.getItemId() == android.R.id.home) {

      finish();

      return true;
    }
    return super.onOptionsItemSelected(item);
  }

  @Override
  protected void onResume() {
    super.onResume();

    // Re-read on every resume, so the switch reflects a reminder set in the guide activity.
    notificationSwitch.setChecked(session.isDailyGreetingReminderSet());
  }
}
