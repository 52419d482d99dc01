/*
 * Shows a bottom sheet with three stacked preview cards: a fixed top image, an optional middle
 * cover image taken from the onboarding board's config, and a profile card filled from brand
 * preferences. Below the cards are four HTML texts drawn from a localized context. onViewCreated
 * reads the "options" and "type" arguments and dismisses at once when options is absent. It then
 * sets up the view models, locale context, listing observer and adConfig before bindViews and
 * updateTexts, which both depend on them. Taps open one of two follow-up share sheets and close
 * this one, and the share button switches the text language.
 */
package com.taltenia.fragments;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.text.HtmlCompat;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.request.transition.Transition;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.i2e1.taltenia.R;
import com.taltenia.application.AppController;
import com.i2e1.taltenia.model.ChatHeadData;
import com.i2e1.taltenia.model.LanguageSetting;
import com.i2e1.taltenia.cards.model.BoardCard;
import com.i2e1.taltenia.cards.model.ConfigData;
import com.i2e1.taltenia.listing.Shop;
import com.i2e1.taltenia.richtext.BoldTagHandler;
import com.i2e1.taltenia.share.Logger;
import com.i2e1.taltenia.share.BrandPrefs;
import com.i2e1.taltenia.share.AppUtils;
import com.i2e1.taltenia.share.DynamicBoardLoader;
import com.i2e1.taltenia.share.LocaleHelper;
import com.i2e1.taltenia.viewmodel.EventLoggerViewModel;
import com.i2e1.taltenia.viewmodel.ListingViewModel;
import com.i2e1.taltenia.widget.ProfilePicOrNameView;
import com.i2e1.taltenia.widget.StackBackgroundView;

public class OnBoardingLinqSharingFragment extends BottomSheetDialogFragment {

    /**
     * Used only by linkObserver, to log each emitted listing.
     */
    private EventLoggerViewModel shareViewModel;

    /**
     * The top card opens the sheet from showWeSheet and the bottom card opens showMeSheet; the
     * middle card gets a click listener only when addStackLayers shows it.
     */
    private StackBackgroundView stackTop;
    private StackBackgroundView stackBottom;
    private StackBackgroundView stackMiddle;

    private TextView headerText;
    private TextView linkText;
    private TextView footerText;
    private TextView bottomText;
    /**
     * Localized context used for every string lookup in updateTexts; set in onViewCreated and
     * replaced on each language toggle.
     */
    private Context context;

    private ListingViewModel linkViewModel;

    /**
     * Created in onCreate and passed as the tag handler when the header HTML is parsed.
     */
    private BoldTagHandler analytics = null;

    /**
     * Template data of the onboarding board, set in onViewCreated; its images list decides whether
     * the middle card shows, and its imageUrl supplies the picture.
     */
    private ConfigData adConfig = null;
    /**
     * Comes from the "options" argument; part of it is copied into the options handed to the next
     * sheet.
     */
    private ChatHeadData options;

    /**
     * Comes from the "type" argument, defaults to "CTA" when empty, and is sent with every logged
     * listing.
     */
    private String type;

    /**
     * Overwritten from the saved app language in onViewCreated, then flipped by each language
     * toggle.
     */
    private String languageCode = "";

    private BoardCard pageInfo =null;

    private void onCoverClick(View v) {
        showWeSheet();
    }

    /**
     * Copies settings, label, dismissible, chatHeadName and subtitle from options, with message
     * fixed at "basic". It shows OccasionShareFragment on the activity's fragment manager and then
     * dismisses this sheet. It does nothing when the fragment has no activity.
     */
    private void showWeSheet() {
        if (getActivity() == null) {
            return;
        }

        ChatHeadData shareOptions = new ChatHeadData();
        shareOptions.settings = options.settings;
        shareOptions.label = options.label;
        shareOptions.message = "basic";
        shareOptions.dismissible = options.dismissible;
        shareOptions.chatHeadName = options.chatHeadName;
        shareOptions.subtitle = options.subtitle;

        OccasionShareFragment fragment = new OccasionShareFragment(shareOptions);
        fragment.show(getActivity().getSupportFragmentManager(), fragment.getTag());
        // The new sheet belongs to the activity's manager rather than to this fragment, so
        // dismissing here does not take it down.
        dismiss();

    }

