/*
 * Supplies only the address for fetching sample cover images, with app parameters appended.
 */
package api.request;

import com.i2e1.taltenia.share.UrlHelper;

public class SampleCoverImagesRequest {

    public String getUrl() {
        return UrlHelper.appendAppParams("/api/LinqApi/GetSampleCoverImages");
    }

}
