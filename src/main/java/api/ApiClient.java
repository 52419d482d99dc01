package api;

import com.taltenia.application.AppController;
import com.i2e1.taltenia.share.UrlHelper;

import i.d0;

import java.util.concurrent.TimeUnit;

import retrofit2.t;
import retrofit2.y.a.k;

/**
 * Holds the one shared client. Every service made by createService uses the same client, base URL
 * and HeaderInterceptor.
 */
public class ApiClient {

    private static ApiClient instance = null;
    private t retrofit;
    private d0 httpClient;

    private ApiClient() {

        d0.b_2 builder = new d0().x();

        builder.a(new HeaderInterceptor());
        builder.c(20, TimeUnit.SECONDS);
        builder.d(20, TimeUnit.SECONDS);
        builder.e(20, TimeUnit.SECONDS);

        httpClient = builder.b();

        t.b_2 retrofitBuilder = new t.b_2();
        retrofitBuilder.f(httpClient);
        // The base URL is read only once, when the single instance is built. Later changes to it
        // are not seen by this client.
        retrofitBuilder.b(UrlHelper.getPlatformBaseUrl());
        retrofitBuilder.a(k.f());

        retrofit = retrofitBuilder.d();
    }

    public static ApiClient getInstance() {

        if (instance != null) {
            return instance;
        }
        synchronized (AppController.class) {
            // Checked again under the lock so that two threads passing the first check together
            // still build only one client.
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

        return retrofit.b(serviceClass);
    }

    /**
     * Acts on the one shared client, so it reaches calls from every service made by createService.
     */
    public void cancelAllRequests() {

        httpClient.o().a();
    }
}
