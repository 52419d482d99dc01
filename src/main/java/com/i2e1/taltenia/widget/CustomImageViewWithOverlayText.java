/*
 * Shows a background image under up to four text layers, each a LinearLayout turned with 2D and 3D
 * rotations so it sits on the picture. initView inflates the layout once. bindLayers then binds
 * the views and places layers one to three at fixed pixel defaults taken from the fields.
 * applyLayout picks one of four styles. Each style places its chosen layers at fractions of the
 * screen width, fills their texts with truncated names and hides the other layers; the background
 * drawable is then set.
 */
package com.i2e1.taltenia.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.i2e1.taltenia.R;

public class CustomImageViewWithOverlayText extends FrameLayout {

    private View inflatedLayout;

    private LinearLayout layerOne;
    private LinearLayout layerTwo;
    private LinearLayout layerThree;
    private LinearLayout layerFour;
    private ImageView backgroundImage;

    private CustomFontTextView sideTextOne;
    private CustomFontTextView sideTextTwo;
    private CustomFontTextView sideTextThree;
    private CustomFontTextView sideTextFour;
    private CustomFontTextView primaryTextTop;
    private CustomFontTextView primaryTextBottom;
    private CustomFontTextView secondaryTextTop;
    private CustomFontTextView secondaryTextBottom;
    private CustomFontTextView sizedTextOne;
    private CustomFontTextView sizedTextTwo;

    private ConstraintLayout groupOne;
    private ConstraintLayout groupTwo;

    /**
     * Default pose for layer one used by bindLayers, in pixels and degrees; styles 1 and 3 apply
     * the same rotations with width-based positions.
     */
    private int layerOneRotationX = 55;
    private int layerOneX = 90;
    private int layerOneY = 90;
    private int layerOneRotationY = 0;
    private int layerOneRotation = -1;

    /**
     * Default pose for layer two used by bindLayers; style 1 applies the same rotations at 0.45
     * and 0.33 of the width.
     */
    private int layerTwoRotationX = 16;
    private int layerTwoX = 400;
    private int layerTwoY = 300;
    private int layerTwoRotationY = 5;
    private int layerTwoRotation = -29;

    /**
     * Default position for layer three; style 1 puts it back at these coordinates.
     */
    private int layerThreeX = 90;
    private int layerThreeY = 90;


    /**
     * Delegates with customViewStyle as the default style attribute, then initView runs from the
     * three-argument constructor.
     */
    public CustomImageViewWithOverlayText(Context context, AttributeSet attrs) {
        this(context, attrs, R.attr.customViewStyle);
    }

    /**
     * If text is at least maxLength long, it keeps the first maxLength characters and appends
     * "...". With maxLength 10, a 12-character text becomes its first 10 plus "...", and a
     * 10-character text also gets the dots. text must not be null, since length() is called on it.
     */
    private void setTruncatedText(CustomFontTextView textView, String text, int maxLength, String fontName) {
        if (text.length() >= maxLength) {
            text = text.substring(0, maxLength) + "...";
        }
        textView.setFont(fontName);
        textView.setText(text);
    }

