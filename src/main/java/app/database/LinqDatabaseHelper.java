/*
 * Manages the app's SQLite file through SQLiteOpenHelper, which calls onCreate for a missing file
 * and onUpgrade when the stored version is lower than VERSION. Each schema step is a private
 * helper, and the two entry points call the helpers in the same order. Some steps also reset or
 * queue syncs in app preferences, so a schema change can trigger a data reload. Two nested classes
 * list the columns of t_card_events and t_events.
 */
package app.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.taltenia.application.AppController;
import com.i2e1.taltenia.share.Logger;

import java.util.ArrayList;
import java.util.List;

/**
 * Opens taltenia.db at schema VERSION. onCreate builds the full current schema for a new install,
 * and onUpgrade replays the steps an older file is missing, so both paths must end with the same
 * tables and columns.
 */
public class LinqDatabaseHelper extends SQLiteOpenHelper {

    /**
     * Must be one more than the highest onUpgrade case. Cases run from 1 to 12, so a file at
     * version 12 gets only addInterestColumns. A new step needs VERSION raised, a case at the old
     * VERSION, and a matching call at the end of onCreate.
     */
    private static final int VERSION = 13;
    private static final String DB_NAME = "taltenia.db";

    /**
     * Package-private, so only classes in app.database can open the file. A null CursorFactory
     * means default cursors.
     */
    LinqDatabaseHelper(Context context) {
        super(context, DB_NAME, null, VERSION);
    }

    private void createSendProductsTable(SQLiteDatabase db) {
        // When last_modified is left to its default of seconds since the epoch, the unique index
        // below makes a second insert of the same product_id within one second fail.
        String tableProducts =
                "CREATE TABLE t_send_products (" +
                        "product_id INTEGER NOT NULL, " +
                        "last_modified numeric NOT NULL DEFAULT (strftime('%s', 'now')) " +
                        ")";
        db.execSQL(tableProducts);

        String createUniqueIndex = "CREATE UNIQUE INDEX idx_send_products_1 ON t_send_products(product_id,last_modified)";
        db.execSQL(createUniqueIndex);
    }

    public static class CardEventColumns {
        /**
         * Names and order match the CREATE TABLE in createCardEventsTable, so a change there must
         * be mirrored here.
         */
        static final String[] columns = { "clientCardId", "cardId", "cardStatus", "last_modified", "sync_status" };
    }

    private void createCardEventsTable(SQLiteDatabase db) {
        // clientCardId as INTEGER PRIMARY KEY aliases the rowid, so an insert that leaves it null
        // gets the next row id.
        String tableEvent =
                "CREATE TABLE t_card_events (" +
                        "clientCardId INTEGER PRIMARY KEY, " +
                        "cardId INTEGER NOT NULL, " +
                        "cardStatus INTEGER NOT NULL DEFAULT 1, " +
                        "last_modified numeric NOT NULL, " +
                        "sync_status boolean DEFAULT 0" +
                        ")";
        db.execSQL(tableEvent);
    }

    private void addOfferContentTypeColumn(SQLiteDatabase db) {
        // Add offer content type
        String offerContentType = "alter table t_shared_marker add column offerContentType INTEGER";
        // SQLite rejects adding a column that already exists, so this step must run once per file;
        // each onUpgrade case is reached at most once per upgrade.
        db.execSQL(offerContentType);
        // Besides the schema change, this resets offer sync in preferences to 0L. That also
        // happens on every fresh install, because onCreate calls this helper.
        AppController.getAppPreferences().resetOfferSync(0L);
    }

    private void addMarketPlaceColumn(SQLiteDatabase db) {
        // Needs t_shared_marker to exist, which is why onCreate calls it only after
        // createSharedMarkerTables.
        String tableWifi =
                "alter table t_shared_marker add column marketPlace TEXT";
        db.execSQL(tableWifi);
    }

    public static class EventColumns {
        /**
         * Matches the column order of t_events as created in createSharedMarkerTables.
         */
        static final String[] columns = { "_id", "origin", "type", "sub_type", "data", "latitude", "longitude",
                "last_modified", "sync_status" };
    }

