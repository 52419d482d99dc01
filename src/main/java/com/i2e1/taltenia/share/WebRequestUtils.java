/*
 * Wraps the app's backend calls made through AppController's API client, and saves what they
 * return. Most methods build a request object, send it asynchronously, and parse the reply with
 * ResponseParser under a parser key such as "GetConfigParam". A status of 0 counts as success. On
 * success the method writes the data to preferences, LocalDataStore or a cache helper, usually
 * with the current time, and then tells an optional ResponseCallback. That callback gets a tag
 * string rather than data. The static userPrefs field and the AppController singletons are the
 * only shared state. syncCardEvents runs its steps in a fixed order: upload pending card events,
 * delete the uploaded ones locally, then reload the board.
 */
package com.i2e1.taltenia.share;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.i2e1.taltenia.R;
import com.i2e1.taltenia.activities.CouponRedeemActivity;
import com.taltenia.application.AppController;
import com.i2e1.taltenia.cards.model.ActionType;
import com.i2e1.taltenia.cards.model.BoardCard;
import com.i2e1.taltenia.cards.model.CouponRedeemAction;
import com.i2e1.taltenia.cards.model.GreetingTemplates;
import com.i2e1.taltenia.events.ErrorStub;
import com.i2e1.taltenia.events.FooterStub;
import com.i2e1.taltenia.events.TimerStub;

import app.database.LocalDataStore;

import api.ApiCallback;
import api.request.CardByTypeRequest;
import api.request.CardEventRequest;
import api.request.ClaimRewardRequest;
import api.request.DeleteAccountRequest;
import api.request.GetAllCategoriesRequest;
import api.request.GetBrandRequest;
import api.request.GetConfigRequest;
import api.request.GetMarkerByIdRequest;
import api.request.GetNewBoardsRequest;
import api.request.GetPaidUserDataRequest;
import api.request.GetReferralCardsRequest;
import api.request.RedirectUrlRequest;
import api.request.RegisterFeedbackRequest;
import api.request.SharedListRequest;
import api.request.ShortenUrlRequest;
import api.request.StartTrackingRequest;
import api.request.UpdateUserProfileRequest;

import account.BaseResponse;
import account.BusinessListResponse;
import account.DetailResponse;
import account.JsonResponse;
import account.ListParser;
import account.ResponseParser;
import account.ResultParser;
import account.SingleItemResponse;
import account.TextResponse;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.UUID;

import okhttp3.ResponseBody;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Download from server
 */

public class WebRequestUtils {

    /**
     * Makes sure a UUID is stored, then sends a profile update. On status 0 it records the current
     * user name as the last one sent and posts a TimerStub on the default EventBus. Any other
     * status, and any error, is only logged.
     */
    public static void updateUserProfile(final Context context){
        // A new random UUID is generated only when the stored one is null or empty. An existing id
        // is never replaced, and it is written before the request is built.
        if(TextUtils.isEmpty(userPrefs.getUuid())) {
            String uuid = UUID.randomUUID().toString();
            userPrefs.setUuid(uuid);
        }

        Logger.logFatal("WebRequestUtils updateUserProfile requested");

        // All three constructor arguments are empty strings here. updateFcmId sends the same
        // request type with the FCM id as the third argument.
        UpdateUserProfileRequest request = new UpdateUserProfileRequest("", "", "");
        AppController.getApiClient().updateUserProfile(request, new ApiCallback.ResultListener() {
            @Override
            public void onSuccess(String response) {
                BaseResponse baseResponse = ResponseParser.parse("UpdateUserParam", response);
                if (baseResponse.status == 0) {
                    Logger.logFatal("WebRequestUtils updateUserProfile successful");
                    // Copies the name held in preferences at reply time, not at request time, so a
                    // name changed while the call was in flight is the one recorded.
                    userPrefs.setProfileLastUpdatedName(userPrefs.getUserName());
                    EventBus.getDefault().post(new TimerStub());
                }
            }

            @Override
            public void onError(BaseResponse result) {
                Logger.logFatal("WebRequestUtils updateUserProfile failure "+result);
            }
        });
    }

    /**
     * Callback for fetchRedirectUrlWithProgress. onSuccess receives the URL to use, and onFailure
     * carries no detail.
     */
    public interface UrlCallback{
        void onSuccess(String url);
        void onFailure();
    }

    /**
     * Despite the parameter name, every method in this class passes a tag to both methods, not a
     * URL. The tag is usually the parser key, for example "GetBrandParam", and callers can use it
     * to tell which request finished.
     */
    public interface ResponseCallback {
        void onSuccess(String url);
        void onFailure(String message);
    }

    /**
     * Captured once, when this class is first initialized. Later calls to
     * AppController.getAppPreferences() are not seen through this field, while several methods
     * below call that getter directly.
     */
    private static AppPreferences userPrefs = AppController.getAppPreferences();

