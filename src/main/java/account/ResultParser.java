/*
 * Turns a JSON object's data array into Cardable results. Nested arrays become CardGroup entries
 * and objects become BoardCard entries, both built with the flag set to true.
 */
package account;

import com.i2e1.taltenia.cards.model.BoardCard;
import com.i2e1.taltenia.cards.model.CardGroup;
import com.i2e1.taltenia.cards.model.Cardable;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ResultParser extends BaseResponse {
    public ArrayList<Cardable> results = new ArrayList<>();


    /**
     * Elements that are neither arrays nor objects are skipped. A missing "data" key throws, and
     * the error is printed. Results keeps anything added before a failure, and repeated calls
     * append.
     */
    public void parseItems(JSONObject json) {
        try {
            JSONArray data = json.getJSONArray("data");
            for (int i = 0; i < data.length(); i++) {

                if (data.optJSONArray(i) != null) {
                    CardGroup card = new CardGroup(data.optJSONArray(i), true);
                    results.add(card);
                } else if (data.optJSONObject(i) != null) {
                    BoardCard card = new BoardCard(data.optJSONObject(i), true);
                    results.add(card);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
