/*
 * Holds the MediaStore sort clause for image queries, ordering by capture date.
 */
package media.picker.query;

import android.provider.MediaStore;

public final class MediaSort {

    /** Newest picture first. */
    public static final String DEFAULT_SORT = MediaStore.Images.Media.DATE_TAKEN + " DESC";

    private MediaSort() {
    }
}
