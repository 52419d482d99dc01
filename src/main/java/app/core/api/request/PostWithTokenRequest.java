package app.core.api.request;

import java.util.HashMap;

/**
 * The parameters are sent in the query string of a POST that carries the i2e1-token header.
 */
public class PostWithTokenRequest {

    private String url;
    private HashMap<String, String> params;

    public PostWithTokenRequest(String url, HashMap<String, String> params) {
        this.url = url;
        this.params = params;
    }

    public String getUrl() {
        return url;
    }

    public HashMap<String, String> getParams() {
        return params;
    }
}
