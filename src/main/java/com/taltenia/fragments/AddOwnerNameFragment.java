/*
 * An onboarding screen that asks for the owner's name. Its next button is enabled only while the
 * trimmed text is non-empty. The trimmed name is saved to brand preferences on submit and when the
 * view is destroyed, and submitting navigates to the camera step. A global layout listener
 * measures the soft keyboard. While the keyboard is open, the form is shrunk to 80% scale with no
 * top margin; when it closes, the form grows back to full scale and maxTopMargin. The fragment
 * also watches the title in the activity-scoped SelectionViewModel, relabels its texts when the
 * language changes, and forwards every title value as an items array tagged "AddOwnerName".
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
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.EditText;
import android.widget.RelativeLayout;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.text.HtmlCompat;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import androidx.navigation.Navigation;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.i2e1.taltenia.R;
import com.taltenia.application.AppController;
import com.i2e1.taltenia.model.LanguageSetting;
import com.i2e1.taltenia.richtext.BoldTagHandler;
import com.i2e1.taltenia.share.Analytics;
import com.i2e1.taltenia.share.Logger;
import com.i2e1.taltenia.share.AppUtils;
import com.i2e1.taltenia.share.LocaleHelper;
import com.i2e1.taltenia.share.WebRequestUtils;
import com.i2e1.taltenia.viewmodel.LanguageViewModel;
import com.i2e1.taltenia.viewmodel.OnboardingViewModel2;
import com.i2e1.taltenia.viewmodel.SelectionViewModel;
import com.i2e1.taltenia.widget.CustomFontTextView;

public class AddOwnerNameFragment extends BaseFragment {

    private CustomFontTextView titleText;
    private EditText nameInput;
    private FloatingActionButton nextButton;
    private ConstraintLayout rootLayout;
    private RelativeLayout contentLayout;
    private ViewGroup contentRoot;

    /**
     * The top margin of contentLayout while the keyboard is closed: 24 dp in pixels, computed once
     * in onCreate.
     */
    private int maxTopMargin;

    private OnboardingViewModel2 onboardingViewModel;
    private LanguageViewModel languageViewModel;
    private SelectionViewModel navigationViewModel;

    /**
     * Every title value is forwarded as [state, current language, "AddOwnerName"]. A
     * "PageLanguageChanged" value first toggles the language and relabels the texts, then is
     * forwarded as "completed" instead of as itself.
     */
    private Observer<String> languageObserver = new Observer<String>() {
        @Override
        public void onChanged(String select) {
            Logger.logFatal("AddOwnerNameFragment getPageLangLiveData state : " + select + " page lang : " + languageViewModel.getLanguage());
            if ("PageLanguageChanged".equals(select)) {
                onLanguageChanged();
                navigationViewModel.setItems(new String[]{"completed", languageViewModel.getLanguage(), "AddOwnerName"});
            } else {
                navigationViewModel.setItems(new String[]{select, languageViewModel.getLanguage(), "AddOwnerName"});
            }
        }
    };

    /**
     * Makes the OwnerName analytics event fire at most once per fragment instance. The first
     * non-empty text triggers it, including a name restored from preferences in onViewCreated.
     */
    private boolean hasEnteredName = false;

    /**
     * Returns early when isViewAttached is false, because it writes to views. It toggles the
     * language, builds a context for the new language code, and relabels from that context.
     */
    private void onLanguageChanged() {
        if (!isViewAttached()) {
            return;
        }
        Logger.logFatal("Observed language change");
        languageViewModel.toggleLanguage();
        LanguageSetting setting = new LanguageSetting();
        setting.languageCode = languageViewModel.getLanguage();
        Context context = LocaleHelper.applyLocale(getContext(), setting);
        applyLocalizedText(context);
    }

    private void bindListeners(View view) {
        nameInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // The text is trimmed before the check, so whitespace counts as empty. For
                // example, "   " greys out the button, disables it and drops the text to 14 sp,
                // while "Ann" enables the button and raises the text to 22 sp.
                if (s != null && !TextUtils.isEmpty(s.toString().trim())) {
                    nextButton.setBackgroundTintList(ColorStateList.valueOf(AppUtils.getCompatColor(getActivity(), R.color.app_color)));
                    nextButton.setEnabled(true);
                    nameInput.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22.0f);
                    if (!hasEnteredName) {
                        hasEnteredName = true;
                        onboardingViewModel.trackEvent("AppOnBoarding", "OwnerName");
                    }
                } else {
                    nextButton.setBackgroundTintList(ColorStateList.valueOf(AppUtils.getCompatColor(getActivity(), R.color.grey_light)));
                    nextButton.setEnabled(false);
                    nameInput.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14.0f);
                }
            }
        });

        nextButton.setOnClickListener(view1 -> onSubmitClicked(view1));
    }

    private void applyLocalizedText(Context context) {
        // The string resource is read as HTML, with BoldTagHandler handling its tags. Reading from
        // the context passed in is what lets a locale-applied context show the new language.
        titleText.setText(HtmlCompat.fromHtml(context.getString(R.string.string_add_name_headline), HtmlCompat.FROM_HTML_MODE_COMPACT, null, new BoldTagHandler()));
        nameInput.setHint(context.getString(R.string.string_your_name));
    }

    private void initViews(View view) {
        titleText = view.findViewById(R.id.fragment_add_owner_name_title);
        nextButton = view.findViewById(R.id.add_promo_add_button);
        contentLayout = view.findViewById(R.id.mobile_content_layout);
        rootLayout = view.findViewById(R.id.fragment_add_owner_layout);

        // The button starts grey and disabled. afterTextChanged enables it once there is real
        // text.
        nextButton.setBackgroundTintList(ColorStateList.valueOf(AppUtils.getCompatColor(getActivity(), R.color.grey_light)));
        nextButton.setEnabled(false);

        nameInput = view.findViewById(R.id.fragment_add_owner_name_edit);
        // Horizontal scrolling keeps a long name on one line and scrolls it sideways instead of
        // wrapping.
        nameInput.setHorizontallyScrolling(true);
        nameInput.setHorizontalScrollBarEnabled(true);
        nameInput.setVerticalScrollBarEnabled(false);

        // This assumes rootLayout already has a LayoutTransition; the call is made on whatever
        // getLayoutTransition returns. CHANGING lets it animate size changes such as the margin
        // change.
        rootLayout.getLayoutTransition().enableTransitionType(LayoutTransition.CHANGING);

        // attachLayoutListener reads getView(). That works here because initViews runs from
        // onViewCreated, after the view exists.
        attachLayoutListener();

        // The keyboard is requested 200 ms later through a Handler on the current thread's looper.
        new Handler().postDelayed(() -> showKeyboard(), 200);

        // Categories are loaded only while no location has been set yet.
        if (!AppController.getAppPreferences().isLocationSet()) {
            WebRequestUtils.loadCategories();
        }
    }

    /**
     * Scale goes back to 1 while the top margin grows from 0 to maxTopMargin. All three run
     * together over 200 ms. The pivot at the top centre keeps the top edge fixed while the form
     * scales.
     */
    private void expandLayout() {
        rootLayout.setPivotY(0);
        rootLayout.setPivotX(rootLayout.getMeasuredWidth() / 2f);

        ObjectAnimator animatorX = ObjectAnimator.ofFloat(rootLayout, View.SCALE_X, 1.0f);
        ObjectAnimator animatorY = ObjectAnimator.ofFloat(rootLayout, View.SCALE_Y, 1.0f);

        ValueAnimator animatorMargin = ValueAnimator.ofFloat(0, 1);
        animatorMargin.setDuration(200);
        animatorMargin.addUpdateListener(animation -> applyTopMarginFraction(animation));

        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.playTogether(animatorX, animatorY, animatorMargin);
        animatorSet.setDuration(200);
        animatorSet.setInterpolator(new AccelerateDecelerateInterpolator());
        animatorSet.start();
    }

    /**
     * True until the first shrink. That first shrink applies the small state at once without
     * animating, and every later shrink animates.
     */
    private boolean initialLayout = true;

    private void shrinkLayout() {
        if (initialLayout) {
            rootLayout.setPivotY(0);
            rootLayout.setPivotX(rootLayout.getMeasuredWidth() / 2f);

            rootLayout.setScaleX(0.8f);
            rootLayout.setScaleY(0.8f);

            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) contentLayout.getLayoutParams();
            params.topMargin = 0;
            contentLayout.setLayoutParams(params);
        } else {
            rootLayout.setPivotY(0);
            rootLayout.setPivotX(rootLayout.getMeasuredWidth() / 2f);

            ObjectAnimator animatorX = ObjectAnimator.ofFloat(rootLayout, View.SCALE_X, 0.8f);
            ObjectAnimator animatorY = ObjectAnimator.ofFloat(rootLayout, View.SCALE_Y, 0.8f);

            ValueAnimator animatorMargin = ValueAnimator.ofFloat(0, 1);
            animatorMargin.setDuration(200);
            // The inverse updater takes the margin from maxTopMargin down to 0 as the animation
            // runs.
            animatorMargin.addUpdateListener(animation -> applyInverseTopMargin(animation));

            AnimatorSet animatorSet = new AnimatorSet();
            animatorSet.playTogether(animatorX, animatorY, animatorMargin);
            animatorSet.setDuration(200);
            animatorSet.setInterpolator(new AccelerateDecelerateInterpolator());
            animatorSet.start();
        }
        initialLayout = false;
    }

    private void applyTopMarginFraction(ValueAnimator animation) {
        float fraction = (float) animation.getAnimatedValue();
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) contentLayout.getLayoutParams();
        // For example, with maxTopMargin at 72 px (24 dp at density 3) and a fraction of 0.5, the
        // margin becomes 36 px. The int cast truncates any fractional pixel.
        params.topMargin = (int) (maxTopMargin * fraction);
        contentLayout.setLayoutParams(params);
    }

    private void applyInverseTopMargin(ValueAnimator animation) {
        float fraction = (float) animation.getAnimatedValue();
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) contentLayout.getLayoutParams();
        // For example, with maxTopMargin at 72 px and a fraction of 0.25, the margin is 72 × 0.75
        // = 54 px.
        params.topMargin = (int) (maxTopMargin * (1 - fraction));
        contentLayout.setLayoutParams(params);
    }

    /**
     * The button is enabled only for non-empty text, so this normally saves a real name. The name
     * is saved before navigating, and the analytics call comes last.
     */
    private void onSubmitClicked(View view) {
        if (nameInput != null) {
            AppController.getBrandPrefs().setBrandOwnerName(nameInput.getText().toString().trim());
        }
        if (getView() != null) {
            Navigation.findNavController(getView()).navigate(R.id.actionMobileToCamera);
        }
        onboardingViewModel.trackOwnerName();
    }

    private void showKeyboard() {
        nameInput.requestFocus();
        AppUtils.showKeyboard(getContext(), nameInput);
    }

    /**
     * The keyboardVisible guard turns repeated layout callbacks that report the same state into
     * no-ops, so each open or close runs its animation once.
     */
    protected synchronized void onKeyboardHidden() {
        if (!keyboardVisible) {
            return;
        }
        keyboardVisible = false;
        expandLayout();
    }

    protected synchronized void onKeyboardShown(int keyboardHeight) {
        if (keyboardVisible) {
            return;
        }
        keyboardVisible = true;
        shrinkLayout();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needs the activity for the dp conversion. It runs once per fragment instance, before any
        // view exists.
        maxTopMargin = AppUtils.dpToPx(24.0f, getActivity());
        Analytics.getInstance(AppController.getInstance()).trackScreen(getActivity(), "Add your name");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.master_add_name, container, false);
    }

    /**
     * Reset in onViewCreated and in onDestroyView, so a new view starts out assuming the keyboard
     * is hidden. If the first layout then reports hidden, no expand animation runs.
     */
    private boolean keyboardVisible = false;

    /**
     * Saving the typed name here means it is restored by onViewCreated when the screen is shown
     * again. The listener is removed from contentRoot's tree observer so it stops measuring after
     * this view is gone.
     */
    @Override
    public void onDestroyView() {
        if (nameInput != null) {
            AppController.getBrandPrefs().setBrandOwnerName(nameInput.getText().toString().trim());
        }
        super.onDestroyView();
        Logger.log("marlo", "on view destroyed");
        keyboardVisible = false;
        if (listenerAttached) {
            contentRoot.getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
        }
        listenerAttached = false;
        navigationViewModel.getTitle().removeObserver(languageObserver);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // LanguageViewModel and OnboardingViewModel2 are scoped to this fragment.
        // SelectionViewModel is scoped to the activity, so other fragments of the activity share
        // the same title and items.
        languageViewModel = new ViewModelProvider(this).get(LanguageViewModel.class);
        languageViewModel.loadLanguage();

        navigationViewModel = new ViewModelProvider(requireActivity()).get(SelectionViewModel.class);

        onboardingViewModel = new ViewModelProvider(this).get(OnboardingViewModel2.class);

        keyboardVisible = false;
        // The order matters. The views must exist before the text is localized and the listeners
        // are bound, and the view models must exist before the listeners use them.
        initViews(view);
        applyLocalizedText(requireContext());
        bindListeners(view);

        // The title is reset to "init" before observing, so the observer's first value comes from
        // this screen.
        navigationViewModel.setTitle("init");
        navigationViewModel.getTitle().observe(getViewLifecycleOwner(), languageObserver);

        // The saved name is set after the TextWatcher is attached, so afterTextChanged sets the
        // button state and text size for prefilled text. The selection puts the cursor at the end.
        nameInput.setText(AppController.getBrandPrefs().getBrandOwnerName());
        nameInput.setSelection(nameInput.length());

        Logger.logFatal("on view created");
    }

    /**
     * The listenerAttached flag keeps the listener from being registered twice on the same tree
     * observer.
     */
    protected void attachLayoutListener() {
        if (listenerAttached) {
            return;
        }

        contentRoot = getView().findViewById(R.id.nav_host_fragment);
        contentRoot.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
        listenerAttached = true;
    }

    private boolean listenerAttached = false;

    // The keyboard height is the part of the root view not covered by the bars and the visible frame.
    private ViewTreeObserver.OnGlobalLayoutListener layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
            // Skips measuring while isViewAttached is false, because the code below needs the
            // activity window.
            if (!isViewAttached()) {
                return;
            }

            int navigationBarHeight = 0;
            // Each system bar height falls back to 0 when the platform dimension resource is not
            // found.
            int resourceId = AppController.getInstance().getResources().getIdentifier("navigation_bar_height", "dimen", "android");
            if (resourceId > 0) {
                navigationBarHeight = AppController.getInstance().getResources().getDimensionPixelSize(resourceId);
            }

            int statusBarHeight = 0;
            resourceId = AppController.getInstance().getResources().getIdentifier("status_bar_height", "dimen", "android");
            if (resourceId > 0) {
                statusBarHeight = AppController.getInstance().getResources().getDimensionPixelSize(resourceId);
            }

            Rect dr = new Rect();
            Window window = getActivity().getWindow();
            window.getDecorView().getWindowVisibleDisplayFrame(dr);

            int visibleTopArea = dr.top;
            // When the visible frame starts lower than the status bar height, the frame's top is
            // used instead, so that extra top inset is not counted as keyboard.
            if (visibleTopArea > statusBarHeight) {
                statusBarHeight = visibleTopArea;
            }

            // For example, with a root height of 2400, a status bar of 63, a navigation bar of 126
            // and a frame height of 2211, the result is 0, meaning hidden. With the keyboard open
            // and a frame of 1300, the result is 911, meaning shown.
            int keypadHeight = contentRoot.getRootView().getHeight() - (statusBarHeight + navigationBarHeight + dr.height());

            if (keypadHeight <= 0) {
                onKeyboardHidden();
            } else {
                onKeyboardShown(keypadHeight);
            }
        }
    };
}
