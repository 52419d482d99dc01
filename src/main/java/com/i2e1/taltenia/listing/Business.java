/*
 * Holds a listing's business details: names, sub-categories, contact numbers and weekly operating
 * hours. readFromJson fills them from JSON. The ...OrDefault getters, getDisplayName and
 * getSubCategoryText swap in values from AppController.getBrandPrefs() when a field is empty.
 * getHoursForDay turns the hours JSON into a {status, opening, closing} array of the shape
 * resolveOpenStatus takes to decide open or closed against the device clock.
 */
package com.i2e1.taltenia.listing;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.taltenia.application.AppController;
import com.i2e1.taltenia.model.ServiceCategory;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Business implements Parcelable {
  private String businessName = "";
  private String ownerName = "";
  private ArrayList<ServiceCategory> subCategories = new ArrayList<>();
  private String tempSubcat = "";
  private String gstNumber = "";
  private String establishYear = "";
  private String whatsapp = "";
  private String famousFor = "";
  private ArrayList<String> phoneNumbers = new ArrayList<>();
  private JSONArray operatingHours = new JSONArray();
  /**
   * Index 0 is Monday. getHoursForDay requires each operatingHours entry's "day" to equal the name
   * at the same index.
   */
  public static final String[] DAY_NAMES = {"Mon", "Tue", "Wed", "Thu", "Fri", "Sat", "Sun"};

  public Business() {
    // Default constructor
  }

  protected Business(Parcel in) {
    businessName = in.readString();
    ownerName = in.readString();
    subCategories = in.createTypedArrayList(ServiceCategory.CREATOR);
    tempSubcat = in.readString();
    gstNumber = in.readString();
    establishYear = in.readString();
    whatsapp = in.readString();
    famousFor = in.readString();
    phoneNumbers = in.createStringArrayList();

    // operatingHours travels as its JSON text. If that text fails to parse, an empty array is
    // used, so later lookups fall back to the default hours.
    try {
      operatingHours = new JSONArray(in.readString());
    } catch (JSONException e) {
      e.printStackTrace();
      operatingHours = new JSONArray();
    }
  }

  public static final Creator<Business> CREATOR = new Creator<Business>() {
    @Override
    public Business createFromParcel(Parcel in) {
      return new Business(in);
    }

    @Override
    public Business[] newArray(int size) {
      return new Business[size];
    }
  };

  public String getBusinessName() { return businessName; }

  public String getOwnerName() { return ownerName; }

  /**
   * The business name shown for the listing, or the registry default when it is empty.
   */
  public String getName() { return getBusinessNameOrDefault(); }

  /**
   * Expects at least three elements, with the opening and closing times at indexes 1 and 2 as
   * zero-padded 24-hour "HH:mm" strings, because times are ordered by string comparison; index 0
   * is ignored. Returns {status, opening, closing}. If either time is empty the status is
   * "closed", and equal times give "open". When opening comes before closing, the window is
   * inclusive at both ends. Otherwise the window spans midnight: for 22:00 to 02:00, 23:30 is
   * "open" and 10:00 is "closed", and both ends count as closed.
   */
  public static String[] resolveOpenStatus(String[] operatingDayHours) {
    Calendar calendar = Calendar.getInstance();
    int hourOfDay = calendar.get(Calendar.HOUR_OF_DAY);
    int minute = calendar.get(Calendar.MINUTE);
    // zero-padded so it compares correctly with "HH:mm" strings
    String currentTime = String.format(Locale.US, "%02d:%02d", hourOfDay, minute);
    String[] finalTimeAndStatus = new String[]{"closed",operatingDayHours[1], operatingDayHours[2]};

    String openingTime = operatingDayHours[1];
    String closeTime = operatingDayHours[2];

    if ((TextUtils.isEmpty(openingTime)) || (TextUtils.isEmpty(closeTime))){
      finalTimeAndStatus[0] = "closed";
    } else if (openingTime.equals(closeTime)) {
      finalTimeAndStatus[0] = "open";
    } else if (openingTime.compareTo(closeTime) < 0) {
      if ((currentTime.compareTo(openingTime) >= 0) && (currentTime.compareTo(closeTime) <= 0)) {
        finalTimeAndStatus[0] = "open";
      } else {
        finalTimeAndStatus[0] = "closed";
      }
    } else if (openingTime.compareTo(closeTime) > 0) {
      if ((currentTime.compareTo(openingTime) <= 0) && (currentTime.compareTo(closeTime) >= 0)) {
        finalTimeAndStatus[0] = "closed";
      } else {
        finalTimeAndStatus[0] = "open";
      }
    } else {
      finalTimeAndStatus[0] = "closed";
    }

    return finalTimeAndStatus;
  }

  public String getFamousFor() {
    return famousFor;
  }


  /**
   * The result always has the form "owner, business", separator included. Each part is trimmed and
   * replaced by its brand default when empty. An empty owner with business "Corner Store" gives
   * the default owner name followed by ", Corner Store".
   */
  public String getDisplayName() {

    StringBuilder sb = new StringBuilder();

    if(!TextUtils.isEmpty(ownerName))
      sb.append(ownerName.trim());
    else
      sb.append(AppController.getBrandPrefs().getDefaultOwnerName().trim());

    if(!TextUtils.isEmpty(businessName)) {
      sb.append(", ");
      sb.append(businessName.trim());
    } else {
      sb.append(", ");
      sb.append(AppController.getBrandPrefs().getDefaultBusinessName().trim());
    }

    return sb.toString();
  }

  /**
   * Each ...OrDefault getter tests for emptiness before trimming. A whitespace-only value
   * therefore returns "" rather than the default.
   */
  public String getBusinessNameOrDefault(){
    if(!TextUtils.isEmpty(businessName))
      return businessName.trim();
    else
      return AppController.getBrandPrefs().getDefaultBusinessName().trim();
  }

  public String getFamousForOrDefault(){
    if(!TextUtils.isEmpty(famousFor))
      return famousFor.trim();
    else
      return AppController.getBrandPrefs().getDefaultFamousFor().trim();
  }

  public String getOwnerNameOrDefault(){
    if(!TextUtils.isEmpty(ownerName))
      return ownerName.trim();
    else
      return AppController.getBrandPrefs().getDefaultOwnerName().trim();
  }

  public String getTempSubcatOrDefault(){
    if(!TextUtils.isEmpty(tempSubcat))
      return tempSubcat.trim();
    else
      return AppController.getBrandPrefs().getDefaultTempSubcat().trim();
  }

  /**
   * tempSubcat, or its brand default, wins outright. Only when both are empty are the sub-category
   * names joined with ", ", as in "Bakery, Cafe". With no sub-categories, the "subCategory" values
   * of the brand default array are joined instead, and a JSONException there keeps the names
   * appended so far.
   */
  public String getSubCategoryText(){

    StringBuilder sb = new StringBuilder();

    String tempSubCat = getTempSubcatOrDefault();
    sb.append(tempSubCat);

    if((TextUtils.isEmpty(sb))){
      if(subCategories.size() > 0){
        for(int i = 0; i < subCategories.size(); i++){
          if(i >= 1){
            sb.append(", ");
          }
          sb.append(subCategories.get(i).subCategory);
        }
      } else {
        try {
          JSONArray defaultJsonArray = AppController.getBrandPrefs().getDefaultSubCategories();
          for(int i = 0; i < defaultJsonArray.length(); i++){
            if(i >= 1){
              sb.append(", ");
            }

            sb.append(defaultJsonArray.getJSONObject(i).getString("subCategory"));
          }
        } catch (JSONException e) {
          e.printStackTrace();
        }
      }
    }
    return sb.toString();
  }

  /**
   * Returns the first sub-category with a non-empty img, or "" when there is none.
   */
  public String getFirstSubCategoryImage(){
    if(subCategories != null){
      for (ServiceCategory sc:subCategories) {
        if(!TextUtils.isEmpty(sc.img)){
          return sc.img;
        }
      }
    }
    return "";
  }

  public String getWhatsapp() { return whatsapp; }

  /**
   * Emptiness is checked without trimming, so whitespace-only names count as present.
   */
  public boolean hasNameAndOwner() {
    boolean nameEmpty = TextUtils.isEmpty(businessName);
    boolean ownerEmpty = TextUtils.isEmpty(ownerName);
    return !nameEmpty && !ownerEmpty;
  }

  /**
   * dayIndex runs from 0 (Mon) to 6 (Sun). The method starts from {"not_working", "09:30",
   * "18:30"} and returns it unchanged when the entry is missing, is not a JSON object, or has a
   * "day" that doesn't match DAY_NAMES. "working" is set only when isOpen is true and both hours
   * are non-empty. An open day without hours still comes back as not working, with the default
   * times.
   */
  public String[] getHoursForDay(int dayIndex) {
    String[] defaultDayHours = new String[]{"not_working","09:30", "18:30"};

    try {
      if ((operatingHours != null) && (dayIndex < operatingHours.length())) {
        JSONObject dayJson = operatingHours.getJSONObject(dayIndex);
        if (!(TextUtils.isEmpty(dayJson.optString("day"))) && (dayJson.optString("day")).equals(DAY_NAMES[dayIndex])) {
          if (!(dayJson.optBoolean("isOpen"))) {
            defaultDayHours[0] = "not_working";
          } else {
            String openingHour = dayJson.optString("openingHour");
            String closingHour = dayJson.optString("closingHour");

            if ((!TextUtils.isEmpty(openingHour)) && (!TextUtils.isEmpty(closingHour))) {
              defaultDayHours[0] = "working";
              defaultDayHours[1] = openingHour;
              defaultDayHours[2] = closingHour;
            }
          }
        }
      }
    } catch (JSONException e) {
      e.printStackTrace();
    }

    return defaultDayHours;
  }

  /**
   * A null json changes nothing. Strings are overwritten, and absent keys become "".
   * Sub-categories and phone numbers are appended to the existing lists, skipping entries that
   * throw JSONException and phone entries with an empty "number". operatingHours is replaced only
   * when the key holds an array.
   */
  public void readFromJson(JSONObject json) {
    if (json != null) {
      businessName = json.optString("businessName", "");
      ownerName = json.optString("businessOwnerName", "");
      JSONArray subCatArray = json.optJSONArray("shopSubCat");
      if(subCatArray != null){
        for(int i = 0; i < subCatArray.length(); i++){
          try{
            ServiceCategory sc = new ServiceCategory(subCatArray.getJSONObject(i));
            subCategories.add(sc);
          } catch(JSONException ex){

          }
        }
      }
      tempSubcat = json.optString("tempSubcat", "");
      gstNumber = json.optString("gstNumber", "");
      establishYear = json.optString("establishYear", "");
      whatsapp = json.optString("whatsapp", "");
      famousFor = json.optString("famousFor", "");

      JSONArray numsArr = json.optJSONArray("phoneNumbers");
      if(numsArr != null){
        for(int i = 0; i < numsArr.length(); i++){
          try{
            JSONObject numJson = numsArr.getJSONObject(i);
            String number = numJson.optString("number","");
            if(!TextUtils.isEmpty(number)){
              phoneNumbers.add(number);
            }
          } catch(JSONException ex){

          }
        }
      }
      JSONArray hoursArray = json.optJSONArray("operatingHours");
      if (hoursArray != null)
        operatingHours = hoursArray;
    }
  }

  @Override
  public int describeContents() {
    return 0;
  }

  /**
   * Written in the order the Parcel constructor reads. operatingHours goes as its JSON text.
   */
  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeString(businessName);
    dest.writeString(ownerName);
    dest.writeTypedList(subCategories);
    dest.writeString(tempSubcat);
    dest.writeString(gstNumber);
    dest.writeString(establishYear);
    dest.writeString(whatsapp);
    dest.writeString(famousFor);
    dest.writeStringList(phoneNumbers);
    dest.writeString(operatingHours.toString());
  }
}
