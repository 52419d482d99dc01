/*
 * Turns download and copy requests into progress streams. requestDownload and requestCopy put a
 * (source, destination) pair into a request LiveData, and switchMap hands that pair to the media
 * repository and exposes the LiveData it returns as the progress. Each new request swaps the
 * observed source, so getDownloadProgress and getCopyProgress follow only the latest request of
 * their kind.
 */
package com.i2e1.taltenia.viewmodel;

import android.app.Application;

import androidx.core.util.Pair;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Transformations;

import com.taltenia.application.AppController;
import com.i2e1.taltenia.repository.MediaRepository;
import com.i2e1.taltenia.share.Logger;

import java.io.File;

public class AnswersViewModel extends AndroidViewModel {

    private MutableLiveData<Pair<String, File>> downloadRequest;
    private MutableLiveData<Pair<File, File>> copyRequest;

    private LiveData<Pair<Integer, Integer>> downloadProgress;
    private LiveData<Integer> copyProgress;


    private MediaRepository repository;

    public AnswersViewModel(Application application) {
        super(application);

        downloadRequest = new MutableLiveData<>();
        // switchMap calls fetchDownloadProgress only while downloadProgress has an active
        // observer, so a request made before anyone observes starts when the first observer
        // attaches.
        downloadProgress = Transformations.switchMap(downloadRequest, this::fetchDownloadProgress);

        copyRequest = new MutableLiveData<>();
        copyProgress = Transformations.switchMap(copyRequest, this::fetchCopyProgress);


        repository = AppController.getMediaRepository();
    }

    private LiveData fetchDownloadProgress(Pair<String, File> data) {
        Logger.logFatal("downloadProgressLiveData called " + data);
        return repository.downloadFile(data.first, data.second);
    }

    private LiveData fetchCopyProgress(Pair<File, File> data) {
        Logger.logFatal("copyProgressLiveData called " + data);
        return repository.copyFile(data.first, data.second);
    }

    public LiveData<Integer> getCopyProgress() {
        return copyProgress;
    }

    public LiveData<Pair<Integer, Integer>> getDownloadProgress() {
        return downloadProgress;
    }

    /**
     * setValue must run on the main thread, and LiveData throws if it is called from any other
     * thread; requestDownload below has the same rule.
     */
    public void requestCopy(File src, File dest) {
        copyRequest.setValue(new Pair<>(src, dest));
    }

    public void requestDownload(String url, File save) {
        downloadRequest.setValue(new Pair<>(url, save));
    }

    /** Same as requestDownload; the asset download screen calls it by this name. */
    public void downloadFile(String url, File save) {
        requestDownload(url, save);
    }

    /** Same as requestCopy; the contact screen calls it by this name. */
    public void copyFile(File src, File dest) {
        requestCopy(src, dest);
    }
}
