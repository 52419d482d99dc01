package account;

/**
 * Single link; it stays null until set.
 */
public class UrlResponse extends BaseResponse {
    public String link;
}
