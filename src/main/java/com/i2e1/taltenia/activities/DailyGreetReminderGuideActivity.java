/*
 * Runs a setup screen that leads the user through a series of dialogs toward granting the
 * draw-over-other-apps permission and turning on a daily morning greeting. onCreate picks the
 * opening dialog by time of day and queues an automatic permission check. Each dialog moves to
 * another dialog, finishes the activity, or calls checkOverlayPermission, which opens the system
 * overlay settings when the permission is missing. Results come back through onActivityResult.
 * Once permission is present, showContent may first go once through an auto-start screen, then
 * reveals the confirmation layout and, if the greeting is not yet on, schedules the daily alarm.
 * All dialogs share the single dialog field, so each new one dismisses the one before it.
 */
package com.i2e1.taltenia.activities;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.core.text.HtmlCompat;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.request.RequestOptions;
import com.i2e1.callbubbles.AutoStartPermissionActivity;
import com.i2e1.taltenia.R;
import com.taltenia.application.AppController;
import com.i2e1.taltenia.events.SaveStub;
import com.i2e1.taltenia.cards.model.ActionType;
import com.i2e1.taltenia.cards.model.BoardCard;
import com.i2e1.taltenia.cards.model.CardContent;
import com.i2e1.taltenia.model.LanguageSetting;
import com.i2e1.taltenia.share.LocaleHelper;
import com.i2e1.taltenia.share.Logger;
import com.i2e1.taltenia.share.Analytics;
import com.i2e1.taltenia.share.AppUtils;
import com.i2e1.taltenia.share.DailyGreetings;
import com.i2e1.taltenia.share.SmartAlertPrefs;
import com.i2e1.taltenia.viewmodel.EventLoggerViewModel;
import com.i2e1.taltenia.widget.CustomFontTextView;
import com.i2e1.taltenia.widget.DailyGreeting3DView;

import java.util.ArrayList;
import java.util.Calendar;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

public class DailyGreetReminderGuideActivity extends BaseActivity {
    private EventLoggerViewModel viewModel;
    /**
     * When the caller passes EXTRA_HAS_UI as false, showContent finishes right after posting
     * SaveStub instead of revealing the confirmation layout.
     */
    private boolean hasUi = true;
    /**
     * Analytics source name. It is read from EXTRA_ORIGIN, replaced with "MagicBox" when missing
     * or empty, and used as the event name when the overlay settings result is logged.
     */
    private String origin = "";
    /**
     * Lets showContent take the auto-start detour at most once per activity instance. Without it,
     * the RESULT_OK return from request 1070 would launch the same screen again.
     */
    private boolean permissionRequested = false;

    /**
     * Countdown of 10,000,000 ms ticking every 500 ms with empty callbacks. checkOverlayPermission
     * restarts it each time it sends the user to the overlay settings, and onDestroy cancels it.
     */
    private CountDownTimer timer = new CountDownTimer(10000000, 500) {
        @Override
        public void onTick(long millisUntilFinished) {

        }

        @Override
        public void onFinish() {

        }
    };
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Fetched first because the dialog cancel handlers and onActivityResult log through this
        // view model.
        viewModel = new ViewModelProvider(this).get(EventLoggerViewModel.class);
        setContentView(R.layout.activity_daily_greet_reminder_guide);
        // getStringExtra can still yield null when extras exist but EXTRA_ORIGIN is absent; the
        // isEmpty check below covers that case.
        if (getIntent() != null && getIntent().getExtras() != null) {
            origin = getIntent().getStringExtra("EXTRA_ORIGIN");
        }

        // hasUi stays true unless the caller supplies the flag.
        if (getIntent() != null && getIntent().hasExtra("EXTRA_HAS_UI")) {
            hasUi = getIntent().getBooleanExtra("EXTRA_HAS_UI", true);
        }

