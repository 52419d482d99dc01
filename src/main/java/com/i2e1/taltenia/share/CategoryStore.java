/*
 * Keeps the category JSON in one app file: reads return it, or "{}" when the content is empty, and
 * each save posts a NotifyStub event on the default EventBus.
 */
package com.i2e1.taltenia.share;

import android.text.TextUtils;

import com.taltenia.application.AppController;
import com.i2e1.taltenia.events.NotifyStub;

import app.file.FileUtils;

import org.greenrobot.eventbus.EventBus;

public class CategoryStore {
    public static String getCategoryJson() {
        String fileContent = FileUtils.readFile(AppController.getInstance(), "category_json.txt");
        return TextUtils.isEmpty(fileContent)?"{}":fileContent;
    }

    public static void saveCategoryJson(String json){
        FileUtils.writeFile(AppController.getInstance(), "category_json.txt", json);
        EventBus.getDefault().post(new NotifyStub());
    }
}
