/*
 * Loads, updates and deletes a listing's products through the API client and reports outcomes
 * through LiveData. Each server response is parsed on the app thread pool. Products are fetched in
 * pages of 50 that add to one list until a short page ends the run, then merged with local send
 * counts. A successful update or delete triggers the same catalogue-changed side effects.
 */
package com.i2e1.taltenia.repository;

import android.util.Pair;

import androidx.lifecycle.LiveData;

import com.taltenia.application.AppController;
import com.i2e1.taltenia.cards.model.ActionType;
import com.i2e1.taltenia.listing.Product;
import com.i2e1.taltenia.share.Analytics;
import com.i2e1.taltenia.share.AppPreferences;
import com.i2e1.taltenia.share.WebRequestUtils;

import app.database.LocalDataStore;

import api.ApiCallback;
import api.request.DeleteProductsRequest;
import api.request.GetProductsRequest;
import api.request.UpdateProductsRequest;
import account.BaseResponse;
import account.IntListResponse;
import account.ResponseParser;
import account.ReviewListResponse;

import java.util.ArrayList;
import java.util.HashMap;

public class ProductRepository {

    private static volatile ProductRepository instance;

    /**
     * Both methods are called from the app thread pool, not the main thread.
     */
    public interface ProductCallback {
        void onSuccess(int status, ArrayList<Product> productList);

        void onFailure(BaseResponse errorResponse);
    }

    private ProductRepository() {
    }

    /**
     * Double-checked locking on a volatile field, so only one instance is built even when threads
     * race.
     */
    public static ProductRepository getInstance() {
        if (instance != null)
            return instance;

        synchronized (ProductRepository.class) {
            if (instance == null)
                instance = new ProductRepository();
            return instance;
        }
    }

    /**
     * Shared by delete and update after the server reports status 0: reloads the listing's marker,
     * logs an edit event and sets the magic QR update time to 0.
     */
    private void onCatalogueChanged(int listingId) {
        WebRequestUtils.loadMarker(listingId);
        Analytics.trackEditLocationSave("Catalogue", ActionType.EDIT_CATALOGUE.getValue(), listingId + "", "auto");
        AppPreferences.getInstance(AppController.getInstance()).setMagicQrUrlsUpdated(0L);
    }

    /**
     * Mutates the given products in place and returns the same list; products with no local entry
     * keep their server values.
     */
    private ArrayList<Product> attachLocalStats(ArrayList<Product> productList) {
        HashMap<Long, Pair<Integer, Long>> map = LocalDataStore.getInstance(AppController.getInstance()).getProductSendCounts();

        for (Product product : productList) {
            // The map holds (rank, sort time) per product id.
            Pair<Integer, Long> rankSortTime = map.get(product.getProductId());
            if (rankSortTime != null) {
                product.setRank(rankSortTime.first);
                product.setSortTime(rankSortTime.second);
            }
        }

        return productList;
    }

    // Fetches pages of 50 products until a shorter page arrives
    private void fetchProductPage(int listingId, int pageNumber, ArrayList<Product> productList, ProductCallback callback) {
        // Pages are requested one after another, because the next request starts only when the
        // previous page has been added.
        final GetProductsRequest request = new GetProductsRequest(listingId, pageNumber);
        AppController.getApiClient().getProducts(request, new ApiCallback.ResultListener() {
            @Override
            public void onSuccess(String response) {
                AppController.getThreadPool().submit(() -> handleResponse(response, productList, callback, listingId, pageNumber));
            }

            private void handleResponse(String response, ArrayList<Product> productList, ProductCallback callback, int listingId, int pageNumber) {
                BaseResponse baseResponse = ResponseParser.parse("GetProductsParam", response);
                if (baseResponse.status == 0) {
                    final ReviewListResponse productListResponse = (ReviewListResponse) baseResponse;

                    // The same list is shared across all pages of one run, so it grows by one page
                    // each time.
                    productList.addAll(productListResponse.reviews);

                    // Example: 120 products give pages of 50, 50 and 20, and only the third page
                    // calls back, with 120 items; exactly 100 products need a third, empty page to
                    // finish.
                    if (productListResponse.reviews.size() < 50)
                        pageNumber = -1;
                    else
                        fetchProductPage(listingId, pageNumber + 1, productList, callback);
                    if (pageNumber == -1) {
                        int status = baseResponse.status;
                        attachLocalStats(productList);
                        callback.onSuccess(status, productList);
                    }
                } else {
                    // A non-zero status on any page calls back with null, and the products from
                    // earlier pages are not returned.
                    callback.onSuccess(baseResponse.status, null);
                }
            }

            @Override
            public void onError(BaseResponse errorResponse) {
                // A transport error on any page ends the run through onFailure.
                AppController.getThreadPool().submit(() -> callback.onFailure(errorResponse));
            }
        });
    }

