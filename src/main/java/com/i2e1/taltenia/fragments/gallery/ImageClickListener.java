/*
 * Callback a gallery holder uses to report a tapped index and read the image count.
 */
package com.i2e1.taltenia.fragments.gallery;

public interface ImageClickListener {

    void onItemClick(int position);

    int getCount();

}
