/*
 * Models one incoming message or notification: origin, a MessageType, a type-specific payload,
 * sender name, status and send time. setType stores the type and also picks the icon, title and
 * description resources and the initial read state. Both the JSON and the Parcel constructors go
 * through setType, so these derived values are never parceled but are rebuilt on read.
 * MessagePayload.parse builds the payload from the same type. The payload is parceled with its
 * class name, so the matching subclass comes back.
 */
package com.i2e1.taltenia.message;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.i2e1.taltenia.R;

import org.json.JSONObject;

public class MessageItem implements Parcelable {
    public long messageId;
    public String origin;
    private MessageType type = MessageType.UNKNOWN;
    public MessagePayload payload;
    private String senderName;
    public int status;
    public long sentTime;
    /**
     * iconRes, titleRes and descriptionRes stay 0 until setType assigns a resource for a known
     * type.
     */
    private int iconRes;
    private int titleRes;
    private int descriptionRes;
    private boolean read;

    /**
     * Leaves type UNKNOWN without calling setType, so every resource getter returns 0 and read is
     * false.
     */
    public MessageItem(String senderName) {
        this.senderName = senderName;
    }

    public int getDescriptionRes() {
        return descriptionRes;
    }

    public int getIconRes() {
        return iconRes;
    }

    public int getTitleRes() {
        return titleRes;
    }

    public MessagePayload getPayload() {
        return payload;
    }

    /**
     * Maps the type to a localized label. CALL has no case of its own and shares the unknown label
     * with UNKNOWN.
     */
    public String getLabel(Context context) {
        switch (type) {
            case CLAP:
                return context.getString(R.string.clap_label);
            case REVIEW:
                return context.getString(R.string.review_label);
            case BOOKMARK:
                return context.getString(R.string.bookmark_label);
            case ORDER:
                return context.getString(R.string.order_label);
            case ENQUIRY:
                return context.getString(R.string.enquiry_label);
            case SEND_BASIC:
                return context.getString(R.string.send_basic_label);
            case SEND_MAP:
                return context.getString(R.string.send_location_label);
            case SEND_PRODUCT:
                return context.getString(R.string.send_product_label);
            case SEND_PAYMENT:
                return context.getString(R.string.send_payment_label);
            case UNKNOWN:
            default:
                return context.getString(R.string.unknown_label);
        }
    }

    public MessageType getType() {
        return type;
    }

    public boolean isConfirmed() {
        // Only status 2 counts as confirmed. Any other status, including the default 0, does not.
        return status == 2;
    }

    public boolean isRead() {
        return read;
    }

    public void setMessageId(long messageId) {
        this.messageId = messageId;
    }

    public void setType(MessageType type) {
        this.type = type;
        // Types without a case, CALL and UNKNOWN, leave the resources and read flag as they were.
        // For example, setType(CALL) on a fresh item keeps them at 0 and false.
        switch (this.type) {
            case CLAP:
                iconRes = R.drawable.ic_clap;
                titleRes = R.string.notif_title_clap;
                descriptionRes = 0;
                read = false;
                break;
            case REVIEW:
                iconRes = R.drawable.ic_review;
                titleRes = R.string.notif_title_review;
                descriptionRes = R.string.notif_desc_rating;
                read = false;
                break;
            case BOOKMARK:
                iconRes = R.drawable.ic_bookmarks;
                titleRes = R.string.notif_title_bookmark;
                descriptionRes = 0;
                // Bookmarks are the one type that starts out read.
                read = true;
                break;
            case SEND_BASIC:
                iconRes = 0;
                titleRes = R.string.notif_title_message;
                descriptionRes = 0;
                read = false;
                break;
            case SEND_MAP:
                iconRes = R.drawable.ic_location;
                titleRes = R.string.notif_title_location;
                descriptionRes = 0;
                read = false;
                break;
            case SEND_PAYMENT:
                iconRes = R.drawable.ic_payment;
                titleRes = R.string.notif_title_payment;
                descriptionRes = 0;
                read = false;
                break;
            case SEND_PRODUCT:
                iconRes = R.drawable.ic_shopping_basket;
                titleRes = R.string.notif_title_product;
                descriptionRes = 0;
                read = false;
                break;
            case ENQUIRY:
                iconRes = R.drawable.ic_enquiry;
                titleRes = R.string.notif_title_enquiry;
                descriptionRes = R.string.notif_desc_enquiry;
                read = false;
                break;
            case ORDER:
                iconRes = R.drawable.ic_order;
                titleRes = R.string.notif_title_order;
                descriptionRes = R.string.notif_desc_order;
                read = false;
                break;
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(this.messageId);
        dest.writeString(this.origin);
        // The type is stored as its string key, and the Parcel constructor turns it back with
        // fromKey.
        dest.writeString(this.type.getKey());
        // writeParcelable records the payload's class name, so readParcelable later uses that
        // subclass's CREATOR.
        dest.writeParcelable(this.payload, flags);
        dest.writeString(this.senderName);
        dest.writeInt(this.status);
        dest.writeLong(this.sentTime);
    }

    /**
     * A null item leaves every field at its default, including a null senderName and type UNKNOWN.
     * messageId is never read from JSON and stays 0 until setMessageId.
     */
    public MessageItem(String senderName, JSONObject item, int status, long sentTime) {
        if (item != null) {
            this.origin = item.optString("origin", "");
            // A missing "type" key becomes "unknown", and any unrecognised key also maps to
            // UNKNOWN, which parse sends to the base payload.
            setType(MessageType.fromKey(item.optString("type", "unknown")));
            // Runs after setType so that parse sees the type just read.
            this.payload = MessagePayload.parse(type, item.optJSONObject("payload"));
            this.senderName = senderName;
            this.status = status;
            this.sentTime = sentTime;
        }
    }

    protected MessageItem(Parcel in) {
        this.messageId = in.readLong();
        this.origin = in.readString();
        this.setType(MessageType.fromKey(in.readString()));
        this.payload = in.readParcelable(MessagePayload.class.getClassLoader());
        this.senderName = in.readString();
        this.status = in.readInt();
        this.sentTime = in.readLong();
    }

    public static final Parcelable.Creator<MessageItem> CREATOR = new Parcelable.Creator<MessageItem>() {
        @Override
        public MessageItem createFromParcel(Parcel source) {
            return new MessageItem(source);
        }

        @Override
        public MessageItem[] newArray(int size) {
            return new MessageItem[size];
        }
    };
}
