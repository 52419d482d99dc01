/*
 * Rewrites every request passing through OkHttp: it logs the request and stamps fixed app identity
 * headers. It then adds the bearer token stored for the exact URL, and strips that token when
 * Remove-Token is 1.
 */
package api;

import android.text.TextUtils;

import com.taltenia.application.AppController;
import com.i2e1.taltenia.share.Logger;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

import java.io.IOException;

public class HeaderInterceptor implements Interceptor {

    @Override
    public Response intercept(Chain chain) throws IOException {

        Request request = chain.request();
        Logger.logFatal("OkHttpInterceptor url : " + request.url().toString() + " headers : " + request.headers());

        Request.Builder builder = request.newBuilder();
        // header() replaces any value of the same name, so these fixed values override ones
        // already on the request.
        builder.header("version-code", String.valueOf(436));
        builder.header("version-name", "2.2.7");
        builder.header("package-name", "com.example.taltenia");
        builder.header("User-Agent", "Swap");


        // Adding token
        String token = AppController.getAppPreferences().getTokenForUrl(request.url().toString());
        if(!TextUtils.isEmpty(token)) {
            builder.header("Authorization", "Bearer " + token);
        }

        // Strip the token when the request asks for it
        String removeTokenHeader = request.header("Remove-Token");
        // Runs after the token is added, so the marker always wins. The marker header itself is
        // removed as well.
        if(!TextUtils.isEmpty(removeTokenHeader) && "1".equals(removeTokenHeader)) {
            builder.removeHeader("Authorization");
            builder.removeHeader("Remove-Token");
        }

        Request newRequest = builder.build();
        return chain.proceed(newRequest);
        
    }

}
