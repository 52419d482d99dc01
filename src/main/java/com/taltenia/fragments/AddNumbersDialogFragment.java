/*
 * Collects up to four phone numbers plus an optional WhatsApp number in a dialog, stores them in
 * BrandPrefs and reports one chosen number to an OnCompleteListener. onViewCreated gets the
 * PhoneNumberViewModel and the initial number before bindViews wires the inputs, the list and the
 * buttons, so vm and initialNumber must be set first. The numbers LinkedList is shared state:
 * addNumber and the adapter's removeNumber change it, and refreshAdapter, updateCardColor and
 * updateViews then bring the UI in line. On continue the input is validated and saveNumbers writes
 * prefs. The first number then either completes directly or goes through ChooseNumberDialog back
 * into completeSelection.
 */
package com.taltenia.fragments;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatEditText;
import androidx.cardview.widget.CardView;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.flexbox.FlexboxLayoutManager;
import com.i2e1.taltenia.R;
import com.taltenia.application.AppController;
import com.i2e1.taltenia.model.LanguageSetting;
import com.i2e1.taltenia.richtext.BoldTagHandler;
import com.i2e1.taltenia.share.Analytics;
import com.i2e1.taltenia.share.AppPreferences;
import com.i2e1.taltenia.share.AppUtils;
import com.i2e1.taltenia.share.BrandPrefs;
import com.i2e1.taltenia.share.LocaleHelper;
import com.i2e1.taltenia.share.Logger;
import com.i2e1.taltenia.viewmodel.PhoneNumberViewModel;
import com.i2e1.taltenia.widget.CustomFontTextView;

import java.util.LinkedList;

/**
 * Add unique number to list
 */
public class AddNumbersDialogFragment extends DialogFragment implements View.OnClickListener, ChooseNumberDialog.NumberSelectedListener {

    /**
     * Obtained in onViewCreated before bindViews, since the text watchers and completeSelection
     * log through it.
     */
    private PhoneNumberViewModel vm;

    AppPreferences appRepository;
    /**
     * Set by newInstance, and after recreation onCreate recovers it from the target fragment.
     * While it is null, completeSelection does nothing, so the dialog stays open.
     */
    private OnCompleteListener onCompleteListener;
    private AppCompatEditText numberInput;
    private TextView errorText;
    private RecyclerView numbersList;
    private PhoneNumberAdapter numbersAdapter;
    private CardView addButton;
    private CardView continueButton;
    /**
     * Numbers in the order they were added. The adapter renders this list directly, so every
     * change must be followed by refreshAdapter.
     */
    private LinkedList<String> numbers = new LinkedList<>();
    private BoldTagHandler linkFormatter;
    private ImageView deleteIcon, placeholderIcon;
    /**
     * One-element holder for the current language code, seeded from preferences in onCreateView
     * and flipped by each region picker click.
     */
    final String[] languageCodeHolder = new String[1];
    private String initialNumber = "";
    private EditText whatsappInput;
    private View regionPicker;
    private TextView titleText;
    private TextView whatsappError;
    /**
     * Each flag turns true on the first edit of its field and is never reset, so each field logs
     * its edit event at most once per fragment instance.
     */
    private boolean numberEdited, whatsappEdited;

    /**
     * Analytics origin passed to logContactsSaved and logPhoneNumberAdd. onCreate defaults it to
     * "AppOnBoarding".
     */
    private String origin;

    /**
     * Passed to ChooseNumberDialog so that a pick runs through onNumberChosen into
     * completeSelection.
     */
    private ChooseNumberDialog.NumberSelectedListener numberPickListener = (String phoneNumber) -> {
        onNumberChosen(phoneNumber);
    };

    /** A ChooseNumberDialog recreated without its listener reaches it through its target fragment. */
    @Override
    public void onComplete(String dialNumber) {
        // Takes the same path as the directly passed listener: onNumberChosen, then
        // completeSelection.
        numberPickListener.onComplete(dialNumber);
    }

    private void onNumberChosen(String phoneNumber) {
        Logger.logFatal("onChoose Complete " + phoneNumber);
        completeSelection(phoneNumber);
    }

