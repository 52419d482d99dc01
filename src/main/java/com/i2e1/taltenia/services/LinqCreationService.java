/*
 * A foreground service that, each time it starts, sends two API requests and then stops itself at
 * once. The first request creates the brand from BrandPrefs fields. The second updates the listing
 * from stored numbers, hours, address, social links and photos. The listing update does not wait
 * for the brand result, and both callbacks use AppController rather than the service, because
 * stopSelf runs right after both calls are made. Only a listing update that returns status 0
 * stores the listing id, loads the marker, marks onboarding done and starts
 * SyncBusinessPhotosService when local photos are pending.
 */
package com.i2e1.taltenia.services;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.IBinder;
import android.text.TextUtils;

import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.taltenia.application.AppController;
import com.i2e1.taltenia.model.BrandInfo;
import com.i2e1.taltenia.model.ShopInfo;
import com.i2e1.taltenia.share.BrandPrefs;
import com.i2e1.taltenia.share.Logger;
import com.i2e1.taltenia.share.WebRequestUtils;

import api.ApiCallback;
import api.request.CreateBrandRequest;
import api.request.UpdateListingRequest;
import account.BaseResponse;
import account.PositionResponse;
import account.ResponseParser;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Foreground service to finalize Linq (listing) creation by:
 * - sending listing details (brand info), then
 * - uploading Linq numbers, address, hours, social links, and photos,
 * - syncing marker and pending local photo uploads.
 */
