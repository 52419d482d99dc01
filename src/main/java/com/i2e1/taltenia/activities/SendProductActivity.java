/*
 * Lets the user pick up to 11 products from a shop's catalogue and share either that selection or
 * the whole catalogue through a share bottom sheet. Data flows through chained LiveData: the
 * listing gives a shop id, that id triggers a product fetch, and the fetched list goes to the sort
 * view model. The sort view model's filtered output fills the product list, and search text and
 * sort menu choices feed back into the same sort view model. Selection state is the featured flag
 * on each Product plus the shared selectedProducts list, which both adapters and the share step
 * read. Strings come from a localized context that the language toggle can swap at runtime.
 */
package com.i2e1.taltenia.activities;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.i2e1.taltenia.R;
import com.taltenia.application.AppController;
import com.i2e1.taltenia.data.SortOrder;
import com.taltenia.fragments.ShareBottomSheetFragment;
import com.i2e1.taltenia.model.ChatHeadData;
import com.i2e1.taltenia.model.LanguageSetting;
import com.i2e1.taltenia.cards.model.ActionType;
import com.i2e1.taltenia.listing.Product;
import com.i2e1.taltenia.listing.Shop;
import com.i2e1.taltenia.share.AppUtils;
import com.i2e1.taltenia.share.Callback;
import com.i2e1.taltenia.share.LocaleHelper;
import com.i2e1.taltenia.viewmodel.ListingViewModel;
import com.i2e1.taltenia.viewmodel.ProductActionViewModel;
import com.i2e1.taltenia.viewmodel.ProductSortViewModel;

import java.util.ArrayList;

/**
 * Observers are registered in onCreate after the views are bound, so the adapters they write to
 * already exist when data arrives.
 */
public class SendProductActivity extends BaseActivity {

    private TextView shareLabel;
    private TextView titleText;
    private TextView sendButtonText;
    private TextView cancelButtonText;
    private View backButton;
    private View shareButton;
    private View editButton;
    private SearchView searchView;
    private RelativeLayout searchContainer;
    private View searchButton;
    private View sortButton;
    private View clearSearchButton;
    private TextView selectedCountText;
    private View sendButton;
    private View selectedContainer;
    private RecyclerView selectedList;
    private RecyclerView productList;
    private View catalogueShareButton;
    /**
     * Options passed to the share sheet. They may come from the launching intent, and when absent
     * the first share creates them.
     */
    private ChatHeadData shareOptions;
    /**
     * Package name found for the business messaging app. The share methods call contains on it, so
     * it must be set before either share button is tapped.
     */
    private String shareTarget;
    private ListingViewModel catalogueViewModel;
    private ProductActionViewModel productViewModel;
    private ProductSortViewModel sortViewModel;
    private ProductListAdapter productListAdapter;
    private SelectedProductAdapter selectedAdapter;
    /**
     * Holds a language code, not a link: onCreate loads it from preferences and onShareClicked
     * toggles it before the locale is re-applied.
     */
    private String catalogueLink = "";
    /**
     * Products the user has ticked, in tap order. The product list adapter adds and removes
     * entries through SelectedProductAdapter.updateSelection, and the share sheet gets this same
     * list.
     */
    private ArrayList<Product> selectedProducts = new ArrayList<>();
    /**
     * Localized context returned by LocaleHelper. Every user-visible string outside
     * ProductListAdapter is read through it so that a language toggle takes effect.
     */
    private Context context;

