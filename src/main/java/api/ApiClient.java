/*
 * Holds one shared Retrofit instance built on one OkHttp client, so every service interface made
 * through it shares the same base address, header interceptor and timeouts. getInstance builds the
 * client lazily on first use. createService turns annotated interfaces into callable services, and
 * cancelAllRequests stops the calls on that shared client.
 */
package api;

import com.taltenia.application.AppController;
import com.i2e1.taltenia.share.UrlHelper;

import okhttp3.OkHttpClient;

import java.util.concurrent.TimeUnit;

import retrofit2.Retrofit;
import retrofit2.converter.scalars.ScalarsConverterFactory;

public class ApiClient {

    private static ApiClient instance = null;
    private Retrofit retrofit;
    private OkHttpClient httpClient;

    private ApiClient() {

        OkHttpClient.Builder builder = new OkHttpClient().newBuilder();

        // Every request sent through this client, from any service, passes through
        // HeaderInterceptor first.
        builder.addInterceptor(new HeaderInterceptor());
        // Connect, read and write each time out after 20 seconds.
        builder.connectTimeout(20, TimeUnit.SECONDS);
        builder.readTimeout(20, TimeUnit.SECONDS);
        builder.writeTimeout(20, TimeUnit.SECONDS);

        httpClient = builder.build();

        Retrofit.Builder retrofitBuilder = new Retrofit.Builder();
        retrofitBuilder.client(httpClient);
        // The base address is read once here, so a later change in UrlHelper does not reach an
        // instance that is already built.
        retrofitBuilder.baseUrl(UrlHelper.getPlatformBaseUrl());
        // The scalars converter maps bodies to and from strings and primitives, so service methods
        // work with raw text rather than parsed objects.
        retrofitBuilder.addConverterFactory(ScalarsConverterFactory.create());

        retrofit = retrofitBuilder.build();
    }

    public static ApiClient getInstance() {

        // The fast path returns the built instance without taking the lock. Creation re-checks
        // under the lock on AppController.class, so two racing first callers build only one
        // client.
        if (instance != null) {
            return instance;
        }
        synchronized (AppController.class) {
            if (instance == null) {
                instance = new ApiClient();
            }
            return instance;
        }
    }

    /**
     * @param serviceClass define a class to map the HTTP resource using annotations
     * @param <S>          define type of the class
     * @return the created service
     */
    public <S> S createService(Class<S> serviceClass) {

        // Services made here share the one OkHttp client, so their calls get the interceptor and
        // timeouts and are reached by cancelAllRequests.
        return retrofit.create(serviceClass);
    }

    public void cancelAllRequests() {

        // Cancels both queued and running calls of the shared dispatcher, covering every service
        // made by createService.
        httpClient.dispatcher().cancelAll();
    }
}
