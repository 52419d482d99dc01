/*
 * Collects the brand name during onboarding, previews it live, and moves on to the address step. A
 * text watcher enables the Next button only while the trimmed input is non-empty and mirrors the
 * input into a preview capped at 30 characters. The trimmed name is saved to BrandPrefs on Next
 * and again when the view is destroyed. A global layout listener estimates the keyboard height
 * from the visible window frame. When the keyboard appears, the form scales to 0.8 and the
 * content's top margin drops to 0; when it hides, both are restored, with layoutShrunk ensuring
 * each change animates once. Page-language state is relayed through the shared SelectionViewModel
 * title, tagged "AddBrandName".
 */
package com.taltenia.fragments;

import android.animation.AnimatorSet;
import android.animation.LayoutTransition;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.text.HtmlCompat;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import androidx.navigation.Navigation;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.i2e1.taltenia.R;
import com.i2e1.taltenia.dialog.DialogHelper;
import com.i2e1.taltenia.richtext.BoldTagHandler;
import com.i2e1.taltenia.model.LanguageSetting;
import com.i2e1.taltenia.share.Logger;
import com.i2e1.taltenia.share.Analytics;
import com.i2e1.taltenia.share.AppUtils;
import com.i2e1.taltenia.share.LocaleHelper;
import com.i2e1.taltenia.viewmodel.BrandViewModel;
import com.i2e1.taltenia.viewmodel.LanguageViewModel;
import com.i2e1.taltenia.viewmodel.SelectionViewModel;
import com.taltenia.application.AppController;
import com.i2e1.taltenia.widget.CustomFontTextView;

public class AddYourBrandNameFragment extends BaseFragment {
    private FloatingActionButton nextButton;
    private EditText brandNameInput;
    private CustomFontTextView headerText;
    private ImageView closeButton;
    private TextView previewText;
    private RelativeLayout contentLayout;
    private ConstraintLayout formLayout;

    /**
     * The container found in registerKeyboardListener; the same reference is used to remove the
     * layout listener in onDestroyView.
     */
    private ViewGroup rootView;

    /**
     * 24dp converted to pixels in onCreate; the content's top margin animates between 0 and this
     * value.
     */
    private int maxTopMargin;

    private BrandViewModel brandViewModel;
    private LanguageViewModel pageViewModel;
    private SelectionViewModel flowViewModel;

    /**
     * Same relay as the other onboarding steps: "PageLanguageChanged" reports "completed"; any
     * other state is forwarded as is, tagged "AddBrandName".
     */
    private Observer<String> pageLangObserver = new Observer<String>() {
        @Override
        public void onChanged(String state) {
            Logger.logFatal("AddYourBrandNameFragment getPageLangLiveData state : " + state +
                    " page lang : " + pageViewModel.getLanguage());
            if("PageLanguageChanged".equals(state)) {
                onLanguageChanged();
                flowViewModel.setItems(new String[]{"completed",
                        pageViewModel.getLanguage(), "AddBrandName"});
            } else {
                flowViewModel.setItems(new String[]{state, pageViewModel.getLanguage(), "AddBrandName"});
            }
        }
    };

    @Override
    public void onCreate(Bundle savedState) {
        super.onCreate(savedState);
        maxTopMargin = AppUtils.dpToPx(24.f, getActivity());
        Analytics.getInstance(AppController.getInstance()).trackScreen(getActivity(), "Add your brand name");
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(2131558751, container, false);
        return rootView;
    }

