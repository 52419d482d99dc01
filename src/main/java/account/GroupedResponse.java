/*
 * Builds grouped display data from flat question records. Records are bucketed by their
 * formattedDate, then within each date by visitor (clientId joined with addedTime). Each visitor
 * bucket becomes a VisitorEntry with a readable time, name and phone.
 */
package account;

import com.i2e1.taltenia.model.QuestionRecord;
import com.taltenia.fragments.VisitorAnswerFragment;

import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;

public class GroupedResponse extends BaseResponse {

    public ArrayList<QuestionRecord> records = new ArrayList<>();


    /**
     * Returns an empty list when records is null. Groups and entries follow HashMap key order, so
     * neither dates nor visitors come out sorted.
     */
    public ArrayList<VisitorAnswerFragment.AnswerGroup> buildGroups() {
        HashMap<String, ArrayList<QuestionRecord>> entryMap;
        Set<String> listKeys;
        VisitorAnswerFragment.AnswerGroup group;
        HashMap<String, ArrayList<QuestionRecord>> visitorMap;
        Set<String> visitorKeys;
        VisitorAnswerFragment.VisitorEntry visitor;
        SimpleDateFormat sdfIor;
        DecimalFormat decimalFormat;
        Date date;

        ArrayList<VisitorAnswerFragment.AnswerGroup> groups = new ArrayList<>();

        if (this.records != null) {

            entryMap = new HashMap<>();
            for (QuestionRecord entry : this.records) {
                if (!entryMap.containsKey(entry.formattedDate)) {
                    entryMap.put(entry.formattedDate, new ArrayList<QuestionRecord>());
                }
                entryMap.get(entry.formattedDate).add(entry);
            }

            listKeys = entryMap.keySet();
            for (String dateKey : listKeys) {
                group = new VisitorAnswerFragment.AnswerGroup();
                group.title = dateKey;

                visitorMap = new HashMap<>();


                for (QuestionRecord record : entryMap.get(dateKey)) {
                    // The key is plain string concatenation, so one client's answers with the same
                    // addedTime share a VisitorEntry. Answers with different addedTime values
                    // split into separate entries.
                    if (!visitorMap.containsKey(record.clientId + record.addedTime)) {
                        visitorMap.put(record.clientId + record.addedTime, new ArrayList<QuestionRecord>());
                    }
                    visitorMap.get(record.clientId + record.addedTime).add(record);
                }

                //Add time to each
                sdfIor = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
                // Stored times are read as UTC. Calendar.getInstance below then shows them in the
                // device's default zone.
                sdfIor.setTimeZone(TimeZone.getTimeZone("UTC"));
                decimalFormat = new DecimalFormat("00");

                visitorKeys = visitorMap.keySet();
                for (String visitorKey : visitorKeys) {

                    visitor = new VisitorAnswerFragment.VisitorEntry();
                    visitor.answers.addAll(visitorMap.get(visitorKey));
                    date = null;
                    String time = "";
                    try {
                        // Everything from the first dot onward is cut off, so fractional seconds
                        // never reach the pattern. If parsing fails, date stays null and
                        // visitor.time is left unset.
                        time = visitor.answers.get(0).addedTime.contains(".") ? visitor.answers.get(0).addedTime.substring(0, visitor.answers.get(0).addedTime.indexOf(".")) : visitor.answers.get(0).addedTime;
                        date = sdfIor.parse(time);
                    } catch (ParseException ignored) {
                    }

                    if (date != null) {
                    Calendar mcalender = Calendar.getInstance();
                    mcalender.setTime(date);

                    // Calendar.HOUR is the 12-hour field, 0 to 11. A local 14:05 becomes "02:05
                    // PM", and 12:30 becomes "00:30 PM".
                    visitor.time = decimalFormat.format(mcalender.get(Calendar.HOUR)) +
                                    ":" + decimalFormat.format(mcalender.get(Calendar.MINUTE)) + " " +
                                    mcalender.getDisplayName(Calendar.AM_PM, Calendar.SHORT, Locale.ENGLISH);
                    }
                    // Name and phone come from the first answer in the bucket, as the time does.
                    visitor.name = visitor.answers.get(0).name;
                    visitor.phone = visitor.answers.get(0).mobile;
                    group.entries.add(visitor);
                }
                groups.add(group);

            }
        }
        return groups;
    }
}
