/*
 * Invisible trampoline activity that turns a notification or launcher intent into the right screen
 * and then closes itself. onCreate schedules background work and calls routeIntent, which takes
 * one of three paths: an intent with the notification type extra is parsed into a FeatureAction
 * and dispatched, one with the app-type extra opens home and logs a click, and anything else falls
 * back to the splash screen. Each path first checks phone verification in AppPreferences, and
 * unverified users get sign-in or splash instead. Static visibility flags on other activities
 * decide whether a screen is already up and need not be started again.
 */
package com.i2e1.taltenia.activities;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Window;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.TaskStackBuilder;

import com.i2e1.barcodereader.BarcodeCaptureActivity;
import com.i2e1.taltenia.activities.feedbackui.FeedbackActivity;
import com.taltenia.application.AppController;
import com.i2e1.taltenia.data.FeatureAction;
import com.i2e1.taltenia.model.LocationRecord;
import com.i2e1.taltenia.model.ShopInfo;
import com.i2e1.taltenia.cards.model.ActionType;
import com.i2e1.taltenia.share.Analytics;
import com.i2e1.taltenia.share.AppPreferences;
import com.i2e1.taltenia.share.AppUtils;
import com.i2e1.taltenia.share.NotificationHelper;
import com.i2e1.taltenia.share.SmartAlertPrefs;

import linq.core.account.model.AccountStatus;
import linq.core.account.model.PremiumAccountStatus;
import app.database.LocalDataStore;

import java.util.HashMap;