    @Override
    public void onDestroyView() {
        // Null-checked because the input exists only after bindViews. The name is saved before
        // super so typed text survives navigating away.
        if (brandNameInput != null) {
            AppController.getBrandPrefs().setBrandName(brandNameInput.getText().toString().trim());
        }
        super.onDestroyView();
        // Resetting the flags lets the next onViewCreated register a fresh listener on the new
        // view tree.
        layoutShrunk = false;
        if (keyboardListening)
            rootView.getViewTreeObserver().removeOnGlobalLayoutListener(keyboardLayoutListener);
        keyboardListening = false;
        flowViewModel.getTitle().removeObserver(pageLangObserver);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        pageViewModel = new ViewModelProvider(this).get(LanguageViewModel.class);
        pageViewModel.loadLanguage();
        flowViewModel = new ViewModelProvider(requireActivity()).get(SelectionViewModel.class);
        brandViewModel = new ViewModelProvider(this).get(BrandViewModel.class);
        // Overrides the field's initial true before the listener is registered, so the first
        // keyboard appearance in this view animates instead of jumping.
        initialLayout = false;
        bindViews(view);
        updateTexts(requireContext());
        // The watcher is attached before the prefill below, so setText runs afterTextChanged and
        // enables Next for a restored name.
        setupListeners(view);
        flowViewModel.setTitle("init");
        flowViewModel.getTitle().observe(getViewLifecycleOwner(), pageLangObserver);
        String brandName = AppController.getBrandPrefs().getBrandName();
        // Prefill is skipped for an empty name or one equal, ignoring case, to "brand " plus
        // SessionHelper.getBrandSuffix().
        if(!TextUtils.isEmpty(brandName)
                && !brandName.equalsIgnoreCase("brand " + SessionHelper.getBrandSuffix())) {
            brandNameInput.setText(brandName);
            // Puts the cursor after the restored text.
            brandNameInput.setSelection(brandNameInput.length());
        }
        Logger.logFatal("on view created");
    }

    private void onLanguageChanged() {
        // toggleLanguage flips rather than sets the language, so each "PageLanguageChanged"
        // delivery switches once.
        if(!isViewAttached())
            return;
        Logger.logFatal("Observed language change");
        pageViewModel.toggleLanguage();
        LanguageSetting settings = new LanguageSetting();
        settings.languageCode = pageViewModel.getLanguage();
        updateTexts(LocaleHelper.applyLocale(getContext(), settings));
    }


