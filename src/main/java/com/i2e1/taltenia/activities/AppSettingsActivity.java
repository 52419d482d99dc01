/*
 * Shows the settings screen: a toolbar, the version text, and two option rows built in code and
 * added to a layout container. The logout row opens a confirmation dialog, and each way that
 * dialog can close writes a LocationRecord to LocalDataStore and sends a matching Analytics event.
 * The help row opens a custom dialog whose buttons open HelpMeActivity, close the dialog, or start
 * account deletion. For deletion, the progressDialog field is shared between the click handler and
 * the WebRequestUtils callbacks, which either log out or show an error.
 */
package com.i2e1.taltenia.activities;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import com.i2e1.taltenia.R;
import com.taltenia.application.AppController;
import com.i2e1.taltenia.model.LocationRecord;
import com.i2e1.taltenia.share.Analytics;
import com.i2e1.taltenia.share.AppUtils;
import com.i2e1.taltenia.share.WebRequestUtils;
import com.i2e1.taltenia.widget.CustomFontTextView;
import com.i2e1.taltenia.widget.SettingsOptionView;

import app.database.LocalDataStore;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity for the app settings.
 * Contains the logout and help options.
 */
public class AppSettingsActivity extends BaseActivity {

  /**
   * Filled in by setupViews; the two rows are created there rather than inflated from the layout.
   */
  private CustomFontTextView versionText;
  private SettingsOptionView logoutRow;
  private SettingsOptionView helpRow;
  /**
   * Created again on each delete-account tap, so the callbacks dismiss whichever dialog is current
   * when they run.
   */
  private ProgressDialog progressDialog;


  @Override
  protected void onCreate(Bundle savedInstance) {
    super.onCreate(savedInstance);
    setContentView(R.layout.activity_app_settings);
    // Reports the screen view before the views are built.
    Analytics.getInstance(AppController.getInstance()).trackScreen(this,"App Settings");
    setupViews();
  }

  private void setupToolbar() {
    Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
    setSupportActionBar(toolbar);
    getSupportActionBar().setTitle(getString(R.string.more_menu_app_settings));
    getSupportActionBar().setHomeButtonEnabled(true);
    getSupportActionBar().setDisplayHomeAsUpEnabled(true);
  }

  /**
   * The toolbar must be set up first because setupToolbar installs it as the support action bar
   * that onOptionsItemSelected relies on.
   */
  private void setupViews() {
    setupToolbar();
    versionText = (CustomFontTextView) findViewById(R.id.version_text);
    // The version passed into the format string is a fixed literal, not read from the package.
    versionText.setText(getString(R.string.version_info, "2.2.7(436)"));

    LinearLayout containerLayout = (LinearLayout) findViewById(R.id.view_group);
    //add logout
    logoutRow = new SettingsOptionView(AppSettingsActivity.this);
    logoutRow.setup(getString(R.string.logout), R.drawable.ic_logout_black, true, true);
    containerLayout.addView(logoutRow);

    //add help
    helpRow = new SettingsOptionView(AppSettingsActivity.this);
    helpRow.setup(getString(R.string.help_tag), R.drawable.help_me_icon, true, false);
    containerLayout.addView(helpRow);

    // Each lambda ignores its own logic and forwards to a handler, which only opens the matching
    // dialog.
    logoutRow.setOnClickListener(v -> onLogoutClicked(v));
    helpRow.setOnClickListener(v -> onHelpClicked(v));
  }

  private void onLogoutClicked(View view) {
    showLogoutDialog();
  }

  private void onHelpClicked(View view) {
    showHelpDialog();
  }

  private void showLogoutDialog() {
    Dialog d;
    AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AlertDialogTheme);
    builder.setCancelable(true);

    builder.setTitle(getString(R.string.logout_confirm_text));
    // Cancel logs the same "no" record and event as backing out of the dialog. Calling dismiss()
    // does not fire the cancel listener, so each choice is logged once.
    builder.setNegativeButton(getString(R.string.cancel_tag), (dialog, which) -> {
      dialog.dismiss();
      LocationRecord record = new LocationRecord();
      record.setAddress("More");
      record.setCity("logout");
      record.setCountry("logout");
      JSONObject jsonObject = new JSONObject();
      try {
        jsonObject.put("option", "no");
      } catch (JSONException e) {
        e.printStackTrace();
      }
      record.setExtrasJson(jsonObject.toString());
      LocalDataStore.getInstance(AppController.getInstance()).insertRecord(record);
      HashMap<String, String> propsmap = new HashMap<String, String>();
      propsmap.put("Origin", record.getAddress());
      propsmap.put("option", "no");
      Analytics.getInstance(AppController.getInstance()).trackEvent(record.getCity(),propsmap);
    });

