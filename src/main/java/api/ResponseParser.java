/*
 * Converts a finished Retrofit response into a BaseResponse. A 2xx body is logged and parsed under
 * paramName; any other code yields a generic error without reading the error body.
 */
package api;

import account.BaseResponse;

import com.i2e1.taltenia.share.Logger;

import retrofit2.Response;

public class ResponseParser {

    public static BaseResponse parseResponse(String paramName, Response<String> response) {

        BaseResponse baseResponse;
        if (response.isSuccessful()) {
            String responseString = response.body();
            Logger.log("fatal", "Response data : " + responseString);
            baseResponse = account.ResponseParser.parse(paramName, responseString);
        }
        else {
            baseResponse = BaseResponse.genericError();
        }

        return baseResponse;
    }
}
