/*
 * Exposes shop listing data from the SharedMarkerRepository singleton, keyed by a selected listing
 * id. Setting the id through setSelectedIndex or setCount makes listing switch to the repository's
 * detail for that id. Setting a query makes locationPairCount switch to the repository's marker
 * counts. Switched LiveData only fetch while observed, so getListingValue returns whatever the
 * last observed fetch delivered. locationFilter is a plain string kept for callers.
 */
package com.i2e1.taltenia.viewmodel;

import android.app.Application;
import android.util.Pair;

import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Transformations;

import com.i2e1.taltenia.listing.Shop;
import com.i2e1.taltenia.repository.SharedMarkerRepository;
import com.i2e1.taltenia.share.Logger;

public class ListingViewModel extends AndroidViewModel {

    private SharedMarkerRepository repository;
    private String locationFilter;
    private LiveData<Shop> listing;
    private LiveData<Pair<Integer, Integer>> locationPairCount;
    private MutableLiveData<Integer> selectedIndex;
    private MutableLiveData<String> query;

    public ListingViewModel(Application application) {
        super(application);
        // Starts at -1, so the first observer of listing triggers a detail fetch for id -1.
        selectedIndex = new MutableLiveData<>(-1);
        Transformations.switchMap(selectedIndex, this::fetchMarkers);
        Transformations.switchMap(selectedIndex, this::fetchPossibleListings);
        // The mapper reads repository when it runs, which is after the constructor below has set
        // it.
        listing = Transformations.switchMap(selectedIndex, this::fetchListings);
        Transformations.switchMap(selectedIndex, this::fetchListingResponse);
        query = new MutableLiveData<>();
        // The query text reaches the mapper but is only logged. Each new value refetches the same
        // counts.
        locationPairCount = Transformations.switchMap(query, this::fetchLocationPairCount);
        repository = SharedMarkerRepository.getInstance();
        locationFilter = "";
    }

    private LiveData fetchMarkers(Integer listingId) {
        Logger.logFatal("MarkerModel Transformations called " + listingId);
        // Id 5 is looked up as the code "5".
        return repository.getSharedMarkerByCode("" + listingId);
    }

    private LiveData fetchPossibleListings(Integer listingId) {
        Logger.logFatal("PossibleListing transformation called " + listingId);
        return repository.getPossibleSharedMarker(listingId);
    }

    private LiveData fetchListings(Integer listingId) {
        Logger.logFatal("Listing transformation called " + listingId);
        return repository.getSharedMarkerDetail(listingId);
    }

    private LiveData fetchListingResponse(Integer listingId) {
        Logger.logFatal("Listing response transformation called " + listingId);
        return repository.getListing(listingId);
    }

    private LiveData fetchLocationPairCount(String s) {
        Logger.logFatal("fetchLocationPairCount called " + s);
        return repository.getMarkerCounts();
    }


    public String getLocationFilter() {
        return locationFilter;
    }

    public LiveData<Shop> getListing() {
        return listing;
    }

    /** Same LiveData as getListing; the greeting card screen calls it by this name. */
    public LiveData<Shop> getShop() {
        return listing;
    }

    public Shop getListingValue() {
        // Null until listing has an active observer and the repository LiveData has emitted a
        // value.
        return listing.getValue();
    }

    public Integer getSelectedIndex() {
        return selectedIndex.getValue();
    }

    public LiveData<Pair<Integer, Integer>> getLocationPairCount() {
        return locationPairCount;
    }

    public void setLocationFilter(String locationFilter) {
        this.locationFilter = locationFilter;
    }

    /**
     * Selects the listing whose id a CountHolder event carries, as setSelectedIndex.
     */
    public void setCount(int listingId) {
        setSelectedIndex(listingId);
    }

    public void setQuery(String q) {
        // setValue must be called on the main thread.
        query.setValue(q);
    }

    public void setSelectedIndex(Integer selectedIndex) {
        // While listing is observed, each call reruns fetchListings for the new id.
        this.selectedIndex.setValue(selectedIndex);
    }

}
