/*
 * Shows a three-column grid of asset images fetched for a linq id, lets the user pick some, and
 * hands back content URIs for the picked images. Once the view exists, the views are set up and
 * the asset request is sent. A successful parse fills the items list that the adapter shares,
 * while a failure shows the empty text and reports through the listener. Each bound cell loads its
 * image as a bitmap, writes it as a JPEG in the cache directory and records its FileProvider URI
 * under the cell's adapter position. Selections use the same adapter-position keys, so the submit
 * click maps them straight to URIs.
 */
package com.taltenia.fragments;

import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.core.content.FileProvider;
import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.request.transition.Transition;
import com.i2e1.taltenia.R;
import com.taltenia.application.AppController;
import com.i2e1.taltenia.share.Logger;
import com.i2e1.taltenia.share.AppUtils;
import com.i2e1.taltenia.model.Asset;
import com.i2e1.taltenia.widget.CustomFontTextView;

import api.ApiCallback;
import api.request.LinqAssetsRequest;
import account.AttributeListResponse;
import account.BaseResponse;
import account.ResponseParser;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

public class SuggestionFragment extends BaseFragment implements View.OnClickListener {


    private SuggestionAdapter adapter;
    private ArrayList<Asset> items = new ArrayList<>();
    private ProgressDialog progressDialog;
    /**
     * Stays -1 unless EXTRA_LINQ_ID is passed; it is sent as is in the assets request.
     */
    private int linqId = -1;
    private RecyclerView recyclerView;
    private CustomFontTextView emptyText;
    private SelectionListener listener;
    private int selectedColor;
    private int unselectedColor;
    private AttributeListResponse response;
    /**
     * Adapter positions of the checked cells. The header sits at 0, so values start at 1, and they
     * are the same keys used in uris.
     */
    private HashSet<Integer> selectedPositions = new HashSet<>();
    /**
     * Horizontal gap in pixels, 8dp for the screen density, applied to edge-aligned cells in
     * onBindViewHolder.
     */
    private int margin;
    /**
     * Content URI of each saved cover, keyed by the adapter position passed to loadCover; an entry
     * exists only after saveCoverBitmap has run for that position.
     */
    private HashMap<Integer, Uri> uris = new HashMap<>();
    private String origin;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(false);
        // The accent colour marks the submit card once something is selected and tints the cell
        // spinners; tabFont is the card's idle colour.
        selectedColor = AppUtils.getCompatColor(getActivity(), R.color.colorAccent);
        unselectedColor = AppUtils.getCompatColor(getActivity(), R.color.tabFont);

        if (getArguments() != null) {
            linqId = getArguments().getInt("EXTRA_LINQ_ID", -1);
        }
        // Origin falls back to Catalogue when the argument is absent or empty.
        if (getArguments() != null && getArguments().containsKey("EXTRA_ORIGIN")) {
            origin = getArguments().getString("EXTRA_ORIGIN");
        }
        if (TextUtils.isEmpty(origin)) {
            origin = "Catalogue";
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.layout_suggestion, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        margin = AppUtils.dpToPx(8.0F, getActivity());

        // The views must exist before fetchAssets, since its callbacks touch emptyText and the
        // adapter.
        setupViews(view);
        fetchAssets();
    }

    private void fetchAssets() {
        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setMessage(getString(R.string.msg_please_wait));
        // Being cancelable lets the user dismiss the dialog with back while the request keeps
        // running, which is why the callbacks check isShowing before dismissing.
        progressDialog.setCancelable(true);
        if (progressDialog != null) {
            progressDialog.show();
        }

        LinqAssetsRequest assetsRequest = new LinqAssetsRequest(linqId);
        assetsRequest.subField2 = true;
        AppController.getApiClient().getAssets(assetsRequest, new ApiCallback.ResultListener() {
            @Override
            public void onSuccess(String result) {
                // The result is parsed under the name GetAssetsParam. Status 0 means success, and
                // the object is then treated as an AttributeListResponse.
                BaseResponse response = ResponseParser.parse("GetAssetsParam", result);
                if (response.status == 0) {
                    Logger.log("fatal", "success : " + result);
                    SuggestionFragment.this.response = (AttributeListResponse) response;
                    updateList();
                } else {
                    Logger.log("fatal", "error : " + result);
                    // On failure the grid stays empty, the empty text is shown and the listener
                    // receives the server message.
                    emptyText.setVisibility(View.VISIBLE);
                    if (listener != null) {
                        listener.onError(response.message);
                    }
                }

                // The dialog is dismissed only after the list update. Any exception from
                // dismissing is swallowed so it cannot escape the callback.
                try {
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                } catch (Exception ex) {
                    //suppress exception
                }

            }

            @Override
            public void onError(BaseResponse error) {
                Logger.log("fatal", "error : " + error);
                try {
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                } catch (Exception ex) {
                    //suppress exception
                }
                if (listener != null) {
                    listener.onError(error.message);
                }
                emptyText.setVisibility(View.VISIBLE);
            }
        });
    }

