package account;

/**
 * Single nasId string; it stays null until set.
 */
public class TitleResponse extends BaseResponse {
    public String nasId;
}