    /**
     * Same as showWeSheet, except settings and label are left null and ShareBottomSheetFragment is
     * opened.
     */
    private void showMeSheet() {
        if (getActivity() == null) {
            return;
        }

        ChatHeadData shareOptions = new ChatHeadData();
        shareOptions.settings = null;
        shareOptions.label = null;
        shareOptions.message = "basic";
        shareOptions.dismissible = options.dismissible;
        shareOptions.chatHeadName = options.chatHeadName;
        shareOptions.subtitle = options.subtitle;

        ShareBottomSheetFragment fragment = new ShareBottomSheetFragment(shareOptions);
        fragment.show(getActivity().getSupportFragmentManager(), fragment.getTag());
        dismiss();
    }

    /**
     * Strings come from the field context, not the fragment's resources, so after onLanguageToggleClick
     * swaps the locale they are re-read in the new language. Only the header passes the
     * BoldTagHandler for tags that HtmlCompat does not handle itself.
     */
    private void updateTexts() {

        headerText.setText(HtmlCompat.fromHtml(context.getString(R.string.you_receive), HtmlCompat.FROM_HTML_MODE_COMPACT, null, analytics));
        linkText.setText(HtmlCompat.fromHtml(context.getString(R.string.your_singlelink), HtmlCompat.FROM_HTML_MODE_COMPACT));
        footerText.setText(HtmlCompat.fromHtml(context.getString(R.string.they_can), HtmlCompat.FROM_HTML_MODE_COMPACT));
        bottomText.setText(HtmlCompat.fromHtml(context.getString(R.string.like_share), HtmlCompat.FROM_HTML_MODE_COMPACT));

    }

    /**
     * Each emitted shop must have a business, because its name is read without a check; it is
     * logged together with the current location filter and type.
     */
    private Observer<Shop> linkObserver = new Observer<Shop>() {
        @Override
        public void onChanged(Shop shop) {
            shareViewModel.logShareOptions(linkViewModel.getLocationFilter(), shop.getBusiness().getName(), type);
        }
    };

    /**
     * Fills the inflated profile_preview card from AppController's brand prefs. The famous-for bar
     * is hidden as INVISIBLE when empty, so the layout keeps its space.
     */
    private void bindProfile(View contentView) {
        ((TextView) contentView.findViewById(R.id.first_name)).setText(AppController.getBrandPrefs().getBrandName());
        ((TextView) contentView.findViewById(R.id.interests)).setText(AppController.getBrandPrefs().getSubCategoryText());
        View famousForHeader = contentView.findViewById(R.id.small_bar);
        if (TextUtils.isEmpty(AppController.getBrandPrefs().getFamousFor())) {
            famousForHeader.setVisibility(View.INVISIBLE);
        } else {
            famousForHeader.setVisibility(View.VISIBLE);
            ((TextView) contentView.findViewById(R.id.famous_for_title)).setText(AppController.getBrandPrefs().getFamousFor());
        }
        // A saturation of 0 turns the two bar drawables greyscale; the filter is applied to the
        // drawable objects themselves.
        ColorMatrix matrix = new ColorMatrix();
        matrix.setSaturation(0);
        ((ImageView) contentView.findViewById(R.id.big_bar)).getDrawable().setColorFilter(new ColorMatrixColorFilter(matrix));
        ((ImageView) contentView.findViewById(R.id.small_icon)).getDrawable().setColorFilter(new ColorMatrixColorFilter(matrix));
        View placeholder = contentView.findViewById(R.id.file_placeholder);
        ImageView cover = (ImageView) contentView.findViewById(R.id.cover_photo);
        String cover_url = AppController.getBrandPrefs().getCoverPhoto();
        // For a remote cover, the placeholder is hidden before the load starts. The listener sets
        // the bitmap itself and returns true, which tells Glide the result was handled, so the
        // target's onResourceReady is not called for it. The loadCover fallback runs only when a
        // null bitmap arrives or the target is cleared.
        if (!TextUtils.isEmpty(cover_url)) {

            placeholder.setVisibility(View.GONE);
            cover.setVisibility(View.VISIBLE);
            RequestBuilder<Bitmap> builder = Glide.with(getActivity()).asBitmap();
            builder.load(cover_url);
            builder.listener(new RequestListener<Bitmap>() {
                @Override
                public boolean onLoadFailed(GlideException e, Object o, Target<Bitmap> h, boolean b) {
                    Logger.log("fatal", "onLoadFailed cover");
                    // Returning true marks the failure as handled, so the target is not told of
                    // it.
                    return true;
                }

                @Override
                public boolean onResourceReady(Bitmap resource, Object o, Target<Bitmap> target, DataSource dataSource, boolean isFirstResource) {
                    Logger.log("fatal", "onResourceReady cover listener");
                    if (resource != null) {
                        cover.setImageBitmap(resource);
                    } else {
                        loadCover(cover, placeholder);
                    }
                    // return false if you want Glide to handle everything else.
                    return true;
                }
            });
            builder.into(new CustomTarget<Bitmap>() {
                @Override
                public void onLoadCleared(Drawable placeholderDrawable) {

                    Logger.log("fatal", "onLoadCleared cover");
                    // When Glide clears the target, the cover falls back to the locally stored
                    // photo or the placeholder.
                    loadCover(cover, placeholder);
                }

                @Override
                public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
                    Logger.log("fatal", "onResourceReady cover");
                }
            });



        } else {
            loadCover(cover, placeholder);
        }

