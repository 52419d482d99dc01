/*
 * Gives each action constant a fixed integer code and maps codes back to constants. Codes are not
 * contiguous: 5, 13, 14, 16, 17, 25, 26 and 29 have no constant. fromCode falls back to OTHERS for
 * any unknown code, so a lookup of 5 returns the same result as a lookup of 0.
 */
package com.i2e1.taltenia.data;

public enum FeatureAction {
    OTHERS(0),
    GOOGLE_PLAY(1),
    LOGIN(2),
    INVITE(3),
    CHROME_TAB(4),
    LISTING_OPEN(6),
    ADD_BUSINESS(7),
    MANAGE_MY_BUSINESS(8),
    PROFILE(9),
    FEEDBACK(10),
    RATE_US(11),
    SMART_REPLY(12),
    SCAN(15),
    SHARE(18),
    VIEW_REPORT(19),
    ADD_OFFERS(20),
    EDIT_BUSINESS(21),
    SOCIAL_MEDIA_ADD(22),
    PROMOTE_OFFLINE(23),
    SUBSCRIPTION_PLANS(24),
    QUICK_SEND(27),
    AUTO_REPLY_OPTIMIZATION(28),
    REFER_AND_EARN(30),
    SELECT_TAB_ON_MAIN(31),
    PIN_SHORTCUT(32),
    SUBSCRIPTION_DATA(33),
    VISITOR_REPORT(34),
    SHARE_FESTIVAL_LINQ_CAROUSEL(35),
    DAILY_GREETING_CAROUSEL(36),
    DAILY_GREETING_REMINDER(37),
    REVIEWS_PAGE(38),
    NOTIFICATION_WEB_PAGE(39),
    SMART_REPLY_FIX(40),
    SPECIFIC_DATA_REPORT(41),
    BOARDS_CARD_CLICK(42),
    OPEN_WHATSAPP(43),
    SHARE_OCCASION_GREETING(44),
    ADD_EDIT_CONTACT(45),
    GOOGLE_POSTER_SHARE(46),
    CUSTOM_GREETING(47);

    private int code;

    FeatureAction(int code) {
        this.code = code;
    }

    /**
     * Walks values() in declaration order and returns the first match, so each code must stay
     * unique across constants.
     */
    public static FeatureAction fromCode(int code) {
        for (FeatureAction action : FeatureAction.values()) {
            if (action.getCode() == code) {
                return action;
            }
        }
        return OTHERS;
    }

    public int getCode() {
        return code;
    }
}
