/*
 * Holds a latitude and longitude pair, both 0.0 until assigned.
 */
package account;

public class CoordinatesResponse extends BaseResponse {
    public double latitude;
    public double longitude;
}
