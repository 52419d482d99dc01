/*
 * Walks the user through turning on auto-reply for calls and starts SmartReplyHandleService once
 * call-log and phone-state access is granted. onCreate reads the launch extras (language,
 * animation flag, origin, settings object) and builds a locale-specific context for every text. It
 * then posts revealContent, which either shows everything at once or runs a timed chain: a 300 ms
 * wait, the main layout enter animation, a 1000 ms wait, a 1000 ms fade-in, and then the
 * permission request and the button fade. The first permission request uses the system prompt with
 * code 2. Later requests show a custom dialog, which either asks again or opens app settings with
 * code 501. Continue and the floating button go on to the sample call only when nothing is
 * missing.
 */
package com.i2e1.taltenia.activities;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.text.HtmlCompat;
import androidx.lifecycle.ViewModelProvider;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.i2e1.taltenia.R;
import com.taltenia.application.AppController;
import com.i2e1.taltenia.model.CallSettings;
import com.i2e1.taltenia.model.LanguageSetting;
import com.i2e1.taltenia.share.Analytics;
import com.i2e1.taltenia.share.AppUtils;
import com.i2e1.taltenia.share.LocaleHelper;
import com.i2e1.taltenia.viewmodel.EventLoggerViewModel;
import com.i2e1.taltenia.viewmodel.InitViewModel;
import com.i2e1.taltenia.richtext.BoldTagHandler;
import com.i2e1.taltenia.services.SmartReplyHandleService;

import app.file.PermissionChecker;

import java.util.ArrayList;
import java.util.List;

public class AutoReplyPhoneCallStartActivity extends BaseActivity {

	/**
	 * The fixed full set of permissions. collectMissingPermissions rebuilds the pending list from
	 * it, and the return from app settings is checked against all of it.
	 */
	public static final String[] REQUIRED_PERMISSIONS = {
			Manifest.permission.READ_CALL_LOG,
			Manifest.permission.READ_PHONE_STATE
	};

	private CallSettings smartReply;
	private String origin;

	private View languageButton;
	private TextView subtitleText;
	private View mainLayout;
	private View closeButton;
	private TextView stepOneText;
	private TextView stepTwoText;
	private TextView stepThreeText;
	private TextView continueText;
	private ImageView illustration;
	private FloatingActionButton floatingButton;
	private View fadingLayout;

	/**
	 * The permissions still missing. It starts as the full set and is rebuilt before every request
	 * and every dialog. For example, if READ_PHONE_STATE is already granted, it becomes
	 * {READ_CALL_LOG}.
	 */
	public String[] pendingPermissions = {
			Manifest.permission.READ_CALL_LOG,
			Manifest.permission.READ_PHONE_STATE
	};
	/**
	 * Set once a request result still leaves something missing. From then on, requestPermissions
	 * shows the explanatory dialog instead of the system prompt.
	 */
	private boolean permissionRequested = false;
	/**
	 * Becomes true when the content is fully shown, either on the non-animated path or at the end
	 * of the fade-in. revealContent is only posted, so the flag is still false when onCreate
	 * checks it.
	 */
	private boolean animationFinished = false;

