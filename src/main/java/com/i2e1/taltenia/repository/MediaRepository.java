/*
 * Runs file work for the app on the shared thread pool and reports results through LiveData or a
 * callback. It copies one file to another and writes a QR code as a JPG of a size given in dp. It
 * also downloads a URL to a file while posting progress. Copy and download use 0 for pending or in
 * progress, 1 for done and 2 for failed.
 */
package com.i2e1.taltenia.repository;

import androidx.core.util.Pair;
import androidx.lifecycle.MutableLiveData;

import com.google.zxing.EncodeHintType;
import com.taltenia.application.AppController;
import com.i2e1.taltenia.callbacks.CompletionListener;
import com.i2e1.taltenia.share.AppUtils;
import com.i2e1.taltenia.share.Logger;

import net.glxn.qrgen.android.QRCode;
import net.glxn.qrgen.core.image.ImageType;

import okhttp3.ResponseBody;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class MediaRepository {

    private static MediaRepository instance;

    private MediaRepository() {
    }

    /**
     * Not thread-safe in the first unlocked read, since the field is not volatile; the locked
     * recheck still creates only one instance.
     */
    public static MediaRepository getInstance() {
        if (instance != null)
            return instance;

        synchronized (MediaRepository.class) {
            if (instance == null)
                instance = new MediaRepository();
            return instance;
        }
    }

    // region - Copy File

    public MutableLiveData<Integer> copyFile(final File source, final File destination) {
        // Starts at 0; it becomes 1 after the copy, or 2 on any read, write or close error.
        MutableLiveData<Integer> liveResult = new MutableLiveData<>(0);

        AppController.getThreadPool().submit(() -> {
            FileInputStream inputStream = null;
            FileOutputStream outputStream = null;

            try {
                inputStream = new FileInputStream(source);
                outputStream = new FileOutputStream(destination);

                byte[] buffer = new byte[1024];
                int length;

                // read() returns -1 at end of file, which ends the loop; each chunk is at most
                // 1024 bytes.
                while ((length = inputStream.read(buffer)) > 0)
                    outputStream.write(buffer, 0, length);

                Logger.logFatal("File copied successfully!!");
                liveResult.postValue(1);

            } catch (IOException e) {
                e.printStackTrace();
                liveResult.postValue(2);
            } finally {
                try {
                    if (inputStream != null)
                        inputStream.close();
                    if (outputStream != null)
                        outputStream.close();

                } catch (IOException e) {
                    // A close error posts 2 even after 1 was posted, so an observer can see
                    // success followed by failure.
                    liveResult.postValue(2);
                }
            }
        });

        return liveResult;
    }
    // endregion

    // region - Generate QR Code

    public void saveQrImage(final String data, final File destination, final int width, final int height) {
        // Fire-and-forget: with no listener, the caller never learns whether the file was written.
        saveQrImageAsync(data, destination, width, height, null);
    }

    public void saveQrImageAsync(final String data, final File destination, final int width, final int height, final CompletionListener listener) {
        AppController.getThreadPool().submit(() -> {
            Logger.logFatal("createQRImage for : " + data);
            // Width and height are taken in dp and converted to pixels for the current display.
            int mWidth = AppUtils.dpToPx(width, AppController.getInstance());
            int mHeight = AppUtils.dpToPx(height, AppController.getInstance());

            try (FileOutputStream stream = new FileOutputStream(destination)) {
                final QRCode qrCodeWriter = QRCode.from(data);
                qrCodeWriter.to(ImageType.JPG);
                qrCodeWriter.withSize(mWidth, mHeight);
                // A margin of 1 keeps a narrow quiet zone around the code.
                qrCodeWriter.withHint(EncodeHintType.MARGIN, "1");
                qrCodeWriter.writeTo(stream);

                // The listener is called on the thread-pool thread, with "success" or "failure".
                if (listener != null)
                    listener.onComplete("success");

            } catch (IOException e) {
                e.printStackTrace();
                if (listener != null)
                    listener.onComplete("failure");
            }

        });
    }
    // endregion

    // region - Download File

    public MutableLiveData<Pair<Integer, Integer>> downloadFile(final String url, final File file) {
        // Holds (state, percent): (0, n) while writing, (1, 100) when done and (2, 0) on failure.
        MutableLiveData<Pair<Integer, Integer>> progress = new MutableLiveData<>(new Pair<>(0, 0));

        AppController.getApiClient().downloadFile(url, new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> request, Response<ResponseBody> response) {
                // The body is streamed to disk on the thread pool rather than in the network
                // callback.
                AppController.getThreadPool().submit(() -> {
                    Logger.logFatal("Download httpResponse : " + response);
                    boolean fileDownloaded;
                    // A non-2xx response or an empty body counts as failure without touching the
                    // file.
                    if (response.isSuccessful() && response.body() != null) {
                        fileDownloaded = writeResponseToFile(response.body(), file, progress);
                        Logger.logFatal("File download was a success? " + fileDownloaded);
                    } else {
                        fileDownloaded = false;
                    }
                    if (!fileDownloaded) {
                        Logger.logFatal("File not download with failure ");
                        progress.postValue(new Pair<>(2, 0));
                    } else {
                        progress.postValue(new Pair<>(1, 100));
                    }

                });
            }

            @Override
            public void onFailure(Call<ResponseBody> request, Throwable t) {
                Logger.logFatal("File not download was some failure ");
                progress.setValue(new Pair<>(2, 0));
            }
        });

        return progress;
    }


    // Writes the body to the file and posts the percentage written so far
    private static boolean writeResponseToFile(ResponseBody body, File file, MutableLiveData<Pair<Integer, Integer>> progress) {
        try {
            final byte[] buffer = new byte[4096];
            final long fileSize = body.contentLength();
            long fileSizeDownloaded = 0;
            InputStream inputStream = null;
            OutputStream outputStream = null;

            try {
                inputStream = body.byteStream();
                outputStream = new FileOutputStream(file);

                int read;
                while ((read = inputStream.read(buffer)) != -1) {
                    outputStream.write(buffer, 0, read);
                    fileSizeDownloaded += read;
                    // Example: for a body of 10,000 bytes, after 4096 bytes the percent is 409,600
                    // / 10,000 = 40. When the length is unknown (−1) or 0, the percent stays 0
                    // until the final (1, 100).
                    final int percent = fileSize > 0 ? (int) ((100L * fileSizeDownloaded) / fileSize) : 0;
                    progress.postValue(new Pair<>(0, percent));
                }

                // Flushed before reporting success, so the data is written to the file before true
                // is returned.
                outputStream.flush();
                Logger.logFatal("File Downloaded at : " + file.getPath());
                return true;

            } catch (IOException e) {
                return false;
            } finally {
                if (inputStream != null) {
                    inputStream.close();
                }

                if (outputStream != null) {
                    outputStream.close();
                }
            }
        } catch (IOException e) {
            return false;
        }
    }
    // endregion
}