        // The remote profile URL wins when present. Otherwise a saved local photo URI is used.
        // With neither, updateData gets the empty URL and the brand name.
        final ProfilePicOrNameView profilePic = contentView.findViewById(R.id.profile_photo);
        profilePic.setNameTextSize(TypedValue.COMPLEX_UNIT_SP, 8);
        String profileUrl = AppController.getBrandPrefs().getProfilePhoto();
        if (TextUtils.isEmpty(profileUrl)) {
            if (!TextUtils.isEmpty(AppController.getBrandPrefs().getProfilePhotosLocal())) {
                profilePic.setImageUri(Uri.parse(AppController.getBrandPrefs().getProfilePhotosLocal()));
            } else {
                profilePic.updateData(profileUrl, AppController.getBrandPrefs().getBrandName());
            }
        } else {
            profilePic.updateData(profileUrl, AppController.getBrandPrefs().getBrandName());
        }
    }

    /**
     * Caches the stack and text views and wires the clicks. The share_button is wired to the
     * language toggle, not to a share action.
     */
    private void bindViews(View v) {

        stackTop = (StackBackgroundView) v.findViewById(R.id.stack_top);
        stackMiddle = (StackBackgroundView) v.findViewById(R.id.stack_middle);
        stackBottom = (StackBackgroundView) v.findViewById(R.id.stack_bottom);

        headerText = v.findViewById(R.id.header_text);
        linkText = v.findViewById(R.id.link_text);
        footerText = v.findViewById(R.id.footer_text);
        bottomText = v.findViewById(R.id.bottom_text);


        // Posted to stackBottom's queue, so addStackLayers runs after onViewCreated returns; by
        // then adConfig has already been set.
        stackBottom.post(()->addStackLayers());

        stackTop.setOnClickListener(v1 -> onStackTopClick(v1));

        linkText.setOnClickListener(v1 -> onLinkClick(v1));

        stackBottom.setOnClickListener(v12 -> onStackBottomClick(v12));

        footerText.setOnClickListener(v13 -> onFooterClick(v13));

        v.findViewById(R.id.share_button).setOnClickListener(v14 -> onLanguageToggleClick(v14));
    }

    /**
     * Fallback for the cover. It returns early when the activity is gone or finishing, since
     * Glide.with rejects a destroyed activity. With a locally stored path, it loads that URI with
     * default_cover as the placeholder. Otherwise it shows the placeholder and makes the cover
     * INVISIBLE.
     */
    private void loadCover(ImageView cover, View placeholder) {
        if (getActivity() == null || getActivity().isFinishing()) {
            return;
        }
        if (!TextUtils.isEmpty(AppController.getBrandPrefs().getCoverPhotosLocal())) {
            placeholder.setVisibility(View.GONE);
            cover.setVisibility(View.VISIBLE);
            String coverURL = BrandPrefs.getInstance(AppController.getInstance()).getCoverPhotosLocal();
            Glide.with(getActivity()).load(Uri.parse(coverURL)).apply(new RequestOptions()
                    .placeholder(R.drawable.default_cover)
            ).into(cover);
        } else {
            placeholder.setVisibility(View.VISIBLE);
            cover.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Sets the content of all three cards. The top card gets a static drawable. The middle card
     * appears only when adConfig.images is non-empty, showing adConfig.imageUrl center-cropped;
     * otherwise it is GONE. The bottom card gets a freshly inflated profile preview.
     */
    private void addStackLayers() {


        final ImageView topImage = new ImageView(getContext());
        topImage.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.stack_top_image, null));
        // Gives each view created in code a unique id.
        topImage.setId(View.generateViewId());

        stackTop.setContent(topImage);

        if (!adConfig.images.isEmpty()) {
            final ImageView coverImage = new ImageView(getContext());
            coverImage.setId(View.generateViewId());
            coverImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
            stackMiddle.setContent(coverImage);

            Glide.with(requireContext()).load(adConfig.imageUrl).into(coverImage);
            stackMiddle.setOnClickListener(v -> onCoverClick(v));

        } else {
            stackMiddle.setVisibility(View.GONE);
        }

        // Inflating with a null root means the layout's root layout_ attributes are not applied
        // here.
        View profile = getLayoutInflater().inflate(R.layout.profile_preview,null);
        stackBottom.setContent(profile);
        bindProfile(profile);


    }

    /**
     * The top card and the link text both lead to showWeSheet; the bottom card and the footer lead
     * to showMeSheet.
     */
    private void onStackTopClick(View v) {
        showWeSheet();
    }

    private void onLinkClick(View v) {
        showWeSheet();
    }

    private void onStackBottomClick(View v) {
        showMeSheet();
    }

    private void onFooterClick(View v) {
        showMeSheet();
    }

    /**
     * Each tap toggles languageCode between languages, builds a localized context, posts the setting,
     * then re-reads the four texts. The profile card is not rebound.
     */
    private void onLanguageToggleClick(View v) {
        //update language
        languageCode=AppUtils.toggleLanguage(languageCode);
        // The new context from applyLocale is what updateTexts reads, so the setting must be
        // applied before the texts are refreshed.
        LanguageSetting languageSetting=new LanguageSetting();
        languageSetting.languageCode=languageCode;
        context=LocaleHelper.applyLocale(getActivity(), languageSetting);
        LocaleHelper.postLanguageSetting("ShareOptions", languageCode, "Page");

        updateTexts();
    }


    /**
     * Fragments need a public no-argument constructor so the system can recreate them.
     */
    public OnBoardingLinqSharingFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must exist before onViewCreated calls updateTexts, which passes it to the header's HTML
        // parsing.
        analytics = new BoldTagHandler();
        // The style is set in onCreate because it has to be in place before the dialog is built.
        setStyle(STYLE_NORMAL, R.style.AppBottomSheetDialogTheme);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_me_sharing_bottom_sheet, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        Bundle arguments = getArguments();
        if (arguments != null) {
            // Each argument is optional; a missing "type" is defaulted further down.
            if (arguments != null && arguments.containsKey("options")) {
                options = arguments.getParcelable("options");
            }
            if (arguments != null && arguments.containsKey("type")) {
                type = arguments.getString("type");
            }

        }
        // Without options, nothing else is set up; the sheet closes and the remaining fields stay
        // unset.
        if (options == null) {
            dismiss();
            return;
        }

        // ViewModelProvider(this) scopes both view models to this fragment rather than to its
        // activity.
        linkViewModel = new ViewModelProvider(this).get(ListingViewModel.class);
        shareViewModel = new ViewModelProvider(this).get(EventLoggerViewModel.class);

        linkViewModel.setLocationFilter(options.chatHeadName);

        // Example: an empty chatHeadName leaves the filter empty, so "ShareOptions" is used
        // instead.
        if (TextUtils.isEmpty(linkViewModel.getLocationFilter())) {
            linkViewModel.setLocationFilter("ShareOptions");
        }
        if (TextUtils.isEmpty(type)) {
            type = "CTA";
        }

        languageCode=AppController.getAppPreferences().getSelectedLanguage();
        LanguageSetting languageSetting=new LanguageSetting();
        languageSetting.languageCode=languageCode;
        context=LocaleHelper.applyLocale(getActivity(), languageSetting);

        // Observed with the fragment as lifecycle owner, not its view.
        linkViewModel.getListing().observe(this, linkObserver);

        pageInfo = DynamicBoardLoader.getOnboardingBoard();
        // The cast requires the onboarding board's template data to be a ConfigData.
        adConfig=(ConfigData) pageInfo.getTemplateData();

        // bindViews must run first, because updateTexts writes to the text view fields that it
        // assigns.
        bindViews(view);

        updateTexts();
    }
}
