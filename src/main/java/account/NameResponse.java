package account;

/**
 * Single title string; it stays null until set.
 */
public class NameResponse extends BaseResponse {
    public String title;
}