    /**
     * Copies the response body into the file; returns false on I/O errors.
     */
    private static boolean writeResponseToFile(ResponseBody body, final File file) {
        // Both stream references start as null so the finally block can tell which streams were
        // actually opened.
        InputStream inputStream = null;
        OutputStream outputStream = null;

        try {
            // Copies in chunks of at most 4096 bytes. A 10,000-byte body needs at least three
            // reads (4096, 4096, 1808), and more if the stream returns fewer bytes per read.
            byte[] fileReader = new byte[4096];

            body.contentLength();

            inputStream = body.byteStream();
            outputStream = new FileOutputStream(file);

            while (true) {
                int read = inputStream.read(fileReader);

                // read returns -1 only at end of stream. Zero or a positive count means keep
                // copying.
                if (read == -1) {
                    break;
                }

                // Writes only the count just read, because the last chunk, and any short read,
                // fills only part of the buffer.
                outputStream.write(fileReader, 0, read);
            }

            // The flush happens before success is logged and true is returned, so buffered bytes
            // reach the file first.
            outputStream.flush();
            Logger.logFatal("File Downloaded at : "+file.getPath());
            return true;
        } catch (IOException e) {
            // A failure during the copy returns false. Any bytes already written stay in the file.
            return false;
        } finally {
            // Both streams are closed whether the copy succeeded or failed. Each is closed only if
            // it was opened.
            try {
                if (inputStream != null) {
                    inputStream.close();
                }

                if (outputStream != null) {
                    outputStream.close();
                }
            } catch (IOException e) {
                // A return inside finally replaces the try block's result. A close failure
                // therefore yields false even after a full copy.
                return false;
            }
        }
    }

    /**
     * Claims a reward by id. The reply counts as success only when status is 0 and the parsed
     * object is a TextResponse. If that response's title is "coupon", the method also opens
     * CouponRedeemActivity with the reward details. Both outcomes report the tag
     * "GetDynamicBoardParam" to the callback.
     */
    public static void claimReward(final Context context, final int rewardId, final ResponseCallback callback) {

        ClaimRewardRequest request = new ClaimRewardRequest(rewardId);
        AppController.getApiClient().claimReward(request, new ApiCallback.ResultListener() {
            @Override
            public void onSuccess(final String response) {
                BaseResponse res = ResponseParser.parse("ClaimRewardParam", response);
                // The instanceof test guards the cast below. A status-0 reply of any other
                // response type takes the failure branch.
                if (res.status == 0 && res instanceof TextResponse) {
                    TextResponse textResponse = (TextResponse) res;
                    if("coupon".equals(textResponse.title)) {
                        // Builds the action from the claimed id plus the reply's title and
                        // subtitle. The subtitle becomes the coupon value, and the title is always
                        // "coupon" at this point.
                        CouponRedeemAction couponRedeemAction = new CouponRedeemAction();
                        couponRedeemAction.id = rewardId;
                        couponRedeemAction.type = textResponse.title;
                        couponRedeemAction.value = textResponse.subtitle;

                        Intent intent = new Intent(AppController.getInstance(), CouponRedeemActivity.class);
                        // putExtra with a custom object only compiles if CouponRedeemAction is
                        // Serializable or Parcelable. It is stored under the key "action_data".
                        intent.putExtra("action_data", couponRedeemAction);
                        context.startActivity(intent);
                    }
                    // Runs for every successful TextResponse, whether or not a coupon screen was
                    // opened.
                    if(callback != null) {
                        callback.onSuccess("GetDynamicBoardParam");
                    }
                } else {
                    Logger.log("fatal", "error : "+response);
                    if(callback != null) {
                        callback.onFailure("GetDynamicBoardParam");
                    }
                }
            }

            @Override
            public void onError(BaseResponse result) {
                Logger.log("fatal", "error : " + result);
                if (callback != null) {
                    callback.onFailure("GetDynamicBoardParam");
                }
            }
        });
    }

