/*
 * Media asset record that can be built from a JSON object, rebuilt from a Parcel, or created blank
 * with a given subfield and content type. When a JSON key is missing the field keeps its default:
 * id -1, url empty, subfield 2, content type 0. writeToParcel and the Parcel constructor must
 * handle the same six values in the same order, with attributes sent as a JSON string. toAssetJson
 * emits only the id.
 */
package com.i2e1.taltenia.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.i2e1.taltenia.share.AppUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class Asset implements Parcelable {
    public long assetId = -1;
    public String url = "";
    public JSONObject attributes = new JSONObject();
    public int subFieldId = 2;
    public int contentType = 0;
    public long addedTime = 0;

    public Asset() {}

    /**
     * Adds or replaces the caption key in attributes; a JSONException is only logged.
     */
    public void addCaption(String text) {
        try {
            attributes.put("caption", text);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public JSONObject toAssetJson() {
        JSONObject asset = new JSONObject();
        try {
            asset.put("asset_id", assetId);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return asset;
    }

    protected Asset(Parcel in) {
        assetId = in.readLong();
        url = in.readString();
        try {
            // A string that fails to parse leaves the initial empty JSONObject in place, so
            // unparceling still completes.
            attributes = new JSONObject(in.readString());
        } catch (JSONException e) {
            // keep the empty attributes
        }
        subFieldId = in.readInt();
        contentType = in.readInt();
        addedTime = in.readLong();
    }

    public Asset(int subFieldId, int contentType) {
        this.subFieldId = subFieldId;
        this.contentType = contentType;
    }

    public Asset(JSONObject asset) {
        this.assetId = asset.optLong("asset_id", -1);
        this.url = asset.optString("url", "");
        try {
            // optString returns the value's text form, so either a nested object or a JSON string
            // parses; a missing key parses as an empty object.
            this.attributes = new JSONObject(asset.optString("attributes", "{}"));
        } catch (JSONException e) {
            // keep the empty attributes
        }
        this.subFieldId = asset.optInt("sub_field_id", 2);
        this.contentType = asset.optInt("content_type", 0);
        this.addedTime = AppUtils.parseIsoDateTimeMillis(asset.optString("addedTime", ""));
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(assetId);
        dest.writeString(url);
        dest.writeString(attributes.toString());
        dest.writeInt(subFieldId);
        dest.writeInt(contentType);
        dest.writeLong(addedTime);

    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<Asset> CREATOR = new Creator<Asset>() {
        @Override
        public Asset createFromParcel(Parcel in) {
            return new Asset(in);
        }

        @Override
        public Asset[] newArray(int size) {
            return new Asset[size];
        }
    };
}
