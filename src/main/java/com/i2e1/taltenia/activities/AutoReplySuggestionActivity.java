/*
 * Shows an auto-reply suggestion popup with the default listing's picture and name. Each time it
 * is created, it records the current time as last shown and increments the shown count in
 * AppPreferences. It also saves and logs the same kind of event as the alarm variant, with origin
 * "ARSuggestion". A static reference to the live instance lets launchIfNotRunning skip starting a
 * second copy. A ToastStub event posted on EventBus closes the screen from the main thread.
 */
package com.i2e1.taltenia.activities;

import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.View;

import androidx.core.content.ContextCompat;
import androidx.core.text.HtmlCompat;

import com.i2e1.taltenia.R;
import com.taltenia.application.AppController;
import com.i2e1.taltenia.events.ToastStub;
import com.i2e1.taltenia.model.LocationRecord;
import com.i2e1.taltenia.model.ShopInfo;
import com.i2e1.taltenia.share.Analytics;
import com.i2e1.taltenia.share.AppPreferences;
import com.i2e1.taltenia.share.AppUtils;
import com.i2e1.taltenia.widget.CustomFontTextView;
import com.i2e1.taltenia.widget.ProfilePicOrNameView;

import app.database.LocalDataStore;

import java.util.Calendar;
import java.util.HashMap;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class AutoReplySuggestionActivity extends BaseActivity {
	/**
	 * Set in onCreate and cleared in onDestroy. It is non-null only while a created, not yet
	 * destroyed, instance exists.
	 */
	private static AutoReplySuggestionActivity instance;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_auto_reply_alarm);
		AppPreferences preferences = AppController.getAppPreferences();
		// The show bookkeeping runs on every creation. For example, a stored count of 2 becomes 3,
		// and the last-shown time becomes now in milliseconds.
		preferences.setAutoReplySuggestionLastShownTime(Calendar.getInstance().getTimeInMillis());
		preferences.setAutoReplySuggestionShownCount(preferences.getAutoReplySuggestionShownCount() + 1);
		// Paired with unregister in onDestroy, so ToastStub events reach this screen only while it
		// exists.
		EventBus.getDefault().register(this);
		applyStatusBarColor(true);
		instance = this;
		initViews();
		LocationRecord record = new LocationRecord();
		record.setAddress("ARSuggestion");
		record.setCity("ar_popup");
		record.setCountry("ar_popup");
		LocalDataStore.getInstance(AppController.getInstance()).saveEvent(record);
		HashMap<String, String> map = new HashMap<>();
		map.put("Origin", record.getAddress());
		Analytics.getInstance(AppController.getInstance()).logEvent(record.getCity(), map);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		EventBus.getDefault().unregister(this);
		instance = null;
	}

	private void applyStatusBarColor(boolean shouldBeTransparent) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			getWindow().setStatusBarColor(shouldBeTransparent ? Color.TRANSPARENT : ContextCompat.getColor(this, resolveThemeAttr(R.attr.colorPrimaryDark)));
		}
	}

	private void initViews() {
		CustomFontTextView subtitle = findViewById(R.id.text_headline);
		subtitle.setText(HtmlCompat.fromHtml(getString(R.string.text_dialog_header), HtmlCompat.FROM_HTML_MODE_COMPACT));
		ProfilePicOrNameView avatarView = findViewById(R.id.text_profile_pic);
		// The avatar and name come from AppUtils' default listing rather than from user data.
		ShopInfo defaultListing = AppUtils.createDefaultListing();
		avatarView.updateData(defaultListing.getOwnerInfo().getProfilePicUrl(), defaultListing.getName());
		avatarView.findViewById(R.id.image_rounded_corner).setBackgroundResource(R.drawable.ic_profile_pic_border);
		findViewById(R.id.button_guide).setOnClickListener(this::onGuideClick);
		findViewById(R.id.button_set_up).setOnClickListener(this::onSetUpClick);
		findViewById(2131362737).setOnClickListener(this::onCloseClick);
		findViewById(R.id.button_does_not_interested).setOnClickListener(this::onDismissClick);
	}

	public static AutoReplySuggestionActivity getInstance() {
		return instance;
	}

	/**
	 * Starts the popup only when no instance is live. FLAG_ACTIVITY_NEW_TASK allows starting it
	 * from a non-activity context. Any exception is swallowed, so callers never see a failure.
	 */
	public static void launchIfNotRunning(Context context) {
		try {
			if (getInstance() == null) {
				Intent intent = new Intent(context, AutoReplySuggestionActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(intent);
			}
		} catch (Exception ignored) {
		}
	}

	private int resolveThemeAttr(int attrId) {
		TypedArray array = getTheme().obtainStyledAttributes(new int[]{attrId});
		int resourceId = array.getResourceId(0, 0);
		array.recycle();
		return resourceId;
	}

	private void onGuideClick(View view) {
		Intent intent = new Intent(this, SmartReplyGuide2Activity.class);
		startActivity(intent);
		finish();
	}

	/**
	 * Unlike the other buttons, set-up tracks the click and opens the setup dialog without
	 * finishing. The popup stays behind until it is closed or a ToastStub arrives.
	 */
	private void onSetUpClick(View view) {
		Analytics.trackSmartReplyClick("ARSuggestion");
		Intent intent = new Intent(this, SetUpAutoReplyDialogActivity.class);
		startActivity(intent);
	}

	private void onCloseClick(View view) {
		finish();
	}

	private void onDismissClick(View view) {
		finish();
	}

	/**
	 * This subscriber receives ToastStub on the posting thread and does nothing. The closing is
	 * done by the main-thread subscriber below.
	 */
	@Subscribe
	public void onEvent(ToastStub eventToastStub) {
	}

	/**
	 * ThreadMode.MAIN delivers the event on the UI thread. The isFinishing check skips a second
	 * finish when the screen is already closing.
	 */
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onEventMainThread(ToastStub eventToastStub) {
		if (!isFinishing()) {
			finish();
		}
	}
}