    /**
     * Downloads the file at the given url and writes it to the given file.
     */
    public static void downloadFile(String url, final File file) {

        // Retrofit runs the callback asynchronously, so this method returns before any bytes are
        // written. The outcome is only logged, and callers have no way to learn whether the file
        // was written.
        AppController.getApiClient().downloadFile(url, new Callback<ResponseBody>() {
            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                Logger.logFatal("File download was some failure ");
            }

            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                // Requires both a 2xx status and a non-null body before writing. Other statuses
                // and network failures only log.
                if (response.isSuccessful() && response.body() != null) {
                    boolean writtenToDisk = writeResponseToFile(response.body(), file);
                    Logger.log("File download was a success? ", String.valueOf(writtenToDisk));
                } else {
                    Logger.logFatal("File download some failure ");
                }
            }
        });
    }

    /**
     * Uploads locally recorded card events, if there are any, and then reloads the board of the
     * given type. The result of that board load is passed straight to the caller. If the upload
     * fails, the board is not reloaded.
     */
    public static void syncCardEvents(final int boardType, final ResponseCallback callback) {
        // The no-argument CardEventRequest fills its own payload. Its size decides whether
        // anything needs uploading.
        final CardEventRequest request = new CardEventRequest();
        // With nothing to upload, it skips the sync call and goes straight to loading the board.
        if(request.size() <= 0) {
            loadDynamicBoard(boardType, new ResponseCallback() {
                @Override
                public void onSuccess(String tag) {
                    if(callback != null) {
                        callback.onSuccess(tag);
                    }
                }

                @Override
                public void onFailure(String tag) {
                    if(callback != null) {
                        callback.onFailure(tag);
                    }
                }
            });
        }else{
            AppController.getApiClient().syncCardEvents(request, new ApiCallback.ResultListener() {
                @Override
                public void onSuccess(String response) {
                    BaseResponse baseResponse = ResponseParser.parse("CardSyncEventsParam", response);
                    if (baseResponse.status == 0) {
                        // Reads the ids from the payload that was actually sent. Only those events
                        // are deleted, and events recorded after the request was built stay
                        // queued.
                        JSONArray payload = request.getPayload();
                        ArrayList<Long> ids = new ArrayList<>();
                        for(int i=0; i<payload.length(); i++) {
                            // If an element lacks a readable clientCardId, only that id is
                            // skipped. That event stays in local storage.
                            try {
                                ids.add(payload.getJSONObject(i).getLong("clientCardId"));
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                        // Local deletion happens before the board is reloaded, and only after the
                        // server accepted the upload.
                        LocalDataStore.getInstance(AppController.getInstance()).deleteCardEvents(ids, true);
                        loadDynamicBoard(boardType, new ResponseCallback() {
                            @Override
                            public void onSuccess(String tag) {
                                if(callback != null) {
                                    callback.onSuccess(tag);
                                }
                            }

                            @Override
                            public void onFailure(String tag) {
                                if(callback != null) {
                                    callback.onFailure(tag);
                                }
                            }
                        });
                    } else {
                        // On a non-zero status the events stay stored locally, so a later call
                        // sends them again. The caller gets "CardSyncEventsParam" and no board
                        // reload.
                        Logger.logFatal("syncEventsToServer failed "+baseResponse);
                        if(callback != null) {
                            callback.onFailure("CardSyncEventsParam");
                        }
                    }
                }

                @Override
                public void onError(BaseResponse result) {
                    // sync failed
                    Logger.logFatal("syncEventsToServer failed "+result);
                    if(callback != null) {
                        callback.onFailure("CardSyncEventsParam");
                    }
                }
            });
        }
    }

    /**
     * Same as fetchRedirectUrlWithProgress with the loading dialog turned on.
     */
    public static void fetchRedirectUrl(Context context, String url, String title, UrlCallback callback){
        fetchRedirectUrlWithProgress(context, url, title, callback, true);
    }

    /**
     * Asks the server to resolve a URL and hands the result to callback. A null or empty url fails
     * at once, with no dialog and no request. On any 2xx reply the callback succeeds, either with
     * the "url" field from the JSON body or with the original url. Non-2xx replies and network
     * failures call onFailure.
     */
    public static void fetchRedirectUrlWithProgress(final Context context, final String url, String title, final UrlCallback callback, boolean showLoader) {
        if(!TextUtils.isEmpty(url)) {
            AlertDialog loader = null;
            if(showLoader){
                // The dialog uses the TransparentDialog style and the progress_dialog layout. The
                // title goes into progressText only when it is non-empty, so otherwise the
                // layout's own text stays.
                AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.TransparentDialog);
                View view = LayoutInflater.from(context).inflate(R.layout.progress_dialog, null);
                if(!TextUtils.isEmpty(title)) {
                    TextView progressTextView = view.findViewById(R.id.progressText);
                    progressTextView.setText(title);
                }
                builder.setView(view);
                // The dialog cannot be cancelled by the user. It is closed only by the dismiss
                // calls in the response branches.
                builder.setCancelable(false);
                builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialogInterface) {

                    }
                });
                // Exceptions from create or show are swallowed, and the request still goes ahead.
                // The later dismiss checks test isShowing, so a dialog that never appeared is left
                // alone.
                try {
                    loader = builder.create();
                    loader.show();
                } catch (Exception e) {

                }
            }
            // The loader variable is reassigned above, so it is copied into a final local that the
            // anonymous callback can capture.
            final AlertDialog dialog = loader;
            RedirectUrlRequest request = new RedirectUrlRequest(url);
            AppController.getApiClient().getRedirectUrl(request, new Callback<String>() {
                @Override
                public void onFailure(Call<String> call, Throwable t) {
                    try {
                        // Each dismissal is wrapped in a try block and checks for null and
                        // isShowing first, so a closed or missing dialog does not stop the
                        // callback from running.
                        if(context != null && dialog != null && dialog.isShowing()) {
                            dialog.dismiss();
                        }
                    } catch (Exception e) {

                    }

                    Logger.logFatal("responseString " + t.getMessage());
                    if (callback != null) {
                        callback.onFailure();
                    }
                }

                @Override
                public void onResponse(Call<String> call, Response<String> response) {
                    if (response.isSuccessful()) {
                        try {
                            if(context != null && dialog != null && dialog.isShowing()) {
                                dialog.dismiss();
                            }
                        } catch (Exception e) {

                        }

                        // Starts from the requested URL and replaces it only when the body is JSON
                        // with a non-empty "url". For example, the body {"url":"B"} for the
                        // request "A" yields "B". An empty body, non-JSON text, or a missing "url"
                        // key yields "A". A missing key makes getString throw JSONException, which
                        // is caught below.
                        String plainUrl = url;
                        String responseString = (response.body());
                        Logger.logFatal("responseString " + responseString);
                        if(!TextUtils.isEmpty(responseString)) {

                            try {
                                JSONObject jsonObject = new JSONObject(responseString);
                                if (!TextUtils.isEmpty(jsonObject.getString("url"))) {
                                    plainUrl = jsonObject.getString("url");
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }

                        if (callback != null) {
                            callback.onSuccess(plainUrl);
                        }
                    } else {
                        // The dialog is dismissed here too, so every branch closes it before the
                        // callback runs.
                        try {
                            if(context != null && dialog != null && dialog.isShowing()) {
                                dialog.dismiss();
                            }
                        } catch (Exception e) {

                        }
                        ResponseBody errorBody = response.errorBody();
                        String jsonError = null;
                        if (errorBody != null) {
                            try {
                                // The error body and status code are only logged. onFailure
                                // receives none of this detail.
                                jsonError = new String(errorBody.bytes()) + " Server Status Code: " + response.code();
                                Logger.logFatal("responseString " + jsonError);
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                        if (callback != null) {
                            callback.onFailure();
                        }
                    }
                }
            });
        }else{
            // The empty-URL case fails without contacting the server.
            if (callback != null) {
                callback.onFailure();
            }
        }
    }

    /**
     * Fetches the cards of one type and saves the raw response under that type. It then records
     * the fetch time together with the language and type.
     */
    public static void loadBoardCardsByType(final String type, final ResponseCallback callback) {
        CardByTypeRequest request = new CardByTypeRequest(type);
        // The language is read before the call is sent, so the stored info is keyed by the
        // language in use when the request went out, even if it changes before the reply arrives.
        final String key = AppController.getAppPreferences().getSelectedLanguage();
        AppController.getApiClient().getBoardCardByType(request, new ApiCallback.ResultListener() {
            @Override
            public void onSuccess(String response) {
                BaseResponse res = ResponseParser.parse("GetBoardCardByTypeParam", response);
                // Success needs both status 0 and a ListParser result. Any other parsed type
                // counts as failure.
                if (res.status == 0 && res instanceof ListParser) {
                    CardTypeHelper.saveCardType(type, response);
                    AppController.getAppPreferences().setBoardCardTypeInfo(Calendar.getInstance().getTimeInMillis(), key, type);
                    if (callback != null) {
                        callback.onSuccess("GetBoardCardByTypeParam");
                    }
                } else {
                    Logger.log("fatal", "error : " + response);
                    if (callback != null) {
                        callback.onFailure("GetBoardCardByTypeParam");
                    }
                }
            }

            @Override
            public void onError(BaseResponse result) {
                Logger.log("fatal", "error : " + result);
                if (callback != null) {
                    callback.onFailure("GetBoardCardByTypeParam");
                }
            }
        });
    }

    /**
     * Loads the board of the given type and caches its cards.
     */
    private static void loadDynamicBoard(final int boardType, final ResponseCallback callback) {

        // Loads a board by numeric type and caches the parsed dataArray rather than the raw reply.
        // Used only by syncCardEvents.
        GetNewBoardsRequest request = new GetNewBoardsRequest(boardType);
        // The language key is captured at request time, as in loadBoardCardsByType.
        final String key = AppController.getAppPreferences().getSelectedLanguage();
        AppController.getApiClient().getDynamicBoard(request, new ApiCallback.ResultListener() {
            @Override
            public void onSuccess(String response) {
                BaseResponse res = ResponseParser.parse("GetDynamicBoardParam", response);
                if (res.status == 0 && res instanceof ListParser) {
                    // A single timestamp is passed to both saveCards and setBoardContentInfo, so
                    // the cached cards and the preference record carry the same time.
                    long nextChecked = Calendar.getInstance().getTimeInMillis();
                    CardTypeHelper.saveCards(boardType, ((ListParser) res).dataArray,
                            nextChecked);
                    AppController.getAppPreferences().setBoardContentInfo(nextChecked, key, boardType);
                    if (callback != null) {
                        callback.onSuccess("GetDynamicBoardParam");
                    }
                } else {
                    Logger.log("fatal", "error : " + response);
                    if (callback != null) {
                        callback.onFailure("GetDynamicBoardParam");
                    }
                }
            }

            @Override
            public void onError(BaseResponse result) {
                Logger.log("fatal", "error : " + result);
                if (callback != null) {
                    callback.onFailure("GetDynamicBoardParam");
                }
            }
        });
    }

    /**
     * Fetches all categories, with no callback. The raw response is saved and the update time
     * stamped only if ParseTask's listener reports status 0. Network errors are only logged.
     */
    public static void loadCategories() {
        GetAllCategoriesRequest request = new GetAllCategoriesRequest();
        AppController.getApiClient().getCategories(request, new ApiCallback.ResultListener() {
            @Override
            public void onSuccess(final String response) {

                // response is final so the listener can save the raw string after parsing
                // finishes, instead of a re-serialized object.
                ResponseParser.ParseTask parseTask = new ResponseParser.ParseTask("GetCategoryParam", response, new ResponseParser.ResponseListener() {
                    @Override
                    public void onResponse(BaseResponse result) {
                        if (result.status == 0) {
                            CategoryStore.saveCategoryJson(response);
                            // Writes through the userPrefs field captured when the class loaded,
                            // not through a fresh AppController.getAppPreferences() call.
                            userPrefs.setCategoryUpdateTime(Calendar.getInstance().getTimeInMillis());
                        }
                    }
                });
                parseTask.execute();
            }

            @Override
            public void onError(BaseResponse result) {
                Logger.logFatal("error code " + result);
            }
        });
    }

    /**
     * Fetches the app config and stores it in brand preferences. Status 0 reports success even
     * when the payload is null; in that case the stored config and its update time are left
     * unchanged.
     */
    public static void loadConfig(final ResponseCallback callback) {
        GetConfigRequest request = new GetConfigRequest();
        AppController.getApiClient().getConfig(request, new ApiCallback.ResultListener() {

            @Override
            public void onSuccess(String response) {

                BaseResponse res = ResponseParser.parse("GetConfigParam", response);
                if (res.status == 0) {
                    // The cast is unchecked, so this relies on the parser returning a JsonResponse
                    // for this key whenever status is 0.
                    JsonResponse result = (JsonResponse) res;
                    if(result.payload != null) {
                        AppController.getBrandPrefs().setConfig(result.payload);
                        AppController.getBrandPrefs().setConfigUpdateTime(Calendar.getInstance().getTimeInMillis());
                    }
                    if (callback != null) {
                        callback.onSuccess("GetConfigParam");
                    }
                } else {
                    Logger.log("fatal", "error : " + response);
                    if (callback != null) {
                        callback.onFailure("GetConfigParam");
                    }
                }
            }

            @Override
            public void onError(BaseResponse result) {
                Logger.log("fatal", "error : " + result);
                if (callback != null) {
                    callback.onFailure("GetConfigParam");
                }
            }
        });
    }


    /**
     * Loads the brand details for the user's phone number and stores them.
     */
    public static void loadBrand(final ResponseCallback callback) {
        // The phone number is read from userPrefs when the request is built, not when the reply
        // arrives.
        GetBrandRequest request = new GetBrandRequest(userPrefs.getPhoneNumber());
        AppController.getApiClient().getBrand(request, new ApiCallback.ResultListener() {

            @Override
            public void onSuccess(String response) {
                BaseResponse res = ResponseParser.parse("GetBrandParam", response);
                if (res.status == 0) {
                    // As with loadConfig, a status-0 reply must parse to a DetailResponse, because
                    // the cast is unchecked.
                    DetailResponse result = (DetailResponse) res;
                    AppController.getBrandPrefs().setBrandDetails(result.details);
                    AppController.getBrandPrefs().setBrandUpdateTime(Calendar.getInstance().getTimeInMillis());
                    // After storing the details, it reads the owner name from brand preferences
                    // and sets it as the analytics user property "OwnerName".
                    HashMap<String, String> userProps = new HashMap<>();
                    userProps.put("OwnerName", AppController.getBrandPrefs().getOwnerName());
                    Analytics.getInstance(AppController.getInstance()).setUserProperties(userProps);
                    if (callback != null) {
                        callback.onSuccess("GetBrandParam");
                    }
                } else {
                    Logger.log("fatal", "error : " + response);
                    if (callback != null) {
                        callback.onFailure("GetBrandParam");
                    }
                }
            }

            @Override
            public void onError(BaseResponse result) {
                Logger.log("fatal", "error : " + result);
                if (callback != null) {
                    callback.onFailure("GetBrandParam");
                }
            }
        });
    }

    /**
     * Uses the same endpoint and success test as loadBoardCardsByType, with the fixed
     * daily-thoughts type. The response goes into DailyGreetings' cache and gets a separate
     * timestamp, not into CardTypeHelper.
     */
    public static void loadDailyThoughtsCarousel(final ResponseCallback callback){
        CardByTypeRequest request = new CardByTypeRequest(ActionType.DAILY_THOUGHTS_CAROUSEL.getValue());
        final String key = AppController.getAppPreferences().getSelectedLanguage();
        AppController.getApiClient().getBoardCardByType(request, new ApiCallback.ResultListener() {
            @Override
            public void onSuccess(String response) {
                BaseResponse res = ResponseParser.parse("GetBoardCardByTypeParam", response);
                if (res.status == 0 && res instanceof ListParser) {
                    DailyGreetings.saveCachedJson(response);
                    AppController.getAppPreferences().setDailyGreetingSavedInfo(Calendar.getInstance().getTimeInMillis(), key);
                    if (callback != null) {
                        callback.onSuccess("GetBoardCardByTypeParam");
                    }
                } else {
                    Logger.log("fatal", "error : " + response);
                    if (callback != null) {
                        callback.onFailure("GetBoardCardByTypeParam");
                    }
                }
            }

            @Override
            public void onError(BaseResponse result) {
                Logger.log("fatal", "error : " + result);
                if (callback != null) {
                    callback.onFailure("GetBoardCardByTypeParam");
                }
            }
        });
    }

    /**
     * Fetches and saves a marker, with no callback.
     */
    public static void loadMarker(int markerId) {
        loadMarkerById(markerId, null);
    }

    /**
     * Fetches one marker by id. It is saved as active only if it has a non-empty address and a
     * positive listing id. A status-0 reply reports success even when the marker was not saved.
     */
    public static void loadMarkerById(int markerId, final ResponseCallback callback) {
        GetMarkerByIdRequest request = new GetMarkerByIdRequest(markerId);
        AppController.getApiClient().getMarkerById(request, new ApiCallback.ResultListener() {
            @Override
            public void onSuccess(String response) {
                BaseResponse res = ResponseParser.parse("GetMarkerByIdParam", response);
                if (res.status == 0) {
                    SingleItemResponse result = (SingleItemResponse) res;
                    // For example, a marker with an address but listing id 0 is neither marked
                    // active nor saved, yet the callback still receives onSuccess.
                    if(!TextUtils.isEmpty(result.item.getAddress()) && result.item.getListingId() > 0){
                        result.item.setActive(true);
                        LocalDataStore.getInstance(AppController.getInstance()).saveMarker(result.item);
                    }

                    if (callback != null) {
                        callback.onSuccess("GetMarkerByIdParam");
                    }

                } else {
                    if (callback != null) {
                        callback.onFailure("GetMarkerByIdParam");
                    }
                }
            }

            @Override
            public void onError(BaseResponse result) {
                if (callback != null) {
                    callback.onFailure("GetMarkerByIdParam");
                }
                Logger.log("fatal", "error : " + result);
            }
        });
    }


    /**
     * On status 0 this stores the full raw reply as premium details and stamps the time. It then
     * pushes the premium profile to analytics and posts an ErrorStub event, in that order, before
     * the callback runs.
     */
    public static void loadPaidUserData(final ResponseCallback callback){
        GetPaidUserDataRequest request = new GetPaidUserDataRequest();
        AppController.getApiClient().getPaidUserData(request, new ApiCallback.ResultListener() {
            @Override
            public void onSuccess(String response) {
                BaseResponse res = ResponseParser.parse("GetPaidUserDataParam", response);
                if (res.status == 0) {
                    AppController.getAppPreferences().setPremiumDetails(response);
                    AppController.getAppPreferences().setPremiumDetailsUpdated(Calendar.getInstance().getTimeInMillis());
                    Analytics.getInstance(AppController.getInstance()).pushPremiumProfile();
                    EventBus.getDefault().post(new ErrorStub());
                    if (callback != null) {
                        callback.onSuccess("GetPaidUserDataParam");
                    }
                } else {
                    Logger.log("fatal", "error : " + response);
                    if (callback != null) {
                        callback.onFailure("GetPaidUserDataParam");
                    }
                }
            }

            @Override
            public void onError(BaseResponse result) {
                Logger.log("fatal", "error : " + result);
                if (callback != null) {
                    callback.onFailure("GetPaidUserDataParam");
                }
            }
        });
    }

    /**
     * Saves the referral content when status is 0 and the result is a ResultParser. Both outcomes
     * report the tag "GetDynamicBoardParam".
     */
    public static void loadReferralCards(final ResponseCallback callback) {
        GetReferralCardsRequest request = new GetReferralCardsRequest();
        AppController.getAppPreferences().getSelectedLanguage();
        AppController.getApiClient().getReferralCards(request, new ApiCallback.ResultListener() {
            @Override
            public void onSuccess(String response) {
                BaseResponse res = ResponseParser.parse("GetReferralCardsParam", response);
                if (res.status == 0 && res instanceof ResultParser) {
                    ReferEarnStorage.saveContent(response);
                    if (callback != null) {
                        callback.onSuccess("GetDynamicBoardParam");
                    }
                } else {
                    Logger.log("fatal", "error : " + response);
                    if (callback != null) {
                        callback.onFailure("GetDynamicBoardParam");
                    }
                }
            }

            @Override
            public void onError(BaseResponse result) {
                Logger.log("fatal", "error : " + result);
                if (callback != null) {
                    callback.onFailure("GetDynamicBoardParam");
                }
            }
        });
    }


    /**
     * Fetches the onboarding cards for an explicit language instead of the selected one, then
     * saves and stamps them under that language. When the reply holds exactly one group, it starts
     * background downloads of up to six template images into the cache directory. FooterStub is
     * posted only on success.
     */
    public static void loadOnboardingCarousel(final String lang, final ResponseCallback callback) {
        final String type = ActionType.SHARE_ONBOARDING.getValue();
        CardByTypeRequest request = new CardByTypeRequest(type);
        request.setLang(lang);
        AppController.getApiClient().getBoardCardByType(request, new ApiCallback.ResultListener() {
            @Override
            public void onSuccess(String response) {
                BaseResponse res = ResponseParser.parse("GetBoardCardByTypeParam", response);
                if (res.status == 0 && res instanceof ListParser) {
                    CardTypeHelper.saveCardType(type, response);
                    AppController.getAppPreferences().setBoardCardTypeInfo(Calendar.getInstance().getTimeInMillis(), lang, type);
                    ListParser listParser = (ListParser) res;
                    // With zero groups, or more than one, no images are downloaded, but the cards
                    // are still saved and success is still reported.
                    if (listParser.groups.size() == 1) {
                        // Both casts are unchecked, so the single group must be a BoardCard whose
                        // data is GreetingTemplates.
                        BoardCard boardCard = (BoardCard) listParser.groups.get(0);
                        GreetingTemplates greetingTemplates = (GreetingTemplates) boardCard.getData();
                        // Only the two greeting images are optional, and each is skipped when its
                        // URL is empty. The other four are downloaded unconditionally.
                        if (!greetingTemplates.greeting1Url.isEmpty()) {
                            File greeting1File = new File(AppController.getInstance().getCacheDir(), "onboarding_greeting_1.jpg");
                            downloadFile( greetingTemplates.greeting1Url, greeting1File);
                        }
                        if (!greetingTemplates.greeting2Url.isEmpty()) {
                            File greeting2File = new File(AppController.getInstance().getCacheDir(), "onboarding_greeting_2.jpg");
                            downloadFile(greetingTemplates.greeting2Url, greeting2File);
                        }

                        // The file names are fixed, so each successful load overwrites the
                        // previous images of the same name.
                        File thankFile = new File(AppController.getInstance().getCacheDir(), "onboarding_thank_you.jpg");
                        downloadFile( greetingTemplates.thankYouUrl, thankFile);
                        File congratsFile = new File(AppController.getInstance().getCacheDir(), "onboarding_congratulations.jpg");
                        downloadFile( greetingTemplates.congratulationsUrl, congratsFile);
                        File annFile = new File(AppController.getInstance().getCacheDir(), "onboarding_anniversary.jpg");
                        downloadFile( greetingTemplates.anniversaryUrl, annFile);
                        File bDayFile = new File(AppController.getInstance().getCacheDir(), "onboarding_birthday.jpg");
                        downloadFile( greetingTemplates.birthdayUrl, bDayFile);
                    }
                    // downloadFile only starts asynchronous requests, so the callback and the
                    // FooterStub post can run before any image exists on disk.
                    if (callback != null) {
                        callback.onSuccess("GetBoardCardByTypeParam");
                    }
                    EventBus.getDefault().post(new FooterStub());
                } else {
                    Logger.log("fatal", "error : " + response);
                    if (callback != null) {
                        callback.onFailure("GetBoardCardByTypeParam");
                    }
                }
            }

            @Override
            public void onError(BaseResponse result) {
                Logger.log("fatal", "error : " + result);
                if (callback != null) {
                    callback.onFailure("GetBoardCardByTypeParam");
                }
            }
        });
    }


    /**
     * Fetches the shared business list, saves it as markers in LocalDataStore, and stamps the
     * update time through userPrefs.
     */
    public static void loadSharedList(final ResponseCallback callback) {
        SharedListRequest request = new SharedListRequest();
        AppController.getApiClient().getSharedList(request, new ApiCallback.ResultListener() {
            @Override
            public void onSuccess(String response) {
                BaseResponse res = ResponseParser.parse("GetSharedListParam", response);
                if (res.status == 0) {
                    // A status-0 reply must parse to a BusinessListResponse, because the cast is
                    // unchecked.
                    BusinessListResponse result = (BusinessListResponse) res;
                    LocalDataStore.getInstance(AppController.getInstance()).saveMarkers(result.businesses);
                    userPrefs.setSharedMarkerUpdateTime(Calendar.getInstance().getTimeInMillis());
                    if (callback != null) {
                        callback.onSuccess("GetSharedListParam");
                    }
                } else {
                    Logger.log("fatal", "error : " + response);
                    if (callback != null) {
                        callback.onFailure("GetSharedListParam");
                    }
                }
            }

            @Override
            public void onError(BaseResponse result) {
                Logger.log("fatal", "error : " + result);
                if (callback != null) {
                    callback.onFailure("GetSharedListParam");
                }
            }
        });
    }

    /**
     * Same flow as loadDailyThoughtsCarousel, using the festival carousel type. The response goes
     * to FestivalGreetings, and the timestamp is keyed by the language selected when the request
     * was sent.
     */
    public static void loadFestivalCarousel(final ResponseCallback callback){
        final String type = ActionType.SHARE_FESTIVAL_LINQ_CAROUSEL.getValue();
        CardByTypeRequest request = new CardByTypeRequest(type);
        final String key = AppController.getAppPreferences().getSelectedLanguage();
        AppController.getApiClient().getBoardCardByType(request, new ApiCallback.ResultListener() {
            @Override
            public void onSuccess(String response) {
                BaseResponse res = ResponseParser.parse("GetBoardCardByTypeParam", response);
                if (res.status == 0 && res instanceof ListParser) {
                    FestivalGreetings.saveTodayGreetingJson(response);
                    AppController.getAppPreferences().setTodayFestivalGreetingSavedInfo(Calendar.getInstance().getTimeInMillis(), key);
                    if (callback != null) {
                        callback.onSuccess("GetBoardCardByTypeParam");
                    }
                } else {
                    Logger.log("fatal", "error : " + response);
                    if (callback != null) {
                        callback.onFailure("GetBoardCardByTypeParam");
                    }
                }
            }

            @Override
            public void onError(BaseResponse result) {
                Logger.log("fatal", "error : " + result);
                if (callback != null) {
                    callback.onFailure("GetBoardCardByTypeParam");
                }
            }
        });
    }

    /**
     * Sends the phone number, device id and URL, and only reports the status back. Nothing is
     * stored locally.
     */
    public static void notifyShortenUrl(String phoneNumber, String deviceId, String url, final ResponseCallback callback) {
        ShortenUrlRequest request = new ShortenUrlRequest(phoneNumber, deviceId, url);
        AppController.getApiClient().notifyShortenUrl(request, new ApiCallback.ResultListener() {
            @Override
            public void onSuccess(String response) {
                BaseResponse res = ResponseParser.parse("NotifyShortenUrlParam", response);
                if (res.status == 0) {
                    if (callback != null) {
                        callback.onSuccess("NotifyShortenUrlParam");
                    }
                } else {
                    Logger.log("fatal", "error : " + response);
                    if (callback != null) {
                        callback.onFailure("NotifyShortenUrlParam");
                    }
                }
            }

            @Override
            public void onError(BaseResponse result) {
                Logger.log("fatal", "error : " + result);
                if (callback != null) {
                    callback.onFailure("NotifyShortenUrlParam");
                }
            }
        });
    }

    /**
     * Sends the FCM id as a profile update. The fcmIdUpdated flag changes only when the phone is
     * verified: true on status 0, false on a network error. A non-zero status leaves it unchanged.
     */
    public static void updateFcmId(final Context context, String fcmId) {
        UpdateUserProfileRequest request = new UpdateUserProfileRequest("", "", fcmId);
        AppController.getApiClient().updateUserProfile(request, new ApiCallback.ResultListener() {
            @Override
            public void onSuccess(String response) {
                BaseResponse baseResponse = ResponseParser.parse("UpdateUserParam", response);
                if (baseResponse.status == 0) {
                    // As in updateUserProfile, a successful update also records the current user
                    // name as the last one sent.
                    userPrefs.setProfileLastUpdatedName(userPrefs.getUserName());
                    Logger.log("FCM ID Update",response);
                    if(userPrefs.isPhoneVerified()) {
                        userPrefs.setFcmIdUpdated(true);
                    }
                }
            }

            @Override
            public void onError(BaseResponse error) {
                Logger.log("FCM ID Update error", error.toString());
                // For an unverified phone an error leaves the flag untouched, so it keeps whatever
                // value it had before.
                if(userPrefs.isPhoneVerified()) {
                    userPrefs.setFcmIdUpdated(false);
                }
            }
        });
    }

    /**
     * Sends a RegisterFeedbackRequest built from the arguments. The caller's listener gets the raw
     * reply, with no parsing, logging or null check here.
     */
    public static void sendUserListRequest(String boardType, String boardName, ArrayList<String> boardUrls, ApiCallback.ResultListener resultListener){
        RegisterFeedbackRequest request = new RegisterFeedbackRequest(boardType, boardName,boardUrls);
        AppController.getApiClient().registerFeedback(request, resultListener);
    }

    /**
     * Asks the server to delete the account and reports the status. This method clears no local
     * data or preferences.
     */
    public static void deleteAccount(final ResponseCallback callback){
        DeleteAccountRequest request = new DeleteAccountRequest();
        AppController.getApiClient().deleteAccount(request, new ApiCallback.ResultListener() {
            @Override
            public void onSuccess(String response) {
                BaseResponse res = ResponseParser.parse("DeleteAccountParam", response);
                if (res.status == 0) {
                    if (callback != null) {
                        callback.onSuccess("DeleteAccountParam");
                    }
                } else {
                    Logger.log("fatal", "error : " + response);
                    if (callback != null) {
                        callback.onFailure("DeleteAccountParam");
                    }
                }
            }

            @Override
            public void onError(BaseResponse result) {
                Logger.log("fatal", "error : " + result);
                if (callback != null) {
                    callback.onFailure("DeleteAccountParam");
                }
            }
        });
    }

    /**
     * Starts tracking on the server and reports the status under "StartTrackingV2Param". Nothing
     * is stored locally.
     */
    public static void startTrackingV2(final ResponseCallback callback){
        StartTrackingRequest request = new StartTrackingRequest();
        AppController.getApiClient().startTracking(request, new ApiCallback.ResultListener() {
            @Override
            public void onSuccess(String response) {
                BaseResponse res = ResponseParser.parse("StartTrackingV2Param", response);
                if (res.status == 0) {
                    if (callback != null) {
                        callback.onSuccess("StartTrackingV2Param");
                    }
                } else {
                    Logger.log("fatal", "error : " + response);
                    if (callback != null) {
                        callback.onFailure("StartTrackingV2Param");
                    }
                }
            }

            @Override
            public void onError(BaseResponse result) {
                Logger.log("fatal", "error : " + result);
                if (callback != null) {
                    callback.onFailure("StartTrackingV2Param");
                }
            }
        });
    }
}