    /**
     * The listener is kept in a field; only the initial number goes into the arguments Bundle.
     * After recreation it is taken from the target fragment implementing it.
     */
    public static AddNumbersDialogFragment newInstance(String initialNumber, OnCompleteListener onCompleteListener) {
        AddNumbersDialogFragment dialogFragment = new AddNumbersDialogFragment();
        dialogFragment.onCompleteListener = onCompleteListener;

        Bundle args = new Bundle();
        args.putString("number", initialNumber);
        dialogFragment.setArguments(args);

        return dialogFragment;
    }

    /**
     * numbersAdapter is null until bindViews creates it, so earlier calls are skipped.
     */
    private void refreshAdapter() {
        if (numbersAdapter != null) {
            numbersAdapter.refresh();
        }
    }

    /**
     * Logs whether the list had any number and whether the WhatsApp field had text, then
     * dismisses. All three steps require a listener.
     */
    private void completeSelection(String phoneNumber) {
        if (onCompleteListener != null) {
            onCompleteListener.onComplete(phoneNumber);
            vm.logContactsSaved(origin, !numbers.isEmpty(), !TextUtils.isEmpty(whatsappInput.getText().toString().trim()));
            dismiss();
        }
    }

    /**
     * A typed number that passes AppUtils.isTenOrElevenDigits is appended to numbers first, so the
     * list holds it afterwards and onContinueClicked finds it at index 0 when the list was empty.
     */
    private void saveNumbers() {

        if (numberInput.getText() != null && AppUtils.isTenOrElevenDigits(numberInput.getText().toString().trim())) {
            numbers.add(numberInput.getText().toString().trim());
        }

        BrandPrefs brandPrefs = BrandPrefs.getInstance(AppController.getInstance());

        // Joins numbers with commas, skipping any whose text already occurs in the builder. For
        // example ["111", "222", "111"] becomes "111,222".
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < numbers.size(); i++) {
            if (builder.indexOf(numbers.get(i)) < 0) {
                if (builder.length() > 0) {
                    builder.append(",");
                }

                builder.append(numbers.get(i));
            }

        }

        brandPrefs.setNumber(builder.toString());

