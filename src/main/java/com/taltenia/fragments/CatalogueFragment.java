/*
 * Shows the product catalogue of one listing and lets the user search, sort, open, add and
 * multi-delete products, and switch the label language. onViewCreated reads the listing id,
 * origin, section and option from the arguments, binds the views and registers observers. The
 * listing observer starts a product fetch in deleteViewModel. The fetched list goes to
 * sortViewModel, and its filtered output feeds the adapter through productsObserver. A long press
 * puts the adapter into selection mode, where each product's featured flag marks its row and
 * selectedIds holds the ids to delete; a finished delete, or a successful return from the add or
 * edit screen, fetches the list again.
 */
package com.taltenia.fragments;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.i2e1.taltenia.R;
import com.i2e1.taltenia.activities.CatalogueProductDetailActivity2;
import com.i2e1.taltenia.activities.SendProductActivity;
import com.taltenia.application.AppController;
import com.i2e1.taltenia.data.SortOrder;
import com.i2e1.taltenia.model.LanguageSetting;
import com.i2e1.taltenia.listing.Product;
import com.i2e1.taltenia.listing.Shop;
import com.i2e1.taltenia.cards.model.ActionType;
import com.i2e1.taltenia.share.Analytics;
import com.i2e1.taltenia.share.Logger;
import com.i2e1.taltenia.share.BrandPrefs;
import com.i2e1.taltenia.share.AppUtils;
import com.i2e1.taltenia.share.LocaleHelper;
import com.i2e1.taltenia.share.ServerPaths;
import com.i2e1.taltenia.viewmodel.EventLoggerViewModel;
import com.i2e1.taltenia.viewmodel.ListingViewModel;
import com.i2e1.taltenia.viewmodel.ProductActionViewModel;
import com.i2e1.taltenia.viewmodel.ProductSortViewModel;
import com.i2e1.taltenia.widget.CustomProgressBarView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Objects;

public class CatalogueFragment extends BaseFragment {

    /**
     * Holds the selected listing (a Shop) and the origin filter passed to detail screens; the
     * listing's id is the key sent with product fetches and deletes.
     */
    private ListingViewModel productViewModel;
    /**
     * These menu items are assigned only in onPrepareOptionsMenu; enterSelectionMode and
     * exitSelectionMode dereference them, so neither may run before the menu has been prepared.
     */
    private MenuItem editMenuItem, sendMenuItem;
    private View addButton;
    private View sortButton;
    /**
     * Both are forwarded unchanged to the detail screen; onViewCreated falls back to the
     * edit-catalogue action value and "auto" when the arguments lack them or they are empty.
     */
    private String section, option;
    private SearchView searchView;
    private View clearSearchButton;
    private View selectionBar;
    private View searchIcon;
    private RelativeLayout searchContainer;
    private TextView primaryLabel, secondaryLabel, tertiaryLabel;
    private ImageView filterIcon;
    private MenuItem multiSelectMenuItem;
    /**
     * Product ids chosen in selection mode, kept in step with each product's featured flag by
     * ProductAdapter.onItemClick and emptied whenever selection mode is entered or left.
     */
    private HashSet<Integer> selectedIds;
    private boolean selectionMode;
    private CatalogueFragment.ProductAdapter adapter;
    private ProgressDialog progressDialog;
    /**
     * Besides deletes, this view model runs the product fetch; its products result drives
     * actionResultObserver and its delete result drives deleteStateObserver.
     */
    private ProductActionViewModel deleteViewModel;
    private View loadingLayout;
    private CustomProgressBarView progressBarView;
    private EventLoggerViewModel analyticsViewModel;
    /**
     * Context carrying the chosen language; updateTitles and the sort dialog read their labels
     * from it, so it must be built before either runs.
     */
    private Context localizedContext;
    private String languageCode;
    /**
     * Evaluated once, when the fragment is constructed, from the brand preferences; it picks
     * food-item or product wording for the edit menu title.
     */
    private boolean isFnbCategory = BrandPrefs.BrandCategory.FNB.id == AppController.getBrandPrefs().getCategoryId();
    private ProductSortViewModel sortViewModel;

