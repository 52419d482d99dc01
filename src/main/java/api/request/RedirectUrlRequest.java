package api.request;

/**
 * The request goes to the URL itself; the server answers with {"url": <the link it resolves to>}.
 */
public class RedirectUrlRequest {

    private String url;

    public RedirectUrlRequest(String url) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }
}
