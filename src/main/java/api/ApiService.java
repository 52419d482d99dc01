/*
 * Declares the app's HTTP calls for Retrofit, which builds the implementation. Every method takes
 * its target through @Url, so the address comes from the caller rather than from an annotation.
 * All methods but removeToken return Call<String>, which matches ApiCallback's Callback<String>.
 * GET methods send their inputs as a query map, except getJson and removeToken, which take only
 * the URL. POST methods send a RequestBody, except postWithToken.
 */
package api;

import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import java.util.HashMap;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Headers;
import retrofit2.http.POST;
import retrofit2.http.QueryMap;
import retrofit2.http.Url;

public interface ApiService {

    //Basic Api
    @POST
    @Headers({"Content-Type: application/json"})
    Call<String> startTracking(@Url String url, @Body RequestBody body);

    @GET
    @Headers({"Content-Type: application/x-www-form-urlencoded"})
    Call<String> shortenUrl(@Url String url, @QueryMap HashMap<String, String> params);


    /**
     * ApiCallback skips token renewal only for URLs containing /api/Linq/generateToken. A
     * TOKEN_EXPIRED reply to any other URL, including this one if it lacks that path, triggers a
     * renewal and retry.
     */
    @POST
    @Headers({"Content-Type: application/json"})
    Call<String> generateToken(@Url String url, @Body RequestBody body);

    /**
     * Retrofit URL-encodes each query map entry and rejects a null key or value when the request
     * is built.
     */
    @GET
    @Headers({"Content-Type: application/x-www-form-urlencoded"})
    Call<String> getPaidUserData(@Url String url, @QueryMap HashMap<String, String> params);


    /**
     * Retrofit builds a new Call each time a method here is invoked, and each Call can run only
     * once, which is why ApiCallback clones before a retry.
     */
    @POST
    @Headers({"Content-Type: application/json"})
    Call<String> resendOtp(@Url String url, @Body RequestBody body);

    /**
     * A HashMap holds one value per key, so a parameter cannot repeat in the query string through
     * this map.
     */
    @GET
    @Headers({"Content-Type: application/json"})
    Call<String> getProducts(@Url String url, @QueryMap HashMap<String, String> params);

    @POST
    @Headers({"Content-Type: application/json"})
    Call<String> saveLinqQuestions(@Url String url, @Body RequestBody body);

    @POST
    @Headers({"Content-Type: application/json"})
    Call<String> syncContacts(@Url String url, @Body RequestBody body);

    @GET
    @Headers({"Content-Type: application/x-www-form-urlencoded"})
    Call<String> getReferralCards(@Url String url, @QueryMap HashMap<String, String> params);

    @GET
    @Headers({"Content-Type: application/json"})
    Call<String> getSharedList(@Url String url, @QueryMap HashMap<String, String> params);

    @POST
    @Headers({"Content-Type: application/json"})
    Call<String> registerFeedback(@Url String url, @Body RequestBody body);

    @GET
    @Headers({"Content-Type: application/x-www-form-urlencoded"})
    Call<String> getSubSection(@Url String url, @QueryMap HashMap<String, String> params);

    @GET
    @Headers({"Content-Type: application/json"})
    Call<String> getVelfieCriteria(@Url String url, @QueryMap HashMap<String, String> params);

    @POST
    @Headers({"Content-Type: application/json"})
    Call<String> sendCardEvent(@Url String url, @Body RequestBody body);

    /**
     * Unlike the other POST methods, this one sends its parameters in the query string with no
     * body. Its static header is added beside whatever HeaderInterceptor sets.
     */
    @POST
    @Headers({"i2e1-token:YOUR_API_TOKEN"})
    Call<String> postWithToken(@Url String url, @QueryMap HashMap<String, String> params);


    @GET
    @Headers({"Content-Type: application/x-www-form-urlencoded"})
    Call<String> registerVisitor(@Url String url, @QueryMap HashMap<String, String> params);

    @GET
    @Headers({"Content-Type: application/json"})
    Call<String> sendVisitorReportMail(@Url String url, @QueryMap HashMap<String, String> params);

    @POST
    @Headers({"Content-Type: application/json"})
    Call<String> signIn(@Url String url, @Body RequestBody body);

    @POST
    @Headers({"Content-Type: application/json"})
    Call<String> captureEvents(@Url String url, @Body RequestBody body);

    @POST
    @Headers({"Content-Type: application/json"})
    Call<String> createBrand(@Url String url, @Body RequestBody body);

    /**
     * Declared as GET like the other query-map calls, so the delete reaches the server through the
     * URL and query string only.
     */
    @GET
    @Headers({"Content-Type: application/x-www-form-urlencoded"})
    Call<String> deleteAccount(@Url String url, @QueryMap HashMap<String, String> params);

