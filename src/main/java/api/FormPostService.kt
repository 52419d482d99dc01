/*
 * Declares a Retrofit GET to a caller-supplied URL that sends the given fields as query parameters
 * and returns the response body as a string.
 */
package api

import retrofit2.Response
import retrofit2.http.GET
import retrofit2.http.Headers
import retrofit2.http.QueryMap
import retrofit2.http.Url

interface FormPostService {
    @GET
    @Headers("Content-Type: application/x-www-form-urlencoded")
    suspend fun postForm(@Url url:String, @QueryMap fields: HashMap<String, String>) : Response<String>
}
