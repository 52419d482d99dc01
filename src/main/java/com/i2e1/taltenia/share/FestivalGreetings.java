/*
 * Reads a cached festival greeting list from a JSON file in app storage and returns BoardCard
 * entries from it, while saveTodayGreetingJson replaces that file's content. Each reader parses
 * the file afresh on every call and treats a missing or empty file as an empty object. A reader
 * only uses the result when the parser reports status 0, returns a ListParser and a preference
 * flag allows it; otherwise it returns null.
 */
package com.i2e1.taltenia.share;

import android.text.TextUtils;

import account.BaseResponse;
import account.ListParser;
import account.ResponseParser;

import app.file.FileUtils;

import com.taltenia.application.AppController;
import com.i2e1.taltenia.cards.model.BoardCard;

public class FestivalGreetings {

    /**
     * Returns the first card of the parsed list, or null when the expiry flag is set, parsing
     * fails or the list is empty.
     */
    public static BoardCard getTodayGreeting() {
        boolean isExpired = AppController.getAppPreferences().isTodayFestivalGreetingExpired();
        String jsonData = FileUtils.readFile(AppController.getInstance(), "today_festival_greeting.json");
        if (TextUtils.isEmpty(jsonData)) {
            jsonData = "{}";
        }
        BaseResponse response = ResponseParser.parse("GetDynamicBoardParam", jsonData);
        ListParser greetingListResponse = null;
        if (response.status == 0 && response instanceof ListParser
                && !isExpired) {
            greetingListResponse = (ListParser) response;
        }

        if (greetingListResponse != null && greetingListResponse.groups.size() > 0) {
            return (BoardCard) greetingListResponse.groups.get(0);
        }

        return null;
    }

    public static BoardCard findGreetingById(long id) {
        // This gate uses the due flag rather than the expiry flag, so a match is only returned
        // while that flag is false.
        boolean isDue = AppController.getAppPreferences().isTodayFestivalGreetingDue();
        String jsonData = FileUtils.readFile(AppController.getInstance(), "today_festival_greeting.json");
        if (TextUtils.isEmpty(jsonData)) {
            jsonData = "{}";
        }
        BaseResponse response = ResponseParser.parse("GetDynamicBoardParam", jsonData);
        ListParser greetingListResponse = null;
        if (response.status == 0 && response instanceof ListParser
                && !isDue) {
            greetingListResponse = (ListParser) response;
        }

        if (greetingListResponse != null && greetingListResponse.groups.size() > 0) {
            // Linear scan in list order; if ids repeat, the first card whose cardId equals id is
            // returned.
            for (int i=0; i<greetingListResponse.groups.size(); i++) {
                if (((BoardCard) greetingListResponse.groups.get(i)).cardId == id) {
                    return (BoardCard) greetingListResponse.groups.get(i);
                }
            }
        }

        return null;
    }

    public static void saveTodayGreetingJson(String jsonData) {
        FileUtils.writeFile(AppController.getInstance(), "today_festival_greeting.json", jsonData);
    }

}
