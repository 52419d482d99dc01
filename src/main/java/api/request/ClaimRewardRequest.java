/*
 * Builds the parameter map for claiming a referral reward for one plan.
 */
package api.request;

import android.text.TextUtils;

import com.taltenia.application.AppController;
import com.i2e1.taltenia.share.UrlHelper;

import java.util.HashMap;

public class ClaimRewardRequest {

    private int planId;

    public ClaimRewardRequest(int planId) {
        this.planId = planId;
    }

    public HashMap<String, String> getParams() {

        HashMap<String, String> params = new HashMap<>();
        params.put("mobile", AppController.getAppPreferences().getPhoneNumber());
        params.put("appId", AppController.getAppPreferences().getUuid());
        // The plan id is appended to the fixed prefix, e.g. planId 3 gives "refer_plan3".
        params.put("claimType", "refer_plan" + planId);

        String fcmId = AppController.getAppPreferences().getFcmId();
        // TextUtils.isEmpty is true for null or "", so the fcmId key is left out entirely when no
        // token is stored.
        if (!TextUtils.isEmpty(fcmId)) {
            params.put("fcmId", fcmId);
        }

        return params;
    }

    public String getUrl() {
        return UrlHelper.appendAppParams("/api/LinqApi/ClaimReward");
    }
}
