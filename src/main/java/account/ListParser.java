/*
 * Turns JSON into Cardable entries appended to groups. Entries come either from a response's data
 * array or from a flat card list that is grouped by its templateGroup value. Both methods append,
 * so groups keeps earlier results across calls.
 */
package account;

import com.i2e1.taltenia.cards.model.BoardCard;
import com.i2e1.taltenia.cards.model.CardGroup;
import com.i2e1.taltenia.cards.model.Cardable;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ListParser extends BaseResponse {

    public JSONArray dataArray;

    public ArrayList<Cardable> groups = new ArrayList<>();

    /**
     * Nested arrays become CardGroup entries and objects become BoardCard entries. Any other
     * element is skipped. dataArray is set only after the whole loop succeeds. A missing or
     * non-array "data" key throws, and the error is printed.
     */
    public void parseItems(JSONObject json, boolean shopContext) {
        try {
            JSONArray data = json.getJSONArray("data");
            for (int i = 0; i < data.length(); i++) {

                if (data.optJSONArray(i) != null) {
                    CardGroup card = new CardGroup(data.optJSONArray(i), shopContext);
                    groups.add(card);
                } else if (data.optJSONObject(i) != null) {
                    BoardCard card = new BoardCard(data.optJSONObject(i), shopContext);
                    groups.add(card);
                }
            }
            this.dataArray = data;
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Consecutive cards that share a non-zero templateGroup go into one CardGroup. A zero or
     * missing value makes a standalone BoardCard. For example, the values 0,3,3,0,3 give a
     * BoardCard, a CardGroup of two, a BoardCard, then a CardGroup of one. Matching ids that are
     * not adjacent never merge.
     */
    public void groupByTemplate(ArrayList<JSONObject> cards, boolean shopContext) {

        BoardCard card;
        CardGroup group;

        int i = 0;

        while(i < cards.size()) {
            if (cards.get(i).optInt("templateGroup", 0) == 0) {
                card = new BoardCard(cards.get(i), shopContext);
                groups.add(card);
                i++;
            }
            else {
                group = new CardGroup();
                int groupId =  cards.get(i).optInt("templateGroup", 0);
                while(cards.get(i).optInt("templateGroup", 0) == groupId){
                    card = new BoardCard(cards.get(i), shopContext);
                    group.cards.add(card);
                    i++;
                    // Stops the inner loop at the end of the list, since the while condition calls
                    // cards.get(i) before any bounds check.
                    if(i >= cards.size()){
                        break;
                    }
                }
                groups.add(group);
            }
        }

    }
}
