/*
 * Maps a parsed paid-user response to an account status, choosing the premium subclass only for
 * paging responses.
 */
package linq.core.account.model;

import account.BaseResponse;
import account.PagingResponse;

/**
 * A plain account; a PremiumAccountStatus when the paid-plan answer is a plan record.
 */
public class AccountStatus {

    /**
     * Read from the parsed getPaidUserData answer (a PagingResponse), or null when none is stored:
     * as in ManageLinqFragment, its reports flag is what enables the premium reports.
     */
    public static AccountStatus from(BaseResponse paidUserData) {
        // A PagingResponse yields a premium status whose enabled flag is its hasMore field;
        // anything else, null included, gives a plain status.
        if (paidUserData instanceof PagingResponse) {
            return new PremiumAccountStatus(((PagingResponse) paidUserData).hasMore);
        }
        return new AccountStatus();
    }
}
