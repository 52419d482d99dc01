/*
 * Syncs one listing by sending two network requests at the same time: one for the listing details
 * and one for its assets. It posts a CountHolder event on the default EventBus once both replies
 * have been parsed and stored. Each success reply is handed to the app thread pool for parsing and
 * storage. The pool task then reports to the shared listingListener with a tag string that says
 * which request finished. The listener keeps two flags on the instance and posts only when both
 * are set, so the replies may arrive in either order. A failure is only logged, and it leaves its
 * flag unset.
 */
package com.i2e1.taltenia.repository;

import com.taltenia.application.AppController;
import com.i2e1.taltenia.events.CountHolder;
import com.i2e1.taltenia.share.Logger;
import com.i2e1.taltenia.share.ListingUtils;
import com.i2e1.taltenia.share.WebRequestUtils;

import api.ApiCallback;
import account.AttributeListResponse;
import account.BaseResponse;
import account.ListingDetails;
import account.ResponseParser;
import api.request.GetListingRequest;
import api.request.LinqAssetsRequest;

import app.database.LocalDataStore;

import org.greenrobot.eventbus.EventBus;

public class ListingSync {

    private int listingId = -1;
    /**
     * Only listingListener sets these flags and nothing clears them. On a reused instance whose
     * flags are already both true, every later success posts the event again.
     */
    private boolean listingFetched = false;
    private boolean assetsFetched = false;

    public ListingSync(int listingId) {
        this.listingId = listingId;
    }

    /**
     * Asks for the listing's assets and stores the parsed attribute list under the listing id. On
     * success and on failure alike, the callback gets the tag "GetAssetsParam", which lets the
     * shared listener tell this request from the listing request.
     */
    private void fetchAssets(int listingId, final WebRequestUtils.ResponseCallback callback) {
        LinqAssetsRequest assetsRequest = new LinqAssetsRequest(listingId);
        // All eight sub-field switches are turned on before the request is sent.
        assetsRequest.subField1 = true;
        assetsRequest.subField2 = true;
        assetsRequest.subField3 = true;
        assetsRequest.subField4 = true;
        assetsRequest.subField5 = true;
        assetsRequest.subField6 = true;
        assetsRequest.subField7 = true;
        assetsRequest.subField8 = true;
        AppController.getApiClient().getAssets(assetsRequest, new ApiCallback.ResultListener() {
            @Override
            public void onSuccess(String data) {
                // Parsing and the database write run on the app thread pool, not on the thread
                // that delivered the reply.
                AppController.getThreadPool().submit(() -> {
                    BaseResponse response = ResponseParser.parse("GetAssetsParam", data);
                    // Status 0 counts as success. The cast below relies on the parser returning an
                    // AttributeListResponse for this tag.
                    if (response.status == 0) {
                        Logger.log("fatal", "success : " + data);
                        AttributeListResponse assetsResponse = (AttributeListResponse) response;
                        LocalDataStore store = LocalDataStore.getInstance(AppController.getInstance());
                        store.saveAssets(listingId, assetsResponse.attributes);
                        if (callback != null) {
                            callback.onSuccess("GetAssetsParam");
                        }
                    } else {
                        Logger.log("fatal", "error : " + data);
                        if (callback != null) {
                            callback.onFailure("GetAssetsParam");
                        }
                    }
                });
            }

            @Override
            public void onError(BaseResponse response) {
                // A transport-level error reports failure straight away on the delivering thread,
                // without going through the pool.
                Logger.log("fatal", "error : " + response);
                if (callback != null) {
                    callback.onFailure("GetAssetsParam");
                }
            }
        });
    }

    /**
     * Asks for the full listing. On a good reply, ListingUtils.saveListing receives the raw JSON
     * string rather than the parsed object, and the callback gets the tag "GetListingParam".
     */
    private void fetchListing(int listingId, final WebRequestUtils.ResponseCallback callback) {
        GetListingRequest request = new GetListingRequest(listingId, true);
        AppController.getApiClient().getListing(request, new ApiCallback.ResultListener() {
            @Override
            public void onSuccess(String data) {
                AppController.getThreadPool().submit(() -> {
                    BaseResponse response = ResponseParser.parse("GetListingParam", data);
                    // The reply must have status 0 and also parse to a ListingDetails. Any other
                    // parsed type takes the failure branch, just like a nonzero status.
                    if (response.status == 0 && response instanceof ListingDetails) {
                        ListingUtils.saveListing(listingId, data);
                        if (callback != null) {
                            callback.onSuccess("GetListingParam");
                        }
                    } else {
                        Logger.log("fatal", "error : " + data);
                        if (callback != null) {
                            callback.onFailure("GetListingParam");
                        }
                    }
                });
            }

            @Override
            public void onError(BaseResponse response) {
                Logger.log("fatal", "error : " + response);
                if (callback != null) {
                    callback.onFailure("GetListingParam");
                }
            }
        });
    }

    // Posts the update event once both the listing and its assets have been stored.
    private WebRequestUtils.ResponseCallback listingListener = new WebRequestUtils.ResponseCallback() {
        @Override
        public synchronized void onSuccess(String param) {
            if ("GetListingParam".equals(param)) {
                listingFetched = true;
            }
            if ("GetAssetsParam".equals(param)) {
                assetsFetched = true;
            }
            // For example, the listing reply arrives first: listingFetched becomes true while
            // assetsFetched is still false, so nothing is posted. When the assets reply arrives,
            // both flags are true and CountHolder(listingId) is posted.
            if (assetsFetched && listingFetched) {
                Logger.logFatal("GetListingUpdatedEvent called for : " + listingId);
                EventBus.getDefault().post(new CountHolder(listingId));
            }
        }

        @Override
        public synchronized void onFailure(String param) {
            // Failure only logs. No flag changes, so this sync never reaches the post.
            Logger.logFatal("GetListingUpdatedEvent not called for : " + listingId);
        }
    };

    /**
     * Starts both requests without waiting on either one. Which finishes first does not matter,
     * because the listener waits for both tags.
     */
    public void syncListing() {
        fetchListing(listingId, listingListener);
        fetchAssets(listingId, listingListener);
    }
}