	/**
	 * Filled in onCreate from the extra or the device default language. The language button
	 * toggles it.
	 */
	private String displayLanguage = "";
	/**
	 * All visible strings and the illustration are read through this context, so they follow
	 * displayLanguage rather than the activity's own configuration.
	 */
	private Context localizedContext = null;
	private EventLoggerViewModel viewModel;
	/**
	 * Only the EXTRA_SHOULD_ANIMATE extra can turn this off. When it is off, revealContent makes
	 * every view visible at once.
	 */
	private boolean shouldAnimate = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_auto_reply_04);

		InitViewModel initViewModel = new ViewModelProvider(this).get(InitViewModel.class);
		viewModel = new ViewModelProvider(this).get(EventLoggerViewModel.class);
		new BoldTagHandler();

		if (getIntent() != null && getIntent().getExtras() != null &&
				getIntent().hasExtra("display_language")) {
			displayLanguage = getIntent().getExtras().getString("display_language");
		}
		// A missing or empty language extra falls back to the device default language.
		if (TextUtils.isEmpty(displayLanguage)) {
			displayLanguage = DeviceLocale.getDefaultLanguage();
		}

		if (getIntent() != null && getIntent().hasExtra("EXTRA_SHOULD_ANIMATE")) {
			shouldAnimate = getIntent().getBooleanExtra("EXTRA_SHOULD_ANIMATE", true);
		}

		if (getIntent() != null && getIntent().hasExtra("EXTRA_ORIGIN")) {
			origin = getIntent().getStringExtra("EXTRA_ORIGIN");
		}
		// Origin defaults to "SmartReply" and is forwarded to the service as EXTRA_ORIGIN.
		if (TextUtils.isEmpty(origin)) {
			origin = "SmartReply";
		}

		if (getIntent() != null && getIntent().hasExtra("EXTRA_SMART_REPLY_OBJECT")) {
			smartReply = getIntent().getParcelableExtra("EXTRA_SMART_REPLY_OBJECT");
		}
		// A missing settings object is replaced by a fresh CallSettings built from this activity.
		// As a result, startSmartReplyService never sends null.
		if (smartReply == null) {
			smartReply = new CallSettings(this);
		}

		LanguageSetting currentLanguageSetting = new LanguageSetting();
		currentLanguageSetting.languageCode = displayLanguage;
		// This must run before initViews, because initViews reads every string through
		// localizedContext.
		localizedContext = LocaleHelper.applyLocale(this, currentLanguageSetting);

		Analytics.getInstance(AppController.getInstance()).trackScreen(this, "On Boarding");
		initViews();

		// When everything is already granted, the service starts right away, before any animation
		// has finished.
		if (PermissionChecker.hasPermissions(this, pendingPermissions)) {
			startSmartReplyService();
		} else if (animationFinished) {
			requestPermissions();
		}
	}

	/**
	 * Binds the views, fills them with localized text and the illustration, wires the click
	 * handlers, and queues the reveal. Any text added here must also be refreshed in
	 * applyDisplayLanguage, or it will not follow the language toggle.
	 */
	private void initViews() {
		languageButton = findViewById(R.id.language_screen_button);
		subtitleText = findViewById(R.id.text_header_subtitle);
		languageButton.setOnClickListener(this::onLanguageButtonClick);

		subtitleText.setText(localizedContext.getString(R.string.text_language_setting));

		mainLayout = findViewById(R.id.main_layout);
		closeButton = findViewById(R.id.button_close);
		stepOneText = findViewById(R.id.text_guide_one);
		stepTwoText = findViewById(R.id.text_guide_two);
		stepThreeText = findViewById(R.id.text_guide_three);
		continueText = findViewById(R.id.button_continue);
		illustration = findViewById(R.id.illustration);
		floatingButton = findViewById(R.id.fab);
		fadingLayout = findViewById(R.id.fading_layout);
		findViewById(2131362311);

		stepOneText.setText(HtmlCompat.fromHtml(localizedContext.getString(R.string.auto_reply_convert_milliseconds_time), HtmlCompat.FROM_HTML_MODE_COMPACT));
		stepTwoText.setText(HtmlCompat.fromHtml(localizedContext.getString(R.string.auto_reply_incoming_calls_will_be_prioritized), HtmlCompat.FROM_HTML_MODE_COMPACT));
		stepThreeText.setText(HtmlCompat.fromHtml(localizedContext.getString(R.string.auto_reply_silently_reply_to_messages), HtmlCompat.FROM_HTML_MODE_COMPACT));

		illustration.setImageDrawable(AppUtils.getCompatDrawable(localizedContext, R.drawable.ic_auto_reply_guide_4));

		continueText.setText(HtmlCompat.fromHtml(localizedContext.getString(R.string.text_continue_to_sample), HtmlCompat.FROM_HTML_MODE_COMPACT));

		// The post defers revealContent until the view is attached, so visibility and animation
		// changes apply to views that have been laid out.
		fadingLayout.post(this::revealContent);

		// Both the continue text and the floating button go through proceedToSampleCall.
		continueText.setOnClickListener(this::onContinueClick);
		floatingButton.setOnClickListener(this::onFabClick);
		closeButton.setOnClickListener(this::onCloseClick);
	}

	/**
	 * Toggles the language through AppUtils, rebuilds localizedContext from the application
	 * context, and reports the choice. It then reapplies the same texts and illustration that
	 * initViews set.
	 */
	private void applyDisplayLanguage() {
		displayLanguage = AppUtils.toggleLanguage(displayLanguage);
		LanguageSetting currentLanguageSetting = new LanguageSetting();
		currentLanguageSetting.languageCode = displayLanguage;
		localizedContext = LocaleHelper.applyLocale(getApplication(), currentLanguageSetting);

		LocaleHelper.postLanguageSetting("PostLoginOnBoarding", displayLanguage, "Page");

		subtitleText.setText(localizedContext.getString(R.string.text_language_setting));
		stepOneText.setText(HtmlCompat.fromHtml(localizedContext.getString(R.string.auto_reply_convert_milliseconds_time), HtmlCompat.FROM_HTML_MODE_COMPACT));
		stepTwoText.setText(HtmlCompat.fromHtml(localizedContext.getString(R.string.auto_reply_incoming_calls_will_be_prioritized), HtmlCompat.FROM_HTML_MODE_COMPACT));
		stepThreeText.setText(HtmlCompat.fromHtml(localizedContext.getString(R.string.auto_reply_silently_reply_to_messages), HtmlCompat.FROM_HTML_MODE_COMPACT));
		continueText.setText(HtmlCompat.fromHtml(localizedContext.getString(R.string.text_continue_to_sample), HtmlCompat.FROM_HTML_MODE_COMPACT));
		illustration.setImageDrawable(AppUtils.getCompatDrawable(localizedContext, R.drawable.ic_auto_reply_guide_4));
	}

	/**
	 * The isFinishing guard keeps a closing screen from starting the service. ContextCompat
	 * chooses the foreground-service start on Android O and later, and a plain service start
	 * before that.
	 */
	private void startSmartReplyService() {
		if (!isFinishing()) {
			Intent intent = new Intent(this, SmartReplyHandleService.class);
			intent.putExtra("EXTRA_SMART_REPLY_OBJECT", smartReply);
			intent.putExtra("EXTRA_ORIGIN", origin);
			// Tells the service which action to run, next to the settings object and the origin.
			intent.putExtra("EXTRA_TYPE", "activate_auto_reply");
			ContextCompat.startForegroundService(this, intent);
		}
	}

	private void onLanguageButtonClick(View view) {
		applyDisplayLanguage();
	}

	/**
	 * Runs from the post in initViews. With animation on, it starts the delayed chain. Otherwise
	 * it shows every view, the floating button included, and marks the content finished.
	 */
	private void revealContent() {
		if (shouldAnimate) {
			scheduleDelayedReveal();
		} else {
			mainLayout.setVisibility(View.VISIBLE);
			closeButton.setVisibility(View.VISIBLE);
			languageButton.setVisibility(View.VISIBLE);
			fadingLayout.setVisibility(View.VISIBLE);
			continueText.setVisibility(View.VISIBLE);
			floatingButton.show();
			// This path does not request permissions. They are asked for when the user taps
			// continue or the floating button.
			animationFinished = true;
		}
	}

	private void onContinueClick(View view) {
		proceedToSampleCall();
	}

	private void onFabClick(View view) {
		proceedToSampleCall();
	}

	private void onCloseClick(View view) {
		finish();
	}

	/**
	 * Fades fadingLayout from alpha 0 to 1 over 1000 ms with an accelerating curve. It is reached
	 * about 1000 ms after the main layout animation ends.
	 */
	private void animateFadeIn() {
		if (isFinishing()) {
			return;
		}
		// Set the layout's visibility to visible
		fadingLayout.setVisibility(View.VISIBLE);
		// Create an ObjectAnimator using the fromAlpha and toAlpha values
		ObjectAnimator fadeIn = ObjectAnimator.ofFloat(fadingLayout, View.ALPHA, 0f, 1f);
		// Create an AnimatorSet and set the duration and interpolator
		AnimatorSet animatorSet = new AnimatorSet();
		animatorSet.setDuration(1000);
		animatorSet.setInterpolator(new AccelerateInterpolator());

		// Add a listener to the animator set to handle the end of the animation
		animatorSet.addListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animator) {
				// The animation can end after the user has closed the screen. In that case, no
				// permission prompt or service start should follow.
				if (isFinishing()) {
					return;
				}
				// From here on, the service starts if nothing is missing; otherwise the prompt or
				// dialog appears. The continue button fades in either way.
				animationFinished = true;
				if (!PermissionChecker.hasPermissions(AutoReplyPhoneCallStartActivity.this, pendingPermissions)) {
					requestPermissions();
				} else {
					startSmartReplyService();
				}
				AutoReplyPhoneCallStartActivity.this.animateButtonIn();
			}
		});

		// Add the ObjectAnimator to the animator set and start it
		animatorSet.playTogether(fadeIn);
		animatorSet.start();
	}

	/**
	 * Shows mainLayout using the main_layout_enter animation resource. Only its end schedules the
	 * fade-in, so a screen that is finishing stops the chain here.
	 */
	private void animateMainLayout() {
		if (isFinishing()) {
			return;
		}
		mainLayout.setVisibility(View.VISIBLE);
		// Get the animation resource using AnimationUtils's loadAnimation method
		Animation animation = AnimationUtils.loadAnimation(this, R.anim.main_layout_enter);
		animation.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
				// Do nothing
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				// When the animation ends, schedule the fade in of the remaining content
				if (isFinishing()) {
					return;
				}
				scheduleDelayedFadeIn();
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
				// Do nothing
			}
		});
		// Start the animation on the layout
		mainLayout.startAnimation(animation);
	}

	/**
	 * The dialog is cancelable, so back or an outside touch lands here. It logs a decline for each
	 * pending permission and closes the screen.
	 */
	private void onDialogCancel(DialogInterface dialogInterface) {
		recordPermissionState(pendingPermissions, false);
		finish();
	}

	/**
	 * Skip behaves the same as cancelling: it logs a decline per permission and finishes.
	 */
	private void onDialogSkipClick(View view) {
		recordPermissionState(pendingPermissions, false);
		finish();
	}

	/**
	 * Logs an acceptance, then either opens app settings with code 501 (handled in
	 * onActivityResult) or asks again with code 2 (handled in onRequestPermissionsResult).
	 */
	private void onDialogAllowClick(AlertDialog dialog, boolean isSettingsFlow, View buttonView) {
		dialog.dismiss();
		recordPermissionState(pendingPermissions, true);
		if (isSettingsFlow) {
			PermissionChecker.openAppSettings(this, 501);
		} else {
			ActivityCompat.requestPermissions(this, pendingPermissions, 2);
		}
	}

	/**
	 * Runs on each tap of the dialog's language button. The one-element array holds the language
	 * between taps, so each tap toggles from the last choice, then relabels the dialog's title,
	 * steps and buttons.
	 */
	private void showLocalizedPopup(String[] locale, TextView subtitle, View popupView, Context localizedContext, View anchorView) {
		locale[0] = AppUtils.toggleLanguage(locale[0]);
		LanguageSetting currentLanguageSetting = new LanguageSetting();
		currentLanguageSetting.languageCode = locale[0];
		localizedContext = LocaleHelper.applyLocale(this, currentLanguageSetting);

		LocaleHelper.postLanguageSetting("AppOnBoarding", locale[0], "popup");

		subtitle.setText(localizedContext.getString(R.string.text_language_setting));
		TextView step1Text = popupView.findViewById(R.id.text_step_1);
		step1Text.setText(HtmlCompat.fromHtml(localizedContext.getString(R.string.text_allow_access_to_call_log_in_settings), HtmlCompat.FROM_HTML_MODE_COMPACT));
		TextView step2Text = popupView.findViewById(R.id.text_step_2);
		step2Text.setText(HtmlCompat.fromHtml(localizedContext.getString(R.string.text_turn_on_the_switch_for_myinq), HtmlCompat.FROM_HTML_MODE_COMPACT));
		TextView okButton = popupView.findViewById(R.id.button_ok);
		okButton.setText(HtmlCompat.fromHtml(localizedContext.getString(R.string.text_ok), HtmlCompat.FROM_HTML_MODE_COMPACT));
		TextView skipButton = popupView.findViewById(R.id.button_skip);
		skipButton.setText(HtmlCompat.fromHtml(localizedContext.getString(R.string.text_skip), HtmlCompat.FROM_HTML_MODE_COMPACT));
	}

	/**
	 * Collects the missing runtime permissions and requests them.
	 * Once a request has already been answered without granting everything, the explanatory dialog is shown instead.
	 */
	private void requestPermissions() {
		// Refreshing first means the request names only permissions that are still missing.
		collectMissingPermissions();
		if (!permissionRequested) {
			ActivityCompat.requestPermissions(this, pendingPermissions, 2);
		} else {
			showPermissionDialog();
		}
	}

	/**
	 * Rebuilds pendingPermissions from REQUIRED_PERMISSIONS in the same order. For example, with
	 * only READ_CALL_LOG missing, the result is {READ_CALL_LOG}. With none missing, it is an empty
	 * array.
	 */
	private void collectMissingPermissions() {
		List<String> missingPermissions = new ArrayList<>();
		for (String permission : REQUIRED_PERMISSIONS) {
			if (!PermissionChecker.hasPermission(this, permission)) {
				missingPermissions.add(permission);
			}
		}
		pendingPermissions = new String[missingPermissions.size()];
		for (int index = 0; index < missingPermissions.size(); index++) {
			pendingPermissions[index] = missingPermissions.get(index);
		}
	}

	private void scheduleDelayedFadeIn() {
		if (isFinishing()) {
			return;
		}
		// The handler is created on the UI thread, so animateFadeIn runs there too, 1000 ms later.
		new Handler().postDelayed(this::animateFadeIn, 1000);
	}

	private void scheduleDelayedReveal() {
		if (isFinishing()) {
			return;
		}
		// A 300 ms pause before the main layout enter animation starts.
		new Handler().postDelayed(this::animateMainLayout, 300);
	}

	/**
	 * Fades the continue text in over 300 ms and shows the floating button. It is called at the
	 * end of the fade-in.
	 */
	private void animateButtonIn() {
		if (isFinishing()) {
			return;
		}
		continueText.setVisibility(View.VISIBLE);
		// Create an ObjectAnimator to fade in the button
		ObjectAnimator fadeInAnimator = ObjectAnimator.ofFloat(continueText, View.ALPHA, 0f, 1f);
		// Create an AnimatorSet and set the duration and interpolator
		AnimatorSet animatorSet = new AnimatorSet();
		animatorSet.setDuration(300);
		animatorSet.setInterpolator(new AccelerateInterpolator());

		// Add the ObjectAnimator to the animator set and start it
		animatorSet.playTogether(fadeInAnimator);
		animatorSet.start();
		floatingButton.show();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Only request code 2 is handled; any other code is ignored.
		switch (requestCode) {
			case 2:
				if (permissions != null) {
					for (String permission : permissions) {
						// Logs the current grant state of each requested permission, 1 for granted
						// and 0 otherwise, by querying it directly instead of reading
						// grantResults.
						viewModel.logPermissionResult("SmartReply", permission, "", PermissionChecker.hasPermission(this, permission) ? 1 : 0);
					}
				}
				// Checked against the pending list as it was collected before the request.
				boolean allPermissionsGranted = PermissionChecker.hasPermissions(this, pendingPermissions);
				if (!allPermissionsGranted) {
					// Setting the flag before calling requestPermissions makes the follow-up show
					// the dialog, not a second system prompt.
					permissionRequested = true;
					requestPermissions();
				} else {
					startSmartReplyService();
				}
				break;
		}
	}

	/**
	 * Builds the explanatory dialog from view_call_log_permission in the device default language,
	 * independent of displayLanguage. It wires skip, OK, language and cancel, then shows the
	 * dialog at full width.
	 */
	private void showPermissionDialog() {
		collectMissingPermissions();
		final AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AppTheme_PopupDialogStyle);
		LayoutInflater inflater = getLayoutInflater();
		// Kept in a one-element array so the language button's lambda can change it between taps.
		final String[] locale = {DeviceLocale.getDefaultLanguage()};
		LanguageSetting currentLanguageSetting = new LanguageSetting();
		currentLanguageSetting.languageCode = locale[0];
		final Context localizedContext = LocaleHelper.applyLocale(this, currentLanguageSetting);

		final View popupView = inflater.inflate(R.layout.view_call_log_permission, null);
		builder.setView(popupView);
		builder.setCancelable(true);
		final AlertDialog dialog = builder.create();

		TextView step1Text = popupView.findViewById(R.id.text_step_1);
		step1Text.setText(HtmlCompat.fromHtml(localizedContext.getString(R.string.text_allow_access_to_call_log_in_settings), HtmlCompat.FROM_HTML_MODE_COMPACT));
		TextView step2Text = popupView.findViewById(R.id.text_step_2);
		step2Text.setText(HtmlCompat.fromHtml(localizedContext.getString(R.string.text_turn_on_the_switch_for_myinq), HtmlCompat.FROM_HTML_MODE_COMPACT));

		TextView okButton = popupView.findViewById(R.id.button_ok);
		okButton.setText(HtmlCompat.fromHtml(localizedContext.getString(R.string.text_ok), HtmlCompat.FROM_HTML_MODE_COMPACT));

		TextView skipButton = popupView.findViewById(R.id.button_skip);
		skipButton.setText(HtmlCompat.fromHtml(localizedContext.getString(R.string.text_skip), HtmlCompat.FROM_HTML_MODE_COMPACT));
		popupView.findViewById(R.id.button_skip).setOnClickListener(this::onDialogSkipClick);

		// A permission that is denied and needs no rationale can only be granted from the app settings
		boolean showSettingsInsteadOfRequest = false;
		// Before Android M every permission counts as granted, so the settings flow is never
		// chosen there. If READ_CALL_LOG is denied and the system no longer wants a rationale, OK
		// leads to app settings.
		for (String permission : pendingPermissions) {
			boolean hasPermission = Build.VERSION.SDK_INT < Build.VERSION_CODES.M || PermissionChecker.hasPermission(this, permission);
			if (!hasPermission && !shouldShowRequestPermissionRationale(permission)) {
				showSettingsInsteadOfRequest = true;
				break;
			}
		}
		// A final copy so the OK button's lambda can capture it.
		final boolean isSettingsFlow = showSettingsInsteadOfRequest;
		TextView okBtn = popupView.findViewById(R.id.button_ok);
		okBtn.setOnClickListener(v -> {
			this.onDialogAllowClick(dialog, isSettingsFlow, v);
		});
		final TextView subtitle = popupView.findViewById(R.id.text_header_subtitle);
		View languageButton = popupView.findViewById(2131362730);
		languageButton.setOnClickListener(v -> {
			this.showLocalizedPopup(locale, subtitle, popupView, localizedContext, v);
		});
		dialog.setOnCancelListener(this::onDialogCancel);
		// A failure to show the dialog is swallowed, so the screen stays as it is.
		try {
			dialog.show();
		} catch (Exception ignored) {
		}
		// The width is widened after show, replacing the dialog window's default width with the
		// full screen width.
		WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
		Window window = dialog.getWindow();
		lp.copyFrom(window.getAttributes());
		lp.width = WindowManager.LayoutParams.MATCH_PARENT;
		lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
		window.setAttributes(lp);
	}

	/**
	 * Requests whatever is missing (prompt or dialog). Otherwise it opens the sample call and
	 * closes this screen. No extras are passed, so the sample screen uses its default origin.
	 */
	private void proceedToSampleCall() {
		if (!PermissionChecker.hasPermissions(this, pendingPermissions)) {
			requestPermissions();
		} else {
			startActivity(new Intent(this, AutoReplySampleCallActivity.class));
			finish();
		}
	}

	public void recordPermissionState(String[] permissions, boolean status) {
		// A null array logs nothing. Otherwise there is one dialog-action log per permission, with
		// status true for allow and false for skip or cancel.
		if (permissions == null) {
			return;
		}
		for (String permission : permissions) {
			viewModel.logPermissionDialogAction("SmartReply", permission, status);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
			// Coming back from app settings starts the service once the required permissions are granted.
			case 501:
				// Checked against the full fixed set, not the pending subset. If anything is still
				// missing, nothing happens and the screen stays open.
				if (PermissionChecker.hasPermissions(this, REQUIRED_PERMISSIONS)) {
					startSmartReplyService();
				}
				break;
		}
	}
}
