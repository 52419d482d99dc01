/*
 * Turns product fetch, update and delete requests into repository calls through LiveData. Each
 * request method sets a trigger MutableLiveData, and Transformations.switchMap runs the matching
 * transform, which asks the ProductRepository singleton for a new LiveData. That LiveData's values
 * surface through the matching result getter. A new request switches to the new repository
 * LiveData, so values from the previous one stop arriving. Marking products sent bypasses this
 * pipeline and calls the repository directly.
 */
package com.i2e1.taltenia.viewmodel;

import android.app.Application;
import android.util.Pair;

import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.Transformations;
import androidx.lifecycle.MutableLiveData;

import com.i2e1.taltenia.listing.Product;
import com.i2e1.taltenia.repository.ProductRepository;
import com.i2e1.taltenia.share.Logger;

import java.util.ArrayList;
import java.util.HashMap;

public class ProductActionViewModel extends AndroidViewModel {
    private MutableLiveData<Integer> fetchRequest;
    private LiveData<Pair<Integer, ArrayList<Product>>> productsResult;

    private MutableLiveData<Pair<Integer, ArrayList<Product>>> updateRequest;
    private LiveData<Pair<Integer, ArrayList<Integer>>> updateResult;

    private MutableLiveData<Pair<Integer, ArrayList<Integer>>> deleteRequest;
    private LiveData<Integer> deleteResult;
    private ProductRepository productRepository;

    public ProductActionViewModel(Application application) {
        super(application);
        fetchRequest = new MutableLiveData<>();
        // The transforms run only while the result LiveData has an active observer. A request set
        // earlier is still applied once observation starts, because the trigger keeps its last
        // value.
        productsResult = Transformations.switchMap(fetchRequest, this::fetchProductsTransform);

        updateRequest = new MutableLiveData<>();
        updateResult = Transformations.switchMap(updateRequest, this::updateProductsTransform);

        deleteRequest = new MutableLiveData<>();
        deleteResult = Transformations.switchMap(deleteRequest, this::deleteProductsTransform);

        // Assigned after the switchMaps are built. The transforms read it only when a request is
        // delivered, which needs a setValue after construction.
        productRepository = ProductRepository.getInstance();
    }

    private LiveData fetchProductsTransform(Integer request) {
        // All your inputs and business logic should go here before returning a LiveData
        Logger.logFatal("Fetch Products transformation called : " + request);
        return productRepository.getProductsLive(request);
    }

    /**
     * request.first and request.second go to updateProducts unchanged; a null Pair passed to
     * requestUpdate would throw here.
     */
    private LiveData updateProductsTransform(Pair<Integer, ArrayList<Product>> request) {
        // All your inputs and business logic should go here before returning a LiveData
        Logger.logFatal("Update Products transformation called : " + request);
        return productRepository.updateProducts(request.first, request.second);
    }

    private LiveData deleteProductsTransform(Pair<Integer, ArrayList<Integer>> request) {
        // All your inputs and business logic should go here before returning a LiveData
        Logger.logFatal("Delete Products transformation called : " + request);
        return productRepository.deleteProducts(request.first, request.second);
    }

    public LiveData<Pair<Integer, ArrayList<Product>>> getProductsResult() {
        return productsResult;
    }

    public LiveData<Integer> getDeleteResult() {
        return deleteResult;
    }


    public LiveData<Pair<Integer, ArrayList<Integer>>> getUpdateResult() {
        return updateResult;
    }

    /**
     * Joins product ids with commas and no spaces under the key productIds. For ids 3, 7 and 9 the
     * value is "3,7,9"; an empty list gives an empty string.
     */
    public HashMap<String, String> buildProductIdsParam(ArrayList<Product> products) {
        HashMap<String, String> param = new HashMap<>();
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < products.size(); i++) {
            if (i > 0) {
                builder.append(",");
            }
            Product p = products.get(i);
            builder.append(p.getProductId());
        }

        param.put("productIds", builder.toString());
        return param;
    }

    public void markProductIdsSent(ArrayList<Long> productIds) {
        productRepository.markProductsSent(productIds);
    }

    /**
     * Converts each id to Long and marks them sent through the repository directly. This path does
     * not use deleteRequest or deleteProductsTransform.
     */
    public void markProductsSent(ArrayList<Product> sentProducts) {
        ArrayList<Long> productIds = new ArrayList<>();
        for (Product product : sentProducts) {
            productIds.add(Long.valueOf(product.getProductId()));
        }

        markProductIdsSent(productIds);
    }
    /**
     * Like requestFetch and requestUpdate, this must run on the main thread because it uses
     * setValue. Each new request switches deleteResult to a fresh repository LiveData.
     */
    public void requestDelete(Pair<Integer, ArrayList<Integer>> request) {
        deleteRequest.setValue(request);
    }

    public void requestFetch(Integer request) {
        fetchRequest.setValue(request);
    }

    public void requestUpdate(Pair<Integer, ArrayList<Product>> request) {
        updateRequest.setValue(request);
    }
}
