/*
 * Keeps the refer-and-earn content as a single JSON text file read and written with the
 * application context; getContent returns "{}" when the read yields empty or null text.
 */
package com.i2e1.taltenia.share;

import android.text.TextUtils;

import com.taltenia.application.AppController;

import app.file.FileUtils;

public class ReferEarnStorage {

    public static String getContent() {
        String content = FileUtils.readFile(AppController.getInstance(), "refer_earn_content.json");
        if (TextUtils.isEmpty(content)) content = "{}";
        return content;
    }

    public static void saveContent(String content) {
        FileUtils.writeFile(AppController.getInstance(), "refer_earn_content.json", content);
    }
}
