/*
 * Shows an auto-reply suggestion with a transparent status bar and records that it was shown, both
 * in the local data store and in analytics. Guide opens SmartReplyGuide2Activity with origin
 * "ARSuggestion_Alarm", set-up opens SetUpAutoReplyDialogActivity after tracking the click, and
 * the third button just closes. Each of the three buttons finishes this screen.
 */
package com.i2e1.taltenia.activities;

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
import com.i2e1.taltenia.model.LocationRecord;
import com.i2e1.taltenia.share.Analytics;
import com.i2e1.taltenia.widget.CustomFontTextView;

import app.database.LocalDataStore;

import java.util.HashMap;

public class AutoReplySuggestion2Activity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_auto_reply_suggestion_02);
		applyStatusBarColor(true);
		initViews();
		// The record's address becomes the "Origin" value, and its city becomes the analytics
		// event name. Both are read back from the record after it is saved.
		LocationRecord record = new LocationRecord();
		record.setAddress("ARSuggestion_Alarm");
		record.setCity("ar_popup");
		record.setCountry("ar_popup");
		LocalDataStore.getInstance(AppController.getInstance()).saveEvent(record);
		HashMap<String, String> map = new HashMap<>();
		map.put("Origin", record.getAddress());
		Analytics.getInstance(AppController.getInstance()).logEvent(record.getCity(), map);
	}

	/**
	 * Only true is passed here, so the status bar becomes transparent. The false branch would
	 * resolve colorPrimaryDark from the theme through resolveThemeAttr.
	 */
	private void applyStatusBarColor(boolean shouldBeTransparent) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			getWindow().setStatusBarColor(shouldBeTransparent ? Color.TRANSPARENT : ContextCompat.getColor(this, resolveThemeAttr(R.attr.colorPrimaryDark)));
		}
	}

	private void initViews() {
		CustomFontTextView subtitle = findViewById(R.id.text_headline);
		subtitle.setText(HtmlCompat.fromHtml(getString(R.string.text_dialog_header), HtmlCompat.FROM_HTML_MODE_COMPACT));
		findViewById(R.id.button_guide).setOnClickListener(this::onGuideClick);
		findViewById(R.id.button_set_up).setOnClickListener(this::onSetUpClick);
		findViewById(R.id.button_does_not_interested).setOnClickListener(this::onCloseClick);
	}

	/**
	 * Returns the resource id the theme attribute points to, or 0 if it does not resolve to a
	 * resource. The TypedArray is recycled before returning.
	 */
	private int resolveThemeAttr(int attrId) {
		TypedArray array = getTheme().obtainStyledAttributes(new int[]{attrId});
		int resourceId = array.getResourceId(0, 0);
		array.recycle();
		return resourceId;
	}

	private void onGuideClick(View view) {
		Intent intent = new Intent(this, SmartReplyGuide2Activity.class);
		// The guide screen gets an explicit origin, so it can tell this entry point apart.
		intent.putExtra("EXTRA_ORIGIN", "ARSuggestion_Alarm");
		startActivity(intent);
		finish();
	}

	private void onSetUpClick(View view) {
		Analytics.trackSmartReplyClick("ARSuggestion_Alarm");
		Intent intent = new Intent(this, SetUpAutoReplyDialogActivity.class);
		startActivity(intent);
		finish();
	}

	private void onCloseClick(View view) {
		finish();
	}
}
