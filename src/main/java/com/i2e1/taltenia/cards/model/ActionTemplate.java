/*
 * Extends LinqAction with a media item, caption, action URL and priority, and carries them through
 * an Android Parcel. writeToParcel and the private parcel constructor must handle the same values
 * in the same order: superclass state first, then media, caption, actionUrl and priority.
 */
package com.i2e1.taltenia.cards.model;

public class ActionTemplate extends LinqAction {
    public VideoItem media = null;
    public String caption = "";
    public String actionUrl = "";
    public int priority = 0;

    @Override
    public void writeToParcel(android.os.Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeParcelable(this.media, flags);
        dest.writeString(this.caption);
        dest.writeString(this.actionUrl);
        dest.writeInt(this.priority);
    }

    ActionTemplate() {
    }

    private ActionTemplate(android.os.Parcel in) {
        super(in);
        // The VideoItem class loader lets readParcelable rebuild the nested media object, and a
        // media that was null when written comes back as null.
        this.media = (VideoItem) in.readParcelable(VideoItem.class.getClassLoader());
        this.caption = in.readString();
        this.actionUrl = in.readString();
        this.priority = in.readInt();
    }

    public static final Creator<ActionTemplate> CREATOR = new Creator<ActionTemplate>() {
        @Override
        public ActionTemplate createFromParcel(android.os.Parcel source) {
            return new ActionTemplate(source);
        }

        @Override
        public ActionTemplate[] newArray(int size) {
            return new ActionTemplate[size];
        }
    };
}
