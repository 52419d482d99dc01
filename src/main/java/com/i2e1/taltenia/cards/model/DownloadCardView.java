/*
 * A FrameLayout that, when bound to a card whose template is TEMPLATE_CARD_DOWNLOAD_ASSETS,
 * replaces the linqBoard2 container with a BuyPrintsFragment. The fragment receives the card's
 * template data and the origin "MagicBox" as arguments. Binding any other card only stores it.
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
import com.taltenia.fragments.BuyPrintsFragment;

public class DownloadCardView extends FrameLayout {

    private BoardCard card;
    private FragmentManager fragmentManager;

    public DownloadCardView(Context context, int boardWidth, FragmentManager fragmentManager) {
        super(context);
        this.fragmentManager = fragmentManager;
        inflateLayout();
    }

    private void inflateLayout() {
        View view = inflate(getContext(), R.layout.view_download_card_template, null);
        addView(view);
    }

    public void bind(BoardCard item, View.OnClickListener listener) {
        this.card = item;
        if (card != null && card.template == TemplateType.TEMPLATE_CARD_DOWNLOAD_ASSETS) {
            // The transaction is skipped when the FragmentManager is destroyed or has saved its
            // state, because committing then would throw IllegalStateException.
            if (getContext() != null && !fragmentManager.isDestroyed() && !fragmentManager.isStateSaved()) {
                Fragment fragment = new BuyPrintsFragment();
                Bundle bundle = new Bundle();
                // The template data goes in as a Parcelable under the key "templateData", so it is
                // written through its own writeToParcel when the arguments are parceled.
                bundle.putParcelable("templateData", card.getTemplateData());
                bundle.putString("EXTRA_ORIGIN", "MagicBox");
                fragment.setArguments(bundle);
                FragmentTransaction transaction = fragmentManager.beginTransaction();
                transaction.replace(R.id.linqBoard2, fragment);
                transaction.commit();
            }
        }
    }

}
