package com.i2e1.taltenia.model;

/**
 * Data of one scratch-card page. Info cards carry their action label in amount; scratch cards
 * carry the amount won, their cover icon and the time they were earned.
 */
public class CardItem {
    public String title;
    public String subtitle;
    public String amount;
    public int colorRes;
    public int type;
    public int iconRes;
    public long time;

    public CardItem(String title, String subtitle, String amount, int colorRes, int type) {
        this.title = title;
        this.subtitle = subtitle;
        this.amount = amount;
        this.colorRes = colorRes;
        this.type = type;
    }

    /**
     * A scratch card: the amount won replaces the label, so the page shows "+" and the amount.
     */
    public CardItem(String title, String subtitle, String amount, int colorRes, int type,
                    Integer wonAmount, Integer iconRes, Long time) {
        this(title, subtitle, wonAmount != null ? String.valueOf(wonAmount) : amount, colorRes, type);
        this.iconRes = iconRes != null ? iconRes : 0;
        this.time = time != null ? time : 0L;
    }
}
