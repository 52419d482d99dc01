/*
 * Runs a screen for creating or editing one catalogue product: title, price, description, a
 * one-of-two tag choice and up to four images, plus a horizontal strip of products already added
 * during this visit. onCreate reads the product, linq id and an optional share option from the
 * arguments. A non-null share option switches to an add-many mode, where each save is put at the
 * head of the product strip, the form is reset and a share bottom sheet may open. Picked images
 * become placeholder assets that the shared UploadManager uploads, and its status callbacks fill
 * in their url and id. Each edit, tag change and upload update runs updateSaveState, which gates
 * the save and submit cards. Saves and deletes go through ProductActionViewModel, whose LiveData
 * results drive a progress dialog and the steps that follow.
 */
package com.taltenia.fragments;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Pair;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.Group;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.text.HtmlCompat;
import androidx.core.widget.NestedScrollView;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.fxn.pix.Pix;
import com.fxn.pix.PickOptions;
import com.i2e1.taltenia.R;
import com.taltenia.application.AppController;
import com.i2e1.taltenia.model.Asset;
import com.i2e1.taltenia.model.ChatHeadData;
import com.i2e1.taltenia.model.LanguageSetting;
import com.i2e1.taltenia.model.UploadItem;
import com.i2e1.taltenia.cards.model.ActionType;
import com.i2e1.taltenia.listing.Product;
import com.i2e1.taltenia.share.AppUtils;
import com.i2e1.taltenia.share.Callback;
import com.i2e1.taltenia.share.LocaleHelper;
import com.i2e1.taltenia.share.Logger;
import com.i2e1.taltenia.share.UploadManager;
import com.i2e1.taltenia.viewmodel.ProductActionViewModel;
import com.i2e1.taltenia.widget.CustomFontCheckBox;
import com.i2e1.taltenia.widget.CustomFontTextView;
import com.i2e1.taltenia.widget.DecimalDigitsInputFilter;

import media.picker.model.ImageResult;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

/**
 * Implements View.OnClickListener so the save card, submit card, bind text and share button all
 * land in onClick, which branches on the clicked view's id.
 */
public class CatalogueEditFragment extends BaseFragment implements View.OnClickListener {

    private ImageView expandArrow;
    private EditText titleInput, priceInput, descriptionInput;
    private CustomFontTextView priceHint;
    private CustomFontTextView shareButton;
    /**
     * -1 means a delete targets the product being edited, so a successful delete finishes the
     * activity. Any other value is the row in productAdapter.products to drop once the delete
     * succeeds; onProductClick sets it.
     */
    private int deletePosition = -1;
    private CustomFontTextView titleLabel, sectionLabel, descriptionLabel, bindViewText, submitLabel, priceLabel, detailsToggleLabel;
    private CustomFontTextView titleCounter;
    private CustomFontTextView descriptionCounter;
    /**
     * Given to the share bottom sheet as its dismiss listener, so closing the sheet reports the
     * listed product ids and finishes the activity.
     */
    private Callback onSaveListener = () -> onProductsSaved();
    /**
     * Cleared by onClick when the bind text starts the save. onUpdateResult then skips the share
     * sheet and keeps the user on the form.
     */
    private boolean shouldShowShareDialog = true;
    private Group detailsGroup;
    /**
     * True only when the argument product has a productId above zero. It controls whether the
     * delete menu is inflated and whether the submit label reads update or add.
     */
    private boolean isExistingProduct = false;
    private CustomFontCheckBox optionOneCheckBox, optionTwoCheckBox;
    private View inputBackground;
    /**
     * Backing model of the form. Its image list is the list handed to imageAdapter, in bindViews
     * and again in resetForm, so adding to or removing from product.getImages() changes what the
     * image strip shows.
     */
    private Product product;
    /**
     * The product sent by the pending update request, kept so onUpdateResult can put it into the
     * product strip. It is set to null after every success or error result.
     */
    private Product newProduct;
    private ImageListAdapter imageAdapter;
    private ProductListAdapter productAdapter;
    private RecyclerView imageRecycler;
    @ColorInt
    private int accentColor;
    private UploadManager imageUploader;
    private ProgressDialog progressDialog;
    private TextView listHeaderText;
    private RecyclerView productRecycler;
    private CardView submitCard, saveCard;
    private View shareRow;
    private TextView headerText;
    private ViewGroup rootLayout;
    /**
     * Comma-joined asset ids of the images the product arrived with. refreshImagesChanged compares
     * it case-insensitively with the current join; for example, loaded ids 11 and 12 give "11,12",
     * and removing the first image gives "12", which marks the images as changed.
     */
    private String originalImageIds = "";
    private boolean imagesChanged = false;
    /**
     * Starts true, so a form holding only images that were already saved counts as fully uploaded.
     * updateUploadState recomputes it after each image change.
     */
    private boolean allImagesUploaded = true;

    private ProductActionViewModel viewModel;
    /**
     * Maps a picked file's path, the same string passed to startUpload, to its upload item and
     * placeholder asset. onImageUpload looks up callback ids here and ignores ids that are not
     * present.
     */
    private HashMap<String, Pair<UploadItem, Asset>> pendingUploads = new HashMap<String, Pair<UploadItem, Asset>>();

    private LinearLayoutManager imageLayoutManager;

    /**
     * Lets ImageListAdapter tell freshly picked images (drawn from the local uri with an upload
     * status) from saved ones (drawn from asset.url).
     */
    private HashMap<Asset, UploadItem> imageItems = new HashMap<>();
    /**
     * Stays -1 when the argument is absent. It is used in the upload folder
     * "listings/original/<linqId>" and as the first element of the update and delete request
     * pairs.
     */
    private int linqId = -1;
    /**
     * Non-null switches the screen into add-many mode: populateForm shows the submit card and bind
     * text, and onViewCreated opens the image picker at once.
     */
    private ChatHeadData shareOption = null;
    /**
     * Built by LocaleHelper from languageCode. refreshTexts, the warning toast, the picker title
     * and the add-image label read their strings through it instead of the fragment's own
     * resources.
     */
    private Context localizedContext;
    private String languageCode = "";

    /**
     * Finds the first tracked upload whose status is not UPLOADED and stops there. Entries with a
     * null pair or null item are skipped, and an empty map leaves the flag true.
     */
    private void updateUploadState() {
        allImagesUploaded = true;
        for (String key : pendingUploads.keySet()) {
            Pair<UploadItem, Asset> item = pendingUploads.get(key);
            if (item == null || item.first == null) continue;
            UploadItem uploadItem = item.first;
            if (uploadItem.status != UploadItem.UploadStatus.UPLOADED) {
                allImagesUploaded = false;
                break;
            }
        }
    }