public class GhostActivity extends AppCompatActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE); // this line to avoid app name or title bar
		// Runs on every launch through this activity, before any routing and whatever the intent
		// holds.
		AppUtils.scheduleBackgroundWork(this);
		routeIntent();
	}

	/**
	 * Reads getIntent() many times rather than caching it, so clearing the intent at the start
	 * changes which branch is taken further down. Every path ends by wiping the intent and
	 * finishing, even when nothing was started.
	 */
	private synchronized void routeIntent() {
		// With the intent set to null, routing can reach only the final fallback branch, so
		// reopening from the recents list does not repeat a notification action.
		if(getIntent() != null &&
				(getIntent().getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) == Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) {
			//If launched from history, set intent to null to avoid any further processing
			setIntent(null);
		}

		if(getIntent() != null && getIntent().hasExtra(NotificationHelper.TYPE_EXTRA)) {
			// Stays OTHERS when the type extra is not a number; for example "abc" throws
			// NumberFormatException, which is caught and logged. The extra is a string holding a
			// numeric code, read with a default of "0".
			FeatureAction featureAction = FeatureAction.OTHERS;
			try {
				featureAction = FeatureAction.fromCode(Integer.parseInt(
						getIntent().getExtras().getString(NotificationHelper.TYPE_EXTRA, "0")));
			} catch(Exception e) {
				e.printStackTrace();
			}

			// Decides whether home is brought up under the target screen. It is true when home is
			// not visible, when the action is SHARE or DAILY_GREETING_CAROUSEL (both need home's
			// extras), or when a tab name is given. For example, with home visible, action SCAN
			// and no tab_name, it is false and the scanner opens over the current home.
			boolean shouldShowOnBoarding =
					(!MainActivityWithTabs.isVisible || featureAction == FeatureAction.SHARE || featureAction == FeatureAction.DAILY_GREETING_CAROUSEL ||
							getIntent().hasExtra("tab_name"));
			if(AppPreferences.getInstance(AppController.getInstance()).isPhoneVerified()) {
				if(shouldShowOnBoarding) {
					Intent homeIntent = new Intent(GhostActivity.this, MainActivityWithTabs.class);
					if(getIntent().hasExtra("tab_name")) {
						final String ORIGIN_TAB_NAME = getIntent().getStringExtra("tab_name");
						// "Grow".toLowerCase() compared ignoring case is simply a case-insensitive
						// match on "grow": "grow" or "GROW" selects tab 1, and any other tab name
						// selects tab 0.
						final boolean shouldMoveToShareTab = !TextUtils.isEmpty(ORIGIN_TAB_NAME) &&
								"Grow".toLowerCase().equalsIgnoreCase(ORIGIN_TAB_NAME);
						homeIntent.putExtra("EXTRA_DEFAULT_TAB", shouldMoveToShareTab
								? 1 : 0);
					}
					// Only SHARE and DAILY_GREETING_CAROUSEL add extras here. The carousel case
					// overwrites any tab chosen from tab_name with tab 1, because it runs after
					// that step.
					switch(featureAction) {
						case SHARE: {
							homeIntent.putExtra("EXTRA_SHOULD_SHARE", true);
							if(getIntent().hasExtra("card_name")) {
								homeIntent.putExtra("EXTRA_SHARE_CARD_NAME", getIntent().getStringExtra("card_name"));
							}
							break;
						}
						case DAILY_GREETING_CAROUSEL: {
							homeIntent.putExtra("EXTRA_DEFAULT_TAB", 1);
							break;
						}
					}
					// CLEAR_TOP with SINGLE_TOP reuses a running home instance and removes
					// activities above it rather than stacking a second home.
					homeIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
					startActivity(homeIntent);
				}

				// Runs whether or not home was started above, so a target screen lands on top of
				// the freshly started home. SHARE has no case here and is handled only through the
				// extras given to home.
				switch(featureAction) {
					case GOOGLE_POSTER_SHARE: {
						String url = getIntent().getStringExtra("url");
						String title = getIntent().getStringExtra("title");
						Intent intent = new Intent(GhostActivity.this, ShareGoogleNoOneWebViewActivity.class);
						intent.putExtra("EXTRA_ORIGIN", "ORIGIN_NOTIFICATION");
						intent.putExtra("url", url);
						intent.putExtra("title", title);
						startActivity(intent);
						break;
					}
					case CHROME_TAB: {
						String url = getIntent().getStringExtra("url");
						// A missing url opens nothing; the activity still finishes.
						if(url != null) {
							AppUtils.openWebPage(GhostActivity.this, url);
						}
						break;
					}
					case LISTING_OPEN: {
						String listingId = getIntent().getStringExtra("listing_id");
						if(!TextUtils.isEmpty(listingId)) {
							AppUtils.openLinqInBrowser(GhostActivity.this, listingId);
						}
						break;
					}
					case ADD_BUSINESS: {
						Intent intent = new Intent(GhostActivity.this, AddNewOutletActivity.class);
						intent.putExtra("EXTRA_ORIGIN", "ORIGIN_NOTIFICATION");
						startActivity(intent);
						break;
					}
					case MANAGE_MY_BUSINESS: {
						Intent intent = new Intent(GhostActivity.this, TalteNiaActivity.class);
						startActivity(intent);
						break;
					}
					case EDIT_BUSINESS: {
						String section = getIntent().getStringExtra("section");
						String listingId = getIntent().getStringExtra("listing_id");
						// -1 marks a listing id that is missing or not a number.
						int shopId = -1;
						try {
							if(!TextUtils.isEmpty(listingId)) {
								shopId = Integer.valueOf(listingId);
							}
						} catch(Exception e) {
						}
						// The latest active listing replaces the id only when the section is the
						// complete-location action and no positive id was given. For example,
						// section COMPLETE_LOCATION with listing_id "0" uses the latest listing,
						// while listing_id "42" opens 42. If there is no latest listing, shopId,
						// possibly -1, is passed on.
						ShopInfo latestListing = ActionType.COMPLETE_LOCATION.getValue().equals(section) &&
								shopId <= 0 ? AppUtils.getLatestActiveListing() : null;
						AppUtils.openEditSection(GhostActivity.this, latestListing != null ? latestListing.getListingId() : shopId,
								section, "ORIGIN_NOTIFICATION");
						break;
					}
					case ADD_OFFERS: {
						Intent intent = new Intent(GhostActivity.this, AddOffersNativeActivity.class);
						intent.putExtra("EXTRA_ORIGIN", "ORIGIN_NOTIFICATION");
						startActivity(intent);
						break;
					}
					case SCAN: {
						Intent captureIntent = new Intent(GhostActivity.this, BarcodeCaptureActivity.class);
						captureIntent.putExtra("EXTRA_ORIGIN", "ORIGIN_NOTIFICATION");
						captureIntent.putExtra("EXTRA_AUTO_FOCUS", true);
						captureIntent.putExtra("EXTRA_USE_FLASH", false);
						startActivity(captureIntent);
						break;
					}
					case GOOGLE_PLAY: {
						AppUtils.openPlayStore(GhostActivity.this);
						break;
					}
					case INVITE: {
						AppUtils.openUrlInvite(GhostActivity.this, "ORIGIN_NOTIFICATION");
						break;
					}
					case VIEW_REPORT: {
						Intent reportIntent = new Intent(GhostActivity.this, PerformanceReportsActivity.class);
						String listingId = getIntent().getStringExtra("listing_id");
						// Without a listing id the report screen opens with no EXTRA_LINQ_ID.
						if(!TextUtils.isEmpty(listingId)) {
							reportIntent.putExtra("EXTRA_LINQ_ID", listingId);
						}
						startActivity(reportIntent);

						// LocationRecord serves as an event record here: the address carries the
						// origin and the city and country carry the event name. It is saved
						// locally, then the city value names the analytics event, logged with
						// Origin and option "auto".
						LocationRecord locationRecord = new LocationRecord();
						locationRecord.setAddress("ORIGIN_NOTIFICATION");
						locationRecord.setCity("performance_report");
						locationRecord.setCountry("performance_report");
						LocalDataStore.getInstance(AppController.getInstance()).saveEvent(locationRecord);
						HashMap<String, String> eventParams = new HashMap<>();
						eventParams.put("Origin", locationRecord.getAddress());
						eventParams.put("option", "auto");
						Analytics.getInstance(AppController.getInstance()).logEvent(locationRecord.getCity(), eventParams);
						break;
					}
					case RATE_US: {
						AppUtils.rateApp(GhostActivity.this);
						break;
					}
					case FEEDBACK: {
						startActivity(FeedbackActivity.createIntent(GhostActivity.this));
						break;
					}
					case PROFILE: {
						startActivity(new Intent(GhostActivity.this, EditProfileActivityNew.class));
						break;
					}
					case SMART_REPLY: {
						// Allowed for merchants, or when the local store counts at least one
						// shared marker matching the query. The user is sent to configuration if
						// auto reply is already active, and to setup otherwise.
						if(AppPreferences.getInstance(AppController.getInstance()).isMerchant() ||
								LocalDataStore.getInstance(AppController.getInstance()).getMarkerCount(
										"select count(*) from t_shared_marker where type in (6,1)") > 0) {
							if(SmartAlertPrefs.getInstance(AppController.getInstance()).isAutoReplyActive()) {
								startActivity(new Intent(GhostActivity.this, SmartReplyConfigActivity.class));
							} else {
								startActivity(new Intent(GhostActivity.this, SetUpAutoReplyDialogActivity.class));
							}
							Analytics.trackSmartReplyClick("ORIGIN_NOTIFICATION");
						} else {
							// Users who fail the check get only a toast from a string resource and
							// no screen.
							AppUtils.showToast(AppController.getInstance(),
									getString(2131952889));
						}
						break;
					}
					case QUICK_SEND: {
						Intent shareIntent = new Intent(GhostActivity.this, ShareActivityNew.class);
						shareIntent.putExtra("EXTRA_ORIGIN", "ORIGIN_NOTIFICATION");
						startActivity(shareIntent);
						break;
					}
					case AUTO_REPLY_OPTIMIZATION: {
						// The "action" extra picks a permission screen. Overlay and battery
						// settings open only while still needed, otherwise the user is told the
						// step is done. Without a known action, auto-start settings open if the
						// device has them, else the same toast shows.
						if(getIntent().hasExtra("action") && "draw_over_apps".equals(getIntent().getStringExtra("action"))) {
							if(AppUtils.needsOverlayPermission(GhostActivity.this)) {
								AppUtils.openOverlaySettings(GhostActivity.this);
							} else {
								AppUtils.showToast(GhostActivity.this, "Done. Do the next step");
							}
						} else if(getIntent().hasExtra("action") && "battery_optimization".equals(getIntent().getStringExtra("action"))) {
							if(AppUtils.isBatteryOptimized(GhostActivity.this)) {
								AppUtils.openBatterySettings(GhostActivity.this);
							} else {
								AppUtils.showToast(GhostActivity.this, "Done. Do the next step");
							}
						} else if(getIntent().hasExtra("action") && "xiaomi_popup".equals(getIntent().getStringExtra("action"))) {
							AppUtils.openMiuiPermissionEditor(GhostActivity.this);
						} else if(AppUtils.hasAutoStartSettings()) {
							AppUtils.openAutoStartSettings(GhostActivity.this);
						} else {
							AppUtils.showToast(GhostActivity.this, "Done. Do the next step");
						}
						break;
					}
					case SUBSCRIPTION_PLANS: {
						startActivity(new Intent(GhostActivity.this, SubscriptionPlanActivity.class));
						// Same local-plus-analytics logging as the report case, but under
						// "subscription_plan" and without the "option" parameter.
						LocationRecord locationRecord = new LocationRecord();
						locationRecord.setAddress("ORIGIN_NOTIFICATION");
						locationRecord.setCity("subscription_plan");
						locationRecord.setCountry("subscription_plan");
						LocalDataStore.getInstance(AppController.getInstance()).saveEvent(locationRecord);
						HashMap<String, String> eventParams = new HashMap<>();
						eventParams.put("Origin", locationRecord.getAddress());
						Analytics.getInstance(AppController.getInstance()).logEvent(locationRecord.getCity(), eventParams);
						break;
					}
					case REFER_AND_EARN: {
						Intent intent = new Intent(GhostActivity.this, ReferralEarnRewardsListActivity.class);
						intent.putExtra("EXTRA_ORIGIN", "ORIGIN_NOTIFICATION");
						startActivity(intent);
						break;
					}
					case PIN_SHORTCUT: {
						AppUtils.addDynamicShortcut(GhostActivity.this, getIntent().getStringExtra("section"),
								"ORIGIN_NOTIFICATION");
						break;
					}
					case SUBSCRIPTION_DATA: {
						String type = getIntent().getStringExtra("section");
						String coupon = "";
						// getStringExtra may still give null here, which the isEmpty check below
						// treats like an empty string.
						if(getIntent().hasExtra("coupon")) {
							coupon = getIntent().getStringExtra("coupon");
						}
						// Nothing opens unless the section is one of
						// SubscriptionActivity.validTypes; the coupon is forwarded only when
						// non-empty.
						if(!TextUtils.isEmpty(type) && SubscriptionActivity.validTypes.contains(type)) {
							Intent intent = new Intent(GhostActivity.this, SubscriptionActivity.class);
							intent.putExtra("type", type);
							if(!TextUtils.isEmpty(coupon)) {
								intent.putExtra("coupon", coupon);
							}
							intent.putExtra("EXTRA_ORIGIN", "ORIGIN_NOTIFICATION");
							startActivity(intent);
						}
						break;
					}
					case VISITOR_REPORT: {
						String listingId = getIntent().getStringExtra("listing_id");
						// -1 when the id is missing or not a number; the lookup below then falls
						// back to the latest active listing, and if both are null nothing opens.
						long shopId = -1;
						try {
							if(!TextUtils.isEmpty(listingId)) {
								shopId = Long.valueOf(listingId);
							}
						} catch(Exception e) {
						}
						ShopInfo shopInfo = LocalDataStore.getInstance(AppController.getInstance()).getMarkerByListingId(shopId);
						if(shopInfo == null) {
							shopInfo = AppUtils.getLatestActiveListing();
						}
						if(shopInfo != null) {
							// Only a PremiumAccountStatus with enabled set counts as premium.
							// Premium users get the visitors report with the whole ShopInfo;
							// everyone else gets the performance report for that listing's id.
							AccountStatus accountStatus = AccountStatus.from(AppController.getAppPreferences().getPaidUserData());
							final boolean isPremium = accountStatus instanceof PremiumAccountStatus
									&& ((PremiumAccountStatus) accountStatus).enabled;
							if(isPremium) {
								Intent intent = new Intent(this, VisitorsReportActivity.class);
								intent.putExtra("EXTRA_SHARED_MARKER", shopInfo);
								startActivity(intent);
							} else {
								Intent reportIntent = new Intent(this, PerformanceReportsActivity.class);
								reportIntent.putExtra("EXTRA_LINQ_ID", shopInfo.getListingId());
								startActivity(reportIntent);
							}
						}
						break;
					}
					case SPECIFIC_DATA_REPORT: {
						String reportData = getIntent().getStringExtra("report_data");
						// Values other than "view", "review" and "clap" open nothing.
						if(!TextUtils.isEmpty(reportData)) {
							if("view".equals(reportData)) {
								startActivity(new Intent(GhostActivity.this, ReportViewsActivity.class));
							} else if("review".equals(reportData)) {
								startActivity(new Intent(GhostActivity.this, ReportReviewsActivity.class));
							} else if("clap".equals(reportData)) {
								startActivity(new Intent(GhostActivity.this, ReportClapsActivity.class));
							}
						}
						break;
					}
					case REVIEWS_PAGE: {
						String listingId = getIntent().getStringExtra("listing_id");
						long shopId = -1;
						try {
							if(!TextUtils.isEmpty(listingId)) {
								shopId = Long.parseLong(listingId);
							}
						} catch(Exception e) {
						}
						ShopInfo shopInfo = LocalDataStore.getInstance(AppController.getInstance()).getMarkerByListingId(shopId);
						if(shopInfo == null) {
							shopInfo = AppUtils.getLatestActiveListing();
						}
						if(shopInfo != null) {
							Intent intent = new Intent(GhostActivity.this, LinqReviewsActivity.class);
							// The cast stores the extra as a long whatever numeric type the
							// listing id has.
							intent.putExtra("EXTRA_LINQ_ID", (long) shopInfo.getListingId());
							intent.putExtra("EXTRA_ORIGIN", "ORIGIN_NOTIFICATION");
							startActivity(intent);
						}
						break;
					}
					case NOTIFICATION_WEB_PAGE: {
						String url = getIntent().getStringExtra("url");
						String title = getIntent().getStringExtra("title");
						Intent intent = new Intent(GhostActivity.this, NotificationWebViewActivity.class);
						intent.putExtra("EXTRA_ORIGIN", "ORIGIN_NOTIFICATION");
						intent.putExtra("url", url);
						intent.putExtra("title", title);
						startActivity(intent);
						break;
					}
					case BOARDS_CARD_CLICK: {
						// board type and card id default to -1 when absent or not numbers, and
						// card type stays null; all three are forwarded as they are to the card
						// handler.
						int boardType = -1;
						if(getIntent().hasExtra("board_type")) {
							String boardTypeStr = getIntent().getStringExtra("board_type");
							try {
								if(!TextUtils.isEmpty(boardTypeStr)) {
									boardType = Integer.parseInt(boardTypeStr);
								}
							} catch(Exception e) {
							}
						}
						long cardId = -1;
						if(getIntent().hasExtra("board_card_id")) {
							String cardIdStr = getIntent().getStringExtra("board_card_id");
							try {
								if(!TextUtils.isEmpty(cardIdStr)) {
									cardId = Long.parseLong(cardIdStr);
								}
							} catch(Exception e) {
							}
						}
						String cardType = null;
						if(getIntent().hasExtra("card_type")) {
							cardType = getIntent().getStringExtra("card_type");
						}
						Intent intent = new Intent(GhostActivity.this, CardHandlerTransparentActivity.class);
						intent.putExtra("EXTRA_BOARD_TYPE", boardType);
						intent.putExtra("EXTRA_CARD_TYPE", cardType);
						intent.putExtra("EXTRA_CARD_ID", cardId);
						intent.putExtra("EXTRA_ORIGIN", "ORIGIN_NOTIFICATION");
						startActivity(intent);
						break;
					}
					case SHARE_FESTIVAL_LINQ_CAROUSEL: {
						String cardIdStr = getIntent().getStringExtra("cardId");
						long cardId = -1;
						try {
							if(!TextUtils.isEmpty(cardIdStr)) {
								cardId = Long.valueOf(cardIdStr);
							}
						} catch(Exception e) {
						}
						// NEW_TASK with CLEAR_TASK discards the current task, so the stack built
						// below is exactly home on tab 1 with the notification handler on top.
						// Back from the handler then returns to home.
						Intent intent = new Intent(GhostActivity.this, MainActivityWithTabs.class);
						intent.putExtra("EXTRA_DEFAULT_TAB", 1);
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
								Intent.FLAG_ACTIVITY_CLEAR_TASK);
						Intent shareIntent = new Intent(GhostActivity.this, NotificationHandlerTransparentActivity.class);
						shareIntent.putExtra("EXTRA_NOTIFICATION_TYPE", ActionType.SHARE_FESTIVAL_LINQ_CAROUSEL.getValue());
						// A card id is forwarded only when one was parsed, since -1 means none.
						if(cardId >= 0) {
							shareIntent.putExtra("EXTRA_CARD_ID", cardId);
						}
						// addNextIntentWithParentStack first adds home and any declared parents,
						// and addNextIntent puts the handler last so it is shown.
						TaskStackBuilder stackBuilder = TaskStackBuilder.create(GhostActivity.this);
						stackBuilder.addNextIntentWithParentStack(intent);
						stackBuilder.addNextIntent(shareIntent);
						stackBuilder.startActivities();
						break;
					}
					case DAILY_GREETING_CAROUSEL: {
						// Home was already started above with tab 1, because this action forces
						// the home step; this only adds the handler with the daily-thoughts type.
						Intent mIntent = new Intent(GhostActivity.this,
								NotificationHandlerTransparentActivity.class);
						mIntent.putExtra("EXTRA_NOTIFICATION_TYPE"
								, ActionType.DAILY_THOUGHTS_CAROUSEL.getValue());
						startActivity(mIntent);
						break;
					}
					case SMART_REPLY_FIX: {
						startActivity(new Intent(GhostActivity.this, AutoReplyNotWorkingActivity.class));
						Analytics.trackArHelp("ORIGIN_NOTIFICATION");
						break;
					}
					case CUSTOM_GREETING: {
						Intent intent = new Intent(GhostActivity.this, CreateYourOwnGreetingActivity.class);
						intent.putExtra("EXTRA_ORIGIN", "ORIGIN_NOTIFICATION");
						startActivity(intent);
						break;
					}
					case OPEN_WHATSAPP: {
						AppUtils.launchWhatsApp(GhostActivity.this);
						break;
					}
					case SHARE_OCCASION_GREETING: {
						Intent intent = new Intent(GhostActivity.this,
								ShareGreetingsTranslucentActivity.class);
						intent.putExtra("EXTRA_ORIGIN", "ORIGIN_NOTIFICATION");
						intent.putExtra("EXTRA_PARENT_ORIGIN", "ORIGIN_NOTIFICATION");
						intent.putExtra("EXTRA_SHOW_MORE", false);
						startActivity(intent);
						break;
					}
					// Same rebuilt-task pattern as the festival carousel, with the reminder guide
					// on top of home's tab 1.
					case DAILY_GREETING_REMINDER: {
						Intent intent = new Intent(GhostActivity.this,
								MainActivityWithTabs.class);
						intent.putExtra("EXTRA_DEFAULT_TAB",
								1);
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
								Intent.FLAG_ACTIVITY_CLEAR_TASK);
						Intent dailyIntent = new Intent(GhostActivity.this,
								DailyGreetReminderGuideActivity.class);
						dailyIntent.putExtra("EXTRA_ORIGIN",
								"ORIGIN_NOTIFICATION");
						TaskStackBuilder stackBuilder = TaskStackBuilder.create(GhostActivity.this);
						stackBuilder.addNextIntentWithParentStack(intent);
						stackBuilder.addNextIntent(dailyIntent);
						stackBuilder.startActivities();
						break;
					}
					case ADD_EDIT_CONTACT: {
						String phoneNumber = getIntent().getStringExtra("phone_number");
						// Without a phone number nothing opens.
						if(!TextUtils.isEmpty(phoneNumber)) {
							Intent intent = new Intent(GhostActivity.this,
									AddContactActivity.class);
							intent.putExtra("phone", phoneNumber);
							intent.putExtra("EXTRA_ORIGIN",
									"ORIGIN_NOTIFICATION");
							startActivity(intent);
						}
						break;
					}
					case PROMOTE_OFFLINE: {
						String listingId = getIntent().getStringExtra("listing_id");
						// Same id parsing and fallback as the visitor report; the asset download
						// opens only if a listing is found.
						long shopId = -1;
						try {
							if(!TextUtils.isEmpty(listingId)) {
								shopId = Long.valueOf(listingId);
							}
						} catch(Exception e) {
						}
						ShopInfo shopInfo = LocalDataStore.getInstance(AppController.getInstance()).getMarkerByListingId(shopId);
						if(shopInfo == null) {
							shopInfo = AppUtils.getLatestActiveListing();
						}
						if(shopInfo != null) {
							AppUtils.openDownloadAssets(this, shopInfo);
						}
						break;
					}
				}
			} else {
				// Unverified users: LOGIN opens sign-in; every other action opens splash unless
				// onboarding is already on screen. REORDER_TO_FRONT brings an existing splash
				// forward instead of creating another one.
				switch(featureAction) {
					case LOGIN: {
						startActivity(new Intent(GhostActivity.this, SignInNewActivity.class));
						break;
					}
					default: {
						if(!OnBoardingActivityNew.isOnboardingVisible) {
							Intent splashIntent = new Intent(GhostActivity.this, SplashActivityNew.class);
							splashIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
							startActivity(splashIntent);
						}
					}
				}
			}
		} else if(getIntent() != null && getIntent().hasExtra(NotificationHelper.APP_TYPE_EXTRA)) {
			// App-type notifications only ensure home is showing and record the click; no feature
			// screen is chosen.
			if(AppPreferences.getInstance(AppController.getInstance()).isPhoneVerified()) {
				if(!MainActivityWithTabs.isVisible) {
					Intent homeIntent = new Intent(GhostActivity.this, MainActivityWithTabs.class);
					startActivity(homeIntent);
				}
				HashMap<String, String> eventParams = new HashMap<>();
				// The message defaults to an empty string, so the event always carries a Message
				// key.
				eventParams.put("Message", "");
				if(getIntent().hasExtra(NotificationHelper.MESSAGE_EXTRA))
					eventParams.put("Message", getIntent().getExtras().getString(NotificationHelper.MESSAGE_EXTRA));
				Analytics.getInstance(AppController.getInstance()).logEvent("Notification_Clicked", eventParams);
			} else {
				if(!OnBoardingActivityNew.isOnboardingVisible) {
					Intent intent = new Intent(GhostActivity.this, SplashActivityNew.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
					startActivity(intent);
				}
			}
		} else {
			if(AppPreferences.getInstance(AppController.getInstance()).isPhoneVerified()) {
				// Verified users with no routing extras get splash only when neither home nor
				// post-login onboarding is already active; otherwise the activity just finishes.
				if(!MainActivityWithTabs.isVisible && !PostLoginOnBoardingActivityLatest.isActive) {
					Intent intent = new Intent(GhostActivity.this, SplashActivityNew.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
					startActivity(intent);
				}
			} else {
				if(!OnBoardingActivityNew.isOnboardingVisible) {
					Intent intent = new Intent(GhostActivity.this, SplashActivityNew.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
					startActivity(intent);
				}
			}
		}

		// Extras and data are wiped on the intent object itself before the reference is dropped,
		// so any other holder of this same Intent finds no routing fields to act on again.
		if(getIntent() != null && getIntent().getExtras() != null)
			getIntent().replaceExtras(new Bundle());
		if(getIntent() != null && getIntent().getData() != null)
			getIntent().setData(null);
		setIntent(null);
		// This activity never sets content; it always finishes right after routing.
		finish();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
}
