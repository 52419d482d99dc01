/*
 * Shows a list of printable assets for one linq, fetched from the server, and hands a tapped
 * asset's downloaded PDF to DownloadFileTransparentActivity for saving. onCreate reads display
 * extras and the linq id, subscribes to the view model's download progress and calls loadAssets.
 * On a status of 0, loadAssets builds the list through showAssets and buildItems. A tap on an
 * asset title downloads its URL into the cache and stores the asset name and cache file in
 * currentAssetType and currentFile. onDownloadResult reads these when progress reports 1, starts
 * the saving activity and clears them; load errors replace the list with a retry view that calls
 * loadAssets again.
 */
package com.i2e1.taltenia.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.URLUtil;

import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.util.Pair;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.i2e1.taltenia.R;
import com.taltenia.application.AppController;
import com.i2e1.taltenia.model.DownloadItem;
import com.i2e1.taltenia.share.Analytics;
import com.i2e1.taltenia.share.AppUtils;
import com.i2e1.taltenia.share.Logger;
import com.i2e1.taltenia.viewmodel.AnswersViewModel;
import com.i2e1.taltenia.viewmodel.EventLoggerViewModel;
import com.i2e1.taltenia.widget.CustomFontTextView;
import com.i2e1.taltenia.widget.CustomImageViewWithOverlayText;
import com.i2e1.taltenia.widget.CustomProgressBarView;

import api.ApiCallback.ResultListener;
import api.request.GeneratePdfAssetsRequest;
import account.BaseResponse;
import account.LinksResponse;
import account.ResponseParser;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

public class DownloadFreeAssetsActivity extends BaseActivity {
    /**
     * name, number and brand are drawn on each asset image; each stays "" unless the intent
     * supplies a non-empty value.
     */
    private String name = "";
    private String number = "";
    private String brand = "";

    private AnswersViewModel assetsViewModel;
    private EventLoggerViewModel analyticsViewModel;

    private RecyclerView recyclerView;
    private CustomProgressBarView progressView;
    /**
     * Sent with the asset request; it is -1 when the extra is present without an int value and 0
     * when the extra is absent.
     */
    private int linqId;

    private AssetAdapter adapter;

