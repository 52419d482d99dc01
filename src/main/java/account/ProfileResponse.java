package account;

/**
 * Business profile fields. The strings stay null until set.
 */
public class ProfileResponse extends BaseResponse {
    public boolean isVerified;
    public String businessName;
    public String address;
    public String locality;
    public String phone;
    public String website;
}
