/*
 * Builds the parameters for mailing a visitor-answers report for one listing, covering a date
 * range, in a chosen file type and to a given email address.
 */
package api.request;

import com.taltenia.application.AppController;
import com.i2e1.taltenia.share.AppPreferences;
import com.i2e1.taltenia.share.UrlHelper;

import java.util.HashMap;

public class VisitorReportMailRequest {

    private AppPreferences session;
    private long listingId;
    private String fromDate;
    private String toDate;
    private String email;
    private String fileType;

    public VisitorReportMailRequest(long listingId, String fromDate, String toDate, String email,
                                    String fileType) {
        this.listingId = listingId;
        this.fromDate = fromDate;
        this.toDate = toDate;
        this.email = email;
        this.fileType = fileType;
        // The preferences object is captured here, and the app id and mobile number are read from
        // it when getParams runs.
        session = AppController.getAppPreferences();
    }

    public HashMap<String, String> getParams() {

        HashMap<String, String> params = new HashMap<String, String>();
        // The listing id is sent as a decimal string. The dates, email and file type pass through
        // as given with no format check, so the caller must supply what the server expects.
        params.put("listingId", String.valueOf(listingId));
        params.put("appId",session.getUuid());
        params.put("mobile",session.getPhoneNumber());
        params.put("fromDate",fromDate);
        params.put("toDate",toDate);
        params.put("email", email);
        params.put("fileType",fileType);
        return params;

    }

    public String getUrl() {

        return UrlHelper.appendAppParams("/api/LinqApi/VisitorAnswersReportMailSending");
    }
}
