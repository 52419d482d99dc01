/*
 * Shows the visitors' answers for one listing, grouped into cards that expand and collapse, for a
 * date range that starts as the last seven days. onCreate picks the listing id, its marker, the
 * analytics origin and the default dates. onViewCreated binds the views and calls loadAnswers,
 * which fetches the answers. showAnswers then refills the shared groups list that GroupAdapter
 * draws, and each group hands its visitors to its own EntryAdapter. The date and marker pickers
 * return through onActivityResult, which updates that state and reloads. Exports go through
 * ExportOptionsFragment to onExportSelected, which either mails the report or asks
 * AnswersViewModel for a file; the progress observer then opens the download screen.
 */
package com.taltenia.fragments;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.core.util.Pair;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.i2e1.taltenia.activities.DownloadFileTransparentActivity;
import com.i2e1.taltenia.activities.SelectSingleLinqActivity;
import com.i2e1.taltenia.activities.SelectTimeFilterTranslucentActivity;
import com.taltenia.application.AppController;
import com.i2e1.taltenia.model.ShopInfo;
import com.i2e1.taltenia.model.DownloadItem;
import com.i2e1.taltenia.model.QuestionRecord;
import com.i2e1.taltenia.cards.model.ActionType;
import com.i2e1.taltenia.share.AppUtils;
import com.i2e1.taltenia.share.Logger;
import com.i2e1.taltenia.share.UrlHelper;
import com.i2e1.taltenia.viewmodel.AnswersViewModel;
import com.i2e1.taltenia.viewmodel.EventLoggerViewModel;
import com.i2e1.taltenia.widget.CustomProgressBarView;
import com.i2e1.taltenia.widget.ExpandableLinearLayout;
import com.i2e1.taltenia.widget.QuizQuestionView;
import com.i2e1.taltenia.R;

import app.database.LocalDataStore;
import api.ApiCallback;
import api.request.LinqAnswersRequest;
import api.request.VisitorReportMailRequest;
import account.BaseResponse;
import account.GroupedResponse;
import account.ResponseParser;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.regex.Pattern;

public class VisitorAnswerFragment extends BaseFragment implements ExportOptionsFragment.ExportListener {

    //region Private Variables

    private String origin;
    private String section;
    private String option;
    /**
     * Listing whose answers are shown; onCreate fills it and the marker picker can change it, and
     * loadAnswers, downloadFile and sendAnswersEmail all read it.
     */
    private int linqId;
    private AnswersViewModel answersViewModel;
    /**
     * The same list object is handed to GroupAdapter in bindViews, and showAnswers refills it in
     * place; assigning a new list here would leave the adapter drawing the old one.
     */
    private ArrayList<AnswerGroup> groups = new ArrayList<>();
    private View scrollView;
    private CardView answersCard;
    private RecyclerView groupsList;
    private GroupAdapter groupAdapter;
    private TextView emailButton;
    private TextView downloadButton;
    /**
     * Holds the last response that parsed with status 0; a failed reload leaves the previous one
     * here.
     */
    private GroupedResponse answersResponse;
    private View loadingView;
    private CustomProgressBarView progressView;
    private EventLoggerViewModel analyticsViewModel;
    /**
     * emailInput and emailError are rebound every time showEmailDialog runs, so submitEmail always
     * reads the views of the latest dialog.
     */
    private EditText emailInput;
    private TextView emailError;
    /**
     * Created anew by each sendAnswersEmail call and dismissed by either API callback.
     */
    private ProgressDialog progressDialog;
    private RelativeLayout markerLayout;
    private TextView markerText;
    private RelativeLayout dateRangeLayout;
    private TextView dateRangeText;

    //endregion

