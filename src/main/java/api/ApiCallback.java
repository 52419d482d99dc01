/*
 * Turns the outcome of one asynchronous Retrofit call into a single ResultListener decision, and
 * reports each reply to the event tracker with its elapsed milliseconds. A 2xx body is parsed into
 * a BaseResponse, and its status and message choose the branch: listener error, logout, or token
 * renewal and then a retry of a cloned call. Any other status passes the raw string to onSuccess.
 * Transport errors and non-2xx replies both go through handleFailure, which maps them to a
 * BaseResponse for onError.
 */
package api;

import android.os.SystemClock;

import com.taltenia.application.AppController;
import com.i2e1.taltenia.share.AppUtils;
import com.i2e1.taltenia.share.Logger;

import api.request.GenerateTokenRequest;

import account.BaseResponse;
import account.ResponseParser;

import okhttp3.Request;
import okhttp3.ResponseBody;

import java.io.IOException;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ApiCallback implements Callback<String> {

    /**
     * Taken from elapsedRealtime in the constructor, so durations count from when this callback
     * was built and are not affected by wall-clock changes. A retry after renewal gets a new
     * callback and so restarts the clock.
     */
    private long startTime;

    private ResultListener listener;

    public ApiCallback(ResultListener listener) {
        this.listener = listener;
        this.startTime = SystemClock.elapsedRealtime();
    }

    private void renewToken(final Call<String> call) {
        GenerateTokenRequest generateTokenRequest = new GenerateTokenRequest();
        AppController.getApiClient().requestToken(generateTokenRequest, new ResultListener() {
            @Override
            public void onSuccess(String response) {
                BaseResponse response2 = ResponseParser.parse("RenewTokenParam", response);
                if (response2.status == 0) {
                    // A Retrofit Call runs only once, so a clone is sent instead. The new
                    // ApiCallback wraps the same listener, so the caller sees only the retried
                    // call's result.
                    Call<String> callClone = call.clone();
                    callClone.enqueue(new ApiCallback(listener));
                }
                else {
                    listener.onError(response2);
                }
            }

            @Override
            public void onError(BaseResponse response) {
                listener.onError(response);
            }
        });
    }

    private void clearSession() {
        AppUtils.logout(AppController.getInstance());
    }

    @Override
    public void onFailure(Call<String> call, Throwable t) {
        handleFailure(call, t, null);
    }

    @Override
    public void onResponse(Call<String> call, Response<String> response) {

        if (response.isSuccessful()) {

            long endTime = SystemClock.elapsedRealtime();
            Request req = call.request();

            String responseString = response.body();
            Logger.log("fatal", "Response data : " + responseString);

            BaseResponse response2 = ResponseParser.parse("RetrofitRequestParams", responseString);
            if (response2.status != 0) {
                // TOKEN_EXPIRED is not reported as a failure and gets no timing, since on most
                // URLs it leads into renewal rather than an error.
                if (!"TOKEN_EXPIRED".equals(response2.message)) {
                    AppController.getEventTracker().sendApiFailure("onApiFailure", "" + response2.status, response2.message, req.url().toString());
                    AppController.getEventTracker().sendApiTiming(endTime - startTime, "" + response2.status, response2.message, req.url().toString());
                }
            }
            else {
                AppController.getEventTracker().sendApiTiming(endTime - startTime, "" + response2.status, "", req.url().toString());
            }

            // Checked in order. 605 goes to onError. Status 1 with VALIDATION_ERROR or NOT_ALLOWED
            // logs out without calling the listener. Status 1 with TOKEN_EXPIRED renews unless the
            // URL is the token endpoint, which keeps renewal from looping. Any other status,
            // non-zero included, reaches onSuccess with the unparsed string.
            if (response2.status == 605) {
                listener.onError(response2);
            } else if (response2.status == 1 && "VALIDATION_ERROR".equals(response2.message)) {
                clearSession();
            } else if (response2.status == 1 && "NOT_ALLOWED".equals(response2.message)) {
                clearSession();
            } else if (response2.status == 1 && "TOKEN_EXPIRED".equals(response2.message) && !req.url().toString().contains("/api/Linq/generateToken")) {
                renewToken(call);
            } else {
                listener.onSuccess(responseString);
            }
        }

        else {
            handleFailure(call, null, response);
        }
    }

    private void handleFailure(Call<String> call, Throwable throwable, Response<String> response) {
        long endTime = SystemClock.elapsedRealtime();
        Request request = call.request();
        BaseResponse baseResp = BaseResponse.genericError();

        if (throwable != null) {
            throwable.printStackTrace();
            // These checks run one after another on the throwable's text, so if more than one
            // matches, the last one wins. A throwable that matches none keeps the generic error.
            if (throwable.toString().contains("UnknownHostException")) {
                baseResp = BaseResponse.noInternet();
            }

            if (throwable.toString().contains("SocketTimeoutException")) {
                baseResp = BaseResponse.slowInternet();
            }

            if (throwable.toString().contains("ConnectException")) {
                baseResp = BaseResponse.serverUnreachable();
            }

            if (throwable.toString().contains("SSLHandshakeException")) {
                baseResp = BaseResponse.sslHandshakeFailure();
            }
        } else if (response != null) {
            ResponseBody errorBody = response.errorBody();
            if (errorBody != null) {
                try {
                    // The status stays that of the generic error; only the message becomes the
                    // error body plus the HTTP code, so a 500 reply ends with " Server Status
                    // Code: 500". If reading fails, the generic message is kept.
                    baseResp.message = new String(errorBody.bytes());
                    baseResp.message = baseResp.message + " Server Status Code: " + response.code();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        // Brand preferences can silence tracking for a given status, but the log line and onError
        // below still run.
        if (!AppController.getBrandPrefs().isErrorCodeDisabled(baseResp.status)) {
            AppController.getEventTracker().sendApiFailure("onFailure", "" + baseResp.status, baseResp.message, request.url().toString());
            AppController.getEventTracker().sendApiTiming(endTime - startTime, "" + baseResp.status, baseResp.message, request.url().toString());
        }

        Logger.log("fatal", "Response url : " + request.url().toString() + " error : " + baseResp.toString());
        listener.onError(baseResp);
    }

    public interface ResultListener {
        void onSuccess(String response);
        void onError(BaseResponse response);
    }
}
