/*
 * Wraps LocalDataStore's table and key storage in a lazily created singleton. Reads run on
 * AppController's thread pool and deliver their value through LiveData. Writes are queued on the
 * same pool and return nothing.
 */
package com.i2e1.taltenia.repository;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.taltenia.application.AppController;

import app.database.LocalDataStore;

public class QueryRepository {

    private volatile static QueryRepository instance;

    private QueryRepository() {
    }

    public static QueryRepository getInstance() {
        if (instance != null) {
            return instance;
        }
        synchronized (QueryRepository.class) {
            if (instance == null)
                instance = new QueryRepository();
        }
        return instance;
    }

    /**
     * Returns an empty LiveData at once; postValue fills it later from the pool thread, and
     * observers receive the value on the main thread.
     */
    public LiveData<String> fetchValue(String table, String key) {

        MutableLiveData<String> result = new MutableLiveData<>();

        AppController.getThreadPool().submit(() -> {
            result.postValue(LocalDataStore.getInstance(AppController.getInstance()).getLocalStorage(table, key));
        });

        return result;
    }

    /**
     * Fire-and-forget: the caller gets no signal when the write has finished.
     */
    public void updateValue(String table, String key, String value) {

        AppController.getThreadPool().submit(() -> {
            LocalDataStore.getInstance(AppController.getInstance()).setLocalStorage(table, key, value);
        });
    }
}
