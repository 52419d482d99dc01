/*
 * Holds a raw JSONObject payload, which is null until assigned.
 */
package account;

import org.json.JSONObject;

public class JsonResponse extends BaseResponse {
    public JSONObject payload;
}
