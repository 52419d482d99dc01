/*
 * Gathers the static helpers that the app's screens and services call directly. They read the
 * locally stored listings and sort them by their owner position field, build default listing
 * objects and share links, launch system and other apps' screens through intents, check and format
 * text, and schedule background work. Most listing helpers run the same query against
 * LocalDataStore and filter the result in memory. When the caller gives no listing, the share,
 * edit and shortcut helpers use getLatestActiveListing to pick one. Many helpers read app-wide
 * singletons from AppController and AppPreferences, so those must be ready before any call, and
 * the block at the end only forwards other names to the helpers above.
 */
package com.i2e1.taltenia.share;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.PowerManager;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.provider.CalendarContract;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.provider.Telephony.Sms;
import android.text.TextUtils;
import android.util.Patterns;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.LinearInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.browser.customtabs.CustomTabsIntent;
import androidx.core.content.ContextCompat;
import androidx.core.content.pm.ShortcutInfoCompat;
import androidx.core.content.pm.ShortcutManagerCompat;
import androidx.core.graphics.drawable.IconCompat;
import androidx.work.Constraints;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import com.google.android.gms.vision.barcode.Barcode;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.perf.network.FirebasePerfUrlConnection;
import com.i2e1.barcodereader.BarcodeCaptureActivity;
import com.i2e1.callbubbles.BackToAppService;
import com.i2e1.callbubbles.XiaomiPopupInBackgroundService;
import com.i2e1.taltenia.R;
import com.i2e1.taltenia.activities.AddBusinessPhotosActivity;
import com.i2e1.taltenia.activities.AddCatalogueActivity;
import com.i2e1.taltenia.activities.AddLocationBottomSheetActivity;
import com.i2e1.taltenia.activities.AddOffersNativeActivity;
import com.i2e1.taltenia.activities.DownloadFreeAssetsActivity;
import com.i2e1.taltenia.activities.EditBasicInfoActivity;
import com.i2e1.taltenia.activities.EditLinqActivity;
import com.i2e1.taltenia.activities.FacilitiesActivity;
import com.i2e1.taltenia.activities.GhostActivity;
import com.i2e1.taltenia.activities.KnowAboutUsActivity;
import com.i2e1.taltenia.activities.LocationSelectorActivityNew2;
import com.i2e1.taltenia.activities.MainActivityWithTabs;
import com.i2e1.taltenia.activities.MenuBrochureActivity;
import com.i2e1.taltenia.activities.MoreLinksActivity;
import com.i2e1.taltenia.activities.TalteNiaActivity;
import com.i2e1.taltenia.activities.OrderViaActivity;
import com.i2e1.taltenia.activities.PaymentOptionsActivity;
import com.i2e1.taltenia.activities.PerformanceReportsActivity;
import com.i2e1.taltenia.activities.SocialMediaActivity;
import com.i2e1.taltenia.activities.UrlInviteActivity;
import com.i2e1.taltenia.activities.UrlMultipleShareActivity;
import com.i2e1.taltenia.activities.UrlShareActivity;
import com.i2e1.taltenia.activities.UrlShareOneToManyActivity;
import com.taltenia.application.AppController;
import com.i2e1.taltenia.events.MenuStub;
import com.i2e1.taltenia.model.Banner;
import com.i2e1.taltenia.model.MediaPost;
import com.i2e1.taltenia.model.ShopInfo;
import com.i2e1.taltenia.cards.model.ActionType;
import com.i2e1.taltenia.cards.model.TemplateContent;
import com.i2e1.taltenia.services.AutoStartPopupInBackgroundService;
import com.i2e1.taltenia.services.MyJobService;
import com.i2e1.taltenia.services.SendContactsService;
import com.i2e1.taltenia.services.SyncJobService;
import com.i2e1.taltenia.widget.Rotate3dAnimation;