    /**
     * Re-evaluates the buttons each time the fragment resumes. Filling the form in populateForm
     * does not trigger this check itself.
     */
    @Override
    public void onResume() {
        super.onResume();
        updateSaveState();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!hidden)
            updateSaveState();
    }

    /**
     * Compares trimmed title, price and description, the tag type and imagesChanged against the
     * loaded product. With no difference, both cards are disabled and false is returned. With a
     * difference but no images, an empty title or an unfinished upload, the cards are also
     * disabled and the result is forced to false. For example, editing the title while the image
     * list is empty returns false. Only when every check passes are both cards tinted colorPrimary
     * and enabled.
     */
    private synchronized boolean updateSaveState() {
        boolean hasUnsavedChanges = imagesChanged || (!product.getDescription()
                .equals(descriptionInput.getText().toString().trim()))
                || (!product.getTitle().equals(titleInput.getText().toString().trim()))
                || (!product.getPrice().equals(priceInput.getText().toString().trim()))
                || (product.getTagType() != getSelectedType());

        Logger.logFatal("checkForUnsavedChanges : " + hasUnsavedChanges + ", isImageEdited : " + imagesChanged);
        if (!hasUnsavedChanges) {
            saveCard.setCardBackgroundColor(ColorStateList.valueOf(getResources().getColor(R.color.disable_blue)));
            saveCard.setEnabled(false);
            submitCard.setCardBackgroundColor(ColorStateList.valueOf(getResources().getColor(R.color.disable_blue)));
            submitCard.setEnabled(false);
        } else if ((product.getImages().size() <= 0) || titleInput.getText().toString().trim().isEmpty() || !allImagesUploaded) {
            hasUnsavedChanges = false;
            saveCard.setCardBackgroundColor(ColorStateList.valueOf(getResources().getColor(R.color.disable_blue)));
            saveCard.setEnabled(false);
            submitCard.setCardBackgroundColor(ColorStateList.valueOf(getResources().getColor(R.color.disable_blue)));
            submitCard.setEnabled(false);
        } else {
            saveCard.setCardBackgroundColor(ColorStateList.valueOf(getResources().getColor(R.color.colorPrimary)));
            saveCard.setEnabled(true);
            submitCard.setCardBackgroundColor(ColorStateList.valueOf(getResources().getColor(R.color.colorPrimary)));
            submitCard.setEnabled(true);
        }
        return hasUnsavedChanges;
    }

    /**
     * Rebuilds the id join in list order, so reordering or a placeholder whose assetId has not
     * been filled in yet also counts as a change. updateUploadState must run before
     * updateSaveState, because the save check reads allImagesUploaded.
     */
    private void refreshImagesChanged() {
        String newImageIds = "";
        for (Asset asset : product.getImages()) {
            if (!TextUtils.isEmpty(newImageIds))
                newImageIds += ",";
            newImageIds += asset.assetId;
        }
        imagesChanged = !originalImageIds.equalsIgnoreCase(newImageIds);
        updateUploadState();
        updateSaveState();
    }

    /**
     * Clearing the inputs fires their text watchers while the old product is still in place.
     * Clearing the adapter's list and then handing that same list to the new Product keeps the
     * form model and the image strip sharing one list.
     */
    private void resetForm() {
        titleInput.setText(null);
        priceInput.setText(null);
        descriptionInput.setText(null);
        pendingUploads.clear();
        imageItems.clear();
        imageAdapter.images.clear();
        imageAdapter.notifyDataSetChanged();
        product = new Product();
        product.setImages(imageAdapter.images);
    }

    /**
     * Only inflates the layout; view lookup and wiring happen in onViewCreated.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.catalogue_edit_fragment, container, false);
    }

    /**
     * Needs readArguments (from onCreate) to have run, since the image adapter is built on
     * product.getImages(). If that list is null, the adapter shows a single add tile.
     */
    private void bindViews(View view) {
        shareRow = view.findViewById(R.id.layout_share);
        headerText = view.findViewById(R.id.header_text);
        inputBackground = view.findViewById(R.id.inputLayout);
        NestedScrollView nsv = view.findViewById(R.id.scrollView);
        titleInput = view.findViewById(R.id.title_input);
        priceInput = view.findViewById(R.id.price_input);
        priceHint = view.findViewById(R.id.hint);

        descriptionInput = view.findViewById(R.id.description_input);
        optionOneCheckBox = view.findViewById(R.id.new_arrival_toggle);
        optionTwoCheckBox = view.findViewById(R.id.best_seller_toggle);
        saveCard = view.findViewById(R.id.save_card);
        submitCard = view.findViewById(R.id.submit_card);

        titleLabel = view.findViewById(R.id.title_label);
        titleCounter = view.findViewById(R.id.title_count);
        sectionLabel = view.findViewById(R.id.section_label);
        descriptionLabel = view.findViewById(R.id.description_label);
        descriptionCounter = view.findViewById(R.id.description_count);
        shareButton = view.findViewById(R.id.edit_product_info);
        bindViewText = view.findViewById(R.id.bind_view_text);
        submitLabel = view.findViewById(R.id.submit_label);
        priceLabel = view.findViewById(R.id.price_label);
        detailsToggleLabel = view.findViewById(R.id.toggle_title);
        expandArrow = view.findViewById(R.id.toggle_arrow);
        detailsGroup = view.findViewById(R.id.product_details);
        rootLayout = view.findViewById(R.id.root_layout);


        imageRecycler = view.findViewById(R.id.image_list);


        imageAdapter = new ImageListAdapter(product.getImages());
        imageLayoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false);
        imageRecycler.setLayoutManager(imageLayoutManager);
        imageRecycler.setAdapter(imageAdapter);
        // The listener returns false, so touches still reach the inputs and lists underneath after
        // the keyboard check.
        rootLayout.setOnTouchListener((v, event) -> onRootTouch(v, event));
        view.findViewById(R.id.toggle_details)
                .setOnClickListener((v) -> onToggleClick(v));
        // Starts keyboard tracking; onDestroyView removes the listener again.
        attachLayoutListener();

        listHeaderText = view.findViewById(R.id.list_header);
        productRecycler = view.findViewById(R.id.product_list);
        productAdapter = new ProductListAdapter(new ArrayList<Product>());
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false);
        productRecycler.setLayoutManager(layoutManager);
        productRecycler.setAdapter(productAdapter);
    }

    /**
     * On a finger down anywhere on the root, calls AppUtils.toggleKeyboard only while the layout
     * listener has marked the keyboard as visible. Returning false keeps the touch from being
     * consumed.
     */
    private boolean onRootTouch(View v, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            if (keyboardVisible)
                AppUtils.toggleKeyboard(getActivity());
        }
        return false;
    }

    private void onToggleClick(View v) {
        toggleDetails();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        // setHasOptionsMenu is what makes onCreateOptionsMenu run, which adds the delete item for
        // existing products.
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);
        readArguments();

        accentColor = AppUtils.getCompatColor(getActivity(), R.color.colorPrimary);

        setupImageUploader();

        // The view model is scoped to the activity, so its update and delete LiveData outlive this
        // fragment's view. Observers are attached with the view lifecycle owner only when a
        // request is made.
        viewModel = new ViewModelProvider(requireActivity()).get(ProductActionViewModel.class);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // UploadManager is a shared instance, so its listener would outlive this fragment.
        imageUploader.removeStatusListener(imageUploadListener);
    }

    @Override
    public void onDestroyView() {
        // The root view is being released, so the global layout listener is removed from its tree
        // observer. Both flags are reset so a new view can attach the listener again.
        super.onDestroyView();
        keyboardVisible = false;
        if (layoutListenerAttached)
            rootLayout.getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
        layoutListenerAttached = false;
    }

    /**
     * Safe to call with no dialog yet; showProgress calls it first so only one progress dialog is
     * ever tracked.
     */
    private void dismissProgress() {
        if (progressDialog != null)
            progressDialog.dismiss();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 12345 is the request code given to the picker options in onViewCreated and
        // openImagePicker.
        if (requestCode == 12345) {
            if (resultCode == Activity.RESULT_OK) {

                ArrayList<ImageResult> images = data.getParcelableArrayListExtra("MODEL_LIST");
                if (images != null && images.size() > 0) {
                    if (product.getImages() == null)
                        product.setImages(new ArrayList<>());
                    for (int i = 0; i < images.size(); i++) {
                        // Caps the product at four images: with three already present and two
                        // picked, only the first picked image is added.
                        if (product.getImages().size() < 4) {
                            Uri uri = images.get(i).uri;
                            if (uri != null && !TextUtils.isEmpty(uri.getPath())) {

                                // The placeholder asset is added at once so its tile appears
                                // before the upload finishes. onImageUpload later copies the
                                // uploaded url and id into this same object.
                                Asset asset = new Asset(6, 0);
                                product.getImages().add(asset);

                                UploadItem item = new UploadItem(uri, "");
                                // Both maps are filled before startUpload so that an early status
                                // callback already finds its entry. With linqId 42, the upload
                                // folder becomes "listings/original/42".
                                pendingUploads.put(uri.getPath(), new Pair<>(item, asset));
                                imageItems.put(asset, item);
                                imageUploader.startUpload(uri.getPath(),
                                        "listings/original/" + linqId);
                            }
                        }
                    }
                    imageAdapter.notifyDataSetChanged();
                    refreshImagesChanged();
                }
            }
        }
    }

    /**
     * Requires the host to be an AppCompatActivity. The title is blanked and the up arrow shown.
     */
    private void setupToolbar(View v) {
        Toolbar toolbar = v.findViewById(R.id.toolbar);
        ((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle("");
        ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayShowHomeEnabled(true);
    }


    /**
     * The texts and check states are set before any watcher or change listener is attached, so
     * filling the form does not run updateSaveState; onResume does that check.
     */
    private void populateForm() {

        descriptionInput.setText(product.getDescription());
        if (!TextUtils.isEmpty(product.getPrice())) {
            priceInput.setText(product.getPrice());
            priceHint.setVisibility(View.VISIBLE);
        } else {
            priceHint.setVisibility(View.GONE);
        }

        // Tag type 1 maps to the first checkbox and 2 to the second; any other value leaves both
        // unchecked.
        optionOneCheckBox.setChecked(product.getTagType() == 1);
        optionTwoCheckBox.setChecked(product.getTagType() == 2);

        optionOneCheckBox.setOnCheckedChangeListener((b, check) -> onOptionOneChanged(b, check));
        optionTwoCheckBox.setOnCheckedChangeListener((b, check) -> onOptionTwoChanged(b, check));

        titleInput.setText(product.getTitle());

        // The counter format receives the current length and 500 for the description, and 40 for
        // the title.
        descriptionCounter.setText(String.format(getString(R.string.count_200), product.getDescription().length(), 500));
        titleCounter.setText(String.format(getString(R.string.count_200), product.getTitle().length(), 40));


        descriptionInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                descriptionCounter.setText(String.format(Locale.ENGLISH, getString(R.string.count_200), s.length(), 500));
                updateSaveState();
            }
        });
        titleInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                titleCounter.setText(String.format(Locale.ENGLISH, getString(R.string.count_200), s.length(), 40));
                updateSaveState();
            }
        });

        // Price input goes through DecimalDigitsInputFilter and a ten-character length filter.
        priceInput.setFilters(new InputFilter[]{new DecimalDigitsInputFilter(), new InputFilter.LengthFilter(10)});
        priceInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {

                // The price hint is shown only while the price field holds at least one character.
                if (s.length() < 1) {
                    priceHint.setVisibility(View.GONE);
                } else {
                    priceHint.setVisibility(View.VISIBLE);
                }
                updateSaveState();
            }
        });
        priceInput.setOnFocusChangeListener((v, hasFocus) -> onPriceFocusChanged(v, hasFocus));
        shareButton.setOnClickListener(this);
        saveCard.setOnClickListener(this);
        submitCard.setOnClickListener(this);
        bindViewText.setOnClickListener(this);
        // Share mode shows the submit card and bind text and hides the save card. The share button
        // is shown only outside share mode and when shouldShowBrochure is true.
        saveCard.setVisibility(shareOption != null ? View.GONE : View.VISIBLE);
        submitCard.setVisibility(shareOption != null ? View.VISIBLE : View.GONE);
        bindViewText.setVisibility(shareOption != null ? View.VISIBLE : View.GONE);
        shareButton.setVisibility(shareOption != null || !shouldShowBrochure ? View.GONE : View.VISIBLE);
        shareRow.setOnClickListener(v -> onLanguageToggleClick(v));
    }

    /**
     * Checking one tag unchecks the other, which fires the other listener with false. Both
     * listeners then re-run updateSaveState, so getSelectedType always sees the final pair.
     */
    private void onOptionOneChanged(CompoundButton b, boolean check) {
        if (check)
            optionTwoCheckBox.setChecked(false);
        updateSaveState();
    }

    private void onOptionTwoChanged(CompoundButton b, boolean check) {
        if (check)
            optionOneCheckBox.setChecked(false);
        updateSaveState();
    }

    /**
     * Swaps the price row's background between the active and normal input drawables as focus
     * changes.
     */
    private void onPriceFocusChanged(View v, boolean hasFocus) {
        if (hasFocus)
            inputBackground.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.bg_input_field_active, null));
        else
            inputBackground.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.bg_input_field, null));
    }

    /**
     * Toggling languageCode rebuilds localizedContext and
     * re-applies every text.
     */
    private void onLanguageToggleClick(View v) {
        languageCode = AppUtils.toggleLanguage(languageCode);
        LanguageSetting setting = new LanguageSetting();
        setting.languageCode = languageCode;
        // Only views updated in refreshTexts change language. The title and description counters
        // still format with getString from the fragment's own resources.
        localizedContext = LocaleHelper.applyLocale(getActivity(), setting);
        refreshTexts();
    }

    /**
     * The product id is narrowed from long to int for the request list. The result comes back
     * through deleteObserver, bound to the view lifecycle.
     */
    private void deleteProduct(long productId) {
        viewModel.getDeleteResult().observe(getViewLifecycleOwner(), deleteObserver);
        ArrayList<Integer> ids = new ArrayList<>();
        ids.add((int) productId);
        viewModel.requestDelete(new Pair<>(linqId, ids));
    }

    /**
     * Returns 1 or 2 for the checked tag, and 0 when neither is checked or the views are not bound
     * yet.
     */
    private int getSelectedType() {
        if (optionOneCheckBox != null) {
            if (optionOneCheckBox.isChecked()) return 1;
            if (optionTwoCheckBox.isChecked()) return 2;
        }
        return 0;
    }

    private Observer<Integer> deleteObserver = (state) -> onDeleteResult(state);

    /**
     * Copies the product strip and builds a "productIds" parameter; for example, products 7 and 9
     * give "7,9", and an empty strip gives an empty string.
     */
    private Pair<ArrayList<Product>, HashMap<String, String>> collectProductIds() {
        String ids = "";
        HashMap<String, String> params = new HashMap<>();
        ArrayList<Product> products = new ArrayList<>(productAdapter.products);
        StringBuilder idBuilder = new StringBuilder();
        for (int i = 0; i < productAdapter.products.size(); i++) {
            if (i > 0)
                idBuilder.append(",");
            idBuilder.append(productAdapter.products.get(i).getProductId());
        }
        ids = idBuilder.toString();
        params.put("productIds", ids);
        return new Pair<>(products, params);
    }

    private Observer<Pair<Integer, ArrayList<Integer>>> updateObserver = (result) -> onUpdateResult(result);
    /**
     * Places a custom-view toast just above the submit card. For a card top at 1500 px, a measured
     * height of 120 px and a 16sdp offset of 40 px, y = 1500 - 120 - 40 = 1340. The toast is built
     * on the application context from AppController.
     */
    private void showWarningToast() {
        View layout = LayoutInflater.from(getActivity()).inflate(R.layout.custom_toast_view, null);
        CustomFontTextView text = layout.findViewById(R.id.text);
        text.setText(HtmlCompat.fromHtml(localizedContext.getString(R.string.please_add_at_least_one_image_to_get_started), HtmlCompat.FROM_HTML_MODE_COMPACT));
        int[] pos = new int[2];
        ((View) submitCard).getLocationOnScreen(pos);
        int offset = getResources().getDimensionPixelSize(R.dimen._16sdp);
        Toast toast = new Toast(AppController.getInstance());
        toast.setGravity(Gravity.FILL_HORIZONTAL | Gravity.TOP, 0, pos[1] - ((View) submitCard).getMeasuredHeight() - offset);
        toast.setView(layout);
        toast.setDuration(Toast.LENGTH_SHORT);
        toast.show();
    }

    /**
     * State 0 means the request is running, 1 means success, and anything else is an error. On
     * success, deletePosition -1 finishes the activity with RESULT_OK. Otherwise the row is
     * removed only if that index still exists, and the strip header is hidden when the strip
     * empties.
     */
    private void onDeleteResult(Integer state) {
        Logger.logFatal("deleteProductObserver state : " + state);

        if (state == 0) {
            showProgress();
        } else if (state == 1) {
            dismissProgress();
            if (deletePosition == -1) {
                requireActivity().setResult(Activity.RESULT_OK);
                requireActivity().finish();
            } else {
                if (productAdapter.products.size() > deletePosition) {
                    productAdapter.products.remove(deletePosition);
                    productAdapter.notifyDataSetChanged();
                    if (productAdapter.products.isEmpty())
                        listHeaderText.setVisibility(View.GONE);
                }
            }
        } else {
            dismissProgress();
            AppUtils.showToast(requireContext(), requireContext().getString(R.string.something_went_wrong));
        }
    }

    /**
     * Sends the ids of every product in the saved list to markProductIdsSent, then closes the
     * activity.
     */
    private void onProductsSaved() {
        ArrayList<Long> idList = new ArrayList<>();
        for (int i = 0; i < productAdapter.products.size(); i++) {
            idList.add(productAdapter.products.get(i).getProductId());
        }
        viewModel.markProductIdsSent(idList);
        // getActivity returns null once the fragment is detached, in which case finish is skipped.
        if (getActivity() != null) getActivity().finish();
    }

    /**
     * result.first carries the state (0 running, 1 done, other failed) and result.second the
     * returned id list. Outside share mode, success just finishes with RESULT_OK. In share mode
     * the saved product is put at the head of the strip only when ids came back, and then the form
     * is reset for the next entry.
     */
    private void onUpdateResult(Pair result) {
        Logger.logFatal("updateProductObserver result : " + result);
        if ((int) result.first == 0) {
            showProgress();
        } else if ((int) result.first == 1) {
            dismissProgress();
            requireActivity().setResult(Activity.RESULT_OK);
            if (shareOption == null) {
                requireActivity().finish();
            } else {
                if (result.second != null && !((ArrayList<Integer>) result.second).isEmpty()) {
                    // newProduct received product.getImages() in onClick, and resetForm clears the
                    // adapter's list. Copying the images first keeps the listed product's images
                    // from being cleared along with the form.
                    ArrayList<Asset> temp = new ArrayList<>(newProduct.getImages());
                    newProduct.setImages(temp);
                    productAdapter.products.add(0, newProduct);
                    productAdapter.notifyDataSetChanged();
                    resetForm();
                    listHeaderText.setVisibility(View.VISIBLE);
                }
                if (shouldShowShareDialog) {
                    Pair<ArrayList<Product>, HashMap<String, String>> listToShare = collectProductIds();
                    shareOption.message = "catalogue";
                    shareOption.extras = listToShare.second;
                    // The sheet can be dismissed only when the package name from
                    // getWhatsAppBusinessPackage does not contain "com.whatsapp". Its dismiss
                    // listener, onSaveListener, reports the ids and closes the activity.
                    shareOption.dismissible = !AppUtils.getWhatsAppBusinessPackage(requireContext()).contains("com.whatsapp");
                    shareOption.subtitle = "Catalogue";
                    shareOption.chatHeadName = "Catalogue";
                    ShareBottomSheetFragment shareBottomSheetDialog = new ShareBottomSheetFragment(shareOption);
                    Bundle arguments = new Bundle();
                    arguments.putParcelableArrayList("EXTRA_PRODUCT_LIST", listToShare.first);
                    shareBottomSheetDialog.setArguments(arguments);
                    shareBottomSheetDialog.show(getParentFragmentManager(), shareBottomSheetDialog.getTag());
                    shareBottomSheetDialog.setDismissListener(onSaveListener);
                }
            }
            newProduct = null;
        } else {
            dismissProgress();
            AppUtils.showToast(requireContext(), requireContext().getString(R.string.something_went_wrong));
            newProduct = null;
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The localized context must exist before refreshTexts, and bindViews must come before
        // both refreshTexts and populateForm, since those write into the bound views.
        languageCode = AppController.getAppPreferences().getLanguageCode();
        LanguageSetting setting = new LanguageSetting();
        setting.languageCode = languageCode;
        localizedContext = LocaleHelper.applyLocale(getActivity(), setting);
        setupToolbar(view);
        bindViews(view);
        refreshTexts();
        populateForm();

        // In share mode the picker opens straight away for a single image, and its result comes
        // back through onActivityResult with request code 12345.
        if (shareOption != null) {
            PickOptions options = PickOptions.init();
            options.setRequestCode(12345);
            options.setCount(1);
            options.setPreview(false);
            options.setShowCamera(true);
            options.setMode(1);
            options.setAspectRatio(-1, -1);
            options.setTitle(localizedContext.getString(R.string.select_photo_caps));
            options.setType("CATALOG");
            Pix.start(this, options, "CatalogueEdit");
        }
    }

    /**
     * Closes the confirm dialog before sending the delete, so the progress dialog from the
     * observer is not stacked under it.
     */
    private void onDeleteConfirmed(AlertDialog dialog, long productId, View view) {
        dialog.dismiss();
        deleteProduct(productId);

    }

    /**
     * Maps the uploader's status codes: 0 pending, 1 uploading, 2 and 3 failed, and 4 uploaded. On
     * 4 the asset takes the url and id that the uploader holds for that path. Other codes leave
     * the status unchanged but still redraw the tile and refresh the change and save state.
     */
    private void onImageUpload(String id, int status) {
        Logger.log("fatal", "imageUploadCallback.onImageUpload : " + (id) + " -- " + pendingUploads.containsKey(id) + ", status : " + status + ",   " + pendingUploads);
        Pair<UploadItem, Asset> item = pendingUploads.get(id);
        if (item == null || item.first == null) return;
        UploadItem uploadItem = item.first;
        switch (status) {
            case 0:
                uploadItem.status = UploadItem.UploadStatus.PENDING;
                break;
            case 1:
                uploadItem.status = UploadItem.UploadStatus.UPLOADING;
                break;
            case 2:
                uploadItem.status = UploadItem.UploadStatus.FAILED;
                break;
            case 3:
                uploadItem.status = UploadItem.UploadStatus.FAILED;
                break;
            case 4:
                uploadItem.status = UploadItem.UploadStatus.UPLOADED;
                item.second.url = imageUploader.getState(item.first.uri.getPath()).url;
                item.second.assetId = imageUploader.getState(item.first.uri.getPath()).id;
                break;
        }
        // Redraws only the changed tile when the asset is still in the list; a removed image
        // yields -1 and no redraw.
        int index = product.getImages().indexOf(item.second);
        if (index != -1)
            imageAdapter.notifyItemChanged(index);
        refreshImagesChanged();
    }

    /**
     * Removes by adapter position from the shared image list, then drops both tracking entries.
     * Later status callbacks for that path then find no entry and return early.
     */
    private void removeImage(int position, DialogInterface dialog, int btnId) {
        dialog.dismiss();
        Asset asset = product.getImages().remove(position);
        imageAdapter.notifyDataSetChanged();
        UploadItem item = imageItems.get(asset);
        if (item != null) {
            imageItems.remove(asset);
            if (item.uri != null)
                pendingUploads.remove(item.uri.getPath());
        }
        refreshImagesChanged();
    }

    /**
     * The original id string is built with the same comma join as refreshImagesChanged, so the two
     * compare equal until the images change.
     */
    private void readArguments() {
        if (getArguments() == null)
            return;
        if (getArguments().containsKey("EXTRA_PRODUCT"))
            product = getArguments().getParcelable("EXTRA_PRODUCT");
        if (getArguments().containsKey("EXTRA_LINQ_ID"))
            linqId = getArguments().getInt("EXTRA_LINQ_ID", -1);
        // Checked before the empty fallback is made, so a missing product or one with a
        // non-positive id counts as new.
        isExistingProduct = product != null && product.getProductId() > 0;
        if (product == null)
            product = new Product();

        originalImageIds = "";
        if (product.getImages() != null) {
            for (Asset asset : product.getImages()) {
                if (!TextUtils.isEmpty(originalImageIds))
                    originalImageIds += ",";
                originalImageIds += asset.assetId;
            }
        }
        if (getArguments().containsKey("EXTRA_SHARE_OPTION"))
            shareOption = getArguments().getParcelable("EXTRA_SHARE_OPTION");
        if (getArguments().containsKey(ARG_SHOULD_SHOW_BROCHURE))
            shouldShowBrochure = getArguments().getBoolean(ARG_SHOULD_SHOW_BROCHURE, false);
    }

    /**
     * Empty titles are refused with a toast, and the keyboard is opened on the title field so it
     * can be filled.
     */
    private boolean validateTitle() {
        if (titleInput.getText() == null || TextUtils.isEmpty(titleInput.getText())) {
            AppUtils.showToast(getActivity(), getString(R.string.title_cannot_be_empty));
            AppUtils.showKeyboard(getActivity(), titleInput);
            return false;
        }
        return true;

    }

    /**
     * Keeps the product for onUpdateResult, observes the update result on the view lifecycle, and
     * sends a one-item list paired with linqId.
     */
    private void saveProduct(Product updatedProduct) {
        if (updatedProduct == null) return;
        newProduct = updatedProduct;
        viewModel.getUpdateResult().observe(getViewLifecycleOwner(), updateObserver);
        ArrayList<Product> list = new ArrayList<>();
        list.add(updatedProduct);
        viewModel.requestUpdate(new Pair<>(linqId, list));
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, @NonNull MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Only existing products get the delete menu; new products have nothing on the server to
        // delete.
        if (isExistingProduct)
            inflater.inflate(R.menu.edit_delete_menu, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.delete) {
            // -1 tells onDeleteResult that the edited product itself is being deleted, so success
            // closes the screen.
            deletePosition = -1;
            showDeleteDialog(product.getProductId());
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.save_card:
            case R.id.submit_card:
            case R.id.bind_view_text:
                // The bind text is always clickable, so it checks for images and finished uploads
                // itself and shows the warning toast otherwise. The save and submit cards rely on
                // updateSaveState having disabled them.
                if (v.getId() == R.id.bind_view_text && (product.getImages() == null || product.getImages().isEmpty() || !allImagesUploaded)) {
                    showWarningToast();
                    break;
                }
                if (validateTitle()) {
                    // A fresh Product is built from the trimmed inputs. It is tagged with the
                    // current time when a tag is chosen and 0 otherwise, and it carries the
                    // current image list.
                    Product updatedProduct = new Product();
                    updatedProduct.setProductId(product.getProductId());
                    updatedProduct.setTitle(titleInput.getText().toString().trim());
                    updatedProduct.setPrice(priceInput.getText().toString().trim());
                    updatedProduct.setDescription(descriptionInput.getText().toString().trim());
                    updatedProduct.setTagType(getSelectedType());
                    updatedProduct.setNewArrivalTime(updatedProduct.getTagType() != 0 ? System.currentTimeMillis() : 0);
                    updatedProduct.setImages(product.getImages());
                    shouldShowShareDialog = v.getId() != R.id.bind_view_text;
                    saveProduct(updatedProduct);
                } else if (v.getId() == R.id.bind_view_text) {
                    showWarningToast();
                }
                break;
            case R.id.edit_product_info:
                AppUtils.openEditSection(getActivity(), linqId, ActionType.EDIT_MENU.getValue(), "Catalogue");
                break;
        }
    }

    /**
     * Builds the confirm dialog from a custom layout. It is shown inside a try block and then
     * widened to full screen width with wrapped height. The confirm button's delete uses the
     * current deletePosition to decide what happens on success.
     */
    private void showDeleteDialog(long productId) {
        AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity(), 2132017164);
        View view = getLayoutInflater().inflate(R.layout.product_delete_dialog, null);
        builder.setView(view);
        builder.setCancelable(true);
        AlertDialog dialog = builder.create();
        view.findViewById(R.id.cancel).setOnClickListener((v) -> dialog.dismiss());
        view.findViewById(R.id.remove).setOnClickListener((v) -> onDeleteConfirmed(dialog, productId, v));
        try {
            dialog.show();
        } catch (Exception e) {
        }
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        Window window = dialog.getWindow();
        lp.copyFrom(window.getAttributes());
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        window.setAttributes(lp);
    }

    /**
     * The negative button only dismisses the dialog; the positive button runs removeImage for the
     * captured position. Both the show call and the full-width window setup match
     * showDeleteDialog.
     */
    private void showRemoveImageDialog(final int position) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), 2132017161);
        builder.setCancelable(true);

        builder.setTitle(getString(R.string.remove_images_confirmation));
        builder.setNegativeButton(getString(R.string.remove), (dialogInterface, i) -> dialogInterface.dismiss());

        builder.setPositiveButton(getString(R.string.remove_caps), (dialogInterface, i) -> removeImage(position, dialogInterface, i));
        AlertDialog dialog = builder.create();
        try {
            dialog.show();
        } catch (Exception e) {
        }
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        Window window = dialog.getWindow();
        lp.copyFrom(window.getAttributes());
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        window.setAttributes(lp);
    }

    /**
     * Registers this fragment's listener on the shared UploadManager instance; onDestroy removes
     * it.
     */
    private void setupImageUploader() {
        imageUploader = UploadManager.getInstance();
        imageUploader.addStatusListener(imageUploadListener);
    }

    /**
     * Re-applies every label and hint from localizedContext, choosing more or less by the details
     * group's current visibility. Detaching and reattaching the image adapter and layout manager
     * forces each tile to be rebuilt, so the add tile's label is redrawn in the new language.
     */
    private void refreshTexts() {
        titleLabel.setText(HtmlCompat.fromHtml(localizedContext.getString(R.string.title), HtmlCompat.FROM_HTML_MODE_COMPACT));
        sectionLabel.setText(HtmlCompat.fromHtml(localizedContext.getString(R.string.section), HtmlCompat.FROM_HTML_MODE_COMPACT));
        descriptionLabel.setText(HtmlCompat.fromHtml(localizedContext.getString(R.string.description), HtmlCompat.FROM_HTML_MODE_COMPACT));
        bindViewText.setText(HtmlCompat.fromHtml(localizedContext.getString(R.string.bind_views), HtmlCompat.FROM_HTML_MODE_COMPACT));
        submitLabel.setText(HtmlCompat.fromHtml(localizedContext.getString(isExistingProduct ? R.string.update : R.string.add), HtmlCompat.FROM_HTML_MODE_COMPACT));
        priceLabel.setText(HtmlCompat.fromHtml(localizedContext.getString(R.string.product_price), HtmlCompat.FROM_HTML_MODE_COMPACT));
        detailsToggleLabel.setText(HtmlCompat.fromHtml(localizedContext.getString(detailsGroup.getVisibility() == View.VISIBLE ? R.string.less : R.string.more), HtmlCompat.FROM_HTML_MODE_COMPACT));
        shareButton.setText(HtmlCompat.fromHtml(localizedContext.getString(R.string.share_and_edit_essential_details), HtmlCompat.FROM_HTML_MODE_COMPACT));

        titleInput.setHint(HtmlCompat.fromHtml(localizedContext.getString(R.string.enter_title), HtmlCompat.FROM_HTML_MODE_COMPACT));
        descriptionInput.setHint(HtmlCompat.fromHtml(localizedContext.getString(R.string.enter_description), HtmlCompat.FROM_HTML_MODE_COMPACT));
        priceInput.setHint(HtmlCompat.fromHtml(localizedContext.getString(R.string.enter_price), HtmlCompat.FROM_HTML_MODE_COMPACT));
        optionOneCheckBox.setText(localizedContext.getString(R.string.gift));
        optionTwoCheckBox.setText(localizedContext.getString(R.string.gemstone));
        imageRecycler.setAdapter(null);
        imageRecycler.setLayoutManager(null);
        imageRecycler.setAdapter(imageAdapter);
        imageRecycler.setLayoutManager(imageLayoutManager);
        imageAdapter.notifyDataSetChanged();
        headerText.setText(localizedContext.getString(R.string.your_products));
    }

    /**
     * Any earlier dialog is dismissed first. The new one cannot be cancelled, so it stays until a
     * result observer dismisses it.
     */
    private void showProgress() {
        dismissProgress();
        progressDialog = new ProgressDialog(requireContext());
        progressDialog.setMessage(requireContext().getString(R.string.uploading_caps));
        progressDialog.setCancelable(false);
        if (progressDialog != null)
            progressDialog.show();
    }

    /**
     * In share mode (submit card visible) the picker opens directly for maxCount images. Otherwise
     * CatalogueSourceDialog receives the origin tag and the same count.
     */
    private void openImagePicker(int maxCount) {
        if (submitCard.getVisibility() == View.VISIBLE) {
            PickOptions options = PickOptions.init();
            options.setRequestCode(12345);
            options.setCount(maxCount);
            options.setPreview(false);
            options.setShowCamera(true);
            options.setMode(1);
            options.setAspectRatio(-1, -1);
            options.setTitle(localizedContext.getString(R.string.select_photo_caps));
            options.setType("CATALOG");
            Pix.start(this, options, "CatalogueEdit");
        } else {
            CatalogueSourceDialog sourceDialog = new CatalogueSourceDialog();
            Bundle args = new Bundle();
            args.putString("EXTRA_ORIGIN", "CatalogueEdit");
            args.putInt("EXTRA_COUNT", maxCount);
            sourceDialog.setArguments(args);
            sourceDialog.show(getActivity().getSupportFragmentManager(), null);
        }


    }

    /**
     * Collapsing hides the group, sets the label from a numeric string resource id and resets the
     * arrow to 0 degrees. Expanding shows the group, sets the less label and turns the arrow 180
     * degrees.
     */
    private void toggleDetails() {
        if (detailsGroup.getVisibility() == View.VISIBLE) {
            detailsGroup.setVisibility(View.GONE);
            detailsToggleLabel.setText(HtmlCompat.fromHtml(localizedContext.getString(2131952608), HtmlCompat.FROM_HTML_MODE_COMPACT));
            expandArrow.setRotation(0);
        } else {
            detailsGroup.setVisibility(View.VISIBLE);
            detailsToggleLabel.setText(HtmlCompat.fromHtml(localizedContext.getString(R.string.less), HtmlCompat.FROM_HTML_MODE_COMPACT));
            expandArrow.setRotation(180);
        }
    }

    /**
     * Read from ARG_SHOULD_SHOW_BROCHURE in readArguments; populateForm shows the share button
     * only when this is true and no share option is present.
     */
    private boolean shouldShowBrochure = false;
    private static final String ARG_SHOULD_SHOW_BROCHURE = "EXTRA_SHOULD_SHOW_BROCHURE";

    /**
     * The flag prevents a second registration of the same listener on the root's tree observer.
     */
    protected void attachLayoutListener() {
        if (layoutListenerAttached)
            return;
        rootLayout.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
        layoutListenerAttached = true;
    }

    // Detects the soft keyboard by comparing the visible frame with the root view height
    private ViewTreeObserver.OnGlobalLayoutListener layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
            // Layout passes can arrive after the view is gone, so the check stops the measurement
            // when the view is not attached.
            if (!isViewAttached())
                return;
            int resourceId = AppController.getInstance().getResources().getIdentifier("navigation_bar_height", "dimen", "android");
            int navBarHeight = 0;
            if (resourceId > 0) {
                navBarHeight = AppController.getInstance().getResources().getDimensionPixelSize(resourceId);
            }

            int statBarResId = AppController.getInstance().getResources().getIdentifier("status_bar_height", "dimen", "android");
            int statusBarHeight = 0;
            if (statBarResId > 0) {
                statusBarHeight = AppController.getInstance().getResources()
                        .getDimensionPixelSize(statBarResId);
            }

            Rect r = new Rect();
            getActivity().getWindow().getDecorView().getWindowVisibleDisplayFrame(r);
            int visibleTopArea = r.top;
            // A visible frame starting lower than the status bar resource uses that top instead.
            if (visibleTopArea > statusBarHeight)
                statusBarHeight = visibleTopArea;

            int screenHeight = rootLayout.getRootView().getHeight();

            // For example, a 2400 px root with an 80 px status bar, a 130 px navigation bar and a
            // 1400 px visible frame gives 2400 - (80 + 130 + 1400) = 790, so the keyboard counts
            // as shown. A 2190 px frame gives 0, so it counts as hidden.
            int keyboardHeight = screenHeight - (statusBarHeight + navBarHeight + r.height());
            if (keyboardHeight <= 0)
                onKeyboardHidden();
            else
                onKeyboardShown(keyboardHeight);
        }
    };
    private boolean layoutListenerAttached = false;
    private boolean keyboardVisible = false;

    /**
     * Only flips the flag on the first report; repeated reports while shown return early.
     */
    protected synchronized void onKeyboardShown(int keyboardHeight) {
        if (keyboardVisible)
            return;

        keyboardVisible = true;
    }

    /**
     * Mirrors onKeyboardShown: only the change to hidden clears the flag that onRootTouch reads.
     */
    protected synchronized void onKeyboardHidden() {
        if (!keyboardVisible)
            return;

        keyboardVisible = false;
    }

    /**
     * Shows the products saved during this visit. The outer fragment changes its products list
     * directly, in onUpdateResult and onDeleteResult, and then notifies the adapter.
     */
    public class ProductListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        private ArrayList<Product> products;

        ProductListAdapter(ArrayList<Product> products) {
            this.products = products;
        }

        @Override
        public int getItemCount() {
            return products != null ? products.size() : 0;
        }

        /**
         * Records the row before asking for confirmation, so a successful delete removes that row
         * instead of finishing the activity.
         */
        private void onProductClick(int positon, View view) {
            deletePosition = positon;
            showDeleteDialog(products.get(positon).getProductId());
        }


        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, final int position) {
            ProductViewHolder itemHolder = (ProductViewHolder) holder;
            Logger.log("fatal", "onBindViewHolder : " + position);
            final Product asset = products.get(position);
            // The edit icon opens the delete dialog for this row, using the position captured when
            // the row was bound.
            itemHolder.editIcon.setOnClickListener((v) -> onProductClick(position, v));

            RequestOptions options = new RequestOptions()
                    .placeholder(R.drawable.demo_product);

            // Loads the cover image with Glide using the demo placeholder, or sets the placeholder
            // directly when there is no cover.
            if (!TextUtils.isEmpty(asset.getCoverImage())) {
                Glide.with(getActivity())
                        .load(asset.getCoverImage())
                        .apply(options)
                        .into(itemHolder.thumbnail);


            } else {
                itemHolder.thumbnail.setImageResource(R.drawable.demo_product);
            }

        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new ProductViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.listing_product_view_item, parent, false));
        }

        protected class ProductViewHolder extends RecyclerView.ViewHolder {

            private final ImageView thumbnail;
            private final ImageView editIcon;

            public ProductViewHolder(@NonNull View itemView) {
                super(itemView);

                itemView.findViewById(R.id.container);

                thumbnail = itemView.findViewById(R.id.thumbnail);
                // The layout's removeIcon view serves as this row's edit icon.
                editIcon = itemView.findViewById(R.id.removeIcon);
            }
        }
    }

    /**
     * Shows up to four image tiles followed by one add tile until the limit is reached. The images
     * list is the product's image list itself, so outer code changes it and then notifies.
     */
    public class ImageListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        private ArrayList<Asset> images;

        ImageListAdapter(ArrayList<Asset> images) {
            this.images = images;
        }

        @Override
        public int getItemCount() {
            // With a null list, only the add tile is shown. Two images give 3 rows, the last being
            // the add tile. Four images give exactly 4 rows and no add tile.
            return images != null ? (images.size() < 4 ? images.size() + 1 : 4) : 1;
        }

        private void onImageClick(int positon, View view) {
            showRemoveImageDialog(positon);
        }

        /**
         * Restarts the upload with the same path and folder, so later callbacks update the same
         * pendingUploads entry.
         */
        private void onRetryClick(UploadItem item, View view) {
            imageUploader.startUpload(item.uri.getPath(), "listings/original/" + linqId);
        }

        private void onAddClick(View view) {
            // Requests only the free slots; with one image the picker allows three more.
            openImagePicker(4 - images.size());
        }

        @Override
        public int getItemViewType(int position) {
            // The row just past the last image is the add tile. With four images, no row reaches
            // this index.
            if (position == images.size())
                return 1;
            return 0;
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, final int position) {
            if (holder instanceof ImageViewHolder) {
                ImageViewHolder itemHolder = (ImageViewHolder) holder;
                Logger.log("fatal", "onBindViewHolder : " + position);
                final Asset asset = images.get(position);
                itemHolder.removeIcon.setOnClickListener((v) -> onImageClick(position, v));

                RequestOptions options = new RequestOptions()
                        .placeholder(R.drawable.demo_product);

                // No upload item means the image came saved with the product and is drawn from its
                // url. A tracked item is drawn from its local uri, with status shown by the
                // spinner and the failure overlay.
                UploadItem item = imageItems.get(asset);

                if (item == null) {
                    itemHolder.progressBar.setVisibility(View.GONE);
                    itemHolder.overlay.setVisibility(View.GONE);
                    itemHolder.overlay.setOnClickListener(null);

                    String url = asset.url;
                    if (!TextUtils.isEmpty(url)) {
                        Glide.with(getActivity())
                                .load(url)
                                .apply(options)
                                .into(itemHolder.thumbnail);


                    } else {
                        itemHolder.thumbnail.setImageResource(R.drawable.demo_product);
                    }

                } else {
                    //draw according to status
                    switch (item.status) {
                        case PENDING:
                            itemHolder.progressBar.setVisibility(View.GONE);
                            itemHolder.overlay.setVisibility(View.GONE);
                            break;
                        case UPLOADED:
                            itemHolder.progressBar.setVisibility(View.GONE);
                            itemHolder.overlay.setVisibility(View.GONE);
                            break;
                        case UPLOADING:
                            itemHolder.progressBar.setVisibility(View.VISIBLE);
                            itemHolder.overlay.setVisibility(View.GONE);
                            break;
                        case FAILED:
                            itemHolder.progressBar.setVisibility(View.GONE);
                            itemHolder.overlay.setVisibility(View.VISIBLE);
                            break;
                    }

                    if (item.uri != null) {
                        Glide.with(getActivity())
                                .load(item.uri)
                                .apply(options)
                                .into(itemHolder.thumbnail);


                    } else {
                        itemHolder.thumbnail.setImageResource(R.drawable.demo_product);
                    }
                    // The retry handler is attached in every upload state, but the overlay is only
                    // visible in the FAILED state.
                    itemHolder.overlay.setOnClickListener((v) -> onRetryClick(item, v));
                }
            } else if (holder instanceof AddImageViewHolder) {
                // The add label is formatted with the free slot count; one image gives the
                // argument " +3".
                AddImageViewHolder itemHolder = (AddImageViewHolder) holder;
                if (getItemCount() == 0)
                    itemHolder.countLabel.setText(localizedContext.getString(R.string.add_images, ""));
                else
                    itemHolder.countLabel.setText(localizedContext.getString(R.string.add_images, " +" + (4 - images.size())));
                itemHolder.container.setOnClickListener((v) -> onAddClick(v));
            }
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // View type 0 comes from getItemViewType for image rows; any other type gets the add
            // tile.
            if (viewType == 0)
                return new ImageViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.catalogue_image_add_item, parent, false));
            return new AddImageViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.catalogue_add_image_item, parent, false));
        }

        protected class ImageViewHolder extends RecyclerView.ViewHolder {

            private final ImageView thumbnail;
            private final RelativeLayout overlay;
            private final ImageView removeIcon;
            private final ProgressBar progressBar;

            public ImageViewHolder(@NonNull View itemView) {
                super(itemView);
                itemView.findViewById(R.id.container);

                thumbnail = itemView.findViewById(R.id.thumbnail);
                overlay = itemView.findViewById(R.id.overlay);
                removeIcon = itemView.findViewById(R.id.removeIcon);
                progressBar = itemView.findViewById(R.id.progress);

                // The indeterminate drawable is mutated before tinting with accentColor, so the
                // tint does not spread to other bars sharing the same drawable state.
                Drawable circle = progressBar.getIndeterminateDrawable().mutate();
                circle.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                progressBar.setProgressDrawable(circle);
            }
        }

        protected class AddImageViewHolder extends RecyclerView.ViewHolder {

            private final TextView countLabel;
            private final View container;

            public AddImageViewHolder(@NonNull View itemView) {
                super(itemView);
                container = itemView.findViewById(R.id.container);

                countLabel = itemView.findViewById(R.id.add_images_title);
            }
        }
    }

    /**
     * Forwards every status change from the shared uploader to onImageUpload, which ignores ids
     * this screen is not tracking.
     */
    private UploadManager.StatusListener imageUploadListener = new UploadManager.StatusListener() {
        @Override
        public void onStatusChanged(String id, int status) {
            onImageUpload(id, status);
        }
    };

}
