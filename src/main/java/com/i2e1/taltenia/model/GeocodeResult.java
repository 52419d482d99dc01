/*
 * Builds a geocoded place from one JSON result object and a fallback coordinate. fromJson copies
 * the coordinates from geometry.location when present, then the formatted address, then each
 * address component's name into the field its first recognised type selects, with administrative
 * area and sublocality levels 1 to 5 held at list indexes 0 to 4. The coordinate, address and
 * component stages each sit in their own try block, so a failure in one leaves its fields at their
 * defaults while the others still run. getStreetAddress derives a street line by cutting the
 * formatted address at the city name.
 */
package com.i2e1.taltenia.model;

import android.text.TextUtils;

import com.google.android.gms.maps.model.LatLng;
import com.i2e1.taltenia.share.JsonUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class GeocodeResult {

    public double latitude = 0;
    public double longitude = 0;
    public String formattedAddress = "";
    public String city = "";
    public String country = "";
    public String postalCode = "";
    /**
     * fromJson fills both lists with five null slots before setting levels by index; on an
     * instance made directly they are empty, and unset levels stay null.
     */
    public ArrayList<String> subLocalities = new ArrayList<>(5);
    public ArrayList<String> adminAreas = new ArrayList<>(5);

    /**
     * Returns empty unless both city and formattedAddress are non-empty and the address contains
     * the city. Example: "12 Main St, Springfield, IL" with city "Springfield" is cut before the
     * last "Springfield" to "12 Main St," and then loses the trailing comma, giving "12 Main St".
     */
    public String getStreetAddress() {
        String address = "";
        if (!TextUtils.isEmpty(city)) {
            if (!TextUtils.isEmpty(formattedAddress)) {
                if (formattedAddress.contains(city)) {
                    address = formattedAddress.substring(0,
                            formattedAddress.lastIndexOf(city)).trim();
                }
                // Only one trailing comma is removed, and no trim follows it.
                if (address.endsWith(",")) {
                    address = address.substring(0, address.length() - 1);
                }
            }
        }
        return address;
    }

    public static GeocodeResult fromJson(JSONObject object, LatLng latLng) {
        GeocodeResult result = new GeocodeResult();
        // The given latLng is the fallback and must not be null; the geometry block below replaces
        // it only when a location object is present.
        result.latitude = latLng.latitude;
        result.longitude = latLng.longitude;
        try {
            // A missing geometry key throws and is caught, keeping the fallback; if location has
            // lat but not lng, latitude is replaced and longitude keeps the fallback.
            JSONObject geoObject = object.getJSONObject("geometry");
            if (geoObject.has("location")) {
                result.latitude = geoObject.getJSONObject("location").getDouble("lat");
                result.longitude = geoObject.getJSONObject("location").getDouble("lng");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        result.adminAreas.add(null);
        result.adminAreas.add(null);
        result.adminAreas.add(null);
        result.adminAreas.add(null);
        result.adminAreas.add(null);

        result.subLocalities.add(null);
        result.subLocalities.add(null);
        result.subLocalities.add(null);
        result.subLocalities.add(null);
        result.subLocalities.add(null);
        try {
            result.formattedAddress = JsonUtils.optString(object, "formatted_address");
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            // A missing address_components key throws here and leaves city, country, postal code
            // and both lists at their defaults; an exception inside the loop stops it, keeping
            // whatever earlier components already set.
            JSONArray components = object.getJSONArray("address_components");
            if (components != null) {
                int count = components.length();
                for (int i = 0; i < count; i++) {
                    JSONObject component = components.getJSONObject(i);
                    String text = "";
                    // long_name wins over short_name; a component with neither contributes an
                    // empty string.
                    if (component.has("long_name")) {
                        text = component.getString("long_name");
                    } else if (component.has("short_name")) {
                        text = component.getString("short_name");
                    }

                    if (component.has("types")) {
                        JSONArray types = component.getJSONArray("types");
                        if (types != null) {
                            int typeCount = types.length();
                            // The first type in the component's list that matches one of the cases
                            // decides the field and ends the scan; for types ["locality",
                            // "political"] the text becomes the city. Unrecognised types are
                            // skipped, and a later component matching the same case overwrites the
                            // earlier value.
                            for (int j = 0; j < typeCount; j++) {
                                String type = types.getString(j);
                                if ("country".equals(type)) {
                                    result.country = text;
                                    break;
                                } else if ("administrative_area_level_1".equals(type)) {
                                    result.adminAreas.set(0, text);
                                    break;
                                } else if ("administrative_area_level_2".equals(type)) {
                                    result.adminAreas.set(1, text);
                                    break;
                                } else if ("administrative_area_level_3".equals(type)) {
                                    result.adminAreas.set(2, text);
                                    break;
                                } else if ("administrative_area_level_4".equals(type)) {
                                    result.adminAreas.set(3, text);
                                    break;
                                } else if ("administrative_area_level_5".equals(type)) {
                                    result.adminAreas.set(4, text);
                                    break;
                                } else if ("locality".equals(type)) {
                                    result.city = text;
                                    break;
                                } else if ("sublocality_level_1".equals(type)) {
                                    result.subLocalities.set(0, text);
                                    break;
                                } else if ("sublocality_level_2".equals(type)) {
                                    result.subLocalities.set(1, text);
                                    break;
                                } else if ("sublocality_level_3".equals(type)) {
                                    result.subLocalities.set(2, text);
                                    break;
                                } else if ("sublocality_level_4".equals(type)) {
                                    result.subLocalities.set(3, text);
                                    break;
                                } else if ("sublocality_level_5".equals(type)) {
                                    result.subLocalities.set(4, text);
                                    break;
                                } else if ("postal_code".equals(type)) {
                                    result.postalCode = text;
                                    break;
                                }
                            }
                        }
                    }

                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }
}