    /**
     * Must run after inflation, because every view is looked up among the inflated children. Layer
     * four and the rotations of layer three are not touched here.
     */
    private void bindLayers() {
        layerOne = findViewById(R.id.palm_view_layer_one);
        layerTwo = findViewById(R.id.palm_view_layer_two);
        layerThree = findViewById(R.id.palm_view_layer_three);
        layerFour = findViewById(R.id.palm_view_layer_four);
        CardView palmView = findViewById(R.id.card_view_palm_view);
        backgroundImage = findViewById(R.id.layer_image_view);
        secondaryTextTop = findViewById(R.id.palm_view_layer_1_line_1);
        secondaryTextBottom = findViewById(R.id.palm_view_layer_1_line_2);
        primaryTextTop = findViewById(R.id.palm_view_layer_2_line_1);
        primaryTextBottom = findViewById(R.id.palm_view_layer_2_line_2);
        sideTextOne = findViewById(R.id.palm_view_small_text_1);
        sizedTextOne = findViewById(R.id.palm_view_layer_3_line_1);
        sideTextTwo = findViewById(R.id.palm_view_small_text_2);
        sizedTextTwo = findViewById(R.id.palm_view_layer_3_line_2);
        sideTextThree = findViewById(R.id.palm_view_small_text_4);
        sideTextFour = findViewById(R.id.palm_view_small_text_5);
        groupOne = findViewById(R.id.card_view_text_holder_1);
        groupTwo = findViewById(R.id.card_view_text_holder_2);
        ConstraintLayout groupThree = findViewById(R.id.card_view_text_holder_4);
        ConstraintLayout groupFour = findViewById(R.id.card_view_text_holder_5);

        // Applies the initial poses from the fields, then asks layers one and two to redraw.
        layerOne.setX(layerOneX);
        layerOne.setY(layerOneY);
        layerOne.setRotationX(layerOneRotationX);
        layerOne.setRotationY(layerOneRotationY);
        layerOne.setRotation(layerOneRotation);
        layerTwo.setX(layerTwoX);
        layerTwo.setY(layerTwoY);
        layerTwo.setRotationX(layerTwoRotationX);
        layerTwo.setRotationY(layerTwoRotationY);
        layerTwo.setRotation(layerTwoRotation);
        layerThree.setX(layerThreeX);
        layerThree.setY(layerThreeY);
        layerOne.invalidate();
        layerTwo.invalidate();

    }

    public void initView(Context context, AttributeSet attrs, int defStyle) {
        if (attrs != null) {
            TypedArray customAttrs = context.obtainStyledAttributes(attrs, R.styleable.CustomImageViewWithOverlayText, defStyle, 0);
            int layout = customAttrs.getInteger(1, 0);
        }

        // Inflates only once, so a repeat call rebinds the views and resets the default poses
        // without adding a second copy.
        if (inflatedLayout == null) {
            inflatedLayout = FrameLayout.inflate(getContext(), 2131558612, null);
            addView(inflatedLayout);
        }

        bindLayers();

    }

