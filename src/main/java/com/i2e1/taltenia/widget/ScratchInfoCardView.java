/*
 * Shows one info card from a CardItem whose numeric type chooses both the layout adjustments and
 * what the action button opens. setView fills the texts and background colour and wires the action
 * click. When the item has no amount, setView hides the action card and rewires the
 * ConstraintLayout so title and subtitle form a packed chain; for type 1 it also adds a down-arrow
 * image above them. While attached, the view is registered with the default EventBus, and a
 * main-thread SettingsHolder event opens the listing editor for a type 2 item.
 */
package com.i2e1.taltenia.widget;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.core.content.res.ResourcesCompat;

import com.i2e1.taltenia.R;
import com.i2e1.taltenia.activities.EditLinqActivity;
import com.i2e1.taltenia.activities.ReferralEarnRewardsListActivity;
import com.i2e1.taltenia.activities.SelectSingleLinqActivity;
import com.i2e1.taltenia.events.SettingsHolder;
import com.i2e1.taltenia.model.CardItem;
import com.i2e1.taltenia.model.ShopInfo;
import com.i2e1.taltenia.share.AppUtils;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ScratchInfoCardView extends FrameLayout {
    CustomFontTextView titleText;
    CustomFontTextView subtitleText;
    CustomFontTextView amountText;
    CardView cardView;
    CardView actionCardView;
    /**
     * Last item passed to setView; the EventBus handler reads its type.
     */
    CardItem scratchInfo;
    ConstraintLayout container;

    public ScratchInfoCardView(@NonNull Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    private void initViews() {
        View view = FrameLayout.inflate(getContext(), R.layout.layout_referel_scratch_info, null);
        addView(view);
        cardView = view.findViewById(R.id.card_view);
        titleText = view.findViewById(R.id.header_text);
        subtitleText = view.findViewById(R.id.sub_text);
        amountText = view.findViewById(R.id.amount_text);
        actionCardView = view.findViewById(R.id.action_card_view);
        container = view.findViewById(R.id.info_container);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Registering on attach and unregistering on detach keeps events from reaching a view that
        // is off screen, and stops the bus from holding a reference to it.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        EventBus.getDefault().unregister(this);
    }

    @Subscribe
    public void onEvent(SettingsHolder holder) {

    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(SettingsHolder holder) {
        // Only type 2 items react, and the listing id comes from the event's settings.
        if (scratchInfo != null && scratchInfo.type == 2) {
            Intent intent = new Intent(getContext(), EditLinqActivity.class);
            intent.putExtra("EXTRA_ORIGIN", "sends_education");
            // A positive listing id is sent as text, otherwise the Wi-Fi MAC address. Id 42 gives
            // "42"; id 0 gives the MAC string.
            intent.putExtra("EXTRA_LISTING_ID", holder.settings.getListingId() > 0 ? "" + holder.settings.getListingId() : holder.settings.getWifiMacAddress());
            getContext().startActivity(intent);
        }
    }

    public void setView(CardItem item) {
        scratchInfo = item;
        actionCardView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Types other than 2 and 3 get a listener that does nothing on tap.
                switch (item.type) {
                    // With exactly one active listing, that listing is edited directly; with zero
                    // or several, the user picks one in SelectSingleLinqActivity.
                    case 2:
                        // Edit Linq
                        if (AppUtils.countActiveListings() == 1) {
                            ShopInfo shopInfo = AppUtils.getLatestActiveListing();
                            Intent intent = new Intent(getContext(), EditLinqActivity.class);
                            intent.putExtra("EXTRA_ORIGIN", "sends_education");
                            intent.putExtra("EXTRA_LISTING_ID", shopInfo.getListingId() > 0 ? "" + shopInfo.getListingId() : shopInfo.getWifiMacAddress());
                            getContext().startActivity(intent);
                        } else {
                            getContext().startActivity(new Intent(getContext(), SelectSingleLinqActivity.class));
                        }
                        break;
                    case 3:
                        // Go To Earned Screen
                        Intent intent = new Intent(getContext(), ReferralEarnRewardsListActivity.class);
                        intent.putExtra("EXTRA_ORIGIN", "sends_education");
                        getContext().startActivity(intent);
                        break;
                }
            }
        });
        // Without an amount, the action button is hidden and the text is re-anchored so title and
        // subtitle fill the card.
        if (TextUtils.isEmpty(item.amount)) {
            if (item.type == 1) {
                // The arrow gets a generated id so ConstraintSet can anchor to it, and it is
                // inserted as the container's first child.
                ImageView imageView = new ImageView(getContext());
                imageView.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_arrow_down_long, null));
                imageView.setId(View.generateViewId());
                container.addView(imageView, 0);
                actionCardView.setVisibility(View.GONE);
                ConstraintSet constraintSet = new ConstraintSet();
                // clone copies the container's current constraints. The clears and connects below
                // edit that copy, and applyTo writes it back.
                constraintSet.clone(container);
                constraintSet.clear(titleText.getId(), ConstraintSet.TOP);
                constraintSet.clear(subtitleText.getId(), ConstraintSet.BOTTOM);
                constraintSet.clear(subtitleText.getId(), ConstraintSet.TOP);
                constraintSet.connect(subtitleText.getId(), ConstraintSet.TOP, titleText.getId(), ConstraintSet.BOTTOM, 0);
                // Margins given to connect are pixels, so 24 here means 24px, not 24dp.
                constraintSet.connect(subtitleText.getId(), ConstraintSet.BOTTOM, container.getId(), ConstraintSet.BOTTOM, 24);
                constraintSet.connect(titleText.getId(), ConstraintSet.TOP, imageView.getId(), ConstraintSet.BOTTOM, 0);
                // With arrow and title linked both ways, arrow, title and subtitle form one
                // vertical chain from the container's top to its bottom.
                constraintSet.connect(imageView.getId(), ConstraintSet.BOTTOM, titleText.getId(), ConstraintSet.TOP, 0);
                constraintSet.connect(imageView.getId(), ConstraintSet.TOP, container.getId(), ConstraintSet.TOP, 0);
                constraintSet.connect(imageView.getId(), ConstraintSet.START, container.getId(), ConstraintSet.START, 0);
                constraintSet.setVerticalChainStyle(titleText.getId(), ConstraintSet.CHAIN_PACKED);
                constraintSet.applyTo(container);
            } else {
                actionCardView.setVisibility(View.GONE);
                ConstraintSet constraintSet = new ConstraintSet();
                constraintSet.clone(container);
                constraintSet.clear(titleText.getId(), ConstraintSet.TOP);
                constraintSet.clear(subtitleText.getId(), ConstraintSet.BOTTOM);
                constraintSet.connect(subtitleText.getId(), ConstraintSet.BOTTOM, container.getId(), ConstraintSet.BOTTOM, 24);
                // The title is pinned to the top and the subtitle sits 24px above the bottom, and
                // the pair is kept as a packed chain.
                constraintSet.connect(titleText.getId(), ConstraintSet.TOP, container.getId(), ConstraintSet.TOP, 0);
                constraintSet.setVerticalChainStyle(titleText.getId(), ConstraintSet.CHAIN_PACKED);
                constraintSet.applyTo(container);
            }
        }
        // ResourcesCompat.getColor throws Resources.NotFoundException if colorRes is not a colour
        // resource.
        cardView.setCardBackgroundColor(ResourcesCompat.getColor(getResources(), item.colorRes, null));
        titleText.setText(item.title);
        // Type 1 cards use a 10sp subtitle; all others use 12sp.
        if (item.type == 1) {
            subtitleText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
        } else {
            subtitleText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        }
        subtitleText.setText(item.subtitle);
        amountText.setText(item.amount);
    }
}