    /**
     * Builds the base tables that no onUpgrade case creates, so an upgraded file must already hold
     * them. listing_id is added by ALTER right after the CREATE, which leaves it after
     * wifi_extras.
     */
    private void createSharedMarkerTables(SQLiteDatabase db) {
        String tableWifi =
                "CREATE TABLE t_shared_marker (" +
                        "mac_Id TEXT NOT NULL UNIQUE, " +
                        "ssid TEXT, " +
                        "latitude DECIMAL, " +
                        "longitude DECIMAL, " +
                        "name TEXT, " +
                        "address TEXT, " +
                        "city TEXT, " +
                        "state TEXT, " +
                        "country TEXT, " +
                        "category TEXT, " +
                        "subCategory TEXT, " +
                        "isActive BOOLEAN, " +
                        "type INTEGER, " +
                        "password TEXT, " +
                        "extras TEXT, " +
                        "wifi_extras TEXT);";

        db.execSQL(tableWifi);

        String tableSendMsg =
                "CREATE TABLE t_send_msg (" +
                        "mobile_no TEXT NOT NULL, " +
                        "msg_status INTEGER NOT NULL DEFAULT 0, " +
                        "last_modified numeric NOT NULL DEFAULT (strftime('%s', 'now')) " +
                        ")";
        db.execSQL(tableSendMsg);

        // Listing Id
        String listingId = "alter table t_shared_marker add column listing_id Integer";
        db.execSQL(listingId);

        String tableEvents =
                "CREATE TABLE t_events (" +
                        "_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                        "origin TEXT NOT NULL, " +
                        "type TEXT NOT NULL, " +
                        "sub_type TEXT NOT NULL, " +
                        "data TEXT NOT NULL, " +
                        "latitude DECIMAL NOT NULL, " +
                        "longitude DECIMAL NOT NULL, " +
                        "last_modified numeric NOT NULL, " +
                        "sync_status boolean" +
                        ")";
        db.execSQL(tableEvents);

        // With the seconds default, one mobile_no can get at most one row per second.
        String createUniqueIndex = "CREATE UNIQUE INDEX idx_send_msg ON t_send_msg(mobile_no,last_modified)";
        db.execSQL(createUniqueIndex);
    }

    private void createLocalStorageTable(SQLiteDatabase db) {
        String eventsTable =
                "CREATE TABLE t_local_storage (" +
                        "host TEXT NOT NULL, " +
                        "keyData TEXT NOT NULL, " +
                        "valueData TEXT" +
                        ")";
        db.execSQL(eventsTable);

        // Each host holds a given key at most once; a second plain INSERT of the same pair fails.
        String createUniqueIndex = "CREATE UNIQUE INDEX idx_local_storage ON t_local_storage(host,keyData)";
        db.execSQL(createUniqueIndex);
    }

    private void createShortUrlTable(SQLiteDatabase db) {
        String eventsTable =
                "CREATE TABLE t_short_url (" +
                        "mobile_no TEXT NOT NULL, " +
                        "url TEXT NOT NULL, " +
                        "url_status INTEGER NOT NULL DEFAULT 0, " +
                        "last_modified numeric NOT NULL DEFAULT (strftime('%s', 'now')) " +
                        ")";
        db.execSQL(eventsTable);

        String createUniqueIndex = "CREATE UNIQUE INDEX idx_short_url_1 ON t_short_url(mobile_no,last_modified)";
        db.execSQL(createUniqueIndex);

        // A non-unique index on url, so unlike idx_short_url_1 it allows duplicate values.
        String createTypeIndex = "CREATE INDEX idx_short_url_2 ON t_short_url(url)";
        db.execSQL(createTypeIndex);
    }

