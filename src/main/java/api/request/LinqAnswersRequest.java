/*
 * Builds query parameters and the URL for fetching the answers of one listing, optionally limited
 * to a date range. The caller sets the public fromDate and toDate fields after construction and
 * before getParams; either may stay null.
 */
package api.request;

import com.taltenia.application.AppController;
import com.i2e1.taltenia.share.AppPreferences;
import com.i2e1.taltenia.share.UrlHelper;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;

public class LinqAnswersRequest {

    private AppPreferences session;

    public Calendar fromDate;
    public Calendar toDate;
    public int listingId;

    public LinqAnswersRequest(int listingId) {
        super();

        this.listingId = listingId;
        session = AppController.getAppPreferences();
    }

    public HashMap<String, String> getParams() {

        HashMap<String, String> hashMap = new HashMap<>();
        hashMap.put("listingId", "" + listingId);
        hashMap.put("mobile", session.getPhoneNumber());
        hashMap.put("appId", session.getUuid());
        hashMap.put("countryCode", session.getCountryCode());
        // Page 1 with a size of 10000 requests all results as a single page.
        hashMap.put("pageNumber", "1");
        hashMap.put("pageSize", "10000");

        // Dates are written as a four-digit year, a two-digit month and a two-digit day joined by
        // dashes. A null bound leaves its key out entirely.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
        if (fromDate != null) hashMap.put("fromDate", simpleDateFormat.format(fromDate.getTime()));
        if (toDate != null) hashMap.put("toDate", simpleDateFormat.format(toDate.getTime()));

        return hashMap;
    }

    public String getUrl() {
        return UrlHelper.appendTalteniaParams("/api/LinqApi/FetchLinqAnswers");
    }
}
