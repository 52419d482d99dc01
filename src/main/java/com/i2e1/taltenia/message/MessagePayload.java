/*
 * Base payload of a message, holding a list id. parse picks and fills the subclass that matches a
 * MessageType. Each subclass writes the base listId first and calls super(in) first in its Parcel
 * constructor, which keeps the field order aligned across the hierarchy.
 */
package com.i2e1.taltenia.message;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

public class MessagePayload implements Parcelable {
    /**
     * Stays -1 when the JSON has no listId.
     */
    public int listId = -1;

    public MessagePayload() {
    }

    public static MessagePayload parse(MessageType type, JSONObject payloadJson) {
        // A missing payload parses like an empty one, so every field keeps its default.
        if (payloadJson == null) {
            payloadJson = new JSONObject();
        }
        // Every branch calls readJson first, so listId is always set. For example, CLAP with
        // {"listId":3,"count":5} gives a ClapMessage with listId 3 and clapCount 5.
        switch (type) {
            case REVIEW: {
                ReviewMessage payload = new ReviewMessage();
                payload.readJson(payloadJson);
                payload.text = payloadJson.optString("text", "");
                return payload;
            }
            case ORDER:
            case ENQUIRY: {
                UrlMessage payload = new UrlMessage();
                payload.readJson(payloadJson);
                // url stays null when the key is absent, unlike the SEND_* payloads, which fall
                // back to an empty string.
                if (payloadJson.has("url")) {
                    payload.url = payloadJson.optString("url", "");
                }
                return payload;
            }
            case SEND_PRODUCT:
            case SEND_PAYMENT:
            case SEND_MAP:
            case SEND_BASIC: {
                SendMessage payload = new SendMessage();
                payload.readJson(payloadJson);
                // A missing tag becomes "basic".
                payload.tag = payloadJson.optString("tag", "basic");
                payload.url = payloadJson.optString("url", "");
                return payload;
            }
            case CLAP: {
                ClapMessage payload = new ClapMessage();
                payload.readJson(payloadJson);
                payload.clapCount = payloadJson.optInt("count", 0);
                return payload;
            }
            // BOOKMARK, CALL and UNKNOWN land here and get a plain payload carrying only listId.
            default: {
                MessagePayload payload = new MessagePayload();
                payload.readJson(payloadJson);
                return payload;
            }
        }
    }

    public void readJson(JSONObject jsonObject) {
        this.listId = jsonObject.optInt("listId", -1);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.listId);
    }

    protected MessagePayload(Parcel in) {
        this.listId = in.readInt();
    }

    /**
     * Rebuilds only the base class. Each subclass has its own CREATOR, which readParcelable finds
     * from the written class name.
     */
    public static final Parcelable.Creator<MessagePayload> CREATOR = new Parcelable.Creator<MessagePayload>() {
        @Override
        public MessagePayload createFromParcel(Parcel source) {
            return new MessagePayload(source);
        }

        @Override
        public MessagePayload[] newArray(int size) {
            return new MessagePayload[size];
        }
    };
}
