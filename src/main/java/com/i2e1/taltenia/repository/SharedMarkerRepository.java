/*
 * A process-wide singleton that reads listing and marker data from local storage and helper
 * classes and returns the results as LiveData. Each getter makes a new MutableLiveData, submits
 * its lookup to the app thread pool and returns at once. The value arrives later through
 * postValue, so it stays unset until the task has run. loadSharedMarkerDetail builds a Shop from
 * the stored listing JSON and the stored assets, and getSharedMarkerDetail wraps that in LiveData.
 * In the detail and possible-marker lookups, an id of zero or less means the latest active
 * listing.
 */
package com.i2e1.taltenia.repository;

import android.util.Pair;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.taltenia.application.AppController;
import com.i2e1.taltenia.model.Asset;
import com.i2e1.taltenia.model.ShopInfo;
import com.i2e1.taltenia.listing.Shop;
import com.i2e1.taltenia.share.Logger;
import com.i2e1.taltenia.share.AppUtils;
import com.i2e1.taltenia.share.ListingUtils;

import app.database.LocalDataStore;
import account.BaseResponse;
import account.ListingDetails;

import java.util.ArrayList;
import java.util.List;

public class SharedMarkerRepository {

    /**
     * volatile makes a thread that reads the unlocked fast path in getInstance see a fully
     * constructed instance.
     */
    private static volatile SharedMarkerRepository instance;

    private SharedMarkerRepository() {
    }

    /**
     * Double-checked locking. Once the instance is set, callers return without taking the lock.
     * The second check inside the lock makes sure two threads racing on the first call create only
     * one instance.
     */
    public static SharedMarkerRepository getInstance() {
        if (instance != null) {
            return instance;
        }
        synchronized (SharedMarkerRepository.class) {
            if (instance == null) {
                instance = new SharedMarkerRepository();
            }
            return instance;
        }
    }

    /**
     * The count of active listings is posted from a pool thread. An observer sees nothing until
     * that task finishes.
     */
    public MutableLiveData<Integer> getMarkerCount() {
        MutableLiveData<Integer> liveData = new MutableLiveData<>();
        AppController.getThreadPool().submit(() -> {
            int totalCount = AppUtils.countActiveListings();
            liveData.postValue(totalCount);
        });
        return liveData;
    }

    /**
     * The pair's first value is the number of shared-marker rows whose type is 6 or 1. The second
     * value is the same active-listing total that getMarkerCount gives. Both are read in one pool
     * task and posted together.
     */
    public MutableLiveData<Pair<Integer, Integer>> getMarkerCounts() {
        MutableLiveData<Pair<Integer, Integer>> liveData = new MutableLiveData<>();
        AppController.getThreadPool().submit(() -> {
            LocalDataStore store = LocalDataStore.getInstance(AppController.getInstance());
            int shareCount = store.getMarkerCount("select count(*) from t_shared_marker where type in (6,1)");
            int totalCount = AppUtils.countActiveListings();
            Pair<Integer, Integer> result = new Pair<>(shareCount, totalCount);
            liveData.postValue(result);
        });
        return liveData;
    }

    /**
     * Adapts the callback form to LiveData. It uses postValue because onLoaded is called on a pool
     * thread.
     */
    public MutableLiveData<Shop> getSharedMarkerDetail(long id) {
        MutableLiveData<Shop> liveData = new MutableLiveData<>();
        loadSharedMarkerDetail(id, new ModelCallback() {
            @Override
            public void onLoaded(Shop model) {
                liveData.postValue(model);
            }
        });
        return liveData;
    }

    public interface ModelCallback {
        void onLoaded(Shop model);
    }

