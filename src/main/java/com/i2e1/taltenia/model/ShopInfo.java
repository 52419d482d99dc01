/*
 * Models a shop listing: location, category, Wi-Fi details, flags and an extra JSON string. That
 * string is parsed into a Card holding owner, contact and operating-hours data. setExtra is the
 * only place that builds ownerInfo, and both the JSON and Parcel constructors go through it, so
 * the Card is rebuilt from extraJson instead of being parceled. The helper methods format
 * addresses, a marker map and per-day opening hours from this state. Where the shop lacks an owner
 * title or name, the owner-and-shop label falls back to the brand preferences in AppController.
 */
package com.i2e1.taltenia.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.taltenia.application.AppController;
import com.i2e1.taltenia.share.AppUtils;
import com.i2e1.taltenia.share.JsonUtils;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ShopInfo implements Parcelable {

    private int listingId;
    private String name, address,marketPlace,city, state, country,subCategory,category;
    private String password, wifiMacAddress, wifiSsid;
    private boolean isActive;
    private int type;
    private double latitude;
    private double longitude;
    /**
     * Derived from extraJson by setExtra and never written to a Parcel. It stays null until
     * setExtra runs.
     */
    private Card ownerInfo;
    /**
     * Stays 100 unless the JSON or a setter supplies another value.
     */
    private int offerContentType = 100;
    /**
     * Raw JSON text, kept so it can be parceled and parsed again; ownerInfo is its parsed form.
     */
    private String extraJson;

    public ShopInfo() {}

    public int getType() {
        return type;
    }

    public String getWifiMacAddress() {
        return wifiMacAddress;
    }

    public String getWifiSsid() {
        return wifiSsid;
    }

    public boolean isActive() {
        return isActive;
    }

    public void setActive(boolean isActive) {
        this.isActive = isActive;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public void setCategory(String category) {
        // Title-casing happens on every set, so getCategory returns the converted form, not the
        // input.
        this.category = AppUtils.toTitleCase(category);
    }

    public void setCity(String city) {
        this.city = city;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    /**
     * Always replaces ownerInfo with a new Card, even for null or empty input, so earlier owner
     * data is discarded. Keys map onto generic Card slots: owner_name to title, contactNumber to
     * subtitle, secondaryContactNumber to label, websiteLink to caption, facebookLink to header,
     * whatsappNumber to badge, instagramLink to footer, twitterLink to avatar URL, paytmNumber to
     * hint, upi to thumbnail URL, isAdmin to position, share_url to link URL, thumb to description
     * and cover to image URL.
     */
    public void setExtra(String extraJson) {
        this.extraJson = extraJson;
        this.ownerInfo = new Card();
        if(!TextUtils.isEmpty(this.extraJson))
        {
            // A JSONException from malformed text or a mistyped value is swallowed. The Card is
            // then left holding only the keys read before the failure.
            try {
                JSONObject jsonObject = new JSONObject(extraJson);
                if(JsonUtils.hasValue(jsonObject, "owner_name"))
                {
                    this.ownerInfo.setTitle(jsonObject.getString("owner_name"));
                }
                if(JsonUtils.hasValue(jsonObject, "contactNumber"))
                {
                    this.ownerInfo.setSubtitle(jsonObject.getString("contactNumber"));
                }
                if(JsonUtils.hasValue(jsonObject, "secondaryContactNumber"))
                {
                    this.ownerInfo.setLabel(jsonObject.getString("secondaryContactNumber"));
                }
                if(JsonUtils.hasValue(jsonObject, "websiteLink"))
                {
                    this.ownerInfo.setCaption(jsonObject.getString("websiteLink"));
                }
                if(JsonUtils.hasValue(jsonObject, "facebookLink"))
                {
                    this.ownerInfo.setHeader(jsonObject.getString("facebookLink"));
                }
                if(JsonUtils.hasValue(jsonObject, "whatsappNumber"))
                {
                    this.ownerInfo.setBadge(jsonObject.getString("whatsappNumber"));
                }
                if(JsonUtils.hasValue(jsonObject, "instagramLink"))
                {
                    this.ownerInfo.setFooter(jsonObject.getString("instagramLink"));
                }
                if(JsonUtils.hasValue(jsonObject, "twitterLink"))
                {
                    this.ownerInfo.setAvatarUrl(jsonObject.getString("twitterLink"));
                }
                if(JsonUtils.hasValue(jsonObject, "paytmNumber"))
                {
                    this.ownerInfo.setHint(jsonObject.getString("paytmNumber"));
                }
                if(JsonUtils.hasValue(jsonObject, "upi"))
                {
                    this.ownerInfo.setThumbnailUrl(jsonObject.getString("upi"));
                }
                if(JsonUtils.hasValue(jsonObject, "isAdmin"))
                {
                    this.ownerInfo.setPosition(jsonObject.getInt("isAdmin"));
                }
                if(JsonUtils.hasValue(jsonObject, "share_url"))
                {
                    this.ownerInfo.setLinkUrl(jsonObject.getString("share_url"));
                }
                if(JsonUtils.hasValue(jsonObject, "thumb"))
                {
                    this.ownerInfo.setDescription(jsonObject.getString("thumb"));
                }
                if(JsonUtils.hasValue(jsonObject, "cover"))
                {
                    this.ownerInfo.setImageUrl(jsonObject.getString("cover"));
                }
                // operating_hours holds the array as a JSON string, so it is parsed a second time.
                // An absent or empty value leaves the items unset, and getOperatingHours then
                // returns its defaults.
                if(!TextUtils.isEmpty(jsonObject.optString("operating_hours"))) {
                    this.ownerInfo.setItems(new JSONArray(jsonObject.getString("operating_hours")));
                }

            }
            catch (JSONException e) {
            }
        }
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public void setListingId(int listingId) {
        this.listingId = listingId;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public void setMarketPlace(String marketPlace) {
        this.marketPlace = marketPlace;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setOfferContentType(int offerContentType) {
        this.offerContentType = offerContentType;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setState(String state) {
        this.state = state;
    }

    public void setSubCategory(String subCategory) {
        this.subCategory = AppUtils.toTitleCase(subCategory);
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setWifiMacAddress(String wifiMacAddress) {
        this.wifiMacAddress = wifiMacAddress;
    }

    public void setWifiSsid(String wifiSsid) {
        this.wifiSsid = wifiSsid;
    }

    /**
     * Index order matters: getOperatingHours expects the entry at index i to carry DAY_NAMES[i] as
     * its day.
     */
    public static final String[] DAY_NAMES = {"Mon","Tue","Wed","Thu","Fri","Sat","Sun"};

    /**
     * Builds seven entries, Mon through Sun, each open from 10:00 to 20:00. They use the day,
     * isOpen, openingHour and closingHour shape that getOperatingHours reads. A JSONException
     * stops the loop, returning only the days built so far.
     */
    public static JSONArray createDefaultHours()
    {
        JSONArray opeartingHours = new JSONArray();
        String startTime = "10:00";
        String endTime = "20:00";
        for(int i=0;i<DAY_NAMES.length;i++)
        {
            try {
                JSONObject dayHours = new JSONObject();
                dayHours.put("day", DAY_NAMES[i]);
                dayHours.put("isOpen", true);
                dayHours.put("openingHour", startTime);
                dayHours.put("closingHour", endTime);
                opeartingHours.put(i, dayHours);
            } catch (JSONException e) {
                e.printStackTrace();
                break;
            }
        }
        return opeartingHours;
    }


    /**
     * Always yields "<owner>, <shop>", even when shop is null. Each half comes from the shop when
     * non-empty and from the brand preferences otherwise, and both halves are trimmed. For
     * example, title " Owner " and name "Corner Shop" give "Owner, Corner Shop".
     */
    public static String formatOwnerAndShopName(ShopInfo shop)
    {
        StringBuilder addressBuilder = new StringBuilder();
        // <owner title>, <shop name>, falling back to the app's defaults
        if(shop!=null && shop.ownerInfo!=null && !TextUtils.isEmpty(shop.ownerInfo.getTitle()))
        {
            addressBuilder.append(shop.ownerInfo.getTitle().trim());
        }
        else
        {
            addressBuilder.append(AppController.getBrandPrefs().getOwnerName().trim());
        }
        if(shop!=null && !TextUtils.isEmpty(shop.name))
        {
            addressBuilder.append(", ");
            addressBuilder.append(shop.name.trim());
        }
        else {
            addressBuilder.append(", ");
            addressBuilder.append(AppController.getBrandPrefs().getShopName().trim());
        }

        return addressBuilder.toString();
    }

    public String getAddress() {
        return address;
    }

    public String getCategory() {
        return category;
    }

    public String getCity() {
        return city;
    }

    public String getCountry() {
        return country;
    }

    /**
     * Joins marketPlace and city with ", " when both are set. With neither set it returns
     * getName(), which may be null. For example, "Sector 5" and "Pune" give "Sector 5, Pune", and
     * city "Pune" alone gives "Pune".
     */
    public String getFullLocation() {
        String p = "";
        if (!TextUtils.isEmpty(getMarketPlace())) {
            p+=getMarketPlace();
        }
        if (!TextUtils.isEmpty(getCity())) {
            if(!p.isEmpty())
                p+=", ";
            p+=getCity();
        }
        if(TextUtils.isEmpty(p))
            p = getName();
        return p;
    }

    public String getExtra()
    {
        return this.extraJson;
    }

    /**
     * Every value is a string. listingId is turned into text, and marker_name falls back to
     * wifiSsid when name is empty. category and subCategory become "" rather than being left out.
     */
    public HashMap<String, String> toMap()
    {
        HashMap<String, String> shop = new HashMap<>();
        shop.put("linq_id",""+listingId);
        shop.put("marker_name", !TextUtils.isEmpty(name) ? name : wifiSsid);
        if(!TextUtils.isEmpty(category))
        {
            shop.put("category",category);
        }
        else
        {
            shop.put("category","");
        }
        if(!TextUtils.isEmpty(subCategory))
        {
            shop.put("subCategory",subCategory);
        }
        else
        {
            shop.put("subCategory","");
        }
        return shop;
    }

    public double getLatitude() {
        return latitude;
    }

    public int getListingId() {
        return listingId;
    }

    public double getLongitude() {
        return longitude;
    }

    public Card getOwnerInfo() {
        return ownerInfo;
    }

    public String getMarketPlace() {
        return marketPlace;
    }

    public String getName() {
        return name;
    }

    public int getOfferContentType() {
        return offerContentType;
    }

    public String getPassword() {
        return password;
    }

    /**
     * City is added only after a market place, so a shop with just a city returns "", unlike
     * getFullLocation. "Sector 5" with "Pune" gives "Sector 5, Pune".
     */
    public String getShortAddress() {

        StringBuilder addressBuilder = new StringBuilder();
        if(!TextUtils.isEmpty(getMarketPlace()))
        {
            addressBuilder.append(getMarketPlace());
        }
        if(!TextUtils.isEmpty(getCity()) && addressBuilder.length() > 0)
        {
            addressBuilder.append(", ");
            addressBuilder.append(getCity());
        }
        return addressBuilder.toString();
    }

    public String getState() {
        return state;
    }

    public String getSubCategory() {
        return subCategory;
    }

    /**
     * Returns {status, opening, closing}, starting from "not_working", "09:30" and "18:30". The
     * entry at dayIndex replaces these only when its day equals DAY_NAMES[dayIndex], isOpen is
     * true and both hours are non-empty. For example,
     * {"day":"Wed","isOpen":true,"openingHour":"10:00","closingHour":"20:00"} at index 2 gives
     * {"working","10:00","20:00"}. Any other case, including a mismatched day name, keeps the
     * defaults.
     */
    public String[] getOperatingHours(int dayIndex) {
        String[] status = new String[3];
        status[0] = "not_working";
        status[1] = "09:30";
        status[2] = "18:30";
        try {
            if (this.ownerInfo != null && this.ownerInfo.getItems() != null && dayIndex < this.ownerInfo.getItems().length()) {
                JSONObject jsonObject = this.ownerInfo.getItems().getJSONObject(dayIndex);
                if (!TextUtils.isEmpty(jsonObject.optString("day")) && jsonObject.optString("day").equals(ShopInfo.DAY_NAMES[dayIndex])) {
                    if (!jsonObject.optBoolean("isOpen")) {
                        status[0] = "not_working";
                    } else {
                        String openingHour = jsonObject.optString("openingHour");
                        String closingHour = jsonObject.optString("closingHour");
                        if (!TextUtils.isEmpty(openingHour) && !TextUtils.isEmpty(closingHour)) {
                            status[0] = "working";
                            status[1] = openingHour;
                            status[2] = closingHour;
                        }
                    }
                }
            }
        }catch (JSONException e) {
            e.printStackTrace();
        }
        return status;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(wifiMacAddress);
        dest.writeString(wifiSsid);
        dest.writeInt(listingId);
        dest.writeDouble(latitude);
        dest.writeDouble(longitude);
        dest.writeString(name);
        dest.writeString(address);
        dest.writeString(marketPlace);
        dest.writeString(city);
        dest.writeString(state);
        dest.writeString(country);
        dest.writeString(category);
        dest.writeString(subCategory);
        dest.writeByte(isActive ? (byte) 1 : (byte) 0);
        dest.writeInt(type);
        dest.writeString(password);
        dest.writeString(getExtra());
        dest.writeInt(offerContentType);
    }

    /**
     * Every key is optional, but one try wraps them all. A value of the wrong type throws and
     * skips the keys after it, while earlier keys stay set. Latitude and longitude are applied
     * only as a pair.
     */
    public ShopInfo(JSONObject jsonObject)
    {
        try {
            if(jsonObject.has("wifi_mac_address"))
            {
                this.setWifiMacAddress(jsonObject.getString("wifi_mac_address"));
            }
            if(jsonObject.has("wifi_ssid"))
            {
                this.setWifiSsid(jsonObject.getString("wifi_ssid"));
            }
            if(jsonObject.has("listingId"))
            {
                this.setListingId(jsonObject.getInt("listingId"));
            }
            if(jsonObject.has("latitude") && jsonObject.has("longitude"))
            {
                double lat = jsonObject.getDouble("latitude");
                double lon = jsonObject.getDouble("longitude");
                this.setLatitude(lat);
                this.setLongitude(lon);
            }
            if(jsonObject.has("name"))
            {
                this.setName(jsonObject.getString("name"));
            }
            if(jsonObject.has("address"))
            {
                this.setAddress(jsonObject.getString("address"));
            }
            if(jsonObject.has("marketPlace"))
            {
                this.setMarketPlace(jsonObject.getString("marketPlace"));
            }
            if(jsonObject.has("city"))
            {
                this.setCity(jsonObject.getString("city"));
            }
            if(jsonObject.has("state"))
            {
                this.setState(jsonObject.getString("state"));
            }
            if(jsonObject.has("country"))
            {
                this.setCountry(jsonObject.getString("country"));
            }
            if(jsonObject.has("category"))
            {
                this.setCategory(jsonObject.getString("category"));
            }
            if(jsonObject.has("subCategory"))
            {
                this.setSubCategory(jsonObject.getString("subCategory"));
            }
            if(jsonObject.has("isActive"))
            {
                this.setActive(jsonObject.getBoolean("isActive"));
            }
            if(jsonObject.has("type"))
            {
                this.setType(jsonObject.getInt("type"));
            }
            if(jsonObject.has("password"))
            {
                this.setPassword(jsonObject.getString("password"));
            }
            // Routed through setExtra so ownerInfo gets built; when the key is absent, ownerInfo
            // stays null.
            if(jsonObject.has("extra"))
            {
                this.setExtra(jsonObject.getString("extra"));
            }
            if(jsonObject.has("offerContentType"))
            {
                this.setOfferContentType(jsonObject.getInt("offerContentType"));
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    protected ShopInfo(Parcel in) {
        wifiMacAddress = in.readString();
        wifiSsid = in.readString();
        listingId = in.readInt();
        latitude = in.readDouble();
        longitude = in.readDouble();
        name = in.readString();
        address = in.readString();
        marketPlace = in.readString();
        city = in.readString();
        state = in.readString();
        country = in.readString();
        // Read straight into the fields rather than through the title-casing setters, so the
        // values come back exactly as written.
        category = in.readString();
        subCategory = in.readString();
        isActive = in.readByte() != 0;
        type  = in.readInt();
        password = in.readString();
        // setExtra parses the string again and rebuilds ownerInfo, which the Parcel does not
        // carry.
        this.setExtra(in.readString());
        offerContentType = in.readInt();
    }

    public static final Creator<ShopInfo> CREATOR = new Creator<ShopInfo>() {
        @Override
        public ShopInfo createFromParcel(Parcel in) {
            return new ShopInfo(in);
        }

        @Override
        public ShopInfo[] newArray(int size) {
            return new ShopInfo[size];
        }
    };


}
