/*
 * Models a question and its options loaded from JSON, and detects local edits by comparing
 * signature strings. On load, savedSignature is the question text, then each option's text, then
 * the skippable flag, all concatenated. hasChanged and toJson rebuild the same string from current
 * values and compare it with the saved one, and toJson reports the result as "isUpdated". clone
 * gives a copy whose options can be edited without touching the original.
 */
package com.i2e1.taltenia.model;

import android.text.TextUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Question {
    public long id;                         //question id
    public ArrayList<Option> options;        //list of options
    public boolean skippable;               //true if it is skippable
    public int status;                      //question status
    /**
     * Set once, to the option count at load time, and not updated when options are added or
     * removed, so hasChanged compares it with options.size() to spot such edits.
     */
    public int optionCount;                 //option count
    public int type;                        //question type
    public String text;                     //text of the question
    /**
     * For text "Color?", options "Red" and "Blue", and skippable false, this is
     * "Color?RedBluefalse"; an option with null text adds "null".
     */
    public String savedSignature;           //signature of text, option texts and skip config as loaded
    private String addedTime;
    private JSONArray rawOptions;           //options array as received

    /**
     * id stays 0, so hasChanged and toJson's isUpdated both treat a question made this way as new.
     */
    public Question() {
        text = "";
        options = new ArrayList<>();
        optionCount = 0;
        savedSignature = "";
        type = 0;
    }

    public Question(JSONObject jsonObject) {
        text = "";
        options = new ArrayList<>();
        savedSignature = "";
        optionCount = 0;
        // Any exception, such as a missing "id", is swallowed. The fields after the failing step
        // keep the values set above, including optionCount 0.
        try {
            id = jsonObject.getLong("id");
            if (jsonObject.has("text")) {
                text = jsonObject.optString("text");
            }
            savedSignature = text;
            if (jsonObject.has("status")) {
                status = jsonObject.optInt("status");
            }
            if (jsonObject.has("type")) {
                type = jsonObject.optInt("type");
            }
            if (jsonObject.has("skippable")) {
                skippable = jsonObject.optBoolean("skippable");
            }

            if (jsonObject.has("addedTime")) {
                addedTime = jsonObject.optString("addedTime");
            }

            if (jsonObject.has("options")) {
                rawOptions = jsonObject.optJSONArray("options");
                if (rawOptions != null) {
                    for (int i = 0; i < rawOptions.length(); i++) {
                        Option option = new Option(rawOptions.getJSONObject(i));
                        options.add(option);
                        savedSignature += option.text; //add option's text
                    }
                }
            }
            optionCount = options.size();
            // Appending skippable means that toggling the skip setting alone changes the
            // signature.
            savedSignature += skippable; //include skip option config
        } catch (Exception e) {
        }
    }
    @Override
    public Question clone() {
        // Starting from the no-arg constructor gives the copy its own empty options list, which
        // the loop fills with option copies; rawOptions is not carried over.
        Question copy = new Question();
        copy.id = this.id;
        copy.text = this.text;
        copy.status = this.status;
        copy.type = this.type;
        copy.skippable = this.skippable;
        copy.addedTime = this.addedTime;
        copy.savedSignature = this.savedSignature;
        copy.optionCount = this.optionCount;
        for(Option option : options) {
            copy.options.add(option.clone());
        }
        return copy;
    }

    public static class Option {
        public long id;             //option id
        public long questionId;     //id of linked question
        public String text;         //display text of this option
        public String addedTime;     //time when this was added

        public Option() {
        }

        public Option(JSONObject jsonObject) {
            try {
                // A missing or non-numeric "id" throws here. The exception is swallowed, and the
                // option keeps id 0 with null text, questionId 0 and addedTime null.
                id = jsonObject.getLong("id");
                if (jsonObject.has("questionId")) {
                    questionId = jsonObject.getLong("questionId");
                }
                if (jsonObject.has("text")) {
                    text = jsonObject.optString("text");
                }
                if (jsonObject.has("addedTime")) {
                    addedTime = jsonObject.optString("addedTime");
                }
            } catch (Exception e) {
            }
        }

        @Override
        protected Option clone() {
            Option copy = new Option();
            copy.id = this.id;
            copy.questionId = this.questionId;
            copy.text = this.text;
            copy.addedTime =this.addedTime;
            return copy;
        }

        /**
         * Puts the same four keys as toString, which returns this content as serialized text
         * instead of an object.
         */
        public JSONObject toJson() {
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("id", id);
                jsonObject.put("questionId", questionId);
                jsonObject.put("text", text);
                jsonObject.put("addedTime", addedTime);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return jsonObject;
        }

        @Override
        public String toString() {
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("id", id);
                jsonObject.put("questionId", questionId);
                jsonObject.put("text", text);
                jsonObject.put("addedTime", addedTime);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return jsonObject.toString();
        }
    }

    public JSONObject toJson() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("id", id);
            jsonObject.put("text", text);
            // This local shadows the field: it is rebuilt from current values while
            // this.savedSignature still holds the loaded one, and the two are compared below.
            String savedSignature = text;
            jsonObject.put("status", status);
            jsonObject.put("type", type);
            jsonObject.put("skippable", skippable);
            JSONArray rawOptions = new JSONArray();
            if(options != null) {
                for(Option option:options) {
                    // Options whose text is null, empty or only whitespace are left out of both
                    // the output array and the rebuilt signature.
                    if(!TextUtils.isEmpty(option.text) && !TextUtils.isEmpty(option.text.trim())) {
                        rawOptions.put(option.toJson());
                        savedSignature += option.text; //add option's text
                    }
                }
            }
            savedSignature += skippable; //include skip option config
            jsonObject.put("options", rawOptions);
            // Example: a question loaded with id 7 whose only edit is skippable going from false
            // to true compares "...true" against "...false", so isUpdated is true; any question
            // with id 0 is always reported as updated.
            jsonObject.put("isUpdated", (id == 0 || !this.savedSignature.equals(savedSignature)) );
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject;
    }

    /**
     * Indicates whether this question has changed visibly since it was loaded,
     * i.e. whether it has local changes which are not saved
     * @return boolean true if it has local changes which haven't been saved
     */
    public boolean hasChanged() {
        // The count check catches added or removed options without building a string. When the
        // counts match, the signature comparison catches edited texts and a changed skip flag.
        if(id == 0 || optionCount != options.size()) {
            return true; //new or with added/removed options
        }
        // Unlike toJson, blank options are kept here, matching how the constructor built
        // savedSignature.
        String signature = text;
        if(options != null) {
            for(Option option:options) {
                signature += option.text;
            }
        }
        signature += skippable;//include skip option config
        return !savedSignature.equals(signature);
    }

    @Override
    public String toString() {
        return toJson().toString();
    }
}
