/*
 * Maps each action string sent by the server to a constant, and back again. Every constant carries
 * the exact string it was declared with. fromValue scans all constants for a case-sensitive match
 * and falls back to UNKNOWN.
 */
package com.i2e1.taltenia.cards.model;

public enum ActionType {

	VIEW_LINQ("view_linq"),
	SHARE_LINQ("share_linq"),
	VIEW_URL("view_url"),
	ADD_NEW_LOCATION("add_new_location"),
	YOUTUBE_VIDEOS("youtube_videos"),
	PROMOTE_OFFLINE("promote_offline"),
	ADD_OFFERS("add_offers"),
	EDIT_LINQ("edit_linq"),
	SMART_REPLY("smart_reply"),
	PERFORMANCE_REPORT("performance_report"),
	EDIT_BASIC("editbasic"),
	EDIT_LOCATION("editloc"),
	EDIT_SPECIAL("editspcl"),
	EDIT_IMAGES("editimages"),
	EDIT_FACILITIES("editfacilities"),
	EDIT_PAYMENT("editpayment"),
	EDIT_SOCIAL("editsocial"),
	EDIT_MENU("editmenu"),
	EDIT_ORDER("editorder"),
	EDIT_LINKS("editexternal"),
	SHARE_FESTIVAL_LINQ_CAROUSEL("share_festival_linq_carousel"),
	SHARE_POSTER("share_poster"),
	SMART_REPLY_CRM("smart_reply_crm"),
	SHARE_VELFIE("share_velfie"),
	EDIT_CATALOGUE("editcatalogue"),
	REFER_EARN("refer_plan"),
	REFER_CLAIM("refer_claim"),
	SHARE_GREETINGS_LIST("share_greetings_list"),
	VISITOR_REGISTRATION("visitor_registration"),
	DOWNLOAD_ASSETS("download_assets"),
	REFER_CARD("refer_card"),
	MAGIC_QR("magic_qr"),
	COUPON_REDEEM("coupon_redeem"),
	SHARE_CATALOGUE_VIDEO("share_catalogue_video"),
	BOOKED_FESTIVAL("booked_festival"),
	DAILY_THOUGHTS_CAROUSEL("daily_thoughts_carousel_v2"),
	SHARE_LINQ_TAG("share_linq_tag"),
	REPORTS_ACTION("reports_action"),
	DEEP_LINQ("deep_linq"),
	UNKNOWN("unknown"),
	PROFILE_PICTURE("profile_picture"),
	COVER_PICTURE("cover_picture"),
	SHARE_ONBOARDING("share_onboarding"),
	COMPLETE_LOCATION("addloc"),
	ALL_GREETINGS("all_greetings");

	/**
	 * The wire string for this constant. Several differ from the constant name: EDIT_LINKS is
	 * "editexternal" and COMPLETE_LOCATION is "addloc". Compare incoming strings against
	 * getValue(), not name().
	 */
	private String value;

	ActionType(String value) {
		this.value = value;
	}

	/**
	 * Linear search over values(). A null or unrecognised string matches nothing and yields
	 * UNKNOWN rather than null. For example, "daily_thoughts_carousel" without the "_v2" suffix
	 * also gives UNKNOWN.
	 */
	public static ActionType fromValue(String value) {
		for (ActionType actionType : ActionType.values()) {
			if (actionType.getValue().equals(value)) {
				return actionType;
			}
		}

		return UNKNOWN;
	}

	public String getValue() {
		return value;
	}
}
