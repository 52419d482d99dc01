package account;

public class PositionResponse extends BaseResponse {
    /**
     * Stays -1 until the response sets a position.
     */
    public int selectedIndex = -1;
}
