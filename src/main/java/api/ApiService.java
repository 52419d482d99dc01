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
    Call<String> postJson1(@Url String url, @Body RequestBody body);

    /**
     * Query map entries go into the URL query string, and Retrofit rejects null keys or values.
     */
    @GET
    @Headers({"Content-Type: application/x-www-form-urlencoded"})
    Call<String> formRequest1(@Url String url, @QueryMap HashMap<String, String> params);


    @POST
    @Headers({"Content-Type: application/json"})
    Call<String> postJson2(@Url String url, @Body RequestBody body);

    @GET
    @Headers({"Content-Type: application/x-www-form-urlencoded"})
    Call<String> formRequest2(@Url String url, @QueryMap HashMap<String, String> params);


    @POST
    @Headers({"Content-Type: application/json"})
    Call<String> postJson3(@Url String url, @Body RequestBody body);

    /**
     * Sends the map as URL query parameters, just like the formRequest calls; only the
     * Content-Type header differs.
     */
    @GET
    @Headers({"Content-Type: application/json"})
    Call<String> queryJson1(@Url String url, @QueryMap HashMap<String, String> params);

    @POST
    @Headers({"Content-Type: application/json"})
    Call<String> postJson4(@Url String url, @Body RequestBody body);

    @POST
    @Headers({"Content-Type: application/json"})
    Call<String> postJson5(@Url String url, @Body RequestBody body);

    @GET
    @Headers({"Content-Type: application/x-www-form-urlencoded"})
    Call<String> formRequest3(@Url String url, @QueryMap HashMap<String, String> params);

    @GET
    @Headers({"Content-Type: application/json"})
    Call<String> queryJson2(@Url String url, @QueryMap HashMap<String, String> params);

    @POST
    @Headers({"Content-Type: application/json"})
    Call<String> postJson6(@Url String url, @Body RequestBody body);

    @GET
    @Headers({"Content-Type: application/x-www-form-urlencoded"})
    Call<String> formRequest4(@Url String url, @QueryMap HashMap<String, String> params);

    @GET
    @Headers({"Content-Type: application/json"})
    Call<String> queryJson3(@Url String url, @QueryMap HashMap<String, String> params);

    @POST
    @Headers({"Content-Type: application/json"})
    Call<String> postJson7(@Url String url, @Body RequestBody body);

    @POST
    @Headers({"i2e1-token:YOUR_API_TOKEN"})
    Call<String> postWithToken(@Url String url, @QueryMap HashMap<String, String> params);


    @GET
    @Headers({"Content-Type: application/x-www-form-urlencoded"})
    Call<String> formRequest5(@Url String url, @QueryMap HashMap<String, String> params);

    @GET
    @Headers({"Content-Type: application/json"})
    Call<String> queryJson4(@Url String url, @QueryMap HashMap<String, String> params);

    @POST
    @Headers({"Content-Type: application/json"})
    Call<String> postJson8(@Url String url, @Body RequestBody body);

    @POST
    @Headers({"Content-Type: application/json"})
    Call<String> postJson9(@Url String url, @Body RequestBody body);

    @POST
    @Headers({"Content-Type: application/json"})
    Call<String> postJson10(@Url String url, @Body RequestBody body);

    @GET
    @Headers({"Content-Type: application/x-www-form-urlencoded"})
    Call<String> formRequest6(@Url String url, @QueryMap HashMap<String, String> params);

    @GET
    @Headers({"Content-Type: application/x-www-form-urlencoded"})
    Call<String> formRequest7(@Url String url, @QueryMap HashMap<String, String> params);

    @GET
    @Headers({"Content-Type: application/x-www-form-urlencoded"})
    Call<String> formRequest8(@Url String url, @QueryMap HashMap<String, String> params);

    @GET
    @Headers({"Content-Type: application/x-www-form-urlencoded"})
    Call<String> formRequest9(@Url String url, @QueryMap HashMap<String, String> params);

    @POST
    @Headers({"Content-Type: application/json"})
    Call<String> postJson11(@Url String url, @Body RequestBody body);

    @POST
    @Headers({"Content-Type: application/json"})
    Call<String> postJson12(@Url String url, @Body RequestBody body);

    @GET
    @Headers({"Content-Type: application/x-www-form-urlencoded"})
    Call<String> formRequest10(@Url String url, @QueryMap HashMap<String, String> params);

    @POST
    @Headers({"Content-Type: application/json"})
    Call<String> postJson13(@Url String url, @Body RequestBody body);

    @POST
    @Headers({"Content-Type: application/json"})
    Call<String> postJson14(@Url String url, @Body RequestBody body);

    @GET
    @Headers({"Content-Type: application/x-www-form-urlencoded"})
    Call<String> formRequest11(@Url String url, @QueryMap HashMap<String, String> params);

    @GET
    @Headers({"Content-Type: application/x-www-form-urlencoded"})
    Call<String> formRequest12(@Url String url, @QueryMap HashMap<String, String> params);

    @GET
    @Headers({"Content-Type: application/x-www-form-urlencoded"})
    Call<String> formRequest13(@Url String url, @QueryMap HashMap<String, String> params);

    @POST
    @Headers({"Content-Type: application/json"})
    Call<String> postJson15(@Url String url, @Body RequestBody body);

    @GET
    @Headers({"Content-Type: application/x-www-form-urlencoded"})
    Call<String> formRequest14(@Url String url, @QueryMap HashMap<String, String> params);

    @GET
    @Headers({"Content-Type: application/x-www-form-urlencoded"})
    Call<String> formRequest15(@Url String url, @QueryMap HashMap<String, String> params);

    @GET
    @Headers({"Content-Type: application/x-www-form-urlencoded"})
    Call<String> formRequest16(@Url String url, @QueryMap HashMap<String, String> params);

    @GET
    @Headers({"Content-Type: application/x-www-form-urlencoded"})
    Call<String> formRequest17(@Url String url, @QueryMap HashMap<String, String> params);

    @POST
    @Headers({"Content-Type: application/json"})
    Call<String> postJson16(@Url String url, @Body RequestBody body);

    /**
     * Remove-Token: 1 is a marker for HeaderInterceptor, which drops the Authorization header and
     * the marker before sending. The result is a raw ResponseBody, which the caller has to close.
     */
    @GET
    @Headers("Remove-Token: 1")
    Call<ResponseBody> removeToken(@Url String url);

    /**
     * Same as the queryJson calls but with no parameters.
     */
    @GET
    @Headers({"Content-Type: application/json"})
    Call<String> getJson(@Url String url);

    @GET
    @Headers({"Content-Type: application/json"})
    Call<String> queryJson5(@Url String url, @QueryMap HashMap<String, String> params);

    @GET
    @Headers({"Content-Type: application/json"})
    Call<String> queryJson6(@Url String url, @QueryMap HashMap<String, String> params);

    @POST
    @Headers({"Content-Type: application/json"})
    Call<String> postJson17(@Url String url, @Body RequestBody body);

    @GET
    @Headers({"Content-Type: application/json"})
    Call<String> queryJson7(@Url String url, @QueryMap HashMap<String, String> params);

    @GET
    @Headers({"Content-Type: application/x-www-form-urlencoded"})
    Call<String> formRequest18(@Url String url, @QueryMap HashMap<String, String> params);

    @GET
    @Headers({"Content-Type: application/json"})
    Call<String> queryJson8(@Url String url, @QueryMap HashMap<String, String> params);

    @POST
    @Headers({"Content-Type: application/json"})
    Call<String> postJson18(@Url String url, @Body RequestBody body);

    @GET
    @Headers({"Content-Type: application/x-www-form-urlencoded"})
    Call<String> formRequest19(@Url String url, @QueryMap HashMap<String, String> params);
}
