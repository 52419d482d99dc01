/*
 * Requests selected sub-sections of one listing. Callers set the public flags to pick sections,
 * and getUrl turns the flags that are true into a comma-joined subField list on the address.
 * getParams carries the user identity and listing id separately. With no flag set, the address has
 * no subField at all.
 */
package api.request;

import com.taltenia.application.AppController;
import com.i2e1.taltenia.share.UrlHelper;

import java.util.HashMap;

public class SubSectionRequest {

    /**
     * Every flag starts false, so a fresh request asks for no particular section.
     */
    public boolean basicInfo = false;
    public boolean addressInfo = false;
    public boolean paymentInfo = false;
    public boolean socialInfo = false;
    public boolean imageInfo = false;
    public boolean facilitiesInfo = false;
    public boolean specialInfo = false;
    public boolean externalLinksInfo = false;
    public boolean menuInfo = false;
    public boolean orderInfo = false;
    public boolean offerInfo = false;
    public boolean coverInfo = false;
    public boolean profilePhotoInfo = false;
    private int listingId;

    public SubSectionRequest(int listingId) {
        this.listingId = listingId;
    }

    public HashMap<String, String> getParams() {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("mobile", AppController.getAppPreferences().getPhoneNumber());
        params.put("appId", AppController.getAppPreferences().getUuid());
        params.put("listingId", String.valueOf(listingId));
        return params;
    }

    public String getUrl() {

        StringBuilder builder = new StringBuilder(UrlHelper.appendAppParams("/api/LinqApi/GetSubSection"));

        // The subField key is added only when at least one flag is true.
        if (basicInfo || addressInfo || paymentInfo || socialInfo || imageInfo || facilitiesInfo
                || specialInfo || externalLinksInfo || menuInfo || orderInfo || offerInfo
                || coverInfo || profilePhotoInfo) {

            builder.append("&subField=");

            // Names are appended in this fixed order, whatever order the flags were set in.
            if (basicInfo) {
                builder.append("basicInfo,");
            }

            if (addressInfo) {
                builder.append("addressInfo,");
            }

            if (paymentInfo) {
                builder.append("paymentInfo,");
            }

            if (socialInfo) {
                builder.append("socialInfo,");
            }

            if (imageInfo) {
                builder.append("imageInfo,");
            }

            if (facilitiesInfo) {
                builder.append("facilitiesInfo,");
            }

            if (specialInfo) {
                builder.append("specialInfo,");
            }

            if (externalLinksInfo) {
                builder.append("externalLinksInfo,");
            }

            if (menuInfo) {
                builder.append("menuInfo,");
            }

            if (orderInfo) {
                builder.append("orderInfo,");
            }

            if (offerInfo) {
                builder.append("offerInfo,");
            }

            if (coverInfo) {
                builder.append("coverInfo,");
            }

            // Each name before this one is followed by a comma and this one is not; e.g. basicInfo
            // and profilePhotoInfo give "&subField=basicInfo,profilePhotoInfo".
            if (profilePhotoInfo) {
                builder.append("profilePhotoInfo");
            }
        }

        return builder.toString();
    }
}
