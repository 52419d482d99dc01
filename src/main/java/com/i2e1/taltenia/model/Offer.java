package com.i2e1.taltenia.model;

import android.text.TextUtils;

import com.i2e1.taltenia.share.JsonUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Offer {
    public int contentType;                 //content type, 100 by default
    public String url;                      //url
    public boolean expired;                 //true if the offer has expired
    public ArrayList<Attribute> attributes; //a collection of attributes for this offer
    public ArrayList<DateRange> advanceConfigs;

    /**
     * A null object leaves contentType 100, not expired, and empty lists.
     */
    public Offer(JSONObject jsonObject) {
        contentType = 100;
        expired = false;
        attributes = new ArrayList<>();
        advanceConfigs = new ArrayList<>();
        if (jsonObject != null) {
            try {
                // A listing without an offer has no content type: it keeps the 100 set above.
                if (JsonUtils.hasValue(jsonObject, "contentType")) contentType = JsonUtils.optInt(jsonObject, "contentType");
                boolean isRenderable = JsonUtils.optBoolean(jsonObject, "isRenderable", false);
                String text = JsonUtils.optString(jsonObject, "text");
                url = JsonUtils.optString(jsonObject, "url");
                expired = JsonUtils.optBoolean(jsonObject, "isExpired", false);

                //parse advance config data
                this.advanceConfigs = new ArrayList<>();
                // optJSONArray gives null when "offerAdvanceConfigs" is absent, so the
                // attributes below are still parsed.
                JSONArray advanceData = jsonObject.optJSONArray("offerAdvanceConfigs");
                if (advanceData != null) {
                    for (int x = 0; x < advanceData.length(); x++) {
                        advanceConfigs.add(new DateRange(advanceData.getJSONObject(x)));
                    }
                }

                //attributes
                JSONArray attrsArray = jsonObject.getJSONArray("attributes");
                if (attrsArray != null) {
                    for(int j=0;j<attrsArray.length();j++) {
                        JSONObject attr = attrsArray.getJSONObject(j);
                        String type = attr.optString("type");
                        // optString gives "" for a missing type, so such entries are skipped.
                        if(type != null && !TextUtils.isEmpty(type)) {
                            // An entry with a type but no "data" throws and stops the parsing of
                            // any later attributes.
                            JSONObject data = attr.getJSONObject("data");
                            Discount discount = new Discount(data);
                            attributes.add(new Attribute(type,discount));
                        }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
}
