/*
 * Builds query parameters for fetching a card of a given type, optionally with a language and the
 * location of the latest active listing. Call setLang before getParams and getUrl so that the
 * language reaches both.
 */
package api.request;

import android.text.TextUtils;

import com.taltenia.application.AppController;
import com.i2e1.taltenia.model.ShopInfo;
import com.i2e1.taltenia.share.AppUtils;
import com.i2e1.taltenia.share.UrlHelper;

import java.util.HashMap;

public class CardByTypeRequest {

    private String lang = "";
    private String type = "";

    public CardByTypeRequest(String type) {
        super();

        this.type = type;
    }

    public HashMap<String, String> getParams() {

        HashMap<String, String> hashMap = new HashMap<>();
        hashMap.put("mobile", AppController.getAppPreferences().getPhoneNumber());
        hashMap.put("appId", AppController.getAppPreferences().getUuid());
        hashMap.put("type", type);
        // lang starts as an empty string, so this key is left out unless setLang was given a
        // non-empty value.
        if (!TextUtils.isEmpty(lang)) hashMap.put("lang", lang);

        // With no latest active listing (null), latitude, longitude and listingId are all omitted.
        ShopInfo listing = AppUtils.getLatestActiveListing();
        if (listing != null) {
            hashMap.put("latitude", String.valueOf(listing.getLatitude()));
            hashMap.put("longitude", String.valueOf(listing.getLongitude()));
            hashMap.put("listingId", String.valueOf(listing.getListingId()));
        }

        return hashMap;
    }

    public String getUrl() {
        // The flag passed here is true when no language is set.
        return UrlHelper.appendParams("/api/LinqApi/GetCardByType", TextUtils.isEmpty(lang));
    }

    public void setLang(String lang) {
        this.lang = lang;
    }

}
