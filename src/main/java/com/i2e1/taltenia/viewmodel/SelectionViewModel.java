/*
 * Holds a title, a list of items and the chosen item for a selection screen. Each sits in its own
 * LiveData, so every view sharing this model observes the same values.
 */
package com.i2e1.taltenia.viewmodel;

import android.app.Application;

import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.MutableLiveData;

public class SelectionViewModel extends AndroidViewModel {

    private MutableLiveData<String> title;
    private MutableLiveData<String[]> items;
    private MutableLiveData<String> selection;

    public SelectionViewModel(Application application) {
        super(application);
        title = new MutableLiveData<>();
        items = new MutableLiveData<>();
        selection = new MutableLiveData<>();
    }

    /**
     * The getters return the MutableLiveData itself, so holders can also set values on it
     * directly.
     */
    public MutableLiveData<String> getSelection() {
        return selection;
    }

    public MutableLiveData<String[]> getItems() {
        return items;
    }

    public MutableLiveData<String> getTitle() {
        return title;
    }

    public void setSelection(String selection) {
        // setValue must be called on the main thread, and observers are notified with each new
        // value.
        this.selection.setValue(selection);
    }

    public void setItems(String[] items) {
        this.items.setValue(items);
    }

    public void setTitle(String title) {
        this.title.setValue(title);
    }
}
