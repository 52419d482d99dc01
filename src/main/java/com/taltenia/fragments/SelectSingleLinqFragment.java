/*
 * Shows the active listings as rows, each with a radio button, and reports the confirmed row or a
 * cancel to a SelectionListener supplied by the host. onViewCreated binds the views, which starts
 * the confirm card disabled, then attaches an ItemAdapter over the shared items list and fills it.
 * The adapter's row listeners write selectedIndex and selectedButton. The confirm card reads
 * selectedIndex when tapped.
 */
package com.taltenia.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.i2e1.taltenia.R;
import com.i2e1.taltenia.model.ShopInfo;
import com.i2e1.taltenia.share.Logger;
import com.i2e1.taltenia.share.AppUtils;
import com.i2e1.taltenia.widget.CustomFontRadioButton;

import java.util.ArrayList;

public class SelectSingleLinqFragment extends BaseFragment {
	private CardView card;

	private RecyclerView recycler;

	/**
	 * Resolved once when the fragment is constructed, with no context passed.
	 */
	int enabledColor= AppUtils.getCompatColor(null, R.color.page_red_color);
	int  disabledColor= AppUtils.getCompatColor(null, R.color.disabled_color);

	SelectionListener listener;

	private ArrayList<ShopInfo> items = new ArrayList<>();

	private ItemAdapter adapter;

	/**
	 * Position in items of the chosen row, or -1 while nothing is chosen; the confirm card is
	 * enabled only when it is not -1.
	 */
	private int selectedIndex = -1;

	/**
	 * The radio button currently showing the selection; it is cleared when that view is rebound to
	 * a different position.
	 */
	private com.i2e1.taltenia.widget.CustomFontRadioButton selectedButton = null;

	private void bindViews(View contentView) {
		card = contentView.findViewById(R.id.confirm_card);

		recycler = contentView.findViewById(R.id.list_items);

		card.setOnClickListener(v -> onConfirmClick(v));

		contentView.findViewById(R.id.add_landmark_card).setOnClickListener(v -> onCancelClick(v));

		contentView.findViewById(R.id.cross_icon).setOnClickListener(v -> onCloseClick(v));

		updateConfirmState();
	}

	private void reloadItems(String from) {
		Logger.log("fatal", "changeContent : " + from);
		// The list is refilled in place so the adapter keeps the same list. selectedIndex is not
		// reset, so it still refers to a position in the new contents.
		items.clear();
		items.addAll(AppUtils.getActiveListings());
		adapter.notifyDataSetChanged();
	}





	private void onConfirmClick(View v) {

		// Reports only when both a listener and a selection exist.
		if (listener != null && selectedIndex >= 0) {
			listener.onSelect(items.get(selectedIndex));
		}
	}

	private void onCancelClick(View v) {

		if (listener != null) {
			listener.onCancel();
		}
	}

	private void onCloseClick(View v) {

		if (listener != null) {
			listener.onCancel();
		}
	}

	private void updateConfirmState() {

		// Disabling the card as well as greying it stops onConfirmClick from firing while nothing
		// is chosen.
		if (selectedIndex != -1) {
			card.setCardBackgroundColor(enabledColor);
			card.setEnabled(true);
		} else {
			card.setCardBackgroundColor(disabledColor);
			card.setEnabled(false);
		}

	}

	private class ItemAdapter extends RecyclerView.Adapter<ItemAdapter.ItemHolder> {

		@Override
		public int getItemCount() {
			return items.size();
		}

		@Override
		public void onBindViewHolder(ItemHolder holder, int position) {
			ShopInfo info = items.get(position);
			holder.titleView.setText(info.getFullLocation().trim());

			// A recycled row may carry the old listener and checked state, so both are reset here.
			holder.radioButton.setOnCheckedChangeListener(null);
			holder.radioButton.setChecked(position == selectedIndex);
			if (position == selectedIndex) {
				selectedButton = holder.radioButton;
			} else if (selectedButton == holder.radioButton) {
				selectedButton = null;
			}

			// Tapping anywhere on the row toggles the button, which runs the checked-change
			// listener set below.
			holder.container.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {

					Logger.log("SmartReplyTranslucentActivity", "item clicked");
					holder.radioButton.toggle();
				}
			});

			holder.radioButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton compoundButton, boolean b) {

					Logger.log("SmartReplyTranslucentActivity", "Check changed");

					// Unchecking the old button runs that button's own listener first, but this
					// listener assigns last. Example: row 0 is selected and row 2 is tapped. Row
					// 0's listener briefly sets selectedIndex to 0, then this one sets it to 2.
					if (selectedButton != null) {
						selectedButton.setChecked(false);
					}

					selectedIndex = position;
					selectedButton = (com.i2e1.taltenia.widget.CustomFontRadioButton) compoundButton;
					updateConfirmState();
				}
			});

		}

		@Override
		public ItemHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.location_item_layout, parent, false);
			return new ItemHolder(itemView);
		}

		public class ItemHolder extends RecyclerView.ViewHolder {

			private final View container;
			private final com.i2e1.taltenia.widget.CustomFontRadioButton radioButton;
			private final TextView titleView;

			public ItemHolder(View itemView) {
				super(itemView);

				container = itemView.findViewById(R.id.item_container);
				radioButton = itemView.findViewById(R.id.check);

				titleView = itemView.findViewById(R.id.title);
			}
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.add_landmark_layout, container, false);
	}

	@Override
	public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		bindViews(view);

		adapter = new ItemAdapter();

		LinearLayoutManager manager = new LinearLayoutManager(getContext(), RecyclerView.VERTICAL, false);

		recycler.setLayoutManager(manager);
		recycler.setAdapter(adapter);

		reloadItems("onCreate");
	}



	public interface SelectionListener {
		void onSelect(ShopInfo shop);

		void onCancel();
	}

	/**
	 * Without a listener, confirm, cancel and close taps do nothing.
	 */
	public void setListener(SelectionListener listener) {
		this.listener = listener;
	}
}