    /**
     * Starts with an empty language code and no selection; onViewCreated later replaces the
     * language code with the one from app preferences.
     */
    public CatalogueFragment() {
        languageCode = "";
        selectionMode = false;
        selectedIds = new HashSet<>();
    }

    /**
     * Hides the delete action, restores the selection bar and the send and edit actions, and
     * unmarks every product so rows redraw without highlights.
     */
    private void exitSelectionMode() {
        selectionMode = false;
        multiSelectMenuItem.setVisible(false);
        selectionBar.setVisibility(View.VISIBLE);
        sendMenuItem.setVisible(true);
        editMenuItem.setVisible(true);
        selectedIds.clear();
        adapter.clearSelection();
    }

    /**
     * Starts selection mode with an empty selection; the long-press caller then clicks the pressed
     * row so that it becomes the first selected item.
     */
    private void enterSelectionMode() {
        selectionMode = true;
        multiSelectMenuItem.setVisible(true);
        selectionBar.setVisibility(View.GONE);
        sendMenuItem.setVisible(false);
        editMenuItem.setVisible(false);
        selectedIds.clear();
        adapter.clearSelection();
    }

    private final Observer<Integer> deleteStateObserver = state -> onDeleteStateChanged(state);

    /**
     * State 0 means a delete is running and shows a blocking dialog. State 1 means it succeeded,
     * so the list for the current listing is fetched again and selection mode is left. Any other
     * value closes the dialog and shows a generic error toast.
     */
    private void onDeleteStateChanged(Integer state) {
        Logger.logFatal("deleteProductObserver state : " + state);

        if (state == 0) {
            showProgress();
        } else {
            if (state == 1) {
                dismissProgress();
                deleteViewModel.requestFetch((int) productViewModel.getListingValue().getId());
                exitSelectionMode();
            } else {
                dismissProgress();
                AppUtils.showToast(requireContext(), getString(R.string.something_went_wrong));
            }
        }
    }

    private final Observer<Shop> linqObserver = new Observer<Shop>() {
        @Override
        public void onChanged(Shop shop) {
            // Listings with a non-positive id are ignored; otherwise the section is remembered in
            // the session for this listing and its products are fetched.
            if (shop.getId() <= 0) return;

            appSession.setLinqSection(shop.getId(), section);

            deleteViewModel.requestFetch((int) shop.getId());
        }
    };

    private void onSearchIconClick(View view) {
        toggleSearchBar();
    }

    /**
     * Places the sort options just above the sort button: the button's on-screen top minus its
     * measured height becomes the top margin, so a top of 400 px and a height of 48 px gives 352.
     */
    private void onSortClick(View view) {
        int[] location = new int[2];
        sortButton.getLocationOnScreen(location);
        int xOffset = location[1] - sortButton.getMeasuredHeight();
        showSortDialog(xOffset);
    }

    private void onCancelClick(View view) {
        exitSelectionMode();
    }

    /**
     * Empties the query, restores the default order and then toggles the search bar.
     */
    private void onClearSearchClick(View view) {
        searchView.setQuery("", false);
        sortViewModel.sortProducts(SortOrder.DEFAULT);
        toggleSearchBar();
    }

    /**
     * Opens the detail screen to add a product to the current listing, and does nothing until the
     * listing has loaded. The brochure flag is true only while the catalogue is empty; the result
     * returns with request code 1002.
     */
    private void onAddClick(View view) {
        if (productViewModel.getListingValue() != null) {
            Intent intent = new Intent(getActivity(), CatalogueProductDetailActivity2.class);
            intent.putExtra("EXTRA_ORIGIN", productViewModel.getLocationFilter());
            intent.putExtra("EXTRA_LINQ_ID", (int) productViewModel.getListingValue().getId());
            intent.putExtra("EXTRA_SECTION", section);
            intent.putExtra("EXTRA_OPTION", option);
            intent.putExtra("EXTRA_SHOULD_SHOW_BROCHURE", adapter.products.size() == 0);
            startActivityForResult(intent, 1002);
        }
    }