    private void bindViews() {
        shareLabel = findViewById(R.id.share_label);
        titleText = findViewById(R.id.header_text);
        sendButtonText = findViewById(R.id.send_text);
        cancelButtonText = findViewById(R.id.cancel_text);
        backButton = findViewById(R.id.back_btn);
        shareButton = findViewById(R.id.action_share_button);
        editButton = findViewById(R.id.action_edit_button);
        searchButton = findViewById(R.id.action_search_button);
        sortButton = findViewById(R.id.action_sort_button);
        searchContainer = findViewById(R.id.search_Layout);
        searchView = findViewById(R.id.search_view);
        clearSearchButton = findViewById(R.id.clearSearch);
        TextView headerHint = findViewById(R.id.header_hint);
        selectedCountText = findViewById(R.id.selected_product_count);
        TextView footerHint = findViewById(R.id.footer_hint);
        sendButton = findViewById(R.id.send_button);
        selectedContainer = findViewById(R.id.selected_container);
        catalogueShareButton = findViewById(R.id.action_floating_share);
        
        selectedList = findViewById(R.id.selected_list);
        // The vertical list shows the full product catalogue through ProductListAdapter. The
        // horizontal list below shows thumbnails of the current selection.
        LinearLayoutManager selectedLayoutManager = new LinearLayoutManager(getApplicationContext(), LinearLayoutManager.VERTICAL, false);
        selectedList.setLayoutManager(selectedLayoutManager);
        selectedList.setAdapter(productListAdapter = new ProductListAdapter(this));

        productList = findViewById(R.id.list_product);
        LinearLayoutManager productLayoutManager = new LinearLayoutManager(getApplicationContext(), LinearLayoutManager.HORIZONTAL, false);
        productList.setLayoutManager(productLayoutManager);
        productList.setAdapter(selectedAdapter = new SelectedProductAdapter());

        searchButton.setOnClickListener(this::onSearchClicked);
        sortButton.setOnClickListener(this::onSortClicked);
        shareButton.setOnClickListener(this::onShareClicked);
        backButton.setOnClickListener(this::onBackClicked);
        // Without the maximum width, an expanded SearchView would not stretch across the search
        // bar.
        searchView.setMaxWidth(Integer.MAX_VALUE);
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextChange(String query) {

                // The query is lower-cased before it is stored, so filtering in the sort view
                // model gets a case-normalized string.
                sortViewModel.setSearchQuery(query.toLowerCase());
                if (query.length() > 0) {
                    clearSearchButton.setVisibility(View.VISIBLE);
                } else {
                    clearSearchButton.setVisibility(View.GONE);
                }
                // Each keystroke re-runs the sort with DEFAULT, so typing resets any order picked
                // from the sort menu.
                sortViewModel.sortProducts(SortOrder.DEFAULT);
                
                // Returning false leaves the SearchView's default handling of the change in place.
                return false;
            }

            @Override
            public boolean onQueryTextSubmit(String query) {
                return false;
            }
        });
        clearSearchButton.setOnClickListener(this::onClearSearchClicked);
        catalogueShareButton.setOnClickListener(this::onCatalogueShareClicked);
        sendButton.setOnClickListener(this::onSendClicked);
        editButton.setOnClickListener(this::onEditClicked);
    }

    private void clearSelection() {
        productListAdapter.deselectAll();
        selectedProducts.clear();
        // This runs after the list is cleared, so the count label shows zero.
        selectedCountText.setText(context.getString(R.string.product_selection_count, selectedProducts.size()));
        selectedContainer.setVisibility(View.GONE);
        selectedAdapter.notifyDataSetChanged();
    }

    private void onSearchClicked(View view) {
        toggleSearchPanel();
    }

    private void onSortClicked(View view) {
        int[] location = new int[2];
        sortButton.getLocationOnScreen(location);
        // The sort menu's container is placed one button height above the sort button's on-screen
        // top. For example, a button at y=300 that is 48 px tall gives a top margin of 252.
        showSortMenu(location[1] - sortButton.getMeasuredHeight());
    }

    private void onShareClicked(View view) {

        // Flips the stored language code and rebuilds the localized context, then updateTexts
        // redraws the header and button labels in the new language.
        catalogueLink = AppUtils.toggleLanguage(catalogueLink);
        LanguageSetting setting = new LanguageSetting();
        setting.languageCode = catalogueLink;
        context = LocaleHelper.applyLocale(this, setting);
        updateTexts();
    }

    private void onBackClicked(View view) {
        onBackPressed();
    }

    private void onClearSearchClicked(View view) {
        // Passing false sets the text without submitting it. The explicit DEFAULT sort then
        // refreshes the list, and the toggle hides the panel that is showing.
        searchView.setQuery("", false);
        sortViewModel.sortProducts(SortOrder.DEFAULT);
        toggleSearchPanel();
    }

    private void onCatalogueShareClicked(View view) {

        if (shareOptions == null) {
            shareOptions = new ChatHeadData();
        }
        shareOptions.message = "catalogue";
        // Once dismissible is true it stays true. Otherwise the sheet is dismissible only when the
        // business app's package name does not contain "com.whatsapp".
        shareOptions.dismissible = shareOptions.dismissible || !shareTarget.contains("com.whatsapp");
        shareOptions.chatHeadName = "Catalogue";
        shareOptions.subtitle = "Catalogue";
        ShareBottomSheetFragment dialogFragment = new ShareBottomSheetFragment(shareOptions);

        // Product arguments are attached only when the catalogue has loaded. An empty list leaves
        // the sheet with just the share options.
        if (productListAdapter.products != null && !productListAdapter.products.isEmpty()) {
            Bundle bundle = new Bundle();
            bundle.putParcelableArrayList("EXTRA_PRODUCT_LIST", productListAdapter.products);
            bundle.putBoolean("EXTRA_IS_FULL_CATALOG", true);
            dialogFragment.setArguments(bundle);
        }

        // When the sheet reports it is done, shareCompleteListener marks selectedProducts as sent
        // and closes this screen, even when it was the whole catalogue that was shared.
        dialogFragment.setDismissListener(shareCompleteListener);
        dialogFragment.show(getSupportFragmentManager(), dialogFragment.getTag());
    }

    private void onSendClicked(View view) {
        shareSelectedProducts();
    }

    private void onEditClicked(View view) {
        // Hands the listing's selected index to the edit screen, then finishes so that returning
        // does not land on this selection.
        AppUtils.openEditSection(this, catalogueViewModel.getSelectedIndex(), ActionType.EDIT_CATALOGUE.getValue(), "Catalogue");
        finish();
    }

    private void sortByRecentlyClicked(AlertDialog bottomSheetDialog, View view) {
        sortViewModel.sortProducts(SortOrder.RECENTLY);
        bottomSheetDialog.dismiss();
    }

    private void sortAlphabeticallyClicked(AlertDialog bottomSheetDialog, View view) {
        sortViewModel.sortProducts(SortOrder.ALPHABETICAL);
        bottomSheetDialog.dismiss();
    }

    private void sortByPriceClicked(AlertDialog bottomSheetDialog, View view) {
        // The current order string picks the price direction to apply, and the toggle then flips
        // it. So if the order is "low-high", this tap sorts low to high and the next price tap
        // sorts high to low.
        sortViewModel.sortProducts(sortViewModel.getSortOrder().equals("low-high") ? SortOrder.PRICE_LOW_HIGH : SortOrder.PRICE_HIGH_LOW);
        sortViewModel.toggleSortOrder();
        bottomSheetDialog.dismiss();
    }

    private void sortByFrequencyClicked(AlertDialog bottomSheetDialog, View view) {
        sortViewModel.sortProducts(SortOrder.FREQUENTLY);
        bottomSheetDialog.dismiss();
    }

    @Override
    public void onBackPressed() {
        // Back first undoes a non-empty selection. Only a second press, with nothing selected,
        // leaves the screen.
        if (selectedProducts != null && !selectedProducts.isEmpty()) {
            clearSelection();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_share_product);
        catalogueViewModel = new ViewModelProvider(this).get(ListingViewModel.class);
        productViewModel = new ViewModelProvider(this).get(ProductActionViewModel.class);
        // All three view models are scoped to this activity, so they survive configuration changes
        // together.
        sortViewModel = new ViewModelProvider(this).get(ProductSortViewModel.class);

        if (getIntent() != null && getIntent().hasExtra("EXTRA_SHARE_OPTION")) {
            shareOptions = getIntent().getParcelableExtra("EXTRA_SHARE_OPTION");
        }
        // Views and adapters must exist before the locale context and texts are set below, since
        // updateTexts writes into the bound TextViews.
        bindViews();
        shareTarget = AppUtils.getWhatsAppBusinessPackage(this);
        catalogueLink = AppController.getAppPreferences().getLanguage();
        LanguageSetting setting = new LanguageSetting();
        setting.languageCode = catalogueLink;
        // Start-up uses the saved language preference. Later toggles in onShareClicked replace
        // this context.
        context = LocaleHelper.applyLocale(this, setting);

        // The three observers form a chain: listing to shop id, fetch result to sort input, and
        // filtered products to the list adapter.
        catalogueViewModel.getListing().observe(this, countObserver);
        productViewModel.getProductsResult().observe(this, sortObserver);
        sortViewModel.getFilteredProducts().observe(this, productsObserver);

        updateTexts();
    }

    private void toggleSearchPanel() {
        if (searchContainer.getVisibility() == View.VISIBLE) {
            searchContainer.setVisibility(View.GONE);
        } else {
            searchContainer.setVisibility(View.VISIBLE);
            // setIconified(false) expands the SearchView, and the focus request lets the keyboard
            // target it as soon as the panel opens.
            searchView.setFocusable(true);
            searchView.setIconified(false);
            searchView.requestFocusFromTouch();
        }
    }

    private void updateTexts() {
        titleText.setText(context.getString(R.string.select_product));
        // When label is empty the second condition guarantees settings is non-null, so
        // getNumber is safe to reach.
        if (shareOptions != null && (!TextUtils.isEmpty(shareOptions.label) || shareOptions.settings != null)) {
            // Shows the recipient label when one is set, and otherwise falls back to the number
            // from the settings.
            shareLabel.setText(context.getString(R.string.share_with, TextUtils.isEmpty(shareOptions.label) ? shareOptions.settings.getNumber() : shareOptions.label));
        } else {
            shareLabel.setText(context.getString(R.string.share));
        }
        cancelButtonText.setText(context.getString(R.string.cancel));
        sendButtonText.setText(context.getString(R.string.send));
    }

    private void shareSelectedProducts() {
        if (shareOptions == null) {
            shareOptions = new ChatHeadData();
        }
        shareOptions.message = "catalogue";
        // Ids of the selected products are encoded by the product view model into the share
        // extras, so the recipient gets only this selection.
        shareOptions.extras = productViewModel.buildProductIdsParam(selectedProducts);
        shareOptions.dismissible = shareOptions.dismissible || !shareTarget.contains("com.whatsapp");
        shareOptions.chatHeadName = "Catalogue";
        shareOptions.subtitle = "Catalogue";
        ShareBottomSheetFragment dialogFragment = new ShareBottomSheetFragment(shareOptions);
        dialogFragment.setDismissListener(shareCompleteListener);

        Bundle bundle = new Bundle();
        // Passes the live selectedProducts list itself. The sheet receives the products in tap
        // order.
        bundle.putParcelableArrayList("EXTRA_PRODUCT_LIST", selectedProducts);
        dialogFragment.setArguments(bundle);
        dialogFragment.show(getSupportFragmentManager(), dialogFragment.getTag());
    }

    private void showSortMenu(int containerTopMargin) {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this, R.style.transparent_dialog_theme);
        View contentView = getLayoutInflater().inflate(R.layout.sort_menu, null);
        dialogBuilder.setView(contentView);
        dialogBuilder.setCancelable(true);
        // Built from a transparent theme with a custom layout, so the menu looks like a floating
        // panel rather than a standard alert.
        AlertDialog bottomSheetDialog = dialogBuilder.create();

        TextView frequencyOption = contentView.findViewById(R.id.sort_frequency);
        TextView recentOption = contentView.findViewById(R.id.sort_recent);
        TextView alphaOption = contentView.findViewById(R.id.sort_alpha);
        TextView priceOption = contentView.findViewById(R.id.sort_price);

        frequencyOption.setText(context.getString(R.string.frequently));
        recentOption.setText(context.getString(R.string.recently));
        alphaOption.setText(context.getString(R.string.alpha));
        // The price label names the order that the next price tap will apply, the same check
        // sortByPriceClicked uses.
        priceOption.setText(context.getString(sortViewModel.getSortOrder().equals("low-high") ? R.string.low_high : R.string.high_low));

        View closeView = contentView.findViewById(R.id.close_view);
        closeView.setOnClickListener(view -> bottomSheetDialog.dismiss());
        frequencyOption.setOnClickListener(view -> sortByFrequencyClicked(bottomSheetDialog, view));
        recentOption.setOnClickListener(view -> sortByRecentlyClicked(bottomSheetDialog, view));
        alphaOption.setOnClickListener(view -> sortAlphabeticallyClicked(bottomSheetDialog, view));
        priceOption.setOnClickListener(view -> sortByPriceClicked(bottomSheetDialog, view));

        View container = contentView.findViewById(R.id.container);
        RelativeLayout.LayoutParams containerParams = (RelativeLayout.LayoutParams) container.getLayoutParams();
        // Positions the menu content just above the sort button, using the margin computed in
        // onSortClicked.
        containerParams.topMargin = containerTopMargin;
        container.setLayoutParams(containerParams);

        try {
            // A failure to show is only logged, and the window attributes below are still applied.
            bottomSheetDialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }

        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
        Window dialogWindow = bottomSheetDialog.getWindow();
        layoutParams.copyFrom(dialogWindow.getAttributes());
        // The dialog window is stretched to fill the screen after showing, so the transparent
        // backdrop covers everything and the container's top margin is measured from the screen
        // top.
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        layoutParams.height = WindowManager.LayoutParams.MATCH_PARENT;
        dialogWindow.setAttributes(layoutParams);
    }

    /**
     * Reacts to a new shop listing by asking for that shop's products.
     */
    private Observer<Shop> countObserver = new Observer<Shop>() {
        @Override
        public void onChanged(Shop shop) {
            // A shop id of zero or below is treated as not loaded yet, and no fetch is made.
            if (shop.getId() <= 0) {
                return;
            }
            productViewModel.requestFetch((int) shop.getId());
        }
    };

    /**
     * Feeds fetched products into the sort view model. Only a result whose first value is 1 and
     * whose list is non-null gets through.
     */
    private Observer<Pair<Integer, ArrayList<Product>>> sortObserver = new Observer<Pair<Integer, ArrayList<Product>>>() {
        @Override
        public void onChanged(Pair<Integer, ArrayList<Product>> pair) {
            if (pair.first != 1 || pair.second == null) {
                return;
            }

            sortViewModel.setProducts(pair.second);
        }
    };

    /**
     * Fills the catalogue list with the sorted and filtered products. A null emission leaves the
     * current rows in place.
     */
    private Observer<ArrayList<Product>> productsObserver = new Observer<ArrayList<Product>>() {
        @Override
        public void onChanged(ArrayList<Product> products) {
            if (products != null) {
                productListAdapter.setProducts(products);
            }
        }
    };

    /**
     * Shared by both share paths. After the sheet finishes, the selection is recorded as sent and
     * the screen closes.
     */
    private Callback shareCompleteListener = new Callback() {
        @Override
        public void onDone() {
            productViewModel.markProductsSent(selectedProducts);
            finish();
        }
    };

    /**
     * Adapter for the catalogue list. It shows one row per product plus a trailing footer, and a
     * tap toggles the product's featured flag, which serves as its selected state.
     */
    public class ProductListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        public ArrayList<Product> products = new ArrayList<>();
        /**
         * This is the activity passed in the constructor, not the outer localized context, and it
         * shadows the outer field inside this adapter.
         */
        private Context context;

        ProductListAdapter(Context context) {
            this.context = context;
        }

        // one extra row after the products for the footer
        @Override
        public int getItemCount() {
            // With 3 products this returns 4: positions 0 to 2 are products and position 3 is the
            // footer. An empty or null list returns 0, so no footer is shown.
            return products != null && products.size() > 0 ? products.size() + 1 : 0;
        }

        @Override
        public int getItemViewType(int position) {
            // Type 1 is the footer, which is always the last position, and type 0 is any product
            // row.
            return position != getItemCount() - 1 ? 0 : 1;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            switch (viewType) {
                case 1:
                    View footerView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_product_footer, viewGroup, false);
                    return new FooterHolder(footerView);

                default:
                    View productView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.product_list_item, viewGroup, false);
                    return new ProductHolder(productView);
            }
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            if (holder instanceof ProductHolder) {
                ProductHolder productHolder = (ProductHolder) holder;
                final Product product = products.get(position);
                productHolder.nameText.setText(product.getTitle());
                productHolder.descriptionText.setText(product.getDescription());
                productHolder.priceText.setText(product.getPrice());
                Glide.with(context).load(product.getCoverImage()).centerCrop().into(productHolder.productImage);
                // The tick reflects the featured flag, which onProductClicked and deselectAll
                // change.
                productHolder.selectedIcon.setVisibility(product.isFeatured() ? View.VISIBLE : View.GONE);
                if (product.getTagType() != 0) {
                    productHolder.badgeImage.setVisibility(View.VISIBLE);
                    // A tag type of 2 shows the expired stamp, and any other non-zero type shows
                    // the featured stamp.
                    productHolder.badgeImage.setImageResource(product.getTagType() == 2 ? R.drawable.ic_expired_stamp : R.drawable.ic_featured_stamp);
                } else {
                    productHolder.badgeImage.setVisibility(View.GONE);
                }

                // The lambda captures the bind-time position, which notifyItemChanged uses to
                // redraw only that row.
                productHolder.selectArea.setOnClickListener(view -> onProductClicked(product, position, view));
            } else if (holder instanceof FooterHolder) {
            }
        }

        /**
         * Clears the selected flag on every loaded product and redraws all rows. The caller still
         * has to empty selectedProducts.
         */
        public void deselectAll() {
            for (Product product : products) {
                product.setFeatured(false);
            }
            notifyDataSetChanged();
        }

        private void onProductClicked(Product product, int position, View view) {
            // the limit only blocks adding; a selected product can always be removed
            if (selectedProducts.size() >= 11 && !product.isFeatured()) {
                // The limit message is formatted with the number 11 through the adapter's own
                // context.
                Toast.makeText(getApplicationContext(), String.format(context.getString(R.string.product_limit), 11), Toast.LENGTH_SHORT).show();
            } else {
                if (product.isFeatured()) {
                    product.setFeatured(false);
                } else {
                    product.setFeatured(true);
                }
                notifyItemChanged(position);
                // Passes 1 when the product was just selected and -1 when it was deselected, so
                // the selection list follows the flag.
                selectedAdapter.updateSelection(product, product.isFeatured() ? 1 : -1);
            }
        }

        /**
         * Copies into the existing list instead of replacing it, so the reference the catalogue
         * share bundles stays the same object. A null argument is ignored.
         */
        public void setProducts(ArrayList<Product> products) {
            if (products != null) {
                this.products.clear();
                this.products.addAll(products);
                notifyDataSetChanged();
            }
        }

        class ProductHolder extends RecyclerView.ViewHolder {

            private TextView nameText;
            private TextView priceText;
            private TextView descriptionText;
            private View selectArea;
            private ImageView productImage;
            private ImageView selectedIcon;
            private final ImageView badgeImage;

            public ProductHolder(View itemView) {
                super(itemView);
                selectArea = itemView.findViewById(R.id.select_area);
                productImage = itemView.findViewById(R.id.product_image);
                nameText = itemView.findViewById(R.id.item_name);
                descriptionText = itemView.findViewById(R.id.item_description);
                priceText = itemView.findViewById(R.id.item_price);
                selectedIcon = itemView.findViewById(R.id.selected_icon);
                badgeImage = itemView.findViewById(R.id.item_badge);
            }
        }

        class FooterHolder extends RecyclerView.ViewHolder {

            public FooterHolder(View itemView) {
                super(itemView);
                itemView.findViewById(R.id.select_area);
            }
        }
    }

    /**
     * Adapter for the thumbnail strip of selected products. It reads selectedProducts directly and
     * owns the logic that adds to and removes from that list.
     */
    public class SelectedProductAdapter extends RecyclerView.Adapter<SelectedProductAdapter.SelectedProductHolder> {

        @Override
        public SelectedProductHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
            View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.selected_product_list_item, viewGroup, false);
            return new SelectedProductHolder(view);
        }

        @Override
        public void onBindViewHolder(SelectedProductHolder selectedProductHolder, int i) {
            // Positions map one-to-one onto selectedProducts, with no footer row.
            Product product = selectedProducts.get(i);
            Glide.with(context).load(product.getCoverImage()).into(selectedProductHolder.thumbnail);
        }

        @Override
        public int getItemCount() {
            return selectedProducts.size();
        }

        // action 1 adds the product (up to 11), any other value removes it
        private void updateSelection(Product product, int action) {
            // Any other action, or an add once 11 products are held, goes to the remove branch.
            // Removing a product that is not in the list has no effect.
            if (action == 1 && selectedProducts.size() < 11) {
                selectedProducts.add(product);
            } else {
                selectedProducts.remove(product);
            }

            // The count label and the strip's visibility are refreshed after every change, and the
            // strip hides when nothing is selected.
            selectedCountText.setText(context.getString(R.string.product_selection_count, selectedProducts.size()));

            if (selectedProducts.isEmpty()) {
                selectedContainer.setVisibility(View.GONE);
            } else {
                selectedContainer.setVisibility(View.VISIBLE);
            }
            // Redraws the whole strip, since an add or remove can shift every position after it.
            notifyDataSetChanged();
        }

        public class SelectedProductHolder extends RecyclerView.ViewHolder {

            private final ImageView thumbnail;

            public SelectedProductHolder(View itemView) {
                super(itemView);
                thumbnail = itemView.findViewById(R.id.thumbnail);
            }
        }
    }
}