    private void setupViews(View view) {
        recyclerView = (RecyclerView) view.findViewById(R.id.list_assets);

        // Three spans per row. The lookup gives position 0 all three spans, so items fill rows of
        // three below the header.
        GridLayoutManager gridLayoutManager = new GridLayoutManager(getActivity(), 3);
        // The lookup reads the adapter field assigned a few lines below; spans are only asked for
        // during layout, after the adapter is set.
        gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // the header takes the whole row
                if (adapter.getItemViewType(position) == 0) {
                    return 3;
                }
                return 1;
            }
        });
        recyclerView.setLayoutManager(gridLayoutManager);

        // The adapter holds the fragment's own items list, so updateList only has to add to it and
        // notify.
        adapter = new SuggestionAdapter(items);
        recyclerView.setAdapter(adapter);

        emptyText = (CustomFontTextView) view.findViewById(R.id.empty_text);

        submitCard = (CardView) view.findViewById(R.id.card_submit);
        // Starts in the idle colour because nothing is selected yet.
        submitCard.setCardBackgroundColor(unselectedColor);
        submitCard.setOnClickListener(this);

        // Stays hidden until a response shows there is nothing to display.
        emptyText.setVisibility(View.GONE);
    }

    private void updateList() {
        // Returns early only when there is no response and the fragment is also not visible.
        if (response == null && !isVisible()) {
            return;
        }
        // Appends to the list the adapter shares. The header row appears once the list is
        // non-empty, because getItemCount then returns size plus one.
        items.addAll(response.attributes);

        adapter.notifyDataSetChanged();
        if (response.attributes.size() > 0) {
            emptyText.setVisibility(View.GONE);
        } else {
            emptyText.setVisibility(View.VISIBLE);
        }

    }

    /**
     * Assigned in setupViews. Its background switches between selectedColor and unselectedColor to
     * show whether anything is selected.
     */
    private CardView submitCard;

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.card_submit: {
                // With nothing selected, a toast is shown and the listener is not called.
                if (selectedPositions.size() == 0) {
                    AppUtils.showToast(getContext(), "Please select atleast one image");
                    return;
                }
                if (listener != null) {
                    ArrayList<Uri> uriList = new ArrayList<>();
                    // Iteration follows HashSet order, not the order of the taps. A position with
                    // no saved URI is skipped, so the list can be shorter than the selection.
                    for (int position : selectedPositions) {
                        Uri uri = uris.get(position);
                        if (uri != null) {
                            uriList.add(uri);
                        }
                    }
                    listener.onSelected(uriList);
                }
            }
            break;
        }
    }


    /**
     * Adapter position 0 is the header (view type 0); any position p above it shows items.get(p -
     * 1).
     */
    public class SuggestionAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private ArrayList<Asset> items;

        SuggestionAdapter(ArrayList<Asset> items) {
            this.items = items;
        }

        protected class ItemViewHolder extends RecyclerView.ViewHolder {
            private final ImageView cover;
            private final View contentView;
            private final ProgressBar progressBar;
            private final RelativeLayout retryLayout;
            private final CustomFontTextView retryText;
            private final ImageView checkIcon;
            private final TextView positionText;
            /**
             * Glide target of this holder's latest cover load; it is cleared before each new load
             * so the earlier request is cancelled.
             */
            private CustomTarget<Bitmap> coverTarget;

            public ItemViewHolder(View itemView) {
                super(itemView);
                contentView = itemView.findViewById(R.id.layout_content);
                View overlayView = itemView.findViewById(R.id.layout_overlay);

                cover = (ImageView) itemView.findViewById(R.id.imageView_cover);
                retryLayout = (RelativeLayout) itemView.findViewById(R.id.layout_retry);
                checkIcon = (ImageView) itemView.findViewById(R.id.checkIcon);
                checkIcon.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_check_circle, null));

                positionText = (TextView) itemView.findViewById(R.id.positionText);
                progressBar = (ProgressBar) itemView.findViewById(R.id.progress_bar);
                // mutate gives this bar its own drawable state, so the tint does not spread to
                // other views that share the same drawable resource.
                Drawable progressDrawable = progressBar.getIndeterminateDrawable().mutate();
                progressDrawable.setColorFilter(selectedColor, PorterDuff.Mode.SRC_IN);
                progressBar.setProgressDrawable(progressDrawable);

                retryLayout.setVisibility(View.GONE);
                retryText = (CustomFontTextView) itemView.findViewById(R.id.text_retry);
                retryText.setText("Try again");
                retryLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        retryLayout.setVisibility(View.GONE);
                        progressBar.setVisibility(View.VISIBLE);
                        // Subtracting one from the adapter position skips the header to find the
                        // asset; the position itself is passed on as the key for the saved URI.
                        loadCover(items.get(getAdapterPosition() - 1), ItemViewHolder.this, getAdapterPosition());
                    }
                });

                checkIcon.setVisibility(View.GONE);
                positionText.setVisibility(View.GONE);

                contentView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        toggleSelection();
                        // The card colour is rechecked after every tap, so it tracks whether any
                        // position is selected.
                        if (selectedPositions.size() > 0) {
                            submitCard.setCardBackgroundColor(selectedColor);
                        } else {
                            submitCard.setCardBackgroundColor(unselectedColor);
                        }
                    }
                });

            }

            public void toggleSelection() {
                // items still loading or failed to load can't be selected
                if (progressBar.getVisibility() == View.VISIBLE || retryLayout.getVisibility() == View.VISIBLE) {
                    return;
                }
                // The check icon's visibility is the cell's selection state, kept in step with
                // selectedPositions by adapter position.
                if (checkIcon.getVisibility() == View.GONE) {
                    checkIcon.setVisibility(View.VISIBLE);
                    selectedPositions.add(getAdapterPosition());
                } else {
                    checkIcon.setVisibility(View.GONE);
                    selectedPositions.remove(getAdapterPosition());
                }
            }
        }
        protected class HeaderViewHolder extends RecyclerView.ViewHolder {

            public HeaderViewHolder(View view) {
                super(view);
            }

        }

        @Override
        public int getItemCount() {
            // An empty list yields no rows at all rather than a lone header.
            return items.isEmpty() ? 0 : items.size() + 1;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            if (getItemViewType(position) == 1) {
                // align the item inside its cell according to its column
                int pos = position % 3;
                ItemViewHolder itemHolder = (ItemViewHolder) holder;
                RelativeLayout.LayoutParams param = (RelativeLayout.LayoutParams) itemHolder.contentView.getLayoutParams();
                // The remainder of position by 3 picks the layout: 0 pins the content to the end
                // with a right margin, 1 centres it with no margins, and 2 pins it to the start
                // with a left margin. For example, position 5 gives 2 and gets the left margin.
                // Each branch removes the other rules because holders are recycled across
                // positions.
                if (pos == 0) {
                    param.removeRule(RelativeLayout.CENTER_HORIZONTAL);
                    param.removeRule(RelativeLayout.ALIGN_PARENT_START);
                    param.addRule(RelativeLayout.ALIGN_PARENT_END);
                    param.rightMargin = margin;
                    param.leftMargin = 0;
                } else if (pos == 1) {
                    param.addRule(RelativeLayout.CENTER_HORIZONTAL);
                    param.removeRule(RelativeLayout.ALIGN_PARENT_START);
                    param.removeRule(RelativeLayout.ALIGN_PARENT_END);
                    param.rightMargin = 0;
                    param.leftMargin = 0;
                } else {
                    param.removeRule(RelativeLayout.CENTER_HORIZONTAL);
                    param.addRule(RelativeLayout.ALIGN_PARENT_START);
                    param.removeRule(RelativeLayout.ALIGN_PARENT_END);
                    param.rightMargin = 0;
                    param.leftMargin = margin;
                }
                itemHolder.contentView.setLayoutParams(param);

                Logger.log("fatal", "onBindViewHolder : " + position);
                // Minus one skips the header row.
                Asset asset = items.get(position - 1);
                itemHolder.positionText.setText("" + (position + 1));
                // The check state is restored from selectedPositions, since a recycled holder may
                // have shown another position before.
                itemHolder.checkIcon.setVisibility(selectedPositions.contains(position) ? View.VISIBLE : View.GONE);
                itemHolder.retryLayout.setVisibility(View.GONE);
                // With a URL, the spinner shows until loadCover's listener hides it. Without one,
                // any earlier load on this holder is cleared and the placeholder is shown.
                if (asset.url != null) {
                    itemHolder.progressBar.setVisibility(View.VISIBLE);
                    loadCover(asset, itemHolder, position);
                } else {
                    if (itemHolder.coverTarget != null) {
                        Glide.with(getActivity()).clear(itemHolder.coverTarget);
                    }
                    itemHolder.cover.setImageResource(R.drawable.placeholder_product1);
                }


            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            RecyclerView.ViewHolder holder = null;
            Logger.log("fatal", "onCreateViewHolder");
            if (viewType == 0) {
                View itemView = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.view_item_suggestion_header, parent, false);
                holder = new HeaderViewHolder(itemView);
            } else {
                View itemView = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.view_item_suggestion, parent, false);
                holder = new ItemViewHolder(itemView);
            }
            return holder;
        }

        @Override
        public int getItemViewType(int position) {
            // Only position 0 is the header; every other position is an item.
            if (position == 0) {
                return 0;
            }
            return 1;
        }
    }

    /**
     * Starts a bitmap load for one cell. Every view update happens in the listener, which returns
     * true from both callbacks so Glide does not hand the result to the CustomTarget, whose
     * methods only log. The position argument is the adapter position and becomes the key of the
     * saved URI.
     */
    private void loadCover(Asset asset, final SuggestionAdapter.ItemViewHolder holder, final int position) {
        if (holder.coverTarget != null) {
            Glide.with(getActivity()).clear(holder.coverTarget);
        }
        RequestBuilder<Bitmap> requestBuilder = Glide.with(getActivity()).asBitmap();
        requestBuilder.load(asset.url);
        requestBuilder.listener(new RequestListener<Bitmap>() {
            @Override
            public boolean onLoadFailed(GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource) {
                // On failure, the spinner gives way to the retry layout. The check icon is hidden,
                // and the visible retry layout blocks selection in toggleSelection.
                holder.progressBar.setVisibility(View.GONE);
                holder.retryLayout.setVisibility(View.VISIBLE);
                holder.checkIcon.setVisibility(View.GONE);
                Logger.log("fatal", "onLoadFailed cover");
                return true;
            }

            @Override
            public boolean onResourceReady(Bitmap resource, Object model, Target<Bitmap> target, DataSource dataSource, boolean
                    isFirstResource) {
                Logger.log("fatal", "onResourceReady cover listener");
                // The cover is shown only after saveCoverBitmap succeeds, and it records the URI,
                // so any selectable cover has an entry in uris for its position.
                boolean success = saveCoverBitmap(resource, position);
                if (success) {
                    holder.cover.setImageBitmap(resource);
                    holder.progressBar.setVisibility(View.GONE);
                    holder.retryLayout.setVisibility(View.GONE);
                    holder.checkIcon.setVisibility(selectedPositions.contains(position) ? View.VISIBLE : View.GONE);
                } else {
                    holder.progressBar.setVisibility(View.GONE);
                    holder.retryLayout.setVisibility(View.VISIBLE);
                    holder.checkIcon.setVisibility(View.GONE);
                }
                return true;
            }
        });

        // The returned target is kept on the holder so the next loadCover or bind can clear it.
        holder.coverTarget = requestBuilder.into(new CustomTarget<Bitmap>() {

            @Override
            public void onLoadCleared(Drawable placeholder) {
                Logger.log("fatal", "onLoadCleared cover");
            }

            @Override
            public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
                Logger.log("fatal", "onResourceReady cover");
            }
        });
    }

    /**
     * Compresses the bitmap to JPEG at quality 90 and writes it to <position>_suggestion.jpg in
     * the cache directory, so a later load for the same position overwrites the file. The URI is
     * stored before the write. The method returns true for any non-null bitmap and false only for
     * null.
     */
    private boolean saveCoverBitmap(Bitmap resource, int position) {
        if (resource != null) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            resource.compress(Bitmap.CompressFormat.JPEG, 90, bytes);

            File coverFile = new File(AppController.getAppContext().getCacheDir().getPath() + File.separator + position + "_suggestion.jpg");
            // The authority string must match a FileProvider declared for the app; getUriForFile
            // throws if the file's directory is not among that provider's configured paths.
            Uri coverUri = FileProvider.getUriForFile(AppController.getAppContext(), "com.i2e1.taltenia", coverFile);

            uris.put(position, coverUri);
            try {
                FileOutputStream fileOutputStream = new FileOutputStream(coverFile);
                fileOutputStream.write(bytes.toByteArray());
                fileOutputStream.flush();
                fileOutputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            return true;
        }
        return false;
    }

    /**
     * Callers can set this at any time; each callback checks for null and skips reporting when no
     * listener is set.
     */
    public void setListener(SelectionListener listener) {
        this.listener = listener;
    }

    /**
     * onSelected receives the URIs of the chosen covers from the submit click; onError receives
     * the server message when the asset request fails.
     */
    public interface SelectionListener {

        void onSelected(ArrayList<Uri> selectedUris);

        void onError(String message);
    }
}