public class LinqCreationService extends Service {
    /**
     * The ongoing notification that startForeground needs, on "channel_id_linq". Its deep link
     * intent has no NEW_TASK flag, and request code 1011 keeps it apart from the popup service's
     * 1012 PendingIntent.
     */
    private Notification buildNotification() {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "channel_id_linq");
        builder.setOngoing(true);
        builder.setSmallIcon(2131231476);
        builder.setColor(-14835214);
        builder.setContentTitle(getString(2131952366));
        builder.setChannelId("channel_id_linq");
        builder.setContentText(getString(2131952366));
        Intent notificationIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("deeplinq://taltenia.in/inappmsg"));
        PendingIntent pendingIntent = PendingIntent.getActivity(AppController.getInstance(), 1011, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        builder.setContentIntent(pendingIntent);
        return builder.build();
    }

    /**
     * Collects listing details from preferences and uploads via the API client.
     * On success, sets marker, marks onboarding complete, and starts photo sync if needed.
     */
    private void uploadLinqNumbers() {
        final BrandPrefs brandPrefs = BrandPrefs.getInstance(AppController.getInstance());
        UpdateListingRequest listingRequest = new UpdateListingRequest();
        try {
            // Build business hours and contact numbers
            JSONArray contactDetails = new JSONArray();
            // If no listing number is stored, the phone number from app preferences is used
            // instead.
            String phoneNumber = brandPrefs.getNumber();

            if (TextUtils.isEmpty(phoneNumber)) {
                phoneNumber = AppController.getAppPreferences().getPhoneNumber();
            }

            if (!TextUtils.isEmpty(phoneNumber)) {
                // A comma-separated value becomes one contact object per part, in order. For
                // example, "111,222" gives [{number:"111"},{number:"222"}]. Parts are not trimmed,
                // so "111, 222" keeps the leading space.
                String[] phoneNumbers = phoneNumber.split(",");

                for (int i = 0; i < phoneNumbers.length; i++) {
                    JSONObject contact = new JSONObject();
                    contact.put("number", phoneNumbers[i]);
                    contactDetails.put(i, contact);
                }
                // The hours entered on the working-hours screen (stored in BrandPrefs), else the
                // default hours.
                JSONArray hours = new JSONArray(brandPrefs.getOperatingHours());
                // Hours and contacts are set together, so when no phone number is found, neither
                // is sent. An empty stored hours array falls back to ShopInfo's default hours. A
                // stored hours string that is not a JSON array throws JSONException and ends the
                // whole upload.
                listingRequest.setBusinessDetails(hours.length() > 0 ? hours : ShopInfo.createDefaultHours(), contactDetails);
            }

            // Address block (requires lat/lng)
            if (brandPrefs.getLatitude() != 0 && brandPrefs.getLongitude() != 0) {
                // The address is sent only when both coordinates are non-zero; a zero in either
                // one counts as having no location.
                listingRequest.setAddress(
                        brandPrefs.getAddress(),
                        brandPrefs.getSublocality(),
                        brandPrefs.getCity(),
                        brandPrefs.getState(),
                        brandPrefs.getPincode(),
                        brandPrefs.getMarketPlace(),
                        brandPrefs.getLatitude(),
                        brandPrefs.getLongitude(),
                        brandPrefs.getAdditionalDetails(),
                        brandPrefs.getShopLandmark()
                );
            }

            // Flags + social links
            listingRequest.setSpecialDetails();

            // Missing social keys become empty strings through optString; WhatsApp comes from its
            // own preference, not from this object.
            JSONObject values = AppController.getBrandPrefs().getSocialMedia();

            listingRequest.setSocialLinks(
                    brandPrefs.getWhatsapp(),
                    values.optString("facebook", ""),
                    values.optString("twitter", ""),
                    values.optString("instagram", "")
            );

            // Photos
            listingRequest.setShopPhotos();
            listingRequest.setCoverPhotoFromShop();
            listingRequest.setProfilePhotoFromUser();
            // The callback is asynchronous and arrives after onStartCommand has already called
            // stopSelf, which is why it works only through AppController.
            AppController.getApiClient().updateListing(listingRequest, new ApiCallback.ResultListener() {

                @Override
                public void onSuccess(String response) {
                    BaseResponse baseResponse = ResponseParser.parse("CreateListingParam", response);
                    // Status 0 means success. The cast assumes that for the "CreateListingParam"
                    // key the parser returns a PositionResponse on success.
                    if (baseResponse.status == 0) {
                        PositionResponse positionResponse = (PositionResponse) baseResponse;
                        Logger.log("fatal", "Success : " + response);
                        // The returned listingId becomes the stored list id and drives the
                        // marker load. Onboarding is flagged complete only on this path.
                        AppController.getBrandPrefs().setListId(positionResponse.listingId);
                        // The marker is loaded for the new listing id right after it is stored.
                        WebRequestUtils.loadMarker(positionResponse.listingId);
                        // Mark onboarding as completed
                        AppController.getEventTracker().setFlag("AppOnBoarding", true);
                        if (AppController.getBrandPrefs().hasPendingLocalPhotos()) {
                            Intent serviceIntent = new Intent(AppController.getInstance(), SyncBusinessPhotosService.class);
                            // startForegroundService obliges SyncBusinessPhotosService to call
                            // startForeground soon after it starts.
                            ContextCompat.startForegroundService(AppController.getInstance(), serviceIntent);
                        }
                    } else {
                        Logger.log("fatal", "error : " + response);
                    }
                }

                @Override
                public void onError(BaseResponse error) {
                    Logger.log("fatal", "error : " + error);
                }
            });
        } catch (JSONException e) {
            // A JSONException while building the request ends the method before any network call;
            // it only prints the stack trace.
            e.printStackTrace();
        }
    }

    /**
     * Sends brand details (name, category, sub-category, etc.) to server.
     */
    private void sendListingDetails() {
        // Builds the brand request from BrandPrefs. The result is only logged, and nothing is
        // stored on success or failure.
        BrandPrefs prefs = AppController.getBrandPrefs();
        BrandInfo brandInfo = new BrandInfo();
        brandInfo.setBrandId(prefs.getBrandId());
        brandInfo.setBrandName(prefs.getBrandName());
        brandInfo.setOwnerName(prefs.getBrandOwnerName());
        brandInfo.setSubCategory(prefs.getSubCategory());
        brandInfo.setCategory(prefs.getBrandCategory());
        brandInfo.setProducts(prefs.getProducts());
        brandInfo.setFamousFor(prefs.getFamousFor());
        CreateBrandRequest listingRequest = new CreateBrandRequest(brandInfo);
        AppController.getApiClient().createBrand(listingRequest, new ApiCallback.ResultListener() {

            @Override
            public void onSuccess(String response) {
                Logger.logFatal("response : " + response);
            }

            @Override
            public void onError(BaseResponse error) {
                Logger.logFatal("onFailure " + error);
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Logger.logFatal("LinqCreationService.onDestroy");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Called first, before any work, so that a launch through startForegroundService meets the
        // requirement to call startForeground promptly.
        startForeground(10122, buildNotification());
        Logger.logFatal("LinqCreationService.onStartCommand");
        // The brand request is sent before the listing update, but the listing update does not
        // wait for its response.
        sendListingDetails();
        uploadLinqNumbers();
        // The service ends right after both requests are sent. With START_NOT_STICKY the system
        // does not recreate it if killed, so a lost run is not retried.
        stopSelf();
        return START_NOT_STICKY;
    }


    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Started service only; it does not support binding.
        return null;
    }
}
