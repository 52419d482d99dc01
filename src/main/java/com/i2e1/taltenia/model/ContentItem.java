package com.i2e1.taltenia.model;

import com.i2e1.taltenia.cards.model.VideoItem;

import java.util.ArrayList;

//item content metadata
public class ContentItem {
    public int kind;                            //item kind
    public VideoItem source;                    //original attachment
    public String caption;                      //caption for this item
    public ArrayList<String> tags;              //tags list if any
    /**
     * No initialiser, so kind and position start at 0 and the references, tags included, start
     * null.
     */
    public int position;                        //position of this item
}
