/*
 * Packages a feedback text, a subject and a list of image strings with the stored phone number and
 * app id into a JSON POST body for the RegisterFeedBack endpoint.
 */
package api.request;

import com.taltenia.application.AppController;
import com.i2e1.taltenia.share.AppPreferences;
import com.i2e1.taltenia.share.UrlHelper;

import java.util.ArrayList;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RegisterFeedbackRequest {

    private String subject;
    private String feedback;
    private ArrayList<String> images;

    private AppPreferences session;

    /**
     * Note the argument order: feedback comes before subject.
     */
    public RegisterFeedbackRequest(String feedback, String subject, ArrayList<String> images) {
        super();

        session = AppController.getAppPreferences();

        this.feedback = feedback;
        this.subject = subject;
        this.images = images;
    }

    public RequestBody getBody() {
        JSONObject json = new JSONObject();
        try {
            json.put("mobile", session.getPhoneNumber());
            json.put("appId", session.getUuid());
            // A null subject or feedback removes its key, since JSONObject.put drops the mapping
            // when the value is null.
            json.put("subject", subject);
            json.put("feedback", feedback);
            json.put("images", new JSONArray(images));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // A JSONException keeps the keys added so far, and the body is still built from them.
        return RequestBody.create(MediaType.parse("application/json"), json.toString());
    }

    public String getUrl() {
        return UrlHelper.appendCoreParams("/api/Linq/RegisterFeedBack");
    }

}
