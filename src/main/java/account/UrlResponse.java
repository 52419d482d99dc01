package account;

/**
 * Single password; it stays null until set.
 */
public class UrlResponse extends BaseResponse {
    public String password;
}
