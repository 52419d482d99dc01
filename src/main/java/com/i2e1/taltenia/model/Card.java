/*
 * Holds one card's display data: title, subtitle, description, image and link urls, a list
 * position and a JSON array of items, each written by a setter and read back by a getter. Several
 * getters share one field, so changing the image url or the description changes every getter that
 * reads it.
 */
package com.i2e1.taltenia.model;

import org.json.JSONArray;

public class Card {

    private String title = "";
    private String subtitle = "";

    public void setHeader(String header) {

    }

    public void setFooter(String footer) {

    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setSubtitle(String subTitle) {
        this.subtitle = subTitle;
    }

    public void setCaption(String caption) {
    }


    public void setHint(String hint) {
    }

    public void setLabel(String label) {
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public void setThumbnailUrl(String thumbnailUrl) {
    }

    public void setBadge(String badge) {
    }

    public void setAvatarUrl(String avatarUrl) {
    }



    public void setPosition(int position) {
        this.position = position;
    }

    public void setItems(JSONArray items) {
        this.items = items;
    }
    public String getSubtitle() {

        return subtitle;
    }

    public String getImageUrl() {

        return imageUrl;
    }

    /**
     * The listing's cover image url (the "cover" value, kept in imageUrl).
     */
    public String getCoverUrl() {
        return imageUrl;
    }

    /**
     * The listing's logo, also shown as its profile picture (the "thumb" value, kept in
     * description).
     */
    public String getLogoUrl() {
        return description;
    }

    /**
     * Reads the same description field as getLogoUrl and getDescription.
     */
    public String getProfilePicUrl() {
        return description;
    }
    public JSONArray getItems() {

        return items;
    }
    public String getTitle() {

        return title;
    }





    /**
     * A card whose position was never set reports -1.
     */
    private int position = -1;
    private String description = "";
    public void setDescription(String description) {this.description = description;
    }
    /**
     * Backs both getImageUrl and getCoverUrl; starts empty rather than null.
     */
    private String imageUrl = "";
    private String linkUrl = "";
    /**
     * Stays null until setItems is called, so getItems can return null.
     */
    private JSONArray items = null;

    public void setLinkUrl(String linkUrl) {
        this.linkUrl = linkUrl;
    }



    public String getLinkUrl() {return linkUrl;
    }

    public String getDescription() {
        return description;
    }


    public int getPosition() {
        return position;
    }
}
