/*
 * Uploads local files in two steps and reports on each one. startUpload asks the API client for a
 * signed URL in a folder; when that response parses with status 0, upload runs on the app thread
 * pool and PUTs the file to that URL. A finished upload stores its asset id, size and query-less
 * URL in a map keyed by file path. Status changes are posted to the main thread for all registered
 * listeners, while byte progress goes straight to the single progress listener on the upload
 * thread. The shared map and listener list are written and read from both threads.
 */
package com.i2e1.taltenia.share;

import android.os.Handler;
import android.os.Looper;

import com.taltenia.application.AppController;

import api.ApiCallback;
import api.request.UploadUrlRequest;
import account.BaseResponse;
import account.IdResponse;
import account.ResponseParser;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The same two steps as ImageUploader and repository.UploadRepository, for many files at once.
 * Status codes sent to the listeners: 0 pending, 1 uploading, 2 failed, 4 uploaded (3, cancelled,
 * as in ImageUploader, is never sent). Status callbacks run on the main thread, progress
 * callbacks on the upload thread.
 */
public class UploadManager {

    /**
     * Values passed as status to StatusListener.onStatusChanged.
     */
    public static final int PENDING = 0;
    public static final int UPLOADING = 1;
    public static final int FAILED = 2;
    public static final int UPLOADED = 4;

    /**
     * volatile, so the double-checked locking in getInstance never hands out a partly built
     * instance.
     */
    private static volatile UploadManager instance;

    /**
     * Only finished uploads have a state; a path being uploaded again loses its old one.
     */
    private final ConcurrentHashMap<String, UploadState> states = new ConcurrentHashMap<>();
    /**
     * Copy-on-write, so notifyStatus can iterate on the main thread while listeners are added or
     * removed elsewhere.
     */
    private final CopyOnWriteArrayList<StatusListener> statusListeners = new CopyOnWriteArrayList<>();
    /**
     * Only one progress listener at a time; setting a new one replaces the old. It is volatile
     * because it is read on the upload thread.
     */
    private volatile ProgressListener progressListener;
    /**
     * Bound to the main looper; every status callback goes through it.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public static UploadManager getInstance() {
        if (instance == null) {
            synchronized (UploadManager.class) {
                if (instance == null) {
                    instance = new UploadManager();
                }
            }
        }
        return instance;
    }

    public void addStatusListener(StatusListener listener) {
        // Registering the same listener twice still gives one callback per status.
        statusListeners.addIfAbsent(listener);
    }

    public void removeStatusListener(StatusListener listener) {
        statusListeners.remove(listener);
    }

    public void setProgressListener(ProgressListener listener) {
        progressListener = listener;
    }

    /**
     * The finished upload of that file, or null while it is pending, uploading or failed.
     */
    public UploadState getState(String path) {
        // A null path returns null without a map lookup, since ConcurrentHashMap does not accept
        // null keys.
        return path == null ? null : states.get(path);
    }

    /**
     * Asks for a signed URL in the given folder, then PUTs the file to it on the app thread pool.
     */
    public void startUpload(final String path, String folder) {
        // The old state is dropped before PENDING is sent, so getState returns null for the whole
        // new attempt.
        states.remove(path);
        notifyStatus(path, PENDING);
        AppController.getApiClient().getUploadImageUrl(new UploadUrlRequest(folder), new ApiCallback.ResultListener() {
            @Override
            public void onSuccess(String response) {
                final BaseResponse parsed = ResponseParser.parse("GetUploadImageUrlParams", response);
                // A non-zero status in the parsed response ends the attempt as FAILED without any
                // PUT.
                if (parsed.status != 0) {
                    notifyStatus(path, FAILED);
                    return;
                }
                // The PUT blocks, so it runs on the thread pool; the parsed response is used as an
                // IdResponse whose name holds the signed URL and id the asset id.
                AppController.getThreadPool().submit(() -> upload(path, (IdResponse) parsed));
            }

            @Override
            public void onError(BaseResponse response) {
                Logger.logFatal("UploadManager upload url error " + response);
                notifyStatus(path, FAILED);
            }
        });
    }