    /**
     * The names this style passes to setTruncatedText must be non-null. That means firstName for
     * every style except 4, primaryName and lastName in style 1. Positions are screen-width
     * fractions applied with setX and setY; secondaryTextSize is used in sp.
     */
    public void applyLayout(Drawable drawable, int layoutStyle, String primaryName, String firstName, String lastName, int screenWidth,
                            int largeTruncLength, String fontName, int secondaryTextSize) {

        switch (layoutStyle) {
            case 1:
                // Style 1 shows layers one and two. With screenWidth 1080, layer one lands at x
                // 183.6, y 129.6 and layer two at x 486, y 356.4.
                layerOne.setX((float) (screenWidth * 0.17));
                layerOne.setY((float) (screenWidth * 0.12));
                layerOne.setRotationX(55);
                layerOne.setRotationY(0);
                layerOne.setRotation(-1);
                layerTwo.setX((float) (screenWidth * 0.45));
                layerTwo.setY((float) (screenWidth * 0.33));
                layerTwo.setRotationX(16);
                layerTwo.setRotationY(5);
                layerTwo.setRotation(-29);
                layerThree.setX(90);
                layerThree.setY(90);
                layerOne.invalidate();
                layerTwo.invalidate();

                // With no primary name, both text groups are hidden and side texts three and four
                // shown instead. Otherwise the groups are shown, and side texts one and two keep
                // whatever visibility they already had.
                if (TextUtils.isEmpty(primaryName)) {
                    groupOne.setVisibility(GONE);
                    groupTwo.setVisibility(GONE);
                    sideTextFour.setVisibility(VISIBLE);
                    sideTextThree.setVisibility(VISIBLE);
                    sideTextOne.setVisibility(GONE);
                    sideTextTwo.setVisibility(GONE);
                }
                else {
                    groupOne.setVisibility(VISIBLE);
                    groupTwo.setVisibility(VISIBLE);
                    sideTextFour.setVisibility(GONE);
                    sideTextThree.setVisibility(GONE);
                }
                // All eight texts are filled whatever their visibility, always in lato_regular
                // rather than fontName.
                setTruncatedText(primaryTextTop, primaryName, largeTruncLength, "lato_regular");
                setTruncatedText(sideTextOne, firstName, largeTruncLength, "lato_regular");
                setTruncatedText(sideTextThree, firstName, largeTruncLength, "lato_regular");
                setTruncatedText(sideTextFour, firstName, largeTruncLength, "lato_regular");
                setTruncatedText(secondaryTextTop, lastName, largeTruncLength, "lato_regular");
                setTruncatedText(primaryTextBottom, primaryName, largeTruncLength, "lato_regular");
                setTruncatedText(sideTextTwo, firstName, largeTruncLength, "lato_regular");
                setTruncatedText(secondaryTextBottom, lastName, largeTruncLength, "lato_regular");
                layerOne.setVisibility(VISIBLE);
                layerTwo.setVisibility(VISIBLE);
                layerThree.setVisibility(GONE);
                layerFour.setVisibility(GONE);
                break;
            case 2:
                // Style 2 shows layers three and four. With screenWidth 1000, layer three sits at
                // x 110, y 240 and layer four at x 550, y 200.
                layerThree.setX((float) (screenWidth * 0.11));
                layerThree.setY((float) (screenWidth * 0.24));
                layerThree.setRotationX(17);
                layerThree.setRotationY(37);
                layerThree.setRotation(-6);
                layerFour.setX((float) (screenWidth * 0.55));
                layerFour.setY((float) (screenWidth * 0.2));
                layerFour.setRotationX(6);
                layerFour.setRotationY(-12);
                layerFour.setRotation(-4);
                // The first sized text is 4 sp smaller than the second. Both show firstName
                // truncated three characters earlier, so a limit of 15 becomes 12.
                sizedTextOne.setTextSize(TypedValue.COMPLEX_UNIT_SP, secondaryTextSize - 4);
                sizedTextTwo.setTextSize(TypedValue.COMPLEX_UNIT_SP, secondaryTextSize);
                setTruncatedText(sizedTextOne, firstName, largeTruncLength - 3, fontName);
                setTruncatedText(sizedTextTwo, firstName, largeTruncLength - 3, fontName);
                layerOne.invalidate();
                layerTwo.invalidate();
                layerOne.setVisibility(GONE);
                layerTwo.setVisibility(GONE);
                layerThree.setVisibility(VISIBLE);
                layerFour.setVisibility(VISIBLE);
                break;
            case 3:
                // Style 3 shows only layer three, at x 170, y 150 for screenWidth 1000. Its
                // rotations are not set here, so any left by an earlier style 2 call remain.
                // Layers one and two get style 1 poses, with layer two at 0.4 of the width, and
                // are then hidden.
                layerOne.setX((float) (screenWidth * 0.17));
                layerOne.setY((float) (screenWidth * 0.12));
                layerOne.setRotationX(55);
                layerOne.setRotationY(0);
                layerOne.setRotation(-1);
                layerTwo.setX((float) (screenWidth * 0.4));
                layerTwo.setY((float) (screenWidth * 0.4));
                layerTwo.setRotationX(16);
                layerTwo.setRotationY(5);
                layerTwo.setRotation(-29);
                layerThree.setX((float) (screenWidth * 0.17));
                layerThree.setY((float) (screenWidth * 0.15));
                sizedTextOne.setTextSize(TypedValue.COMPLEX_UNIT_SP, secondaryTextSize);
                sizedTextTwo.setTextSize(TypedValue.COMPLEX_UNIT_SP, secondaryTextSize);
                layerOne.invalidate();
                layerTwo.invalidate();

                // Unlike style 2, both texts use the full truncation length and the same size.
                setTruncatedText(sizedTextOne, firstName, largeTruncLength, fontName);
                setTruncatedText(sizedTextTwo, firstName, largeTruncLength, fontName);
                layerOne.setVisibility(GONE);
                layerTwo.setVisibility(GONE);
                layerThree.setVisibility(VISIBLE);
                layerFour.setVisibility(GONE);
                break;
            case 4:
                // Style 4 hides all four layers, so only the background shows; any other style
                // value changes no layer.
                layerOne.setVisibility(GONE);
                layerTwo.setVisibility(GONE);
                layerFour.setVisibility(GONE);
                layerThree.setVisibility(GONE);
                break;
        }
        // Runs for every style value, including unlisted ones.
        backgroundImage.setImageDrawable(drawable);
    }

    public CustomImageViewWithOverlayText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView(context, attrs, defStyle);
    }
}