    //region Lifecycle

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // getInt returns -1 when the arguments exist but lack this key; the check below then
            // swaps in the latest active listing.
            linqId = getArguments().getInt("EXTRA_LINQ_ID", -1);
        }
        if (linqId == -1) {
            linqId = AppUtils.getLatestActiveListing().getListingId();
        }
        analyticsViewModel = new ViewModelProvider(this).get(EventLoggerViewModel.class);
        // Looked up from the local store by listing id; when it comes back null, updateMarkerText
        // leaves the marker row's text as it is.
        selectedMarker = LocalDataStore.getInstance(AppController.getInstance()).getMarkerByListingId(linqId);
        if (getArguments() != null && getArguments().containsKey("EXTRA_ORIGIN")) {
            origin = getArguments().getString("EXTRA_ORIGIN");
        }
        // Missing and empty origins both fall back to "Board"; origin is later passed as the
        // analytics origin when a download opens.
        if (TextUtils.isEmpty(origin)) {
            origin = "Board";
        }
        if (getArguments() != null && getArguments().containsKey("EXTRA_SECTION")) {
            section = getArguments().getString("EXTRA_SECTION");
        }
        // Same defaulting rule as origin: absent or empty gives the EDIT_MENU action value.
        if (TextUtils.isEmpty(section)) {
            section = ActionType.EDIT_MENU.getValue();
        }
        if (getArguments() != null && getArguments().containsKey("EXTRA_OPTION")) {
            option = getArguments().getString("EXTRA_OPTION");
        }
        // Absent or empty gives "auto".
        if (TextUtils.isEmpty(option)) {
            option = "auto";
        }
        // The default range covers today plus the six days before. For example, opened at 15:20 it
        // starts six days earlier at 00:00:00, with hour, minute and second zeroed, and it ends
        // now at 15:20.
        startDate = Calendar.getInstance();
        startDate.add(Calendar.DAY_OF_MONTH, -6);
        startDate.set(Calendar.HOUR_OF_DAY, 0);
        startDate.set(Calendar.MINUTE, 0);
        startDate.set(Calendar.SECOND, 0);
        endDate = Calendar.getInstance();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_visitor_answers, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        answersViewModel = new ViewModelProvider(this).get(AnswersViewModel.class);
        setupToolbar(view);
        // bindViews must run before loadAnswers, because loadAnswers at once toggles scrollView,
        // loadingView and progressView.
        bindViews(view);
        loadAnswers();
        // Tied to the view lifecycle, so the observer stops when the view is destroyed;
        // progressObserver is a field so the same instance is kept.
        answersViewModel.getDownloadProgress().observe(getViewLifecycleOwner(), progressObserver);
    }

    private void setupToolbar(View view) {
        // The casts require the host activity to be an AppCompatActivity; the toolbar becomes its
        // action bar with an up arrow and the answers title.
        Toolbar toolbar = view.findViewById(R.id.toolBar);
        ((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(getString(R.string.visitorsAnswers));
        ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayShowHomeEnabled(true);
    }

    // Shows the selected marker's name and locality, comma separated
    private void updateMarkerText() {
        ShopInfo marker = selectedMarker;
        // With no marker the text view keeps whatever it showed before.
        if (marker != null) {
            String text;
            if (!TextUtils.isEmpty(marker.getName())) {
                text = selectedMarker.getName();
            } else {
                text = "";
            }
            if (!TextUtils.isEmpty(selectedMarker.getCity())) {
                // The separator is added only when a name came first. Name "A" and city "B" give
                // "A, B"; city "B" alone gives "B"; neither gives an empty string.
                if (!TextUtils.isEmpty(text)) {
                    text = text + ", ";
                }
                text = text + selectedMarker.getCity();
            }
            markerText.setText(text);
        }
    }

    private void bindViews(View view) {
        scrollView = view.findViewById(R.id.scrollView);
        loadingView = view.findViewById(R.id.loaderLayout);
        progressView = view.findViewById(R.id.progressView);
        // Tags analytics sent from the progress view with this screen's name.
        progressView.setAnalyticsOrigin("VisitorAnswer");
        markerLabel = view.findViewById(R.id.markerLabel);
        markerLayout = view.findViewById(R.id.markerLayout);
        markerText = view.findViewById(R.id.markerValueText);
        dateRangeLayout = view.findViewById(R.id.dateRangeLayout);
        dateRangeText = view.findViewById(R.id.dateRangeText);
        // Placeholder until the date picker returns its own duration text in onActivityResult.
        dateRangeText.setText(getString(R.string.selectDates));
        answersCard = view.findViewById(R.id.groupsCard);
        groupsList = view.findViewById(R.id.groupsList);
        emailButton = view.findViewById(R.id.emailButton);
        downloadButton = view.findViewById(R.id.downloadButton);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        groupsList.setLayoutManager(layoutManager);
        // The adapter receives the fragment's groups list itself, so showAnswers' in-place refill
        // plus notifyDataSetChanged is what updates it.
        groupAdapter = new GroupAdapter(groupsList, groups);
        groupsList.setAdapter(groupAdapter);
        emailButton.setOnClickListener(this::onSendEmailClick);
        downloadButton.setOnClickListener(this::onDownloadClick);
        updateMarkerText();
        dateRangeLayout.setOnClickListener(this::onDateRangeClick);
        markerLayout.setOnClickListener(this::onMarkerClick);
        // Counts shared markers with a raw query on the local store. With fewer than two, the
        // label and row are hidden, so there is nothing here to switch listings with.
        int markerCount = LocalDataStore.getInstance(AppController.getInstance()).getMarkerCount("select count(*) from t_shared_marker where type in (6,1)");
        if (markerCount < 2) {
            markerLabel.setVisibility(View.GONE);
            markerLayout.setVisibility(View.GONE);
        }
    }

    private void loadAnswers() {
        // Every load first hides the content and shows the loader; only showAnswers or a retry
        // prompt replaces it.
        scrollView.setVisibility(View.GONE);
        loadingView.setVisibility(View.VISIBLE);
        progressView.showLoading(getString(R.string.pleaseWait));
        // When offline it shows the retry prompt and returns without a request; with no activity
        // attached the check is skipped and the request goes ahead.
        if (getActivity() != null && !UrlHelper.isNetworkConnected(getActivity())) {
            progressView.showRetry(getString(R.string.cannotServe), retryClickListener);
            return;
        }
        // The request carries the listing id plus the current start and end calendars, when they
        // are set.
        LinqAnswersRequest request = new LinqAnswersRequest(linqId);
        if (startDate != null) {
            request.fromDate = startDate;
        }
        if (endDate != null) {
            request.toDate = endDate;
        }
        AppController.getApiClient().fetchLinqAnswers(request, new ApiCallback.ResultListener() {
            @Override
            public void onSuccess(String jsonString) {
                // Status 0 means success, and the parsed object is then cast to GroupedResponse;
                // any other status shows the retry prompt with the nothing-to-display text.
                BaseResponse response = ResponseParser.parse("FetchLinqAnswersParam", jsonString);
                if (response.status == 0) {
                    answersResponse = (GroupedResponse) response;
                    showAnswers();
                } else {
                    // getString throws IllegalStateException once the fragment is detached, so a
                    // late callback is swallowed here instead of crashing.
                    try {
                        progressView.showRetry(getString(R.string.nothingToDisplay), retryClickListener);
                    } catch (Exception ignored) {
                    }
                }
            }

            @Override
            public void onError(BaseResponse response) {
                // Same guard as above for errors that arrive after the fragment has left its
                // activity.
                try {
                    progressView.showRetry(getString(R.string.nothingToDisplay), retryClickListener);
                } catch (Exception ignored) {
                }
            }
        });
    }

    private void showAnswers() {
        // If the fragment is no longer visible when the data arrives, it returns early;
        // answersResponse stays stored and the loader view is not swapped out.
        if (!isVisible() || answersResponse == null) {
            return;
        }
        scrollView.setVisibility(View.VISIBLE);
        loadingView.setVisibility(View.GONE);
        // Cleared and refilled in place because GroupAdapter holds this same list reference.
        groups.clear();
        groups.addAll(answersResponse.buildGroups());
        // An empty result hides the whole answers card rather than showing an empty list.
        if (groups.size() == 0) {
            answersCard.setVisibility(View.GONE);
        } else {
            answersCard.setVisibility(View.VISIBLE);
        }
        groupAdapter.notifyDataSetChanged();
    }

    //endregion

    private void onSendEmailClick(View view) {
        // Opens the export format sheet with action "sendEmail", one of the two values
        // onExportSelected acts on; this fragment is set as its target with request code 123.
        ExportOptionsFragment fragment = new ExportOptionsFragment();
        Bundle bundle = new Bundle();
        bundle.putString("action", "sendEmail");
        fragment.setArguments(bundle);
        fragment.setTargetFragment(this, 123);
        fragment.show(getParentFragmentManager(), "bottom_format_layout");
    }

    private void onDownloadClick(View view) {
        // Same sheet with action "download" and request code 321.
        ExportOptionsFragment fragment = new ExportOptionsFragment();
        Bundle bundle = new Bundle();
        bundle.putString("action", "download");
        fragment.setArguments(bundle);
        fragment.setTargetFragment(this, 321);
        fragment.show(getParentFragmentManager(), "bottom_format_layout");
    }

    private void onDateRangeClick(View view) {
        // Request code 10055 is the date-range branch in onActivityResult.
        Intent intent = new Intent(getActivity(), SelectTimeFilterTranslucentActivity.class);
        startActivityForResult(intent, 10055);
    }

    private void onMarkerClick(View view) {
        // Request code 10058 is the marker branch in onActivityResult.
        Intent intent = new Intent(getContext(), SelectSingleLinqActivity.class);
        startActivityForResult(intent, 10058);
    }

    private void onProgressChanged(Pair<Integer, Integer> progressPair) {
        Logger.logFatal("progressPair : " + progressPair);
        // Only a progress pair whose first value is 1, while an export is pending, hands the file
        // to the download screen. Other emissions are only logged.
        if (progressPair.first != null && progressPair.first.equals(1) && !TextUtils.isEmpty(format)) {
            // Picks the file the same way downloadFile did: "pdf" gives pdfFile and any other
            // format gives xlsxFile, so the path matches the one requested.
            File file = "pdf".equals(format) ? pdfFile : xlsxFile;
            Intent intent = new Intent(getActivity(), DownloadFileTransparentActivity.class);
            DownloadItem item = new DownloadItem();
            item.filePath = file.getAbsolutePath();
            item.title = "Visitor's Answer " + format;
            item.description = "Visitor answers";
            // Only "xlsx" gets the spreadsheet MIME type and file name; every other format is
            // labelled as a PDF.
            if (format.equals("xlsx")) {
                item.mimeType = "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet";
                item.fileName = "VisitorAnswers.xlsx";
            } else {
                item.mimeType = "application/pdf";
                item.fileName = "VisitorAnswers.pdf";
            }
            ArrayList<DownloadItem> arrayList = new ArrayList<>();
            arrayList.add(item);
            intent.putExtra("EXTRA_DOWNLOAD_ITEM_LIST", arrayList);
            intent.putExtra("EXTRA_ORIGIN", "VisitorAnswer");
            startActivity(intent);
            // Clearing format marks the export as handled, so later emissions whose first value is
            // 1 do not open the download screen again.
            format = "";
            // Logs a view_assets event for the download, with this screen's origin.
            HashMap<String, String> map = new HashMap<>();
            map.put("asset_type", "visitor_answers");
            map.put("active", "none");
            map.put("status", "download");
            analyticsViewModel.logEventIfValid("view_assets", origin, map);
        }
    }

    private void onRetryClick(View view) {
        loadAnswers();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled pickers and null data change nothing; on RESULT_OK each extra is applied on
        // its own, so a result carrying only an end date keeps the old start.
        if (requestCode == 10055) {
            if (resultCode == Activity.RESULT_OK && data != null) {
                if (data.hasExtra("EXTRA_START_DATE")) {
                    startDate = Calendar.getInstance();
                    startDate.setTimeInMillis(data.getLongExtra("EXTRA_START_DATE", startDate.getTimeInMillis()));
                }
                if (data.hasExtra("EXTRA_END_DATE")) {
                    endDate = Calendar.getInstance();
                    endDate.setTimeInMillis(data.getLongExtra("EXTRA_END_DATE", endDate.getTimeInMillis()));
                }
                if (data.hasExtra("EXTRA_DURATION_TEXT")) {
                    dateRangeText.setText(data.getStringExtra("EXTRA_DURATION_TEXT"));
                }
                // Any accepted date result reloads, even if the dates did not change.
                loadAnswers();
            }
        } else if (requestCode == 10058) {
            if (resultCode == Activity.RESULT_OK && data != null) {
                ShopInfo marker = data.getParcelableExtra("EXTRA_SHARED_MARKER");
                // Choosing the listing already shown is ignored, so it causes no reload.
                if (marker != null && marker.getListingId() != linqId) {
                    selectedMarker = marker;
                    linqId = marker.getListingId();
                    updateMarkerText();
                    loadAnswers();
                }
            }
        }
    }

    /**
     * Fills the URL template's placeholders: format "pdf" with linqId 42 replaces "{fileFormate}"
     * with pdf and "{listId}" with 42. The template gets only these two values, not the date
     * range.
     */
    public void downloadFile(String format) {
        String url = UrlHelper.visitorAnswerReportUrl;
        url = url.replace("{fileFormate}", format).replace("{listId}", String.valueOf(linqId));
        Logger.log("fatal", url);
        // format is stored before the request so onProgressChanged knows an export is pending and
        // which file to hand over.
        this.format = format;
        answersViewModel.requestDownload(url, "pdf".equals(format) ? pdfFile : xlsxFile);
    }

    /**
     * The two checks are independent; an action matching neither string does nothing.
     */
    @Override
    public void onExportSelected(String format, String action) {
        if (action.equals("sendEmail")) {
            showEmailDialog(format);
        }
        if (action.equals("download")) {
            downloadFile(format);
        }
    }

    private void showEmailDialog(String format) {
        // A new dialog and layout are inflated on every call, and the shared email fields are
        // pointed at its views.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.CustomAlertDialog);
        View dialogView = getLayoutInflater().inflate(R.layout.dialog_mail_report, null);
        builder.setView(dialogView);
        emailInput = dialogView.findViewById(R.id.emailInput);
        emailError = dialogView.findViewById(R.id.emailError);
        builder.setCancelable(true);
        AlertDialog alertDialog = builder.create();
        dialogView.findViewById(R.id.cancelButton).setOnClickListener(view -> alertDialog.dismiss());
        // OK dismisses the dialog only after the address passes validation in submitEmail; cancel
        // just closes it.
        dialogView.findViewById(R.id.okButton).setOnClickListener(view -> submitEmail(format, alertDialog, view));
        // Any exception from show is swallowed, in which case no dialog appears.
        try {
            alertDialog.show();
        } catch (Exception ignored) {
        }
    }

    private void submitEmail(String format, AlertDialog alertDialog, View view) {
        String email = emailInput.getText().toString();
        // On an invalid address the dialog stays open, and the error text shows in the accent
        // colour for 3000 ms before hideEmailError hides it.
        if (!isValidEmail(email)) {
            emailError.setText(getResources().getString(R.string.enterValidEmail));
            emailError.setTextColor(getResources().getColor(R.color.colorAccentDark));
            emailError.setVisibility(View.VISIBLE);
            emailError.postDelayed(this::hideEmailError, 3000);
            return;
        }
        sendAnswersEmail(email, format);
        alertDialog.dismiss();
    }

    public static boolean isValidEmail(String email) {
        email = email.trim();
        String regex = "^[_A-Za-z0-9-\\+]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9-]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$";
        Pattern emailPat = Pattern.compile(regex);
        return !email.isEmpty() && emailPat.matcher(email).matches();
    }

    private void sendAnswersEmail(String email, String format) {
        // The dialog is not cancelable, so it blocks the screen until one of the callbacks below
        // dismisses it.
        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setMessage(getString(R.string.pleaseWait));
        progressDialog.setCancelable(false);
        if (progressDialog != null) {
            progressDialog.show();
        }
        // Only the day is sent, so the time of day in startDate and endDate is dropped from the
        // mailed range.
        SimpleDateFormat myFormat = new SimpleDateFormat("yyyy-MM-dd");
        String fromDate = myFormat.format(startDate.getTime());
        String toDate = myFormat.format(endDate.getTime());
        VisitorReportMailRequest request = new VisitorReportMailRequest(linqId, fromDate, toDate, email, format);
        AppController.getApiClient().mailVisitorAnswers(request, new ApiCallback.ResultListener() {
            @Override
            public void onSuccess(String jsonString) {
                // The body is parsed through ParseTask and handled in its listener; only status 0
                // shows the success toast, and other statuses just close the dialog.
                new ResponseParser.ParseTask("MailVisitorAnswerParam", jsonString, new ResponseParser.ResponseListener() {
                    @Override
                    public void onResponse(BaseResponse response) {
                        if (progressDialog != null && progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                        if (response.status == 0) {
                            Toast.makeText(getActivity(), "Email sent successfully...", Toast.LENGTH_SHORT).show();
                        }
                    }
                }).execute();
            }

            @Override
            public void onError(BaseResponse response) {
                // Failures only close the progress dialog; no message is shown.
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            }
        });
    }

    private void hideEmailError() {
        emailError.setVisibility(View.GONE);
    }

    /**
     * Does nothing when the fragment has no activity.
     */
    public void closeScreen() {
        if (getActivity() != null) {
            getActivity().finish();
        }
    }

    private ShopInfo selectedMarker;
    private TextView markerLabel;
    private Calendar startDate;
    private Calendar endDate;
    /**
     * Fixed names in the app cache directory, so every export of one format targets the same path.
     */
    private File pdfFile = new File(AppController.getInstance().getCacheDir(), "answers.pdf");
    private File xlsxFile = new File(AppController.getInstance().getCacheDir(), "answers.xlsx");
    /**
     * An empty string means no export is pending; downloadFile sets it and onProgressChanged
     * clears it after handing the file on.
     */
    private String format = "";
    private Observer<Pair<Integer, Integer>> progressObserver = this::onProgressChanged;
    private View.OnClickListener retryClickListener = this::onRetryClick;

    /**
     * A group's title and visitors; expanded is the stored open state that GroupAdapter restores
     * on every bind, so it survives view recycling.
     */
    public static class AnswerGroup {
        public String title;
        public ArrayList<VisitorEntry> entries = new ArrayList<>();
        private boolean expanded = false;
    }

    /**
     * One visitor row; the fields start as empty strings, which EntryAdapter shows as
     * placeholders.
     */
    public static class VisitorEntry {
        public String name = "";
        public String time = "";
        public String phone = "";
        public ArrayList<QuestionRecord> answers = new ArrayList<>();
    }

    /**
     * Draws one expandable card per group and keeps at most one open through header clicks,
     * recording the open state in each group's expanded flag.
     */
    public class GroupAdapter extends RecyclerView.Adapter<GroupAdapter.GroupViewHolder> {

        private ArrayList<AnswerGroup> groups;
        /**
         * Position of the group opened last; it starts at 0, so opening any other group first
         * clears group 0's flag.
         */
        private int expandedPosition;
        private RecyclerView recyclerView;

        public GroupAdapter(RecyclerView recyclerView, ArrayList<AnswerGroup> list) {
            this.recyclerView = recyclerView;
            this.groups = list;
        }

        @Override
        public int getItemCount() {
            return groups.size();
        }

        @Override
        public void onBindViewHolder(GroupViewHolder holder, int position) {
            // State comes from item.expanded on every bind, because holders are recycled and may
            // still show another group's state.
            AnswerGroup item = groups.get(position);
            holder.titleText.setText(item.title);
            if (item.expanded) {
                holder.expandable.setVisibility(View.VISIBLE);
                holder.expandable.setExpanded(true);
            } else {
                holder.expandable.setVisibility(View.GONE);
                holder.expandable.setExpanded(false);
            }
            holder.expandable.setExpanded(item.expanded);
            // The divider is hidden only under the last group.
            holder.dividerView.setVisibility(position == groups.size() - 1 ? View.GONE : View.VISIBLE);
            // The holder's entry adapter keeps its own list, which is refilled in place with this
            // group's visitors.
            holder.entryAdapter.entries.clear();
            holder.entryAdapter.entries.addAll(item.entries);
            holder.entryAdapter.notifyDataSetChanged();
            if (groups.get(position).expanded) {
                holder.expandable.setVisibility(View.VISIBLE);
                holder.expandable.setExpanded(true);
                // The arrow rotation is set to 0 on bind in both branches; only a header click
                // turns it to 180.
                holder.arrowIcon.setRotation(0);
            } else {
                holder.expandable.setVisibility(View.GONE);
                holder.expandable.setExpanded(false);
                holder.arrowIcon.setRotation(0);
            }
        }

        @Override
        public GroupViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.template_answer_group, parent, false);
            return new GroupViewHolder(v);
        }

        /**
         * Each holder builds its own EntryAdapter once and reuses it for whatever group it is
         * bound to.
         */
        class GroupViewHolder extends RecyclerView.ViewHolder {
            private final TextView titleText;
            private final View dividerView;
            private final EntryAdapter entryAdapter;
            private final View headerView;
            private final ImageView arrowIcon;
            private RecyclerView entriesList;
            private ExpandableLinearLayout expandable;

            GroupViewHolder(View view) {
                super(view);
                arrowIcon = view.findViewById(R.id.arrowIcon);
                titleText = view.findViewById(R.id.titleText);
                headerView = view.findViewById(R.id.headerView);
                dividerView = view.findViewById(R.id.dividerView);
                entriesList = view.findViewById(R.id.entriesList);
                entriesList.setLayoutManager(new LinearLayoutManager(getActivity()));
                entriesList.setHasFixedSize(true);
                entryAdapter = new EntryAdapter(new ArrayList<>());
                entriesList.setAdapter(entryAdapter);
                expandable = view.findViewById(R.id.expandable);
                bindClick();
            }

            private void bindClick() {
                headerView.setOnClickListener(this::onHeaderClick);
            }

            // Expands this group and collapses the previously expanded one
            private void onHeaderClick(View v) {
                if (!expandable.isExpanded()) {
                    expandable.setExpanded(true);
                    // The model flag is updated together with the view so that a later rebind
                    // keeps the group open.
                    groups.get(getAdapterPosition()).expanded = true;
                    expandable.toggle();
                    arrowIcon.setRotation(180);
                    // When the previously open group's holder is on screen, its view is collapsed
                    // too. Otherwise only its flag is cleared, and onBindViewHolder applies that
                    // when it scrolls back.
                    if (expandedPosition != getAdapterPosition()) {
                        if (recyclerView.findViewHolderForAdapterPosition(expandedPosition) != null) {
                            ((ExpandableLinearLayout) recyclerView.findViewHolderForAdapterPosition(expandedPosition).itemView.findViewById(R.id.expandable)).setExpanded(false);
                            groups.get(expandedPosition).expanded = false;
                            ((ExpandableLinearLayout) recyclerView.findViewHolderForAdapterPosition(expandedPosition).itemView.findViewById(R.id.expandable)).toggle();
                        } else {
                            groups.get(expandedPosition).expanded = false;
                        }
                    }
                    // Remembered so the next group opened can close this one.
                    expandedPosition = getAdapterPosition();
                } else {
                    // Collapsing closes only this group and leaves expandedPosition unchanged.
                    expandable.setExpanded(false);
                    expandable.toggle();
                    groups.get(getAdapterPosition()).expanded = false;
                    arrowIcon.setRotation(0);
                }
            }
        }
    }

    public class EntryAdapter extends RecyclerView.Adapter<EntryAdapter.EntryViewHolder> {

        private ArrayList<VisitorEntry> entries;

        EntryAdapter(ArrayList<VisitorEntry> list) {
            entries = list;
        }

        @Override
        public int getItemCount() {
            // A null list counts as zero rows.
            return entries != null ? entries.size() : 0;
        }

        @Override
        public void onBindViewHolder(EntryViewHolder holder, int position) {
            VisitorEntry entry = entries.get(position);
            // Blank or space-only names show "-" for both name and initial. Otherwise the initial
            // is the first character of the trimmed name, in upper case, so "  xy" gives "X".
            if (!TextUtils.isEmpty(entry.name.trim())) {
                holder.nameText.setText(entry.name);
                holder.initialsText.setText(("" + entry.name.trim().charAt(0)).toUpperCase());
            } else {
                holder.nameText.setText("-");
                holder.initialsText.setText("-");
            }
            // A blank time shows the "--:--" placeholder.
            if (!TextUtils.isEmpty(entry.time.trim())) {
                holder.timeText.setText(entry.time);
            } else {
                holder.timeText.setText("--:--");
            }
            if (!TextUtils.isEmpty(entry.phone.trim())) {
                // substring(0, 5) needs at least five characters. "1234567890" becomes "+91
                // 12345-67890", while the call button dials the raw stored number.
                String formattedPhone = "+91 " + entry.phone.substring(0, 5) +"-"+ entry.phone.substring(5);
                holder.phoneText.setText(formattedPhone);
                holder.callButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        AppUtils.dialPhone(getContext(), entry.phone);
                    }
                });
            } else {
                holder.phoneText.setText("-");
                // Clearing the listener keeps a recycled row from dialling the number of the
                // visitor it showed before.
                holder.callButton.setOnClickListener(null);
            }
            // Old answer views are removed first, so a recycled row does not pile up answers from
            // earlier binds.
            holder.answersContainer.removeAllViews();
            for (int i = 0; i < entry.answers.size(); i++) {
                QuizQuestionView view = new QuizQuestionView(getActivity());
                // Questions are numbered from 1 in list order, with one new QuizQuestionView per
                // answer.
                view.bindQuestion(i + 1, entry.answers.get(i));
                holder.answersContainer.addView(view);
            }
        }

        @Override
        public EntryViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            Logger.log("fatal", "onCreateViewHolder");
            View entry = LayoutInflater.from(parent.getContext()).inflate(R.layout.template_visitor_entry, parent, false);
            return new EntryViewHolder(entry);
        }

        class EntryViewHolder extends RecyclerView.ViewHolder {
            private final TextView initialsText;
            private final TextView nameText;
            private final TextView timeText;
            private final ImageView callButton;
            private final TextView phoneText;
            private final LinearLayout answersContainer;

            public EntryViewHolder(View itemView) {
                super(itemView);
                initialsText = itemView.findViewById(R.id.initialsText);
                nameText = itemView.findViewById(R.id.nameText);
                timeText = itemView.findViewById(R.id.timeText);
                phoneText = itemView.findViewById(R.id.phoneText);
                callButton = itemView.findViewById(R.id.callButton);
                answersContainer = itemView.findViewById(R.id.answersContainer);
            }
        }
    }
}
