/*
 * Holds a numeric id and a name alongside the shared response fields.
 */
package account;

public class IdResponse extends BaseResponse {
    public long id;
    public String name;
}