        // Spaces are stripped from the WhatsApp number. A blank field stores an empty string, so
        // an earlier value is cleared.
        if (whatsappInput.getText() != null && !TextUtils.isEmpty(whatsappInput.getText().toString().trim())) {
            brandPrefs.setWhatsapp(whatsappInput.getText().toString().trim().replaceAll(" ", ""));
        } else {
            brandPrefs.setWhatsapp("");
        }

    }

    /**
     * Setting this fragment as target with request code 301 lets a recreated ChooseNumberDialog,
     * which no longer holds numberPickListener, call back through onComplete.
     */
    private void showChooseDialog(String number1, String number2) {
        FragmentManager manager = getParentFragmentManager();
        ChooseNumberDialog chooseNumberDialog = ChooseNumberDialog.newInstance(number1, number2, numberPickListener);
        chooseNumberDialog.setStyle(2, R.style.AppTheme_Dialog);
        chooseNumberDialog.setTargetFragment(this, 301);
        chooseNumberDialog.show(manager, "fragment_choose_linq");
    }

    /**
     * At exactly four numbers the input is disabled and the add button hidden. Removing one brings
     * both back.
     */
    private void updateViews() {
        if (numbers.size() == 4) {
            numberInput.setEnabled(false);
            addButton.setVisibility(View.INVISIBLE);
        } else {
            numberInput.setEnabled(true);
            addButton.setVisibility(View.VISIBLE);
        }

        if (numbers.size() > 0) {
            numbersList.setVisibility(View.VISIBLE);
            deleteIcon.setVisibility(View.VISIBLE);
            placeholderIcon.setVisibility(View.INVISIBLE);
        } else {
            numbersList.setVisibility(View.GONE);
            deleteIcon.setVisibility(View.GONE);
            placeholderIcon.setVisibility(View.VISIBLE);
        }

    }

    /**
     * The continue card takes R.color.KQBlue when the list is non-empty or the input has non-blank
     * text, and R.color.grey600 otherwise.
     */
    private void updateCardColor() {
        boolean red = (numbers != null && !numbers.isEmpty()) || (numberInput.getText() != null && !TextUtils.isEmpty(numberInput.getText().toString().trim()));
        continueButton.setCardBackgroundColor(AppUtils.getCompatColor(getActivity(), red ? R.color.KQBlue : R.color.grey600));
    }

    /**
     * The add button passes -1, which appends. An index inside the list inserts there, and only
     * that insert path calls logPhoneNumberAdd. Spaces are stripped, so "98765 43210" is stored as
     * "9876543210".
     */
    private void addNumber(int idx, String phoneNumber) {
        phoneNumber = phoneNumber.trim().replaceAll(" ", "");

        if (idx == -1 || idx >= numbers.size()) {
            numbers.add(phoneNumber);
        } else {
            numbers.add(idx, phoneNumber);
            vm.logPhoneNumberAdd(origin);
        }

        refreshAdapter();
        // Clearing the input after storing the number runs the text watcher, which shrinks the
        // text size and recolors the card.
        numberInput.setText(null);
        Logger.log("fatal", "phoneNumber : " + phoneNumber);
        updateCardColor();
        updateViews();
    }

    private void bindViews(View view) {
        numberInput = view.findViewById(R.id.input);
        errorText = view.findViewById(R.id.error_text);
        numbersList = view.findViewById(R.id.recycler_view);
        placeholderIcon = view.findViewById(R.id.placeholder_icon);
        deleteIcon = view.findViewById(R.id.delete_icon);
        addButton = view.findViewById(R.id.btn_plus);
        titleText = view.findViewById(R.id.txt_title);
        whatsappError = view.findViewById(R.id.whatsapp_error);
        whatsappInput = view.findViewById(R.id.input_whatsapp);
        regionPicker = view.findViewById(R.id.view_region);

        // With state saving off, the framework does not restore old text over the initialNumber
        // set below when the view is recreated.
        numberInput.setSaveEnabled(false);
        whatsappInput.setSaveEnabled(false);

        TextView whatsappText = view.findViewById(R.id.txt_whatsapp);
        whatsappText.setText(androidx.core.text.HtmlCompat.fromHtml(getString(R.string.add_mobile_info),
                63, null, linkFormatter));

        continueButton = view.findViewById(R.id.btn_continue);

        // Strings are read from the context returned by LocaleHelper.applyLocale, so the visible
        // texts switch language at once without recreating the view.
        regionPicker.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                languageCodeHolder[0] = AppUtils.toggleLanguage(languageCodeHolder[0]);
                LanguageSetting languageSetting = new LanguageSetting();
                languageSetting.languageCode = languageCodeHolder[0];
                Context context = LocaleHelper.applyLocale(getContext(), languageSetting);

                LocaleHelper.postLanguageSetting("AddContactsPopup1", languageCodeHolder[0], "popup");

                TextView txt_msg = view.findViewById(R.id.txt_msg);
                txt_msg.setText(context.getString(R.string.hint_enter_phone));

                TextView whatsappText = view.findViewById(R.id.txt_whatsapp);
                whatsappText.setText(androidx.core.text.HtmlCompat.fromHtml(context.getString(R.string.add_mobile_info),
                        63, null, linkFormatter));

                titleText.setText(context.getString(R.string.add_numbers_title));

                TextView proceedText = view.findViewById(R.id.txt_continue);
                proceedText.setText(context.getString(R.string.proceed_label));
            }
        });

        // The error is hidden as soon as the user types. Text size is 14 sp while the field is
        // empty and 22 sp once it holds text.
        numberInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                errorText.setVisibility(View.GONE);
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (!numberEdited) {
                    numberEdited = true;
                    vm.logPhoneEvent("AppOnBoarding", "PhoneNumber");
                }

                if (s == null || TextUtils.isEmpty(s.toString())) {
                    numberInput.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                } else {
                    numberInput.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
                }
                updateCardColor();
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // Moving the cursor to the end on focus lets the user keep typing after a prefilled
        // number.
        numberInput.setOnFocusChangeListener((v, hasFocus) -> moveNumberCursorToEnd(v, hasFocus));

        addButton.setOnClickListener(this);
        numbersAdapter = new PhoneNumberAdapter();

        FlexboxLayoutManager layoutManager = new FlexboxLayoutManager(getContext());
        layoutManager.setFlexWrap(1);
        layoutManager.setFlexDirection(0);
        layoutManager.setJustifyContent(0);
        layoutManager.setAlignItems(0);
        numbersList.setLayoutManager(layoutManager);
        numbersList.setNestedScrollingEnabled(false);
        numbersList.setHasFixedSize(false);
        numbersList.setAdapter(numbersAdapter);
        // The list starts empty. initialNumber goes only into the input field, not into numbers.
        numbers.clear();

        // The watcher is already attached, so this call runs onTextChanged, which sets the text
        // size and already sets numberEdited and logs the PhoneNumber event.
        numberInput.setText(initialNumber);

        whatsappInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                whatsappError.setVisibility(View.GONE);
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (!whatsappEdited) {
                    whatsappEdited = true;
                    vm.logPhoneEvent("AppOnBoarding", "WhatsApp");
                }

                if (!TextUtils.isEmpty(s)) {
                    whatsappInput.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
                } else {
                    whatsappInput.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                }

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        whatsappInput.setOnFocusChangeListener((v, hasFocus) -> moveWhatsappCursorToEnd(v, hasFocus));

        // The WhatsApp field is prefilled with the same initial number, and its watcher treats
        // this set as the first edit in the same way.
        whatsappInput.setText(initialNumber);

        updateCardColor();
        continueButton.setOnClickListener((v) -> onContinueClicked(v));
        updateCardColor();
    }

    private void moveNumberCursorToEnd(View v, boolean hasFocus) {
        if (hasFocus) {
            numberInput.setSelection(numberInput.length());
        }
    }

    private void moveWhatsappCursorToEnd(View v, boolean hasFocus) {
        if (hasFocus) {
            whatsappInput.setSelection(whatsappInput.length());
        }
    }

    // handle click of the continue button
    private void onContinueClicked(View view) {

        // Passes when the list has an entry or the typed text passes AppUtils.isTenOrElevenDigits.
        // Otherwise it shows the error, a toast and the keyboard, and stops.
        if ((numbers == null || numbers.isEmpty()) && (numberInput.getText() == null || !AppUtils.isTenOrElevenDigits(numberInput.getText().toString()))) {
            errorText.setText(R.string.upi_enter_phone);
            errorText.setVisibility(View.VISIBLE);

            AppUtils.showToast(getActivity(), getString(R.string.upi_enter_phone));
            AppUtils.showKeyboard(getActivity(), numberInput);
            return;
        }

        // An empty WhatsApp field is allowed, but non-empty text must pass AppUtils.isTenDigits.
        if (!TextUtils.isEmpty(whatsappInput.getText()) && !AppUtils.isTenDigits(whatsappInput.getText().toString().trim())) {
            whatsappError.setText(R.string.upi_enter_right_phone);
            whatsappError.setVisibility(View.VISIBLE);
            AppUtils.showToast(getActivity(), getString(R.string.upi_enter_right_phone));
            AppUtils.showKeyboard(getActivity(), whatsappInput);
            return;
        }

        saveNumbers();

        // If the first stored number equals initialNumber, the selection completes directly.
        // Otherwise the user picks between initialNumber and that number in ChooseNumberDialog,
        // whose answer reaches completeSelection later.
        if (numbers.size() > 0) {
            if (numbers.get(0).equals(initialNumber)) {
                completeSelection(numbers.get(0));
            } else {
                showChooseDialog(initialNumber, numbers.get(0));
            }
        }

        // The keyboard is hidden from whichever input has focus, falling back to the WhatsApp
        // field.
        AppUtils.hideKeyboard(this.getContext(), numberInput.hasFocus() ? numberInput : whatsappInput);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_plus:
                // String.valueOf turns a null Editable into "null", which then goes through the
                // same digit check as any other text.
                String phoneNo = String.valueOf(numberInput.getText());
                if (!AppUtils.isTenOrElevenDigits(phoneNo)) {
                    errorText.setText(R.string.hint_enter_proper_phone);
                    errorText.setVisibility(View.VISIBLE);

                    AppUtils.showToast(getActivity(), getString(R.string.hint_enter_proper_phone));
                    return;
                }

                // -1 appends to the end, and focus and keyboard return to the input for the next
                // number.
                addNumber(-1, phoneNo);
                numberInput.requestFocus();
                AppUtils.showKeyboard(getActivity(), numberInput);
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The listener set by newInstance is not kept in the Bundle. After recreation it is
        // recovered from the target fragment, if that fragment implements OnCompleteListener.
        if (onCompleteListener == null && getTargetFragment() instanceof OnCompleteListener) {
            onCompleteListener = (OnCompleteListener) getTargetFragment();
        }

        // Needed in onCreateView to seed languageCodeHolder.
        appRepository = AppController.getAppPreferences();
        Logger.log("fatalTest", "onCreate");
        setHasOptionsMenu(false);

        // capture the origin
        if (getArguments() != null && getArguments().containsKey("EXTRA_ORIGIN")) {
            origin = getArguments().getString("EXTRA_ORIGIN");
        }

        if (TextUtils.isEmpty(origin)) {
            origin = "AppOnBoarding";
        }

        // log
        Analytics.getInstance(AppController.getInstance())
                .trackScreen(getActivity(), "Add Location");

        // Created here because bindViews, run later from onViewCreated, passes it to
        // HtmlCompat.fromHtml.
        linkFormatter = new BoldTagHandler();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Logger.log("fatalTest", "onCreateView");

        // Read each time the view is created, so a recreated view starts from the stored language
        // rather than the last toggle.
        languageCodeHolder[0] = appRepository.getSelectedLanguage();
        return inflater.inflate(R.layout.fragment_add_numbers_new, container, false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Logger.log("fatalTest", "onDestroy");
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        Logger.log("fatalTest", "onDestroyView");
    }

    @Override
    public void onResume() {
        // Stretches the dialog window to full width with a height that fits its content, applied
        // before super.onResume.
        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        Window window = getDialog().getWindow();

        if (window != null) {
            params.copyFrom(window.getAttributes());
            params.width = WindowManager.LayoutParams.MATCH_PARENT;
            params.height = WindowManager.LayoutParams.WRAP_CONTENT;
            window.setAttributes(params);
        }

        super.onResume();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        androidx.lifecycle.ViewModelProvider vp = new androidx.lifecycle.ViewModelProvider(this);
        vm = vp.get(PhoneNumberViewModel.class);

        Logger.log("fatalTest", "onViewCreated");

        if (getArguments() != null) {
            // Defaults to an empty string when the argument is absent.
            initialNumber = getArguments().getString("number", "");
        }

        // Cleared so that a recreated view starts with no listed numbers.
        numbers.clear();

        bindViews(view);
    }

    public interface OnCompleteListener {
        void onComplete(String phoneNumber);
    }

    /**
     * Rows read the outer numbers list directly, and refresh rebinds every row after each change.
     */
    public class PhoneNumberAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_number, parent, false);
            return new PhoneNumberViewHolder(view);
        }

        @Override
        public int getItemCount() {
            return numbers != null ? numbers.size() : 0;
        }

        public void refresh() {
            notifyDataSetChanged();

        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            PhoneNumberViewHolder numberViewHolder = (PhoneNumberViewHolder) holder;

            numberViewHolder.numberText.setText(numbers.get(position));
            // The listener captures the position at bind time. Every change calls refresh, which
            // rebinds all rows, so the captured positions match the list again after each removal.
            numberViewHolder.removeButton.setOnClickListener((v) -> removeNumber(position, v));
        }


        /**
         * After removal the card color and the four-number limit are checked again, which
         * re-enables the input once the list is below four.
         */
        private void removeNumber(int idx, View v) {
            String number = numbers.remove(idx);
            refresh();
            updateCardColor();
            updateViews();
        }

        class PhoneNumberViewHolder extends RecyclerView.ViewHolder {
            private CustomFontTextView numberText;
            private ImageView removeButton;

            PhoneNumberViewHolder(View itemView) {
                super(itemView);
                numberText = itemView.findViewById(R.id.number_text);
                removeButton = itemView.findViewById(R.id.delete_button);
            }
        }
    }
}