import app.database.LocalDataStore;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.IllegalFormatException;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppUtils {
	/**
	 * Shared formatters for one and two decimal places; for example 3.456 formats as "3.5" with df
	 * and "3.46" with dfs. They are public, static and mutable, so a pattern change made by any
	 * caller reaches every other user.
	 */
	public static DecimalFormat df = new DecimalFormat("0.0");
	public static DecimalFormat dfs = new DecimalFormat("0.00");

	/**
	 * Counts the stored listings whose extra is present and whose owner position is 1, which the
	 * helpers here treat as the active ones. A null or empty query result gives 0. The same test
	 * drives getActiveListings, getOtherListings and getLatestActiveListing, so changing it here
	 * alone would make the count disagree with those lists. openTalteNiaScreen relies on this
	 * count being exactly 1 to skip the listing screen.
	 */
	public static int countActiveListings() {
		int ownCount = 0;
		// Every listing helper in this class runs this exact query, so listings of type 6 and type
		// 1 both count as the user's own, newest listing_id first.
		ArrayList<ShopInfo> sharedItems = LocalDataStore.getInstance(AppController.getInstance()).getMarkers("select * from t_shared_marker where type in (6,1) order by listing_id DESC");
		if (sharedItems != null && !sharedItems.isEmpty()) {
			for (int i = sharedItems.size() - 1; i >= 0; i--) {
				ShopInfo shopInfo = sharedItems.get(i);
				if (shopInfo.getExtra() != null && shopInfo.getOwnerInfo().getPosition() == 1) {
					ownCount++;
				}
			}
		}
		return ownCount;
	}

	/**
	 * Returns the stored listings minus those that have an extra but an owner position other than
	 * 1, keeping the query's descending listing_id order. A listing whose extra is null is never
	 * removed here, so it appears in this list and also in getOtherListings. The query result is
	 * copied into a new list so the removals leave the store's list untouched.
	 */
	public static ArrayList<ShopInfo> getActiveListings()  {
		ArrayList<ShopInfo> sharedItems = new ArrayList<>(LocalDataStore.getInstance(AppController.getInstance()).getMarkers("select * from t_shared_marker where type in (6,1) order by listing_id DESC"));
		if (!sharedItems.isEmpty()) {
			// Walks from the end so that remove(i) only shifts elements that were already checked;
			// a forward loop would skip the item after each removal.
			for (int i = sharedItems.size() - 1; i >= 0; i--) {
				ShopInfo shopInfo = sharedItems.get(i);
				if (shopInfo.getExtra() != null && shopInfo.getOwnerInfo().getPosition() != 1) {
					sharedItems.remove(i);
				}
			}
		}
		return sharedItems;
	}

	// Falls back to the last listing visited when none is active.
	public static ShopInfo getLatestActiveListing() {
		// The list is sorted by listing_id descending and walked from the end, so the active
		// listing returned is the one with the lowest listing_id. When none is active, listing is
		// left holding the element at index 0, the last one checked, which is the stored listing
		// with the highest listing_id. The result is null only when the query returns nothing.
		ShopInfo listing = null;

		ArrayList<ShopInfo> sharedItems = LocalDataStore.getInstance(AppController.getInstance()).getMarkers("select * from t_shared_marker where type in (6,1) order by listing_id DESC");
		if (sharedItems != null && !sharedItems.isEmpty()) {
			for (int i = sharedItems.size() - 1; i >= 0; i--) {
				listing = sharedItems.get(i);
				if (listing.getExtra() != null && listing.getOwnerInfo().getPosition() == 1) {
					return listing;
				}
			}
		}

		return listing;
	}

	/**
	 * The complement of getActiveListings: drops every listing that has an extra and owner
	 * position 1, and keeps all others in descending listing_id order, including those with a null
	 * extra.
	 */
	public static ArrayList<ShopInfo> getOtherListings()  {
		ArrayList<ShopInfo> sharedItems = new ArrayList<>(LocalDataStore.getInstance(AppController.getInstance()).getMarkers("select * from t_shared_marker where type in (6,1) order by listing_id DESC"));
		if (!sharedItems.isEmpty()) {
			for (int i = sharedItems.size() - 1; i >= 0; i--) {
				ShopInfo shopInfo = sharedItems.get(i);
				if (shopInfo.getExtra() != null && shopInfo.getOwnerInfo().getPosition() == 1) {
					sharedItems.remove(i);
				}
			}
		}
		return sharedItems;
	}

	/**
	 * Keeps listings whose owner position is 0 or 1 and removes those with any other position. As
	 * in the other filters, listings without an extra are kept whatever their position. For
	 * positions 0, 1 and 3 the result keeps the first two and drops the third.
	 */
	public static ArrayList<ShopInfo> getDraftAndActiveListings()  {
		ArrayList<ShopInfo> sharedItems = new ArrayList<>(LocalDataStore.getInstance(AppController.getInstance()).getMarkers("select * from t_shared_marker where type in (6,1) order by listing_id DESC"));
		if (!sharedItems.isEmpty()) {
			for (int i = sharedItems.size() - 1; i >= 0; i--) {
				ShopInfo shopInfo = sharedItems.get(i);
				if (shopInfo.getExtra() != null) {
					// Cases 0 and 1 fall through to the same break, so both stay in the list; only
					// the default branch removes.
					switch (shopInfo.getOwnerInfo().getPosition()) {
						case 0:
						case 1:
							break;
						default:
							sharedItems.remove(i);
							break;
					}
				}
			}
		}
		return sharedItems;
	}

	/**
	 * Builds a profile listing for the user in memory, without storing it, from a fixed JSON
	 * template. The template sets type 6, the placeholder listingId -2, zero coordinates and a
	 * default week of opening hours. The name comes from a string resource, and share_url is the
	 * short-link base followed by the phone number from preferences. Returns null only when the
	 * template or a put throws JSONException.
	 */
	public static ShopInfo createUserListing() {
		try {
			ShopInfo shopItem;
			JSONObject locObj = new JSONObject("{\"name\":\"My Linq\",\"city\":\"\",\"state\":\"\",\"address\":\"\",\"category\":\"\",\"subCategory\":\"\",\"isOpen\":false,\"type\":6,\"extra\":{\"operating_hours\":\"[{\\\"day\\\":\\\"Mon\\\",\\\"isOpen\\\":true,\\\"openingHour\\\":\\\"09:30\\\",\\\"closingHour\\\":\\\"18:30\\\"},{\\\"day\\\":\\\"Tue\\\",\\\"isOpen\\\":true,\\\"openingHour\\\":\\\"09:30\\\",\\\"closingHour\\\":\\\"18:30\\\"},{\\\"day\\\":\\\"Wed\\\",\\\"isOpen\\\":true,\\\"openingHour\\\":\\\"09:30\\\",\\\"closingHour\\\":\\\"18:30\\\"},{\\\"day\\\":\\\"Thu\\\",\\\"isOpen\\\":true,\\\"openingHour\\\":\\\"09:30\\\",\\\"closingHour\\\":\\\"18:30\\\"},{\\\"day\\\":\\\"Fri\\\",\\\"isOpen\\\":true,\\\"openingHour\\\":\\\"09:30\\\",\\\"closingHour\\\":\\\"18:30\\\"},{\\\"day\\\":\\\"Sat\\\",\\\"isOpen\\\":true,\\\"openingHour\\\":\\\"09:30\\\",\\\"closingHour\\\":\\\"18:30\\\"},{\\\"day\\\":\\\"Sun\\\",\\\"isOpen\\\":false,\\\"openingHour\\\":\\\"09:30\\\",\\\"closingHour\\\":\\\"18:30\\\"}]\"},\"wifi_extras\":{},\"isActive\":true,\"listingId\":-2,\"wifi_ssid\":\"My Linq\",\"latitude\":\"0.0\",\"longitude\":\"0.0\",\"password\":\"\",\"wifi_mac_address\":\"-2\",\"wifi_lan_address\":\"-2\"}");
			JSONObject extraObj = locObj.getJSONObject("extra");
			String phone = AppPreferences.getInstance(AppController.getInstance()).getPhoneNumber();
			// Overwrites the template's name; the template value is only a placeholder until this
			// put.
			locObj.put("name", AppController.getInstance().getString(R.string.view_my_profile));
			extraObj.put("share_url", UrlHelper.onServer("https://shortlink.example/") + phone);
			locObj.put("extra", extraObj);
			shopItem = new ShopInfo(locObj);

			ArrayList<ShopInfo> sharedItems = LocalDataStore.getInstance(AppController.getInstance()).getMarkers("select * from t_shared_marker where type in (6,1) order by listing_id DESC");
			String thumb = null;
			if (sharedItems != null && !sharedItems.isEmpty()) {
				for (ShopInfo activeShopItem : sharedItems) {
					// thumb is set only from an active listing's owner description. The check
					// below stops the loop at the first non-empty value, so an active listing with
					// an empty description lets the loop go on to later items.
					if (activeShopItem.getExtra() != null && activeShopItem.getOwnerInfo().getPosition() == 1) {
						thumb = activeShopItem.getOwnerInfo().getDescription();
					}
					if (!TextUtils.isEmpty(thumb)) {
						break;
					}
				}
			}

			// The template carries no thumbnail, so without an active listing that has a
			// description, the owner description stays as ShopInfo built it from the template.
			if (!TextUtils.isEmpty(thumb)) {
				shopItem.getOwnerInfo().setDescription(thumb);
			}

			return shopItem;

		} catch (JSONException ex) {
			ex.printStackTrace();
		}

		return null;
	}

	/**
	 * Builds an unsaved listing from the brand preferences and fills the gaps from the latest
	 * stored listing. The cover is the brand cover photo, else the first brand photo, else the
	 * listing's owner image URL. The thumb is the brand profile photo, else the listing's owner
	 * description. The opening hours are the listing's owner items when a stored listing exists,
	 * else the template's default week. Name and subCategory come from the brand prefs as they
	 * are. Returns null on a JSONException.
	 */
	public static ShopInfo createDefaultListing() {
		try {
			ShopInfo shopItem;
			JSONObject locObj = new JSONObject("{\"name\":\"\",\"city\":\"\",\"state\":\"\",\"address\":\"\",\"category\":\"\",\"subCategory\":\"\",\"isOpen\":false,\"type\":6,\"extra\":{\"operating_hours\":\"[{\\\"day\\\":\\\"Mon\\\",\\\"isOpen\\\":true,\\\"openingHour\\\":\\\"09:30\\\",\\\"closingHour\\\":\\\"18:30\\\"},{\\\"day\\\":\\\"Tue\\\",\\\"isOpen\\\":true,\\\"openingHour\\\":\\\"09:30\\\",\\\"closingHour\\\":\\\"18:30\\\"},{\\\"day\\\":\\\"Wed\\\",\\\"isOpen\\\":true,\\\"openingHour\\\":\\\"09:30\\\",\\\"closingHour\\\":\\\"18:30\\\"},{\\\"day\\\":\\\"Thu\\\",\\\"isOpen\\\":true,\\\"openingHour\\\":\\\"09:30\\\",\\\"closingHour\\\":\\\"18:30\\\"},{\\\"day\\\":\\\"Fri\\\",\\\"isOpen\\\":true,\\\"openingHour\\\":\\\"09:30\\\",\\\"closingHour\\\":\\\"18:30\\\"},{\\\"day\\\":\\\"Sat\\\",\\\"isOpen\\\":true,\\\"openingHour\\\":\\\"09:30\\\",\\\"closingHour\\\":\\\"18:30\\\"},{\\\"day\\\":\\\"Sun\\\",\\\"isOpen\\\":false,\\\"openingHour\\\":\\\"09:30\\\",\\\"closingHour\\\":\\\"18:30\\\"}]\"},\"wifi_extras\":{},\"isActive\":true,\"listingId\":-2,\"wifi_ssid\":\"My Linq\",\"latitude\":\"0.0\",\"longitude\":\"0.0\",\"password\":\"\",\"wifi_mac_address\":\"-2\",\"wifi_lan_address\":\"-2\"}");
			JSONObject extraObj = locObj.getJSONObject("extra");
			String phone = AppPreferences.getInstance(AppController.getInstance()).getPhoneNumber();
			String thumb = AppController.getBrandPrefs().getProfilePhoto();
			String cover = AppController.getBrandPrefs().getCoverPhoto();
			String businessName = AppController.getBrandPrefs().getBrandName();
			String category = AppController.getBrandPrefs().getSubCategoryText();
			// The first entry of the brand photos array stands in for a missing cover before the
			// listing fallback is tried, so a brand photo wins over the listing's image.
			if (TextUtils.isEmpty(cover)) {
				JSONArray imgArr = AppController.getBrandPrefs().getPhotos();
				if (imgArr.length() > 0) {
					cover = imgArr.getString(0);
				}
			}
			JSONArray ophArr = null;

			// getLatestActiveListing returns a listing that is not active when none is, so the
			// fallbacks below can also come from such a listing.
			ShopInfo sharedItem = getLatestActiveListing();
			if (sharedItem != null) {
				if (TextUtils.isEmpty(thumb)) {
					thumb = sharedItem.getOwnerInfo().getDescription();
				}
				if (TextUtils.isEmpty(cover)) {
					cover = sharedItem.getOwnerInfo().getImageUrl();
				}
				ophArr = sharedItem.getOwnerInfo().getItems();
			}

			extraObj.put("share_url", UrlHelper.onServer("https://shortlink.example/") + phone);
			if (!TextUtils.isEmpty(cover)) {
				extraObj.put("cover", cover);
			}
			if (!TextUtils.isEmpty(thumb)) {
				extraObj.put("thumb", thumb);
			}
			// When sharedItem exists, its items replace the template's hours even if that array is
			// empty. They are absent only when no listing is stored or getItems returns null.
			if (ophArr != null) {
				extraObj.put("operating_hours", ophArr);
			}

			// put with a null name or category removes that key from locObj, as org.json does for
			// null values, so ShopInfo then sees no name rather than the template's empty one.
			locObj.put("name", businessName);
			locObj.put("subCategory", category);
			locObj.put("extra", extraObj);
			shopItem = new ShopInfo(locObj);

			return shopItem;

		} catch (JSONException ex) {
			ex.printStackTrace();
		}

		return null;
	}

	/**
	 * Always tags crash reports with the app's UUID under the key AppId. It sets the Crashlytics
	 * user id to the NAS id only once the phone is verified and that id is non-empty. Calling it
	 * again after the UUID or verification changes brings the keys up to date.
	 */
	public static void setCrashlyticsKeys() {
		FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
		String uuid = AppPreferences.getInstance(AppController.getInstance()).getUuid();
		crashlytics.setCustomKey("AppId", uuid);
		if (AppPreferences.getInstance(AppController.getInstance()).isPhoneVerified() && !TextUtils.isEmpty(AppPreferences.getInstance(AppController.getInstance()).getNasId())) {
			crashlytics.setUserId(AppPreferences.getInstance(AppController.getInstance()).getNasId());
		}
	}

	/**
	 * Signs the user out by resetting local state and restarting the UI. The FCM id is reported as
	 * -1 first, while the session data is still present. The app config is then cleared on the
	 * shared thread pool, so that clear may finish after this method returns. The preferences,
	 * chat repository, brand prefs, local store, alert prefs and send counter are cleared on the
	 * caller's thread, and the daily greeting alarm is cancelled.
	 */
	public static void logout(Context context) {
		AppController controller = AppController.getInstance();
		WebRequestUtils.updateFcmId(controller, "-1");
		AppController.getThreadPool().submit(() -> {
			AppController.getAppConfig().clearAll(controller);
		});
		AppController.getAppPreferences().clear(controller);
		AppController.getChatRepository().clear(controller);
		AppController.getBrandPrefs().clearAll();
		LocalDataStore.getInstance(controller).clearAll();
		SmartAlertPrefs.getInstance(AppController.getInstance()).reset();
		SendCounter.getInstance(AppController.getInstance()).clearSendValue();
		DailyGreetings.cancelAlarm(context);
		// A failing chat disconnect is only printed, so the rest of the logout, including the UI
		// reset, still runs.
		try {
			AppController.getChatRepository().disconnect();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		// The fresh random UUID and the logged-out flag are written after the preferences were
		// cleared above, so that reset does not remove them. The next session therefore reports a
		// different AppId.
		AppController.getAppPreferences().setUuid(UUID.randomUUID().toString());
		// Pending API requests are cancelled, and MenuStub is posted so that subscribers can
		// rebuild their menus for the signed-out state.
		AppController.getApiClient().cancelAllRequests();
		EventBus.getDefault().post(new MenuStub());
		AppController.getAppPreferences().setLoggedOut(true);
		// NEW_TASK with CLEAR_TASK removes every screen of the old session from the back stack,
		// and USER_STATUS tells GhostActivity that it was reached by a logout.
		Intent intent = new Intent(context, GhostActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		intent.putExtra("USER_STATUS", "LOGGED_OUT");
		context.startActivity(intent);
	}

	public static String getCovidUrl() {
		// The web base URL with the /covid path appended; getCovidShareUrl forwards here.
		return UrlHelper.getWebBaseUrl() + "/covid";
	}

	/**
	 * The share text with its %s filled by the argument; a text with a stray format sign, such as
	 * "50% off", comes back as written.
	 */
	public static String formatOrKeep(String template, Object arg) {
		// For example "Get %s now" with "Linq" gives "Get Linq now". A template with no format
		// sign also comes back unchanged, because String.format ignores the extra argument.
		try {
			return String.format(template, arg);
		} catch (IllegalFormatException e) {
			return template;
		}
	}

	// Keeps only the digits and dots and, if longer, the last ten characters.
	public static String normalizePhoneNumber(String phone) {
		// For example "+91 98765-43210" becomes "919876543210" after the filter and "9876543210"
		// after the cut. A number with ten or fewer kept characters is returned as it is, dots
		// included, and a null phone throws.
		String digits = phone.replaceAll("[^\\d.]", "");
		return digits.length() > 10 ? digits.substring(digits.length() - 10).trim() : digits;
	}

	public static String getCurrentTimestamp() {
		// Formats with the device's default time zone and locale, whereas parseDateTime reads the
		// same pattern as UTC.
		Date date = new Date();
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		return dateFormat.format(date);
	}

	/**
	 * True when the platform still applies battery optimisation to this app. Before API 23 there
	 * is no such setting and the answer is false. The package name comes from the application
	 * object, so context only supplies the power service.
	 */
	public static boolean isBatteryOptimized(Context context) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
			String packageName = AppController.getInstance().getPackageName();
			return !pm.isIgnoringBatteryOptimizations(packageName);
		} else {
			return false;
		}
	}

	/**
	 * True only on API 23 and above when the app may not draw over other apps; older versions give
	 * false. The context argument is not used.
	 */
	public static boolean needsOverlayPermission(Context context) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return !Settings.canDrawOverlays(AppController.getInstance());
		} else {
			return false;
		}
	}

	/**
	 * Reports whether the device declares the camera feature; hasFlash below does the same for the
	 * flash feature.
	 */
	public static boolean hasCamera() {
		return AppController.getInstance().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA);
	}

	public static boolean hasFlash() {
		return AppController.getInstance().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH);
	}

	/**
	 * Tells whether openAutoStartSettings has a screen to open on this device, by brand. Three
	 * brands answer true without a probe, because their open helpers start with this app's details
	 * settings screen. The other listed brands answer true only if one of the components their
	 * open helper tries resolves. Any brand not listed gives false, matching
	 * openAutoStartSettings, which does nothing for it. Keep the component names here and in the
	 * open helpers the same.
	 */
	public static boolean hasAutoStartSettings() {
		// Build.BRAND is lowercased first, so every case label must be lowercase.
		switch (Build.BRAND.toLowerCase()) {
			case "xiaomi":
			case "oppo":
			case "redmi":
				return true;

			case "asus":
				Intent intent1 = new Intent().setComponent(new ComponentName("com.asus.mobilemanager", "com.asus.mobilemanager.MainActivity"));
				if (AppController.getInstance().getPackageManager().resolveActivity(intent1, PackageManager.MATCH_DEFAULT_ONLY) != null) {
					return true;
				}
				Intent intent2 = new Intent().setComponent(new ComponentName("com.asus.mobilemanager", "com.asus.mobilemanager.powersaver.PowerSaverSettings"));
				if (AppController.getInstance().getPackageManager().resolveActivity(intent2, PackageManager.MATCH_DEFAULT_ONLY) != null) {
					return true;
				}
				return false;

			case "vivo":
				Intent intent11 = new Intent().setComponent(new ComponentName("com.vivo.permissionmanager", "com.vivo.permissionmanager.activity" + ".BgStartUpManagerActivity"));
				if (AppController.getInstance().getPackageManager().resolveActivity(intent11, PackageManager.MATCH_DEFAULT_ONLY) != null) {
					return true;
				}
				Intent intent12 = new Intent().setComponent(new ComponentName("com.iqoo.secure", "com.iqoo.secure.ui.phoneoptimize.AddWhiteListActivity"));
				if (AppController.getInstance().getPackageManager().resolveActivity(intent12, PackageManager.MATCH_DEFAULT_ONLY) != null) {
					return true;
				}
				Intent intent13 = new Intent().setComponent(new ComponentName("com.iqoo.secure", "com.iqoo.secure.ui.phoneoptimize.BgStartUpManager"));
				if (AppController.getInstance().getPackageManager().resolveActivity(intent13, PackageManager.MATCH_DEFAULT_ONLY) != null) {
					return true;
				}
				return false;

			case "honor":
				Intent intent4 = new Intent().setComponent(new ComponentName("com.huawei.systemmanager", "com.huawei.systemmanager.startupmgr.ui" + ".StartupNormalAppListActivity"));
				if (AppController.getInstance().getPackageManager().resolveActivity(intent4, PackageManager.MATCH_DEFAULT_ONLY) != null) {
					return true;
				}
				Intent intent5 = new Intent().setComponent(new ComponentName("com.huawei.systemmanager", "com.huawei.systemmanager.appcontrol.activity" + ".StartupAppControlActivity"));
				if (AppController.getInstance().getPackageManager().resolveActivity(intent5, PackageManager.MATCH_DEFAULT_ONLY) != null) {
					return true;
				}
				Intent intent6 = new Intent().setComponent(new ComponentName("com.huawei.systemmanager", "com.huawei.systemmanager.optimize.process.ProtectActivity"));
				if (AppController.getInstance().getPackageManager().resolveActivity(intent6, PackageManager.MATCH_DEFAULT_ONLY) != null) {
					return true;
				}
				return false;

			case "nokia":
				Intent intent71 = new Intent().setComponent(new ComponentName("com.evenwell.powersaving.g3", "com" + ".evenwell.powersaving.g3.exception.PowerSaverExceptionActivity"));
				if (AppController.getInstance().getPackageManager().resolveActivity(intent71, PackageManager.MATCH_DEFAULT_ONLY) != null) {
					return true;
				}
				return false;
		}

		return false;
	}

	/**
	 * Parses "yyyy-MM-dd HH:mm:ss" as UTC into epoch milliseconds. Text that does not parse gives
	 * 0, so a caller cannot tell a failure from the epoch itself. parse reads from the start and
	 * ignores any text after the last matched field.
	 */
	public static long parseDateTime(String date) {
		SimpleDateFormat dateFormat = null;
		dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
		dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
		Date d = null;
		try {
			d = dateFormat.parse(date);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		if (d != null) {
			return d.getTime();
		} else {
			return 0L;
		}
	}

	/**
	 * Same contract as parseDateTime for the ISO form with a literal T and no zone. A value with
	 * fractional seconds or a zone suffix still parses because the extra text is ignored, so
	 * fractions are dropped; parseIsoDateTimeMillis keeps them.
	 */
	public static long parseIsoDateTime(String date) {
		SimpleDateFormat dateFormat = null;
		dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.ENGLISH);
		dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
		Date d = null;
		try {
			d = dateFormat.parse(date);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		if (d != null) {
			return d.getTime();
		} else {
			return 0L;
		}
	}

	/**
	 * Needs the millisecond field after a dot. A value without it fails to parse and gives 0, so
	 * the two ISO parsers cannot be swapped.
	 */
	public static long parseIsoDateTimeMillis(String date) {
		SimpleDateFormat dateFormat = null;
		dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS", Locale.ENGLISH);
		dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
		Date d = null;
		try {
			d = dateFormat.parse(date);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		if (d != null) {
			return d.getTime();
		} else {
			return 0L;
		}
	}

	public static void openWebPage(Context context, String link) {
		if (TextUtils.isEmpty(link)) {
			return;
		}

		try {
			CustomTabsIntent.Builder intentB = new CustomTabsIntent.Builder();
			intentB.addDefaultShareMenuItem();
			intentB.setShowTitle(true);
			intentB.setUrlBarHidingEnabled(true);
			intentB.setCloseButtonIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_back_arrow));
			CustomTabsIntent customTabsIntent = intentB.build();
			if (!link.contains("http")) {
				customTabsIntent.launchUrl(context, Uri.parse("http://" + link));
				HashMap<String, String> map = new HashMap<>();
				map.put("url", "http://" + link);
				Analytics.getInstance(AppController.getInstance()).logEvent("WebPage_Open", map);
			} else {
				customTabsIntent.launchUrl(context, Uri.parse(link));
				HashMap<String, String> map = new HashMap<>();
				map.put("url", link);
				Analytics.getInstance(AppController.getInstance()).logEvent("WebPage_Open", map);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			showToast(context, context.getString(R.string.web_page_open_failed));
		}
	}

	/**
	 * Asks for directions to the coordinates through a chooser titled "Geo location". Returns
	 * false without launching when context is null or nothing can view the maps URL, and true once
	 * the chooser starts. The coordinates use their default double text, so 28.6 and 77.2 give
	 * daddr=28.6,77.2.
	 */
	public static boolean openMapsDirections(Context context, double latitude, double longitude) {
		String uristring = "http://maps.google.com/maps?daddr=" + latitude + "," + longitude;
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uristring));
		if (context != null && intent.resolveActivity(context.getPackageManager()) != null) {
			context.startActivity(Intent.createChooser(intent, "Geo location"));
			return true;
		}
		return false;
	}

	/**
	 * The same store navigation as rateApp, without the analytics event.
	 */
	public static void openPlayStore(Context context) {
		openPlayStoreListing(context, null, null);
	}

	public static void rateApp(Context context) {
		HashMap<String, String> eventMap = new HashMap<>();
		eventMap.put("Option", "Rate this App");
		openPlayStoreListing(context, eventMap, "More_Clicks");
	}

	/**
	 * Opens this app's store page. The market URI is tied to the Play Store package when that app
	 * resolves it, otherwise it is left to any market handler. If no handler exists at all, the
	 * web page opens instead. Analytics is sent only when both eventMap and eventName are given,
	 * and the event is always logged under the name More_Clicks, whatever eventName holds.
	 */
	public static void openPlayStoreListing(Context context, HashMap<String, String> eventMap, String eventName) {
		Uri uri = Uri.parse("market://details?id=" + AppController.getInstance().getPackageName());
		Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);

		// NO_HISTORY together with NEW_DOCUMENT and MULTIPLE_TASK opens the store in its own task,
		// so returning to the app leaves no store screen on its back stack.
		goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_DOCUMENT | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);

		Intent vendingIntent = new Intent(Intent.ACTION_VIEW, uri);
		vendingIntent.setPackage("com.android.vending");

		ComponentName cn = vendingIntent.resolveActivity(AppController.getInstance().getPackageManager());
		if (cn != null && !TextUtils.isEmpty(cn.getPackageName())) {
			goToMarket.setPackage("com.android.vending");
		}
		try {
			context.startActivity(goToMarket);
		} catch (ActivityNotFoundException e) {
			// This fallback has no catch, so if no app can view the web URL either, the
			// ActivityNotFoundException reaches the caller.
			context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + AppController.getInstance().getPackageName())));
		}

		if (eventMap != null && !TextUtils.isEmpty(eventName)) {
			Analytics.getInstance(AppController.getInstance()).logEvent("More_Clicks", eventMap);
		}
	}

	/**
	 * Picks the first account of type com.google in the order the account manager lists them, or
	 * null when there is none.
	 */
	private static Account getGoogleAccount(AccountManager am) {
		Account[] accounts = am.getAccountsByType("com.google");
		if (accounts.length > 0) {
			return accounts[0];
		}
		return null;
	}

	public static String getGoogleAccountName(Context context) {
		AccountManager am = AccountManager.get(context);
		Account ga = getGoogleAccount(am);
		if (ga == null) {
			return null;
		} else {
			return ga.name;
		}
	}

	/**
	 * Opens the calendar insert screen with the title and the begin and end times in epoch
	 * milliseconds. desc goes into the event location field, not the description. Returns false
	 * without launching when no calendar app handles the insert.
	 */
	public static boolean addCalendarEvent(Context context, String title, String desc, long beginTime, long endTime) {
		Intent intent = new Intent(Intent.ACTION_INSERT).setData(CalendarContract.Events.CONTENT_URI).putExtra(CalendarContract.Events.TITLE, title).putExtra(CalendarContract.Events.EVENT_LOCATION, desc).putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, beginTime).putExtra(CalendarContract.EXTRA_EVENT_END_TIME, endTime);
		if (intent.resolveActivity(context.getPackageManager()) != null) {
			context.startActivity(intent);
			return true;
		} else {
			return false;
		}
	}

	// Interleaves the first five hash characters with pairs of phone digits, then appends the current time.
	public static String generateShareCode(String businessName) {

		// The SHA-1 hex digest has 40 characters; the loop reads five of them and the first ten
		// phone characters, so the phone number needs at least ten. For a hash starting "a1b2c"
		// and phone "9876543210" the loop adds "a98", "176", "b54", "232", "c10", so the code is
		// "a98176b54232c10" followed by the current time in milliseconds. If hashing throws, the
		// raw business name is used and needs at least five characters.
		try {
			businessName = sha1Hex(businessName);
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		String phone = AppPreferences.getInstance(AppController.getInstance()).getPhoneNumber();
		StringBuilder code = new StringBuilder();
		for (int i = 0; i < 5; i++) {
			char ch1 = businessName.charAt(i);
			code.append(ch1);
			code.append(phone.charAt(i * 2));
			code.append(phone.charAt(i * 2 + 1));
		}
		code.append(Calendar.getInstance().getTimeInMillis());
		return code.toString();
	}


	/**
	 * Reads an asset as UTF-8 text with a single read into a buffer sized by available(). Any
	 * exception, including a missing asset, is printed and gives null.
	 */
	public static String readAssetText(Context ctx, String fileName) {
		String strContent = null;
		try {
			InputStream input = ctx.getAssets().open(fileName);
			int size = input.available();
			byte[] buffer = new byte[size];
			input.read(buffer);
			input.close();

			strContent = new String(buffer, "UTF-8");
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return strContent;
	}

	/**
	 * The same read as readAssetText for a raw resource id; an unknown id or a read error gives
	 * null.
	 */
	public static String readRawResourceText(Context ctx, int rawResourceId) {
		String strContent = null;
		try {
			InputStream input = ctx.getResources().openRawResource(rawResourceId);
			int size = input.available();
			byte[] buffer = new byte[size];
			input.read(buffer);
			input.close();

			strContent = new String(buffer, "UTF-8");
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return strContent;
	}

	/**
	 * The dp_images folder under the app's internal files directory, created along with any
	 * missing parents on first use.
	 */
	public static File getDpImagesDir() {
		File mediaFile;
		mediaFile = new File(AppController.getInstance().getFilesDir().getPath() + File.separator + "dp_images" + File.separator);
		if (!mediaFile.isDirectory()) {
			mediaFile.mkdirs();
		}

		return mediaFile;
	}

	/**
	 * The same as getDpImagesDir for raw_images; getQrImageDir returns this same folder.
	 */
	public static File getRawImagesDir() {
		File mediaFile = new File(AppController.getInstance().getFilesDir().getPath() + File.separator + "raw_images" + File.separator);
		if (!mediaFile.isDirectory()) {
			mediaFile.mkdirs();
		}

		return mediaFile;
	}

	/**
	 * Downloads the URL into fileName inside the app cache directory, replacing any file already
	 * there, and reports success as a boolean. The whole body is held in memory before the file is
	 * opened, so a download that fails partway writes nothing to disk. Any exception, including a
	 * malformed URL or an HTTP error status, gives false.
	 */
	public static boolean downloadToCache(Context context, String urlToImage, String fileName)
	{
		boolean response = false;
		URL url;
		HttpURLConnection connection = null;
		try {            //create the new connection
			url = new URL(urlToImage);
			connection = (HttpURLConnection) FirebasePerfUrlConnection.instrument(url.openConnection());
			// A response with no Content-Length gives -1, and the body is then read until the
			// stream ends.
			final int fileLength = connection.getContentLength();

			String mFileName = context.getCacheDir().getPath() + File.separator + fileName;
			//create a new file, to save the downloaded file
			File mFile = new File(mFileName);
			// The body is read through a second stream opened from the URL; connection only
			// supplies the length and is disconnected in the finally block.
			DataInputStream stream = new DataInputStream(FirebasePerfUrlConnection.openStream(url));
			byte[] buffer;
			// With a known length, readFully fills the buffer exactly and throws if the stream
			// ends early; a Content-Length of 2048 gives a 2048-byte array.
			if (fileLength >= 0) {
				buffer = new byte[fileLength];
				stream.readFully(buffer);
			} else {
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				byte[] chunk = new byte[8192];
				int n;
				while ((n = stream.read(chunk)) != -1) {
					bos.write(chunk, 0, n);
				}
				buffer = bos.toByteArray();
			}
			stream.close();
			DataOutputStream fos = new DataOutputStream(new FileOutputStream(mFile));
			fos.write(buffer);
			fos.flush();
			fos.close();
			response = true;
		} catch (Exception e) {
			e.printStackTrace();
			response = false;
		} finally {
			if (connection != null) {
				try {
					connection.disconnect();
				} catch (Exception ex) {
				}
			}
		}
		return response;
	}

	/**
	 * The plain share link: listingId 0 and no suffix mean that any name other than basic gets a
	 * phone-based link with a random part.
	 */
	public static String getLinqShareUrl(boolean isNetworkLink, String metaNetworkName) {
		return buildShareUrl(isNetworkLink, metaNetworkName, 0, null);
	}

	/**
	 * Builds a short share link. For any network name other than empty or "basic", it registers
	 * the link through notifyShortenUrl before returning it. A basic link is "/<phone>" after the
	 * domain. Otherwise a positive listingId gives "/C<id>/" for "catalogue" and "/L<id>/" for
	 * other names, and a non-positive one gives "/<phone>/"; six random characters follow. So
	 * listingId 42 with "catalogue" gives "/C42/" plus six characters. The share id sent is
	 * shareIdSuffix, or "#" plus the network name when the suffix is empty.
	 */
	public static String buildShareUrl(boolean isNetworkLink, String metaNetworkName, long listingId, String shareIdSuffix) {
		String domain;
		if (isNetworkLink) {
			domain = UrlHelper.onServer("https://shortlink.example").replaceFirst("^https?://", "");
		} else {
			domain = UrlHelper.onServer("https://shortlink.example");
		}

		String talteniaLink = null;
		if (TextUtils.isEmpty(metaNetworkName) || metaNetworkName.equals("basic")) {
			talteniaLink = "/" + AppController.getAppPreferences().getPhoneNumber();
		} else {
			if (listingId > 0) {
				if ("catalogue".equals(metaNetworkName)) {
					talteniaLink = "/C" + listingId + "/" + generateRandomString(AppController.getAppPreferences().getUuid(), 6);
				} else {
					talteniaLink = "/L" + listingId + "/" + generateRandomString(AppController.getAppPreferences().getUuid(), 6);
				}
			} else {
				talteniaLink = "/" + AppController.getAppPreferences().getPhoneNumber() + "/" + generateRandomString(AppController.getAppPreferences().getUuid(), 6);
			}
			WebRequestUtils.notifyShortenUrl(domain, talteniaLink, TextUtils.isEmpty(shareIdSuffix) ? "#" + metaNetworkName : shareIdSuffix, null);
		}

		return domain + talteniaLink;
	}

	/**
	 * Returns the last segment of the URL's path and ignores any query, so a path ending in
	 * /a/photo.jpg gives "photo.jpg". When the URL is malformed or its path gives an empty name,
	 * the raw text is split on "/" and the last piece is used. A URL with an empty path therefore
	 * gives its host. A null url throws.
	 */
	public static String getFileNameFromUrl(String url) {
		String file_name = "";
		try {
			URL aURL = new URL(url);
			file_name = new File(aURL.getPath()).getName();
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}

		if (file_name.isEmpty()) {
			String[] str = url.split("/");
			file_name = str[str.length - 1];
		}

		return file_name;
	}

	/**
	 * Draws each of the length characters uniformly from the 62 digits and letters in AB. A
	 * non-empty prefix is passed to SecureRandom as seed bytes; otherwise a default instance is
	 * used. Length 0 gives an empty string. Both log calls record at fatal level, the second with
	 * the generated value.
	 */
	public static String generateRandomString(String prefix, int length) {
		Logger.logFatal("randomString Start");
		String AB = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz";
		SecureRandom rnd;
		if (!TextUtils.isEmpty(prefix)) {
			rnd = new SecureRandom(prefix.getBytes());
		} else {
			rnd = new SecureRandom();
		}
		StringBuilder sb = new StringBuilder(length);
		for (int i = 0; i < length; i++)
			sb.append(AB.charAt(rnd.nextInt(AB.length())));

		Logger.logFatal("randomString : " + sb.toString());
		return sb.toString();
	}

	/**
	 * Opens the user's messaging app with the recipient and text filled in; it sends nothing
	 * itself. Null or empty arguments become empty strings, so an empty address opens a blank
	 * compose screen. Returns false with a toast when no activity can take the intent. Otherwise
	 * it starts the intent, shows the back-to-app chat head and returns true.
	 */
	public static boolean sendSms(Context context, String shopSms, String shopSmsBody)  {

		if (TextUtils.isEmpty(shopSms)) {
			shopSms = "";
		}
		if (TextUtils.isEmpty(shopSmsBody)) {
			shopSmsBody = "";
		}

		String smsBody;
		Intent smsIntent;
		// From API 19 the sms: URI carries the number, and the intent is tied to the default SMS
		// app when one is set. Older versions use the MMS-SMS content type with the number in the
		// address extra.
		if (Build.VERSION.SDK_INT >= 19) { // For 4.4 and up device
			String defaultSmsPackageName = Sms.getDefaultSmsPackage(context);

			smsIntent = new Intent(Intent.ACTION_VIEW);
			smsBody = shopSmsBody;
			smsIntent.setData(Uri.parse("sms:" + shopSms));
			smsIntent.putExtra("sms_body", smsBody);
			if (defaultSmsPackageName != null) {
				smsIntent.setPackage(defaultSmsPackageName);
			}
		}
		else {
			smsIntent = new Intent(Intent.ACTION_VIEW);
			smsIntent.setType("vnd.android-dir/mms-sms");
			smsIntent.putExtra("address", shopSms);
			smsBody = shopSmsBody;
			smsIntent.putExtra("sms_body", smsBody);
		}

		// NEW_TASK lets a non-Activity context, such as a service, start the screen.
		smsIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		PackageManager manager = context.getPackageManager();
		List<ResolveInfo> infos = manager.queryIntentActivities(smsIntent, PackageManager.MATCH_DEFAULT_ONLY);

		if (infos.size() == 0) {
			showToast(context, context.getString(R.string.sms_not_supported));
			return false;
		}

		context.startActivity(smsIntent);
		AppUtils.showBackToAppChatHead(context);
		return true;
	}

	/**
	 * Returns the package of the default SMS app when one is set and installed, otherwise "",
	 * which is also the result for a null context.
	 */
	public static String getDefaultSmsPackage(Context context) {
		if (context == null) {
			return "";
		}

		PackageManager packageManager = context.getPackageManager();
		String packageName = "";
		if (TextUtils.isEmpty(packageName)) {
			String defaultSmsPackage = Sms.getDefaultSmsPackage(context);
			if (!TextUtils.isEmpty(defaultSmsPackage)) {
				ApplicationInfo applicationInfo;
				try {
					applicationInfo = packageManager.getApplicationInfo(defaultSmsPackage, 0);
					if (applicationInfo != null) {
						packageName = applicationInfo.packageName;
					}
				} catch (NameNotFoundException e) {
					e.printStackTrace();
				}
			}
		}

		return packageName;
	}

	/**
	 * Chooses the package to share through, in this order: the WhatsApp business app; then the
	 * consumer app, if the business one is missing or the saved preference names com.whatsapp, in
	 * which case the consumer app replaces the business one; then the default SMS app. "" means
	 * none was found. With both apps installed and the preference set to com.whatsapp, the result
	 * is com.whatsapp.
	 */
	public static String getWhatsAppBusinessPackage(Context context) {
		if (context == null) {
			return "";
		}

		PackageManager packageManager = context.getPackageManager();
		String packageName = "";
		ApplicationInfo applicationInfo;
		try {
			applicationInfo = packageManager.getApplicationInfo("com.whatsapp.w4b", 0);
			if (applicationInfo != null) {
				packageName = applicationInfo.packageName;
			}
		} catch (NameNotFoundException ex) {
		}

		if (TextUtils.isEmpty(packageName) || "com.whatsapp".equals(AppPreferences.getInstance(AppController.getInstance()).getWhatsAppPackage())) {
			try {
				applicationInfo = packageManager.getApplicationInfo("com.whatsapp", 0);
				if (applicationInfo != null) {
					packageName = applicationInfo.packageName;
				}
			} catch (NameNotFoundException ex) {
			}
		}

		if (TextUtils.isEmpty(packageName)) {
			String defaultSmsPackage = Sms.getDefaultSmsPackage(context);
			if (!TextUtils.isEmpty(defaultSmsPackage)) {
				try {
					applicationInfo = packageManager.getApplicationInfo(defaultSmsPackage, 0);
					if (applicationInfo != null) {
						packageName = applicationInfo.packageName;
					}
				} catch (NameNotFoundException e) {
					e.printStackTrace();
				}
			}
		}

		return packageName;
	}

	/**
	 * Opens a chat through the WhatsApp send URL, in the business app when it is installed and
	 * otherwise in the consumer app. A phone without a leading "+" gets 91 in front, so
	 * "9876543210" with body "Hi" ends in send?phone=919876543210&text=Hi. The body is appended as
	 * given. Returns true only once the intent resolves and starts; otherwise, or on any
	 * exception, it shows the not-installed toast and returns false.
	 */
	public static boolean openWhatsAppChat(Context context, String phone, String body) {

		boolean sendStatus = false;
		try {

			String str = "https://api.whatsapp.com/send";
			if (!TextUtils.isEmpty(phone)) {
				if (!phone.startsWith("+")) {
					phone = "91" + phone;
				}
				str = "https://api.whatsapp.com/send?phone=" + phone;
			}

			if (!TextUtils.isEmpty(body)) {
				// The separator depends on whether the phone part already began a query.
				if (!str.contains("?")) {
					str = str + "?";
				} else {
					str = str + "&";
				}
				str = str + "text=" + body;
			}

			Uri uri = Uri.parse(str);
			Intent intent = new Intent(Intent.ACTION_VIEW, uri);
			String whatsApp4BPackage = null;
			try {
				ApplicationInfo info = context.getPackageManager().getApplicationInfo("com.whatsapp.w4b", 0);
				if (info != null) {
					whatsApp4BPackage = "com.whatsapp.w4b";
				}
			} catch (NameNotFoundException e1) {
			}
			intent.setPackage(TextUtils.isEmpty(whatsApp4BPackage) ? "com.whatsapp" : whatsApp4BPackage);
			ComponentName cn = intent.resolveActivity(AppController.getInstance().getPackageManager());
			if (cn != null && !TextUtils.isEmpty(cn.getPackageName())) {
				sendStatus = true;
				context.startActivity(intent);
			} else {
				showToast(context, context.getString(R.string.whatsapp_not_installed));
			}
		} catch (Exception ex) {
			showToast(context, context.getString(R.string.whatsapp_not_installed));
		}

		return sendStatus;
	}

	/**
	 * Maps densityDpi to a resource bucket by upper bound: up to 160 is mdpi, 240 hdpi, 320 xhdpi,
	 * 480 xxhdpi, and anything above is xxxhdpi. A 420 dpi screen therefore reports xxhdpi and 560
	 * reports xxxhdpi, and values below 160 report mdpi too.
	 */
	public static String getDensityName(Context context) {
		int densityDpi = context.getResources().getDisplayMetrics().densityDpi;
		if (densityDpi <= 160) {
			return "mdpi";
		}
		if (densityDpi <= 240) {
			return "hdpi";
		}
		if (densityDpi <= 320) {
			return "xhdpi";
		}
		if (densityDpi <= 480) {
			return "xxhdpi";
		}
		return "xxxhdpi";
	}

	/**
	 * Asks the launcher to pin one of three known shortcuts, each with its own labels, icon and
	 * target. Unknown or empty ids, and launchers that cannot pin, lead to nothing. origin is not
	 * used. No callback is passed, so the caller is not told whether the user accepted.
	 */
	public static void pinShortcut(Context context, String shortcutId, String origin) {
		if (ShortcutManagerCompat.isRequestPinShortcutSupported(context) && !TextUtils.isEmpty(shortcutId)) {
			switch (shortcutId) {
				case "shareLinq": {
					ShortcutInfoCompat.Builder builder = new ShortcutInfoCompat.Builder(context, "shareLinq");
					builder.setShortLabel(context.getString(2131953663));
					builder.setLongLabel(context.getString(2131953662));
					builder.setDisabledMessage(context.getString(2131953661));
					builder.setIcon(IconCompat.createWithResource(context, 2131231582));
					// setIntents passes a list, so the shortcut opens the last intent's screen
					// with the others behind it on the back stack; the other two shortcuts use a
					// single intent.
					builder.setIntents(MainActivityWithTabs.createShortcutIntents(context));
					ShortcutManagerCompat.requestPinShortcut(context, builder.build(), null);
					break;
				}
				case "scanQrCode": {
					ShortcutInfoCompat.Builder builder = new ShortcutInfoCompat.Builder(context, "scanQrCode");
					builder.setShortLabel(context.getString(2131953614));
					builder.setLongLabel(context.getString(2131953613));
					builder.setDisabledMessage(context.getString(2131953612));
					builder.setIcon(IconCompat.createWithResource(context, 2131231542));
					builder.setIntent(BarcodeCaptureActivity.createIntent(context));
					ShortcutManagerCompat.requestPinShortcut(context, builder.build(), null);
					break;
				}
				case "performanceAnalytics": {
					ShortcutInfoCompat.Builder builder = new ShortcutInfoCompat.Builder(context, "performanceAnalytics");
					builder.setShortLabel(context.getString(2131953631));
					builder.setLongLabel(context.getString(2131953630));
					builder.setDisabledMessage(context.getString(2131953629));
					builder.setIcon(IconCompat.createWithResource(context, 2131231551));
					builder.setIntent(PerformanceReportsActivity.newIntent(context));
					ShortcutManagerCompat.requestPinShortcut(context, builder.build(), null);
					break;
				}
				default:
					break;
			}
		}
	}

	/**
	 * Leaves the manufacturer out when the model string already starts with it. The check is
	 * case-sensitive, so a manufacturer that differs only in case is still repeated.
	 */
	public static String getDeviceName() {
		String manufacturer = Build.MANUFACTURER;
		String model = Build.MODEL;
		if (model.startsWith(manufacturer)) {
			return model;
		}
		return manufacturer + " " + model;
	}

	/**
	 * Without the CALL_PHONE permission it opens the dialer with the trimmed number for the user
	 * to confirm; with it the call is placed at once. A null phone throws.
	 */
	public static void dialPhone(Context context, String phone) {
		if (ContextCompat.checkSelfPermission(context, android.Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
			Intent dialIntent = new Intent(Intent.ACTION_DIAL);
			String uri = "tel:" + phone.trim();
			dialIntent.setData(Uri.parse(uri));
			context.startActivity(dialIntent);
		} else {
			Intent callIntend = new Intent(Intent.ACTION_CALL);
			String uri = "tel:" + phone.trim();
			callIntend.setData(Uri.parse(uri));
			context.startActivity(callIntend);
		}
	}

	/**
	 * A null context falls back to the application. From API 23 the drawable is resolved against
	 * that context's theme, so themed attributes apply.
	 */
	@SuppressWarnings("deprecation")
	public static Drawable getCompatDrawable(Context context, int id) {
		if (context == null) {
			context = AppController.getInstance();
		}
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return context.getResources().getDrawable(id, context.getTheme());
		} else {
			return context.getResources().getDrawable(id);
		}
	}

	/**
	 * The context argument is ignored; the color always resolves against the application's
	 * resources and theme, so an activity's theme overrides do not apply.
	 */
	public static int getCompatColor(Context context, int id) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return AppController.getInstance().getResources().getColor(id, AppController.getInstance().getTheme());
		} else {
			return AppController.getInstance().getResources().getColor(id);
		}
	}

	/**
	 * Opens the vendor permission editor for this package when that activity resolves. From an
	 * Activity it uses request code 10101, so the caller can react on return. When the editor does
	 * not resolve, or starting it throws, the user only sees the toast telling them to move on.
	 */
	public static void openXiaomiPermissionEditor(Context context) {
		try {
			Intent intent = new Intent("miui.intent.action.APP_PERM_EDITOR");
			intent.setClassName("com.miui.securitycenter", "com.miui.permcenter.permissions.PermissionsEditorActivity");
			intent.putExtra("extra_pkgname", "com.i2e1.taltenia");
			ResolveInfo info = context.getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
			if (info != null) {
				ActivityInfo activityInfo = info.activityInfo;
				if (activityInfo != null && !TextUtils.isEmpty(activityInfo.packageName)) {
					if (context instanceof Activity) {
						((Activity) context).startActivityForResult(intent, 10101);
						return;
					}
					context.startActivity(intent);
					return;
				}
			}
			showToast(context, "Done. Do the next step");
		} catch (Exception ex) {
			ex.printStackTrace();
			showToast(context, "Done. Do the next step");
		}
	}

	/**
	 * Calls getPackageInfo only for its NameNotFoundException; the activity data that the flag
	 * requests is discarded.
	 */
	public static boolean isPackageInstalled(Context context, String packageName) {
		PackageManager pm = context.getPackageManager();
		try {
			pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
		} catch (NameNotFoundException e) {
			return false;
		}
		return true;
	}

	/**
	 * Queues a download with DownloadManager into a folder under the external storage root, with a
	 * notification that stays after completion. PDFs go to the "My Linq PDFs" subfolder and every
	 * other type to "My Linq Images". An empty url returns at once, while a null url or mimeType
	 * throws before anything is queued. The system service does the transfer, so this returns
	 * before any data arrives.
	 */
	public static void downloadFile(Context context, String url, String title, String subtitle, String fileName, String mimeType)  {
		if (url.isEmpty()) {
			return;
		}

		DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
		request.setDescription(subtitle);
		request.setTitle(title);
		request.allowScanningByMediaScanner();
		request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);

		String targetSubDir = "My Linq Images";
		if (mimeType.equals("application/pdf")) {
			targetSubDir = "My Linq PDFs";
		}

		File fPath = new File(Environment.getExternalStorageDirectory(), File.separator + "My Linq" + File.separator + targetSubDir + File.separator);
		if (!TextUtils.isEmpty(fileName)) {
			request.setDestinationUri(Uri.fromFile(new File(fPath, fileName)));
		} else {
			// Without a name, the last segment of the URL's path is used (see
			// getFileNameFromUrl).
			request.setDestinationUri(Uri.fromFile(new File(fPath, AppUtils.getFileNameFromUrl(url))));
		}

		if (!TextUtils.isEmpty(mimeType)) {
			request.setMimeType(mimeType);
		}

		// get download service and enqueue file
		DownloadManager manager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
		manager.enqueue(request);
	}

	/**
	 * The full display size in pixels from the system resources, independent of any window or
	 * context; getScreenHeight below works the same way.
	 */
	public static int getScreenWidth() {
		return Resources.getSystem().getDisplayMetrics().widthPixels;
	}

	public static int getScreenHeight() {
		return Resources.getSystem().getDisplayMetrics().heightPixels;
	}

	/**
	 * Sends a text and an optional image to one named app: a file URI sets the type to image/jpeg,
	 * otherwise it is text/plain. If the package has no matching activity, or starting fails, a
	 * toast says appName is not installed.
	 */
	public static void shareToPackage(Context context, String shareText, String packageName, String appName, Uri fileUri) {
		try {
			Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setPackage(packageName);
			if (!TextUtils.isEmpty(shareText)) {
				shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
			}
			if (fileUri != null) {
				shareIntent.putExtra(Intent.EXTRA_STREAM, fileUri);
				shareIntent.setType("image/jpeg");
			} else {
				shareIntent.setType("text/plain");
			}

			ComponentName cn = shareIntent.resolveActivity(AppController.getInstance().getPackageManager());
			if (cn != null && !TextUtils.isEmpty(cn.getPackageName())) {
				context.startActivity(shareIntent);
			} else {
				showToast(context, String.format(context.getString(R.string.app_not_installed), appName));
			}
		} catch (Exception ex) {
			showToast(context, String.format(context.getString(R.string.app_not_installed), appName));
		}
	}

	public static void shareMultipleToPackage(Context context, String shareText, String packageName, String appName, ArrayList<Uri> fileUris) {
		try {
			Intent shareIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
			shareIntent.setPackage(packageName);
			if (!TextUtils.isEmpty(shareText)) {
				shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
			}
			if (fileUris != null && fileUris.size() > 0) {
				shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, fileUris);
				shareIntent.setType("*/*");
			}

			ComponentName cn = shareIntent.resolveActivity(AppController.getInstance().getPackageManager());
			if (cn != null && !TextUtils.isEmpty(cn.getPackageName())) {
				context.startActivity(shareIntent);
			} else {
				showToast(context, String.format(context.getString(R.string.app_not_installed), appName));
			}
		} catch (Exception ex) {
			showToast(context, String.format(context.getString(R.string.app_not_installed), appName));
		}
	}

	/**
	 * With exactly one active listing the user goes straight to editing it, and its id is passed
	 * as a string. With no active listing, or with several, the listing screen opens instead.
	 */
	public static void openTalteNiaScreen(Context context, String from) {
		int activeListingsCount = AppUtils.countActiveListings();
		if (activeListingsCount == 1) {
			ShopInfo listingToEdit = AppUtils.getLatestActiveListing();
			if (listingToEdit != null) {
				Intent intent = new Intent(context, EditLinqActivity.class);
				intent.putExtra("EXTRA_ORIGIN", from);
				intent.putExtra("EXTRA_LISTING_ID", "" + listingToEdit.getListingId());
				context.startActivity(intent);
			}
		} else {
			Intent intent = new Intent(context, TalteNiaActivity.class);
			intent.putExtra("EXTRA_ORIGIN", from);
			context.startActivity(intent);
		}
	}

	/**
	 * False for a null context, and for an orientation that is neither landscape nor portrait,
	 * such as undefined.
	 */
	public static boolean isPortrait(Context context) {
		if (context != null) {
			Configuration config = context.getResources().getConfiguration();
			if (config.orientation == Configuration.ORIENTATION_LANDSCAPE) {
				return false;
			} else if (config.orientation == Configuration.ORIENTATION_PORTRAIT) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Focus is requested first so that the input method has a target. Either step failing, for
	 * example with a null view, is ignored.
	 */
	public static void showKeyboard(Context context, View view) {
		try {
			view.requestFocus();
		} catch (Exception ex) {

		}
		try {
			InputMethodManager inputMethodManager = (InputMethodManager) context.getSystemService(Activity.INPUT_METHOD_SERVICE);
			inputMethodManager.showSoftInput(view, 0);
		} catch (Exception ex) {
		}
	}

	/**
	 * Hides the keyboard attached to the view's window token; a null view or a missing service is
	 * ignored.
	 */
	public static void hideKeyboard(Context context, View view) {
		try {
			InputMethodManager imm = (InputMethodManager) context.getSystemService(Activity.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
		} catch (Exception ex) {
		}
	}

	/**
	 * toggleSoftInput shows the keyboard when it is hidden and hides it when it is shown, so two
	 * calls restore the first state.
	 */
	public static void toggleKeyboard(Context context) {
		try {
			InputMethodManager imm = (InputMethodManager) context.getSystemService(Activity.INPUT_METHOD_SERVICE);
			imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
		} catch (Exception ex) {
		}
	}

	/**
	 * A short toast. It does nothing for a null context or message and swallows any failure, such
	 * as being called from a thread without a looper.
	 */
	public static void showToast(Context context, String message) {
		if (context != null && message != null) {
			try {
				Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
			} catch (Exception ex) {
			}
		}
	}

	/**
	 * Shows a dialog with the listing's link and two buttons: one closes it, and the other copies
	 * the link and toasts whether the copy worked. The listeners are attached after show(), and
	 * failures to dismiss are ignored.
	 */
	public static void showCopyLinkDialog(Context context, ShopInfo listing) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context, 2132017164);
		View view = LayoutInflater.from(context).inflate(2131558710, null);
		builder.setView(view);
		builder.setCancelable(true);
		((TextView) view.findViewById(2131364175)).setText(listing.getOwnerInfo().getLinkUrl());
		AlertDialog dialog = builder.create();
		try {
			dialog.show();
		} catch (Exception ex) {
		}
		view.findViewById(2131361980).setOnClickListener(v -> {
			try {
				dialog.dismiss();
			} catch (Exception ex) {
			}
		});
		view.findViewById(2131361987).setOnClickListener(v -> {
			showToast(context, context.getString(copyToClipboard(context, listing.getOwnerInfo().getLinkUrl()) ? 2131952192 : 2131952193));
			try {
				dialog.dismiss();
			} catch (Exception ex) {
			}
		});
		// The width is set on the window after show(), so the dialog spans the screen width while
		// its height wraps the content.
		WindowManager.LayoutParams params = new WindowManager.LayoutParams();
		Window window = dialog.getWindow();
		params.copyFrom(window.getAttributes());
		params.width = WindowManager.LayoutParams.MATCH_PARENT;
		params.height = WindowManager.LayoutParams.WRAP_CONTENT;
		window.setAttributes(params);
	}

	/**
	 * Converts with the application's display metrics and truncates toward zero, so 10dp at
	 * density 2.75 gives 27 rather than 28. The context argument is not used, and on any failure
	 * the value is returned unchanged.
	 */
	public static int dpToPx(float value, Context context) {
		int px;

		try {
			px = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, AppController.getInstance().getResources().getDisplayMetrics()));
		} catch (Exception ex) {
			px = (int) value;
		}

		return px;
	}

	/**
	 * The same as dpToPx but in sp, so the user's font scale also counts.
	 */
	public static int spToPx(float sp, Context context) {
		int px;

		try {
			px = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, AppController.getInstance().getResources().getDisplayMetrics()));
		} catch (Exception ex) {
			px = (int) sp;
		}

		return px;
	}

	/**
	 * On API 26 and above it uses amplitude 1, the weakest non-zero level; older versions vibrate
	 * at the device's default strength. Any failure, such as a missing vibrator service, is
	 * ignored.
	 */
	public static void vibrate(final long milliseconds) {
		try {
			Vibrator v = (Vibrator) AppController.getInstance().getSystemService(Context.VIBRATOR_SERVICE);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				v.vibrate(VibrationEffect.createOneShot(milliseconds, 1));
			} else {
				v.vibrate(milliseconds);
			}
		} catch (Exception ex) {
		}
	}

	/**
	 * Hex-encodes the SHA-1 of the UTF-8 bytes as 40 lowercase characters. Adding 0x100 forces
	 * three hex digits, so substring(1) keeps a zero-padded pair: byte 0x0a gives 266, "10a", then
	 * "0a".
	 */
	public static String sha1Hex(String text) throws NoSuchAlgorithmException, UnsupportedEncodingException {
		byte[] data;

		MessageDigest md = MessageDigest.getInstance("SHA-1");
		md.reset();
		data = md.digest(text.getBytes(Charset.forName("UTF-8")));

		StringBuilder result = new StringBuilder();
		for (int byteIndex = 0; byteIndex < data.length; ++byteIndex) {
			result.append(Integer.toString((data[byteIndex] & 0xff) + 0x100, 16).substring(1));
		}

		return result.toString();
	}

	/**
	 * Builds the thumbnail URL from the video id. An empty or null id gives "", so callers can
	 * skip loading.
	 */
	public static String getYoutubeThumbnailUrl(final String linkId) {
		if (TextUtils.isEmpty(linkId)) {
			return "";
		}
		return String.format("https://img.youtube.com/vi/%s/0.jpg", linkId);
	}

	/**
	 * Describes a review request as a text template with content "reviews", the listing id and
	 * popupId "review", and hands it with the origin to ShareUtils.shareTemplate.
	 */
	public static void showReviewPopup(Context context, String origin, int listingId) {
		HashMap<String, String> params = new HashMap<>();
		params.put("popupId", "review");
		TemplateContent templateContent = new TemplateContent();
		templateContent.content = "reviews";
		templateContent.type = "text";
		templateContent.linqId = listingId;
		templateContent.extras = params;

		ShareUtils.shareTemplate(context, origin, templateContent);
	}

	/**
	 * Compresses to WebP at quality 25, giving up detail for size. A null bitmap gives an empty
	 * array rather than null.
	 */
	public static byte[] bitmapToWebpBytes(Bitmap bmp) {
		if (bmp == null) {
			return new byte[0];
		}
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		bmp.compress(Bitmap.CompressFormat.WEBP, 25, stream);
		return stream.toByteArray();
	}

	/**
	 * True only for a non-empty string of ASCII letters and spaces after trimming, so accented
	 * letters, digits and punctuation fail. A null text throws.
	 */
	public static boolean isAlphabetic(String text) {
		text = text.trim();
		String patternString = "[a-zA-Z ]+";
		Pattern pattern = Pattern.compile(patternString);
		return !text.isEmpty() && pattern.matcher(text).matches();
	}

	/**
	 * Fetches and decodes the image in memory. An I/O failure or running out of memory gives null,
	 * and so does data that BitmapFactory cannot decode.
	 */
	public static Bitmap downloadBitmap(String urlToImage) {
		URL url;
		HttpURLConnection connection = null;
		try {            //create the new connection
			url = new URL(urlToImage);
			connection = (HttpURLConnection) FirebasePerfUrlConnection.instrument(url.openConnection());
			connection.setDoInput(true);
			connection.connect();
			InputStream input = connection.getInputStream();
			Bitmap bmp = BitmapFactory.decodeStream(input);

			return bmp;
		} catch (IOException e) {
			return null;
		} catch (OutOfMemoryError ex) {
			return null;
		}
	}

	/**
	 * Matches the whole trimmed text against the platform's web URL pattern, so the scheme is
	 * optional. A null text throws.
	 */
	public static boolean isValidUrl(String text) {
		text = text.trim();
		return Patterns.WEB_URL.matcher(text).matches();
	}

	/**
	 * Requires a local part of letters, digits, _, - or +, with further dot-separated parts
	 * allowed, then @, a domain of letters, digits or hyphens, and a last label of at least two
	 * letters. An address with no dot after the @ fails for want of that last label.
	 */
	public static boolean isValidEmail(String text) {
		text = text.trim();
		String patternString = "^[_A-Za-z0-9-\\+]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9-]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$";
		Pattern pattern = Pattern.compile(patternString);
		return !text.isEmpty() && pattern.matcher(text).matches();
	}

	/**
	 * After spaces are removed, the text must be exactly 15 characters: two digits, five capital
	 * letters, four digits, a capital letter, a digit, a capital letter, then a digit or capital
	 * letter. Lowercase letters fail, so callers that accept them must uppercase first.
	 */
	public static boolean isValidGstin(String text) {
		text = text.trim().replace(" ", "");
		String patternString = "[0-9]{2}[A-Z]{5}[0-9]{4}[A-Z][0-9][A-Z]([0-9]|[A-Z])";
		Pattern pattern = Pattern.compile(patternString);
		return !text.isEmpty() && pattern.matcher(text).matches();
	}

	/**
	 * Spaces anywhere are removed before the check, so "98765 43210" passes. A null text gives
	 * false instead of throwing.
	 */
	public static boolean isTenDigits(String text) {
		if (text == null) {
			return false;
		}
		text = text.trim().replaceAll(" ", "");
		String patternString = "[0-9]{10}";
		Pattern pattern = Pattern.compile(patternString);
		return !text.isEmpty() && pattern.matcher(text).matches();
	}

	/**
	 * Like isTenDigits, but eleven digits also pass, such as a ten-digit number with one leading
	 * zero.
	 */
	public static boolean isTenOrElevenDigits(String text) {
		if (text == null) {
			return false;
		}
		text = text.trim().replaceAll(" ", "");
		String patternString = "[0-9]{10,11}";
		Pattern pattern = Pattern.compile(patternString);
		return !text.isEmpty() && pattern.matcher(text).matches();
	}

	/**
	 * Compiles the pattern on every call and requires it to match the whole trimmed string. An
	 * empty string is false even when the pattern would accept it.
	 */
	public static boolean matchesPattern(String str, final String patternString) {
		str = str.trim();
		Pattern pattern = Pattern.compile(patternString);
		return !str.isEmpty() && pattern.matcher(str).matches();
	}

	/**
	 * Keeps digits and dots, then looks at the last ten characters and returns false only when the
	 * first of them is 6 to 9. Empty input, or fewer than ten kept characters, gives true. For
	 * example "+91 98765 43210" reduces to "9876543210" and gives false, while "0112345678" gives
	 * true.
	 */
	public static boolean isNotIndianMobile(String phone) {
		if (!TextUtils.isEmpty(phone)) {
			phone = phone.replaceAll("[^\\d.]", "");
			if (phone.length() >= 10) {
				phone = phone.substring(phone.length() - 10);
				return !(phone.charAt(0) >= '6' && phone.charAt(0) <= '9');
			}
		}
		return true;
	}

	/**
	 * Splits on single spaces and skips empty pieces, so runs of spaces collapse: "hello  world"
	 * becomes "Hello World". Only the first letter of each word is raised and the rest keeps its
	 * case. Null gives "".
	 */
	public static String toTitleCase(String inputString) {
		if (TextUtils.isEmpty(inputString)) {
			inputString = "";
		}
		StringBuilder outputString = new StringBuilder();
		String[] words = inputString.split(" ");
		for (String word : words) {
			if (!TextUtils.isEmpty(word))
				outputString.append(word.substring(0, 1).toUpperCase() + word.substring(1)).append(" ");
		}

		return outputString.toString().trim();
	}

	/**
	 * Flips between en and hi; any value other than en, including null, gives en.
	 */
	public static String toggleLanguage(String language) {
		if ("en".equals(language)) {
			language = "hi";
		} else {
			language = "en";
		}

		return language;
	}

	/**
	 * Removes spaces, then requires exactly four digits; a null text throws.
	 */
	public static boolean isFourDigits(String text) {
		text = text.trim().replace(" ", "");
		String patternString = "[0-9]{4}";
		Pattern pattern = Pattern.compile(patternString);
		return !text.isEmpty() && pattern.matcher(text).matches();
	}

	/**
	 * Turns "HH:mm" text into 12-hour form with an uppercased marker, so "14:05" becomes "02:05
	 * PM" in an English locale. Both formats use the default locale, so the marker follows the
	 * device language. Text that does not parse throws ParseException to the caller.
	 */
	public static String formatTime12h(String inputTime) throws ParseException {
		SimpleDateFormat _24HourSDF = new SimpleDateFormat("HH:mm");
		SimpleDateFormat _12HourSDF = new SimpleDateFormat("hh:mm a");
		Date _24HourDt = _24HourSDF.parse(inputTime);
		return _12HourSDF.format(_24HourDt).toUpperCase();
	}

	// Strips any of the given characters from both ends of the string.
	public static String trimChars(String str, char[] chars) {

		// st moves right past leading matches and len moves left past trailing ones. The second
		// loop stops at st, so a string made only of the given characters ends empty. With chars
		// {'-'}, "--a-b--" gives st 2 and len 5, so the result is "a-b". When nothing was removed,
		// the same instance comes back.
		int st = 0;
		int len = str.length();
		boolean charRemoved;
		while (st < len) {
			charRemoved = false;
			for (char ch : chars) {
				if (str.charAt(st) == ch) {
					charRemoved = true;
					st++;
					break;
				}
			}
			if (!charRemoved) {
				break;
			}
		}
		while (st < len) {
			charRemoved = false;
			for (char ch : chars) {
				if (str.charAt(len - 1) == ch) {
					charRemoved = true;
					len--;
					break;
				}
			}
			if (!charRemoved) {
				break;
			}
		}
		return ((st > 0) || (len < str.length())) ? str.substring(st, len) : str;
	}

	/**
	 * Maps 1 to 12 onto English month abbreviations; 0, 13 and any other value give an empty
	 * string.
	 */
	public static String getMonthAbbreviation(int month_num) {
		String stringmonth;
		switch (month_num) {
			case 1:
				stringmonth = "Jan";
				break;
			case 2:
				stringmonth = "Feb";
				break;
			case 3:
				stringmonth = "Mar";
				break;
			case 4:
				stringmonth = "Apr";
				break;
			case 5:
				stringmonth = "May";
				break;
			case 6:
				stringmonth = "Jun";
				break;
			case 7:
				stringmonth = "Jul";
				break;
			case 8:
				stringmonth = "Aug";
				break;
			case 9:
				stringmonth = "Sep";
				break;
			case 10:
				stringmonth = "Oct";
				break;
			case 11:
				stringmonth = "Nov";
				break;
			case 12:
				stringmonth = "Dec";
				break;
			default:
				stringmonth = "";
				break;
		}
		return stringmonth;
	}

	/**
	 * A BitmapDrawable that holds a bitmap returns that bitmap itself, so recycling or changing
	 * the result affects the drawable. Any other drawable is drawn into a new ARGB_8888 bitmap of
	 * its intrinsic size. It is drawn into 1 by 1 pixel when either size is unknown, as with a
	 * plain color drawable.
	 */
	public static Bitmap drawableToBitmap(Drawable drawable) {
		if (drawable instanceof BitmapDrawable) {
			BitmapDrawable bitmapDrawable = (BitmapDrawable) drawable;
			if (bitmapDrawable.getBitmap() != null) {
				return bitmapDrawable.getBitmap();
			}
		}

		Bitmap bitmap;
		if (drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0) {
			bitmap = Bitmap.createBitmap(1, 1, android.graphics.Bitmap.Config.ARGB_8888); // Single color bitmap will be created of 1x1 pixel
		} else {
			bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), android.graphics.Bitmap.Config.ARGB_8888);
		}

		Canvas canvas = new Canvas(bitmap);
		// setBounds changes the drawable's own bounds to the bitmap size, and they stay that way
		// after this call.
		drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
		drawable.draw(canvas);
		return bitmap;
	}

	/**
	 * Puts the text on the clipboard and uses the same text as the clip label. Returns false if
	 * the service is missing or setting the clip throws.
	 */
	public static boolean copyToClipboard(Context context, String str) {
		try {
			ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
			ClipData clip = ClipData.newPlainText(str, str);
			clipboard.setPrimaryClip(clip);
			return true;
		} catch (Exception ex) {
			return false;
		}
	}

	/**
	 * Turns the view to -5 degrees around its centre in 2 ms and holds that pose because
	 * fill-after is set, so it shows as an instant tilt. The centre comes from the view's current
	 * size, so before layout it is 0, 0.
	 */
	public static void startRotateAnimation(final View v) {
		final float centerX = v.getWidth() / 2.0f;
		final float centerY = v.getHeight() / 2.0f;
		Rotate3dAnimation rotImage = new Rotate3dAnimation(0.0f, -5.0f, centerX, centerY, 0.0f, true);
		rotImage.setDuration(2);
		rotImage.setFillAfter(true);
		rotImage.setInterpolator(new LinearInterpolator());
		v.startAnimation(rotImage);
	}

	/**
	 * Does nothing below API 23. When the app is still optimised it opens the battery optimisation
	 * list, with request code 1071 from an Activity; otherwise it only toasts that the setting is
	 * already done.
	 */
	public static void openBatterySettings(Context context) {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
			return;
		}
		if (isBatteryOptimized(context)) {
			Intent batteryIntent = new Intent();
			batteryIntent.setAction(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
			if (context instanceof Activity) {
				((Activity) context).startActivityForResult(batteryIntent, 1071);
			} else {
				context.startActivity(batteryIntent);
			}
		} else {
			AppUtils.showToast(context, "Battery Optimization setting already updated");
		}
	}

	/**
	 * Opens the overlay permission page for the fixed package com.i2e1.taltenia when the
	 * permission is missing; otherwise it toasts. The intent is started without NEW_TASK, so the
	 * context needs to be an Activity.
	 */
	public static void openOverlaySettings(Context context) {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
			return;
		}
		if (AppUtils.needsOverlayPermission(context)) {
			Intent overlayIntent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
					Uri.parse("package:com.i2e1.taltenia"));
			context.startActivity(overlayIntent);
		} else {
			AppUtils.showToast(context, "Draw Over Other Apps already updated");
		}
	}

	/**
	 * Starts the invite screen with origin, auto-click package and referrer extras. A non-Activity
	 * context needs NEW_TASK to start an activity. From an Activity the flag is left out and the
	 * transition animation is turned off with 0, 0.
	 */
	public static void startUrlInvite(Context context, String from, String packageName, String refPhone) {
		Intent intent = new Intent(context, UrlInviteActivity.class);
		intent.putExtra("EXTRA_ORIGIN", from);
		intent.putExtra("EXTRA_AUTO_CLICK_PACKAGE", packageName);
		intent.putExtra("EXTRA_REFERER_ID", refPhone);
		boolean isActivityCxt = context instanceof Activity;
		if (!isActivityCxt) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		context.startActivity(intent);
		if (isActivityCxt) {
			((Activity) context).overridePendingTransition(0, 0);
		}
	}

	/**
	 * An invite with no target package or referrer; both extras are sent as empty strings.
	 */
	public static void openUrlInvite(Context context, String from) {
		openUrlInviteWithOrigin(context, from, "");
	}

	public static void openUrlInviteWithOrigin(Context context, String from, String packageName) {
		startUrlInvite(context, from, packageName, "");
	}

	/**
	 * Relies on the static BackToAppService.running flag to know whether a stop is needed; the log
	 * line is written either way.
	 */
	public static void stopBackToAppChatHead(Context context) {
		Logger.logFatal("stopBackToAppChatHead");

		if (BackToAppService.running) {
			Intent intent = new Intent(context, BackToAppService.class);
			context.stopService(intent);
		}
	}

	/**
	 * Starts the floating back-to-app service only when the app may draw overlays, which is always
	 * the case before API 23, and the service is not flagged as running. From API 26 it starts as
	 * a foreground service, which must then call startForeground soon after starting.
	 */
	public static void showBackToAppChatHead(Context context) {
		Logger.logFatal("showBackToAppChatHead");

		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.canDrawOverlays(context)) {
			if (!BackToAppService.running) {
				Intent i = new Intent(context, BackToAppService.class);
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
					context.startForegroundService(i);
				} else {
					context.startService(i);
				}
			}
		}
	}

	/**
	 * The same stop pattern as stopBackToAppChatHead, for XiaomiPopupInBackgroundService and its
	 * running flag.
	 */
	public static void stopXiaomiPopup(Context context) {
		Logger.logFatal("stopXiaomiDisplayInBackgroundDialog");

		if (XiaomiPopupInBackgroundService.running) {
			Intent intent = new Intent(context, XiaomiPopupInBackgroundService.class);
			context.stopService(intent);
		}
	}

	/**
	 * The same start rules as showBackToAppChatHead: the overlay check, the running flag, and a
	 * foreground start from API 26.
	 */
	public static void showXiaomiPopup(Context context) {
		Logger.logFatal("showBackToAppChatHeadXiaomi");

		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.canDrawOverlays(context)) {
			if (!XiaomiPopupInBackgroundService.running) {
				Intent i = new Intent(context, XiaomiPopupInBackgroundService.class);
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
					context.startForegroundService(i);
				} else {
					context.startService(i);
				}
			}
		}
	}

	/**
	 * The same start rules again, but this service's flag is named isRunning.
	 */
	public static void showAutoStartPopup(Context context) {
		Logger.logFatal("showAutoStartInBackgroundDialog");

		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.canDrawOverlays(context)) {
			if (!AutoStartPopupInBackgroundService.isRunning) {
				Intent i = new Intent(context, AutoStartPopupInBackgroundService.class);
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
					context.startForegroundService(i);
				} else {
					context.startService(i);
				}
			}
		}
	}

	/**
	 * Stops the auto-start popup service only when its isRunning flag is set.
	 */
	public static void stopAutoStartPopup(Context context) {
		Logger.logFatal("stopAutoStartInBackgroundDialog");

		if (AutoStartPopupInBackgroundService.isRunning) {
			Intent intent = new Intent(context, AutoStartPopupInBackgroundService.class);
			context.stopService(intent);
		}
	}

	/**
	 * Compares without regard to case against the two brand strings, unlike the switch statements,
	 * which lowercase Build.BRAND first.
	 */
	public static boolean isXiaomiDevice(String brand) {
		return "xiaomi".equalsIgnoreCase(brand) || "redmi".equalsIgnoreCase(brand);
	}

	/**
	 * Dispatches on the lowercased brand to the matching opener, and any other brand does nothing.
	 * hasAutoStartSettings tells beforehand whether there is anything to open.
	 */
	public static void openAutoStartSettings(Context context) {
		switch (Build.BRAND.toLowerCase()) {
			case "asus":
				openAsusAutoStart(context);
				break;
			case "redmi":
			case "xiaomi":
				openXiaomiAutoStart(context);
				break;
			case "vivo":
				openVivoAutoStart(context);
				break;
			case "oppo":
				openOppoAutoStart(context);
				break;
			case "honor":
				openHonorAutoStart(context);
				break;
			case "nokia":
				openNokiaAutoStart(context);
				break;
		}
	}

	/**
	 * Each opener tries its components in order and moves to the next only when starting one
	 * throws, typically ActivityNotFoundException. Only the first attempt uses request code 1070
	 * when context is an Activity; the fallbacks use startActivity, so no result comes back from
	 * them.
	 */
	private static void openAsusAutoStart(Context context) {
		try {
			Intent intent = new Intent();
			intent.setComponent(new ComponentName("com.asus.mobilemanager", "com.asus.mobilemanager.MainActivity"));
			if (context instanceof Activity) {
				((Activity) context).startActivityForResult(intent, 1070);
			} else {
				context.startActivity(intent);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			try {
				Intent intent = new Intent().setComponent(new ComponentName("com.asus.mobilemanager", "com" + ".asus.mobilemanager.powersaver.PowerSaverSettings"));
				context.startActivity(intent);
			} catch (Exception ex1) {
				ex1.printStackTrace();
			}
		}
	}

	/**
	 * Tries three components in order, each only if the previous startActivity threw; the last
	 * failure is only printed.
	 */
	private static void openHonorAutoStart(Context context) {
		try {
			Intent intent = new Intent();
			intent.setComponent(new ComponentName("com.huawei.systemmanager", "com.huawei.systemmanager.startupmgr.ui" + ".StartupNormalAppListActivity"));
			if (context instanceof Activity) {
				((Activity) context).startActivityForResult(intent, 1070);
			} else {
				context.startActivity(intent);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			try {
				Intent intent = new Intent().setComponent(new ComponentName("com.huawei.systemmanager", "com.huawei" + ".systemmanager.appcontrol.activity" + ".StartupAppControlActivity"));
				context.startActivity(intent);
			} catch (Exception ex1) {
				ex1.printStackTrace();
				try {
					Intent intent = new Intent().setComponent(new ComponentName("com.huawei.systemmanager", "com" + ".huawei.systemmanager.optimize.process.ProtectActivity"));
					context.startActivity(intent);
				} catch (Exception ex11) {
					ex11.printStackTrace();
				}
			}
		}
	}

	/**
	 * A single component with no fallback; a failure is printed and nothing else happens.
	 */
	private static void openNokiaAutoStart(Context context) {
		try {
			Intent intent = new Intent();
			intent.setComponent(new ComponentName("com.evenwell.powersaving.g3", "com" + ".evenwell.powersaving.g3.exception.PowerSaverExceptionActivity"));
			if (context instanceof Activity) {
				((Activity) context).startActivityForResult(intent, 1070);
			} else {
				context.startActivity(intent);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Starts with this app's details settings and falls back through three vendor startup managers
	 * only if starting the previous screen throws.
	 */
	private static void openOppoAutoStart(Context context) {
		try {
			Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
			intent.setData(Uri.parse("package:com.i2e1.taltenia"));
			if (context instanceof Activity) {
				((Activity) context).startActivityForResult(intent, 1070);
			} else {
				context.startActivity(intent);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			try {
				Intent intent = new Intent().setComponent(new ComponentName("com.coloros.safecenter", "com" + ".coloros.safecenter.permission.startup.StartupAppListActivity"));
				context.startActivity(intent);
			} catch (Exception ex1) {
				ex1.printStackTrace();
				try {
					Intent intent = new Intent().setComponent(new ComponentName("com.oppo.safe", "com.oppo.safe" + ".permission.startup.StartupAppListActivity"));
					context.startActivity(intent);
				} catch (Exception ex11) {
					ex11.printStackTrace();
					try {
						Intent intent = new Intent().setComponent(new ComponentName("com.coloros.safecenter", "com" + ".coloros.safecenter.startupapp.StartupAppListActivity"));
						context.startActivity(intent);
					} catch (Exception ex2) {
						ex2.printStackTrace();
					}
				}
			}
		}
	}

	/**
	 * Tries the vendor background start-up manager first, then two components of another security
	 * app, each only if the previous start threw.
	 */
	private static void openVivoAutoStart(Context context) {
		try {
			Intent intent = new Intent();
			intent.setComponent(new ComponentName("com.vivo.permissionmanager", "com.vivo.permissionmanager.activity" + ".BgStartUpManagerActivity"));
			if (context instanceof Activity) {
				((Activity) context).startActivityForResult(intent, 1070);
			} else {
				context.startActivity(intent);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			try {
				Intent intent = new Intent().setComponent(new ComponentName("com.iqoo.secure", "com.iqoo.secure" + ".ui.phoneoptimize.AddWhiteListActivity"));
				context.startActivity(intent);
			} catch (Exception ex1) {
				ex1.printStackTrace();
				try {
					Intent intent = new Intent().setComponent(new ComponentName("com.iqoo.secure", "com.iqoo.secure" + ".ui.phoneoptimize.BgStartUpManager"));
					context.startActivity(intent);
				} catch (Exception ex11) {
					ex11.printStackTrace();
				}
			}
		}
	}

	/**
	 * Opens the app details settings first, and the vendor autostart manager only if starting that
	 * throws.
	 */
	private static void openXiaomiAutoStart(Context context) {
		try {
			Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
			intent.setData(Uri.parse("package:com.i2e1.taltenia"));
			if (context instanceof Activity) {
				((Activity) context).startActivityForResult(intent, 1070);
			} else {
				context.startActivity(intent);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			try {
				Intent intent = new Intent().setComponent(new ComponentName("com.miui.securitycenter", "com" + ".miui.permcenter.autostart" + ".AutoStartManagementActivity"));
				context.startActivity(intent);
			} catch (Exception ex1) {
				ex1.printStackTrace();
			}
		}
	}

	/**
	 * Opens the section without a field to focus.
	 */
	public static void openEditSection(Context context, int listingId, String section, String from) {
		openEditScreen(context, listingId, section, null, from);
	}

	/**
	 * Sends an edit action to its own screen, or to the general EditLinqActivity for any action
	 * not listed in the first switch. The first switch only decides whether a direct screen
	 * exists, and the second builds its intent. Most direct screens get EXTRA_LINQ_ID as an int
	 * together with EXTRA_SECTION, while EditLinqActivity gets EXTRA_LISTING_ID as a string. When
	 * listingId is 0 or less, the id from getLatestActiveListing is used, or 0 when that is
	 * missing or not positive. listingId is updated so the analytics call reports the same id.
	 */
	public static void openEditScreen(Context context, int listingId, String section, String field, String from) {
		ActionType actionType = ActionType.fromValue(section);

		boolean openDirectEditScreen = false;
		switch (actionType) {
			case EDIT_BASIC:
			case EDIT_IMAGES:
			case EDIT_CATALOGUE:
			case EDIT_MENU:
			case EDIT_SPECIAL:
			case EDIT_LOCATION:
			case EDIT_LINKS:
			case EDIT_ORDER:
			case EDIT_PAYMENT:
			case EDIT_FACILITIES:
			case EDIT_SOCIAL:
			case COMPLETE_LOCATION:
			case ADD_OFFERS:
				openDirectEditScreen = true;
				break;
			default:
				openDirectEditScreen = false;
				break;
		}

		if (openDirectEditScreen) {
			Intent intent;
			switch (actionType) {
				case EDIT_BASIC:
					intent = new Intent(context, EditBasicInfoActivity.class);
					intent.putExtra("EXTRA_ORIGIN", from);
					if (listingId > 0) {
						intent.putExtra("EXTRA_LINQ_ID", listingId);
						intent.putExtra("EXTRA_SECTION", section);
					} else {
						ShopInfo listing = AppUtils.getLatestActiveListing();
						intent.putExtra("EXTRA_LINQ_ID", listing != null && listing.getListingId() > 0 ? listing.getListingId() : 0);
						intent.putExtra("EXTRA_SECTION", section);
						listingId = listing != null && listing.getListingId() > 0 ? listing.getListingId() : 0;
					}
					context.startActivity(intent);
					break;

				case EDIT_IMAGES:
					intent = new Intent(context, AddBusinessPhotosActivity.class);
					intent.putExtra("EXTRA_ORIGIN", from);
					if (listingId > 0) {
						intent.putExtra("EXTRA_LINQ_ID", listingId);
						intent.putExtra("EXTRA_SECTION", section);
					} else {
						ShopInfo listing = AppUtils.getLatestActiveListing();
						intent.putExtra("EXTRA_LINQ_ID", listing != null && listing.getListingId() > 0 ? listing.getListingId() : 0);
						intent.putExtra("EXTRA_SECTION", section);
						listingId = listing != null && listing.getListingId() > 0 ? listing.getListingId() : 0;
					}
					context.startActivity(intent);
					break;

				case EDIT_CATALOGUE:
					intent = new Intent(context, AddCatalogueActivity.class);
					intent.putExtra("EXTRA_ORIGIN", from);
					if (listingId > 0) {
						intent.putExtra("EXTRA_LINQ_ID", listingId);
						intent.putExtra("EXTRA_SECTION", section);
					} else {
						ShopInfo listing = AppUtils.getLatestActiveListing();
						intent.putExtra("EXTRA_LINQ_ID", listing != null && listing.getListingId() > 0 ? listing.getListingId() : 0);
						intent.putExtra("EXTRA_SECTION", section);
						listingId = listing != null && listing.getListingId() > 0 ? listing.getListingId() : 0;
					}
					context.startActivity(intent);
					break;

				case EDIT_MENU:
					intent = new Intent(context, MenuBrochureActivity.class);
					intent.putExtra("EXTRA_ORIGIN", from);
					if (listingId > 0) {
						intent.putExtra("EXTRA_LINQ_ID", listingId);
						intent.putExtra("EXTRA_SECTION", section);
					} else {
						ShopInfo listing = AppUtils.getLatestActiveListing();
						intent.putExtra("EXTRA_LINQ_ID", listing != null && listing.getListingId() > 0 ? listing.getListingId() : 0);
						intent.putExtra("EXTRA_SECTION", section);
						listingId = listing != null && listing.getListingId() > 0 ? listing.getListingId() : 0;
					}
					context.startActivity(intent);
					break;

				case EDIT_FACILITIES:
					intent = new Intent(context, FacilitiesActivity.class);
					intent.putExtra("EXTRA_ORIGIN", from);
					if (listingId > 0) {
						intent.putExtra("EXTRA_LINQ_ID", listingId);
						intent.putExtra("EXTRA_SECTION", section);
					} else {
						ShopInfo listing = AppUtils.getLatestActiveListing();
						intent.putExtra("EXTRA_LINQ_ID", listing != null && listing.getListingId() > 0 ? listing.getListingId() : 0);
						intent.putExtra("EXTRA_SECTION", section);
						listingId = listing != null && listing.getListingId() > 0 ? listing.getListingId() : 0;
					}
					context.startActivity(intent);
					break;

				// EDIT_SPECIAL always passes the section, and also passes the field to focus when
				// one is given.
				case EDIT_SPECIAL:
					intent = new Intent(context, KnowAboutUsActivity.class);
					intent.putExtra("EXTRA_ORIGIN", from);
					intent.putExtra("EXTRA_SECTION", section);
					if (!TextUtils.isEmpty(field)) {
						intent.putExtra("EXTRA_FIELD", field);
					}
					if (listingId > 0) {
						intent.putExtra("EXTRA_LINQ_ID", listingId);
					} else {
						ShopInfo listing = AppUtils.getLatestActiveListing();
						intent.putExtra("EXTRA_LINQ_ID", listing != null && listing.getListingId() > 0 ? listing.getListingId() : 0);
						listingId = listing != null && listing.getListingId() > 0 ? listing.getListingId() : 0;
					}
					context.startActivity(intent);
					break;

				case EDIT_LOCATION:
					intent = new Intent(context, LocationSelectorActivityNew2.class);
					intent.putExtra("EXTRA_ORIGIN", from);
					if (listingId > 0) {
						intent.putExtra("EXTRA_LINQ_ID", listingId);
						intent.putExtra("EXTRA_SECTION", section);
					} else {
						ShopInfo listing = AppUtils.getLatestActiveListing();
						intent.putExtra("EXTRA_LINQ_ID", listing != null && listing.getListingId() > 0 ? listing.getListingId() : 0);
						intent.putExtra("EXTRA_SECTION", section);
						listingId = listing != null && listing.getListingId() > 0 ? listing.getListingId() : 0;
					}
					context.startActivity(intent);
					break;

				// COMPLETE_LOCATION passes listingId as given, even when it is 0 or negative, with
				// no section and no lookup of a stored listing.
				case COMPLETE_LOCATION:
					Logger.logFatal("startLocationAddFlow : " + listingId + " section : " + section);
					intent = new Intent(context, AddLocationBottomSheetActivity.class);
					intent.putExtra("EXTRA_ORIGIN", from);
					intent.putExtra("EXTRA_LINQ_ID", listingId);
					context.startActivity(intent);
					break;

				case EDIT_SOCIAL:
					intent = new Intent(context, SocialMediaActivity.class);
					intent.putExtra("EXTRA_ORIGIN", from);
					if (listingId > 0) {
						intent.putExtra("EXTRA_LINQ_ID", listingId);
						intent.putExtra("EXTRA_SECTION", section);
					} else {
						ShopInfo listing = AppUtils.getLatestActiveListing();
						intent.putExtra("EXTRA_LINQ_ID", listing != null && listing.getListingId() > 0 ? listing.getListingId() : 0);
						intent.putExtra("EXTRA_SECTION", section);
						listingId = listing != null && listing.getListingId() > 0 ? listing.getListingId() : 0;
					}
					context.startActivity(intent);
					break;

				case EDIT_LINKS:
					intent = new Intent(context, MoreLinksActivity.class);
					intent.putExtra("EXTRA_ORIGIN", from);
					if (listingId > 0) {
						intent.putExtra("EXTRA_LINQ_ID", listingId);
						intent.putExtra("EXTRA_SECTION", section);
					} else {
						ShopInfo listing = AppUtils.getLatestActiveListing();
						intent.putExtra("EXTRA_LINQ_ID", listing != null && listing.getListingId() > 0 ? listing.getListingId() : 0);
						intent.putExtra("EXTRA_SECTION", section);
						listingId = listing != null && listing.getListingId() > 0 ? listing.getListingId() : 0;
					}
					context.startActivity(intent);
					break;

				case EDIT_ORDER:
					intent = new Intent(context, OrderViaActivity.class);
					intent.putExtra("EXTRA_ORIGIN", from);
					if (listingId > 0) {
						intent.putExtra("EXTRA_LINQ_ID", listingId);
						intent.putExtra("EXTRA_SECTION", section);
					} else {
						ShopInfo listing = AppUtils.getLatestActiveListing();
						intent.putExtra("EXTRA_LINQ_ID", listing != null && listing.getListingId() > 0 ? listing.getListingId() : 0);
						intent.putExtra("EXTRA_SECTION", section);
						listingId = listing != null && listing.getListingId() > 0 ? listing.getListingId() : 0;
					}
					context.startActivity(intent);
					break;

				case EDIT_PAYMENT:
					intent = new Intent(context, PaymentOptionsActivity.class);
					intent.putExtra("EXTRA_ORIGIN", from);
					if (listingId > 0) {
						intent.putExtra("EXTRA_LINQ_ID", listingId);
						intent.putExtra("EXTRA_SECTION", section);
					} else {
						ShopInfo listing = AppUtils.getLatestActiveListing();
						intent.putExtra("EXTRA_LINQ_ID", listing != null && listing.getListingId() > 0 ? listing.getListingId() : 0);
						intent.putExtra("EXTRA_SECTION", section);
						listingId = listing != null && listing.getListingId() > 0 ? listing.getListingId() : 0;
					}
					context.startActivity(intent);
					break;

				// ADD_OFFERS adds the id only when it is positive and does no lookup, so otherwise
				// the screen gets no id and the analytics call reports the original value.
				case ADD_OFFERS:
					intent = new Intent(context, AddOffersNativeActivity.class);
					intent.putExtra("EXTRA_ORIGIN", from);
					if (listingId > 0) {
						intent.putExtra("EXTRA_LINQ_ID", listingId);
					}
					context.startActivity(intent);
					break;

				default:
					openDirectEditScreen = false;
					break;
			}
		}

		// Handles every action without its own screen: a section that maps to none of the listed
		// ActionType cases opens the general editor with the resolved listing id as a string, or
		// "0".
		if (!openDirectEditScreen) {
			Intent intent = new Intent(context, EditLinqActivity.class);
			intent.putExtra("EXTRA_ORIGIN", from);
			if (listingId > 0) {
				intent.putExtra("EXTRA_LISTING_ID", "" + listingId);
			} else {
				ShopInfo listing = AppUtils.getLatestActiveListing();
				intent.putExtra("EXTRA_LISTING_ID", listing != null && listing.getListingId() > 0 ? "" + listing.getListingId() : "0");
				listingId = listing != null && listing.getListingId() > 0 ? listing.getListingId() : 0;
			}
			context.startActivity(intent);
		}

		// Only direct screens are tracked, with the method tag auto and the id after any lookup
		// above.
		if (openDirectEditScreen) {
			Analytics.trackEditLocation(from, section, "" + listingId, "auto");
		}
	}

	/**
	 * Opens the free-assets screen for the listing. The brand falls back to the default listing's
	 * name when the listing has none, and the phone falls back to the saved number when the owner
	 * subtitle is empty. A null context returns at once, but a null listing throws.
	 */
	public static void openDownloadAssets(Context context, ShopInfo listing) {
		if (context == null) {
			return;
		}
		String brand = "";
		if (!TextUtils.isEmpty(listing.getName())) {
			brand = listing.getName();
		} else if (AppUtils.createDefaultListing() != null) {
			brand = AppUtils.createDefaultListing().getName();
		}
		String phone = "";
		if (!TextUtils.isEmpty(listing.getOwnerInfo().getSubtitle())) {
			phone = listing.getOwnerInfo().getSubtitle();
		} else if (AppController.getAppPreferences().getPhoneNumber() != null) {
			phone = AppController.getAppPreferences().getPhoneNumber();
		}
		Intent intent = new Intent(context, DownloadFreeAssetsActivity.class);
		intent.putExtra("EXTRA_TITLE", brand);
		intent.putExtra("EXTRA_BRAND", brand);
		intent.putExtra("EXTRA_NUMBER", phone);
		intent.putExtra("EXTRA_NAME", "");
		intent.putExtra("EXTRA_LINQ_ID", listing.getListingId());
		context.startActivity(intent);
	}

	/**
	 * Opens the multi-share screen for a banner. From an Activity it uses request code 1062 so
	 * that the result comes back; otherwise it adds NEW_TASK and no result is returned.
	 */
	public static void openMultiShare(Context context, Banner banner) {
		Intent intent = new Intent(context, UrlMultipleShareActivity.class);
		intent.putExtra("EXTRA_SHARE_ITEM", banner);
		if (context instanceof Activity) {
			((Activity) context).startActivityForResult(intent, 1062);
		} else {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(intent);
		}
	}

	/**
	 * Picks the single-target share screen for direct posts and for posts of type VELFIE or OTHER,
	 * and the one-to-many screen for everything else, including a null post. It launches the same
	 * way as openMultiShare, with the same request code 1062.
	 */
	public static void openShareScreen(Context context, MediaPost mediaPost) {
		Intent intent;
		if (mediaPost != null && (mediaPost.audience == MediaPost.PostAudience.DIRECT
				|| mediaPost.type == MediaPost.PostType.VELFIE || mediaPost.type == MediaPost.PostType.OTHER)) {
			intent = new Intent(context, UrlShareActivity.class);
			intent.putExtra("EXTRA_SHARE_ITEM", mediaPost);
		} else {
			intent = new Intent(context, UrlShareOneToManyActivity.class);
			intent.putExtra("EXTRA_SHARE_ITEM", mediaPost);
		}
		if (context instanceof Activity) {
			((Activity) context).startActivityForResult(intent, 1062);
		} else {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(intent);
		}
	}

	/**
	 * Opens a contacts insert screen through a chooser, filled in from a scanned contact. The name
	 * is the first, middle and last parts joined by spaces, but a non-empty formatted name
	 * replaces it entirely. Up to three phones and three emails go into the primary, secondary and
	 * tertiary slots, and any beyond that are dropped. Only the first postal address is used, with
	 * its lines joined by newlines. Returns false when nothing can handle the insert.
	 */
	public static boolean saveContact(Context context, Barcode.ContactInfo contact) {
		Intent intent = new Intent(ContactsContract.Intents.Insert.ACTION);
		intent.setType(ContactsContract.Contacts.CONTENT_TYPE);
		if (contact.name != null) {
			String nameStr = "";
			if (contact.name.first != null && !TextUtils.isEmpty(contact.name.first)) {
				nameStr += contact.name.first;
			}
			if (contact.name.middle != null && !TextUtils.isEmpty(contact.name.middle)) {
				nameStr += " " + contact.name.middle;
			}
			if (contact.name.last != null && !TextUtils.isEmpty(contact.name.last)) {
				nameStr += " " + contact.name.last;
			}
			if (!TextUtils.isEmpty(contact.name.formattedName)) {
				nameStr = contact.name.formattedName;
			}
			intent.putExtra(ContactsContract.Intents.Insert.NAME, nameStr);
			intent.putExtra(ContactsContract.Intents.Insert.PHONETIC_NAME, contact.name.pronunciation);
		}
		if (contact.organization != null) intent.putExtra(ContactsContract.Intents.Insert.COMPANY, contact.organization);
		if (contact.title != null)
			intent.putExtra(ContactsContract.Intents.Insert.JOB_TITLE, contact.title);

		if (contact.phones != null && contact.phones.length > 0) {
			String[] phoneTag = new String[]{ContactsContract.Intents.Insert.PHONE, ContactsContract.Intents.Insert.SECONDARY_PHONE, ContactsContract.Intents.Insert.TERTIARY_PHONE};
			String[] phoneTypeTag = new String[]{ContactsContract.Intents.Insert.PHONE_TYPE, ContactsContract.Intents.Insert.SECONDARY_PHONE_TYPE, ContactsContract.Intents.Insert.TERTIARY_PHONE_TYPE};
			// With two phones only i 0 and 1 pass the length check, so the tertiary slot stays
			// empty; the type is put even when the number is null.
			for (int i = 0; i < 3; i++) {
				if (contact.phones.length >= i + 1) {
					if (contact.phones[i].number != null)
						intent.putExtra(phoneTag[i], contact.phones[i].number);
					intent.putExtra(phoneTypeTag[i], contact.phones[i].type);
				}
			}
		}

		if (contact.emails != null && contact.emails.length > 0) {
			String[] emailTag = new String[]{ContactsContract.Intents.Insert.EMAIL, ContactsContract.Intents.Insert.SECONDARY_EMAIL, ContactsContract.Intents.Insert.TERTIARY_EMAIL};
			String[] emailTypeTag = new String[]{ContactsContract.Intents.Insert.EMAIL_TYPE, ContactsContract.Intents.Insert.SECONDARY_EMAIL_TYPE, ContactsContract.Intents.Insert.TERTIARY_EMAIL_TYPE};
			for (int j = 0; j < 3; j++) {
				if (contact.emails.length >= j + 1) {
					if (contact.emails[j].address != null)
						intent.putExtra(emailTag[j], contact.emails[j].address);
					intent.putExtra(emailTypeTag[j], contact.emails[j].type);
				}
			}
		}
		if (contact.addresses != null && contact.addresses.length > 0) {
			if (contact.addresses.length >= 0 + 1) {
				if (contact.addresses[0].addressLines != null)
					intent.putExtra(ContactsContract.Intents.Insert.POSTAL, TextUtils.join("\n", contact.addresses[0].addressLines));
				intent.putExtra(ContactsContract.Intents.Insert.POSTAL_TYPE, contact.addresses[0].type);
			}
		}

		if (intent.resolveActivity(context.getPackageManager()) != null) {
			context.startActivity(Intent.createChooser(intent, "Save with"));
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Opens the page that buildLinqUrl builds in a Custom Tab styled like openWebPage. Unlike that
	 * method, failures are swallowed, with no toast and no analytics.
	 */
	public static void openLinqInBrowser(Context context, String shortLink) {
		try {
			CustomTabsIntent.Builder intentB = new CustomTabsIntent.Builder();
			intentB.addDefaultShareMenuItem();
			intentB.setShowTitle(true);
			intentB.setUrlBarHidingEnabled(true);
			intentB.setCloseButtonIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_back_arrow));
			CustomTabsIntent customTabsIntent = intentB.build();

			customTabsIntent.launchUrl(context, Uri.parse(buildLinqUrl(shortLink)));
		} catch (Exception ex) {
		}
	}

	/**
	 * For shortLink "abc" the base is whatever appendTalteniaWebParams returns for "/linq/abc",
	 * followed by the phone number and the app UUID as query values.
	 */
	public static String buildLinqUrl(String shortLink) {
		AppPreferences appPrefs = AppController.getAppPreferences();
		String url = UrlHelper.appendTalteniaWebParams("/linq/" + shortLink);
		// Parameters are joined with "&", so the base from appendTalteniaWebParams must already
		// contain a query. Values are not encoded, and a null becomes "null".
		url += "&mobile=" + appPrefs.getPhoneNumber() + "&appId=" + appPrefs.getUuid();
		return url;
	}

	/**
	 * Launches the business app if that launch succeeds, else the consumer app; when neither
	 * starts, both failures are only printed.
	 */
	public static void launchWhatsApp(Context context) {
		try {
			Intent intent = context.getPackageManager().getLaunchIntentForPackage("com.whatsapp.w4b");
			context.startActivity(intent);
		} catch (Exception ex) {
			ex.printStackTrace();
			try {
				Intent intent = context.getPackageManager().getLaunchIntentForPackage("com.whatsapp");
				context.startActivity(intent);
			} catch (Exception ex1) {
				ex1.printStackTrace();
			}
		}
	}

	/**
	 * Registers three unique periodic jobs that need a network connection. The main job and the
	 * events job run every 15 minutes, the WorkManager minimum, with a 5-minute flex window at the
	 * end of each period, and the contacts job runs every 3 days. KEEP leaves an existing schedule
	 * alone, so calling this on each launch does not reset those timers, while REPLACE restarts
	 * the events job's schedule on every call. Last, the daily greeting alarm is set again if the
	 * user turned the reminder on.
	 */
	public static void scheduleBackgroundWork(Context context)  {
		Constraints.Builder builder = new Constraints.Builder();
		builder.setRequiredNetworkType(NetworkType.CONNECTED);
		Constraints constraints = builder.build();

		PeriodicWorkRequest syncWork = new PeriodicWorkRequest.Builder(MyJobService.class, 15,
				TimeUnit.MINUTES, 5, TimeUnit.MINUTES)
				.setConstraints(constraints).build();
		WorkManager.getInstance(AppController.getInstance()).enqueueUniquePeriodicWork("com_i2e1_linq",
				ExistingPeriodicWorkPolicy.KEEP, syncWork);

		Constraints.Builder eventsBuilder = new Constraints.Builder();
		eventsBuilder.setRequiredNetworkType(NetworkType.CONNECTED);
		Constraints eventsConstraints = eventsBuilder.build();

		PeriodicWorkRequest eventsWork = new PeriodicWorkRequest.Builder(SyncJobService.class, 15,
				TimeUnit.MINUTES, 5, TimeUnit.MINUTES)
				.setConstraints(eventsConstraints).build();
		WorkManager.getInstance(AppController.getInstance()).enqueueUniquePeriodicWork("com_i2e1_linq_events",
				ExistingPeriodicWorkPolicy.REPLACE, eventsWork);

		// Cancels any job still registered under the name without the v2 suffix, so only the v2
		// contacts job stays scheduled.
		WorkManager.getInstance(AppController.getInstance()).cancelUniqueWork("com_i2e1_linq_sync_contacts");

		Constraints.Builder contactsBuilder = new Constraints.Builder();
		contactsBuilder.setRequiredNetworkType(NetworkType.CONNECTED);
		Constraints contactsConstraints = contactsBuilder.build();

		PeriodicWorkRequest contactsWork = new PeriodicWorkRequest.Builder(SendContactsService.class, 3,
				TimeUnit.DAYS, 5, TimeUnit.MINUTES)
				.addTag("com_i2e1_linq_sync_contacts_v2")
				.setConstraints(contactsConstraints).build();
		WorkManager.getInstance(AppController.getInstance()).enqueueUniquePeriodicWork("com_i2e1_linq_sync_contacts_v2",
				ExistingPeriodicWorkPolicy.KEEP, contactsWork);

		if (AppController.getAppPreferences().isDailyGreetingReminderSet()) {
			DailyGreetings.scheduleAlarm(AppController.getInstance());
		}
	}

	/**
	 * Writes a scanned barcode out as JSON with every section key present. A section the barcode
	 * lacks becomes an empty object, except geoPoint, which falls back to 0.0, 0.0. Fields whose
	 * value is null are left out, because org.json removes a key when put gets null. A null
	 * barcode gives an empty object. A JSONException stops the copy, and the method returns what
	 * was filled in so far.
	 */
	public static JSONObject barcodeToJson(Barcode barcodeObj) {
		JSONObject mainObj = new JSONObject();
		if (barcodeObj != null) {
			try {
				mainObj.put("valueFormat", barcodeObj.valueFormat);
				mainObj.put("format", barcodeObj.format);
				mainObj.put("displayValue", barcodeObj.displayValue);
				mainObj.put("rawValue", barcodeObj.rawValue);
				JSONArray cornerArray = new JSONArray();
				if (barcodeObj.cornerPoints != null) {
					for (int i = 0; i < barcodeObj.cornerPoints.length; i++) {
						JSONObject cornerObj = new JSONObject();
						cornerObj.put("x", barcodeObj.cornerPoints[i].x);
						cornerObj.put("y", barcodeObj.cornerPoints[i].y);
						cornerArray.put(cornerObj);
					}
				}

				mainObj.put("cornerPoints", cornerArray);

				JSONObject aObj = new JSONObject();
				if (barcodeObj.calendarEvent != null) {
					Barcode.CalendarEvent cObj = barcodeObj.calendarEvent;
					aObj.put("summary", cObj.summary);
					aObj.put("description", barcodeObj.calendarEvent.description);
					aObj.put("organizer", barcodeObj.calendarEvent.organizer);
					aObj.put("location", barcodeObj.calendarEvent.location);
					aObj.put("status", barcodeObj.calendarEvent.status);
					aObj.put("start", barcodeObj.calendarEvent.start.rawValue);
					aObj.put("end", barcodeObj.calendarEvent.end.rawValue);
				}
				mainObj.put("calendarEvent", aObj);
				aObj = new JSONObject();
				if (barcodeObj.contactInfo != null) {
					Barcode.ContactInfo cObj = barcodeObj.contactInfo;
					aObj.put("title", cObj.title);
					JSONObject nObj = new JSONObject();
					if (barcodeObj.contactInfo.name != null) {
						nObj.put("first", barcodeObj.contactInfo.name.first);
						nObj.put("middle", barcodeObj.contactInfo.name.middle);
						nObj.put("last", barcodeObj.contactInfo.name.last);
						nObj.put("formattedName", barcodeObj.contactInfo.name.formattedName);
						nObj.put("prefix", barcodeObj.contactInfo.name.prefix);
						nObj.put("suffix", barcodeObj.contactInfo.name.suffix);
						nObj.put("pronunciation", barcodeObj.contactInfo.name.pronunciation);
					}

					aObj.put("name", nObj);
					aObj.put("organization", barcodeObj.contactInfo.organization);

					JSONArray pArr = new JSONArray();
					if (barcodeObj.contactInfo.phones != null) {
						for (int j = 0; j < barcodeObj.contactInfo.phones.length; j++) {
							JSONObject pObj = new JSONObject();
							pObj.put("type", barcodeObj.contactInfo.phones[j].type);
							pObj.put("number", barcodeObj.contactInfo.phones[j].number);
							pArr.put(pObj);
						}
					}
					aObj.put("phones", pArr);

					pArr = new JSONArray();
					if (barcodeObj.contactInfo.emails != null) {
						for (int j = 0; j < barcodeObj.contactInfo.emails.length; j++) {
							JSONObject pObj = new JSONObject();
							pObj.put("type", barcodeObj.contactInfo.emails[j].type);
							pObj.put("address", barcodeObj.contactInfo.emails[j].address);
							pObj.put("body", barcodeObj.contactInfo.emails[j].body);
							pObj.put("subject", barcodeObj.contactInfo.emails[j].subject);
							pArr.put(pObj);
						}
					}
					aObj.put("emails", pArr);

					pArr = new JSONArray();
					if (barcodeObj.contactInfo.addresses != null) {
						for (int j = 0; j < barcodeObj.contactInfo.addresses.length; j++) {
							JSONObject pObj = new JSONObject();
							pObj.put("type", barcodeObj.contactInfo.addresses[j].type);

							JSONArray adArr = new JSONArray();
							if (barcodeObj.contactInfo.addresses[j].addressLines != null) {
								for (int k = 0; k < barcodeObj.contactInfo.addresses[j].addressLines.length; k++) {
									adArr.put(barcodeObj.contactInfo.addresses[j].addressLines[k]);
								}
							}
							pObj.put("addressLines", adArr);
							pArr.put(pObj);
						}
					}
					aObj.put("addresses", pArr);

					pArr = new JSONArray();
					if (barcodeObj.contactInfo.urls != null) {
						for (int j = 0; j < barcodeObj.contactInfo.urls.length; j++) {
							pArr.put(barcodeObj.contactInfo.urls[j]);
						}
					}
					aObj.put("urls", pArr);

				}
				mainObj.put("contactInfo", aObj);

				JSONObject cInfo = new JSONObject();
				if (barcodeObj.driverLicense != null) {
					JSONObject uObj = new JSONObject();
					uObj.put("firstName", barcodeObj.driverLicense.firstName);
					uObj.put("lastName", barcodeObj.driverLicense.lastName);
					uObj.put("middleName", barcodeObj.driverLicense.middleName);
					uObj.put("gender", barcodeObj.driverLicense.gender);
					uObj.put("birthDate", barcodeObj.driverLicense.birthDate);

					cInfo.put("user", uObj);
					cInfo.put("documentType", barcodeObj.driverLicense.documentType);
					cInfo.put("licenseNumber", barcodeObj.driverLicense.licenseNumber);
					cInfo.put("issuingCountry", barcodeObj.driverLicense.issuingCountry);
					cInfo.put("issueDate", barcodeObj.driverLicense.issueDate);
					cInfo.put("expiryDate", barcodeObj.driverLicense.expiryDate);

					JSONObject aDObj = new JSONObject();
					aDObj.put("addressCity", barcodeObj.driverLicense.addressCity);
					aDObj.put("addressState", barcodeObj.driverLicense.addressState);
					aDObj.put("addressStreet", barcodeObj.driverLicense.addressStreet);
					aDObj.put("addressZip", barcodeObj.driverLicense.addressZip);
					cInfo.put("address", aDObj);
				}
				mainObj.put("driverLicense", cInfo);

				cInfo = new JSONObject();
				if (barcodeObj.email != null) {
					Barcode.Email eObj = barcodeObj.email;
					cInfo.put("type", eObj.type);
					cInfo.put("address", barcodeObj.email.address);
					cInfo.put("body", barcodeObj.email.body);
					cInfo.put("subject", barcodeObj.email.subject);
				}
				mainObj.put("email", cInfo);

				cInfo = new JSONObject();
				if (barcodeObj.geoPoint != null) {
					Barcode.GeoPoint eObj = barcodeObj.geoPoint;
					cInfo.put("lat", eObj.lat);
					cInfo.put("lng", barcodeObj.geoPoint.lng);
				} else {
					cInfo.put("lat", 0.0);
					cInfo.put("lng", 0.0);
				}
				mainObj.put("geoPoint", cInfo);

				cInfo = new JSONObject();
				if (barcodeObj.phone != null) {
					Barcode.Phone eObj = barcodeObj.phone;
					cInfo.put("type", eObj.type);
					cInfo.put("number", barcodeObj.phone.number);
				}
				mainObj.put("phone", cInfo);

				cInfo = new JSONObject();
				if (barcodeObj.sms != null) {
					Barcode.Sms eObj = barcodeObj.sms;
					cInfo.put("message", eObj.message);
					cInfo.put("phoneNumber", barcodeObj.sms.phoneNumber);
				}
				mainObj.put("sms", cInfo);

				cInfo = new JSONObject();
				if (barcodeObj.url != null) {
					Barcode.UrlBookmark eObj = barcodeObj.url;
					cInfo.put("title", eObj.title);
					cInfo.put("url", barcodeObj.url.url);
				}
				mainObj.put("url", cInfo);

				cInfo = new JSONObject();
				if (barcodeObj.wifi != null) {
					Barcode.WiFi eObj = barcodeObj.wifi;
					cInfo.put("ssid", eObj.ssid);
					cInfo.put("password", barcodeObj.wifi.password);
					cInfo.put("encryptionType", barcodeObj.wifi.encryptionType);
				}
				mainObj.put("wifi", cInfo);
			} catch (JSONException ex) {
				ex.printStackTrace();
			}
		}

		return mainObj;
	}

	/* ---- Other names callers use for the helpers above ---- */

	/** The density folder name ("mdpi" ... "xxxhdpi") of the screen. */
	public static String getDensityBucket(Context context) {
		return getDensityName(context);
	}

	/**
	 * Despite its name, this requests a pinned shortcut exactly as pinShortcut does; it adds no
	 * dynamic shortcut.
	 */
	public static void addDynamicShortcut(Context context, String shortcutId, String origin) {
		pinShortcut(context, shortcutId, origin);
	}

	/**
	 * Throws ParseException for text not in HH:mm form, as formatTime12h does.
	 */
	public static String formatTime(String inputTime) throws ParseException {
		return formatTime12h(inputTime);
	}

	public static String formatTitle(String title) {
		return toTitleCase(title);
	}

	/**
	 * The context is ignored here too; the color comes from the application's theme.
	 */
	public static int getColorCompat(Context context, int id) {
		return getCompatColor(context, id);
	}

	public static String getCovidShareUrl() {
		return getCovidUrl();
	}

	/**
	 * Uses the device's default time zone, as getCurrentTimestamp does.
	 */
	public static String getTimestamp() {
		return getCurrentTimestamp();
	}

	public static boolean isAppInstalled(Context context, String packageName) {
		return isPackageInstalled(context, packageName);
	}

	public static void shareToApp(Context context, String shareText, String packageName, String appName, Uri fileUri) {
		shareToPackage(context, shareText, packageName, appName, fileUri);
	}

	/** The WhatsApp (Business first) or default SMS package to share with, "" when none. */
	public static String getDefaultSharePackage(Context context) {
		return getWhatsAppBusinessPackage(context);
	}

	public static void openMiuiPermissionEditor(Context context) {
		openXiaomiPermissionEditor(context);
	}

	/** The label is not used; the number is dialled as dialPhone does. */
	public static void makeCall(Context context, String phone, String label) {
		dialPhone(context, phone);
	}

	/** Opens the SMS app with the number and an empty message. */
	public static boolean sendSms(Context context, String phone) {
		return sendSms(context, phone, "");
	}

	/**
	 * QR images use the raw_images folder, so nothing keeps them apart from other raw images.
	 */
	public static File getQrImageDir() {
		return getRawImagesDir();
	}

	/** The user's own listing: the active one, else the last one stored (null when none). */
	public static ShopInfo getShopInfo() {
		return getLatestActiveListing();
	}

	/**
	 * Runs the store query on every call; it keeps no cached value.
	 */
	public static ShopInfo getCachedShopInfo() {
		return getLatestActiveListing();
	}

	public static ShopInfo getCurrentShop() {
		return getLatestActiveListing();
	}

	public static String getShareUrl(boolean isNetworkLink, String metaNetworkName, long listingId, String shareIdSuffix) {
		return buildShareUrl(isNetworkLink, metaNetworkName, listingId, shareIdSuffix);
	}

	/**
	 * The same routing between the single and one-to-many share screens as openShareScreen.
	 */
	public static void shareListing(Context context, MediaPost mediaPost) {
		openShareScreen(context, mediaPost);
	}

	public static boolean shareViaWhatsApp(Context context, String phone, String body) {
		return openWhatsAppChat(context, phone, body);
	}

	public static boolean shareViaSms(Context context, String phone, String body) {
		return sendSms(context, phone, body);
	}

	/**
	 * Unlike the Banner overload, this one goes through openShareScreen and never opens the
	 * multi-share screen.
	 */
	public static void openMultiShare(Context context, MediaPost mediaPost) {
		openShareScreen(context, mediaPost);
	}

	/**
	 * Shown as a short toast; a null message or context shows nothing.
	 */
	public static void showErrorMessage(Context context, String message) {
		showToast(context, message);
	}
}