    /**
     * Always ends by calling the callback on the pool thread; the callback is used without a null
     * check. When no ListingDetails is stored, the Shop passed on carries only the id it was asked
     * for.
     */
    public void loadSharedMarkerDetail(long id, ModelCallback callback) {
        AppController.getThreadPool().submit(() -> {
            long listingId = id;
            Shop result = new Shop();
            // The requested id is set first, so the fallback Shop still carries it when the lookup
            // finds nothing.
            result.setId(listingId);
            // An id of zero or less is replaced by the latest active listing. If there is none,
            // the lookup below runs with the nonpositive id.
            if (listingId <= 0) {
                ShopInfo info = AppUtils.getLatestActiveListing();
                if (info != null) {
                    listingId = info.getListingId();
                }
            }
            BaseResponse baseResponse = ListingUtils.loadListingParam(listingId);
            // Each section is read only when its filled flag is true. Any section not filled
            // leaves that part of the Shop at whatever value a new Shop has.
            if (baseResponse instanceof ListingDetails) {
                ListingDetails listing = (ListingDetails) baseResponse;
                result.setId(listing.listingId);
                result.setName(listing.ownerMobile);

                if (listing.basicFilled) {
                    result.readBusinessFromJson(listing.basicInfo);
                }
                if (listing.addressFilled) {
                    result.readAddressFromJson(listing.addressInfo);
                }
                if (listing.paymentFilled) {
                    result.readPaymentFromJson(listing.paymentInfo);
                }
                if (listing.specialFilled) {
                    result.readStoreProfileFromJson(listing.specialInfo);
                }
                if (listing.offerFilled) {
                    // The catalog counts as present when contentType is anything other than 100. A
                    // missing key defaults to 100, so {"contentType":3} gives true, while {} gives
                    // false.
                    result.setHasCatalog(listing.offerInfo.optInt("contentType", 100) != 100);
                }
                if (listing.orderFilled) {
                    // The next four flags all pass a ListingUtils content check through
                    // isOtherType before they are set.
                    result.setHasVideo(ListingUtils.isOtherType(ListingUtils.hasSectionData(listing.orderInfo)));
                }
                if (listing.menuFilled) {
                    result.setHasBanner(ListingUtils.isOtherType(ListingUtils.hasValidContent(listing.menuInfo)));
                }
                if (listing.facilitiesFilled) {
                    result.setVerified(ListingUtils.isOtherType(ListingUtils.hasEnabledFlag(listing.facilitiesInfo)));
                }
                if (listing.socialFilled) {
                    result.setPremium(ListingUtils.isOtherType(ListingUtils.hasAnyValueExceptWhatsapp(listing.socialInfo)));
                }
                if (listing.linksFilled) {
                    result.setPublished(ListingUtils.isOtherType(ListingUtils.hasExternalLinks(listing.externalLinksInfo)));
                }
                List<Asset> products = new ArrayList<>();
                List<Asset> reviews = new ArrayList<>();
                Asset primaryContact = null;
                Asset secondaryContact = null;
                LocalDataStore store = LocalDataStore.getInstance(AppController.getInstance());
                // Sorts the stored assets by subFieldId. Ids 4 and 5 keep a single asset each, and
                // a later match replaces an earlier one. Ids 6 and 2 are collected into lists. Any
                // other id is ignored.
                for (Asset asset : store.getAssetsByList(listingId)) {
                    int subFieldId = asset.subFieldId;
                    if (subFieldId == 4) {
                        secondaryContact = asset;
                    } else if (subFieldId == 5) {
                        primaryContact = asset;
                    } else if (subFieldId == 6) {
                        products.add(asset);
                    } else if (subFieldId == 2) {
                        reviews.add(asset);
                    }
                }
                result.setPrimaryContact(primaryContact);
                result.setSecondaryContact(secondaryContact);
                // Only whether each list is empty matters here. The collected assets are not
                // passed to the Shop.
                result.setHasLogo(products.size() > 0);
                result.setHasReviews(reviews.size() > 0);
            }
            callback.onLoaded(result);
        });
    }

    /**
     * Posts null when the stored listing data is missing or is not a ListingDetails.
     */
    public MutableLiveData<ListingDetails> getListing(long id) {
        MutableLiveData<ListingDetails> liveData = new MutableLiveData<>();
        AppController.getThreadPool().submit(() -> {
            BaseResponse response = ListingUtils.loadListingParam(id);
            ListingDetails result = null;
            if (response instanceof ListingDetails) {
                result = (ListingDetails) response;
            }
            liveData.postValue(result);
        });
        return liveData;
    }

    /**
     * For an id of zero or less, posts the latest active listing. Otherwise it looks the marker up
     * by listing id. Both branches post null when nothing is found and log the outcome.
     */
    public MutableLiveData<ShopInfo> getPossibleSharedMarker(long id) {
        Logger.logFatal("getPossibleSharedMarkerModel call");
        MutableLiveData<ShopInfo> liveData = new MutableLiveData<>();
        AppController.getThreadPool().submit(() -> {
            if (id <= 0) {
                ShopInfo model = AppUtils.getLatestActiveListing();
                if (model != null) {
                    liveData.postValue(model);
                    Logger.logFatal("getPossibleSharedMarkerModel result: " + model.getListingId());
                } else {
                    liveData.postValue(null);
                    Logger.logFatal("getPossibleSharedMarkerModel result: null");
                }
            } else {
                ShopInfo model = LocalDataStore.getInstance(AppController.getInstance()).getMarkerByListingId(id);
                liveData.postValue(model);
                if (model != null) {
                    Logger.logFatal("getPossibleSharedMarkerModel result: " + model.getListingId());
                } else {
                    Logger.logFatal("getPossibleSharedMarkerModel result: null");
                }
            }
        });
        return liveData;
    }

    /**
     * Looks the marker up by code through getMarkerByMac. The return type is read-only LiveData,
     * so callers cannot post to it.
     */
    public LiveData<ShopInfo> getSharedMarkerByCode(String markerCode) {
        MutableLiveData<ShopInfo> liveData = new MutableLiveData<>();
        AppController.getThreadPool().submit(() -> {
            ShopInfo shop = LocalDataStore.getInstance(AppController.getInstance()).getMarkerByMac(markerCode);
            liveData.postValue(shop);
        });
        return liveData;
    }
}