    private void createLinqAssetsMappingTable(SQLiteDatabase db) {
        String linqAssetMap =
                "CREATE TABLE t_linq_assets_mapping (" +
                        "id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                        "list_id INTEGER NOT NULL, " +
                        "asset_id INTEGER NOT NULL, " +
                        "sub_field_id INTEGER NOT NULL, " +
                        "attributes TEXT, " +
                        "url TEXT, " +
                        "content_type INTEGER NOT NULL DEFAULT 0, " +
                        "addedTime numeric NOT NULL" +
                        ")";
        db.execSQL(linqAssetMap);

        // One mapping per (list_id, asset_id, sub_field_id); the autoincrement id is separate from
        // that key.
        String createUniqueIndex = "CREATE UNIQUE INDEX idx_linq_asset_mapping_1 ON t_linq_assets_mapping(list_id,asset_id,sub_field_id)";
        db.execSQL(createUniqueIndex);
    }

    private void createBoardCardTable(SQLiteDatabase db) {
        // Here cardId is the primary key and clientCardId is only NOT NULL, the reverse of
        // t_card_events. keywords is added later by addKeywordsAndSyncCards.
        String cardsTable =
                "CREATE TABLE t_board_card (" +
                        "cardId INTEGER PRIMARY KEY, " +
                        "clientCardId INTEGER NOT NULL, " +
                        "type TEXT NOT NULL, " +
                        "data TEXT, " +
                        "template TEXT NOT NULL, " +
                        "templateData TEXT, " +
                        "boardType INTEGER NOT NULL, " +
                        "templateGroup INTEGER NOT NULL, " +
                        "position INTEGER NOT NULL, " +
                        "loadLater INTEGER NOT NULL, " +
                        "help TEXT NOT NULL, " +
                        "helpData TEXT, " +
                        "added_time numeric NOT NULL" +
                        ")";
        db.execSQL(cardsTable);
    }

    private void createBoardCardMapTable(SQLiteDatabase db) {
        // Has no unique index, so the same cardId and boardType can appear in many rows.
        String cardsTable =
                "CREATE TABLE t_board_card_map (" +
                        "_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                        "cardId INTEGER NOT NULL, " +
                        "boardType INTEGER NOT NULL, " +
                        "operation INTEGER NOT NULL, " +
                        "saved_time numeric NOT NULL" +
                        ")";
        db.execSQL(cardsTable);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Each ALTER step follows the CREATE of the table it changes. The remaining calls repeat
        // onUpgrade's cases 2 to 12 in order, so new and upgraded files gain the same additions.
        createSharedMarkerTables(db);
        addMarketPlaceColumn(db);

        createCardEventsTable(db);
        addOfferContentTypeColumn(db);

        createLocalStorageTable(db);
        createShortUrlTable(db);
        createLinqAssetsMappingTable(db);
        createBoardCardTable(db);
        createBoardCardMapTable(db);
        createSendProductsTable(db);
        createUserAndMessagingTables(db);
        addKeywordsAndSyncCards(db);
        addInterestColumns(db);
    }

    private void createUserAndMessagingTables(SQLiteDatabase db) {
        // These two tables store last_modified in milliseconds: strftime('%s') times 1000, so 5
        // seconds becomes 5000. The other tables store seconds.
        String table =
                "CREATE TABLE t_user (" +
                        "mobile_no TEXT NOT NULL PRIMARY KEY, " +
                        "name TEXT, " +
                        "user_id INTEGER, " +
                        "last_modified numeric NOT NULL DEFAULT (strftime('%s', 'now')*1000) " +
                        ")";
        db.execSQL(table);

        String table2 =
                "CREATE TABLE t_messaging (" +
                        "id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                        "type TEXT NOT NULL, " +
                        "origin TEXT NOT NULL, " +
                        "payload TEXT, " +
                        "mobile_no TEXT NOT NULL, " +
                        "direction INTEGER NOT NULL, " +
                        "last_modified numeric NOT NULL DEFAULT (strftime('%s', 'now')*1000) " +
                        ")";
        db.execSQL(table2);

        // Indexes are used for faster SELECT and slower UPDATE/INSERT
        String idx1 = "CREATE INDEX idx_messaging_type ON t_messaging(type)";
        db.execSQL(idx1);

        String idx2 = "CREATE INDEX idx_messaging_mobile_no ON t_messaging(mobile_no)";
        db.execSQL(idx2);
    }

