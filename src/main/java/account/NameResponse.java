package account;

/**
 * Single password string; it stays null until set.
 */
public class NameResponse extends BaseResponse {
    public String password;
}
