/*
 * Sends a list of questions as a bare JSON array POST body, with the phone number, app id and
 * listing id carried in the URL query instead.
 */
package api.request;

import com.taltenia.application.AppController;
import com.i2e1.taltenia.model.Question;
import com.i2e1.taltenia.share.UrlHelper;

import java.util.ArrayList;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import org.json.JSONArray;

public class SaveLinqQuestionsRequest {

    private ArrayList<Question> questions;
    private int listingId;

    public SaveLinqQuestionsRequest(ArrayList<Question> questions, int listingId) {
        super();

        this.questions = questions;
        this.listingId = listingId;
    }

    public RequestBody getBody() {
        JSONArray array = new JSONArray();
        // A null list gives an empty array, so the body is the text []. Each question is
        // serialized by its own toJson.
        if (questions != null) {
            for (Question question : questions) {
                array.put(question.toJson());
            }
        }

        return RequestBody.create(MediaType.parse("application/json"), array.toString());
    }

    public String getUrl() {
        // Values are concatenated onto the URL as they are, read from preferences when getUrl
        // runs.
        return UrlHelper.appendTalteniaParams("/api/LinqApi/SaveLinqQuestions")
                    + "&mobile=" + AppController.getAppPreferences().getPhoneNumber()
                    + "&appId=" + AppController.getAppPreferences().getUuid()
                    + "&listingId=" + listingId;
    }
}
