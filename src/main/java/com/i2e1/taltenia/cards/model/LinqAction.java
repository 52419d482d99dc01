/*
 * Builds action objects from JSON. fromJson picks a concrete subclass from the ActionType, lets
 * parseCommon fill the four shared fields, then copies the type-specific keys into that subclass.
 * Types without a case of their own get a plain LinqAction holding only the shared fields. The
 * base class also writes itself to a Parcel. Subclasses such as CouponRedeemAction and
 * YouTubeVideosAction write their own fields after calling super, so the base's write order fixes
 * where theirs begin.
 */
package com.i2e1.taltenia.cards.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

import com.i2e1.taltenia.share.AppUtils;

public class LinqAction implements Parcelable {

	/**
	 * The shared fields start at 0, -1, false and -1. parseCommon overwrites a field only when its
	 * key is in the JSON, so these starting values mean "not sent".
	 */
	public int rewardPoints = 0;
	public int linqId = -1;
	public boolean showOnce = false;
	public long showAfter = -1;

	/**
	 * Each branch builds its object, calls parseCommon first, then reads the extra keys. A missing
	 * key leaves the subclass default in place. The method never returns null: any unlisted type,
	 * including UNKNOWN, ends in the default branch.
	 */
	public static LinqAction fromJson(ActionType actionType, JSONObject json) {
		switch (actionType) {
		case VIEW_URL:
		case DEEP_LINQ:
			ExtendedPayment action2 = new ExtendedPayment();
			action2.parseCommon(json);
			if (json.has("url")) {
				// For VIEW_URL and DEEP_LINQ, the "url" value is stored in the action's url.
				action2.url = json.optString("url", "");
			}
			return action2;
		// Here "id" is stored as an integer field. REFER_CLAIM and REFER_EARN below read the same
		// "referrers" and "id" keys but store them as current and total.
		case COUPON_REDEEM:
			CouponRedeemAction couponRedeemAction = new CouponRedeemAction();
			couponRedeemAction.parseCommon(json);

			if (json.has("referrers")) {
				couponRedeemAction.referrers = json.optInt("referrers", 0);
			}
			if (json.has("id")) {
				couponRedeemAction.id = json.optInt("id", 0);
			}
			if (json.has("type")) {
				couponRedeemAction.type = json.optString("type", "");
			}

			if (json.has("value")) {
				couponRedeemAction.value = json.optString("value", "");
			}
			return couponRedeemAction;
		case YOUTUBE_VIDEOS:
			YouTubeVideosAction action = new YouTubeVideosAction();
			action.parseCommon(json);
			// Entries in "videos" that are not objects are skipped. For example, three entries
			// where one is a string give two VideoItem objects.
			if (json.optJSONArray("videos") != null) {
				JSONArray array = json.optJSONArray("videos");
				for (int i = 0; i < array.length(); i++) {
					if (array.optJSONObject(i) != null) {
						action.videos.add(new VideoItem(array.optJSONObject(i)));
					}
				}
			}
			return action;
		// Both carousel types share one parser, which reads the "carousel" array of banner objects
		// into banners in order.
		case DAILY_THOUGHTS_CAROUSEL:
		case SHARE_FESTIVAL_LINQ_CAROUSEL:
			BannerGroup carouselAction = new BannerGroup();
			carouselAction.parseCommon(json);
			if (json.optJSONArray("carousel") != null) {
				JSONArray array = json.optJSONArray("carousel");
				for (int i = 0; i < array.length(); i++) {
					if (array.optJSONObject(i) != null) {
						carouselAction.banners.add(new BannerData(array.optJSONObject(i)));
					}
				}
			}
			return carouselAction;
		// Keys land in fields named for other purposes: "shareUrl" goes to caption, "shareText" to
		// actionUrl and "isShareable" to priority. ShareVelfieView reads them back under those
		// field names. It shows a dialog when priority is 0 and otherwise shares, formatting
		// actionUrl with the referral code.
		case SHARE_VELFIE:
		case SHARE_CATALOGUE_VIDEO:
			ActionTemplate actionTemplate = new ActionTemplate();
			actionTemplate.parseCommon(json);
			if (json.has("videoItem")) {
				actionTemplate.media = new VideoItem(json.optJSONObject("videoItem"));
			}
			if (json.has("shareUrl")) {
				actionTemplate.caption = json.optString("shareUrl", "");
			}
			if (json.has("shareText")) {
				actionTemplate.actionUrl = json.optString("shareText", "");
			}
			if (json.has("isShareable")) {
				actionTemplate.priority = json.optInt("isShareable", 0);
			}
			return actionTemplate;
		case SHARE_LINQ_TAG:
			TemplateContent templateContent = new TemplateContent();
			templateContent.parseCommon(json);
			if (json.has("tag")) {
				templateContent.content = json.optString("tag", "");
			}
			if (json.has("shareType")) {
				templateContent.type = json.optString("shareType", "text");
			}
			// Every query parameter value is copied as a string, so {"a":1} gives extras
			// {"a"="1"}. extras is assigned only when "queryParams" is present.
			if (json.has("queryParams")) {
				JSONObject query = json.optJSONObject("queryParams");
				templateContent.extras = new HashMap<>();
				Iterator<String> keys = query.keys();
				while (keys.hasNext()) {
					String key = keys.next();
					templateContent.extras.put(key, query.optString(key, ""));
				}
			}
			return templateContent;
		case REPORTS_ACTION:
			ViewData reportsAction = new ViewData();
			reportsAction.parseCommon(json);
			if (json.has("report_type")) {
				reportsAction.action = json.optString("report_type", "view");
			}
			return reportsAction;
		// REFER_CLAIM and REFER_EARN read the same keys into the same pair of fields: current from
		// "referrers" and total from "id". They build different classes, ProgressData and
		// CounterData.
		case REFER_CLAIM:
			ProgressData referClaimData = new ProgressData();
			referClaimData.parseCommon(json);
			if (json.has("referrers")) {
				referClaimData.current = json.optInt("referrers", 0);
			}

			if (json.has("id")) {
				referClaimData.total = json.optInt("id", 0);
			}
			return referClaimData;
		case REFER_EARN:
			CounterData referEarnData = new CounterData();
			referEarnData.parseCommon(json);
			if (json.has("referrers")) {
				referEarnData.current = json.optInt("referrers", 0);
			}

			if (json.has("id")) {
				referEarnData.total = json.optInt("id", 0);
			}
			return referEarnData;
		// "carousel" is an array of arrays, and each inner array becomes one BannerGroup, in
		// order. An entry that is not an array throws inside the try, is logged, and still adds an
		// empty group. So the group count equals the outer array length: [[a,b],"x",[c]] gives
		// groups of 2, 0 and 1 banners.
		case SHARE_GREETINGS_LIST:
			BannerGroupData greetingsListTemplate = new BannerGroupData();
			greetingsListTemplate.parseCommon(json);
			if (json.optJSONArray("carousel") != null) {
				ArrayList<BannerGroup> groups = new ArrayList<>();
				JSONArray carouselArray = json.optJSONArray("carousel");
				for (int i = 0; i < carouselArray.length(); i++) {
					BannerGroup group = new BannerGroup();
					JSONArray array = null;
					try {
						array = carouselArray.getJSONArray(i);
						for (int j = 0; j < array.length(); j++) {
							if (array.optJSONObject(j) != null) {
								group.banners.add(new BannerData(array.optJSONObject(j)));
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					groups.add(group);
				}
				greetingsListTemplate.groups.addAll(groups);
			}
			return greetingsListTemplate;
		// MAGIC_QR carries only the shared fields, held in a PlainTemplate.
		case MAGIC_QR:
			LinqAction magicQrAction = new PlainTemplate();
			magicQrAction.parseCommon(json);
			return magicQrAction;
		// Everything from the first dot onward is cut before AppUtils.parseDateTime sees the
		// string, so for "X.Y" only "X" is parsed. An empty or missing "expiryTime" leaves
		// timestamp at its default.
		case BOOKED_FESTIVAL:
			TimestampData bookedFestivalData = new TimestampData();
			bookedFestivalData.parseCommon(json);
			String expiryTime = json.optString("expiryTime", "");
			if (!TextUtils.isEmpty(expiryTime)) {
				String timeStr = expiryTime;
				if (expiryTime.contains(".")) {
					timeStr = expiryTime.substring(0, expiryTime.indexOf("."));
				}
				bookedFestivalData.timestamp = AppUtils.parseDateTime(timeStr);
			}
			return bookedFestivalData;
		// Each greeting object supplies a banner_url and share_text pair, while "introduction"
		// supplies only share_text. Inside a present object, a missing banner_url or share_text
		// becomes an empty string, not null.
		case SHARE_ONBOARDING:
			GreetingTemplates greetingTemplates = new GreetingTemplates();
			greetingTemplates.parseCommon(json);

			// Every greeting object is optional. A missing object leaves its fields at their
			// initial values.
			JSONObject greeting1Obj = json.optJSONObject("greeting_1");
			if (greeting1Obj != null) {
				greetingTemplates.greeting1Url = greeting1Obj.optString("banner_url");
				greetingTemplates.greetingOneText = greeting1Obj.optString("share_text");
			}
			JSONObject greeting2Obj = json.optJSONObject("greeting_2");
			if (greeting2Obj != null) {
				greetingTemplates.greeting2Url = greeting2Obj.optString("banner_url");
				greetingTemplates.greetingTwoText = greeting2Obj.optString("share_text");
			}

			JSONObject thankYouObj = json.optJSONObject("thank_you");
			if (thankYouObj != null) {
				greetingTemplates.thankYouUrl = thankYouObj.optString("banner_url");
				greetingTemplates.thankYouText = thankYouObj.optString("share_text");
			}

			JSONObject congratulationsObj = json.optJSONObject("congratulations");
			if (congratulationsObj != null) {
				greetingTemplates.congratulationsUrl = congratulationsObj.optString("banner_url");
				greetingTemplates.congratulationsText = congratulationsObj.optString("share_text");
			}

			JSONObject birthdayObj = json.optJSONObject("birthday");
			if (birthdayObj != null) {
				greetingTemplates.birthdayUrl = birthdayObj.optString("banner_url");
				greetingTemplates.birthdayText = birthdayObj.optString("share_text");
			}

			JSONObject anniversaryObj = json.optJSONObject("anniversary");
			if (anniversaryObj != null) {
				greetingTemplates.anniversaryUrl = anniversaryObj.optString("banner_url");
				greetingTemplates.anniversaryText = anniversaryObj.optString("share_text");
			}

			JSONObject introductionObj = json.optJSONObject("introduction");
			if (introductionObj != null) {
				greetingTemplates.introductionText = introductionObj.optString("share_text");
			}

			return greetingTemplates;
		default:
			LinqAction defaultAction = new LinqAction();
			defaultAction.parseCommon(json);
			return defaultAction;
		}
	}

	/**
	 * Reads only the four shared keys. The opt getters convert numeric strings, so "linqId":"42"
	 * gives 42.
	 */
	public void parseCommon(JSONObject json) {
		if (json.has("rewardPoints")) {
			rewardPoints = json.optInt("rewardPoints", 0);
		}

		if (json.has("linqId")) {
			linqId = json.optInt("linqId", -1);
		}

		if (json.has("showOnce")) {
			showOnce = json.optBoolean("showOnce", false);
		}

		if (json.has("showAfter")) {
			showAfter = json.optLong("showAfter", -1);
		}
	}

	/**
	 * Package-private, so instances are created only from within this package, mainly through
	 * fromJson.
	 */
	LinqAction() {

	}

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Only rewardPoints and linqId are written, in that order, and the Parcel constructor reads
	 * the same two. After unparcelling, showOnce and showAfter hold their defaults, false and -1.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(rewardPoints);
		dest.writeInt(linqId);
	}

	/**
	 * Always builds the base class. Subclasses unparcel through their own CREATOR.
	 */
	public static final Parcelable.Creator<LinqAction> CREATOR = new Parcelable.Creator<LinqAction>() {
		@Override
		public LinqAction createFromParcel(Parcel p) {
			return new LinqAction(p);
		}

		@Override
		public LinqAction[] newArray(int i) {
			return new LinqAction[i];
		}
	};

	LinqAction(Parcel p) {
		rewardPoints = p.readInt();
		linqId = p.readInt();
	}
}