    private void addKeywordsAndSyncCards(SQLiteDatabase db) {
        // Alters t_board_card, so it must run after createBoardCardTable.
        String keywordsSql = "alter table t_board_card add column keywords TEXT";
        db.execSQL(keywordsSql);

        String userId = AppController.getAppPreferences().getUserId();
        // Queues two syncs for the current user from 0L, with arguments 2 and 4. Preferences are
        // read here on fresh creation as well as on upgrade.
        AppController.getAppPreferences().queueSync(0L, userId, 2);
        AppController.getAppPreferences().queueSync(0L, userId, 4);
    }

    private void addInterestColumns(SQLiteDatabase db) {

        List<String> columns = new ArrayList<>();
        List<String> types = new ArrayList<>();

        // columns and types are parallel lists. Index i of each forms one ADD COLUMN clause, for
        // example "is_interested INTEGER NOT NULL DEFAULT 0".
        columns.add("is_interested");
        // SQLite allows NOT NULL on an added column only with a non-null default, which is why
        // both flags carry DEFAULT 0.
        types.add("INTEGER NOT NULL DEFAULT 0");

        columns.add("is_customer");
        types.add("INTEGER NOT NULL DEFAULT 0");

        columns.add("interested_in");
        types.add("TEXT");

        columns.add("extras");
        types.add("TEXT");

        // SQLiteOpenHelper already runs onCreate and onUpgrade inside a transaction, so this one
        // nests within it. The four ALTERs commit only when that outer transaction does.
        db.beginTransaction();
        for (int i=0;i<columns.size();i++) {
            String sql = "ALTER TABLE t_user ADD COLUMN " + columns.get(i) + " " + types.get(i);
            db.execSQL(sql);
        }
        db.setTransactionSuccessful();
        db.endTransaction();
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVer, int newVer) {

        Logger.log("fatal", "Upgrading DB from older ver. :" + oldVer + " to newer ver. :" + newVer);
        if (newVer > oldVer)
        {
            // CAUTION: Don't put breaks
            switch (oldVer)
            {
                // Entry is at the stored version and every case falls through. For example, oldVer
                // 10 runs createUserAndMessagingTables, addKeywordsAndSyncCards and
                // addInterestColumns, then the default log. An oldVer outside 1 to 12 runs only
                // the default.
                case 1: addMarketPlaceColumn(db);
                        Logger.log("fatal", "Upgrading DB ver. 1 Changes completed.");
                case 2: createCardEventsTable(db);
                        Logger.log("fatal", "Upgrading DB ver. 2 Changes completed.");
                case 3: addOfferContentTypeColumn(db);
                        Logger.log("fatal", "Upgrading DB ver. 3 Changes completed.");
                case 4: createLocalStorageTable(db);
                        Logger.log("fatal", "Upgrading DB ver. 4 Changes completed.");
                case 5: createShortUrlTable(db);
                        Logger.log("fatal", "Upgrading DB ver. 5 Changes completed.");
                case 6: createLinqAssetsMappingTable(db);
                        Logger.log("fatal", "Upgrading DB ver. 6 Changes completed.");
                case 7: createBoardCardTable(db);
                        Logger.log("fatal", "Upgrading DB ver. 7 Changes completed.");
                case 8: createBoardCardMapTable(db);
                        Logger.log("fatal", "Upgrading DB ver. 8 Changes completed.");
                case 9: createSendProductsTable(db);
                        Logger.log("fatal", "Upgrading DB ver. 9 Changes completed.");
                case 10: createUserAndMessagingTables(db);
                        Logger.log("fatal", "Upgrading DB ver. 10 Changes completed.");
                case 11: addKeywordsAndSyncCards(db);
                        Logger.log("fatal", "Upgrading DB ver. 11 Changes completed.");
                case 12: addInterestColumns(db);
                        Logger.log("fatal", "Upgrading DB ver. 12 Changes completed.");
                // Reached on every upgrade, by fall-through or directly, and it only logs.
                default:
                        Logger.log("fatal", "Upgrading DB Default ver. " + newVer + " is Active now.");
            }
        }
    }

}
