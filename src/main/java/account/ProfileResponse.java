package account;

/**
 * The signed-in user's fields from the sign-in answer. The strings stay null until set.
 */
public class ProfileResponse extends BaseResponse {
    public boolean isSalesPerson;
    public String nasId;
    public String appId;
    public String userName;
    public String email;
    public String authToken;
}
