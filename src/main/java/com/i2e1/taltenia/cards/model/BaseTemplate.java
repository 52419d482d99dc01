/*
 * Turns a template type plus its JSON object into a Parcelable card model, and is the common base
 * of those models. parseTemplate picks one model class per TemplateType and copies each JSON key
 * it knows into a public field, but only when that key is present. It then returns the filled
 * object, which later crosses a Parcel through its own subclass's writeToParcel and CREATOR. The
 * base itself writes and reads no bytes, so a subclass's parcel data starts exactly where its own
 * fields begin. Types with no case get a bare BaseTemplate that has no fields.
 */
package com.i2e1.taltenia.cards.model;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Root of the card template models. Its Parcel constructor and writeToParcel are both empty, so
 * whether a subclass calls super.writeToParcel or not, the offsets of that subclass's own fields
 * do not shift.
 */
public class BaseTemplate implements android.os.Parcelable {
    /**
     * Reads nothing, which mirrors the empty writeToParcel. Subclasses call it as super(in) before
     * they read their own fields.
     */
    protected BaseTemplate(android.os.Parcel in) {
    }

    /**
     * Used by the default branch of parseTemplate. The no-arg constructors of HBannerCard and the
     * other shown subclasses also call it implicitly before parseTemplate fills their fields.
     */
    protected BaseTemplate() {

    }

