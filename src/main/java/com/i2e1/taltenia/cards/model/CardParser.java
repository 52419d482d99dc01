/*
 * Turns a card's JSON object into a card model chosen by HelpType. Video cards and activity cards
 * each have their own parser, and any other type gets an empty CardParser. CardParser holds no
 * fields of its own, so its Parcel methods write and read nothing. parseCard returns the
 * HelpButtonData and VideoCard objects through this base type.
 */
package com.i2e1.taltenia.cards.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

public class CardParser implements Parcelable {

	/**
	 * Each field is assigned only when its key is present, so an absent key keeps the
	 * HelpButtonData default. Keys do not match field names: "sub_title" fills description,
	 * "message" fills imageUrl, "thumbnail" fills link and "activity_url" fills actionType.
	 */
	public static HelpButtonData parseActivityCard(JSONObject cardData) {
		HelpButtonData card = new HelpButtonData();

		if (cardData.has("title")) {
			card.title = cardData.optString("title", "");
		}

		if (cardData.has("sub_title")) {
			card.description = cardData.optString("sub_title", "");
		}

		if (cardData.has("message")) {
			card.imageUrl = cardData.optString("message", "");
		}

		if (cardData.has("actionText")) {
			card.buttonText = cardData.optString("actionText", "Click Here");
		}

		if (cardData.has("thumbnail")) {
			card.link = cardData.optString("thumbnail", "");
		}

		if (cardData.has("activity_url")) {
			card.actionType = cardData.optString("activity_url", "");
		}

		return card;
	}

	/**
	 * Dispatches on the card type. Types other than VIDEO and ACTIVITY get a bare CardParser with
	 * no data, never null.
	 */
	public static CardParser parseCard(HelpType type, JSONObject cardData) {
		switch (type) {
			case VIDEO:
				return parseVideoCard(cardData);
			case ACTIVITY:
				return parseActivityCard(cardData);
			default:
				return new CardParser();
		}

	}

	/**
	 * Uses the same presence-checked copying as parseActivityCard, again with remapped keys:
	 * "sub_title" becomes stepFirst, "message" becomes stepSecond and "actionText" becomes
	 * extraMessage.
	 */
	public static VideoCard parseVideoCard(JSONObject cardData) {
		VideoCard card = new VideoCard();

		if (cardData.has("title")) {
			card.title = cardData.optString("title", "");
		}

		if (cardData.has("video_id")) {
			card.videoId = cardData.optString("video_id", "");
		}

		if (cardData.has("thumbnail")) {
			card.thumbnail = cardData.optString("thumbnail", "");
		}

		if (cardData.has("video_url")) {
			card.videoUrl = cardData.optString("video_url", "");
		}

		if (cardData.has("sub_title")) {
			card.stepFirst = cardData.optString("sub_title", "");
		}

		if (cardData.has("message")) {
			card.stepSecond = cardData.optString("message", "");
		}

		if (cardData.has("actionText")) {
			card.extraMessage = cardData.optString("actionText", "Activate");
		}

		return card;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Nothing is written here, and the Parcel constructor reads nothing, so the two stay in step.
	 * A subclass that adds fields has to write and read them itself.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {

	}

	public static final Parcelable.Creator<CardParser> CREATOR = new Parcelable.Creator<CardParser>() {
		@Override
		public CardParser createFromParcel(Parcel p) {
			return new CardParser(p);
		}

		@Override
		public CardParser[] newArray(int i) {
			return new CardParser[i];
		}
	};

	protected CardParser(Parcel p) {

	}

	protected CardParser() {

	}
}
