/*
 * Holds four media link strings, each defaulting to an empty string instead of null.
 */
package account;

public class MediaResponse extends BaseResponse {
    public String menu = "", offer = "",
            catalogue = "", payment = "";
}
