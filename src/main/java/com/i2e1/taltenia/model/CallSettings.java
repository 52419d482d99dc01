/*
 * Captures the call-alert SMS configuration from SmartAlertPrefs and turns its numeric codes into
 * display labels for a JSON summary. The Context constructor takes a one-time snapshot, so later
 * preference changes need a new instance. The label getters map stored codes to strings, and
 * toString combines those strings with the raw message texts. writeToParcel and the Parcel
 * constructor move the same fields between components and must keep the same field order.
 */
package com.i2e1.taltenia.model;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.i2e1.taltenia.share.SmartAlertPrefs;

import java.util.ArrayList;

import org.json.JSONObject;

public class CallSettings implements Parcelable {

    public long linqId;
    public ArrayList<Integer> shareTypes;

    public int smsTimingType;
    public int sendWhomType;
    public int smsFrequencyType;
    public long timeFrequencyDailyCount;


    public int timeFrequencyCount;



    public String missedCallMessage;
    public String declinedCallMessage;
    public String incomingCallMessage;
    public String pickedUpCallMessage;
    public String didNotPickedUpCallMessage;

    /**
     * Each field is read once here, and an instance never re-reads preferences afterwards.
     */
    public CallSettings(Context context) {
        this.linqId = SmartAlertPrefs.getInstance(context).getWhatListingId();
        this.shareTypes = SmartAlertPrefs.getInstance(context).getWhichCallTypes();
        this.smsTimingType = SmartAlertPrefs.getInstance(context).getSendSmsTiming();
        this.sendWhomType = SmartAlertPrefs.getInstance(context).getWhomToSendSms();

        this.smsFrequencyType = SmartAlertPrefs.getInstance(context).getSendSmsFrequency();
        this.timeFrequencyDailyCount = SmartAlertPrefs.getInstance(context).getSendSmsFrequencyDayCount();

        this.timeFrequencyCount =SmartAlertPrefs.getInstance(context).getHowToSendSms();

        this.missedCallMessage = SmartAlertPrefs.getInstance(context).getMissedText(context);
        this.declinedCallMessage = SmartAlertPrefs.getInstance(context).getDeclinedText(context);
        this.incomingCallMessage = SmartAlertPrefs.getInstance(context).getIncomingText(context);
        this.pickedUpCallMessage = SmartAlertPrefs.getInstance(context).getPickedUpText(context);
        this.didNotPickedUpCallMessage = SmartAlertPrefs.getInstance(context).getDidNotPickUpText(context);
    }

    /**
     * Appends a label for each code present, always in the fixed order below and with no
     * separator. For example, [104, 102] gives "MissedIncoming". Codes outside 102 to 106 add
     * nothing, and an empty list gives "". shareTypes must be non-null.
     */
    public String getShareText() {
        String shareText = "";
        // call type codes: 102 missed, 103 declined, 104 incoming, 105 picked up, 106 not picked up
        if(this.shareTypes.contains(102)){
            shareText+= "Missed";
        }
        if(this.shareTypes.contains(103)){
            shareText+= "Declined";
        }
        if(this.shareTypes.contains(104)){
            shareText+= "Incoming";
        }
        if(this.shareTypes.contains(105)){
            shareText+= "Pickedup";
        }
        if(this.shareTypes.contains(106)){
            shareText+= "Notpickedup";
        }
        return shareText;
    }

    /**
     * Returns a constant; timeFrequencyCount is not consulted.
     */
    public String getHowToSend() {
        return "Ask Everytime";
    }

    /**
     * Any value other than 401, including 0, yields the counted form. For example, type 402 with a
     * count of 3 gives "Once in 3".
     */
    public String getSmsTimeFrequency() {
        // 401 means every call
        if(this.smsFrequencyType != 401){
            return "Once in " + this.timeFrequencyDailyCount;
        }else {
            return "Every-Call";
        }
    }

    public String getSmsTiming() {
        // Unknown codes map to an empty label rather than failing, so the JSON summary still gets
        // a value.
        switch (this.smsTimingType){
            case 201:
                return "24/7";
            case 202:
                return "Open";
            case 203:
                return "NonWorking";
            default:
                return "";
        }
    }

    public String getSendWhomTo(){
        // Codes other than 301 and 302, including an unset 0, yield "".
        switch (this.sendWhomType){
            case 301:
                return "Everyone";
            case 302:
                return "ContactsOnly";
            default:
                return "";
        }
    }

    @Override
    public String toString() {
        // Labels come from the getters rather than the raw codes. timeFrequencyDailyCount appears
        // both inside smsTimeFrequency and under its own key. An exception from put is swallowed,
        // so the string holds whatever keys were added before it.
        JSONObject jObject = new JSONObject();
        try {
            jObject.put("linqId",this.linqId);
            jObject.put("shareText",this.getShareText());
            jObject.put("smsTiming", this.getSmsTiming());
            jObject.put("sendWhomTo", this.getSendWhomTo());
            jObject.put("smsTimeFrequency", this.getSmsTimeFrequency());
            jObject.put("timeFrequencyDailyCount", this.timeFrequencyDailyCount);
            jObject.put("howToSend", this.getHowToSend());

            jObject.put("missedCallMessage", this.missedCallMessage);
            jObject.put("declinedCallMessage", this.declinedCallMessage);
            jObject.put("incomingCallMessage", this.incomingCallMessage);
            jObject.put("pickedUpCallMessage", this.pickedUpCallMessage);
            jObject.put("didNotPickedUpCallMessage", this.didNotPickedUpCallMessage);

        } catch (Exception ignored) {

        }

        return jObject.toString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        // The write order is the wire format. The Parcel constructor reads the same fields in the
        // same sequence, so adding or moving a field needs a matching change there.
        parcel.writeLong(this.linqId);
        parcel.writeList(this.shareTypes);
        parcel.writeInt(this.smsTimingType);
        parcel.writeInt(this.sendWhomType);

        parcel.writeInt(this.smsFrequencyType);
        parcel.writeLong(this.timeFrequencyDailyCount);

        parcel.writeInt(this.timeFrequencyCount);

        parcel.writeString(this.missedCallMessage);
        parcel.writeString(this.declinedCallMessage);
        parcel.writeString(this.incomingCallMessage);
        parcel.writeString(this.pickedUpCallMessage);
        parcel.writeString(this.didNotPickedUpCallMessage);
    }

    public CallSettings(Parcel parcel) {
        this.linqId = parcel.readLong();
        // The class loader lets readArrayList rebuild the Integer elements that writeList stored.
        this.shareTypes = parcel.readArrayList(Integer.class.getClassLoader());
        this.smsTimingType= parcel.readInt();
        this.sendWhomType= parcel.readInt();
        this.smsFrequencyType= parcel.readInt();
        this.timeFrequencyDailyCount= parcel.readLong();
        this.timeFrequencyCount= parcel.readInt();

        this.missedCallMessage= parcel.readString();
        this.declinedCallMessage= parcel.readString();
        this.incomingCallMessage= parcel.readString();
        this.pickedUpCallMessage= parcel.readString();
        this.didNotPickedUpCallMessage= parcel.readString();
    }

    /**
     * Android's Parcel machinery looks up this static CREATOR to rebuild instances; newArray backs
     * typed array reads.
     */
    public static final Creator<CallSettings> CREATOR = new Creator<CallSettings>() {
        @Override
        public CallSettings createFromParcel(Parcel in) {
            return new CallSettings(in);
        }

        @Override
        public CallSettings[] newArray(int size) {
            return new CallSettings[size];
        }
    };
}
