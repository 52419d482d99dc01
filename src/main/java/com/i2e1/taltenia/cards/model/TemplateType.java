/*
 * Maps each card template kind to a numeric id and a string key. Either one is resolved back to a
 * constant by scanning values(), and anything unmatched gives UNKNOWN.
 */
package com.i2e1.taltenia.cards.model;

public enum  TemplateType {
    TEMPLATE_CARD(1, "action_card"),
    TEMPLATE_YOUTUBE_VIDEOS(3, "action_youtube_videos"),
    TEMPLATE_SHARE_POSTER(7, "action_share_poster"),
    TEMPLATE_REFER_EARN(8, "action_refer_earn"),
    TEMPLATE_CARD_2(9, "action_card_2"),
    TEMPLATE_CARD_GREETINGS_LIST(10, "action_greetings_list"),
    TEMPLATE_CARD_PERFORMANCE_REPORT(11, "action_performance_report"),
    TEMPLATE_CARD_SHARE_VELFIE(12, "action_share_velfie"),
    TEMPLATE_CARD_DOWNLOAD_ASSETS(15, "action_download_assets"),
    TEMPLATE_CARD_MAGIC_QR(16, "action_magic_qr"),
    TEMPLATE_CARD_BOOKED_FESTIVAL(17, "action_booked_festival"),
    TEMPLATE_CARD_3(18, "action_card_3"),
    TEMPLATE_REPORT_1(19, "action_report_1"),
    TEMPLATE_H_BAR_1(20, "action_h_bar_1"),
    TEMPLATE_CARD_H_BANNER(21, "action_h_banner"),
    TEMPLATE_REPORT_2(22, "action_report_2"),
    TEMPLATE_SHARE_ONBOARDING(23, "action_share_onboarding"),
    TEMPLATE_DAILY_THOUGHTS(24, "action_daily_thoughts"),
    TEMPLATE_CARD_4(25, "action_card_4"),
    UNKNOWN(-1, "unknown");




    private int id;
    private String key;

  TemplateType(int id, String key) {
    this.id = id;
      this.key = key;
  }

    /**
     * Linear scan over all constants. The ids have gaps (2, 4 to 6, 13, 14), so fromId(5) gives
     * UNKNOWN, and fromId(-1) also returns UNKNOWN through its own id.
     */
    public static TemplateType fromId(int id){
        for(TemplateType item: TemplateType.values()){
            if(item.getId() == id){
                return item;
            }
        }

        return TemplateType.UNKNOWN;
    }

    /**
     * Compares with item.getKey().equals(key), so a null key never matches and gives UNKNOWN.
     * Matching is case-sensitive, so "Action_card" is UNKNOWN too.
     */
    public static TemplateType fromKey(String key){
        for(TemplateType item: TemplateType.values()){
            if(item.getKey().equals(key)){
                return item;
            }
        }

        return TemplateType.UNKNOWN;
    }

    public int getId() {
        return id;
    }

    public String getKey() {
        return key;
    }


}