    public androidx.lifecycle.MutableLiveData<Integer> deleteProducts(int listingId, ArrayList<Integer> ids) {
        // Holds 0 until the server answers, then 1 for success or 2 for an error or non-zero
        // status.
        androidx.lifecycle.MutableLiveData<Integer> liveResult = new androidx.lifecycle.MutableLiveData<>(0);
        final DeleteProductsRequest request = new DeleteProductsRequest(listingId, ids);
        AppController.getApiClient().deleteProducts(request, new ApiCallback.ResultListener() {
            @Override
            public void onSuccess(String response) {
                AppController.getThreadPool().submit(() -> handleResponse(response, liveResult, ids, listingId));
            }

            private void handleResponse(String response, androidx.lifecycle.MutableLiveData<Integer> liveResult, ArrayList<Integer> ids, int listingId) {
                BaseResponse baseResponse = ResponseParser.parse("DeleteProductsParam", response);
                if (baseResponse.status == 0) {
                    // Posted before the local rows are deleted and the catalogue side effects run.
                    liveResult.postValue(1);
                    LocalDataStore.getInstance(AppController.getInstance()).deleteIds(ids);
                    onCatalogueChanged(listingId);
                } else {
                    liveResult.postValue(2);
                }
            }

            @Override
            public void onError(BaseResponse errorResponse) {
                AppController.getThreadPool().submit(() -> liveResult.postValue(2));
            }
        });
        return liveResult;
    }

    public LiveData<Pair<Integer, ArrayList<Product>>> getProductsLive(int listingId) {
        // The first value of the pair is 0 while loading, 1 once the server answered (list null on
        // a non-zero status) and 2 on a transport error.
        androidx.lifecycle.MutableLiveData<Pair<Integer, ArrayList<Product>>> liveResult = new androidx.lifecycle.MutableLiveData<>(new Pair<>(0, null));

        fetchProductPage(listingId, 1, new ArrayList<>(), new ProductCallback() {
            @Override
            public void onSuccess(int status, ArrayList<Product> productList) {
                if (status == 0) {
                    liveResult.postValue(new Pair<>(1, productList));
                } else {
                    liveResult.postValue(new Pair<>(1, null));
                }
            }

            @Override
            public void onFailure(BaseResponse errorResponse) {
                liveResult.postValue(new Pair<>(2, null));
            }
        });

        return liveResult;
    }

    public void markProductsSent(ArrayList<Long> productIds) {
        // Fire-and-forget; the stored send data feeds the rank and sort time that attachLocalStats
        // applies.
        AppController.getThreadPool().submit(() -> LocalDataStore.getInstance(AppController.getInstance()).saveSentProducts(productIds));
    }

    public androidx.lifecycle.MutableLiveData<Pair<Integer, ArrayList<Integer>>> updateProducts(int listingId, ArrayList<Product> productList) {
        // Holds (state, ids): the ids come from the response, or are empty when it is not an
        // int-list response or the update fails.
        androidx.lifecycle.MutableLiveData<Pair<Integer, ArrayList<Integer>>> liveResult = new androidx.lifecycle.MutableLiveData<>(new Pair<>(0, new ArrayList<>()));
        final UpdateProductsRequest request = new UpdateProductsRequest(listingId, productList);
        AppController.getApiClient().updateProducts(request, new ApiCallback.ResultListener() {
            @Override
            public void onSuccess(String response) {
                AppController.getThreadPool().submit(() -> handleResponse(response, liveResult, listingId));
            }

            private void handleResponse(String response, androidx.lifecycle.MutableLiveData<Pair<Integer, ArrayList<Integer>>> liveResult, int listingId) {
                BaseResponse baseResponse = ResponseParser.parse("UpdateProductsParam", response);
                if (baseResponse.status == 0) {
                    final ArrayList<Integer> rows = baseResponse instanceof IntListResponse ? ((IntListResponse) baseResponse).ids : new ArrayList<>();

                    liveResult.postValue(new Pair<>(1, rows));

                    onCatalogueChanged(listingId);
                } else {
                    liveResult.postValue(new Pair<>(2, new ArrayList<>()));
                }
            }

            @Override
            public void onError(BaseResponse errorResponse) {
                AppController.getThreadPool().submit(() -> liveResult.postValue(new Pair<>(2, new ArrayList<>())));
            }
        });

        return liveResult;
    }
}
