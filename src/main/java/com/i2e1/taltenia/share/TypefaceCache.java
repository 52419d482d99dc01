/*
 * Keeps one process-wide map from font name to Typeface and loads a bundled font resource the
 * first time a known name is requested. getInstance lazily creates the single instance.
 * getTypeface checks the map, falls back to a fixed chain that maps names to resources, and stores
 * the result.
 */
package com.i2e1.taltenia.share;

import android.content.Context;
import android.graphics.Typeface;

import androidx.core.content.res.ResourcesCompat;

import com.i2e1.taltenia.R;
import com.taltenia.application.AppController;

import java.util.HashMap;

/**
 * TypefaceCache class stores and returns loaded Typefaces
 */
public class TypefaceCache {
    /** Class singleton instance */
    private static TypefaceCache     typefaceCache;
    /** Loaded typefaces by font name */
    private final  HashMap<String, Typeface> typefaces = new HashMap<>();

    /**
     * Private, so getInstance is the only way to obtain an instance.
     */
    private TypefaceCache() {
    }

    /**
     * getInstance method returns Singleton instance of TypefaceCache
     *
     * @return TypefaceCache
     */
    public static TypefaceCache getInstance() {
        // Fast path without locking once the instance exists. The null check is repeated under the
        // class lock, so racing first callers create only one instance.
        if (typefaceCache != null)
            return typefaceCache;

        synchronized (TypefaceCache.class) {
            if (typefaceCache == null)
                typefaceCache = new TypefaceCache();

            return typefaceCache;
        }
    }

    /**
     * getTypeface method returns the cached typeface for the given font name OR loads,
     * stores & returns the Typeface from the matching font resource
     *
     * @param fontfile -
     *                 String, font name
     * @return Typeface
     */
    public Typeface getTypeface(String fontfile, Context context) {
        // Names are matched exactly and case-sensitively.
        Typeface typeface = typefaces.get(fontfile);
        if (typeface == null) {
            // Fonts are loaded through the application instance rather than the context passed in.
            AppController application = AppController.getInstance();
            try {
                // An unknown name leaves typeface null and stores null under it, so later calls
                // miss again and run through the chain each time.
                if ("lato_regular".equals(fontfile)) {
                    typeface = ResourcesCompat.getFont(application, R.font.lato_regular);
                } else if ("lato_bold".equals(fontfile)) {
                    typeface = ResourcesCompat.getFont(application, R.font.lato_bold);
                } else if ("lato_italic".equals(fontfile)) {
                    typeface = ResourcesCompat.getFont(application, R.font.lato_italic);
                } else if ("lato_bold_italic".equals(fontfile)) {
                    typeface = ResourcesCompat.getFont(application, R.font.lato_bold_italic);
                } else if ("lato_black".equals(fontfile)) {
                    typeface = ResourcesCompat.getFont(application, R.font.lato_black);
                } else if ("lato_light".equals(fontfile)) {
                    typeface = ResourcesCompat.getFont(application, R.font.lato_light);
                } else if ("oswaldbold".equals(fontfile)) {
                    typeface = ResourcesCompat.getFont(application, R.font.oswaldbold);
                } else if ("orbitron_regular".equals(fontfile)) {
                    typeface = ResourcesCompat.getFont(application, R.font.orbitron_regular);
                } else if ("delius".equals(fontfile)) {
                    typeface = ResourcesCompat.getFont(application, R.font.delius);
                }
            } catch (Exception exception) {
                // Returns without caching anything, so a later call tries the load again.
                return null;
            }
            typefaces.put(fontfile, typeface);
        }
        return typeface;
    }

}
