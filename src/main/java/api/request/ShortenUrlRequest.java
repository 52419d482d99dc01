/*
 * Builds the parameters for shortening a link given as separate host, path and parameter parts,
 * each URL-encoded before it goes into the map.
 */
package api.request;

import com.taltenia.application.AppController;
import com.i2e1.taltenia.share.UrlHelper;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;

public class ShortenUrlRequest {

    String host, path, parameters;

    public ShortenUrlRequest(String host, String path, String parameters) {
        this.host = host;
        this.path = path;
        this.parameters = parameters;
    }

    public HashMap<String, String> getParams() {
        HashMap<String, String> params=new HashMap<String, String>();
        params.put("mobile", AppController.getAppPreferences().getPhoneNumber());
        params.put("appId",AppController.getAppPreferences().getUuid());
        try {
            // URLEncoder uses form encoding, so a path "a b/c" becomes "a+b%2Fc". Host, path and
            // parameters must be non-null. The mobile number and appId above are put unencoded.
            params.put("host", URLEncoder.encode(host, "UTF-8"));
            params.put("path", URLEncoder.encode(path, "UTF-8"));
            params.put("parameters", URLEncoder.encode(parameters, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        return params;

    }

    public String getUrl() {
        return UrlHelper.appendAppParams("/api/Linq/Shorten");
    }
}
