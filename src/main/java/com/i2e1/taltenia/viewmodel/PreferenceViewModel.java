/*
 * Thin wrapper over the QueryRepository singleton for reading a stored value as LiveData and for
 * writing one.
 */
package com.i2e1.taltenia.viewmodel;

import android.app.Application;

import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;

import com.i2e1.taltenia.repository.QueryRepository;

public class PreferenceViewModel extends AndroidViewModel {

    private QueryRepository repository;

    public PreferenceViewModel(Application application) {
        super(application);
        repository = QueryRepository.getInstance();
    }

    /**
     * Takes type then key here, while savePreference takes key, value, type.
     */
    public LiveData<String> observePreference(String type, String key) {
        return repository.fetchValue(type, key);
    }

    public void savePreference(String key, String value, String type) {
        repository.updateValue(key, value, type);
    }
}
