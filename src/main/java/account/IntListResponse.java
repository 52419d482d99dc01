/*
 * Holds a list of Integer ids, which starts empty rather than null.
 */
package account;

import java.util.ArrayList;

public class IntListResponse extends BaseResponse {
    public ArrayList<Integer> ids = new ArrayList<>();
}