        // Views must be bound before startDailyReminder, because later steps such as showContent
        // use the fields that bindViews fills.
        bindViews();
        startDailyReminder();
        // The default is applied after the first dialog is already shown. This works because
        // origin is only read later, by the analytics call below and by onActivityResult.
        if (TextUtils.isEmpty(origin)) {
            origin = "MagicBox";
        }
        Analytics.trackViewAssetsBasic(origin,
                "DailyGreeting",
                "false");
    }

    private void onCloseClick(@NonNull View view) {
        finish();
    }

    /**
     * Offers the auto-reply suggestion screen only when SmartAlertPrefs reports auto reply as
     * inactive; the guide finishes in either case.
     */
    private void onGetStartedClick(@NonNull View view) {
        if (!SmartAlertPrefs.getInstance(AppController.getInstance()).isAutoReplyActive()) {
            Intent intent = new Intent(this, AutoReplySuggestion2Activity.class);
            startActivity(intent);
        }
        finish();
    }

    /**
     * Not now on the first dialog moves to the fourth dialog, which dismisses this one itself.
     */
    private void onFirstDialogNotNow(View view) {
        showFourthDialog("showDailyReminderDialog not now");
    }

    /**
     * Dismisses before the permission check. checkOverlayPermission also cancels the queued
     * recheck, so the recheck cannot fire a second time.
     */
    private void onFirstDialogOkClick(View view) {
        dialog.dismiss();
        checkOverlayPermission();
    }

    /**
     * Switches the dialog language in place. language is a one-element array so the click lambda
     * built in showFirstDialog keeps the toggled code between taps. The localized Context from
     * LocaleHelper.applyLocale supplies the strings, and postLanguageSetting reports the choice
     * before the texts are rewritten.
     */
    private void onFirstDialogAction(final String[] language, final View dialogView, final View v) {
        language[0] = AppUtils.toggleLanguage(language[0]);
        LanguageSetting languageSetting = new LanguageSetting();
        languageSetting.languageCode = language[0];
        Context context = LocaleHelper.applyLocale(DailyGreetReminderGuideActivity.this, languageSetting);
        LocaleHelper.postLanguageSetting("AppOnBoarding", language[0], "popup");
        ((TextView) dialogView.findViewById(R.id.title)).setText(context.getString(R.string.get_started));
        ((TextView) dialogView.findViewById(R.id.subtitle)).setText(HtmlCompat.fromHtml(context.getString(R.string.daily_reminder_msg_1), HtmlCompat.FROM_HTML_MODE_COMPACT));
        ((TextView) dialogView.findViewById(R.id.body_text)).setText(HtmlCompat.fromHtml(context.getString(R.string.daily_reminder_msg_2), HtmlCompat.FROM_HTML_MODE_COMPACT));
        ((TextView) dialogView.findViewById(R.id.action_btn)).setText(HtmlCompat.fromHtml(context.getString(R.string.not_now), HtmlCompat.FROM_HTML_MODE_COMPACT));
        ((TextView) dialogView.findViewById(R.id.secondary_action_btn)).setText(HtmlCompat.fromHtml(context.getString(R.string.ok), HtmlCompat.FROM_HTML_MODE_COMPACT));
    }

    /**
     * A back press or outside tap on the first dialog logs a refusal but still offers the fourth
     * dialog instead of leaving.
     */
    private void onFirstDialogCancel(DialogInterface dialog) {
        viewModel.logGiveOrCancel("DAILY_GREET_NOTIFICATION", "DOA", false);
        showFourthDialog("");
    }

    /**
     * Same routing as the first dialog: Not now leads to the fourth dialog.
     */
    private void onSecondDialogNotNow(View view) {
        showFourthDialog("showDailyReminderDialog not now");
    }

    /**
     * As in the first dialog, OK dismisses and starts the permission check.
     */
    private void onSecondDialogOkClick(View view) {
        dialog.dismiss();
        checkOverlayPermission();
    }

    /**
     * Same toggle as onFirstDialogAction, but it refills the texts with the retarget strings that
     * showSecondDialog uses.
     */
    private void onSecondDialogAction(final String[] language, final View dialogView, final View v) {
        language[0] = AppUtils.toggleLanguage(language[0]);
        LanguageSetting languageSetting = new LanguageSetting();
        languageSetting.languageCode = language[0];
        Context context = LocaleHelper.applyLocale(DailyGreetReminderGuideActivity.this, languageSetting);
        LocaleHelper.postLanguageSetting("AppOnBoarding", language[0], "popup");
        ((TextView) dialogView.findViewById(R.id.title)).setText(context.getString(R.string.get_started));
        ((TextView) dialogView.findViewById(R.id.subtitle)).setText(HtmlCompat.fromHtml(context.getString(R.string.daily_reminder_msg_1_retarget), HtmlCompat.FROM_HTML_MODE_COMPACT));
        ((TextView) dialogView.findViewById(R.id.body_text)).setText(HtmlCompat.fromHtml(context.getString(R.string.daily_reminder_msg_2_retarget), HtmlCompat.FROM_HTML_MODE_COMPACT));
        ((TextView) dialogView.findViewById(R.id.action_btn)).setText(HtmlCompat.fromHtml(context.getString(R.string.not_now), HtmlCompat.FROM_HTML_MODE_COMPACT));
        ((TextView) dialogView.findViewById(R.id.secondary_action_btn)).setText(HtmlCompat.fromHtml(context.getString(R.string.ok), HtmlCompat.FROM_HTML_MODE_COMPACT));
    }

    private void onSecondDialogCancel(DialogInterface dialog) {
        viewModel.logGiveOrCancel("DAILY_GREET_NOTIFICATION", "DOA", false);
        showFourthDialog("");
    }

    /**
     * The third dialog appears after an overlay-settings visit that ended without the permission;
     * Not now still falls back to the fourth dialog.
     */
    private void onThirdDialogNotNow(View view) {
        showFourthDialog("showDailyReminderDialog2 not now");
    }

    private void onThirdDialogOkClick(View view) {
        dialog.dismiss();
        checkOverlayPermission();
    }

    /**
     * Besides rewriting the texts, reloads the thumbnails for the new language. dayOfWeek is the
     * value captured when the dialog was built, so the day stays fixed even if the dialog stays
     * open past midnight.
     */
    private void onThirdDialogAction(final String[] language, final View dialogView, final DayImageAdapter adapter, final int dayOfWeek, final View v) {
        language[0] = AppUtils.toggleLanguage(language[0]);
        LanguageSetting languageSetting = new LanguageSetting();
        languageSetting.languageCode = language[0];
        Context context = LocaleHelper.applyLocale(DailyGreetReminderGuideActivity.this, languageSetting);
        LocaleHelper.postLanguageSetting("AppOnBoarding", language[0], "popup");
        ((TextView) dialogView.findViewById(R.id.title)).setText(context.getString(R.string.get_started));
        ((TextView) dialogView.findViewById(R.id.subtitle)).setText(HtmlCompat.fromHtml(context.getString(R.string.daily_reminder_msg_1_retarget_2), HtmlCompat.FROM_HTML_MODE_COMPACT));
        ((TextView) dialogView.findViewById(R.id.body_text)).setText(HtmlCompat.fromHtml(context.getString(R.string.daily_reminder_msg_2_retarget_2), HtmlCompat.FROM_HTML_MODE_COMPACT));
        ((TextView) dialogView.findViewById(R.id.action_btn)).setText(HtmlCompat.fromHtml(context.getString(R.string.not_now), HtmlCompat.FROM_HTML_MODE_COMPACT));
        ((TextView) dialogView.findViewById(R.id.secondary_action_btn)).setText(HtmlCompat.fromHtml(context.getString(R.string.ok), HtmlCompat.FROM_HTML_MODE_COMPACT));
        adapter.setImages(DailyGreetings.buildThumbnailUrls(dayOfWeek, language[0]));
    }

    /**
     * Unlike the first two dialogs, cancelling the third ends the activity instead of offering the
     * fourth.
     */
    private void onThirdDialogCancel(DialogInterface dialog) {
        viewModel.logGiveOrCancel("DAILY_GREET_NOTIFICATION", "DOA", false);
        finish();
    }

    /**
     * Bound to the botom_heading text in showFourthDialog, so tapping that heading acts as close:
     * it logs a refusal, dismisses the dialog and finishes.
     */
    private void onFourthDialogClose(View view) {
        viewModel.logGiveOrCancel("DAILY_GREET_NOTIFICATION", "DOA", false);
        dialog.dismiss();
        finish();
    }

    /**
     * The only dialog action that logs consent as true before moving to the permission check.
     */
    private void onFourthDialogOkClick(View view) {
        viewModel.logGiveOrCancel("DAILY_GREET_NOTIFICATION", "DOA", true);
        dialog.dismiss();
        checkOverlayPermission();
    }

    /**
     * Same language toggle for the fourth layout. It also writes sub_heading and botom_heading,
     * which only this layout fills, and reloads the thumbnails for the new code.
     */
    private void onFourthDialogAction(final String[] language, final View dialogView, final DayImageAdapter adapter, final int dayOfWeek, final View v) {
        language[0] = AppUtils.toggleLanguage(language[0]);
        LanguageSetting languageSetting = new LanguageSetting();
        languageSetting.languageCode = language[0];
        Context context = LocaleHelper.applyLocale(DailyGreetReminderGuideActivity.this, languageSetting);
        LocaleHelper.postLanguageSetting("AppOnBoarding", language[0], "popup");
        ((TextView) dialogView.findViewById(R.id.title)).setText(context.getString(R.string.get_started));
        ((TextView) dialogView.findViewById(R.id.subtitle)).setText(HtmlCompat.fromHtml(context.getString(R.string.daily_reminder_msg_1), HtmlCompat.FROM_HTML_MODE_COMPACT));
        ((TextView) dialogView.findViewById(R.id.body_text)).setText(HtmlCompat.fromHtml(context.getString(R.string.daily_reminder_msg_2_retarget_2), HtmlCompat.FROM_HTML_MODE_COMPACT));
        ((TextView) dialogView.findViewById(R.id.sub_heading)).setText(HtmlCompat.fromHtml(context.getString(R.string.daily_reminder_msg_3_retarget), HtmlCompat.FROM_HTML_MODE_COMPACT));
        ((TextView) dialogView.findViewById(R.id.botom_heading)).setText(HtmlCompat.fromHtml(context.getString(R.string.daily_reminder_msg_4_retarget), HtmlCompat.FROM_HTML_MODE_COMPACT));
        adapter.setImages(DailyGreetings.buildThumbnailUrls(dayOfWeek, language[0]));
    }

    /**
     * Cancelling the fourth dialog is the last refusal path and ends the activity.
     */
    private void onFourthDialogCancel(DialogInterface dialog) {
        viewModel.logGiveOrCancel("DAILY_GREET_NOTIFICATION", "DOA", false);
        finish();
    }

    /**
     * Hides the extra, title and subtitle views until showContent decides which of them to show,
     * and wires the close and get-started buttons.
     */
    private void bindViews() {
        contentView = findViewById(R.id.content);
        greetingView = findViewById(R.id.greeting_view);
        extraView = findViewById(R.id.extra_view);
        titleText = findViewById(R.id.title_text);
        subtitleText = findViewById(R.id.sub_title_text);
        extraView.setVisibility(View.GONE);
        titleText.setVisibility(View.GONE);
        subtitleText.setVisibility(View.GONE);
        findViewById(R.id.close_img).setOnClickListener((v) -> {
            onCloseClick(v);
        });
        findViewById(R.id.btn_get_started).setOnClickListener((v) -> {
            onGetStartedClick(v);
        });
    }

    /**
     * Root of the confirmation layout; only showContent makes it visible.
     */
    private View contentView;

    /**
     * The one dialog currently on screen. Each show method dismisses it before replacing it, and
     * checkOverlayPermission dismisses it before moving on.
     */
    private AlertDialog dialog;

    /**
     * Builds the dialog used outside the morning window. The locale is applied before the texts
     * are set, so the strings match DeviceLocale.getLanguage().
     */
    private void showFirstDialog(String from) {
        Logger.log("DailyGreetReminderGuideActivity3443", "showDailyReminderDialog : " + from);

        // Any exception from dismissing the previous dialog is swallowed so the new one can still
        // be built.
        if (dialog != null) {
            try {
                dialog.dismiss();
            } catch (Exception e) {
                //ignore
            }
        }
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this,
                R.style.ArrowDialogTheme);
        LayoutInflater li = this.getLayoutInflater();

        // One-element array so the language-change lambda can replace the code; a plain local
        // would have to be effectively final.
        final String[] language = {DeviceLocale.getLanguage()};

        LanguageSetting languageSetting = new LanguageSetting();
        languageSetting.languageCode = language[0];
        Context context = LocaleHelper.applyLocale(DailyGreetReminderGuideActivity.this, languageSetting);

        final View dialogView = li.inflate(R.layout.daily_reminder_dialog_layout, null);
        dialogBuilder.setView(dialogView);
        // Cancelable, so a back press or outside tap triggers the cancel listener set below.
        dialogBuilder.setCancelable(true);
        // Only the inflated view is needed to set texts, so creating the dialog first is fine. The
        // title keeps the layout's own text until the language is toggled.
        dialog = dialogBuilder.create();

        ((TextView) dialogView.findViewById(R.id.subtitle)).setText(HtmlCompat.fromHtml(context.getString(R.string.daily_reminder_msg_1), HtmlCompat.FROM_HTML_MODE_COMPACT));
        ((TextView) dialogView.findViewById(R.id.body_text)).setText(HtmlCompat.fromHtml(context.getString(R.string.daily_reminder_msg_2), HtmlCompat.FROM_HTML_MODE_COMPACT));
        ((TextView) dialogView.findViewById(R.id.action_btn)).setText(HtmlCompat.fromHtml(context.getString(R.string.not_now), HtmlCompat.FROM_HTML_MODE_COMPACT));
        ((TextView) dialogView.findViewById(R.id.secondary_action_btn)).setText(HtmlCompat.fromHtml(context.getString(R.string.ok), HtmlCompat.FROM_HTML_MODE_COMPACT));
        dialogView.findViewById(R.id.action_btn).setOnClickListener((v) -> {
            onFirstDialogNotNow(v);
        });
        dialogView.findViewById(R.id.secondary_action_btn).setOnClickListener((v) -> {
            onFirstDialogOkClick(v);
        });
        dialogView.findViewById(R.id.change_language_btn).setOnClickListener(v -> onFirstDialogAction(language, dialogView, v));
        dialog.setOnCancelListener((dialog) -> {
            onFirstDialogCancel(dialog);
        });
        // show is wrapped so that a failure does not crash the activity; the window sizing below
        // still runs afterward.
        try {
            dialog.show();
        } catch (Exception e) {
            //ignore
        }
        // The window's current attributes are copied and widened, then set back, since a new
        // LayoutParams alone would drop the theme's settings.
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        Window window = dialog.getWindow();
        lp.copyFrom(window.getAttributes());
        //This makes the dialog take up the full width
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        // Height wraps the content here, while the third and fourth dialogs fill the screen.
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        window.setAttributes(lp);
    }

    /**
     * Morning-window variant, shown between 06:00 and 09:00, with its own layout and the retarget
     * message strings.
     */
    private void showSecondDialog(String from) {
        Logger.log("DailyGreetReminderGuideActivity3443", "showDailyReminderDialog2 : " + from);

        if (dialog != null) {
            try {
                dialog.dismiss();
            } catch (Exception e) {
                //ignore
            }
        }
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this,
                R.style.ArrowDialogTheme);
        LayoutInflater li = this.getLayoutInflater();
        final String[] language = {DeviceLocale.getLanguage()};

        LanguageSetting languageSetting = new LanguageSetting();
        languageSetting.languageCode = language[0];
        Context context = LocaleHelper.applyLocale(DailyGreetReminderGuideActivity.this, languageSetting);

        final View dialogView = li.inflate(R.layout.daily_reminder_dialog_layout_2, null);
        dialogBuilder.setView(dialogView);
        dialogBuilder.setCancelable(true);
        dialog = dialogBuilder.create();

        ((TextView) dialogView.findViewById(R.id.subtitle)).setText(HtmlCompat.fromHtml(context.getString(R.string.daily_reminder_msg_1_retarget), HtmlCompat.FROM_HTML_MODE_COMPACT));
        ((TextView) dialogView.findViewById(R.id.body_text)).setText(HtmlCompat.fromHtml(context.getString(R.string.daily_reminder_msg_2_retarget), HtmlCompat.FROM_HTML_MODE_COMPACT));
        ((TextView) dialogView.findViewById(R.id.action_btn)).setText(HtmlCompat.fromHtml(context.getString(R.string.not_now), HtmlCompat.FROM_HTML_MODE_COMPACT));
        ((TextView) dialogView.findViewById(R.id.secondary_action_btn)).setText(HtmlCompat.fromHtml(context.getString(R.string.ok), HtmlCompat.FROM_HTML_MODE_COMPACT));

        dialogView.findViewById(R.id.action_btn).setOnClickListener((v) -> {
            onSecondDialogNotNow(v);
        });
        dialogView.findViewById(R.id.secondary_action_btn).setOnClickListener((v) -> {
            onSecondDialogOkClick(v);
        });
        dialogView.findViewById(R.id.change_language_btn).setOnClickListener(v -> onSecondDialogAction(language, dialogView, v));
        dialog.setOnCancelListener((dialog) -> {
            onSecondDialogCancel(dialog);
        });
        try {
            dialog.show();
        } catch (Exception e) {
            //ignore
        }
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        Window window = dialog.getWindow();
        lp.copyFrom(window.getAttributes());
        //This makes the dialog take up the full width
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        window.setAttributes(lp);
    }

    /**
     * Shown from onActivityResult when the user returns from overlay settings without the
     * permission. It adds a horizontal strip of greeting thumbnails for today.
     */
    private void showThirdDialog(String from) {
        Logger.log("DailyGreetReminderGuideActivity3443", "showDailyReminderDialog3 : " + from);

        if (dialog != null) {
            try {
                dialog.dismiss();
            } catch (Exception e) {
                //ignore
            }
        }
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this,
                R.style.ArrowDialogTheme);
        LayoutInflater li = this.getLayoutInflater();
        final String[] language = {DeviceLocale.getLanguage()};

        LanguageSetting languageSetting = new LanguageSetting();
        languageSetting.languageCode = language[0];
        Context context = LocaleHelper.applyLocale(DailyGreetReminderGuideActivity.this, languageSetting);

        final View dialogView = li.inflate(R.layout.daily_reminder_dialog_layout_3, null);
        dialogBuilder.setView(dialogView);
        dialogBuilder.setCancelable(true);
        dialog = dialogBuilder.create();

        ((TextView) dialogView.findViewById(R.id.subtitle)).setText(HtmlCompat.fromHtml(context.getString(R.string.daily_reminder_msg_1_retarget_2), HtmlCompat.FROM_HTML_MODE_COMPACT));
        ((TextView) dialogView.findViewById(R.id.body_text)).setText(HtmlCompat.fromHtml(context.getString(R.string.daily_reminder_msg_2_retarget_2), HtmlCompat.FROM_HTML_MODE_COMPACT));
        ((TextView) dialogView.findViewById(R.id.action_btn)).setText(HtmlCompat.fromHtml(context.getString(R.string.not_now), HtmlCompat.FROM_HTML_MODE_COMPACT));
        ((TextView) dialogView.findViewById(R.id.secondary_action_btn)).setText(HtmlCompat.fromHtml(context.getString(R.string.ok), HtmlCompat.FROM_HTML_MODE_COMPACT));
        dialogView.findViewById(R.id.action_btn).setOnClickListener((v) -> {
            onThirdDialogNotNow(v);
        });
        dialogView.findViewById(R.id.secondary_action_btn).setOnClickListener((v) -> {
            onThirdDialogOkClick(v);
        });

        // Calendar.DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday. For example, a Wednesday
        // gives 4, which buildThumbnailUrls receives along with the language code.
        int dayOfWeek = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);
        RecyclerView imagesView = dialogView.findViewById(R.id.rv_images);
        DayImageAdapter adapter = new DayImageAdapter();
        // Horizontal, non-reversed layout so the thumbnails scroll sideways.
        imagesView.setLayoutManager(new LinearLayoutManager(DailyGreetReminderGuideActivity.this, RecyclerView.HORIZONTAL, false));
        imagesView.setAdapter(adapter);
        adapter.setImages(DailyGreetings.buildThumbnailUrls(dayOfWeek, language[0]));

        dialogView.findViewById(R.id.change_language_btn).setOnClickListener(v -> onThirdDialogAction(language, dialogView, adapter, dayOfWeek, v));
        dialog.setOnCancelListener((dialog) -> {
            onThirdDialogCancel(dialog);
        });
        try {
            dialog.show();
        } catch (Exception e) {
            //ignore
        }
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        Window window = dialog.getWindow();
        lp.copyFrom(window.getAttributes());
        //This makes the dialog take up the full width
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        // Height fills the screen for the dialogs that carry the image strip.
        lp.height = WindowManager.LayoutParams.MATCH_PARENT;
        window.setAttributes(lp);
    }

    /**
     * Fallback dialog, reached from Not now on any of the first three dialogs and from cancelling
     * the first two. It has no Not now button: btn_enable goes to the permission check and
     * botom_heading closes.
     */
    private void showFourthDialog(String from) {
        Logger.log("DailyGreetReminderGuideActivity3443", "showDailyReminderDialog4 : " + from);

        if (dialog != null) {
            try {
                dialog.dismiss();
            } catch (Exception e) {
                //ignore
            }
        }
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this,
                R.style.ArrowDialogTheme);
        LayoutInflater li = this.getLayoutInflater();
        final String[] language = {DeviceLocale.getLanguage()};

        LanguageSetting languageSetting = new LanguageSetting();
        languageSetting.languageCode = language[0];
        Context context = LocaleHelper.applyLocale(DailyGreetReminderGuideActivity.this, languageSetting);

        final View dialogView = li.inflate(R.layout.daily_reminder_dialog_layout_4, null);
        dialogBuilder.setView(dialogView);
        dialogBuilder.setCancelable(true);
        dialog = dialogBuilder.create();

        ((TextView) dialogView.findViewById(R.id.subtitle)).setText(HtmlCompat.fromHtml(context.getString(R.string.daily_reminder_retar_msg_1), HtmlCompat.FROM_HTML_MODE_COMPACT));
        ((TextView) dialogView.findViewById(R.id.body_text)).setText(HtmlCompat.fromHtml(context.getString(R.string.daily_reminder_retar_msg_2), HtmlCompat.FROM_HTML_MODE_COMPACT));
        ((TextView) dialogView.findViewById(R.id.sub_heading)).setText(HtmlCompat.fromHtml(context.getString(R.string.daily_reminder_msg_3_retarget), HtmlCompat.FROM_HTML_MODE_COMPACT));
        ((TextView) dialogView.findViewById(R.id.botom_heading)).setText(HtmlCompat.fromHtml(context.getString(R.string.daily_reminder_msg_4_retarget), HtmlCompat.FROM_HTML_MODE_COMPACT));
        dialogView.findViewById(R.id.botom_heading).setOnClickListener((v) -> {
            onFourthDialogClose(v);
        });
        dialogView.findViewById(R.id.btn_enable).setOnClickListener((v) -> {
            onFourthDialogOkClick(v);
        });

        int dayOfWeek = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);
        RecyclerView imagesView = dialogView.findViewById(R.id.rv_images);
        DayImageAdapter adapter = new DayImageAdapter();
        imagesView.setLayoutManager(new LinearLayoutManager(DailyGreetReminderGuideActivity.this, RecyclerView.HORIZONTAL, false));
        imagesView.setAdapter(adapter);
        adapter.setImages(DailyGreetings.buildThumbnailUrls(dayOfWeek, language[0]));

        dialogView.findViewById(R.id.change_language_btn).setOnClickListener(v -> onFourthDialogAction(language, dialogView, adapter, dayOfWeek, v));
        dialog.setOnCancelListener((dialog) -> {
            onFourthDialogCancel(dialog);
        });
        try {
            dialog.show();
        } catch (Exception e) {
            //ignore
        }
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        Window window = dialog.getWindow();
        lp.copyFrom(window.getAttributes());
        //This makes the dialog take up the full width
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.MATCH_PARENT;
        window.setAttributes(lp);
    }

    /**
     * Chooses the opening dialog by time of day. start and end are today's 06:00:00 and 09:00:00,
     * with milliseconds left from the current clock. For example, 07:15 falls inside the window
     * and shows the second dialog, while 05:59 or 09:01 shows the first.
     */
    private void startDailyReminder() {
        Calendar now = Calendar.getInstance();
        Calendar start = Calendar.getInstance();
        start.set(Calendar.HOUR_OF_DAY, 6);
        start.set(Calendar.MINUTE, 0);
        start.set(Calendar.SECOND, 0);
        Calendar end = Calendar.getInstance();
        end.set(Calendar.HOUR_OF_DAY, 9);
        end.set(Calendar.MINUTE, 0);
        end.set(Calendar.SECOND, 0);

        if (now.getTimeInMillis() >= start.getTimeInMillis() && now.getTimeInMillis() <= end.getTimeInMillis()) {
            showSecondDialog("startDailyReminder");
        } else {
            showFirstDialog("startDailyReminder");
        }
        // Queued after the dialog so the flow moves to the permission check by itself if the user
        // does nothing within educationDelay.
        scheduleRecheck();
    }

    /**
     * Instance initializers run in textual order, so config must stay above educationDelay.
     * educationDelay reads config while the activity is being constructed, before onCreate.
     */
    private JSONObject config = AppController.getBrandPrefs().getConfig();
    /**
     * Delay before the overlay permission is checked again automatically.
     */
    private final int educationDelay = config.optInt("delayOnEducationScreen", 8000);
    /**
     * The no-argument Handler binds to the Looper of the constructing thread, which for an
     * activity is the main thread, so the delayed check runs on the UI thread.
     */
    private Handler handler = new Handler();
    /**
     * Goes through checkOverlayIfActive so the check is skipped once the activity is finishing.
     */
    private Runnable delayedCheck = () -> checkOverlayIfActive();

    /**
     * At most one recheck is pending; a call while one is queued replaces it.
     */
    private void scheduleRecheck() {
        handler.removeCallbacks(delayedCheck);
        handler.postDelayed(delayedCheck, educationDelay);
    }

    /**
     * Called whenever the permission check starts, so a manual OK and the timed recheck never both
     * run.
     */
    private void cancelScheduledRecheck() {
        handler.removeCallbacks(delayedCheck);
    }

    private DailyGreeting3DView greetingView;

    /**
     * Binds today's thought into the 3D greeting view only for a valid card of the carousel type;
     * a missing or other card leaves the view untouched. The cast relies on that type carrying
     * CardContent as its templateData.
     */
    private void updateThoughtsCarousel() {
        BoardCard card = DailyGreetings.getTodayThought();
        if (card != null && card.hasValidType()) {
            if (card.type == ActionType.DAILY_THOUGHTS_CAROUSEL) {
                CardContent data = (CardContent) card.templateData;
                greetingView.bind(data);
            }
        }
    }

    CustomFontTextView titleText;
    CustomFontTextView subtitleText;
    private View extraView;

    /**
     * Final step after the overlay permission is granted. It is entered from several places, so
     * each stage checks its own condition. Without the permission it returns silently. It may then
     * detour once to the auto-start screen. Only after that does it post SaveStub and show the
     * result.
     */
    private void showContent() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!Settings.canDrawOverlays(AppController.getInstance())) {
                return;
            }
        }
        // Request code 1070 brings the result back to onActivityResult, which calls showContent
        // again on RESULT_OK. By then permissionRequested is already true, so the detour is
        // skipped.
        if (!permissionRequested && AppUtils.hasAutoStartSettings()) {
            permissionRequested = true;
            Intent intent = new Intent(this, AutoStartPermissionActivity.class);
            startActivityForResult(intent, 1070);
            return;
        }
        // Posted before the hasUi check, so callers without UI still get the event.
        EventBus.getDefault().post(new SaveStub());
        if (!hasUi) {
            finish();
            return;
        }
        contentView.setVisibility(View.VISIBLE);
        updateThoughtsCarousel();
        // When the greeting is already on, only the done message is shown. Otherwise the alarm is
        // scheduled and the DailyGreeting flag is stored, so a later call takes the first branch.
        if (DeviceLocale.isDailyGreetingEnabled()) {
            extraView.setVisibility(View.GONE);
            titleText.setVisibility(View.VISIBLE);
            subtitleText.setVisibility(View.VISIBLE);
            titleText.setText(R.string.done);
            subtitleText.setText(R.string.we_will_remind_you_every_morning_to_keep_this_wallpaper_fresh_using_your_favourite_messages_x);
            // setTextSize with a single argument uses scaled pixels.
            subtitleText.setTextSize(28);
        } else {
            extraView.setVisibility(View.VISIBLE);
            titleText.setVisibility(View.VISIBLE);
            subtitleText.setVisibility(View.VISIBLE);
            titleText.setText(R.string.n_congratulations);
            subtitleText.setText(R.string.n_the_wallpaper_will_be_changed_daily_at_8_30_am);
            subtitleText.setTextSize(22);
            DailyGreetings.scheduleAlarm(AppController.getInstance());
            DeviceLocale.putBoolean("DailyGreeting", true);
        }
    }

    /**
     * Below API 23 overlay drawing has no runtime grant, so the permission counts as present.
     */
    private void checkOverlayPermission() {
        boolean hasPermission;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            hasPermission = Settings.canDrawOverlays(AppController.getInstance());
        } else {
            hasPermission = true;
        }
        // cancel if it is there
        cancelScheduledRecheck();
        // The dialog is dismissed on both paths, so none stays behind the settings screen or the
        // content.
        try {
            if (dialog != null) {
                dialog.dismiss();
            }
        } catch (Exception ignore) {

        }
        if (hasPermission) {
            showContent();
        } else {
            // Any exception while opening the settings page is ignored.
            try {
                // Opens the system overlay page for this package. The answer returns through
                // onActivityResult with OVERLAY_PERMISSION_REQUEST_CODE.
                Intent properIntent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                        Uri.parse("package:" + getPackageName()));
                startActivityForResult(properIntent, OVERLAY_PERMISSION_REQUEST_CODE);
                timer.cancel();
                timer.start();
            } catch (Exception ignore) {
            }

        }
    }

    /**
     * Runs from the handler after educationDelay; isFinishing keeps it from opening settings for
     * an activity that is closing.
     */
    private void checkOverlayIfActive() {
        if (!isFinishing()) {
            checkOverlayPermission();
        }
    }

    /**
     * Both lifecycle overrides only call through to the superclass.
     */
    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Request code for the overlay settings page opened by checkOverlayPermission. It must differ
     * from 501 and 1070, which onActivityResult also handles.
     */
    private static final int OVERLAY_PERMISSION_REQUEST_CODE = 1011;

    /**
     * Handles three request codes. Both 501 and 1011 re-check the overlay permission and log it as
     * 1 or 0. When refused, 501 logs under DAILY_GREET_NOTIFICATION and ends with a toast and
     * finish, while 1011 logs under origin and shows the third dialog. 1070 is the auto-start
     * screen.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        boolean hasPermission = false;
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 501) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                hasPermission = Settings.canDrawOverlays(AppController.getInstance());
            } else {
                hasPermission = true;
            }
            viewModel.logEventWithValue("DAILY_GREET_NOTIFICATION", "DOA", "", hasPermission ? 1 : 0);
            if (hasPermission) {
                showContent();
                return;
            }
            AppUtils.showToast(AppController.getInstance(), getString(R.string.please_grant_overlay_permission));
            finish();
        } else if (requestCode == 1070) {
            // Only RESULT_OK continues. Any other result from the auto-start screen, including a
            // back press, ends the activity.
            if (resultCode == RESULT_OK) {
                showContent();
            } else {
                finish();
            }
        } else if (requestCode == OVERLAY_PERMISSION_REQUEST_CODE) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                hasPermission = Settings.canDrawOverlays(AppController.getInstance());
            } else {
                hasPermission = true;
            }
            viewModel.logEventWithValue(origin, "DOA", "", hasPermission ? 1 : 0);
            if (hasPermission) {
                showContent();
            } else {
                showThirdDialog("onActivityResult");
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Stops the countdown and the queued recheck so their callbacks do not outlive the activity.
        cancelScheduledRecheck();
        if (timer != null) {
            try {
                timer.cancel();
            } catch (Exception ignore) {
            }
        }
        super.onDestroy();
    }

    /**
     * Adapter for the thumbnail strip in the third and fourth dialogs; each dialog creates its own
     * instance.
     */
    private class DayImageAdapter extends RecyclerView.Adapter<DayImageAdapter.DayImageViewHolder> {
        private ArrayList<String> imageUrls = new ArrayList<>();

        /**
         * Copies the entries into the adapter's own list, so later changes to the passed list do
         * not reach it, then redraws every row.
         */
        private void setImages(ArrayList<String> imageUrls) {
            this.imageUrls.clear();
            this.imageUrls.addAll(imageUrls);
            notifyDataSetChanged();
        }

        @Override
        public int getItemCount() {
            return imageUrls.size();
        }

        @Override
        public void onBindViewHolder(@NonNull DayImageViewHolder holder, int position) {
            // override(Integer.MIN_VALUE), the value of Glide's Target.SIZE_ORIGINAL, loads each
            // image at its source size. dontTransform skips fitting the image to the view, and
            // ARGB_8888 asks for full colour depth.
            Glide.with(DailyGreetReminderGuideActivity.this)
                    .load(imageUrls.get(position))
                    .apply(new RequestOptions()
                            .placeholder(0)
                            .dontTransform()
                            .format(DecodeFormat.PREFER_ARGB_8888)
                            .override(Integer.MIN_VALUE))
                    .into(holder.imageView);
        }

        @NonNull
        @Override
        public DayImageViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            final LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
            // Inflated with attachToRoot false because the RecyclerView attaches item views
            // itself.
            final View view = layoutInflater.inflate(R.layout.daily_reminder_dialog_layout_4_greet_item, parent, false);
            return new DayImageViewHolder(view);
        }

        /**
         * Holds the image view found once at creation, so binding does not repeat findViewById.
         */
        protected class DayImageViewHolder extends RecyclerView.ViewHolder {
            private final ImageView imageView;

            public DayImageViewHolder(@NonNull View itemView) {
                super(itemView);
                imageView = itemView.findViewById(R.id.image);
            }
        }
    }
}
