/*
 * Mutable record for one gallery image: its URL, its list index, and a cached layout width and
 * height in pixels.
 */
package com.i2e1.taltenia.fragments.gallery;

public class ImageItem {

    private String url;
    private int position;
    /**
     * Width and height both at zero mean no size is cached yet. The holder computes the size on
     * first bind and stores it here.
     */
    private int width = 0;
    private int height = 0;

    ImageItem(String url) {
        this.url = url;
    }

    public int getHeight() {
        return height;
    }

    public String getUrl() {
        return url;
    }

    public int getPosition() {
        return position;
    }

    public int getWidth() {
        return width;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public void setWidth(int width) {
        this.width = width;
    }
}