    private void setupListeners(View view) {
        brandNameInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Example: "  Acme " trims to "Acme", which enables Next; input that is all spaces
                // disables it.
                if (s == null || TextUtils.isEmpty(s.toString().trim())) {
                    nextButton.setBackgroundTintList(ColorStateList.valueOf(AppUtils.getCompatColor(getActivity(), 2131099987)));
                    nextButton.setEnabled(false);
                } else {
                    nextButton.setBackgroundTintList(ColorStateList.valueOf(AppUtils.getCompatColor(getActivity(), 2131099712)));
                    nextButton.setEnabled(true);
                    // Fires once per fragment instance: the flag is never reset, even in
                    // onDestroyView.
                    if(!brandTracked) {
                        brandTracked = true;
                        brandViewModel.trackTypingStarted("AppOnBoarding", "BrandName");
                    }
                }
                if (s != null) {
                    // Example: a 35-character trimmed name shows its first 30 characters followed
                    // by "...".
                    if (s.toString().trim().length() > 30)
                        previewText.setText(s.toString().trim().subSequence(0, 30) + "...");
                    else
                        previewText.setText(s.toString().trim());
                    // Uses the untrimmed length, so a field holding only spaces already switches
                    // to 22sp.
                    float textSize = s.length() != 0 ? 22.f : 14.f;
                    brandNameInput.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
                } else {
                    previewText.setText(null);
                    brandNameInput.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14.f);

                }
            }
        });
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The name is saved before navigating, and navigation is skipped if the view is
                // already gone; tracking runs either way.
                AppUtils.hideKeyboard(getActivity(), brandNameInput);
                AppController.getBrandPrefs().setBrandName(brandNameInput.getText().toString().trim());

                if (getView() != null) {
                    Navigation.findNavController(getView()).navigate(R.id.action_add_your_brand_name_to_add_address);
                }
                brandViewModel.trackBrandName();
            }
        });

    }

    private void updateTexts(Context context) {
        String brandName = AppController.getBrandPrefs().getBrandOwnerName();
        // Header argument is the owner name's last space-separated word. Example: "A B" gives "B",
        // "A " gives "A" (split drops trailing empties), and " " splits to length 0, giving "".
        String lastName = "";
        if (!TextUtils.isEmpty(brandName)) {
            String[] names =  brandName.split(" ");
            if(names.length == 0 || names[names.length - 1].trim().isEmpty())
                lastName = "";
            else
                lastName = names[names.length - 1].trim();
        }

        previewText.setHint(context.getString(2131951937));
        previewText.setHintTextColor(getResources().getColor(2131099978));
        headerText.setText(HtmlCompat.fromHtml( context.getString(2131952894, lastName),
                HtmlCompat.FROM_HTML_MODE_COMPACT, null, new BoldTagHandler()));
        brandNameInput.setHint(context.getString(2131953041));
    }

    private void bindViews(View view) {
        headerText = view.findViewById(R.id.brand_header);
        nextButton = view.findViewById(R.id.nextBtn);
        contentLayout = view.findViewById(R.id.content);
        formLayout = view.findViewById(R.id.form_layout);
        previewText = view.findViewById(R.id.preview);
        // Starts with the same tint and disabled state as the empty-text branch of the watcher.
        nextButton.setBackgroundTintList(ColorStateList.valueOf(AppUtils.getCompatColor(getActivity(), 2131099987)));
        nextButton.setEnabled(false);
        brandNameInput = view.findViewById(R.id.brandNameInput);
        closeButton = view.findViewById(R.id.close_button);
        closeButton.setOnClickListener(view1 -> onCloseClick(view1));
        // Animates layout-size changes inside the form, such as the input switching text size.
        formLayout.getLayoutTransition().enableTransitionType(LayoutTransition.CHANGING);
        // Relies on getView() being non-null, which holds when called from onViewCreated.
        registerKeyboardListener();
        brandNameInput.requestFocus();
        AppUtils.showKeyboard(getContext(), brandNameInput);
    }

    /**
     * Guards the one-time typing-started event.
     */
    private boolean brandTracked = false;
    private boolean keyboardListening = false;

    /** Registers the global view tree listener to check for layout change events */
    protected void registerKeyboardListener() {
        if (keyboardListening) {
            // don't register more than once
            return;
        }
        // Requires an attached view; called from bindViews during onViewCreated.
        rootView = (ViewGroup) getView().findViewById(R.id.main_container);
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(keyboardLayoutListener);
        keyboardListening = true;
    }


    private boolean layoutShrunk = false;
    private boolean initialLayout = true;
    /**
     * Fires on every layout pass and estimates the height the keyboard covers. Example: root
     * 2000px, r.top 60, status bar 60, nav bar 120: a visible height of 1820 gives 0 (hidden), and
     * one of 1020 gives 800 (shown).
     */
    private ViewTreeObserver.OnGlobalLayoutListener keyboardLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        public void onGlobalLayout() {
            if (!isViewAttached())
                return;

            int navBarHeight = 0;
            int navBarId = AppController.getInstance().getResources()
                    .getIdentifier("navigation_bar_height", "dimen", "android");
              if (navBarId > 0) {
                navBarHeight = AppController.getInstance().getResources()
                        .getDimensionPixelSize(navBarId);
            }

            int statusBarHeight = 0;
            int statusBarId = AppController.getInstance().getResources()
                    .getIdentifier("status_bar_height", "dimen", "android");
            if (statusBarId > 0) {
                statusBarHeight = AppController.getInstance().getResources()
                        .getDimensionPixelSize(statusBarId);
            }

            int actualViewHeight = 0;
            Rect r = new Rect();
             // r will be populated with the coordinates of the window area that is still visible.
            getActivity().getWindow().getDecorView().getWindowVisibleDisplayFrame(r);
            int insideTopBound = r.top;
            // Clamps the top so a frame starting above the status bar still subtracts the full
            // status-bar height.
            if(insideTopBound < statusBarHeight)
                insideTopBound = statusBarHeight;
            actualViewHeight = rootView.getRootView().getHeight() - (insideTopBound + navBarHeight + r.height());

            // The result can be zero or negative when nothing is covered; both count as hidden.
            if (actualViewHeight <= 0) {
                // keyboard is hidden
                restoreLayout();
            } else {
                onKeyboardShown(actualViewHeight);
            }
        }
    };

    /**
     * layoutShrunk makes repeated layout passes with the keyboard up run the shrink only once,
     * until restoreLayout clears it.
     */
    protected synchronized void onKeyboardShown(int height) {
        if (layoutShrunk)
            return;

        layoutShrunk = true;
        shrinkForKeyboard();
    }

    /**
     * Only a shrunk layout is restored, so passes with the keyboard hidden do nothing.
     */
    protected synchronized void restoreLayout() {
        if (!layoutShrunk)
            return;
        layoutShrunk = false;
        animateIn();
    }

    /**
     * Scales the form back to 1.0 about its top-center while the content's top margin grows from 0
     * to maxTopMargin over 200ms.
     */
    private void animateIn() {
        formLayout.setPivotY(0.f);
        formLayout.setPivotX(formLayout.getMeasuredWidth() / 2f);
        ObjectAnimator animX1 = ObjectAnimator.ofFloat(formLayout, View.SCALE_X, 1.0f);
        ObjectAnimator animY1 = ObjectAnimator.ofFloat(formLayout, View.SCALE_Y, 1.0f);
        ValueAnimator valueAnimator = ValueAnimator.ofFloat(0.f, 1.f);
        valueAnimator.setDuration(200);
        valueAnimator.addUpdateListener((animation) -> {
            applyTopMargin(animation);

        });
        AnimatorSet animSetXY = new AnimatorSet();
        animSetXY.playTogether(animX1, animY1, valueAnimator);
        animSetXY.setDuration(200);
        animSetXY.setInterpolator(new AccelerateDecelerateInterpolator());
        animSetXY.start();
    }

    /**
     * A pivot at the top-center keeps the form's top edge fixed while it scales to 0.8. In the
     * initialLayout case, scale and margin are set at once without animating.
     */
    private void shrinkForKeyboard() {
        if (initialLayout) {
            formLayout.setPivotY(0.f);
            formLayout.setPivotX(formLayout.getMeasuredWidth() / 2f);
            formLayout.setScaleX(0.8f);
            formLayout.setScaleY(0.8f);
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) contentLayout.getLayoutParams();
            layoutParams.topMargin = 0;
            contentLayout.setLayoutParams(layoutParams);
        } else {
            formLayout.setPivotY(0.f);
            formLayout.setPivotX(formLayout.getMeasuredWidth() / 2f);

            ObjectAnimator animX1 = ObjectAnimator.ofFloat(formLayout, View.SCALE_X, 0.8f);
            ObjectAnimator animY1 = ObjectAnimator.ofFloat(formLayout, View.SCALE_Y, 0.8f);
            ValueAnimator valueAnimator = ValueAnimator.ofFloat(0.f, 1.f);
            valueAnimator.setDuration(200);
            valueAnimator.addUpdateListener((animation) -> {
                applyInverseTopMargin(animation);
            });
            AnimatorSet animSetXY = new AnimatorSet();
            animSetXY.playTogether(animX1, animY1, valueAnimator);
            animSetXY.setDuration(200);
            animSetXY.setInterpolator(new AccelerateDecelerateInterpolator());
            animSetXY.start();
        }

        initialLayout = false;
    }

    /**
     * Example: with maxTopMargin 72px, an animated value of 0.25 gives a margin of 18px.
     */
    private void applyTopMargin(ValueAnimator animation) {
        float value = (float) animation.getAnimatedValue();
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) contentLayout.getLayoutParams();
        layoutParams.topMargin = (int) (maxTopMargin * value);
        contentLayout.setLayoutParams(layoutParams);
    }

    /**
     * Mirror of applyTopMargin: with maxTopMargin 72px, a value of 0.25 gives 54px, falling to 0
     * at the end.
     */
    private void applyInverseTopMargin(ValueAnimator animation) {
        float value = (float) animation.getAnimatedValue();
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) contentLayout.getLayoutParams();
        layoutParams.topMargin = (int) (maxTopMargin * (1 - value));
        contentLayout.setLayoutParams(layoutParams);
    }

    /**
     * Opens the info popup for this step and records the click.
     */
    private void onCloseClick(View view) {
        DialogHelper.showInfoPopup(getContext(), "AddBrandName");
        brandViewModel.trackOnboardingEducation("AddBrandName", "click");
    }

}
