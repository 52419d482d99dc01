package com.i2e1.taltenia.model;

import android.content.Context;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

/**
 * Settings for a single notification. The constructor supplies every default, and unset fields
 * stay null or false.
 */
public class NotificationConfig {
    private Context context;
    private boolean enabled;            //set this to false to disable notifications
    private Uri sound;                  //sound for this notification
    private String text;                //text message
    private String title;               //title
    private String action;              //action identifier
    private int icon;                   //icon resource id
    private int smallIcon;              //small icon resource id
    private boolean ongoing;            //set this to make it as an ongoing type
    private boolean silent;             //no need to play any sound
    private Class targetActivity;       //class this should target
    private int requestCode;            //pending notification request code
    private String channelId;           //notification channel id
    private Bundle extras;              //bundle

    public NotificationConfig(Context context) {
        // Uses the default channel id.
        this(context, "channel_id_mlinq");
    }

    public NotificationConfig(Context context, String channelId) {
        // Icons start as literal resource ids; no setter changes them.
        this.icon = 2131231476;        //drawable resource id
        this.smallIcon = 2131689472;   //mipmap resource id
        // The sound defaults to the system's default notification sound URI.
        this.sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        this.silent = false;
        this.ongoing = false;
        // Every config starts with request code 101 unless setRequestCode is called.
        this.requestCode = 101;
        this.text = "";
        this.enabled = true;
        this.action = "";
        this.context = context;
        // A null or empty id falls back to the default, so getChannelId never returns null or
        // empty.
        if(TextUtils.isEmpty(channelId)) {
            channelId = "channel_id_mlinq";
        }
        this.channelId = channelId;
    }

    /**
     * Return extras
     * @return Bundle extras
     */
    public Bundle getExtras() {
        // Null until setExtras is called.
        return extras;
    }

    /**
     * Return channel id
     * @return String channel id
     */
    public String getChannelId() {
        return channelId;
    }

    /**
     * Return context
     * @return Context context
     */
    public Context getContext() {
        return context;
    }

    /**
     * Return the title
     * @return String title
     */
    public String getTitle() {
        return title;
    }

    /**
     * Return the small icon resource id
     * @return int small icon resource id
     */
    public int getSmallIcon() {
        return smallIcon;
    }

    /**
     * Return the text message
     * @return String text message
     */
    public String getText() {
        return text;
    }

    /**
     * Return the request code
     * @return int request code
     */
    public int getRequestCode() {
        return requestCode;
    }

    /**
     * Return the target activity class
     * @return Class target activity class
     */
    public Class getTargetActivity() {
        return targetActivity;
    }

    /**
     * Return the icon resource id
     * @return int icon resource id
     */
    public int getIcon() {
        return icon;
    }

    /**
     * Return the sound uri
     * @return Uri sound uri
     */
    public Uri getSound() {
        return sound;
    }

    /**
     * Returns the action string
     * @return String action string
     */
    public String getAction() {
        return action;
    }

    /**
     * Returns whether the notification is to be sent or not
     * @return boolean true if enabled (default), false otherwise
     */
    public boolean isEnabled() {
        return enabled;
    }

    /**
     * Returns whether the notification is of ongoing type
     * @return boolean true if set to ongoing type, default false
     */
    public boolean isOngoing() {
        return ongoing;
    }

    /**
     * Returns whether the notification is silent
     * @return boolean true if this should be a silent notification, default false
     */
    public boolean isSilent() {
        return silent;
    }

    /**
     * Set the notification as enabled or disabled
     * @param enabled boolean true to send the notification, default true
     */
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * Set the extras
     * @param extras Bundle extras
     */
    public void setExtras(Bundle extras) {
        // Holds the given Bundle itself, so later changes to it are seen here.
        this.extras = extras;
    }

    /**
     * Set the notification text message
     * @param text Set the notification message text
     */
    public void setText(String text) {
        // Accepts null, which replaces the "" default.
        this.text = text;
    }

    /**
     * Set the notification title
     * @param title title text
     */
    public void setTitle(String title) {
        this.title = title;
    }


    /**
     * Set the notification request code
     * @param requestCode int request code
     */
    public void setRequestCode(int requestCode) {
        this.requestCode = requestCode;
    }

    /**
     * Set the target activity which should receive this notification action
     * @param targetActivity Class which the intent's component should target
     */
    public void setTargetActivity(Class targetActivity) {
        this.targetActivity = targetActivity;
    }

    /**
     * Set the action string
     * @param action action identifier
     */
    public void setAction(String action) {
        this.action = action;
    }

    /**
     * Set the notification silent or loud (with default sound)
     * @param silent boolean true to send a silent notification, default false
     */
    public void setSilent(boolean silent) {
        this.silent = silent;
    }
}
