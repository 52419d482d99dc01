package account;

public class PositionResponse extends BaseResponse {
    /**
     * Stays -1 until the response sets the listing id.
     */
    public int listingId = -1;
}
