/*
 * Holds a full product list and publishes filtered, sorted lists through one LiveData. setProducts
 * replaces the list and publishes it unsorted. setSearchQuery stores a filter that takes effect on
 * the next sortProducts call. sortProducts builds a new list of matching products, orders it by
 * the SortOrder argument and posts it. The sortOrder string is toggled separately, and
 * sortProducts does not read it.
 */
package com.i2e1.taltenia.viewmodel;

import android.app.Application;
import android.text.TextUtils;

import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.i2e1.taltenia.data.SortOrder;
import com.i2e1.taltenia.listing.Product;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class ProductSortViewModel extends AndroidViewModel {
    private MutableLiveData<ArrayList<Product>> filteredProducts;
    private ArrayList<Product> allProducts;

    private String sortOrder;
    private String searchQuery;

    public ProductSortViewModel(Application application) {
        super(application);
        filteredProducts = new MutableLiveData();
        allProducts = new ArrayList<>();
        sortOrder = "low-high";
        searchQuery = "";
    }

    public void sortProducts(SortOrder sortBy) {
        // A null or empty query keeps every product. Otherwise only products whose matchesQuery
        // returns true are kept, in their original order before sorting.
        ArrayList<Product> toBeSorted = new ArrayList<>();
        for (Product product : allProducts) {
            if (!TextUtils.isEmpty(searchQuery)) {
                // filter list with searchQuery
                if (product.matchesQuery(searchQuery)) {
                    toBeSorted.add(product);
                }
            } else {
                // add to list without filtering
                toBeSorted.add(product);
            }
        }

        if (sortBy == SortOrder.ALPHABETICAL) {
            // sort in alphabetical order of name
            Collections.sort(toBeSorted, new Comparator<Product>() {
                @Override
                public int compare(Product a, Product b) {
                    return a.getTitle().compareToIgnoreCase(b.getTitle());
                }
            });

            filteredProducts.setValue(toBeSorted);

        } else if (sortBy == SortOrder.PRICE_HIGH_LOW || sortBy == SortOrder.PRICE_LOW_HIGH) {
            // sort by price, ascending or descending
            final int sortByOffset = (sortBy == SortOrder.PRICE_LOW_HIGH) ? 1 : -1;

            Collections.sort(toBeSorted, new Comparator<Product>() {
                @Override
                public int compare(Product a, Product b) {
                    return sortByOffset * (a.getPriceValue() - b.getPriceValue());
                }
            });

            filteredProducts.setValue(toBeSorted);
        } else if (sortBy == SortOrder.RECENTLY) {
            Collections.sort(toBeSorted, new Comparator<Product>() {
                @Override
                public int compare(Product a, Product b) {
                    // Negating the difference puts the newest sortTime first. Mapping the result
                    // to -1, 0 or 1 avoids narrowing the long difference to an int.
                    long time = (a.getSortTime() - b.getSortTime()) * (-1);
                    if (time > 0) {
                        return 1;
                    } else if (time == 0) {
                        return 0;
                    }

                    return -1;
                }
            });
            filteredProducts.setValue(toBeSorted);
        } else if (sortBy == SortOrder.FREQUENTLY) {
            Collections.sort(toBeSorted, new Comparator<Product>() {
                @Override
                public int compare(Product a, Product b) {
                    // Negated so the higher rank comes first: ranks 5 and 2 compare as -3, putting
                    // 5 ahead.
                    int rank = (a.getRank() - b.getRank()) * (-1);
                    return rank;
                }
            });
            filteredProducts.setValue(toBeSorted);

        } else {
            // update UI withoout changing order
            filteredProducts.setValue(toBeSorted);
        }

    }

    public String getSortOrder() {
        return sortOrder;
    }

    public LiveData<ArrayList<Product>> getFilteredProducts() {
        return filteredProducts;
    }

    public boolean hasProducts() {
        return (!allProducts.isEmpty());
    }

    public void setProducts(ArrayList<Product> products) {
        allProducts.clear();
        allProducts.addAll(products);
        // The LiveData receives the allProducts field itself, so observers hold the same list
        // object that later setProducts calls clear and refill.
        filteredProducts.setValue(allProducts);
    }

    public void setSearchQuery(String query) {
        searchQuery = query;
    }

    public void toggleSortOrder() {
        if (sortOrder.equals("low-high")) {
            sortOrder = "high-low";
        } else {
            sortOrder = "low-high";
        }
    }
}
