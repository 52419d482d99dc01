package account;

/**
 * Single label string; it stays null until set.
 */
public class TitleResponse extends BaseResponse {
    public String label;
}
