/*
 * Uploads a local image in two steps. It first asks the API for an upload URL, then PUTs the file
 * bytes to that URL on a background task and keeps the resulting address without its query string.
 * startUpload reports UPLOADING at once. Later, the listener gets FAILED when the URL request
 * fails or returns a nonzero status, and UPLOADED or FAILED when the file transfer ends. A new URL
 * request cancels the previous call, and a new transfer cancels the previous task.
 */
package com.i2e1.taltenia.activities.feedbackui;

import android.content.Context;
import android.os.AsyncTask;

import com.google.firebase.perf.network.FirebasePerfUrlConnection;
import com.taltenia.application.AppController;
import com.i2e1.taltenia.share.Logger;

import api.ApiCallback;
import api.request.UploadUrlRequest;
import account.BaseResponse;
import account.IdResponse;
import account.ResponseParser;

import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import retrofit2.Call;

public class ImageUploader {

    /**
     * Distinct codes passed to UploadListener. The numbers do not follow the order of the flow:
     * CANCEL is 3 and UPLOADED is 4.
     */
    public static final int INITIAL = 0;
    public static final int UPLOADING = 1;
    public static final int FAILED = 2;
    public static final int UPLOADED = 4;
    public static final int CANCEL = 3;

    private String imageUrl;
    private int uploadState;
    /**
     * Most recent upload-URL request, kept so that starting another request cancels it.
     */
    private Call<String> pendingCall;
    /**
     * Running transfer task, kept so cancelUpload and a new transfer can stop it. A task cancelled
     * with cancel(true) never reaches onPostExecute, so it reports no state.
     */
    private AsyncTask<String, Integer, String> uploadTask;
    private UploadListener listener;

    /**
     * Only the listener is stored. The context argument is not kept.
     */
    public ImageUploader(Context context, UploadListener listener) {
        this.listener = listener;
    }

    private void requestUploadUrl(final String filePath, String uploadContext) {

        if (pendingCall != null) {
            pendingCall.cancel();
        }
        pendingCall = AppController.getApiClient().getUploadImageUrl(new UploadUrlRequest(uploadContext), new ApiCallback.ResultListener() {
            @Override
            public void onSuccess(String successResponse) {
                // The raw response is parsed on a ParseTask. The upload URL is read from the name
                // field of the resulting IdResponse.
                new ResponseParser.ParseTask("GetUploadImageUrlParams", successResponse, new ResponseParser.ResponseListener() {
                    @Override
                    public void onResponse(BaseResponse responseObject) {
                        // Only status 0 starts the file upload. Any other status reports FAILED
                        // to the listener.
                        if (responseObject.status == 0) {
                            // Any earlier transfer is cancelled before the new task starts, so two
                            // tasks cannot both set imageUrl.
                            cancelUpload();
                            uploadTask = new UploadTask(listener).execute(filePath, ((IdResponse) responseObject).name);
                        } else {
                            uploadState = FAILED;
                            listener.onUploadStateChanged(ImageUploader.FAILED);
                        }

                    }
                }).execute();
            }

            @Override
            public void onError(BaseResponse baseResponse) {
                Logger.logFatal("error code " + baseResponse);
                uploadState = FAILED;
                listener.onUploadStateChanged(ImageUploader.FAILED);
            }
        });
    }

    /**
     * Returns true only if the PUT completes and the response body can be read. HttpURLConnection
     * throws IOException from getInputStream for error statuses, so those paths return false.
     */
    private static boolean uploadFile(String fileName, String uploadUrl) {
        HttpURLConnection httpURLConnection = null;
        DataOutputStream outStream = null;

        try {
            URL url = new URL(uploadUrl);
            httpURLConnection = (HttpURLConnection) FirebasePerfUrlConnection.instrument(url.openConnection());
            httpURLConnection.setDoInput(true);

            httpURLConnection.setDoOutput(true);

            httpURLConnection.setUseCaches(false);

            httpURLConnection.setRequestMethod("PUT");

            httpURLConnection.setRequestProperty("Connection", "Keep-Alive");

            // The x-amz-acl header below asks S3-style storage to make the object publicly
            // readable.
            httpURLConnection.setRequestProperty("Content-Type", "image/jpg;");

            httpURLConnection.setRequestProperty("x-amz-acl", "public-read");

            outStream = new DataOutputStream(httpURLConnection.getOutputStream());

            int bufferSize = 8192;

            byte[] buffer;
            int bytesRead;

            if ("".equals(fileName)) {

            } else {
                FileInputStream fileInputStream = new FileInputStream(fileName);
                // Each read is capped by available() and by 8192 bytes. For a 20000-byte file the
                // reads are 8192, 8192 and 3616 bytes. Then available() gives 0, the read returns
                // 0 and the loop stops.
                bufferSize = Math.min(fileInputStream.available(), bufferSize);
                buffer = new byte[bufferSize];

                // Read file

                bytesRead = fileInputStream.read(buffer, 0, bufferSize);
                while (bytesRead > 0) {
                    outStream.write(buffer, 0, bytesRead);

                    bufferSize = Math.min(fileInputStream.available(), 8192);

                    bytesRead = fileInputStream.read(buffer, 0, bufferSize);
                }

                fileInputStream.close();
            }

            outStream.flush();

            // Reading the response is what completes the request. The body is only logged.
            InputStream responseStream = httpURLConnection.getInputStream();

            StringBuffer b = new StringBuffer();
            int ch;

            while ((ch = responseStream.read()) != -1) {
                b.append((char) ch);
            }

            Logger.logFatal("response:::" + b.toString());

            outStream.close();

            return true;

        } catch (MalformedURLException ex) {

            ex.printStackTrace();
        } catch (IOException ioe) {

            ioe.printStackTrace();
        }

        return false;
    }


    public void cancelUpload() {
        if (uploadTask != null) {
            uploadTask.cancel(true);
        }
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public void startUpload(String filePath, String uploadContext) {
        this.listener.onUploadStateChanged(UPLOADING);
        requestUploadUrl(filePath, uploadContext);
    }

    private class UploadTask extends AsyncTask<String, Integer, String> {

        private WeakReference<UploadListener> listenerRef;

        UploadTask(UploadListener listener) {
            this.listenerRef = new WeakReference<>(listener);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... params) {
            boolean uploaded = uploadFile(params[0], params[1]);
            // The returned address is the upload URL up to the first "?", so a name of the form
            // path?query yields only path.
            if(uploaded)
                return params[1].substring(0, params[1].indexOf("?"));
            return null;
        }

        @Override
        protected void onPostExecute(String imgUrl) {
            super.onPostExecute(imgUrl);
            // The listener is held weakly, so if it has been collected the result is dropped and
            // no state is reported.
            if (listenerRef.get() == null) {
                return;
            }
            if (imgUrl != null) {
                // These calls write the outer ImageUploader's imageUrl and uploadState, which
                // getImageUrl then reads.
                setImageUrl(imgUrl);
                uploadState = UPLOADED;
                listenerRef.get().onUploadStateChanged(UPLOADED);
            } else {
                setImageUrl(null);
                uploadState = FAILED;
                listenerRef.get().onUploadStateChanged(FAILED);
            }
        }
    }

    /**
     * Gets one of the state codes above each time the upload state changes.
     */
    public interface UploadListener {
        void onUploadStateChanged(int stateCode);
    }
}
