/*
 * Adds nothing beyond the shared response fields, for replies that carry only those.
 */
package account;

public class SimpleResponse extends BaseResponse {
}
