/*
 * Applies the default per-card transform from each card's position ratio. Stacked cards shrink and
 * fade with their left edge, the active card is full size, a card entering the active spot scales
 * between 0.8 and 1, and cards further right stay at 0.8 and are shifted relative to the
 * previously transformed card. Geometry is copied from the layout manager once, in attach.
 * activeView holds the last view transformed, so results depend on the order in which updateViews
 * visits children.
 */
package com.i2e1.cardslider;

import android.view.View;

import androidx.core.view.ViewCompat;

import com.taltenia.application.AppController;
import com.i2e1.taltenia.share.AppUtils;

public class DefaultViewUpdater implements CardSliderLayoutManager.ViewUpdater {

    private CardSliderLayoutManager layoutManager;
    private int cardWidth;
    private int startOffset;
    private int endEdge;
    private int centerX;
    private int center;
    private float cardSpacing;
    /**
     * 16dp in pixels; the most a card other than the first child is lifted upward.
     */
    public int sideOffset = AppUtils.dpToPx(16f, AppController.getInstance());
    private float scaleRange;
    private int range;
    private View activeView;

    DefaultViewUpdater() {
    }

    @Override
    public void attach(CardSliderLayoutManager layoutManager) {
        this.layoutManager = layoutManager;
        cardWidth = layoutManager.getCardWidth();
        startOffset = layoutManager.getStartOffset();
        endEdge = layoutManager.getEndEdge();
        centerX = layoutManager.getCenterX();
        cardSpacing = layoutManager.getCardSpacing();

        center = centerX;
        range = endEdge - center;
        // Reduces to 0.1 * cardWidth - cardSpacing; width 300 and spacing 2 give 28.
        scaleRange = endEdge + (cardWidth - cardWidth) / 2f - (endEdge - (cardWidth - cardWidth * 0.8f) / 2f) - cardSpacing;
    }

    @Override
    public void transformView(View view, float position, boolean notFirst) {

        float scale = 0.8f;
        float rotation = 0;
        float elevation = 12;
        float alpha = 1;
        float sideShift = 0;

        // For stacked cards, scale, alpha and elevation follow left / startOffset: a left edge of
        // 20 with startOffset 40 gives scale 0.85, alpha 0.6 and elevation 6.
        if (position < 0) {
            float translateDistance_to_techincal_surpass_on_screen = (float) layoutManager.getDecoratedLeft(view) / startOffset;
            scale = 0.7f + translateDistance_to_techincal_surpass_on_screen * 0.3f;
            alpha = 0.1f + translateDistance_to_techincal_surpass_on_screen;
            sideShift = sideOffset;
            elevation = 12f * translateDistance_to_techincal_surpass_on_screen;
        } else if (position < 0.5f) {
            sideShift = sideOffset;
            scale = 1f;
        } else if (position < 1) { // from 0 to 1
            int activeCardLeftEdge = layoutManager.getDecoratedLeft(view);
            float progressToCenter = (float) (activeCardLeftEdge - centerX) / (endEdge - centerX);
            scale = 1f - progressToCenter * (1f - 0.8f);
            alpha = 1f;
            elevation = 16;

            rotation = -scaleRange;
            // The X shift is -scaleRange * (left - center) / range, never larger in magnitude than
            // scaleRange; with scaleRange 28 and progress 0.5 it is -14.
            if (Math.abs(rotation) < Math.abs(scaleRange * (activeCardLeftEdge - center) / range)) {
                rotation = -scaleRange;
            } else {
                rotation = -scaleRange * (activeCardLeftEdge - center) / range;
            }
            sideShift = (1f - progressToCenter) * sideOffset;
        } else {
            // Shifts the card relative to the previously transformed view. That view's scale,
            // right edge and translation are used only when its right edge is past endEdge;
            // otherwise endEdge and scale 1 are used.
            if (activeView != null) {
                int activeRightEdge = layoutManager.getDecoratedRight(activeView);
                float shiftCard = 0f;
                int shiftCardOnScreen = endEdge;
                float shiftCardScale = 1f;
                if (activeRightEdge > endEdge) {
                    shiftCardScale = ViewCompat.getScaleX(activeView);
                    shiftCardOnScreen = layoutManager.getDecoratedRight(activeView);
                    shiftCard = ViewCompat.getTranslationX(activeView);
                }
                rotation = -(layoutManager.getDecoratedLeft(view) + (cardWidth - cardWidth * 0.8f) / 2f - ((shiftCardOnScreen - (cardWidth - cardWidth * shiftCardScale) / 2f) + shiftCard) - cardSpacing);
            }
            sideShift = 0;
            elevation = 8;
        }

        // The pivot is on the bottom edge, so scaling keeps each card's base in place while it
        // shrinks toward it.
        view.setPivotY(view.getMeasuredHeight());
        ViewCompat.setScaleX(view, scale);
        ViewCompat.setScaleY(view, scale);
        ViewCompat.setZ(view, elevation);
        ViewCompat.setTranslationX(view, rotation);

        // Only child index 0 is never lifted.
        if (notFirst) {
            ViewCompat.setTranslationY(view, sideShift * -1);
        } else {
            ViewCompat.setTranslationY(view, 0);
        }
        ViewCompat.setAlpha(view, alpha);
        // Remembered for the next call's right-of-active case.
        activeView = view;
    }

}
