/*
 * Models one board card: an action type with its LinqAction payload, a template type with its
 * parsed BaseTemplate, an optional help type with CardParser data, plus search keywords. The type
 * read first in each pair chooses which parser builds the payload that follows. A card is built
 * from JSON or from a Parcel, and each enum is stored as its string form and mapped back on read.
 * After JSON parsing, null enums are replaced by UNKNOWN, so the validity checks, keyword matching
 * and parceling can rely on them being set.
 */
package com.i2e1.taltenia.cards.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Defines a BoardCard item that can show as a card.
 */
public class BoardCard implements Cardable, Parcelable {

    public long clientCardId;
    public long cardId;
    public ActionType type;
    private LinqAction data;

    public TemplateType template;
    public BaseTemplate templateData;
    public HelpType help;
    public CardParser helpData;
    public String keywords = "";
    public boolean loadLater = false;

    public LinqAction getData() {
        return data;
    }

    public CardParser getHelpData() {
        return helpData;
    }

    public BaseTemplate getTemplateData() {
        return templateData;
    }

    /**
     * Parsing stops at the first missing required key: "clientCardId", "cardId", "type", "data",
     * "template" or "templateData". The JSONException is printed, fields set so far are kept and
     * the rest stay at their defaults. With fixedOnly true, "loadLater" is never read and stays
     * false.
     */
    public BoardCard(JSONObject json, boolean fixedOnly) {
        try {
            clientCardId = json.getLong("clientCardId");
            cardId = json.getLong("cardId");
            type = ActionType.fromValue(json.getString("type"));
            data = LinqAction.fromJson(type, json.getJSONObject("data"));

            template = TemplateType.fromKey(json.getString("template"));
            JSONObject templateObject = json.getJSONObject("templateData");
            templateData = BaseTemplate.parseTemplate(template, templateObject);

            // "help" is optional and defaults to "unknown". fromValue also maps any unrecognized
            // string to UNKNOWN.
            help = HelpType.fromValue(json.optString("help", "unknown"));
            // helpData is parsed only when the key is present, so it stays null for cards without
            // help.
            if (json.has("helpData")) {
                JSONObject helpObject = json.getJSONObject("helpData");
                helpData = CardParser.parseCard(help, helpObject);
            }

            keywords = json.optString("keywords", "");
            if (!fixedOnly) {
                loadLater = json.optBoolean("loadLater", false);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // These fallbacks run even when parsing threw, so type, template and help are non-null
        // once the constructor returns. writeToParcel depends on this because it calls getValue
        // and getKey on them.
        if (type == null) {
            type = ActionType.UNKNOWN;
        }
        if (template == null) {
            template = TemplateType.UNKNOWN;
        }
        if (help == null) {
            help = HelpType.UNKNOWN;
        }
    }

    public boolean hasValidType() {
        return type != ActionType.UNKNOWN;
    }

    public boolean hasValidTemplate() {
        return template != TemplateType.UNKNOWN;
    }

    /**
     * Returns false for any card with an unknown type or template. Otherwise an empty or null
     * keyword matches everything, and any other keyword is a case-insensitive substring test. For
     * example, "Tea" matches the keywords "morning tea,coffee".
     */
    public boolean matchesKeyword(String keyword) {
        if (hasValidType() && hasValidTemplate()) {
            if (TextUtils.isEmpty(keyword)) {
                return true;
            }
            return keywords.toLowerCase().contains(keyword.toLowerCase());
        }
        return false;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(this.clientCardId);
        dest.writeLong(this.cardId);
        // Each enum travels as its string value or key, and the Parcel constructor maps it back
        // with fromValue or fromKey, so those strings must stay stable.
        dest.writeString(this.type.getValue());
        dest.writeParcelable(this.data, flags);
        dest.writeString(this.template.getKey());
        dest.writeParcelable(this.templateData, flags);
        dest.writeString(this.help.getValue());
        dest.writeParcelable(this.helpData, flags);
        dest.writeString(this.keywords);
        // The boolean is written as one byte, 1 or 0, and on read any nonzero byte counts as true.
        dest.writeByte((byte) (this.loadLater ? 1 : 0));
    }

    protected BoardCard(Parcel in) {
        this.clientCardId = in.readLong();
        this.cardId = in.readLong();
        this.type = ActionType.fromValue(in.readString());
        this.data = in.readParcelable(LinqAction.class.getClassLoader());
        this.template = TemplateType.fromKey(in.readString());
        this.templateData = in.readParcelable(BaseTemplate.class.getClassLoader());
        this.help = HelpType.fromValue(in.readString());
        this.helpData = in.readParcelable(CardParser.class.getClassLoader());
        this.keywords = in.readString();
        this.loadLater = in.readByte() != 0;
    }

    public static final Creator<BoardCard> CREATOR = new Creator<BoardCard>() {
        @Override
        public BoardCard createFromParcel(Parcel source) {
            return new BoardCard(source);
        }

        @Override
        public BoardCard[] newArray(int size) {
            return new BoardCard[size];
        }
    };
}
