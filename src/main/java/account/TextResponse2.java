/*
 * Holds a single string value, which is null until assigned.
 */
package account;

public class TextResponse2 extends BaseResponse {
    public String value;
}