    /**
     * Bound to the selection bar: toggles the language code, builds a new localized context from
     * it and redraws the titles in that language.
     */
    private void onShareClick(View view) {
        languageCode = AppUtils.toggleLanguage(languageCode);
        LanguageSetting setting = new LanguageSetting();
        setting.languageCode = languageCode;
        localizedContext = LocaleHelper.applyLocale(getActivity(), setting);
        updateTitles();
    }

    /**
     * Copies the selected ids into a list before the request is built, so later changes to the set
     * do not alter it; progress then arrives through deleteStateObserver.
     */
    private void onDeleteConfirmClick(AlertDialog dialog, HashSet items, View view) {
        dialog.dismiss();
        ArrayList<Integer> list = new ArrayList<>(items);
        deleteViewModel.requestDelete(new Pair<>((int) productViewModel.getListingValue().getId(), list));
    }

    private void onFrequentlySortClick(AlertDialog dialog, View v) {
        sortViewModel.sortProducts(SortOrder.FREQUENTLY);
        dialog.dismiss();
    }

    private void onRecentlySortClick(AlertDialog dialog, View v) {
        sortViewModel.sortProducts(SortOrder.RECENTLY);
        dialog.dismiss();
    }

    private void onAlphabeticalSortClick(AlertDialog dialog, View v) {
        sortViewModel.sortProducts(SortOrder.ALPHABETICAL);
        dialog.dismiss();
    }

    /**
     * Applies the price order that the dialog label shows, then flips the stored order for the
     * next tap: with "low-high" stored, this tap sorts low to high and the next sorts high to low.
     */
    private void onPriceSortClick(AlertDialog dialog, View v) {
        sortViewModel.sortProducts(sortViewModel.getSortOrder().equals("low-high") ?
                SortOrder.PRICE_LOW_HIGH : SortOrder.PRICE_HIGH_LOW);
        sortViewModel.toggleSortOrder();
        dialog.dismiss();
    }

    /**
     * Stays true until the first product list arrives, so an empty catalogue opens the add screen
     * automatically at most once.
     */
    private boolean firstLoad = true;
    private final Observer<ArrayList<Product>> productsObserver = new Observer<ArrayList<Product>>() {
        @Override
        public void onChanged(ArrayList<Product> products) {
            // A null list leaves the adapter's previous contents in place, and the analytics count
            // below then reports "0".
            if(products != null)
                adapter.setProducts(products);

            // An empty catalogue opens the add screen once on first load
            if (firstLoad && adapter.products.isEmpty()) {
                addButton.performClick();
            }

            // Records the number of catalogue products as a user property, written as a decimal
            // string.
            HashMap<String, String> userProps = new HashMap<>();
            userProps.put("catalog_product", products != null ? products.size() + "" : "0");
            Analytics.getInstance(AppController.getInstance()).setUserProperties(userProps);

            firstLoad = false;
        }
    };

    private final Observer<Pair<Integer, ArrayList<Product>>> actionResultObserver = new Observer<Pair<Integer, ArrayList<Product>>>() {
        @Override
        public void onChanged(Pair<Integer, ArrayList<Product>> pair) {
            // The first value is the fetch state: 1 hands the list to sortViewModel for filtering
            // and hides the loader, 0 shows the loader, and any other value offers a retry.
            if (pair.first == 1) {
                sortViewModel.setProducts(pair.second);
                hideLoading();

            } else if (pair.first == 0) {
                showLoading();
            } else {
                showErrorRetry();
            }
        }
    };

    /**
     * Hides the search bar if it is shown; otherwise shows it, expands the SearchView and requests
     * focus so typing can start at once.
     */
    private void toggleSearchBar() {
        if (searchContainer.getVisibility() == View.VISIBLE) {
            searchContainer.setVisibility(View.GONE);
        } else {
            searchContainer.setVisibility(View.VISIBLE);
            searchView.setFocusable(true);
            searchView.setIconified(false);
            searchView.requestFocusFromTouch();
        }
    }