    /**
     * Attached to the retry view on load errors; it repeats the whole fetch.
     */
    private View.OnClickListener retryListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            loadAssets();
        }
    };

    /**
     * The int values are the adapter's view types and must match the case labels 0 and 1 in
     * onCreateViewHolder and onBindViewHolder.
     */
    private enum ItemType {
        HEADER_FOOTER(0),
        ASSET(1);

        private int value;

        ItemType(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    /**
     * iconRes is -1 for header and footer rows, whose holder never reads it.
     */
    private class AssetItem {
        private String title;
        private ItemType type;
        private String url;
        private int iconRes;

        AssetItem(String url, String title, int iconRes, ItemType type) {
            this.title = title;
            this.type = type;
            this.url = url;
            this.iconRes = iconRes;
        }
    }

    public class AssetAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        private ArrayList<AssetItem> items;
        /**
         * Lines up with items by index and gives each position the asset name used for the cache
         * and saved file names.
         */
        private ArrayList<String> titleList;

        public AssetAdapter(Context context, ArrayList<AssetItem> items, ArrayList<String> titleList) {
            this.items = items;
            this.titleList = titleList;
        }

        @Override
        public int getItemCount() {
            return items != null ? items.size() : 0;
        }

        @Override
        public int getItemViewType(int position) {
            // Assumes items is non-null whenever getItemCount is positive.
            return items.get(position).type.getValue();
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            Logger.log("BIND", "" + position + getItemViewType(position));
            int viewtype = getItemViewType(position);
            switch (viewtype) {
                case 0:
                    ((HeaderFooterViewHolder) holder).bind(items.get(position));
                    break;
                case 1:
                    ((AssetViewHolder) holder).bind(items.get(position), position);
                    break;
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int type) {
            View view = null;
            switch (type) {
                case 0:
                    view = LayoutInflater.from(parent.getContext())
                            .inflate(R.layout.layout_header_footer_asset, parent, false);
                    return new HeaderFooterViewHolder(view);
                case 1:
                    view = LayoutInflater.from(parent.getContext())
                            .inflate(R.layout.layout_list_item_asset, parent, false);
                    return new AssetViewHolder(view);
                // Unknown view types fall back to the header and footer layout.
                default:
                    view = LayoutInflater.from(parent.getContext())
                            .inflate(R.layout.layout_header_footer_asset, parent, false);
                    return new HeaderFooterViewHolder(view);
            }
        }

        protected class AssetViewHolder extends RecyclerView.ViewHolder {
            private CustomImageViewWithOverlayText assetImage;
            private CustomFontTextView assetTitle;

            public AssetViewHolder(View view) {
                super(view);
                assetImage = (CustomImageViewWithOverlayText) view.findViewById(R.id.assetImage);
                assetTitle = (CustomFontTextView) view.findViewById(R.id.asset_title);
            }

            /**
             * URLUtil.isNetworkUrl accepts only http and https, so assets without a link do
             * nothing. Example: position 2 has title "Tent Card", so the PDF goes to cache file
             * "assets_Tent Card" and is later saved as "Tent Card" plus a timestamp and ".pdf".
             * The fields are set before downloadFile so onDownloadResult can find the file; a
             * second tap before completion replaces them.
             */
            private void onAssetClicked(AssetItem item, int position, View v) {
                // only network urls can be downloaded into the cache
                if (!TextUtils.isEmpty(item.url) && URLUtil.isNetworkUrl(item.url)) {
                    String title = titleList.get(position);
                    File to_file = new File(AppController.getInstance().getCacheDir(), "assets_" + title);
                    currentAssetType = title;
                    currentFile = to_file;
                    assetsViewModel.downloadFile(item.url, to_file);
                }
            }

            /**
             * The listener is set again on every bind because holders are reused for other
             * positions; only the title reacts to taps.
             */
            public void bind(AssetItem item, int position) {
                assetImage.applyLayout(ResourcesCompat.getDrawable(getResources(),
                        item.iconRes, null), position, name, brand, number, AppUtils.getScreenWidth(),
                        18, "lato_bold", 14);
                assetTitle.setText(item.title);
                assetTitle.setOnClickListener(v -> onAssetClicked(item, position, v));
            }
        }

        /**
         * Serves both the first and the last row, which share one layout.
         */
        protected class HeaderFooterViewHolder extends RecyclerView.ViewHolder {

            private CardView buyPrintsCard;
            private CardView footerCard;

            public HeaderFooterViewHolder(View view) {
                super(view);
                buyPrintsCard = (CardView) view.findViewById(R.id.buy_prints_card);
                footerCard = (CardView) view.findViewById(R.id.footer_card);
            }

            /**
             * Opens SubscriptionActivity with type and origin both set to "buy_prints".
             */
            private void openSubscription(View v) {
                Intent intent = new Intent(DownloadFreeAssetsActivity.this, SubscriptionActivity.class);
                intent.putExtra("type", "buy_prints");
                intent.putExtra("EXTRA_ORIGIN", "buy_prints");
                startActivity(intent);
            }

            public void bind(AssetItem item) {
                footerCard.setOnClickListener(v -> {

                });
                buyPrintsCard.setOnClickListener(v -> openSubscription(v));
            }
        }
    }

    /**
     * Produces six rows: a header, four assets in fixed order, and a footer. Each add also appends
     * to titles, so the entry at index i names row i: 1 is "Business Card", 2 "Tent Card", 3 "A5
     * Sticker", 4 "QR Sticker", and 0 and 5 are empty.
     */
    private ArrayList<AssetItem> buildItems(LinksResponse response) {
        ArrayList<AssetItem> items = new ArrayList<>();
        items.add(0, new AssetItem("", "",
                -1, ItemType.HEADER_FOOTER));
        titles.add("");
        items.add(1, new AssetItem(response.menuUrl, getString(R.string.asset_menu),
                R.drawable.ic_b_c_icon, ItemType.ASSET));
        titles.add("Business Card");
        items.add(2, new AssetItem(response.offerUrl, getString(R.string.asset_offer),
                R.drawable.ic_table_frame, ItemType.ASSET));
        titles.add("Tent Card");
        items.add(3, new AssetItem(response.catalogueUrl, getString(R.string.asset_catalogue),
                R.drawable.ic_stricker_icon, ItemType.ASSET));
        titles.add("A5 Sticker");
        items.add(4, new AssetItem(response.paymentUrl, getString(R.string.asset_payment),
                R.drawable.ic_barcode, ItemType.ASSET));
        titles.add("QR Sticker");
        items.add(5, new AssetItem("", "",
                -1, ItemType.HEADER_FOOTER));
        titles.add("");
        return items;
    }

    /**
     * Hides the list while loading; every outcome ends with either the list shown or the retry
     * view.
     */
    private void loadAssets() {
        progressView.showLoading(getString(R.string.fetching_assets));
        recyclerView.setVisibility(View.GONE);
        GeneratePdfAssetsRequest request = new GeneratePdfAssetsRequest(linqId);
        AppController.getApiClient().generatePdfAssets(request, new ResultListener() {
            @Override
            public void onSuccess(String response) {
                // The parser is told which response kind to build, and on status 0 the result is
                // cast to LinksResponse, so the parser must return that type for this key.
                BaseResponse baseResponse = ResponseParser.parse("GeneratePdfAssetsParam", response);

                // The list is shown before the status check and hidden again in the error branch.
                progressView.hideMessage();
                recyclerView.setVisibility(View.VISIBLE);
                //now check if it is ok or have error response from the server
                if (baseResponse.status == 0) {
                    // it is okay
                    Logger.log("fatal", "success : " + response);
                    showAssets((LinksResponse) baseResponse);
                } else {
                    // Error in response
                    progressView.showRetry(getString(R.string.loading_assets_error), retryListener);
                    recyclerView.setVisibility(View.GONE);
                    Logger.log("fatal", "error : " + response);

                }
            }

            // A network or server failure leads to the same retry view as an error status.
            @Override
            public void onError(BaseResponse error) {
                // show the error view with retry enabled and
                // when clicked just call this method again
                // to reload the assets
                progressView.showRetry(getString(R.string.loading_assets_error), retryListener);
                recyclerView.setVisibility(View.GONE);
                Logger.log("fatal", "error : " + error);
            }
        });
    }

    /**
     * Only a first value of 1 is acted on; every other progress value is ignored, and so is a
     * result with no currentFile set by a tap.
     */
    private void onDownloadResult(Pair<Integer, Integer> progressPair) {
        Logger.logFatal("progressPair : " + progressPair);
        if (progressPair.first != null && progressPair.first.equals(1) && currentFile != null) {
            // Only filePath is set, not url, so the saving activity copies the cached file instead
            // of downloading it.
            Intent ourIntent = new Intent(this, DownloadFileTransparentActivity.class);
            DownloadItem downloadItem = new DownloadItem();
            downloadItem.filePath = currentFile.getAbsolutePath();
            downloadItem.title = currentAssetType;
            downloadItem.description = "Downloading " + currentAssetType;
            downloadItem.fileName = currentAssetType + AppUtils.getCurrentTimestamp() + ".pdf";
            downloadItem.mimeType = "application/pdf";
            ArrayList<DownloadItem> downloadItemArrayList = new ArrayList<>();
            downloadItemArrayList.add(downloadItem);
            ourIntent.putExtra("EXTRA_DOWNLOAD_ITEM_LIST", downloadItemArrayList);
            ourIntent.putExtra("EXTRA_ORIGIN", "LinqAssets");
            startActivity(ourIntent);
            // Zero animations keep the handoff to the saving activity from showing a transition.
            overridePendingTransition(0, 0);
            HashMap<String, String> properties = new HashMap<>();
            properties.put("asset_type", TextUtils.isEmpty(currentAssetType) ? "" : currentAssetType);
            properties.put("active", "none");
            properties.put("status", "download");
            // Records the download under event "view_assets" with origin "LinqAssets".
            analyticsViewModel.logEventIfValid("view_assets", "LinqAssets", properties);
            // Clearing these turns a repeated value of 1, which LiveData delivers again when the
            // observer becomes active, into a no-op instead of a second save.
            currentAssetType = "";
            currentFile = null;
        }
    }

    private void setupToolbar() {
        //initializing the toolbar and setting its title
        Toolbar toolbar = (Toolbar) findViewById(R.id.my_toolbar);
        setSupportActionBar(toolbar);
        // getSupportActionBar is non-null once setSupportActionBar has run.
        getSupportActionBar().setTitle(R.string.title_activity_download_assets);

        //the back key will be visible in the activity
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    /**
     * Must run after setContentView because it looks up views; it also starts the first load.
     */
    private void initViews() {
        setupToolbar();
        progressView = (CustomProgressBarView) findViewById(R.id.progressView);
        progressView.setAnalyticsOrigin("LinqAssets");
        recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        progressView.setVisibility(View.VISIBLE);
        recyclerView.setVisibility(View.GONE);
        loadAssets();
    }

    /**
     * Each successful load replaces the adapter and the layout manager.
     */
    private void showAssets(LinksResponse response) {
        ArrayList<AssetItem> items = buildItems(response);
        adapter = new AssetAdapter(this, items, titles);
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(mLayoutManager);
        recyclerView.setAdapter(adapter);
    }

    /**
     * Shared by buildItems, which fills it, and the adapter, which reads it by position.
     */
    private ArrayList<String> titles = new ArrayList<>();
    /**
     * Hold the pending download between the tap and the progress callback; "" and null mean
     * nothing is pending.
     */
    private String currentAssetType = "";
    private File currentFile = null;
    /**
     * Kept as a field so a single observer instance is registered for the activity's lifetime.
     */
    private Observer<Pair<Integer, Integer>> downloadObserver =
            progressPair -> onDownloadResult(progressPair);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_download_free_assets);
        assetsViewModel = new ViewModelProvider(this)
                .get(AnswersViewModel.class);
        analyticsViewModel = new ViewModelProvider(this)
                .get(EventLoggerViewModel.class);
        // Each string extra replaces its default only when it is present and non-empty.
        if (getIntent() != null) {
            if (getIntent().hasExtra("EXTRA_TITLE")
                    && !TextUtils.isEmpty(getIntent().getStringExtra("EXTRA_TITLE"))) {
                getIntent().getStringExtra("EXTRA_TITLE");
            }
            if (getIntent().hasExtra("EXTRA_NAME")
                    && !TextUtils.isEmpty(getIntent().getStringExtra("EXTRA_NAME"))) {
                name = getIntent().getStringExtra("EXTRA_NAME");
            }
            if (getIntent().hasExtra("EXTRA_NUMBER")
                    && !TextUtils.isEmpty(getIntent().getStringExtra("EXTRA_NUMBER"))) {
                number = getIntent().getStringExtra("EXTRA_NUMBER");
            }
            if (getIntent().hasExtra("EXTRA_BRAND")
                    && !TextUtils.isEmpty(getIntent().getStringExtra("EXTRA_BRAND"))) {
                brand = getIntent().getStringExtra("EXTRA_BRAND");
            }
            if (getIntent().hasExtra("EXTRA_LINQ_ID")) {
                linqId = getIntent().getIntExtra("EXTRA_LINQ_ID", -1);
            }
        }
        Analytics.getInstance(AppController.getInstance()).trackScreen(this, "Download Assets");
        // Observing with this activity as owner ties delivery to its lifecycle.
        assetsViewModel.getDownloadProgress()
                .observe(this, downloadObserver);
        initViews();
    }

    /**
     * Called when the user clicks on the back arrow in toolbar
     *
     * @param item which is the view that is clicked of the toolbar
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar up arrow closes the screen; other items go to the superclass.
        switch (item.getItemId()) {
            case android.R.id.home:
                //finish activity on back arrow button clicking
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