    @GET
    @Headers({"Content-Type: application/x-www-form-urlencoded"})
    Call<String> deleteListing(@Url String url, @QueryMap HashMap<String, String> params);

    @GET
    @Headers({"Content-Type: application/x-www-form-urlencoded"})
    Call<String> getLinqAnswers(@Url String url, @QueryMap HashMap<String, String> params);

    @GET
    @Headers({"Content-Type: application/x-www-form-urlencoded"})
    Call<String> getLinqQuestions(@Url String url, @QueryMap HashMap<String, String> params);

    @POST
    @Headers({"Content-Type: application/json"})
    Call<String> updateListing(@Url String url, @Body RequestBody body);

    @POST
    @Headers({"Content-Type: application/json"})
    Call<String> updateProducts(@Url String url, @Body RequestBody body);

    @GET
    @Headers({"Content-Type: application/x-www-form-urlencoded"})
    Call<String> generateMagicQr(@Url String url, @QueryMap HashMap<String, String> params);

    @POST
    @Headers({"Content-Type: application/json"})
    Call<String> updateUserProfile(@Url String url, @Body RequestBody body);

    @POST
    @Headers({"Content-Type: application/json"})
    Call<String> verifyCall(@Url String url, @Body RequestBody body);

    @GET
    @Headers({"Content-Type: application/x-www-form-urlencoded"})
    Call<String> generatePdfAssets(@Url String url, @QueryMap HashMap<String, String> params);

    @GET
    @Headers({"Content-Type: application/x-www-form-urlencoded"})
    Call<String> getAllCategories(@Url String url, @QueryMap HashMap<String, String> params);

    @GET
    @Headers({"Content-Type: application/x-www-form-urlencoded"})
    Call<String> getLinqAssets(@Url String url, @QueryMap HashMap<String, String> params);

    @POST
    @Headers({"Content-Type: application/json"})
    Call<String> verifyUser(@Url String url, @Body RequestBody body);

    @GET
    @Headers({"Content-Type: application/x-www-form-urlencoded"})
    Call<String> getNewBoards(@Url String url, @QueryMap HashMap<String, String> params);

    @GET
    @Headers({"Content-Type: application/x-www-form-urlencoded"})
    Call<String> getBrand(@Url String url, @QueryMap HashMap<String, String> params);

    @GET
    @Headers({"Content-Type: application/x-www-form-urlencoded"})
    Call<String> getCardByType(@Url String url, @QueryMap HashMap<String, String> params);

    @GET
    @Headers({"Content-Type: application/x-www-form-urlencoded"})
    Call<String> claimReward(@Url String url, @QueryMap HashMap<String, String> params);

    @POST
    @Headers({"Content-Type: application/json"})
    Call<String> approveReviews(@Url String url, @Body RequestBody body);

    /**
     * The Remove-Token: 1 header makes HeaderInterceptor drop both Authorization and this marker,
     * so the request goes out without a bearer token. It returns ResponseBody, not String, so
     * ApiCallback cannot handle it.
     */
    @GET
    @Headers("Remove-Token: 1")
    Call<ResponseBody> removeToken(@Url String url);

    /**
     * Takes only a URL and no query map, so any parameters must already be in the string.
     */
    @GET
    @Headers({"Content-Type: application/json"})
    Call<String> getJson(@Url String url);

    @GET
    @Headers({"Content-Type: application/json"})
    Call<String> getConfig(@Url String url, @QueryMap HashMap<String, String> params);

    @GET
    @Headers({"Content-Type: application/json"})
    Call<String> getUploadUrl(@Url String url, @QueryMap HashMap<String, String> params);

    @POST
    @Headers({"Content-Type: application/json"})
    Call<String> deleteProducts(@Url String url, @Body RequestBody body);

    @GET
    @Headers({"Content-Type: application/json"})
    Call<String> getClientIpLocation(@Url String url, @QueryMap HashMap<String, String> params);

    @GET
    @Headers({"Content-Type: application/x-www-form-urlencoded"})
    Call<String> getReviews(@Url String url, @QueryMap HashMap<String, String> params);

    @GET
    @Headers({"Content-Type: application/json"})
    Call<String> getListing(@Url String url, @QueryMap HashMap<String, String> params);

    /**
     * Search criteria travel in the JSON body rather than a query map, so they are not part of the
     * URL that ApiCallback sends to the event tracker.
     */
    @POST
    @Headers({"Content-Type: application/json"})
    Call<String> search(@Url String url, @Body RequestBody body);

    @GET
    @Headers({"Content-Type: application/x-www-form-urlencoded"})
    Call<String> getMarkerById(@Url String url, @QueryMap HashMap<String, String> params);
}