    /**
     * Must run after setupToolbar, which installs the support action bar titled here;
     * requireNonNull makes a missing bar fail immediately.
     */
    private void updateTitles() {
        primaryLabel.setText(localizedContext.getString(R.string.welcome));
        tertiaryLabel.setText(localizedContext.getString(R.string.edit));
        secondaryLabel.setText(localizedContext.getString(R.string.share_list));

        androidx.appcompat.app.ActionBar actionBar = ((AppCompatActivity) requireActivity()).getSupportActionBar();
        Objects.requireNonNull(actionBar);
        actionBar.setTitle(localizedContext.getString(R.string.catalogue));
    }

    private void setupToolbar(View view) {
        // The host activity must be a AppCompatActivity, or these casts throw.
        Toolbar toolbar = view.findViewById(R.id.toolbar);
        ((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(getString(R.string.catalogue));
        ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayShowHomeEnabled(true);
    }

    /**
     * Fetches the products again for the current listing from the error or no-network view; it is
     * ignored until a listing has loaded.
     */
    private View.OnClickListener retryClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (productViewModel.getListingValue() != null) {
                deleteViewModel.requestFetch((int) productViewModel.getListingValue().getId());
            }
        }
    };

    /**
     * Installs the toolbar, gives the list a vertical layout and a new adapter, and attaches the
     * click and query listeners.
     */
    private void bindViews(View view) {
        setupToolbar(view);

        searchIcon = view.findViewById(R.id.iv_search_icon);
        sortButton = view.findViewById(2131362759);
        searchContainer = view.findViewById(R.id.search_container);
        searchView = view.findViewById(R.id.searchView);
        clearSearchButton = view.findViewById(R.id.v_clear);
        filterIcon = view.findViewById(R.id.iv_filter);
        selectionBar = view.findViewById(2131362808);
        primaryLabel = view.findViewById(R.id.tv_visit_type);
        secondaryLabel = view.findViewById(R.id.tv_visit_purpose);
        tertiaryLabel = view.findViewById(R.id.tv_meeting_type);
        RecyclerView recyclerView = view.findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity(), RecyclerView.VERTICAL, false));
        adapter = new CatalogueFragment.ProductAdapter();
        recyclerView.setAdapter(adapter);
        loadingLayout = view.findViewById(R.id.loading_layout);
        progressBarView = view.findViewById(R.id.progress_bar);
        progressBarView.setAnalyticsOrigin("Catalogue");
        searchIcon.setOnClickListener(v -> onSearchIconClick(v));
        sortButton.setOnClickListener(v -> onSortClick(v));
        // Lets the expanded search field span the full width of the toolbar.
        searchView.setMaxWidth(Integer.MAX_VALUE);
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextChange(String query) {
                // Stores the lowercased query and re-runs the default sort so the filtered list
                // reflects each keystroke; the clear button shows only while there is text.
                // Returning false keeps the SearchView's own handling.
                sortViewModel.setSearchQuery(query.toLowerCase());

                if (query.length() > 0) {
                    clearSearchButton.setVisibility(View.VISIBLE);
                } else {
                    clearSearchButton.setVisibility(View.GONE);
                }
                sortViewModel.sortProducts(SortOrder.DEFAULT);
                return false;
            }

            @Override
            public boolean onQueryTextSubmit(String query) {
                return false;
            }
        });
        filterIcon.setOnClickListener(v -> onCancelClick(v));
        clearSearchButton.setOnClickListener(v -> onClearSearchClick(v));

        addButton = view.findViewById(R.id.add_button);
        addButton.setOnClickListener(v -> onAddClick(v));
        selectionBar.setOnClickListener(v -> onShareClick(v));
    }

    /**
     * Builds a cancelable confirmation dialog for deleting the given ids; only its delete button
     * starts the request, and cancel just closes it.
     */
    private void showDeleteDialog(final HashSet<Integer> items) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity(), R.style.AlertDialogStyle);
        View dialogView = getLayoutInflater().inflate(R.layout.delete_feature_dialog, null);
        builder.setView(dialogView);
        builder.setCancelable(true);
        final AlertDialog dialog = builder.create();
        dialogView.findViewById(R.id.btn_cancel).setOnClickListener(v -> dialog.dismiss());
        dialogView.findViewById(R.id.btn_delete).setOnClickListener(v -> onDeleteConfirmClick(dialog, items, v));
        try {
            dialog.show();
        } catch (Exception e) {
        }
        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        Window window = dialog.getWindow();
        params.copyFrom(window.getAttributes());
        // -1 is MATCH_PARENT and -2 is WRAP_CONTENT, so the shown dialog spans the screen width
        // and keeps its content height.
        params.width = -1;
        params.height = -2;
        window.setAttributes(params);
    }

    /**
     * Closes any earlier dialog first, so at most one blocking progress dialog is open; the user
     * cannot cancel it, and it closes through dismissProgress.
     */
    private void showProgress() {
        dismissProgress();
        progressDialog = new ProgressDialog(requireContext());
        progressDialog.setMessage(requireContext().getString(R.string.please_wait));
        progressDialog.setCancelable(false);
        if (progressDialog != null) {
            progressDialog.show();
        }
    }

    /**
     * Replaces the loader with a connection error and a retry button that runs retryClickListener.
     */
    private void showErrorRetry() {
        try {
            progressBarView.showRetry(getString(R.string.could_not_connect), retryClickListener);
        } catch (Exception e) {
        }
    }

    /**
     * Builds a transparent dialog whose option list sits yPosition pixels from the top. Its labels
     * come from localizedContext, and the price entry names the order its next tap will apply.
     */
    private void showSortDialog(int yPosition) {
        AlertDialog.Builder builder = new AlertDialog.Builder(requireContext(), R.style.DialogTransparentTheme);
        View dialogView = getLayoutInflater().inflate(R.layout.dialog_sort, null);
        builder.setView(dialogView);
        builder.setCancelable(true);
        AlertDialog dialog = builder.create();
        TextView tvFrequently = dialogView.findViewById(R.id.tv_frequently);
        TextView tvRecently = dialogView.findViewById(R.id.tv_recently);
        TextView tvAlphabetical = dialogView.findViewById(R.id.tv_alphabetical);
        TextView tvPrice = dialogView.findViewById(2131364102);
        tvFrequently.setText(localizedContext.getString(R.string.frequently_visited));
        tvRecently.setText(localizedContext.getString(R.string.recently_added));
        tvAlphabetical.setText(localizedContext.getString(R.string.alphabetical));
        // A stored "low-high" order makes the price entry read low to high, matching what
        // onPriceSortClick applies.
        tvPrice.setText(localizedContext.getString(sortViewModel.getSortOrder().equals("low-high") ?
                R.string.low_to_high : R.string.high_to_low));
        dialogView.findViewById(R.id.iv_close).setOnClickListener(v -> dialog.dismiss());
        tvFrequently.setOnClickListener(v -> onFrequentlySortClick(dialog, v));
        tvRecently.setOnClickListener(v -> onRecentlySortClick(dialog, v));
        tvAlphabetical.setOnClickListener(v -> onAlphabeticalSortClick(dialog, v));
        tvPrice.setOnClickListener(v -> onPriceSortClick(dialog, v));
        View optionsContainer = dialogView.findViewById(R.id.sort_options);
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) optionsContainer.getLayoutParams();
        layoutParams.topMargin = yPosition;
        optionsContainer.setLayoutParams(layoutParams);
        try {
            dialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
        WindowManager.LayoutParams layoutParams2 = new WindowManager.LayoutParams();
        Window window = dialog.getWindow();
        layoutParams2.copyFrom(window.getAttributes());
        // -1 for both sizes makes the dialog window fill the screen, so the top margin is measured
        // from the screen's top edge.
        layoutParams2.width = -1;
        layoutParams2.height = -1;
        window.setAttributes(layoutParams2);
    }

    /**
     * Does nothing without an attached view; when the device has no network, the loading message
     * is replaced at once with a retry prompt.
     */
    private void showLoading() {
        if (!isViewAttached()) return;

        loadingLayout.setVisibility(View.VISIBLE);
        progressBarView.showLoading(getString(R.string.please_wait));

        if (getActivity() != null && !ServerPaths.isNetworkConnected(getActivity())) {
            progressBarView.showRetry(getString(R.string.no_network_description), retryClickListener);
        }
    }

    private void hideLoading() {
        loadingLayout.setVisibility(View.GONE);

        // Invalidating the menu makes onPrepareOptionsMenu run again, so the send icon reflects
        // whether products now exist.
        if (getActivity() != null)
            getActivity().invalidateOptionsMenu();
    }

    private void dismissProgress() {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // 1002 is the add request from the add button and 1003 the edit request from a row click;
        // a successful return from either fetches the list again so the change shows.
        if (requestCode == 1002) {
            if (resultCode == Activity.RESULT_OK) {
                deleteViewModel.requestFetch((int) productViewModel.getListingValue().getId());
            }
        } else if (requestCode == 1003) {
            if (resultCode == Activity.RESULT_OK) {
                deleteViewModel.requestFetch((int) productViewModel.getListingValue().getId());
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed so the fragment receives onCreateOptionsMenu, onPrepareOptionsMenu and
        // onOptionsItemSelected.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.my_linq_menu, menu);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_my_linq, container, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_send) {
            if (!sortViewModel.hasProducts()) {
                AppUtils.showToast(getActivity(), getString(R.string.product_error));
            } else {
                startActivity(new Intent(getContext(), SendProductActivity.class));
                requireActivity().finish();
            }
            return true;
        }
        if (id == R.id.action_edit_linq) {
            if (productViewModel.getListingValue() != null) {
                handleBack();
                AppUtils.openEditSection(getActivity(), (int) productViewModel.getListingValue().getId(),
                        ActionType.EDIT_MENU.getValue(), "Catalogue");
            }
        } else if (id == R.id.action_multi_delete) {
            showDeleteDialog(selectedIds);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        int editTitle = isFnbCategory ? R.string.food_item : R.string.product;
        editMenuItem = menu.findItem(R.id.action_edit_linq);
        // The edit title fills edit_one with either the food-item or the product string, depending
        // on the brand category.
        editMenuItem.setTitle(getString(R.string.edit_one, getString(editTitle)));

        sendMenuItem = menu.findItem(R.id.action_send);
        sendMenuItem.setIcon(sortViewModel.hasProducts() ?
                R.drawable.ic_send_catalog : R.drawable.ic_send_catalog_disable);

        multiSelectMenuItem = menu.findItem(R.id.action_multi_delete);


        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        AppUtils.getCompatColor(getActivity(), 2131099712);
        AppUtils.getCompatColor(getActivity(), 2131099987);
        analyticsViewModel = new ViewModelProvider(this).get(EventLoggerViewModel.class);
        productViewModel = new ViewModelProvider(this).get(ListingViewModel.class);
        deleteViewModel = new ViewModelProvider(this).get(ProductActionViewModel.class);
        sortViewModel = new ViewModelProvider(this).get(ProductSortViewModel.class);
        if (getArguments() != null) {
            // Without a listing id in the arguments, -1 is passed.
            productViewModel.setSelectedIndex(getArguments().getInt("EXTRA_LINQ_ID", -1));
        }
        if (getArguments() != null) {
            if (getArguments().containsKey("EXTRA_ORIGIN")) {
                productViewModel.setLocationFilter(getArguments().getString("EXTRA_ORIGIN"));
            }
        }
        // An origin that is missing or empty becomes "Board".
        if (TextUtils.isEmpty(productViewModel.getLocationFilter())) {
            productViewModel.setLocationFilter("Board");
        }
        if (getArguments() != null) {
            if (getArguments().containsKey("EXTRA_SECTION")) {
                section = getArguments().getString("EXTRA_SECTION");
            }
        }
        if (TextUtils.isEmpty(section)) {
            section = ActionType.EDIT_CATALOGUE.getValue();
        }
        if (getArguments() != null) {
            if (getArguments().containsKey("EXTRA_OPTION")) {
                option = getArguments().getString("EXTRA_OPTION");
            }
        }
        if (TextUtils.isEmpty(option)) {
            option = "auto";
        }
        Analytics.getInstance(AppController.getInstance()).trackScreen(getActivity(), "Add Catalogue");
        bindViews(view);
        languageCode = AppController.getAppPreferences().getLanguageCode();
        LanguageSetting setting = new LanguageSetting();
        setting.languageCode = languageCode;
        localizedContext = LocaleHelper.applyLocale(requireContext(), setting);
        // Observers are tied to the host activity's lifecycle, not the fragment view's, so they
        // stay registered for as long as the activity lives.
        deleteViewModel.getProductsResult().observe(requireActivity(), actionResultObserver);
        deleteViewModel.getDeleteResult().observe(requireActivity(), deleteStateObserver);
        sortViewModel.getFilteredProducts().observe(requireActivity(), productsObserver);
        productViewModel.getListing().observe(requireActivity(), linqObserver);
        updateTitles();
    }

    /**
     * Shows products as numbered rows; in selection mode a tap toggles a row's selection, and
     * otherwise a tap opens the product for editing.
     */
    public class ProductAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        /**
         * The adapter's own list, refilled by setProducts; it holds the same product objects as
         * the source list, so the featured flag set here is the selection marker.
         */
        public ArrayList<Product> products = new ArrayList<>();

        /**
         * In selection mode, toggles the product's featured flag and its id in selectedIds
         * together, and removing the last id leaves selection mode. Outside it, opens this
         * product's detail screen with request code 1003 and logs an edit event.
         */
        private void onItemClick(Product item, int position, View v) {
            if (selectionMode) {
                if (item.isFeatured()) {
                    item.setFeatured(false);
                    selectedIds.remove((int) item.getProductId());

                    if(selectedIds.size() < 1) {
                        exitSelectionMode();
                    }

                } else {
                    item.setFeatured(true);
                    selectedIds.add((int) item.getProductId());
                }
                notifyItemChanged(position);
            } else {
                Intent intent = new Intent(getActivity(), CatalogueProductDetailActivity2.class);
                intent.putExtra("EXTRA_ORIGIN", productViewModel.getLocationFilter());
                intent.putExtra("EXTRA_LINQ_ID", (int) productViewModel.getListingValue().getId());
                intent.putExtra("EXTRA_SECTION", section);
                intent.putExtra("EXTRA_OPTION", option);
                intent.putExtra("EXTRA_PRODUCT", item);
                startActivityForResult(intent, 1003);
                analyticsViewModel.logEventIfValid("catalogue_edit",
                        "Catalogue", null);
            }

        }

        private boolean onItemLongClick(ProductViewHolder holder, View v) {
            // Entering selection mode and then clicking the same row selects it through
            // onItemClick; returning true consumes the press so no ordinary click follows.
            Logger.logFatal("multiselected list is: " + selectedIds.isEmpty());
            if (!selectionMode) {
                enterSelectionMode();
                holder.container.performClick();
            }
            return true;
        }

        public ProductAdapter() {
        }

        @Override
        public int getItemCount() {
            return products.size();
        }

        /**
         * Clears every product's flag and redraws all rows; callers empty selectedIds themselves.
         */
        public void clearSelection() {
            for (Product product : products) {
                product.setFeatured(false);
            }
            notifyDataSetChanged();
        }

        /**
         * A null list is ignored so the previous rows stay visible; otherwise the contents are
         * replaced and every row is redrawn.
         */
        public void setProducts(ArrayList<Product> products) {
            if(products != null){
                this.products.clear();
                this.products.addAll(products);
                notifyDataSetChanged();
            }
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
            Logger.log("fatal", "onBindViewHolder : " + position);
            ProductViewHolder productViewHolder = (ProductViewHolder) holder;
            final Product item = products.get(position);
            com.bumptech.glide.request.RequestOptions options = new com.bumptech.glide.request.RequestOptions().placeholder(R.drawable.thumb_board_product);
            // Row numbers are 1-based, so position 0 shows "1".
            productViewHolder.positionText.setText((position + 1) + "");
            productViewHolder.nameText.setText(item.getTitle());
            productViewHolder.descriptionText.setText(item.getDescription());
            if (!TextUtils.isEmpty(item.getPrice())) {
                productViewHolder.priceText.setVisibility(View.VISIBLE);
                productViewHolder.priceText.setText(String.format(getString(R.string.pound), item.getPrice()));
            } else {
                productViewHolder.priceText.setVisibility(View.GONE);
            }
            // A tag type of 2 shows the featured badge, any other non-zero value shows the new
            // badge, and 0 hides the badge.
            if (item.getTagType() != 0) {
                productViewHolder.badge.setVisibility(View.VISIBLE);
                int resId = item.getTagType() == 2 ? R.drawable.ic_badge_featured : R.drawable.ic_badge_new;
                productViewHolder.badge.setImageResource(resId);
            } else {
                productViewHolder.badge.setVisibility(View.GONE);
            }
            // In selection mode the empty box is hidden and selected rows get a tick and a light
            // blue background; outside it every row is white and shows the box.
            if (selectionMode) {
                int selectedBg = item.isFeatured() ? R.color.colorLightBlue : R.color.colorWhite;
                productViewHolder.container.setBackgroundResource(selectedBg);
                productViewHolder.checkBox.setVisibility(View.GONE);
                productViewHolder.checkedIcon.setVisibility(item.isFeatured() ? View.VISIBLE : View.GONE);

            } else {
                productViewHolder.container.setBackgroundResource(R.color.colorWhite);
                productViewHolder.checkBox.setVisibility(View.VISIBLE);
                productViewHolder.checkedIcon.setVisibility(View.GONE);
            }

            String imageUrl = item.getCoverImage();

            // An empty cover URL sets the placeholder directly; otherwise Glide loads the image
            // and shows the same placeholder until it arrives.
            if (!TextUtils.isEmpty(imageUrl)) {
                com.bumptech.glide.Glide
                        .with(CatalogueFragment.this.requireActivity())
                        .load(imageUrl)
                        .apply(options)
                        .into(productViewHolder.image);
            } else {
                productViewHolder.image.setImageResource(R.drawable.thumb_board_product);
            }

            // The listeners capture this bind's product and position, and each rebind replaces
            // them.
            productViewHolder.container.setOnClickListener(v -> onItemClick(item, position, v));
            productViewHolder.container.setOnLongClickListener(v -> onItemLongClick(productViewHolder, v));
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_product, parent, false);
            return new ProductViewHolder(view);
        }

        /**
         * Looks up a row's child views once when the row is inflated, so binding needs no further
         * lookups.
         */
        protected class ProductViewHolder extends RecyclerView.ViewHolder {
            private final View container;
            private final ImageView image;
            private final ImageView checkBox;
            private final ImageView checkedIcon;
            private final ImageView badge;
            private final TextView positionText;
            private final TextView nameText;
            private final TextView descriptionText;
            private final TextView priceText;


            public ProductViewHolder(View v) {
                super(v);
                container = v.findViewById(R.id.container);
                image = v.findViewById(R.id.iv_image);
                checkBox = v.findViewById(R.id.iv_check);
                checkedIcon = v.findViewById(R.id.iv_checked);
                badge = v.findViewById(R.id.iv_badge);
                positionText = v.findViewById(R.id.tv_row);
                nameText = v.findViewById(R.id.tv_name);
                descriptionText = v.findViewById(R.id.tv_description);
                priceText = v.findViewById(R.id.tv_price);
            }
        }
    }

    public void handleBack() {
        if (getActivity() == null && isVisible()) return;
        // With a non-empty selection, back only leaves selection mode; otherwise it finishes the
        // host activity.
        if (selectedIds != null && !selectedIds.isEmpty()) {
            exitSelectionMode();
        } else {
            getActivity().finish();
        }
    }
}
