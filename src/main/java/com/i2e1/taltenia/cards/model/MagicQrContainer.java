/*
 * FrameLayout that hosts a MagicBoxFragment for magic QR cards. The constructor inflates the
 * container layout at once. bind then places a new fragment into that layout, passing the card's
 * template data and an origin tag as arguments.
 */
package com.i2e1.taltenia.cards.model;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.i2e1.taltenia.R;
import com.taltenia.fragments.MagicBoxFragment;

public class MagicQrContainer extends FrameLayout {
    private BoardCard templateData;
    private FragmentManager fragmentManager;
    public MagicQrContainer(Context context, int flags, FragmentManager supportFragmentManager) {
        super(context);
        this.fragmentManager = supportFragmentManager;
        inflateLayout();
    }

    private void inflateLayout() {
        addView(inflate(getContext(), R.layout.magic_box_container, null));
    }

    /**
     * Stores the card, then acts only for TEMPLATE_CARD_MAGIC_QR; other or null data leaves the
     * current child untouched. Each qualifying call builds a fresh fragment, and replace() swaps
     * out any fragment already in R.id.magic_box_container. A commit after the state is saved
     * would throw IllegalStateException, which is why isStateSaved is checked.
     */
    public void bind(BoardCard data, View.OnClickListener onClickListener) {
        this.templateData = data;
        if (data != null && data.template == TemplateType.TEMPLATE_CARD_MAGIC_QR) {
            // Only commit the fragment while the manager is still usable
            if (getContext() != null && !fragmentManager.isDestroyed() && !fragmentManager.isStateSaved()) {
                Fragment magicBox = new MagicBoxFragment();
                Bundle args = new Bundle();
                args.putParcelable("templateData", this.templateData.getTemplateData());
                args.putString("EXTRA_ORIGIN", "MagicBox");
                magicBox.setArguments(args);
                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                fragmentTransaction.replace(R.id.magic_box_container, magicBox);
                fragmentTransaction.commit();
            }
        }
    }
}
