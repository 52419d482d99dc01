/*
 * Stores one integer "send value" in the private "send_pref" preferences file. Callers reach it
 * through a single lazily created instance. Reads default to 0, and each write is committed
 * synchronously.
 */
package com.i2e1.taltenia.share;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Random;

public class SendCounter {

    private static SendCounter instance;

    private final SharedPreferences preferences;

    private static Random random = new Random();

    /**
     * Returns a value from min to max inclusive. For example, min 3 and max 5 give range 3, so
     * nextInt yields 0 to 2 and the result is 3 to 5.
     */
    public static int randomInRange(int min, int max) {
        if (random == null) {
            random = new Random();
        }

        int range = max - min + 1;
        return random.nextInt(range) + min;
    }


    private SendCounter(Context context) {
        preferences = context.getSharedPreferences("send_pref", Context.MODE_PRIVATE);
    }

    public static SendCounter getInstance(Context context) {

        if (instance == null) {
            synchronized (SendCounter.class) {
                if (instance == null) {
                    // Keeping the application context means the singleton never holds on to the
                    // activity that first asked for it.
                    instance = new SendCounter(context.getApplicationContext());
                }
            }
        }

        return instance;
    }

    public int getSendValue() {
        return preferences.getInt("KEY_NEW_SEND_VALUE", 0);
    }

    public void clearSendValue() {
        // clear() empties the whole "send_pref" file, not only the send value key.
        preferences.edit().clear().commit();
    }

    public void setSendValue(int send) {
        preferences.edit().putInt("KEY_NEW_SEND_VALUE", send).commit();
    }
}
