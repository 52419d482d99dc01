/*
 * Loads the questions for one listing from the API and shows each one as an editable card in a
 * RecyclerView, followed by a footer row that adds new cards. Each card can edit its text, its
 * required flag and its type. Type 0 has no options, and type 1 has up to five option rows in a
 * nested list. Cards can be reordered by dragging and deleted after a confirmation. The fragment
 * and QuestionAdapter share one `questions` list, and every edit writes straight into the Question
 * objects in it. The first edit reveals the submit card, and tapping that card validates the list
 * and saves all of it with the listing id. onCreate must resolve the arguments before
 * onViewCreated builds the views and starts the fetch.
 */
package com.taltenia.fragments;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.i2e1.taltenia.R;
import com.taltenia.application.AppController;
import com.i2e1.taltenia.cards.model.ActionType;
import com.i2e1.taltenia.model.Question;
import com.i2e1.taltenia.model.Question.Option;
import com.i2e1.taltenia.share.AppUtils;
import com.i2e1.taltenia.share.Logger;
import com.i2e1.taltenia.share.UrlHelper;
import com.i2e1.taltenia.widget.CustomFontSwitch;
import com.i2e1.taltenia.widget.CustomProgressBarView;
import com.i2e1.taltenia.widget.touch.ItemMoveCallback;
import com.i2e1.taltenia.widget.touch.ItemTouchListener;

import api.ApiCallback.ResultListener;
import api.request.LinqQuestionsRequest;
import api.request.SaveLinqQuestionsRequest;
import account.BaseResponse;
import account.OfferListResponse;
import account.ResponseParser;

import java.util.ArrayList;

/**
 * Back handling is exposed through handleBackPress, so the host must forward back presses to it.
 * The submit card's clicks arrive through onClick.
 */
public class QuestionEditFragment extends BaseFragment implements View.OnClickListener {