    // Confirming hands off to onLogoutConfirmed, which logs "yes" in place of "no".
    builder.setPositiveButton(getString(R.string.sign_out), (dialog, which) -> {
      onLogoutConfirmed(dialog, which);
    });
    // Runs when the dialog is cancelled by back press or an outside touch (setCancelable(true)),
    // recording the same "no" outcome as the Cancel button.
    builder.setOnCancelListener(dialog -> {
      LocationRecord record = new LocationRecord();
      record.setAddress("More");
      record.setCity("logout");
      record.setCountry("logout");
      JSONObject jsonObject = new JSONObject();
      try {
        jsonObject.put("option", "no");
      } catch (JSONException e) {
        e.printStackTrace();
      }
      record.setExtrasJson(jsonObject.toString());
      LocalDataStore.getInstance(AppController.getInstance()).insertRecord(record);
      HashMap<String, String> propsmap = new HashMap<String, String>();
      propsmap.put("Origin", record.getAddress());
      propsmap.put("option", "no");
      Analytics.getInstance(AppController.getInstance()).trackEvent(record.getCity(),propsmap);
    });
    d = builder.create();
    // Any exception from show() is swallowed, and the window sizing below still runs.
    try {
      d.show();
    } catch (Exception e) {

    }

    WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
    Window window = d.getWindow();
    // Copies the current attributes so that only the width and height differ from the dialog's
    // defaults.
    lp.copyFrom(window.getAttributes());
    //This makes the dialog take up the full width
    lp.width = WindowManager.LayoutParams.MATCH_PARENT;
    lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
    window.setAttributes(lp);
  }

  /**
   * Logs out and closes the screen before recording. finish() only schedules the teardown, so the
   * record and event below are still written, with "option" set to "yes".
   */
  private void onLogoutConfirmed(DialogInterface dialog, int which) {
    AppUtils.logout(this);
    dialog.dismiss();
    finish();
    LocationRecord record = new LocationRecord();
    record.setAddress("More");
    record.setCity("logout");
    record.setCountry("logout");
    JSONObject jsonObject = new JSONObject();
    try {
      jsonObject.put("option", "yes");
    } catch (JSONException e) {
      e.printStackTrace();
    }
    record.setExtrasJson(jsonObject.toString());
    LocalDataStore.getInstance(AppController.getInstance()).insertRecord(record);
    HashMap<String, String> propsmap = new HashMap<String, String>();
    propsmap.put("Origin", record.getAddress());
    propsmap.put("option", "yes");
    Analytics.getInstance(AppController.getInstance()).trackEvent(record.getCity(),propsmap);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // The toolbar's up arrow (enabled in setupToolbar) arrives as android.R.id.home and just
    // closes this screen.
    if (item.getItemId() == android.R.id.home) {
      finish();
      return true;
    }
    return super.onOptionsItemSelected(item);
  }

  /**
   * Inflates a custom layout whose three buttons share one AlertDialog, built here before the
   * listeners so each can dismiss it.
   */
  private void showHelpDialog() {
    final AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AlertDialog_White);
    final View layout = getLayoutInflater().inflate(R.layout.layout_app_help_dialog, null);
    builder.setView(layout);
    builder.setCancelable(true);
    final AlertDialog dialog = builder.create();

    layout.findViewById(R.id.help_me_btn).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        dialog.dismiss();
        Intent intent = new Intent(AppSettingsActivity.this, HelpMeActivity.class);
        // Tags the launch with "app_settings" so HelpMeActivity can tell where it was opened from.
        intent.putExtra("origin","app_settings");
        startActivity(intent);
      }
    });

    layout.findViewById(R.id.delete_account_btn).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        // Shows a cancelable wait spinner while the delete request runs. Cancelling it does not
        // stop the request.
        progressDialog = new ProgressDialog(AppSettingsActivity.this);
        progressDialog.setMessage(getString(R.string.message_please_wait));
        progressDialog.setCancelable(true);
        if (progressDialog != null) {
          progressDialog.show();
        }
        WebRequestUtils.deleteAccount(new WebRequestUtils.ResponseCallback() {
              @Override
              public void onSuccess(String msg) {
                // The callback can arrive after the screen is closing, so all dialog and logout
                // work is skipped then.
                if(isFinishing()) {
                  return;
                }
                try {
                  if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                  }
                } catch (Exception ex) {
                  // Ignore any exceptions
                }
                dialog.dismiss();
                // After a successful deletion the user is logged out, the same as a confirmed
                // logout but with nothing recorded.
                AppUtils.logout(AppSettingsActivity.this);
              }

              @Override
              public void onFailure(String err) {
                if(isFinishing()) {
                  return;
                }
                try {
                  if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                  }
                } catch (Exception ex) {
                  // Ignore any exceptions
                }
                dialog.dismiss();
                // On failure only the error message is shown, and the user stays logged in.
                AppUtils.showErrorMessage(AppSettingsActivity.this, getString(R.string.delete_account_error));
              }
            });
      }
    });

    layout.findViewById(R.id.cancel_btn).setOnClickListener(v -> {
          dialog.dismiss();
        }
    );

    // As with the logout dialog, a failure in show() is ignored before the window is widened.
    try {
      dialog.show();
    } catch (Exception e) {

    }

    WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
    Window window = dialog.getWindow();
    lp.copyFrom(window.getAttributes());
    //This makes the dialog take up the full width
    lp.width = WindowManager.LayoutParams.MATCH_PARENT;
    lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
    window.setAttributes(lp);
  }

}
