/*
 * Holds paging state: pageSize defaults to 2 and hasMore starts false.
 */
package account;

public class PagingResponse extends BaseResponse {
    public int pageSize = 2;
    public boolean hasMore = false;
}
