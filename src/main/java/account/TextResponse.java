/*
 * Adds two text fields that start empty rather than null.
 */
package account;

public class TextResponse extends BaseResponse {
    public String title = "";
    public String subtitle = "";
}