    private void upload(String path, IdResponse uploadUrl) {
        notifyStatus(path, UPLOADING);
        File file = new File(path);
        if (putFile(path, file, uploadUrl.name)) {
            UploadState state = new UploadState();
            state.id = uploadUrl.id;
            // The size is read from the file after the PUT succeeds.
            state.size = file.length();
            // the public url is the signed url without its query
            state.url = UrlHelper.stripQuery(uploadUrl.name);
            // The state is stored before UPLOADED is posted, so a listener can call getState as
            // soon as it hears UPLOADED.
            states.put(path, state);
            notifyStatus(path, UPLOADED);
        } else {
            notifyStatus(path, FAILED);
        }
    }

    /**
     * PUTs the file bytes with the headers the storage expects and reports the bytes sent. True
     * only when the response body could be read (an error status throws IOException there).
     */
    private boolean putFile(String path, File file, String signedUrl) {
        HttpURLConnection connection = null;
        try {
            // The byte count is read once and used both as the fixed request length and as the
            // progress total.
            long total = file.length();
            connection = (HttpURLConnection) new URL(signedUrl).openConnection();
            connection.setDoInput(true);
            connection.setDoOutput(true);
            connection.setUseCaches(false);
            connection.setRequestMethod("PUT");
            // Sends a Content-Length of exactly total bytes and streams the body without buffering
            // the whole file in memory.
            connection.setFixedLengthStreamingMode(total);
            connection.setRequestProperty("Content-Type", "image/jpg");
            connection.setRequestProperty("x-amz-acl", "public-read");

            long uploaded = 0;
            try (DataOutputStream out = new DataOutputStream(connection.getOutputStream());
                 FileInputStream in = new FileInputStream(file)) {
                byte[] buffer = new byte[8192];
                int bytesRead;
                // Each read of up to 8192 bytes is sent and reported at once: a 20000-byte file
                // read in full buffers reports 8192, 16384, then 20000 of 20000.
                while ((bytesRead = in.read(buffer)) > 0) {
                    out.write(buffer, 0, bytesRead);
                    uploaded += bytesRead;
                    notifyProgress(path, uploaded, total);
                }
                out.flush();
            }

            // Reading the response is what detects an error status, because getInputStream throws
            // IOException for one; the body is only drained.
            try (InputStream response = connection.getInputStream()) {
                while (response.read() != -1) {
                    // the answer is only drained
                }
            }
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } finally {
            // Runs on success and on failure, so no connection is left open.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private void notifyStatus(final String path, final int status) {
        // Posting keeps every status callback on the main thread even when called from the pool,
        // and callbacks arrive in the order they were posted.
        mainHandler.post(() -> {
            for (StatusListener listener : statusListeners) {
                listener.onStatusChanged(path, status);
            }
        });
    }

    private void notifyProgress(String path, long uploaded, long total) {
        // A local copy is taken, so the null check and the call use the same listener even if it
        // is replaced in between.
        ProgressListener listener = progressListener;
        if (listener != null) {
            // A new ProgressInfo is made for each report, so a listener may keep the object it
            // receives.
            ProgressInfo info = new ProgressInfo();
            info.imagePath = path;
            info.uploaded = uploaded;
            info.total = total;
            listener.onProgressChanged(info);
        }
    }

    public interface StatusListener {
        void onStatusChanged(String path, int status);
    }

    public interface ProgressListener {
        void onProgressChanged(ProgressInfo progressInfo);
    }

    public static class ProgressInfo {
        public String imagePath;
        public long uploaded;
        public long total;
    }

    /**
     * A finished upload: the asset id GetUrlForUpload gave, the file's size in bytes and its public
     * url.
     */
    public static class UploadState {
        public long id;
        public long size;
        public String url;
    }
}
