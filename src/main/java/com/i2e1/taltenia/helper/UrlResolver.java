package com.i2e1.taltenia.helper;

import android.content.Context;

import com.i2e1.taltenia.share.WebRequestUtils;

/**
 * WebRequestUtils.fetchRedirectUrl under the names the share screen uses: the title of the
 * progress dialog may be null, and the callback gets the resolved link or a failure.
 */
public class UrlResolver {

    public interface Callback {
        void onRedirectResolved(String url);

        void onFailure();
    }

    public static void resolveUrl(Context context, String url, String title, final Callback callback) {
        WebRequestUtils.fetchRedirectUrl(context, url, title, new WebRequestUtils.UrlCallback() {
            @Override
            public void onSuccess(String resolvedUrl) {
                callback.onRedirectResolved(resolvedUrl);
            }

            @Override
            public void onFailure() {
                callback.onFailure();
            }
        });
    }
}