    private CardView submitCard;
    private CustomProgressBarView progressBar;
    private RecyclerView recyclerView;
    private ItemTouchHelper itemTouchHelper;
    private View contentView;
    private View loadingView;
    private QuestionAdapter questionAdapter;
    /**
     * QuestionAdapter holds this same instance, so the list is always cleared and filled in place
     * and never reassigned. A new list would leave the adapter showing the old one.
     */
    private ArrayList<Question> questions = new ArrayList<>();
    private ProgressDialog progressDialog;
    /**
     * A method reference, so every retry button shown by the progress bar calls fetchQuestions
     * again.
     */
    private View.OnClickListener retryListener = this::onRetryClicked;
    /**
     * Set in onCreate. The value -1 marks a missing extra and is replaced by the latest active
     * listing's id. The same id is used for both the fetch and the save requests.
     */
    private int linqId;
    private String origin;
    private String section;
    private String option;
    /**
     * Holds the last fetch result whose status was 0. populateQuestions copies from it, and
     * validateQuestions reads its offer count.
     */
    private OfferListResponse linqResponse;
    private TextView statusText;
    /**
     * Equal to twice basePaddingPx, so 64dp. showSubmitCard adds gapPx to it and uses the sum as
     * the list's bottom padding.
     */
    private int bottomPaddingPx;
    private int basePaddingPx;
    private int gapPx;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_linq_question, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The dp values are converted to pixels once here. The result is 8dp for the gap and 32dp
        // for the base, which gives a bottom padding of 64dp.
        gapPx = AppUtils.dpToPx(8.0F, getActivity());
        basePaddingPx = AppUtils.dpToPx(32.0F, getActivity());
        bottomPaddingPx = basePaddingPx * 2;
        AppUtils.getCompatColor(getActivity(), R.color.card_view_light_background);
        AppUtils.getCompatColor(getActivity(), R.color.colorPrimary);
        // Order matters here. fetchQuestions uses contentView, loadingView and progressBar, which
        // are assigned only in initViews.
        setupToolbar(view);
        initViews(view);
        fetchQuestions();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // If the extra is absent, getInt returns -1, which triggers the fallback below.
            linqId = getArguments().getInt("EXTRA_LINQ_ID", -1);
        }
        if (linqId == -1) {
            linqId = AppUtils.getLatestActiveListing().getListingId();
        }
        if (getArguments() != null && getArguments().containsKey("EXTRA_ORIGIN")) {
            origin = getArguments().getString("EXTRA_ORIGIN");
        }
        // A null or empty origin falls back to "Board". The section and option below follow the
        // same rule, with ActionType.EDIT_MENU's value and "auto" as their defaults.
        if (TextUtils.isEmpty(origin)) {
            origin = "Board";
        }
        if (getArguments() != null && getArguments().containsKey("EXTRA_SECTION")) {
            section = getArguments().getString("EXTRA_SECTION");
        }
        if (TextUtils.isEmpty(section)) {
            section = ActionType.EDIT_MENU.getValue();
        }
        if (getArguments() != null && getArguments().containsKey("EXTRA_OPTION")) {
            option = getArguments().getString("EXTRA_OPTION");
        }
        if (TextUtils.isEmpty(option)) {
            option = "auto";
        }
    }

    private void setupToolbar(View view) {
        Toolbar toolbar = (Toolbar) view.findViewById(R.id.toolbar);
        ((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(getString(R.string.title_untitled_question));
        ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayShowHomeEnabled(true);
    }

    /**
     * The index comes from showDeleteQuestionDialog, which got it from the row's bind-time
     * position. refreshAll then rebinds every row so the remaining cards get their new positions.
     * Removing a question counts as an edit, so the submit card appears.
     */
    private void removeQuestionAt(AlertDialog dialog, int index, View view) {
        dialog.dismiss();
        questions.remove(index);
        questionAdapter.refreshAll();
        showSubmitCard();
    }

    /**
     * The dialog is not cancelable, so only its three buttons close it. Only the OK button deletes
     * the question.
     */
    private void showDeleteQuestionDialog(int index) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.Theme_Dialog);
        View dialogView = getLayoutInflater().inflate(R.layout.view_simple_basic_list_item_dialog, null);
        builder.setView(dialogView);
        builder.setCancelable(false);
        final AlertDialog bDialog = builder.create();

        TextView title = (TextView) dialogView.findViewById(R.id.dialog_simple_text_title);
        title.setText(androidx.core.text.HtmlCompat.fromHtml(
                getString(R.string.enquiry_question_question_dialog_delete_text),
                0));
        dialogView.findViewById(R.id.dialog_simple_text_ok).setOnClickListener(view -> removeQuestionAt(bDialog, index, view));
        dialogView.findViewById(R.id.dialog_simple_text_cancel).setOnClickListener(view -> bDialog.dismiss());
        dialogView.findViewById(R.id.dialog_simple_text_close).setOnClickListener(view -> bDialog.dismiss());
        // Any exception thrown while showing the dialog is swallowed, and the window sizing still
        // runs afterwards.
        try {
            bDialog.show();
        } catch (Exception e) {
        }
        // The window's current attributes are copied first and only the width and height are
        // overridden. This stretches the dialog to the full screen width while keeping its natural
        // height.
        WindowManager.LayoutParams wmlp = new WindowManager.LayoutParams();
        Window window = bDialog.getWindow();
        wmlp.copyFrom(window.getAttributes());
        wmlp.width = WindowManager.LayoutParams.MATCH_PARENT;
        wmlp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        window.setAttributes(wmlp);
    }

    private void initViews(View v) {
        v.findViewById(R.id.root);
        contentView = v.findViewById(R.id.content_layout);
        submitCard = (CardView) v.findViewById(R.id.submit_card);
        statusText = (TextView) v.findViewById(R.id.status);
        loadingView = v.findViewById(R.id.loading);
        progressBar = (CustomProgressBarView) v.findViewById(R.id.progress);
        progressBar.setAnalyticsOrigin("VisitorQuestion");
        recyclerView = (RecyclerView) v.findViewById(R.id.question_list);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(linearLayoutManager);
        // The adapter receives the fragment's own list, so fetches, additions and deletions done
        // here are what the adapter renders.
        questionAdapter = new QuestionAdapter(questions);
        recyclerView.setAdapter(questionAdapter);
        ItemMoveCallback questionItemTouchHelperCallback = new ItemMoveCallback(questionAdapter) {
            @Override
            public boolean isLongPressDragEnabled() {
                // dragging only makes sense with at least two questions
                if (questions.size() < 2) {
                    return false;
                }
                return super.isLongPressDragEnabled();
            }
        };
        // Drag moves reported by the callback reach QuestionAdapter.onItemMove, and the end of a
        // drag reaches onItemClear.
        itemTouchHelper = new ItemTouchHelper(questionItemTouchHelperCallback);
        itemTouchHelper.attachToRecyclerView(recyclerView);
        // The fragment's onClick receives the taps and filters them by the submit card's id.
        submitCard.setOnClickListener(this);
    }

    /**
     * Each card's drag handle feeds touches into a GestureDetector that uses this listener. A long
     * press starts an ItemTouchHelper drag of that card's holder.
     */
    class LongPressGestureListener extends GestureDetector.SimpleOnGestureListener {
        private QuestionAdapter.QuestionViewHolder holder;

        LongPressGestureListener(QuestionAdapter.QuestionViewHolder holder) {
            this.holder = holder;
        }

        @Override
        public boolean onDown(MotionEvent e) {
            return super.onDown(e);
        }

        @Override
        public void onLongPress(MotionEvent e) {
            super.onLongPress(e);
            if (holder != null) {
                startDrag(holder);
            }
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            return super.onSingleTapUp(e);
        }
    }

    /**
     * The submit card stays hidden until the first edit, so a hidden card means nothing has been
     * changed yet. handleBackPress uses this to skip the confirmation.
     */
    private boolean isSubmitHidden() {
        return submitCard.getVisibility() != View.VISIBLE;
    }

    /**
     * Unlike the delete dialog, this one can be cancelled by tapping outside it. The source string
     * is passed through to onBackDialogChoice.
     */
    public void showBackDialog(String source) {
        if (getActivity() == null && isVisible()) {
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.Theme_Dialog);
        View dialogView = getLayoutInflater().inflate(R.layout.view_question_edit_back_dialog, null);
        builder.setView(dialogView);
        builder.setCancelable(true);
        final AlertDialog bDialog = builder.create();
        dialogView.findViewById(R.id.yes_button).setOnClickListener(view -> onBackDialogChoice(bDialog, source, view));
        dialogView.findViewById(R.id.no_button).setOnClickListener(view -> bDialog.dismiss());
        try {
            bDialog.show();
        } catch (Exception e) {
        }
        WindowManager.LayoutParams wmlp = new WindowManager.LayoutParams();
        Window window = bDialog.getWindow();
        wmlp.copyFrom(window.getAttributes());
        wmlp.width = WindowManager.LayoutParams.MATCH_PARENT;
        wmlp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        window.setAttributes(wmlp);
    }

    /**
     * Only the source "back" closes the activity. Any other source just dismisses the dialog.
     */
    private void onBackDialogChoice(AlertDialog dialog, String source, View view) {
        dialog.dismiss();
        if ("back".equals(source)) {
            getActivity().finish();
        } else {
            "switch".equals(source);
        }
    }

    /**
     * This is the confirmed switch to type 0. It drops every option and rebinds only this card.
     * The card's onBindViewHolder then hides the option list and sets the spinner to position 0.
     */
    private void resetQuestionOptions(AlertDialog dialog, Question question, QuestionAdapter.QuestionViewHolder holder, View view) {
        dialog.dismiss();
        question.type = 0;
        question.options.clear();
        questionAdapter.refreshItem(holder.getAdapterPosition());
        showSubmitCard();
    }

    private void onRetryClicked(View view) {
        fetchQuestions();
    }

    /**
     * The content is hidden and the loader shown before anything else, so a retry always starts
     * from the loading state. When there is no network, the method stops at a retry prompt without
     * sending a request.
     */
    private void fetchQuestions() {
        contentView.setVisibility(View.GONE);
        loadingView.setVisibility(View.VISIBLE);
        progressBar.showLoading(getString(R.string.please_wait));
        if (getActivity() != null && !UrlHelper.isNetworkConnected(getActivity())) {
            progressBar.showRetry(getString(R.string.error_unable_to_connect), retryListener);
            return;
        }

        LinqQuestionsRequest linqQuestionsRequest = new LinqQuestionsRequest(linqId);
        AppController.getApiClient().fetchLinqQuestions(linqQuestionsRequest, new ResultListener() {
            @Override
            public void onSuccess(String response) {
                // Only status 0 counts as success. Any other status shows the same retry prompt as
                // a transport error.
                BaseResponse baseResponse = ResponseParser.parse("FetchLinqQuestionsParam", response);
                if (baseResponse.status == 0) {
                    linqResponse = (OfferListResponse) baseResponse;
                    populateQuestions();
                } else {
                    // getString throws once the fragment is detached, and the try discards that
                    // when the response arrives late.
                    try {
                        progressBar.showRetry(getString(R.string.retry_unable_to_connect), retryListener);
                    } catch (Exception e) {
                    }
                }
            }

            @Override
            public void onError(BaseResponse baseResponse) {
                try {
                    progressBar.showRetry(getString(R.string.retry_unable_to_connect), retryListener);
                } catch (Exception e) {
                }
            }
        });

    }

    /**
     * Does nothing while the fragment is not visible, so a response that arrives after the screen
     * has gone leaves the views untouched.
     */
    private void populateQuestions() {
        if (!isVisible()) {
            return;
        }
        if (linqResponse != null) {
            contentView.setVisibility(View.VISIBLE);
            loadingView.setVisibility(View.GONE);
            questions.clear();
            // The list is filled with clone() of each offer, not with the offers themselves. Edits
            // made on the cards therefore go to these objects.
            for (int i = 0; i < linqResponse.offers.size(); i++) {
                questions.add(linqResponse.offers.get(i).clone());
            }
            // When the server returns no questions, one blank question is added so there is always
            // a card to type into. For example, 0 offers gives 1 card plus the footer.
            if (questions.isEmpty()) {
                Question question = new Question();
                questions.add(question);
            }
            questionAdapter.refreshAll();
        }
    }

    /**
     * Each question card owns one instance of this adapter. Its list is refilled from
     * parentQuestion.options on every bind. ArrayList.addAll copies references, so the Option
     * objects here are the question's own, and text edits reach the question directly.
     */
    public class OptionAdapter extends RecyclerView.Adapter<OptionAdapter.OptionViewHolder> {

        private ArrayList<Option> options;
        /**
         * Assigned by QuestionAdapter.onBindViewHolder before the options are loaded. It is only
         * used to decide whether an option edit should reveal the submit card.
         */
        private Question parentQuestion;

        OptionAdapter(ArrayList<Option> options) {
            this.options = options;
        }

        @Override
        public int getItemViewType(int position) {
            if (position < options.size())
                return 0;
            else
                return 1;
        }

        @Override
        public int getItemCount() {
            return options != null ? options.size() : 0;
        }

        @Override
        public OptionViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            Logger.log("fatal", "onCreateViewHolder");
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_question_edit_option, parent, false);
            OptionViewHolder optionViewHolder = new OptionViewHolder(v);
            return optionViewHolder;
        }

        @Override
        public void onBindViewHolder(OptionViewHolder holder, int position) {
            Option option = options.get(position);
            holder.optionInput.setText(option.text);
            // The hint number is 1-based, so the option at position 0 shows hint number 1.
            holder.optionInput.setHint(getString(R.string.enquiry_question_option_hint, position + 1));
            // The counter is shown against 40 characters. For example, an option text of "Yes"
            // shows "3/40", and a null text shows "0/40".
            holder.countText.setText((option.text != null ? option.text.length() : 0) + "/40");
        }

        class OptionViewHolder extends RecyclerView.ViewHolder {
            private final EditText optionInput;
            private final TextView countText;

            public OptionViewHolder(View itemView) {
                super(itemView);
                itemView.findViewById(R.id.root);
                itemView.findViewById(R.id.content);

                optionInput = (EditText) itemView.findViewById(R.id.input);
                countText = (TextView) itemView.findViewById(R.id.char_count);
                optionInput.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void afterTextChanged(Editable s) {

                    }

                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                        // setText in onBindViewHolder also triggers this callback. The text
                        // therefore gets written back into the option at this holder's current
                        // adapter position, and the counter updates without any key press.
                        countText.setText(s.length() + "/40");
                        options.get(getAdapterPosition()).text = s.toString();
                        try {
                            // The submit card appears only when the parent question reports a
                            // change through hasChanged(). Any exception thrown here is swallowed.
                            if (parentQuestion != null && parentQuestion.hasChanged()) {
                                showSubmitCard();
                            }
                        } catch (Exception e) {

                        }

                    }
                });
            }
        }
    }

    /**
     * Positions 0 to size-1 are question cards with view type 0, and the extra last position is
     * the add-question footer with view type 1.
     */
    public class QuestionAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
            implements ItemTouchListener {
        private ArrayList<Question> questions;

        QuestionAdapter(ArrayList<Question> questions) {
            this.questions = questions;
        }

        @Override
        public int getItemViewType(int position) {
            // For example, with 3 questions, positions 0 to 2 get cards and position 3 gets the
            // footer.
            if (position < questions.size())
                return 0;
            else
                return 1;
        }

        @Override
        public int getItemCount() {
            // one extra row for the "add question" footer
            return (questions != null ? questions.size() : 0) + 1;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            Logger.log("fatal", "onCreateViewHolder");
            if (viewType == 0) {
                View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_question_edit_card, parent, false);
                QuestionViewHolder questionViewHolder = new QuestionViewHolder(v);
                return questionViewHolder;
            } else {
                View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_question_edit_add_card, parent, false);
                AddQuestionViewHolder questionViewHolder = new AddQuestionViewHolder(v);
                return questionViewHolder;
            }
        }

        private void onAddQuestionClicked(View view) {
            // Five questions is the limit. At exactly 5, a toast is shown and nothing is added.
            if (questions.size() == 5) {
                AppUtils.showToast(getActivity(), getString(R.string.question_add_question_reached_maximum));
            } else {
                Question question = new Question();
                questions.add(question);
                questionAdapter.refreshAll();
                showSubmitCard();
                try {
                    if (recyclerView.getLayoutManager() != null) {
                        // The new card is at size-1. Scrolling to it puts the new card on screen,
                        // with the footer below it.
                        recyclerView.getLayoutManager().scrollToPosition(questions.size() - 1);
                    }
                } catch (Exception e) {

                }
            }
        }

        private void onDeleteClicked(int position, View view) {
            showDeleteQuestionDialog(position);
        }

        /**
         * The switch shows "required", which is the inverse of the stored flag. Checked means
         * skippable is false.
         */
        private void onRequiredChanged(int position, CompoundButton compoundButton, boolean isChecked) {
            questions.get(position).skippable = !isChecked;
            if (questions.get(position).hasChanged()) {
                showSubmitCard();
            }
        }

        /**
         * The lambdas bound in onBindViewHolder captured the old positions, so after a move they
         * point at the wrong rows until onItemClear calls refreshAll and every row is bound
         * again.
         */
        @Override
        public boolean onItemMove(int fromPosition, int toPosition) {
            // The item is removed and then inserted, so the items in between shift by one. For
            // example, moving 0 to 2 in [A, B, C] gives [B, C, A].
            Question moved = questions.remove(fromPosition);
            questions.add(toPosition, moved);
            notifyItemMoved(fromPosition, toPosition);
            // A reorder is treated as an edit even if the item ends up back in its original place.
            showSubmitCard();
            return true;
        }

        @Override
        public void onItemDismiss(int position) {

        }

        @Override
        public void onItemClear() {
            // Called when a drag ends. Rebinding every row here refreshes the positions captured
            // by the row listeners.
            refreshAll();
        }

        /**
         * The status text is recomputed before the rows are rebound, because additions, deletions
         * and resets can change whether any question has id 0.
         */
        public void refreshAll() {
            updateStatusText();
            notifyDataSetChanged();
        }

        public void refreshItem(int index) {
            updateStatusText();
            notifyItemChanged(index);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            if (holder instanceof QuestionViewHolder) {

                QuestionViewHolder questionHolder = (QuestionViewHolder) holder;
                Question question = questions.get(position);
                questionHolder.questionInput.setText(question.text);
                // The listener is detached before setChecked, so restoring the stored value does
                // not call onRequiredChanged and mark the list as changed.
                questionHolder.requiredSwitch.setOnCheckedChangeListener(null);
                questionHolder.requiredSwitch.setChecked(!question.skippable);
                questionHolder.charCount.setText((question.text != null ? question.text.length() : 0) + "/100");
                // Both lambdas capture the position at bind time. This is why every structural
                // change ends in refreshAll or refreshItem.
                questionHolder.deleteButton.setOnClickListener(view -> onDeleteClicked(position, view));
                questionHolder.requiredSwitch.setOnCheckedChangeListener((CompoundButton compoundButton, boolean isChecked) -> onRequiredChanged(position, compoundButton, isChecked));
                // With a single question, the handle is disabled and dimmed to 0.2 alpha. This
                // matches the drag callback, which refuses long-press drags below two questions.
                questionHolder.dragHandle.setEnabled(questions.size() > 1);
                questionHolder.dragHandle.setAlpha(questions.size() > 1 ? 1.0f : 0.2f);
                questionHolder.addOptionRow.setVisibility(question.type == 1 ? View.VISIBLE : View.GONE);
                questionHolder.optionsList.setVisibility(question.type == 1 ? View.VISIBLE : View.GONE);
                // This is set before the options are reloaded, so the option watchers fired by the
                // rebinding already see the right parent.
                questionHolder.optionAdapter.parentQuestion = question;

                if (question.type == 1) {
                    questionHolder.hintView.setVisibility(View.GONE);
                    // selectType moves the spinner without running typeSelectedListener, so
                    // rebinding a type 1 card does not add another option.
                    questionHolder.selectType(1);
                    questionHolder.optionAdapter.options.clear();
                    questionHolder.optionAdapter.options.addAll(question.options);
                    questionHolder.optionAdapter.notifyDataSetChanged();
                } else {

                    questionHolder.hintView.setVisibility(View.VISIBLE);
                    questionHolder.selectType(0);
                    // A type 0 card shows the hint and an empty option list. Its spinner is set to
                    // position 0, again without running the listener.
                    questionHolder.optionAdapter.options.clear();
                    questionHolder.optionAdapter.notifyDataSetChanged();
                }
            }
        }

        class QuestionViewHolder extends RecyclerView.ViewHolder {
            private final GestureDetector gestureDetector;
            private final EditText questionInput;
            private final ImageView dragHandle;
            private final TextView charCount;
            private final TextView hintView;
            private final Spinner typeSpinner;
            private final ImageView deleteButton;
            private final CustomFontSwitch requiredSwitch;
            private final LinearLayout addOptionRow;
            private final RecyclerView optionsList;
            private final OptionAdapter optionAdapter;

            /**
             * Spinner position 0 does not reset the question directly. It opens showTypeChooser
             * for confirmation. Any other position makes the question type 1, appends one empty
             * option and rebinds the card.
             */
            private AdapterView.OnItemSelectedListener typeSelectedListener = new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, int position, long rowID) {
                    Question question = questions.get(getAdapterPosition());
                    if (position == 0) {
                        outerAdapter().outerFragment().showTypeChooser(QuestionViewHolder.this, question);
                    } else {
                        question.type = 1;
                        question.options.add(new Question.Option());
                        outerAdapter().refreshItem(getAdapterPosition());
                        showSubmitCard();
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {

                }
            };

            public QuestionViewHolder(View itemView) {
                super(itemView);
                itemView.findViewById(R.id.root);
                itemView.findViewById(R.id.content);

                dragHandle = (ImageView) itemView.findViewById(R.id.drag_handle);
                questionInput = (EditText) itemView.findViewById(R.id.question_input);
                charCount = (TextView) itemView.findViewById(R.id.question_char_count);
                hintView = (TextView) itemView.findViewById(R.id.question_type_hint);
                typeSpinner = (Spinner) itemView.findViewById(R.id.type_spinner);
                deleteButton = (ImageView) itemView.findViewById(R.id.delete_button);
                requiredSwitch = (CustomFontSwitch) itemView.findViewById(R.id.required_switch);
                addOptionRow = (LinearLayout) itemView.findViewById(R.id.add_button);
                optionsList = (RecyclerView) itemView.findViewById(R.id.options);
                // Each card gets its own nested list and OptionAdapter, which starts with an empty
                // list and is filled on bind.
                optionsList.setLayoutManager(new LinearLayoutManager(getActivity()));
                optionsList.setHasFixedSize(true);
                optionAdapter = new OptionAdapter(new ArrayList<>());
                optionsList.setAdapter(optionAdapter);

                // Create an ArrayAdapter using the string array and a default spinner layout
                ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(getActivity(),
                        R.array.question_edit_question_spinner_array, R.layout.view_question_edit_card_spinner_selected);
                // Specify the layout to use when the list of choices appears
                adapter.setDropDownViewResource(R.layout.view_question_edit_card_spinner_dropdown);
                // Apply the adapter to the spinner
                typeSpinner.setAdapter(adapter);

                questionInput.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void afterTextChanged(Editable s) {

                    }

                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                        // Shows the length against 100 characters, for example "12/100". The text
                        // is stored on the question at this holder's current position, and the
                        // submit card appears once hasChanged() is true.
                        charCount.setText(s.length() + "/100");
                        questions.get(getAdapterPosition()).text = s.toString();
                        if (questions.get(getAdapterPosition()).hasChanged()) {
                            showSubmitCard();
                        }
                    }
                });
                // No listener is attached here. The first selectType call from onBindViewHolder
                // attaches it.
                typeSpinner.setOnItemSelectedListener(null);
                addOptionRow.setOnClickListener(this::onAddOptionClicked);

                // The detector is tied to this holder, so a long press drags this card.
                gestureDetector = new GestureDetector(getActivity(), new LongPressGestureListener(QuestionViewHolder.this));
                // Touches on the handle go only to the detector, and its return value decides
                // whether the touch is consumed.
                dragHandle.setOnTouchListener(this::onHandleTouch);
            }

            // selects without firing the listener, then re-attaches it
            public void selectType(int position) {
                typeSpinner.setOnItemSelectedListener(null);
                typeSpinner.setSelection(position, false);
                typeSpinner.setOnItemSelectedListener(typeSelectedListener);
            }


            private boolean onHandleTouch(View view, MotionEvent motionEvent) {
                return gestureDetector.onTouchEvent(motionEvent);
            }

            private void onAddOptionClicked(View view) {
                Question question = questions.get(getAdapterPosition());
                // Five options is the limit. At exactly 5, a toast is shown; otherwise an empty
                // option is appended and this card is rebound.
                if (question.options.size() == 5) {
                    AppUtils.showToast(getActivity(), getString(R.string.question_add_option_reached_maximum));
                } else {
                    Option option = new Option();
                    question.options.add(option);
                    refreshItem(getAdapterPosition());
                    showSubmitCard();
                }
            }

            /**
             * Lets the anonymous spinner listener reach the adapter, and through outerFragment the
             * fragment, without relying on implicit outer references.
             */
            final QuestionAdapter outerAdapter() {
                return QuestionAdapter.this;
            }

        }

        class AddQuestionViewHolder extends RecyclerView.ViewHolder {
            private final View addButton;

            public AddQuestionViewHolder(View itemView) {
                super(itemView);
                // The footer's whole root view acts as the add button.
                addButton = itemView.findViewById(R.id.root);
                addButton.setOnClickListener(view -> onAddQuestionClicked(view));
            }
        }

        final QuestionEditFragment outerFragment() {
            return QuestionEditFragment.this;
        }
    }

    /**
     * Hands the holder to the ItemTouchHelper, then calls AppUtils.vibrate with 50 as feedback
     * that the drag has started.
     */
    public void startDrag(RecyclerView.ViewHolder holder) {
        itemTouchHelper.startDrag(holder);
        AppUtils.vibrate(50L);
    }

    /**
     * Asks the user to confirm switching back to type 0, which discards the options. OK runs
     * resetQuestionOptions. Cancel and close put the spinner back on position 1.
     */
    private void showTypeChooser(QuestionAdapter.QuestionViewHolder holder, Question question) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.Theme_Dialog);
        View dialogView = getLayoutInflater().inflate(R.layout.view_simple_basic_list_item_dialog, null);
        builder.setView(dialogView);
        builder.setCancelable(false);
        final AlertDialog bDialog = builder.create();

        TextView title = (TextView) dialogView.findViewById(R.id.dialog_simple_text_title);
        title.setText(androidx.core.text.HtmlCompat.fromHtml(
                getString(R.string.enquiry_question_question_dialog_reset_text),
                0));
        dialogView.findViewById(R.id.dialog_simple_text_ok).setOnClickListener(view -> resetQuestionOptions(bDialog, question, holder, view));
        dialogView.findViewById(R.id.dialog_simple_text_cancel).setOnClickListener(view -> {
            bDialog.dismiss();
            holder.selectType(1);
        });
        dialogView.findViewById(R.id.dialog_simple_text_close).setOnClickListener(view -> {
            bDialog.dismiss();
            holder.selectType(1);
        });
        // This also covers any other way the dialog can be dismissed. While the question is still
        // type 1, the spinner is returned to position 1. After a confirmed reset, the type is 0
        // and the spinner is left alone.
        bDialog.setOnDismissListener((dialog) -> {
            if (question.type == 1) {
                holder.selectType(1);
            }
        });
        try {
            bDialog.show();
        } catch (Exception e) {
        }
        WindowManager.LayoutParams wmlp = new WindowManager.LayoutParams();
        Window window = bDialog.getWindow();
        wmlp.copyFrom(window.getAttributes());
        wmlp.width = WindowManager.LayoutParams.MATCH_PARENT;
        wmlp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        window.setAttributes(wmlp);
    }

    /**
     * Only the first call does anything. It shows the card and sets the list's bottom padding to
     * bottomPaddingPx + gapPx, which is 64dp + 8dp = 72dp. Nothing in this class hides the card
     * again.
     */
    private void showSubmitCard() {
        if (submitCard.getVisibility() != View.VISIBLE) {
            submitCard.setVisibility(View.VISIBLE);
            recyclerView.setPadding(recyclerView.getPaddingStart(), recyclerView.getPaddingTop(), recyclerView.getPaddingEnd(), bottomPaddingPx + gapPx);
        }
    }

    private void updateStatusText() {
        boolean isNew = false;
        for (Question question : questions) {
            // A single question with id 0 is enough to select the enabled text. The loop stops at
            // the first such question.
            if (question.id == 0) {
                isNew = true;
                break;
            }
        }
        statusText.setText(isNew ? R.string.status_text_enabled : R.string.status_text_disabled);
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.submit_card) {
            // Nothing is sent unless every question passes validation.
            if (validateQuestions()) {
                submitQuestions();
            }
        }
    }

    private boolean validateQuestions() {
        // Fails only when both the fetched offers and the local list are empty.
        if (linqResponse.offers.size() == 0 && questions.size() == 0) {
            AppUtils.showToast(getActivity(), getString(R.string.error_no_questions_added));
            return false;
        }
        for (int i = 0; i < questions.size(); i++) {
            Question question = questions.get(i);
            // A null, empty or whitespace-only text all count as empty. For example, "   " trims
            // to "" and fails.
            if (TextUtils.isEmpty(question.text) || TextUtils.isEmpty(question.text.trim())) {
                if (recyclerView.getLayoutManager() != null) {
                    // The list scrolls to the first failing question before the toast appears, so
                    // the user can see which card is wrong. The option checks below do the same.
                    recyclerView.getLayoutManager().scrollToPosition(i);
                }
                AppUtils.showToast(getActivity(), getString(R.string.error_question_empty));
                return false;
            }
            if (question.type == 1) {
                // A type 1 question needs at least two option rows.
                if (question.options.size() < 2) {
                    if (recyclerView.getLayoutManager() != null) {
                        recyclerView.getLayoutManager().scrollToPosition(i);
                    }
                    AppUtils.showToast(getActivity(), getString(R.string.error_option_less));
                    return false;
                }
                int valid = 0;
                for (int j = 0; j < question.options.size(); j++) {
                    Option option = question.options.get(j);
                    if (!TextUtils.isEmpty(option.text) && !TextUtils.isEmpty(option.text.trim())) {
                        valid++;
                    }
                }
                // It also needs at least two options with non-blank text. For example, "Yes", " "
                // and "No" give valid = 2 and pass, while "Yes" and "" give valid = 1 and fail.
                if (valid < 2) {
                    if (recyclerView.getLayoutManager() != null) {
                        recyclerView.getLayoutManager().scrollToPosition(i);
                    }
                    AppUtils.showToast(getActivity(), getString(R.string.error_option_empty));
                    return false;
                }
            }
        }
        return true;
    }

    private void submitQuestions() {
        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setMessage(getString(R.string.please_wait));
        // The dialog can be cancelled, but cancelling only hides it. The request continues, and
        // its callbacks still run.
        progressDialog.setCancelable(true);
        if (progressDialog != null) {
            progressDialog.show();
        }

        // The whole current list is sent in its on-screen order together with the listing id.
        SaveLinqQuestionsRequest saveLinqQuestionsRequest = new SaveLinqQuestionsRequest(questions, linqId);
        AppController.getApiClient().saveLinqQuestions(saveLinqQuestionsRequest, new ResultListener() {
            @Override
            public void onSuccess(String response) {
                try {
                    if (progressDialog != null && progressDialog.isShowing())
                        progressDialog.dismiss();
                } catch (Exception e) {
                }
                BaseResponse baseResponse = ResponseParser.parse("SaveLinqQuestionsParam", response);
                // On status 0, the activity is closed only if the fragment is still visible and
                // attached. The toast comes from getContext() right after finish() has been
                // called.
                if (baseResponse.status == 0) {
                    if (getActivity() != null && isVisible()) {
                        getActivity().finish();
                        AppUtils.showToast(getContext(), getString(R.string.saved_edits));
                    }
                } else {
                    // Any other status logs the raw response and shows a save-error toast, if the
                    // fragment still has a context and is visible.
                    Logger.log("fatal", "error : " + response);
                    if (getContext() != null && isVisible()) {
                        AppUtils.showToast(getContext(), getString(R.string.error_unable_save_please_try_again));
                    }
                }
            }

            @Override
            public void onError(BaseResponse baseResponse) {
                try {
                    if (progressDialog != null && progressDialog.isShowing())
                        progressDialog.dismiss();
                } catch (Exception e) {
                }
                // Transport errors log the response object and show the same save-error toast as a
                // rejected save.
                Logger.log("fatal", "error : " + baseResponse);
                if (getContext() != null && isVisible()) {
                    AppUtils.showToast(getContext(), getString(R.string.error_unable_save_please_try_again));
                }
            }
        });

    }

    public void handleBackPress() {
        if (getActivity() == null && isVisible()) {
            return;
        }
        // With no edits made, the screen closes right away. Otherwise the user has to confirm
        // through showBackDialog.
        if (isSubmitHidden()) {
            getActivity().finish();
        } else {
            showBackDialog("back");
        }
    }
}