    // Builds the template model for the given type from its JSON fields
    static BaseTemplate parseTemplate(final TemplateType template, JSONObject json) {
        // The result starts null, but every branch of the switch assigns it, including default, so
        // a non-null template type always yields a non-null model. Each call builds a fresh
        // object, and nothing is cached or shared between calls. The has() check before each
        // optString means a key missing from the JSON leaves the field at the value its class
        // starts with.
        BaseTemplate item = null;
        switch (template) {
            // Poster share card: cardBackgroundColor, actionText and actionImage map to
            // backgroundColor, actionText and actionImage. The fallbacks given here are the same
            // strings that SharePosterTemplate's fields start with.
            case TEMPLATE_SHARE_POSTER: {
                SharePosterTemplate sharePosterTemplate = new SharePosterTemplate();
                if (json.has("cardBackgroundColor")) {
                    sharePosterTemplate.backgroundColor = json.optString("cardBackgroundColor", "#ffffff");
                }
                if (json.has("actionText")) {
                    sharePosterTemplate.actionText = json.optString("actionText", "Share Your Linq Poster");
                }
                if (json.has("actionImage")) {
                    sharePosterTemplate.actionImage = json.optString("actionImage", "check");
                }
                item = sharePosterTemplate;
                break;
            }
            // Horizontal bar card: titleText, actionText and backgroundColor are copied under the
            // same names. "#5d02f1" is both the fallback here and HorizontalBarCard's initial
            // background color.
            case TEMPLATE_H_BAR_1: {
                HorizontalBarCard template1Item = new HorizontalBarCard();
                if (json.has("titleText")) {
                    template1Item.titleText = json.optString("titleText", "");
                }
                if (json.has("actionText")) {
                    template1Item.actionText = json.optString("actionText", "");
                }
                if (json.has("backgroundColor")) {
                    template1Item.backgroundColor = json.optString("backgroundColor", "#5d02f1");
                }
                item = template1Item;
                break;
            }
            // Subtitled card. Several JSON keys land in fields with other names: actionText
            // becomes caption, actionColor becomes captionColor, cardImage becomes topImageUrl and
            // mustTry becomes footerImageUrl. Renaming a key or a field on either side means
            // updating this mapping.
            case TEMPLATE_CARD_2: {
                SubTitledCard template2Item = new SubTitledCard();
                if (json.has("titleText")) {
                    template2Item.title = json.optString("titleText", "");
                }
                if (json.has("titleColor")) {
                    template2Item.titleColor = json.optString("titleColor", "#ffffff");
                }
                if (json.has("subTitleText")) {
                    template2Item.subtitle = json.optString("subTitleText", "");
                }
                if (json.has("subTitleColor")) {
                    template2Item.subtitleColor = json.optString("subTitleColor", "#ffffff");
                }
                if (json.has("cardBackgroundColor")) {
                    template2Item.backgroundColor = json.optString("cardBackgroundColor", "#729dff");
                }
                if (json.has("cardImage")) {
                    template2Item.topImageUrl = json.optString("cardImage", "");
                }
                if (json.has("actionText")) {
                    template2Item.caption = json.optString("actionText", "Click Here");
                }
                if (json.has("actionColor")) {
                    template2Item.captionColor = json.optString("actionColor", "#3d6ceb");
                }
                if (json.has("actionImage")) {
                    template2Item.actionImage = json.optString("actionImage", "check");
                }
                if (json.has("mustTry")) {
                    template2Item.footerImageUrl = json.optString("mustTry", "");
                }
                if (json.has("smartReplyGreetingText")) {
                    template2Item.smartReplyGreetingText = json.optString("smartReplyGreetingText", "");
                }
                item = template2Item;
                break;
            }
            // Banner card: titleText, titleColor, backgroundColor, imageScaleType and image are
            // copied under the same names into HBannerCard.
            case TEMPLATE_CARD_H_BANNER: {
                HBannerCard hBannerCard = new HBannerCard();
                if (json.has("titleText")) {
                    hBannerCard.titleText = json.optString("titleText", "");
                }
                if (json.has("titleColor")) {
                    hBannerCard.titleColor = json.optString("titleColor", "000000");
                }
                if (json.has("backgroundColor")) {
                    hBannerCard.backgroundColor = json.optString("backgroundColor", "#00000000");
                }
                if (json.has("imageScaleType")) {
                    hBannerCard.imageScaleType = json.optString("imageScaleType", "fitCenter");
                }
                if (json.has("image")) {
                    hBannerCard.image = json.optString("image", "");
                }
                item = hBannerCard;
                break;
            }
            // Only titleText and titleColor are read here, stored as the text and textColor of a
            // TextColorTemplate. Any other key in the JSON is ignored for this type.
            case TEMPLATE_CARD_DOWNLOAD_ASSETS: {
                TextColorTemplate textColorTemplate = new TextColorTemplate();
                if (json.has("titleText")) {
                    textColorTemplate.text = json.optString("titleText", "");
                }
                if (json.has("titleColor")) {
                    textColorTemplate.textColor = json.optString("titleColor", "#ffffff");
                }
                item = textColorTemplate;
                break;
            }
            // Festival booking card: titleText and titleColor fill text and textColor, and the
            // cardImage value is stored in the subtitle field of TextStyleTemplate.
            case TEMPLATE_CARD_BOOKED_FESTIVAL: {
                TextStyleTemplate textStyleTemplate = new TextStyleTemplate();
                if (json.has("titleText")) {
                    textStyleTemplate.text = json.optString("titleText", "");
                }
                if (json.has("titleColor")) {
                    textStyleTemplate.textColor = json.optString("titleColor", "#202124");
                }
                if (json.has("cardImage")) {
                    textStyleTemplate.subtitle = json.optString("cardImage", "");
                }
                item = textStyleTemplate;
                break;
            }
            // Description card built as CardContent. Five keys land in fields with other names:
            // actionText fills subtitle, actionColor fills subtitleColor, actionImage fills
            // iconType, cardImage fills backgroundImageUrl and mustTry fills rightImageUrl.
            case TEMPLATE_CARD: {
                CardContent descriptionCard = new CardContent();
                if (json.has("titleText")) {
                    descriptionCard.title = json.optString("titleText", "");
                }
                if (json.has("titleColor")) {
                    descriptionCard.titleColor = json.optString("titleColor", "#ffffff");
                }
                if (json.has("cardBackgroundColor")) {
                    descriptionCard.cardBackgroundColor = json.optString("cardBackgroundColor", "#729dff");
                }
                if (json.has("cardImage")) {
                    descriptionCard.backgroundImageUrl = json.optString("cardImage", "");
                }
                if (json.has("actionText")) {
                    descriptionCard.subtitle = json.optString("actionText", "Click Here");
                }
                if (json.has("actionColor")) {
                    descriptionCard.subtitleColor = json.optString("actionColor", "#3d6ceb");
                }
                if (json.has("actionImage")) {
                    descriptionCard.iconType = json.optString("actionImage", "check");
                }
                if (json.has("helpText")) {
                    descriptionCard.helpText = json.optString("helpText", "Tap here to\nknow more?");
                }
                if (json.has("mustTry")) {
                    descriptionCard.rightImageUrl = json.optString("mustTry", "");
                }
                if (json.has("smartReplyGreetingText")) {
                    descriptionCard.smartReplyGreetingText = json.optString("smartReplyGreetingText", "");
                }
                item = descriptionCard;
                break;
            }
            // TEMPLATE_CARD_3 falls through to TEMPLATE_DAILY_THOUGHTS. Both build a CardContent
            // with exactly the same key-to-field mapping and fallbacks as the TEMPLATE_CARD branch
            // above, so a change to one of these two blocks has to be repeated in the other.
            case TEMPLATE_CARD_3:
            case TEMPLATE_DAILY_THOUGHTS: {
                CardContent dailyThoughtsCard = new CardContent();
                if (json.has("titleText")) {
                    dailyThoughtsCard.title = json.optString("titleText", "");
                }
                if (json.has("titleColor")) {
                    dailyThoughtsCard.titleColor = json.optString("titleColor", "#ffffff");
                }
                if (json.has("cardBackgroundColor")) {
                    dailyThoughtsCard.cardBackgroundColor = json.optString("cardBackgroundColor", "#729dff");
                }
                if (json.has("cardImage")) {
                    dailyThoughtsCard.backgroundImageUrl = json.optString("cardImage", "");
                }
                if (json.has("actionText")) {
                    dailyThoughtsCard.subtitle = json.optString("actionText", "Click Here");
                }
                if (json.has("actionColor")) {
                    dailyThoughtsCard.subtitleColor = json.optString("actionColor", "#3d6ceb");
                }
                if (json.has("actionImage")) {
                    dailyThoughtsCard.iconType = json.optString("actionImage", "check");
                }
                if (json.has("helpText")) {
                    dailyThoughtsCard.helpText = json.optString("helpText", "Tap here to\nknow more?");
                }
                if (json.has("mustTry")) {
                    dailyThoughtsCard.rightImageUrl = json.optString("mustTry", "");
                }
                if (json.has("smartReplyGreetingText")) {
                    dailyThoughtsCard.smartReplyGreetingText = json.optString("smartReplyGreetingText", "");
                }
                item = dailyThoughtsCard;
                break;
            }
            // Greetings list: the header keys fill ButtonTemplate's title, textColor, buttonText
            // and buttonColor. The buttons list is only replaced with a new one when itemsList is
            // present; otherwise it keeps whatever ButtonTemplate starts with.
            case TEMPLATE_CARD_GREETINGS_LIST: {
                ButtonTemplate buttonTemplate = new ButtonTemplate();
                if (json.has("titleText")) {
                    buttonTemplate.title = json.optString("titleText", "");
                }
                if (json.has("titleColor")) {
                    buttonTemplate.textColor = json.optString("titleColor", "#ffffff");
                }
                if (json.has("actionText")) {
                    buttonTemplate.buttonText = json.optString("actionText", "Click Here");
                }
                if (json.has("actionColor")) {
                    buttonTemplate.buttonColor = json.optString("actionColor", "#3d6ceb");
                }
                if (json.has("itemsList")) {
                    buttonTemplate.buttons = new ArrayList<>();
                    JSONArray greetingsArray = json.optJSONArray("itemsList");
                    // Each array element becomes one GreetingItem, in array order. An element that
                    // is not a JSON object makes getJSONObject throw, and the catch adds a default
                    // GreetingItem instead, so the list gets one entry per element and positions
                    // line up. For example, [{...}, 5, {...}] gives three items, and the middle
                    // one has an empty imageUrl and titleText and the color "#000000".
                    for (int i = 0; i < greetingsArray.length(); i++) {
                        try {
                            JSONObject greetingJson = greetingsArray.getJSONObject(i);
                            GreetingItem greetingItem = new GreetingItem(greetingJson);
                            buttonTemplate.buttons.add(greetingItem);
                        } catch (JSONException e) {
                            GreetingItem greetingItem = new GreetingItem();
                            buttonTemplate.buttons.add(greetingItem);
                        }
                    }
                }
                item = buttonTemplate;
                break;
            }
            // YouTube videos card: only the title text, the title color and the selection color
            // come from the JSON.
            case TEMPLATE_YOUTUBE_VIDEOS: {
                YouTubeVideosTemplate youTubeVideosAction = new YouTubeVideosTemplate();
                if (json.has("titleText")) {
                    youTubeVideosAction.titleText = json.optString("titleText", "");
                }
                if (json.has("titleColor")) {
                    youTubeVideosAction.titleColor = json.optString("titleColor", "#202124");
                }
                if (json.has("selectionColor")) {
                    youTubeVideosAction.selectionColor = json.optString("selectionColor", "#8842fa");
                }
                item = youTubeVideosAction;
                break;
            }
            // Both report types share one branch and one model. titleText and subTitleText go to
            // title and subtitle, and backgroundColor is stored as ActionTheme's color.
            case TEMPLATE_REPORT_1:
            case TEMPLATE_REPORT_2: {
                ActionTheme template7item = new ActionTheme();
                if (json.has("titleText")) {
                    template7item.title = json.optString("titleText", "");
                }
                if (json.has("subTitleText")) {
                    template7item.subtitle = json.optString("subTitleText", "");
                }
                if (json.has("backgroundColor")) {
                    template7item.color = json.optString("backgroundColor", "#5d02f1");
                }
                item = template7item;
                break;
            }
            // Performance report: the title and sub-heading texts and colors map straight onto
            // PerformanceReportCard fields of the same names. The fallbacks equal that class's
            // initial values.
            case TEMPLATE_CARD_PERFORMANCE_REPORT: {
                PerformanceReportCard performanceReportCard = new PerformanceReportCard();
                if (json.has("titleText")) {
                    performanceReportCard.titleText = json.optString("titleText", "");
                }
                if (json.has("titleColor")) {
                    performanceReportCard.titleColor = json.optString("titleColor", "#000000");
                }
                if (json.has("subHeadingText")) {
                    performanceReportCard.subHeadingText = json.optString("subHeadingText", "");
                }
                if (json.has("subHeadingColor")) {
                    performanceReportCard.subHeadingColor = json.optString("subHeadingColor", "#000000");
                }
                item = performanceReportCard;
                break;
            }
            // Refer-and-earn card: cardBackgroundColor goes to backgroundColor, cardImage goes to
            // iconUrl, and subTitleText and subTitleColor go to subTitle and subTitleColor.
            case TEMPLATE_REFER_EARN: {
                ReferEarnCard referEarnCard = new ReferEarnCard();
                if (json.has("titleText")) {
                    referEarnCard.title = json.optString("titleText", "");
                }
                if (json.has("titleColor")) {
                    referEarnCard.titleColor = json.optString("titleColor", "#202124");
                }
                if (json.has("cardBackgroundColor")) {
                    referEarnCard.backgroundColor = json.optString("cardBackgroundColor", "#00dcb0");
                }
                if (json.has("cardImage")) {
                    referEarnCard.iconUrl = json.optString("cardImage", "");
                }
                if (json.has("subTitleText")) {
                    referEarnCard.subTitle = json.optString("subTitleText", "");
                }
                if (json.has("subTitleColor")) {
                    referEarnCard.subTitleColor = json.optString("subTitleColor", "");
                }
                if (json.has("actionText")) {
                    referEarnCard.actionText = json.optString("actionText", "");
                }
                if (json.has("actionColor")) {
                    referEarnCard.actionColor = json.optString("actionColor", "#202124");
                }
                item = referEarnCard;
                break;
            }
            case TEMPLATE_SHARE_ONBOARDING: {
                ConfigData shareOnboardingCard = new ConfigData();
                // Unlike the other branches, titleText is read without a has() check. A missing
                // key therefore still overwrites greetingTitle, with optString's empty-string
                // result.
                shareOnboardingCard.greetingTitle = json.optString("titleText");

                // Every greeting object is optional. When absent, its thumb and text fields stay
                // at ConfigData's initial values.
                JSONObject item1 = json.optJSONObject("greeting_1");
                if (item1 != null) {
                    shareOnboardingCard.greeting1Image = item1.optString("thumb");
                    shareOnboardingCard.greeting1Text = item1.optString("text");
                }
                JSONObject item2 = json.optJSONObject("greeting_2");
                if (item2 != null) {
                    shareOnboardingCard.greeting2Image = item2.optString("thumb");
                    shareOnboardingCard.greeting2Text = item2.optString("text");
                }
                JSONObject item3 = json.optJSONObject("thank_you");
                if (item3 != null) {
                    shareOnboardingCard.thankYouImage = item3.optString("thumb");
                    shareOnboardingCard.thankYouText = item3.optString("text");
                }

                JSONObject item4 = json.optJSONObject("congratulations");
                if (item4 != null) {
                    shareOnboardingCard.congratulationsImage = item4.optString("thumb");
                    shareOnboardingCard.congratulationsText = item4.optString("text");
                }

                JSONObject item5 = json.optJSONObject("birthday");
                if (item5 != null) {
                    shareOnboardingCard.birthdayImage = item5.optString("thumb");
                    shareOnboardingCard.birthdayText = item5.optString("text");
                }

                JSONObject item6 = json.optJSONObject("anniversary");
                if (item6 != null) {
                    shareOnboardingCard.anniversaryImage = item6.optString("thumb");
                    shareOnboardingCard.anniversaryText = item6.optString("text");
                }
                item = shareOnboardingCard;
                break;
            }
            // Velfie share card: titleText and titleColor fill a ColoredTextItem's text and
            // textColor. The local name richCard is scoped to this block, so it does not clash
            // with the RichCard variable further down.
            case TEMPLATE_CARD_SHARE_VELFIE: {
                ColoredTextItem richCard = new ColoredTextItem();
                if (json.has("titleText")) {
                    richCard.text = json.optString("titleText", "");
                }
                if (json.has("titleColor")) {
                    richCard.textColor = json.optString("titleColor", "#ffffff");
                }
                item = richCard;
                break;
            }
            // Magic QR card: the title and action texts and colors are copied under matching
            // names. titleText keeps its initial "Magic Qr" when the key is absent.
            case TEMPLATE_CARD_MAGIC_QR: {
                MagicQrTemplate magicQrTemplate = new MagicQrTemplate();
                if (json.has("titleText")) {
                    magicQrTemplate.titleText = json.optString("titleText", "");
                }
                if (json.has("titleColor")) {
                    magicQrTemplate.titleColor = json.optString("titleColor", "#ffffff");
                }
                if (json.has("actionText")) {
                    magicQrTemplate.actionText = json.optString("actionText", "Click Here");
                }
                if (json.has("actionColor")) {
                    magicQrTemplate.actionColor = json.optString("actionColor", "#3d6ceb");
                }
                item = magicQrTemplate;
                break;
            }
            // Same key-to-field mapping as the TEMPLATE_CARD_2 branch, but the object built is a
            // RichCard.
            case TEMPLATE_CARD_4: {
                RichCard richCard = new RichCard();
                if (json.has("titleText")) {
                    richCard.title = json.optString("titleText", "");
                }
                if (json.has("titleColor")) {
                    richCard.titleColor = json.optString("titleColor", "#ffffff");
                }
                if (json.has("subTitleText")) {
                    richCard.subtitle = json.optString("subTitleText", "");
                }
                if (json.has("subTitleColor")) {
                    richCard.subtitleColor = json.optString("subTitleColor", "#ffffff");
                }
                if (json.has("cardBackgroundColor")) {
                    richCard.backgroundColor = json.optString("cardBackgroundColor", "#729dff");
                }
                if (json.has("cardImage")) {
                    richCard.topImageUrl = json.optString("cardImage", "");
                }
                if (json.has("actionText")) {
                    richCard.caption = json.optString("actionText", "Click Here");
                }
                if (json.has("actionColor")) {
                    richCard.captionColor = json.optString("actionColor", "#3d6ceb");
                }
                if (json.has("actionImage")) {
                    richCard.actionImage = json.optString("actionImage", "check");
                }
                if (json.has("mustTry")) {
                    richCard.footerImageUrl = json.optString("mustTry", "");
                }
                if (json.has("smartReplyGreetingText")) {
                    richCard.smartReplyGreetingText = json.optString("smartReplyGreetingText", "");
                }
                item = richCard;
                break;
            }
            // Any other type returns a bare BaseTemplate. It has no fields, so nothing from the
            // JSON is kept, and it parcels to zero bytes.
            default:
                item = new BaseTemplate();
                break;


        }
        // The declared type is BaseTemplate; the concrete class is the one the branch for the
        // given template argument chose.
        return item;
    }

    /**
     * No file descriptors are written, so the content flags are 0. Every BaseTemplate subclass
     * shown either inherits this or also returns 0.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes nothing. The matching Parcel constructor reads nothing, which keeps the two in step.
     */
    @Override
    public void writeToParcel(android.os.Parcel dest, int flags) {
    }




    /**
     * Recreates a plain BaseTemplate only. It reads no bytes, so fields written by a subclass are
     * restored only through that subclass's own CREATOR.
     */
    public static final Creator<BaseTemplate> CREATOR = new Creator<BaseTemplate>() {
        @Override
        public BaseTemplate createFromParcel(android.os.Parcel source) {
            return new BaseTemplate(source);
        }

        @Override
        public BaseTemplate[] newArray(int size) {
            return new BaseTemplate[size];
        }
    };
}
