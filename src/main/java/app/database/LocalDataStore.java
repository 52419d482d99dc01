/*
 * Keeps the app's local SQLite data: contacts, chat messages, sent-message records, location and
 * card events, board cards, shop markers, assets, short URLs and per-host key/value storage. Each
 * data operation wraps its SQL in a DbTask and hands it to runOnDatabase. That method is
 * synchronized on the store, so tasks run one at a time, and it chooses a readable or writable
 * database for each task. Results leave a task through final lists or one-element arrays that the
 * task fills. Board cards use two tables written together: t_board_card holds the card rows, and
 * t_board_card_map holds +1/-1 operations per card, which getBoardCards sums against the board's
 * sync time. Marker and card-event writes also notify other parts of the app through EventBus and
 * sync helpers.
 */
package app.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.util.Pair;

import com.taltenia.application.AppController;
import com.i2e1.taltenia.events.ItemHolder;
import com.i2e1.taltenia.events.ViewStub;
import com.i2e1.taltenia.model.Asset;
import com.i2e1.taltenia.model.Delivery;
import com.i2e1.taltenia.model.LocationRecord;
import com.i2e1.taltenia.model.ShopInfo;
import com.i2e1.taltenia.cards.model.BoardCard;
import com.i2e1.taltenia.cards.model.TimedRecord;
import com.i2e1.taltenia.message.ChatRow;
import com.i2e1.taltenia.message.Contact;
import com.i2e1.taltenia.message.MessageItem;
import com.i2e1.taltenia.message.MessageType;
import com.i2e1.taltenia.repository.ListingSync;
import com.i2e1.taltenia.share.Analytics;
import com.i2e1.taltenia.share.Logger;
import com.i2e1.taltenia.share.AppUtils;
import com.i2e1.taltenia.share.ContactSync;
import com.i2e1.taltenia.share.SmartAlertPrefs;
import com.i2e1.taltenia.share.JsonUtils;
import com.i2e1.taltenia.share.UrlHelper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LocalDataStore {
    /**
     * Created once in the constructor. Every task gets its SQLiteDatabase from this helper,
     * readable for queries and writable for changes.
     */
    private final LinqDatabaseHelper dbHelper;
    /**
     * Filled lazily by getInstance. It holds the application context, so no caller's activity or
     * service is kept alive by the store.
     */
    private static LocalDataStore instance;

    /**
     * Private, so instances come only from getInstance.
     */
    private LocalDataStore(Context context) {
        dbHelper = new LinqDatabaseHelper(context);
    }

    /**
     * Turns the current t_messaging row into the {type, origin, payload} object that MessageItem
     * is built from. The payload column holds JSON text written by saveMessage, and it is parsed
     * back into an object here. If parsing throws JSONException, the error is logged and the
     * object keeps the type and origin already put into it.
     */
    private JSONObject messageToJson(Cursor cursor) {
        JSONObject result = new JSONObject();

        try {
            result.put("type", cursor.getString(cursor.getColumnIndex("type")));
            result.put("origin", cursor.getString(cursor.getColumnIndex("origin")));
            result.put("payload", new JSONObject(cursor.getString(cursor.getColumnIndex("payload"))));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Reads every t_board_card column of the current row back into the same keys that
     * saveBoardCards and applyBoardChanges read from incoming items. The data, templateData and
     * helpData text columns are parsed back into objects. loadLater is stored as an integer and
     * becomes true for any value above 0. A JSONException stops the filling where it happens: if
     * templateData is not valid JSON, the result holds cardId through template and nothing from
     * boardType onward.
     */
    private JSONObject cardToJson(Cursor cursor) {
        JSONObject result = new JSONObject();

        try {
            result.put("cardId", cursor.getLong(cursor.getColumnIndex("cardId")));
            result.put("clientCardId", cursor.getLong(cursor.getColumnIndex("clientCardId")));
            result.put("type", cursor.getString(cursor.getColumnIndex("type")));
            result.put("data", new JSONObject(cursor.getString(cursor.getColumnIndex("data"))));
            result.put("template", cursor.getString(cursor.getColumnIndex("template")));
            result.put("templateData", new JSONObject(cursor.getString(cursor.getColumnIndex("templateData"))));
            result.put("boardType", cursor.getInt(cursor.getColumnIndex("boardType")));
            result.put("templateGroup", cursor.getInt(cursor.getColumnIndex("templateGroup")));
            result.put("position", cursor.getInt(cursor.getColumnIndex("position")));
            result.put("loadLater", cursor.getInt(cursor.getColumnIndex("loadLater")) > 0);
            result.put("help", cursor.getString(cursor.getColumnIndex("help")));
            result.put("helpData", new JSONObject(cursor.getString(cursor.getColumnIndex("helpData"))));
            result.put("keywords", cursor.getString(cursor.getColumnIndex("keywords")));
            result.put("added_time", cursor.getLong(cursor.getColumnIndex("added_time")));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Lazy singleton. The first call builds the store from the caller's application context, and
     * later calls return that same object and ignore the context they pass.
     */
    public static LocalDataStore getInstance(Context context) {
        if(instance == null) {
            instance = new LocalDataStore(context.getApplicationContext());
        }

        return instance;
    }

    /**
     * One unit of database work, run by runOnDatabase with an open database. Because it returns
     * nothing, callers read its results from captured lists or single-slot arrays that it writes
     * into.
     */
    interface DbTask {
        void execute(SQLiteDatabase database);
    }

    // Runs the task once more on failure when retrySecondTime is set
    private synchronized void runOnDatabase(DbTask task, boolean saveItem, boolean retrySecondTime) {
        // saveItem selects the writable database. On an exception the retry runs the whole task
        // again from its start with retrySecondTime false, so there are at most two attempts.
        // Writes a first attempt made outside a transaction before throwing stay in place. The
        // recursive call re-enters the same monitor, which Java allows for synchronized methods.
        try {
            if (saveItem) {
                task.execute(dbHelper.getWritableDatabase());
            } else {
                task.execute(dbHelper.getReadableDatabase());
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Tasks that catch their own exceptions never reach this branch, so for them the retry
            // does not happen.
            if (retrySecondTime) {
                runOnDatabase(task, saveItem, false);
            }
        }
    }

    /**
     * Returns each mobile number that has a t_send_msg row with SENT status and last_modified
     * inside the range. BETWEEN includes both ends: with start 100 and end 200, rows at 100 and at
     * 200 both count. The group by yields each number once.
     */
    public HashSet<String> getNumbersInBetween(long startTime, long endTime) {
        String query = "select mobile_no from t_send_msg where last_modified BETWEEN " + startTime + " AND " + endTime
                + " and msg_status = " + Delivery.DeliveryStatus.SENT.getCode() + " group by mobile_no";

        // Logged through logFatal, the same channel the other writes in this class use for their
        // diagnostics.
        Logger.logFatal("getMsgStatusOfNumbersInBetween : " + query);

        final HashSet<String> sent = new HashSet<String>();

        runOnDatabase(new DbTask() {
            @Override
            public void execute(SQLiteDatabase database) {
                Cursor cursor = database.rawQuery(query, null);
                // On an empty result moveToFirst leaves the cursor after the last row, so the loop
                // is skipped and an empty set is returned.
                cursor.moveToFirst();

                while (!cursor.isAfterLast()) {
                    sent.add(cursor.getString(0));
                    cursor.moveToNext();
                }

                cursor.close();
            }
        }, false, true);

        return sent;
    }

    /**
     * Maps each product_id to the number of its t_send_products rows and its newest last_modified
     * multiplied by 1000. For example, a product with rows at 100 and 250 gives Pair(2, 250000).
     */
    public HashMap<Long, Pair<Integer, Long>> getProductSendCounts() {
        final HashMap<Long, Pair<Integer, Long>> trackingList = new HashMap<Long, Pair<Integer, Long>>();

        runOnDatabase(new DbTask() {
            @Override
            public void execute(SQLiteDatabase database) {
                // The scaling is done in SQL, so the recent column already holds the multiplied
                // value when it is read below.
                String query = "select product_id, count(1) as cnt, max(last_modified)*1000 as recent from t_send_products group by product_id";

                Cursor cursor = database.rawQuery(query, null);
                cursor.moveToFirst();

                while (!cursor.isAfterLast()) {
                    long productId = cursor.getLong(cursor.getColumnIndex("product_id"));
                    int count = cursor.getInt(cursor.getColumnIndex("cnt"));
                    long time = cursor.getLong(cursor.getColumnIndex("recent"));

                    trackingList.put(productId, new Pair<Integer, Long>(count, time));
                    cursor.moveToNext();
                }

                cursor.close();
            }
        }, false, true);

        return trackingList;
    }

    /**
     * Builds the upload array of unsynced location events, in the order getUnsyncedEvents reads
     * them. The array is empty when every stored event is marked synced.
     */
    public JSONArray getEventsJson(Context context) {
        JSONArray result = new JSONArray();
        ArrayList<LocationRecord> records = getUnsyncedEvents(context);

        for (int i = 0; i < records.size(); i++) {
            result.put(eventToJson(records.get(i)));
        }

        return result;
    }

    /**
     * Writes the record under the t_events column names. The getters match how getUnsyncedEvents
     * fills the record: updatedTime holds the row _id, address holds origin, city holds type and
     * country holds sub_type. Returns null only for a null record.
     */
    private JSONObject eventToJson(LocationRecord record) {
        if (record == null) {
            return null;
        }

        JSONObject result = new JSONObject();

        try {
            result.put("id", record.getUpdatedTime());
            result.put("origin", record.getAddress());
            result.put("type", record.getCity());
            result.put("sub_type", record.getCountry());
            result.put("data", record.getExtrasJson());
            result.put("latitude", record.getLatitude());
            result.put("longitude", record.getLongitude());
            result.put("last_modified", record.getCreatedTime());

            Calendar cal = Calendar.getInstance();
            Calendar now = Calendar.getInstance();
            cal.setTimeInMillis(record.getCreatedTime());

            // The offset is createdTime minus now, in whole seconds, so it is negative for past
            // events. An event created 5000 ms ago gives -5. Integer division drops the remainder
            // toward zero, so 1500 ms ago gives -1.
            result.put("eventOffset", (cal.getTimeInMillis() - now.getTimeInMillis()) / 1000);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Writes the card event under the keys addCardEvent uses as column names: startTime goes out
     * as clientCardId, endTime as cardId and count as cardStatus. Returns null only for a null
     * record.
     */
    private JSONObject cardEventToJson(TimedRecord record) {
        if (record == null) {
            return null;
        }

        JSONObject result = new JSONObject();

        try {
            result.put("clientCardId", record.startTime);
            result.put("cardId", record.endTime);
            result.put("cardStatus", record.count);
            result.put("last_modified", record.createdAt);

            Calendar cal = Calendar.getInstance();
            Calendar now = Calendar.getInstance();
            cal.setTimeInMillis(record.createdAt);

            // Computed like eventOffset: createdAt minus the current time, in whole seconds,
            // negative for events in the past.
            result.put("timeOffsetInSec", (cal.getTimeInMillis() - now.getTimeInMillis()) / 1000);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Copies one t_user row into the contact. The columns map as user_id to clientId,
     * last_modified to timestamp, is_interested to pinned, is_customer to starred and
     * interested_in to note. Shared by loadUser, loadUsers and saveUser, so they all read a row
     * the same way.
     */
    private void fillUserFromCursor(Contact instance, Cursor cursor) {
        instance.name = cursor.getString(cursor.getColumnIndex("name"));
        instance.clientId = cursor.getLong(cursor.getColumnIndex("user_id"));
        instance.timestamp = cursor.getLong(cursor.getColumnIndex("last_modified"));
        instance.pinned = cursor.getInt(cursor.getColumnIndex("is_interested"));
        instance.starred = cursor.getInt(cursor.getColumnIndex("is_customer"));
        instance.note = cursor.getString(cursor.getColumnIndex("interested_in"));

        try {
            String extras = cursor.getString(cursor.getColumnIndex("extras"));
            // A null or empty extras column becomes an empty object, so populateAddress still
            // runs. Invalid JSON is logged and leaves the contact's address as it was.
            JSONObject extraObject = !TextUtils.isEmpty(extras) ? new JSONObject(extras) : new JSONObject();
            instance.populateAddress(extraObject);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Appends the stored messages for one number to the caller's list. Each row becomes a
     * MessageItem carrying the normalized number, the messageToJson object, the direction, the
     * timestamp and the row id as its message id.
     */
    private void loadMessages(String mobile, ArrayList<MessageItem> messages, SQLiteDatabase database) {
        String normalized = AppUtils.normalizePhoneNumber(mobile);

        // The lookup uses the normalized number, the same form saveMessage stores. Rows come
        // back oldest first.
        String query = "select * from t_messaging where mobile_no = ? " + "order by last_modified";
        Cursor cursor = database.rawQuery(query, new String[] { normalized });
        cursor.moveToFirst();

        while (!cursor.isAfterLast()) {
            JSONObject data = messageToJson(cursor);
            int dir = cursor.getInt(cursor.getColumnIndex("direction"));
            long time = cursor.getLong(cursor.getColumnIndex("last_modified"));
            MessageItem item = new MessageItem(normalized, data, dir, time);
            item.setMessageId(cursor.getLong(cursor.getColumnIndex("id")));
            messages.add(item);
            cursor.moveToNext();
        }

        cursor.close();
    }

    /**
     * Sets holder[0] to a new Contact for the normalized number before checking for a row. A
     * number with no t_user row therefore still yields a contact, filled only with the number and
     * 0. A stored row then overwrites the fields that fillUserFromCursor sets.
     */
    private void loadUser(String mobile, Contact[] holder, SQLiteDatabase database) {
        String query;
        mobile = AppUtils.normalizePhoneNumber(mobile);

        query = "select * from t_user where mobile_no = ?";
        Cursor cursor = database.rawQuery(query, new String[] { mobile });
        holder[0] = new Contact(mobile, 0);

        if (cursor != null && cursor.moveToFirst()) {
            fillUserFromCursor(holder[0], cursor);
        }

        if (cursor != null) {
            cursor.close();
        }

        // A non-empty name from the device contact lookup replaces the stored name and sets unread
        // to 1 on the returned contact. This changes only the contact handed back, not the t_user
        // row.
        Pair<Boolean, String> dataPair = ContactSync.lookupContactName(AppController.getInstance(), mobile);

        if (!TextUtils.isEmpty(dataPair.second)) {
            holder[0].name = dataPair.second;
            holder[0].unread = 1;
        }
    }

    /**
     * Loads the t_user rows for the given numbers, keyed by the mobile_no stored in each row. The
     * numbers are bound as given, with no normalization, so a number stored in another form does
     * not match. Numbers without a row are simply missing from the map.
     */
    private void loadUsers(HashSet<String> identity, HashMap<String, Contact> holder, SQLiteDatabase database) {
        int number = identity.size();

        String[] numbers = new String[number];
        // The same array is both the source of the placeholder count and the bound arguments, so
        // the two always have the same length.
        identity.toArray(numbers);

        StringBuilder queryBuilder = new StringBuilder();
        queryBuilder.append("select * from t_user where mobile_no in (");

        // One placeholder is added per number, so three numbers give "in (?, ?, ?)". An empty set
        // would leave the list unclosed, which is why getContactsByNumbers returns early on size 0.
        for (int i = 0; i < number; i++) {
            if (i == number - 1) {
                queryBuilder.append("?)");
            } else {
                queryBuilder.append("?, ");
            }
        }

        String query = queryBuilder.toString();
        Cursor cursor = database.rawQuery(query, numbers);
        cursor.moveToFirst();

        while (!cursor.isAfterLast()) {
            String mobile = cursor.getString(cursor.getColumnIndex("mobile_no"));
            Contact instance = new Contact(mobile, 0);
            fillUserFromCursor(instance, cursor);
            holder.put(mobile, instance);

            cursor.moveToNext();
        }

        cursor.close();
    }

    // Merges the given contact with the stored row; unset fields keep the stored values
    private void saveUser(Contact instance, long[] holder, SQLiteDatabase database) {
        String query;
        // Normalizing first makes the lookup and the REPLACE key match the form that loadUser and
        // loadMessages search by.
        String mobile = AppUtils.normalizePhoneNumber(instance.mobile);

        query = "select * from t_user where mobile_no = ?";
        Cursor cursor = database.rawQuery(query, new String[] { mobile });
        Contact old = new Contact(mobile, 0);

        if (cursor != null && cursor.moveToFirst()) {
            fillUserFromCursor(old, cursor);
        }

        if (cursor != null) {
            cursor.close();
        }

        // Merge rules: an empty name, a clientId of 0 or less, a negative pinned or starred value,
        // a null note or an empty address all take the stored value. The caller's contact object
        // is changed in place, so after saving it holds the merged values.
        if (TextUtils.isEmpty(instance.name)) {
            instance.name = old.name;
        }

        if (instance.clientId <= 0) {
            instance.clientId = old.clientId;
        }

        // The timestamp keeps the larger of the two values. With a stored value of 25, an incoming
        // 10 becomes 25 and an incoming 30 stays 30. The unread count in getConversations compares
        // message times against this column.
        if (instance.timestamp < old.timestamp) {
            instance.timestamp = old.timestamp;
        }

        if (instance.pinned < 0) {
            instance.pinned = old.pinned;
        }

        if (instance.starred < 0) {
            instance.starred = old.starred;
        }

        if (instance.note == null) {
            instance.note = old.note;
        }

        if (instance.getAddressInfo().isEmpty()) {
            // The stored address goes through toJson and back through populateAddress, so it
            // arrives in the same form that fillUserFromCursor produces.
            instance.populateAddress(old.getAddressInfo().toJson());
        }

        ContentValues values = new ContentValues();
        values.put("mobile_no", mobile);
        values.put("name", instance.name);
        values.put("user_id", instance.clientId);
        values.put("last_modified", instance.timestamp);
        values.put("is_interested", instance.pinned);
        values.put("is_customer", instance.starred);
        values.put("interested_in", instance.note);
        // The extras column holds the address info as JSON text, which fillUserFromCursor parses
        // again on read.
        values.put("extras", instance.getAddressInfo().toJson().toString());

        // REPLACE writes a whole row, so every column is supplied from the merged contact. The row
        // id goes into holder[0]. saveUserAndGetId returns -1 when both attempts fail.
        holder[0] = database.replaceOrThrow("t_user", null, values);
        Logger.logFatal("User result : " + holder[0]);
    }

    /**
     * Returns the number's messages oldest first, or an empty list when there are none or both
     * attempts fail.
     */
    public ArrayList<MessageItem> getMessages(final String mobile) {
        final ArrayList<MessageItem> messages = new ArrayList<>();

        runOnDatabase(database -> loadMessages(mobile, messages, database), false, true);

        return messages;
    }

    /**
     * An empty or null number returns null without touching the database. Otherwise the result
     * comes from loadUser, so it is non-null unless the query throws on both attempts.
     */
    public Contact getUser(final String mobile) {
        if (TextUtils.isEmpty(mobile)) {
            return null;
        }

        final Contact[] holder = { null };

        runOnDatabase(database -> loadUser(mobile, holder, database), false, true);

        return holder[0];
    }

    /**
     * The map is keyed by the mobile_no stored in each t_user row. The caller's set is only read.
     */
    public HashMap<String, Contact> getContactsByNumbers(final HashSet<String> numbers) {
        final HashMap<String, Contact> users = new HashMap<>();

        if (numbers.size() <= 0) {
            return users;
        }

        runOnDatabase(database -> loadUsers(numbers, users, database), false, true);

        return users;
    }

    /**
     * Runs on the writable database. The passed contact leaves holding the merged values that
     * saveUser wrote.
     */
    public long saveUserAndGetId(final Contact contact) {
        final long[] holder = { -1 };

        runOnDatabase(database -> saveUser(contact, holder, database), true, true);

        return holder[0];
    }

    /**
     * Builds one ChatRow per contact that has both a t_user row and at least one message of the
     * requested type, most recently active first. The type filter uses LIKE with the key wrapped
     * in %, so any message type containing the key matches. A null type uses %%, which matches any
     * non-null type. A second query then fills each row's index with that contact's unread count.
     */
    public ArrayList<ChatRow> getConversations(final MessageType type) {
        final ArrayList<ChatRow> rows = new ArrayList<ChatRow>();

        runOnDatabase(new DbTask() {
            @Override
            public void execute(SQLiteDatabase database) {
                // Columns from t_user are aliased with a u_ prefix so they do not collide with the
                // same-named mobile_no, last_modified and extras columns that tm.* brings in. The
                // grouped subquery yields one message row per mobile_no for the join. The outer
                // order puts the conversation with the newest message first.
                Cursor cursor = database.rawQuery("select tu.mobile_no as u_mobile_no, tu.name, tu.user_id, tu.last_modified as u_last_modified, tu.is_interested, tu.is_customer, tu.extras as u_extras, tm.*  from t_user tu inner join (select * from (select * from t_messaging where type like ? order by last_modified) group by mobile_no) tm on tu.mobile_no = tm.mobile_no order by tm.last_modified desc",
                        new String[] { type != null ? "%" + type.getKey() + "%" : "%%" });
                cursor.moveToFirst();

                while (!cursor.isAfterLast()) {
                    // Only the u_ aliased columns belong to the contact. The unprefixed columns
                    // read further down belong to the message.
                    Contact contact = new Contact(cursor.getString(cursor.getColumnIndex("u_mobile_no")));
                    contact.name = cursor.getString(cursor.getColumnIndex("name"));
                    contact.clientId = cursor.getLong(cursor.getColumnIndex("user_id"));
                    contact.timestamp = cursor.getLong(cursor.getColumnIndex("u_last_modified"));
                    contact.pinned = cursor.getInt(cursor.getColumnIndex("is_interested"));
                    contact.starred = cursor.getInt(cursor.getColumnIndex("is_customer"));

                    try {
                        String extras = cursor.getString(cursor.getColumnIndex("u_extras"));
                        contact.populateAddress(!TextUtils.isEmpty(extras) ? new JSONObject(extras) : new JSONObject());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    // Same name override as loadUser: a device contact name replaces the stored
                    // one and sets unread to 1.
                    Pair<Boolean, String> dataPair = ContactSync.lookupContactName(AppController.getInstance(), contact.mobile);

                    if (!TextUtils.isEmpty(dataPair.second)) {
                        contact.name = dataPair.second;
                        contact.unread = 1;
                    }

                    String mobile = cursor.getString(cursor.getColumnIndex("mobile_no"));
                    JSONObject data = messageToJson(cursor);
                    int dir = cursor.getInt(cursor.getColumnIndex("direction"));
                    long time = cursor.getLong(cursor.getColumnIndex("last_modified"));
                    MessageItem item = new MessageItem(mobile, data, dir, time);
                    item.setMessageId(cursor.getLong(cursor.getColumnIndex("id")));

                    // The index starts at 0 and is replaced below by the unread count when one is
                    // found for the contact.
                    rows.add(new ChatRow(contact, item, 0));
                    cursor.moveToNext();
                }

                cursor.close();

                // Incoming messages newer than the user's last_modified count as unread
                HashMap<String, Integer> unreadCounts = new HashMap<>();
                // The left join keeps contacts with no matching messages, and count(id) counts
                // only joined message rows, so those contacts get 0. For example, a user whose
                // last_modified is 100 and who has incoming messages at 90, 120 and 150 gets 2.
                Cursor unreadCursor = database.rawQuery("select tu.mobile_no, count(id) as unread from t_user tu left join t_messaging tm on tu.mobile_no = tm.mobile_no and tm.last_modified > tu.last_modified and tm.direction = 2 group by tu.mobile_no",
                        null);
                unreadCursor.moveToFirst();

                while (!unreadCursor.isAfterLast()) {
                    unreadCounts.put(unreadCursor.getString(unreadCursor.getColumnIndex("mobile_no")),
                            unreadCursor.getInt(unreadCursor.getColumnIndex("unread")));
                    unreadCursor.moveToNext();
                }

                unreadCursor.close();

                for (ChatRow row : rows) {
                    // Rows are matched by the contact's mobile number. A row whose number has no
                    // count keeps index 0.
                    Integer unread = unreadCounts.get(row.customer.mobile);

                    if (unread != null) {
                        row.index = unread;
                    }
                }
            }
        }, false, true);

        return rows;
    }

    /**
     * A null record is ignored. The record's getters map onto t_events columns as in eventToJson.
     * sync_status comes from isEnabled and is stored as 1 or 0, and only rows with 0 are returned
     * by getUnsyncedEvents.
     */
    public void saveEvent(final LocationRecord record) {
        if (record == null) {
            return;
        }

        runOnDatabase(new DbTask() {
            @Override
            public void execute(SQLiteDatabase database) {
                ContentValues values = new ContentValues();
                values.put("origin", record.getAddress());
                values.put("type", record.getCity());
                values.put("sub_type", record.getCountry());
                values.put("data", record.getExtrasJson());
                values.put("latitude", record.getLatitude());
                values.put("longitude", record.getLongitude());
                values.put("last_modified", record.getCreatedTime());
                values.put("sync_status", record.isEnabled());

                try {
                    // This catch handles REPLACE failures inside the task, so runOnDatabase sees
                    // no exception and does not retry.
                    database.replaceOrThrow("t_events", null, values);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, true, true);
    }

    /** Same as saveEvent. */
    public void saveRecord(final LocationRecord record) {
        saveEvent(record);
    }

    /** Same as saveEvent. */
    public void insertRecord(final LocationRecord record) {
        saveEvent(record);
    }

    /** Same as addCardEvent. */
    public void addTimedRecord(final TimedRecord record) {
        addCardEvent(record);
    }

    /**
     * Rejects a null record, and any record whose startTime or endTime (stored as clientCardId and
     * cardId) is 0 or negative. Runs on the writable database.
     */
    public void addCardEvent(final TimedRecord record) {
        Logger.logFatal("addCardEvent");
        if (record == null ||
                record.startTime <= 0 ||
                record.endTime <= 0) {
            return;
        }

        runOnDatabase(new DbTask() {
            @Override
            public void execute(SQLiteDatabase database) {
                ContentValues values = new ContentValues();
                values.put("clientCardId", record.startTime);
                values.put("cardId", record.endTime);
                values.put("cardStatus", record.count);
                values.put("last_modified", record.createdAt);
                // dismissed is stored as sync_status, so a record saved with dismissed false has
                // sync_status 0 and is picked up by getUnsyncedCardEvents.
                values.put("sync_status", record.dismissed);

                try {
                    Logger.logFatal("addCardEvent result : " + database.replaceOrThrow("t_card_events", null, values));
                    /// send notification
                    EventBus.getDefault().post(new ItemHolder(record));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, true, true);
    }

    /**
     * Reads t_events rows whose sync_status is 0. The row _id goes into updatedTime so that
     * eventToJson sends it as id and deleteEvents can later remove the row by that id.
     */
    private ArrayList<LocationRecord> getUnsyncedEvents(Context context) {
        final ArrayList<LocationRecord> records = new ArrayList<LocationRecord>();

        runOnDatabase(new DbTask() {
            @Override
            public void execute(SQLiteDatabase database) {
                Cursor cursor = database.query("t_events", LinqDatabaseHelper.EventColumns.columns, "sync_status = 0", null, null, null, null);
                cursor.moveToFirst();

                while (!cursor.isAfterLast()) {
                    LocationRecord record = new LocationRecord();

                    record.setUpdatedTime(cursor.getLong(cursor.getColumnIndex("_id")));
                    record.setAddress(cursor.getString(cursor.getColumnIndex("origin")));
                    record.setCity(cursor.getString(cursor.getColumnIndex("type")));
                    record.setCountry(cursor.getString(cursor.getColumnIndex("sub_type")));
                    record.setExtrasJson(cursor.getString(cursor.getColumnIndex("data")));
                    record.setLatitude(cursor.getDouble(cursor.getColumnIndex("latitude")));
                    record.setLongitude(cursor.getDouble(cursor.getColumnIndex("longitude")));
                    record.setCreatedTime(cursor.getLong(cursor.getColumnIndex("last_modified")));
                    // sync_status becomes the enabled flag again, the reverse of saveEvent. For
                    // rows from this query it is false.
                    record.setEnabled(cursor.getInt(cursor.getColumnIndex("sync_status")) > 0);

                    records.add(record);
                    cursor.moveToNext();
                }

                cursor.close();
            }
        }, false, true);

        return records;
    }

    /**
     * Reads t_card_events rows with sync_status 0 and rebuilds each as a TimedRecord in the same
     * way getCardEvents does.
     */
    private ArrayList<TimedRecord> getUnsyncedCardEvents() {
        final ArrayList<TimedRecord> records = new ArrayList<TimedRecord>();

        runOnDatabase(new DbTask() {
            @Override
            public void execute(SQLiteDatabase database) {
                Cursor cursor = database.query("t_card_events",
                        LinqDatabaseHelper.CardEventColumns.columns,
                        "sync_status = 0", null, null, null, null);
                cursor.moveToFirst();

                while (!cursor.isAfterLast()) {
                    long clientCardId = cursor.getLong(cursor.getColumnIndex("clientCardId"));
                    long cardId = cursor.getLong(cursor.getColumnIndex("cardId"));
                    int cardState = cursor.getInt(cursor.getColumnIndex("cardStatus"));

                    TimedRecord record = new TimedRecord(clientCardId, cardId, cardState);
                    record.createdAt = cursor.getLong(cursor.getColumnIndex("last_modified"));
                    record.dismissed = cursor.getInt(cursor.getColumnIndex("sync_status")) > 0;

                    records.add(record);
                    cursor.moveToNext();
                }

                cursor.close();
            }
        }, false, true);

        return records;
    }

    /**
     * Removes each listed t_events row by its _id. All the deletions are committed by the single
     * setTransactionSuccessful after the loop.
     */
    public synchronized void deleteEvents(final ArrayList<Integer> ids, final boolean synced) {
        runOnDatabase(new DbTask() {
            @Override
            public void execute(SQLiteDatabase database) {
                database.beginTransaction();

                for (int id : ids) {
                    ContentValues values = new ContentValues();
                    values.put("sync_status", synced);
                    // The id is an Integer, so concatenating it into the where clause yields a
                    // plain number such as _id = 42.
                    database.delete("t_events", "_id = " + id, null);
                }

                database.setTransactionSuccessful();
                database.endTransaction();
            }
        }, true, true);
    }

    /**
     * Writes one t_send_products row per id inside a single transaction. Runs on the writable
     * database.
     */
    public void saveSentProducts(final ArrayList<Long> ids) {
        Logger.logFatal("insert Ids ::: " + ids.size());

        runOnDatabase(new DbTask() {
            @Override
            public void execute(SQLiteDatabase database) {
                database.beginTransaction();

                try {
                    for (Long id : ids) {
                        ContentValues values = new ContentValues();
                        values.put("product_id", id);

                        try {
                            // A failing row is logged and skipped inside the loop, so the
                            // transaction is still marked successful and the remaining rows
                            // commit.
                            long result = database.replaceOrThrow("t_send_products", null, values);
                            Logger.logFatal("Items result : " + result);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    database.setTransactionSuccessful();
                } finally {
                    database.endTransaction();
                }
            }
        }, true, true);
    }

    public void deleteIds(ArrayList<Integer> ids) {
        Logger.logFatal("delete Ids ::: " + ids.size());

        runOnDatabase(new DbTask() {
            @Override
            public void execute(SQLiteDatabase database) {

            }
        }, true, true);
    }

    /**
     * Stores one message and returns its row id, or -1 when both attempts fail. REPLACE errors are
     * not caught inside this task, so runOnDatabase retries them once.
     */
    public synchronized long saveMessage(String mobile, JSONObject data,
                                         int direction, long timeStamp) {
        final long[] receivedId = { -1 };
        // The parameters are copied into final locals that the anonymous task captures.
        final String cached = mobile;
        final JSONObject message = data;
        final int dir = direction;
        final long time = timeStamp;

        runOnDatabase(new DbTask() {
            @Override
            public void execute(SQLiteDatabase database) {
                // The number is normalized inside the task, so the stored form is the one
                // loadMessages and getConversations search by.
                String mobile = AppUtils.normalizePhoneNumber(cached);
                ContentValues values = new ContentValues();
                // A missing type or origin is stored as "unknown". A missing or non-object payload
                // is stored as "{}", so messageToJson can always parse an object from this column.
                values.put("type", message.optString("type", "unknown"));
                values.put("origin", message.optString("origin", "unknown"));

                if (message.optJSONObject("payload") != null) {
                    values.put("payload", message.optJSONObject("payload").toString());
                } else {
                    values.put("payload", "{}");
                }

                values.put("mobile_no", mobile);
                values.put("direction", dir);

                // A time of 0 or less leaves last_modified out of the values. The column then gets
                // whatever the table supplies when no value is given.
                if (time > 0) {
                    values.put("last_modified", time);
                }

                receivedId[0] = database.replaceOrThrow("t_messaging", null, values);
                Logger.logFatal("Messaging result : " + receivedId[0]);
            }
        }, true, true);

        return receivedId[0];
    }

    /**
     * Records a delivery with an empty URL, so saveSentMessageWithUrl writes no t_short_url row.
     */
    public long recordDelivery(final Delivery delivery) {
        return saveSentMessageWithUrl(delivery, "");
    }

    /**
     * Writes the delivery's number and status to t_send_msg, then reads back the newest
     * last_modified for that number. That value is both returned and used as the short-URL row's
     * timestamp. The result stays -1 when nothing is read back or an exception is caught; because
     * the catch is inside the task, no retry happens.
     */
    public long saveSentMessageWithUrl(final Delivery delivery, final String url) {
        final long[] lastModified = { -1 };

        runOnDatabase(new DbTask() {
            @Override
            public void execute(SQLiteDatabase database) {
                ContentValues values = new ContentValues();
                values.put("mobile_no", delivery.getId());
                values.put("msg_status", delivery.getStatusCode());

                try {
                    database.replaceOrThrow("t_send_msg", null, values);

                    // The value is read back with a query because the REPLACE above sets no
                    // last_modified, so the stored time comes from the table.
                    Cursor cursor = database.rawQuery("select last_modified from t_send_msg where mobile_no = ? order by last_modified desc limit 1",
                            new String[] { delivery.getId() });

                    if (cursor != null && cursor.moveToFirst()) {
                        lastModified[0] = cursor.getLong(0);
                        cursor.close();

                        // An empty url, as from recordDelivery, writes no short-URL row. A new
                        // URL starts with status 0 until updateShortUrls reports on it.
                        if (!TextUtils.isEmpty(url)) {
                            ContentValues urlData = new ContentValues();
                            urlData.put("mobile_no", delivery.getId());
                            urlData.put("url", url);
                            urlData.put("url_status", 0);
                            urlData.put("last_modified", lastModified[0]);

                            database.replaceOrThrow("t_short_url", null, urlData);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, true, true);

        return lastModified[0];
    }

    /**
     * Both host and key must be non-empty, or nothing is written. The value may be null. Failures
     * are logged inside the task, so the write is not retried.
     */
    public void setLocalStorage(final String host, final String key, final String value) {
        if (TextUtils.isEmpty(host) || TextUtils.isEmpty(key)) {
            return;
        }

        runOnDatabase(new DbTask() {
            @Override
            public void execute(SQLiteDatabase database) {
                ContentValues values = new ContentValues();
                values.put("host", host);
                values.put("keyData", key);
                values.put("valueData", value);

                try {
                    long result = database.replaceOrThrow("t_local_storage", null, values);
                    Logger.logFatal("setValue result : " + result);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, true, true);
    }

    /**
     * Removes one host/key entry. An empty host or key returns without touching the database.
     */
    public void deleteLocalStorage(final String host, final String key) {
        if (TextUtils.isEmpty(host) || TextUtils.isEmpty(key)) {
            return;
        }

        runOnDatabase(new DbTask() {
            @Override
            public void execute(SQLiteDatabase database) {
                try {
                    database.delete("t_local_storage", "host = ? and keyData = ?", new String[]{host, key});
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, true, true);
    }

    /**
     * Removes every key stored for the host.
     */
    public void deleteLocalStorageForHost(final String host) {
        if (TextUtils.isEmpty(host)) {
            return;
        }

        runOnDatabase(new DbTask() {
            @Override
            public void execute(SQLiteDatabase database) {
                try {
                    database.delete("t_local_storage", "host = ? ", new String[]{host});
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, true, true);
    }

    /**
     * Returns the stored value for host and key. It returns null when either argument is empty,
     * when no row matches, or when the stored value itself is null.
     */
    public String getLocalStorage(final String host, final String key) {
        if (TextUtils.isEmpty(host) || TextUtils.isEmpty(key)) {
            return null;
        }

        final String[] result = { null };

        runOnDatabase(new DbTask() {
            @Override
            public void execute(SQLiteDatabase database) {
                Cursor cursor = database.rawQuery("select valueData from t_local_storage where host = ? and keyData = ?",
                        new String[] { host, key });

                if (cursor != null && cursor.moveToFirst()) {
                    result[0] = cursor.getString(0);
                    cursor.close();
                }
            }
        }, false, true);

        return result[0];
    }

    /**
     * Returns false only when the frequency setting equals 402 and the number has at least one
     * SENT message in the window. For every other frequency value it returns true without
     * querying.
     */
    public boolean isUnderDailyLimit(String number) {
        Calendar call = Calendar.getInstance();
        // Both window ends are Unix seconds, matching the BETWEEN bounds built in
        // getSentMessageCount.
        long currentTime = call.getTimeInMillis() / 1000;

        // Moving back by (1 - dayCount) days and setting the clock to midnight makes the window
        // cover dayCount calendar days including today. With a day count of 3, the start is
        // midnight two days ago. The milliseconds are not reset, but the division by 1000 drops
        // them.
        call.add(Calendar.DATE, (int) (1 - SmartAlertPrefs.getInstance(AppController.getInstance()).getSendSmsFrequencyDayCount()));
        call.set(Calendar.HOUR_OF_DAY, 0);
        call.set(Calendar.MINUTE, 0);
        call.set(Calendar.SECOND, 0);

        long startTime = call.getTimeInMillis() / 1000;

        if (SmartAlertPrefs.getInstance(AppController.getInstance()).getSendSmsFrequency() == 402) {
            // The arguments go in as (number, currentTime, startTime), and getSentMessageCount
            // puts startTime first in BETWEEN, so the range runs from the window start to now.
            return getInstance(AppController.getInstance()).getSentMessageCount(number, currentTime, startTime) < 1;
        } else {
            return true;
        }
    }

    /**
     * Counts SENT t_send_msg rows for the number between startTime and currentTime, both included.
     * The number is bound as a LIKE pattern, so a plain number matches like equality, except that
     * any % or _ in it acts as a wildcard. The count stays 0 when the query returns no row or both
     * attempts fail.
     */
    private int getSentMessageCount(final String number, long currentTime, long startTime) {
        final String query = "select count(*) from t_send_msg where mobile_no like ?" +
                " and last_modified BETWEEN " + startTime + " AND " + currentTime +
                " and msg_status = " + Delivery.DeliveryStatus.SENT.getCode();

        Logger.log("OverlayService", "getCallCount : " + query);

        final int[] count = { 0 };

        runOnDatabase(new DbTask() {
            @Override
            public void execute(SQLiteDatabase database) {
                Cursor cursor = database.rawQuery(query, new String[] { number });

                if (cursor != null && cursor.moveToFirst()) {
                    count[0] = cursor.getInt(0);
                    cursor.close();
                }
            }
        }, false, true);

        return count[0];
    }

    /**
     * Removes t_card_events rows by clientCardId, the key getCardEvents also uses, with one commit
     * after the loop.
     */
    public synchronized void deleteCardEvents(final ArrayList<Long> ids, final boolean synced) {
        runOnDatabase(new DbTask() {
            @Override
            public void execute(SQLiteDatabase database) {
                database.beginTransaction();

                for (long id : ids) {
                    ContentValues values = new ContentValues();
                    values.put("sync_status", synced);
                    database.delete("t_card_events", "clientCardId = " + id, null);
                }

                database.setTransactionSuccessful();
                database.endTransaction();
            }
        }, true, true);
    }

    /**
     * Replaces a whole board in one transaction. First all card rows and map rows for boardType
     * are deleted. Then each item writes a t_board_card row and a t_board_card_map row with
     * operation 1 and savedTime. For getBoardCards to show these cards, savedTime must be at or
     * after the board's sync time.
     */
    public synchronized void saveBoardCards(final int boardType, final ArrayList<JSONObject> items, final long savedTime) {
        Logger.logFatal("insert Items:::" + items.size());

        runOnDatabase(new DbTask() {
            @Override
            public void execute(SQLiteDatabase database) {
                database.beginTransaction();

                try {
                    // The delete is keyed on the boardType argument, while each inserted row takes
                    // boardType from its own item, or -1 when the item has none.
                    long deleteResult = database.delete("t_board_card", "boardType = " + boardType, null);
                    Logger.logFatal("Deleted Items result : " + deleteResult);

                    long deleteMapResult = database.delete("t_board_card_map", "boardType = " + boardType, null);
                    Logger.logFatal("Deleted Items result : " + deleteMapResult);

                    for (JSONObject item : items) {

                        // Save to t_board_card
                        ContentValues itemValues = new ContentValues();

                        // Missing numeric fields default to -1, missing text fields to "unknown"
                        // (keywords to ""), and missing JSON objects to "{}". These defaults keep
                        // cardToJson able to parse every JSON column on read.
                        itemValues.put("cardId", item.optLong("cardId", -1));
                        itemValues.put("clientCardId", item.optLong("clientCardId", -1));
                        itemValues.put("type", item.optString("type", "unknown"));

                        if (item.optJSONObject("data") != null) {
                            itemValues.put("data", item.optJSONObject("data").toString());
                        } else {
                            itemValues.put("data", "{}");
                        }

                        itemValues.put("template", item.optString("template", "unknown"));

                        if (item.optJSONObject("templateData") != null) {
                            itemValues.put("templateData", item.optJSONObject("templateData").toString());
                        } else {
                            itemValues.put("templateData", "{}");
                        }

                        itemValues.put("boardType", item.optInt("boardType", -1));
                        itemValues.put("templateGroup", item.optInt("templateGroup", -1));
                        itemValues.put("position", item.optInt("position", -1));
                        // The boolean is stored as 1 or 0. cardToJson turns any value above 0 back
                        // into true.
                        itemValues.put("loadLater", item.optBoolean("loadLater", false));

                        itemValues.put("help", item.optString("help", "unknown"));

                        if (item.optJSONObject("helpData") != null) {
                            itemValues.put("helpData", item.optJSONObject("helpData").toString());
                        } else {
                            itemValues.put("helpData", "{}");
                        }

                        itemValues.put("keywords", item.optString("keywords", ""));

                        if (item.optString("added_time") != null) {
                            // added_time is stored in the form AppUtils.parseIsoDateTime returns,
                            // and cardToJson reads it back as a long.
                            itemValues.put("added_time", AppUtils.parseIsoDateTime(item.optString("added_time")));
                        } else {
                            itemValues.put("added_time", 0L);
                        }

                        try {
                            // Failures are caught per row, so one bad item does not roll back the
                            // rest of the board.
                            long insertItemResult = database.replaceOrThrow("t_board_card", null, itemValues);
                            Logger.logFatal("Items result : " + insertItemResult);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        // Save to t_board_card_map
                        ContentValues itemMapValues = new ContentValues();
                        itemMapValues.put("cardId", item.optLong("cardId", -1));
                        itemMapValues.put("boardType", item.optInt("boardType", -1));
                        // An operation of 1 counts the card as added in the sum that getBoardCards
                        // computes.
                        itemMapValues.put("operation", 1);
                        itemMapValues.put("saved_time", savedTime);

                        try {
                            long insertItemResult = database.replaceOrThrow("t_board_card_map", null, itemMapValues);
                            Logger.logFatal("Items result : " + insertItemResult);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    database.setTransactionSuccessful();
                } finally {
                    database.endTransaction();
                }
            }
        }, true, true);
    }

    /**
     * Applies incremental board updates in one transaction. ADD and DELETE each write a
     * t_board_card_map row with +1 or -1 at savedTime. ADD also writes the card row from the
     * update's data object. Updates with any other operation, and non-object entries, are skipped.
     */
    public synchronized void applyBoardChanges(final int boardType, final JSONArray updates, final long savedTime) {
        Logger.logFatal("insert Items:::" + updates.length());

        runOnDatabase(new DbTask() {
            @Override
            public void execute(SQLiteDatabase database) {
                database.beginTransaction();

                try {
                    for (int i = 0; i < updates.length(); i++) {
                        JSONObject update = updates.optJSONObject(i);

                        if (update != null) {
                            // The operation must match exactly, in upper case. Absent or different
                            // values fall through with no write.
                            String operation = update.optString("operation", "");

                            if ("ADD".equals(operation) || "DELETE".equals(operation)) {
                                // Save to t_board_card_map
                                ContentValues itemMapValues = new ContentValues();
                                // The map row takes its id from the update's card_id key and its
                                // board from the boardType argument. The card row below takes
                                // cardId and boardType from the nested data object.
                                itemMapValues.put("cardId", update.optLong("card_id", -1));
                                itemMapValues.put("boardType", boardType);
                                // DELETE writes -1. In the sum getBoardCards computes, a card with
                                // rows +1 and -1 totals 0 and is hidden.
                                itemMapValues.put("operation", "DELETE".equals(operation) ?
                                        -1 : 1);
                                itemMapValues.put("saved_time", savedTime);

                                try {
                                    long insertItemResult = database.replaceOrThrow("t_board_card_map", null, itemMapValues);
                                    Logger.logFatal("Items result : " + insertItemResult);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                                if ("ADD".equals(operation)) {
                                    // The card row is built with the same defaults as in
                                    // saveBoardCards, so cardToJson reads rows from both paths the
                                    // same way.
                                    JSONObject item = update.optJSONObject("data");

                                    // Save to t_board_card
                                    ContentValues itemValues = new ContentValues();

                                    itemValues.put("cardId", item.optLong("cardId", -1));
                                    itemValues.put("clientCardId", item.optLong("clientCardId", -1));
                                    itemValues.put("type", item.optString("type", "unknown"));

                                    if (item.optJSONObject("data") != null) {
                                        itemValues.put("data", item.optJSONObject("data").toString());
                                    } else {
                                        itemValues.put("data", "{}");
                                    }

                                    itemValues.put("template", item.optString("template", "unknown"));

                                    if (item.optJSONObject("templateData") != null) {
                                        itemValues.put("templateData", item.optJSONObject("templateData").toString());
                                    } else {
                                        itemValues.put("templateData", "{}");
                                    }

                                    itemValues.put("boardType", item.optInt("boardType", -1));
                                    itemValues.put("templateGroup", item.optInt("templateGroup", -1));
                                    itemValues.put("position", item.optInt("position", -1));
                                    itemValues.put("loadLater", item.optBoolean("loadLater", false));

                                    itemValues.put("help", item.optString("help", "unknown"));

                                    if (item.optJSONObject("helpData") != null) {
                                        itemValues.put("helpData", item.optJSONObject("helpData").toString());
                                    } else {
                                        itemValues.put("helpData", "{}");
                                    }

                                    itemValues.put("keywords", item.optString("keywords", ""));

                                    if (item.optString("added_time") != null) {
                                        itemValues.put("added_time", AppUtils.parseIsoDateTime(item.optString("added_time")));
                                    } else {
                                        itemValues.put("added_time", 0L);
                                    }

                                    try {
                                        long insertItemResult = database.replaceOrThrow("t_board_card", null, itemValues);
                                        Logger.logFatal("Items result : " + insertItemResult);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        }
                    }

                    database.setTransactionSuccessful();
                } finally {
                    database.endTransaction();
                }
            }
        }, true, true);
    }

    /**
     * Writes or replaces one marker, then runs ListingSync for its listing once the REPLACE
     * succeeds. The MAC address is stored upper-cased, which getMarkerByMac relies on, and it is
     * left out when null. After the task, whether or not the write succeeded, the merchant profile
     * sync and alert precondition check run and a ViewStub is posted.
     */
    public void saveMarker(final ShopInfo marker) {
        runOnDatabase(new DbTask() {
            @Override
            public void execute(SQLiteDatabase database) {
                ContentValues values = new ContentValues();

                if (marker.getWifiMacAddress() != null) {
                    values.put("mac_Id", marker.getWifiMacAddress().toUpperCase());
                }

                values.put("listing_id", marker.getListingId());
                values.put("ssid", marker.getWifiSsid());
                values.put("latitude", marker.getLatitude());
                values.put("longitude", marker.getLongitude());
                values.put("name", marker.getName());
                values.put("address", marker.getAddress());
                values.put("marketPlace", marker.getMarketPlace());
                values.put("city", marker.getCity());
                values.put("state", marker.getState());
                values.put("country", marker.getCountry());
                values.put("category", marker.getCategory());
                values.put("subCategory", marker.getSubCategory());
                values.put("isActive", marker.isActive());
                values.put("type", marker.getType());
                values.put("password", marker.getPassword());
                values.put("extras", marker.getExtra());
                values.put("offerContentType", marker.getOfferContentType());

                try {
                    long result = database.replaceOrThrow("t_shared_marker", null, values);
                    Logger.logFatal("Items result : " + result);
                    new ListingSync(marker.getListingId()).syncListing();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, true, true);

        // These three follow-up calls run outside the database lock, after runOnDatabase returns.
        // saveMarkers and deleteMarker end with the same three calls.
        Analytics.getInstance(AppController.getInstance()).syncMerchantProfile();
        SmartAlertPrefs.getInstance(AppController.getInstance()).checkPreconditions();
        EventBus.getDefault().post(new ViewStub());
    }

    /**
     * Replaces the whole t_shared_marker table in one transaction, so an empty list leaves the
     * table empty. Unlike saveMarker, an empty MAC string is also left out. ListingSync runs for
     * each marker right after its row is written, while the transaction is still open.
     */
    public void saveMarkers(final ArrayList<ShopInfo> markers) {
        Logger.logFatal("insert Items:::" + markers.size());

        runOnDatabase(new DbTask() {
            @Override
            public void execute(SQLiteDatabase database) {
                database.beginTransaction();

                try {
                    long deleteResult = database.delete("t_shared_marker", null, null);
                    Logger.logFatal("Items result : " + deleteResult);

                    for (ShopInfo marker : markers) {
                        ContentValues values = new ContentValues();

                        if (!TextUtils.isEmpty(marker.getWifiMacAddress())) {
                            values.put("mac_Id", marker.getWifiMacAddress().toUpperCase());
                        }

                        values.put("listing_id", marker.getListingId());
                        values.put("ssid", marker.getWifiSsid());
                        values.put("latitude", marker.getLatitude());
                        values.put("longitude", marker.getLongitude());
                        values.put("name", marker.getName());
                        values.put("address", marker.getAddress());
                        values.put("marketPlace", marker.getMarketPlace());
                        values.put("city", marker.getCity());
                        values.put("state", marker.getState());
                        values.put("country", marker.getCountry());
                        values.put("category", marker.getCategory());
                        values.put("subCategory", marker.getSubCategory());
                        values.put("isActive", marker.isActive());
                        values.put("type", marker.getType());
                        values.put("password", marker.getPassword());
                        values.put("extras", marker.getExtra());
                        values.put("offerContentType", marker.getOfferContentType());

                        try {
                            long result = database.replaceOrThrow("t_shared_marker", null, values);
                            Logger.logFatal("Items result : " + result);
                            new ListingSync(marker.getListingId()).syncListing();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    database.setTransactionSuccessful();
                } finally {
                    database.endTransaction();
                }
            }
        }, true, true);

        Analytics.getInstance(AppController.getInstance()).syncMerchantProfile();
        SmartAlertPrefs.getInstance(AppController.getInstance()).checkPreconditions();
        EventBus.getDefault().post(new ViewStub());
    }

    /**
     * Each item's Key is appended to the web base URL, and t_short_url rows with exactly that url
     * get url_status 1 when Value is true, or 0 otherwise. For example, Key "abc" with Value true
     * marks base + "abc" as 1. Items whose URL was never stored by saveSentMessageWithUrl update
     * no rows.
     */
    public void updateShortUrls(final JSONArray items) {
        if (items == null || items.length() <= 0) {
            return;
        }

        runOnDatabase(new DbTask() {
            @Override
            public void execute(SQLiteDatabase database) {
                database.beginTransaction();

                try {
                    for (int i = 0; i < items.length(); i++) {
                        JSONObject item = items.optJSONObject(i);

                        if (item != null) {
                            String url = UrlHelper.getTalteniaWebUrl() + item.optString("Key", "");
                            int status = item.optBoolean("Value", false) ? 1 : 0;

                            ContentValues values = new ContentValues();
                            values.put("url_status", status);

                            int result = database.update("t_short_url", values,
                                    "url = ?", new String[]{ url });
                            Logger.logFatal("updateShortUrl affected rows : " + result);
                        }
                    }

                    database.setTransactionSuccessful();
                } finally {
                    database.endTransaction();
                }
            }
        }, true, true);
    }

    /**
     * Replaces all t_linq_assets_mapping rows for the listing in one transaction. Each asset's
     * attributes object is stored as JSON text, which the getters parse back.
     */
    public synchronized void saveAssets(final long listingId, final ArrayList<Asset> assets) {
        Logger.logFatal("insert Items:::" + assets.size());

        runOnDatabase(new DbTask() {
            @Override
            public void execute(SQLiteDatabase database) {
                database.beginTransaction();

                try {
                    long deleteResult = database.delete("t_linq_assets_mapping", "list_id = " + listingId, null);
                    Logger.logFatal("Deleted Items result : " + deleteResult);

                    for (Asset asset : assets) {
                        ContentValues values = new ContentValues();

                        values.put("list_id", listingId);
                        values.put("asset_id", asset.assetId);
                        values.put("sub_field_id", asset.subFieldId);
                        values.put("attributes", asset.attributes.toString());
                        values.put("url", asset.url);
                        values.put("content_type", asset.contentType);
                        values.put("addedTime", asset.addedTime);

                        try {
                            long result = database.replaceOrThrow("t_linq_assets_mapping", null, values);
                            Logger.logFatal("Items result : " + result);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    database.setTransactionSuccessful();
                } finally {
                    database.endTransaction();
                }
            }
        }, true, true);
    }

    /**
     * Returns every stored asset for the listing, rebuilt field by field from the columns
     * saveAssets writes. The list is empty when there are none.
     */
    public ArrayList<Asset> getAssetsByList(final long listingId) {
        final ArrayList<Asset> assets = new ArrayList<>();

        runOnDatabase(database -> {
            Cursor cursor = database.rawQuery("select * from t_linq_assets_mapping where list_id = " + listingId, null);
            cursor.moveToFirst();

            while (!cursor.isAfterLast()) {
                Asset asset = new Asset();

                asset.assetId = cursor.getLong(cursor.getColumnIndex("asset_id"));
                asset.subFieldId = cursor.getInt(cursor.getColumnIndex("sub_field_id"));

                try {
                    asset.attributes = new JSONObject(cursor.getString(cursor.getColumnIndex("attributes")));
                } catch (JSONException e) {
                    // attributes stay unset when the stored value is not valid JSON
                }

                asset.url = cursor.getString(cursor.getColumnIndex("url"));
                asset.contentType = cursor.getInt(cursor.getColumnIndex("content_type"));
                asset.addedTime = cursor.getLong(cursor.getColumnIndex("addedTime"));

                assets.add(asset);
                cursor.moveToNext();
            }

            cursor.close();
        }, false, true);

        return assets;
    }

    /**
     * Like getAssetsByList, but limited to assets with the given sub_field_id.
     */
    public ArrayList<Asset> getAssetsByListAndSubField(final long listingId, final long subFieldId) {
        final ArrayList<Asset> assets = new ArrayList<>();

        runOnDatabase(database -> {
            Cursor cursor = database.rawQuery("select * from t_linq_assets_mapping where list_id = " + listingId + " and sub_field_id = " + subFieldId, null);
            cursor.moveToFirst();

            while (!cursor.isAfterLast()) {
                Asset asset = new Asset();

                asset.assetId = cursor.getLong(cursor.getColumnIndex("asset_id"));
                asset.subFieldId = cursor.getInt(cursor.getColumnIndex("sub_field_id"));

                try {
                    asset.attributes = new JSONObject(cursor.getString(cursor.getColumnIndex("attributes")));
                } catch (JSONException e) {
                    // attributes stay unset when the stored value is not valid JSON
                }

                asset.url = cursor.getString(cursor.getColumnIndex("url"));
                asset.contentType = cursor.getInt(cursor.getColumnIndex("content_type"));
                asset.addedTime = cursor.getLong(cursor.getColumnIndex("addedTime"));

                assets.add(asset);
                cursor.moveToNext();
            }

            cursor.close();
        }, false, true);

        return assets;
    }

    /**
     * Deletes the marker for the listing, then runs the same merchant profile sync, precondition
     * check and ViewStub post as saveMarker. These run even when no row matched.
     */
    public void deleteMarker(final int listingId) {
        runOnDatabase(new DbTask() {
            @Override
            public void execute(SQLiteDatabase database) {
                try {
                    database.delete("t_shared_marker", "listing_id = " + listingId, null);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, true, true);

        Analytics.getInstance(AppController.getInstance()).syncMerchantProfile();
        SmartAlertPrefs.getInstance(AppController.getInstance()).checkPreconditions();
        EventBus.getDefault().post(new ViewStub());
    }

    /**
     * Matches by upper-casing both the stored MAC and the argument, so the case of either side
     * does not matter. Only the first matching row is returned, or null when none match. The
     * macAddress argument must not be null.
     */
    public ShopInfo getMarkerByMac(final String macAddress) {
        final ShopInfo[] holder = { null };

        runOnDatabase(new DbTask() {
            @Override
            public void execute(SQLiteDatabase database) {
                Cursor cursor = database.rawQuery("select * from t_shared_marker where upper(mac_Id) = ?",
                        new String[] { macAddress.toUpperCase() });

                if (cursor != null && cursor.moveToFirst()) {
                    ShopInfo shopInfo = new ShopInfo();

                    shopInfo.setWifiMacAddress(cursor.getString(cursor.getColumnIndex("mac_Id")));
                    shopInfo.setListingId(cursor.getInt(cursor.getColumnIndex("listing_id")));
                    shopInfo.setWifiSsid(cursor.getString(cursor.getColumnIndex("ssid")));
                    shopInfo.setLatitude(cursor.getDouble(cursor.getColumnIndex("latitude")));
                    shopInfo.setLongitude(cursor.getDouble(cursor.getColumnIndex("longitude")));
                    shopInfo.setName(cursor.getString(cursor.getColumnIndex("name")));
                    shopInfo.setAddress(cursor.getString(cursor.getColumnIndex("address")));
                    shopInfo.setMarketPlace(cursor.getString(cursor.getColumnIndex("marketPlace")));
                    shopInfo.setCity(cursor.getString(cursor.getColumnIndex("city")));
                    shopInfo.setState(cursor.getString(cursor.getColumnIndex("state")));
                    shopInfo.setCountry(cursor.getString(cursor.getColumnIndex("country")));
                    // Category and subCategory are title-cased as they are read, not when they are
                    // stored.
                    shopInfo.setCategory(AppUtils.toTitleCase(cursor.getString(cursor.getColumnIndex("category"))));
                    shopInfo.setSubCategory(AppUtils.toTitleCase(cursor.getString(cursor.getColumnIndex("subCategory"))));
                    shopInfo.setActive(cursor.getInt(cursor.getColumnIndex("isActive")) > 0);
                    shopInfo.setType(cursor.getInt(cursor.getColumnIndex("type")));
                    shopInfo.setPassword(cursor.getString(cursor.getColumnIndex("password")));
                    shopInfo.setExtra(cursor.getString(cursor.getColumnIndex("extras")));
                    shopInfo.setOfferContentType(cursor.getInt(cursor.getColumnIndex("offerContentType")));

                    holder[0] = shopInfo;
                    cursor.close();
                }
            }
        }, false, true);

        return holder[0];
    }

    /**
     * Returns the marker with this listing id, built the same way as in getMarkerByMac, or null
     * when none exists.
     */
    public ShopInfo getMarkerByListingId(final long listingId) {
        final ShopInfo[] holder = { null };

        runOnDatabase(new DbTask() {
            @Override
            public void execute(SQLiteDatabase database) {
                Cursor cursor = database.rawQuery("select * from t_shared_marker where listing_id = " + listingId, null);

                if (cursor != null && cursor.moveToFirst()) {
                    ShopInfo shopInfo = new ShopInfo();

                    shopInfo.setWifiMacAddress(cursor.getString(cursor.getColumnIndex("mac_Id")));
                    shopInfo.setListingId(cursor.getInt(cursor.getColumnIndex("listing_id")));
                    shopInfo.setWifiSsid(cursor.getString(cursor.getColumnIndex("ssid")));
                    shopInfo.setLatitude(cursor.getDouble(cursor.getColumnIndex("latitude")));
                    shopInfo.setLongitude(cursor.getDouble(cursor.getColumnIndex("longitude")));
                    shopInfo.setName(cursor.getString(cursor.getColumnIndex("name")));
                    shopInfo.setAddress(cursor.getString(cursor.getColumnIndex("address")));
                    shopInfo.setMarketPlace(cursor.getString(cursor.getColumnIndex("marketPlace")));
                    shopInfo.setCity(cursor.getString(cursor.getColumnIndex("city")));
                    shopInfo.setState(cursor.getString(cursor.getColumnIndex("state")));
                    shopInfo.setCountry(cursor.getString(cursor.getColumnIndex("country")));
                    shopInfo.setCategory(AppUtils.toTitleCase(cursor.getString(cursor.getColumnIndex("category"))));
                    shopInfo.setSubCategory(AppUtils.toTitleCase(cursor.getString(cursor.getColumnIndex("subCategory"))));
                    shopInfo.setActive(cursor.getInt(cursor.getColumnIndex("isActive")) > 0);
                    shopInfo.setType(cursor.getInt(cursor.getColumnIndex("type")));
                    shopInfo.setPassword(cursor.getString(cursor.getColumnIndex("password")));
                    shopInfo.setExtra(cursor.getString(cursor.getColumnIndex("extras")));
                    shopInfo.setOfferContentType(cursor.getInt(cursor.getColumnIndex("offerContentType")));

                    holder[0] = shopInfo;
                    cursor.close();
                }
            }
        }, false, true);

        return holder[0];
    }

    /**
     * An empty or null query falls back to all markers ordered by mac_Id. A caller's own query
     * must return every t_shared_marker column read below; otherwise the column lookup fails
     * inside the task.
     */
    public ArrayList<ShopInfo> getMarkers(final String query) {
        final ArrayList<ShopInfo> markers = new ArrayList<ShopInfo>();

        runOnDatabase(new DbTask() {
            @Override
            public void execute(SQLiteDatabase database) {
                Cursor cursor = database.rawQuery(!TextUtils.isEmpty(query) ? query :
                        "select * from t_shared_marker order by mac_Id", null);

                if (cursor != null && cursor.moveToFirst()) {
                    while (!cursor.isAfterLast()) {
                        ShopInfo shopInfo = new ShopInfo();

                        shopInfo.setWifiMacAddress(cursor.getString(cursor.getColumnIndex("mac_Id")));
                        shopInfo.setListingId(cursor.getInt(cursor.getColumnIndex("listing_id")));
                        shopInfo.setWifiSsid(cursor.getString(cursor.getColumnIndex("ssid")));
                        shopInfo.setLatitude(cursor.getDouble(cursor.getColumnIndex("latitude")));
                        shopInfo.setLongitude(cursor.getDouble(cursor.getColumnIndex("longitude")));
                        shopInfo.setName(cursor.getString(cursor.getColumnIndex("name")));
                        shopInfo.setAddress(cursor.getString(cursor.getColumnIndex("address")));
                        shopInfo.setMarketPlace(cursor.getString(cursor.getColumnIndex("marketPlace")));
                        shopInfo.setCity(cursor.getString(cursor.getColumnIndex("city")));
                        shopInfo.setState(cursor.getString(cursor.getColumnIndex("state")));
                        shopInfo.setCountry(cursor.getString(cursor.getColumnIndex("country")));
                        shopInfo.setCategory(AppUtils.toTitleCase(cursor.getString(cursor.getColumnIndex("category"))));
                        shopInfo.setSubCategory(AppUtils.toTitleCase(cursor.getString(cursor.getColumnIndex("subCategory"))));
                        shopInfo.setActive(cursor.getInt(cursor.getColumnIndex("isActive")) > 0);
                        shopInfo.setType(cursor.getInt(cursor.getColumnIndex("type")));
                        shopInfo.setPassword(cursor.getString(cursor.getColumnIndex("password")));
                        shopInfo.setExtra(cursor.getString(cursor.getColumnIndex("extras")));
                        shopInfo.setOfferContentType(cursor.getInt(cursor.getColumnIndex("offerContentType")));

                        markers.add(shopInfo);
                        cursor.moveToNext();
                    }

                    cursor.close();
                }
            }
        }, false, true);

        return markers;
    }

    /**
     * With a custom query, the first column of its first row is returned as the count. Without
     * one, the whole table is counted. The result is 0 when nothing is returned.
     */
    public int getMarkerCount(final String query) {
        final int[] holder = { 0 };

        runOnDatabase(new DbTask() {
            @Override
            public void execute(SQLiteDatabase database) {
                Cursor cursor = database.rawQuery(!TextUtils.isEmpty(query) ? query :
                        "select count(*) from t_shared_marker", null);

                if (cursor != null && cursor.moveToFirst()) {
                    holder[0] = cursor.getInt(0);
                    cursor.close();
                }
            }
        }, false, true);

        return holder[0];
    }

    /**
     * Counts markers whose extras JSON has isAdmin equal to 1. For example, rows with extras
     * {"isAdmin":1}, {"isAdmin":0} and {} give 1. Rows whose extras are not valid JSON are logged
     * and skipped.
     */
    public int getAdminCount() {
        final int[] result = { 0 };

        runOnDatabase(new DbTask() {
            @Override
            public void execute(SQLiteDatabase database) {
                Cursor cursor = database.rawQuery("select extras from t_shared_marker", null);

                if (cursor != null && cursor.moveToFirst()) {
                    while (!cursor.isAfterLast()) {
                        String data = cursor.getString(cursor.getColumnIndex("extras"));

                        try {
                            JSONObject object = new JSONObject(data);
                            int isAdmin = -1;

                            if (JsonUtils.hasValue(object, "isAdmin")) {
                                isAdmin = object.getInt("isAdmin");
                            }

                            if (isAdmin == 1) {
                                result[0]++;
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        cursor.moveToNext();
                    }

                    cursor.close();
                }
            }
        }, false, true);

        return result[0];
    }

    /**
     * Reads t_board_card directly, without consulting the operation map, so a card hidden by
     * getBoardCards can still be returned here. Only the first row matching board and type is
     * used, or null when none matches.
     */
    public BoardCard getBoardCardByType(final int boardType, final String cardType) {
        final BoardCard[] holder = { null };

        runOnDatabase(new DbTask() {
            @Override
            public void execute(SQLiteDatabase database) {
                Cursor cursor = database.rawQuery("select * from t_board_card where boardType = ? and type = ?", new String[] { "" + boardType, cardType });

                if (cursor != null && cursor.moveToFirst()) {
                    JSONObject item = cardToJson(cursor);
                    holder[0] = new BoardCard(item, false);
                    cursor.close();
                }
            }
        }, false, true);

        return holder[0];
    }

    /**
     * Looks up the card row by cardId, the same way as getBoardCardByType and without checking the
     * map. Returns null when no row has this id.
     */
    public BoardCard getBoardCardById(final long id) {
        final BoardCard[] holder = { null };

        runOnDatabase(new DbTask() {
            @Override
            public void execute(SQLiteDatabase database) {
                Cursor cursor = database.rawQuery("select * from t_board_card where cardId = ?", new String[] { "" + id });

                if (cursor != null && cursor.moveToFirst()) {
                    JSONObject item = cardToJson(cursor);
                    holder[0] = new BoardCard(item, false);
                    cursor.close();
                }
            }
        }, false, true);

        return holder[0];
    }

    /**
     * Changes only the offerContentType column of the listing's marker. Errors are logged inside
     * the task, so the update is not retried.
     */
    public void updateOfferContentType(final int listingId, final int offerContentType) {
        runOnDatabase(database -> {
            ContentValues values = new ContentValues();
            values.put("offerContentType", offerContentType);

            try {
                int result = database.update("t_shared_marker", values,
                        "listing_id = " + listingId,
                        null);
                Logger.log("OverlayService", "updateOfferContentType affected rows : " + result);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }, true, true);
    }

    /**
     * Empties every table this class writes in one transaction, so either all twelve are cleared
     * or none are.
     */
    public void clearAll() {
        runOnDatabase(new DbTask() {
            @Override
            public void execute(SQLiteDatabase database) {
                database.beginTransaction();

                try {
                    database.delete("t_shared_marker", null, null);
                    database.delete("t_linq_assets_mapping", null, null);
                    database.delete("t_events", null, null);
                    database.delete("t_board_card", null, null);
                    database.delete("t_board_card_map", null, null);
                    database.delete("t_card_events", null, null);
                    database.delete("t_send_msg", null, null);
                    database.delete("t_local_storage", null, null);
                    database.delete("t_short_url", null, null);
                    database.delete("t_send_products", null, null);
                    database.delete("t_user", null, null);
                    database.delete("t_messaging", null, null);

                    database.setTransactionSuccessful();
                } finally {
                    database.endTransaction();
                }
            }
        }, true, true);
    }

    /**
     * Returns every card event keyed by clientCardId. If two rows share a clientCardId, the one
     * read later replaces the earlier one in the map.
     */
    public HashMap<Long, TimedRecord> getCardEvents() {
        final HashMap<Long, TimedRecord> records = new HashMap<Long, TimedRecord>();

        runOnDatabase(new DbTask() {
            @Override
            public void execute(SQLiteDatabase database) {
                Cursor cursor = database.rawQuery("select * from t_card_events" +
                        " order by clientCardId", null);
                cursor.moveToFirst();

                while (!cursor.isAfterLast()) {
                    long clientCardId = cursor.getLong(cursor.getColumnIndex("clientCardId"));
                    long cardId = cursor.getLong(cursor.getColumnIndex("cardId"));
                    int cardState = cursor.getInt(cursor.getColumnIndex("cardStatus"));

                    TimedRecord record = new TimedRecord(clientCardId, cardId, cardState);
                    record.createdAt = cursor.getLong(cursor.getColumnIndex("last_modified"));
                    record.dismissed = cursor.getInt(cursor.getColumnIndex("sync_status")) > 0;

                    records.put(clientCardId, record);
                    cursor.moveToNext();
                }

                cursor.close();
            }
        }, false, true);

        return records;
    }

    /**
     * Builds the upload array of unsynced card events in the order getUnsyncedCardEvents reads
     * them. The array is empty when none are pending.
     */
    public JSONArray getUnsyncedCardEventsJson() {
        JSONArray result = new JSONArray();
        ArrayList<TimedRecord> records = getUnsyncedCardEvents();

        for (int i = 0; i < records.size(); i++) {
            JSONObject object = cardEventToJson(records.get(i));

            if (object != null) {
                result.put(object);
            }
        }

        return result;
    }

    // Cards whose summed add/delete operations since the board's sync time are positive
    public ArrayList<JSONObject> getBoardCards(final int boardType) {
        final ArrayList<JSONObject> boards = new ArrayList<JSONObject>();

        runOnDatabase(new DbTask() {
            @Override
            public void execute(SQLiteDatabase database) {
                // Map rows saved before this board's sync time are left out of the sum, so only
                // operations at or after it decide what is shown.
                long time = AppController.getAppPreferences().getBoardSyncTime(boardType);

                // Sums the operation values per card from the map rows at or after the sync time
                // and keeps cards whose total is above 0, ordered by position then cardId. With a
                // sync time of 40, a card with +1 saved at 50 is shown. Add a -1 saved at 60 and
                // the total is 0, so the card is hidden. Raise the sync time to 55 and only the -1
                // counts, so it stays hidden.
                String query = "select tbc.* from t_board_card" +
                        " tbc inner join (select cardId" +
                        ", sum(operation) as display from t_board_card_map" +
                        " where boardType = ?" +
                        " and saved_time >= ?" +
                        " group by cardId) tbcm" +
                        " on tbcm.cardId = tbc.cardId" +
                        " where tbcm.display > 0" +
                        " order by tbc.position" +
                        ", tbc.cardId";

                // Both values are bound as strings, the same way getBoardCardByType and
                // getBoardCardById bind their numbers.
                Cursor cursor = database.rawQuery(query, new String[] { "" + boardType, "" + time });
                cursor.moveToFirst();

                while (!cursor.isAfterLast()) {
                    JSONObject item = cardToJson(cursor);
                    boards.add(item);
                    cursor.moveToNext();
                }

                cursor.close();
            }
        }, false, true);

        return boards;
    }
}
