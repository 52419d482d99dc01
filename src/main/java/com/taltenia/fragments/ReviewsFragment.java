/*
 * Shows the reviews of one listing, splits them by review status into two tabs, and lets the user
 * approve or remove a review through confirmation dialogs, logging each step to analytics.
 * onCreate reads the listing id and origin from the arguments, and onViewCreated binds the views
 * and then calls loadReviews. On a successful response, applyReviews copies the sections into the
 * fragment's reviews list, and refreshList picks the tab and refilters the adapter. The adapter
 * reads the fragment's reviews and tabIndex directly, so both must be updated before any adapter
 * refresh.
 */
package com.taltenia.fragments;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.text.HtmlCompat;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.taltenia.application.AppController;
import com.i2e1.taltenia.model.ShopInfo;
import com.i2e1.taltenia.model.LocationRecord;
import com.i2e1.taltenia.model.Review;
import com.i2e1.taltenia.share.Logger;
import com.i2e1.taltenia.share.UrlHelper;
import com.i2e1.taltenia.share.Analytics;
import com.i2e1.taltenia.share.AppUtils;
import com.i2e1.taltenia.widget.CustomFontTextView;
import com.i2e1.taltenia.widget.CustomProgressBarView;
import com.i2e1.taltenia.R;

import app.database.LocalDataStore;
import api.ApiCallback;
import api.request.GetReviewsRequest;
import api.request.ApproveReviewsRequest;
import account.BaseResponse;
import account.ResponseParser;
import account.SectionListResponse;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Objects;

public class ReviewsFragment extends BaseFragment {
    private View pendingEmptyView;
    private View approvedEmptyView;
    private NestedScrollView scrollView;
    private View loadingView;
    private CustomProgressBarView progressView;
    private View retryButton;
    /**
     * Taken from the EXTRA_ORIGIN argument, or "ORIGIN_MANAGE" when that is missing or empty; sent
     * with every analytics event as "Origin" and stored as the event address.
     */
    private String origin;
    private ShopInfo linq;
    /**
     * Last successfully parsed response; applyReviews copies its sections into the reviews list.
     */
    private SectionListResponse linqReviews;
    /**
     * Stays -1 unless the arguments carry EXTRA_LINQ_ID; used for the fetch request and stamped on
     * each loaded review as its listId.
     */
    private long linqId = -1;
    /**
     * Master list of every loaded review, whatever its status; the adapter keeps its own filtered
     * copy of it.
     */
    private ArrayList<Review> reviews = new ArrayList<Review>();
    /**
     * Selects which reviewStatus value the adapter shows, and also serves as the adapter's view
     * type, so 0 picks the action row layout and any other value picks the plain one.
     */
    private int tabIndex = 0;
    /**
     * True when at least one review has reviewStatus 1; it only drives the visibility of the two
     * empty-hint views.
     */
    private boolean hasApprovedReviews = false;
    private ReviewsAdapter adapter;
    private View emptyView;
    /**
     * Replaced on every updateReviewStatus call; both callbacks dismiss whichever dialog this
     * field holds when they run.
     */
    private ProgressDialog progressDialog;

    /**
     * Passed to progressView.showRetry, so a retry here reloads the list, unlike retryButton,
     * which opens the review popup.
     */
    private View.OnClickListener retryClickListener = view -> onRetryClick(view);

    /**
     * The retry button does not reload anything; it opens the review popup for this listing.
     */
    private void onRetryButtonClick(View view){
        openReviews();
    }

    private void openReviews(){
        // The long id is narrowed to int, so the default of -1 passes through as -1, and ids
        // beyond the int range keep only their low 32 bits.
        AppUtils.showReviewPopup(getContext(), "Reviews",(int) linqId);
    }

    /**
     * Each optional value is added only when it is present, so a null review with an empty message
     * sends just the Origin parameter, which is what onCreate produces.
     */
    private void trackReviewEvent(Review review, String message){
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("Origin", origin);
        if (!TextUtils.isEmpty(message)){
            params.put("action", message);
        }

        if (review != null){
            if (review.clientId > 0){
                params.put("reviewer_client_id", review.clientId + "");
            }
            if (!TextUtils.isEmpty(review.name)){
                params.put("reviewer_name",review.name);
            }
            if (!TextUtils.isEmpty(review.mobile)){
                params.put("reviewer_mobile", review.mobile);
            }
        }

        // A LocationRecord carries the event: the address holds the origin, and the city and
        // country hold "view_reviews". It is saved locally, and its city is then reused as the
        // analytics event name, so every call logs under "view_reviews" whatever the action.
        LocationRecord event = new LocationRecord();
        event.setAddress(origin);
        event.setCity("view_reviews");
        event.setCountry("view_reviews");
        LocalDataStore.getInstance(AppController.getInstance()).saveEvent(event);

        Analytics.getInstance(AppController.getInstance()).logEvent(event.getCity(), params);
    }

    /**
     * Casts the host to AppCompatActivity, so a host of any other type throws ClassCastException.
     * The action bar is read only after setSupportActionBar, which installs it.
     */
    private void setupToolbar(View v) {
        Toolbar toolbar = (Toolbar) v.findViewById(R.id.toolbar);
        ((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(getString(R.string.title_reviews));

        ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayShowHomeEnabled(true);
    }

    /**
     * Must run before updateEmptyState and loadReviews, which use the view fields assigned here.
     */
    private void bindViews(View v){
        this.scrollView = (NestedScrollView) v.findViewById(R.id.scrollView);
        this.pendingEmptyView = v.findViewById(R.id.pendingEmptyView);
        this.approvedEmptyView = v.findViewById(R.id.approvedEmptyView);
        this.loadingView = v.findViewById(R.id.loadingView);
        this.emptyView = v.findViewById(R.id.emptyView);
        // Stays hidden until refreshList decides from the full list size.
        this.emptyView.setVisibility(View.GONE);

        CustomFontTextView textView = (CustomFontTextView) v.findViewById(R.id.bulletOne);
        textView.setText( HtmlCompat.fromHtml(getString(2131953556), 63));

        this.retryButton = v.findViewById(R.id.retryButton);

        this.progressView = (CustomProgressBarView) v
                .findViewById(R.id.progressView);
        progressView.setAnalyticsOrigin("Reviews");

        // Tapping this hint switches to tab 1; adapter.refresh refilters from the master list
        // before the hints are recomputed.
        approvedEmptyView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tabIndex = 1;
                adapter.refresh();
                updateEmptyState();
            }
        });

        retryButton.setOnClickListener(view -> onRetryButtonClick(view));
        RecyclerView list = (RecyclerView) v.findViewById(R.id.recyclerView);
        list.setLayoutManager(new LinearLayoutManager(getActivity()));
        // The adapter constructor filters the master list, which is still empty here, so the list
        // starts with no rows until refreshList runs.
        this.adapter = new ReviewsAdapter();
        list.setAdapter(adapter);

    }

    /**
     * Opened after a successful status-1 update; its second button leads to the same review popup
     * as the retry button.
     */
    private void showAddReviewDialog(){
        if (!isViewAttached()){
            return;
        }
        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(getActivity(), R.style.PauseDialog);
        final View layout = getLayoutInflater().inflate(R.layout.popup_review_add, null);
        builder.setView(layout);
        builder.setCancelable(true);

        final androidx.appcompat.app.AlertDialog dialog = builder.create();
        layout.findViewById(R.id.okayButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        layout.findViewById(R.id.showMeButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                openReviews();
            }
        });
        // Any exception from show is swallowed, and the window attributes are set below either
        // way.
        try{
            dialog.show();
        } catch(Exception ee){

        }
        // Copies the dialog's current attributes, then overrides only the width and height, so the
        // other window settings are kept.
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        Window window = dialog.getWindow();
        lp.copyFrom(window.getAttributes());
//This makes the dialog take up the full width
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        window.setAttributes(lp);

    }

    /**
     * Action 2 selects the delete message text and any other action the approve text; the confirm
     * button forwards the same action to updateReviewStatus.
     */
    private void showActionDialog(final Review review, final int action){
        if (!isViewAttached()){
            return;
        }
        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(getActivity(), R.style.PauseDialog);
        final View layout = getLayoutInflater().inflate(R.layout.popup_card_delete, null);
        builder.setView(layout);
        builder.setCancelable(true);
        CustomFontTextView textView = (CustomFontTextView) layout.findViewById(R.id.summaryHeadingView);
        textView.setText( HtmlCompat.fromHtml(getActivity().getString(action == 2 ? R.string.delete_message : R.string.approve_message), 63));
        final androidx.appcompat.app.AlertDialog dialog = builder.create();
        layout.findViewById(R.id.userActionButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                updateReviewStatus(review, action);
            }
        });
        layout.findViewById(R.id.cancelButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        try{
            dialog.show();
        } catch(Exception ee){

        }
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        Window window = dialog.getWindow();
        lp.copyFrom(window.getAttributes());
        //This makes the dialog take up the full width
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        window.setAttributes(lp);
    }

    /**
     * Picks the tab from the data: any review with status 0 selects tab 0, otherwise tab 1. For
     * example, statuses [1, 1] give tab 1 with hasApprovedReviews true, [0, 1] give tab 0, and an
     * empty list gives tab 1 with hasApprovedReviews false.
     */
    private void refreshList(){
        boolean hasPending = false;
        for (int i = 0; i<reviews.size();i++){
            if (reviews.get(i).reviewStatus == 0){
                hasPending = true;
                break;
            }
        }

        if (hasPending){
            tabIndex = 0;
        } else {
            tabIndex = 1;
        }

        hasApprovedReviews = false;
        for (int i = 0; i<reviews.size();i++){
            if (reviews.get(i).reviewStatus == 1){
                hasApprovedReviews = true;
                break;
            }
        }
        adapter.refresh();
        updateEmptyState();

        // Checks the whole list, not the filtered tab, so this view appears only when no reviews
        // are loaded at all.
        emptyView.setVisibility(reviews.size() != 0 ? View.GONE : View.VISIBLE);
    }

    /**
     * Both hints need hasApprovedReviews. With tab 0 showing and some approved reviews,
     * approvedEmptyView appears and its click moves to tab 1; with tab 1 showing, pendingEmptyView
     * appears instead.
     */
    private void updateEmptyState(){
        pendingEmptyView.setVisibility(tabIndex == 1 && hasApprovedReviews ? View.VISIBLE : View.GONE);
        approvedEmptyView.setVisibility(tabIndex == 0 && hasApprovedReviews ? View.VISIBLE : View.GONE);
    }

    private void applyReviews() {
        if ((linqReviews == null && !isVisible())) {
            return;
        }

        // Swaps the loading area for the content before the list is rebuilt.
        this.scrollView.setVisibility(View.VISIBLE);
        this.loadingView.setVisibility(View.GONE);
        // Clearing first means a repeated load replaces the list instead of appending duplicates.
        // Each review gets listId set to linqId, because status updates and local matching key on
        // listId together with clientId.
        reviews.clear();
        for (int i = 0; i<linqReviews.sections.size();i++){
            Review item = linqReviews.sections.get(i);
            item.listId = linqId;
            reviews.add(item);
        }
        refreshList();
    }

    /**
     * Sends the action value unchanged as the new status, keyed by the review's listId and
     * clientId, and changes the local list only after the server confirms.
     */
    private void updateReviewStatus(final Review review, int action){
        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setMessage(getString(R.string.checking));
        progressDialog.setCancelable(true);
        // Shows a progress dialog that both callbacks dismiss; because it is cancelable, the user
        // can close it before the reply arrives.
        if (progressDialog != null) progressDialog.show();
        final int status = action;
        ApproveReviewsRequest updateTask = new ApproveReviewsRequest(review.listId, review.clientId, status);
        AppController.getApiClient().approveReview(updateTask, new ApiCallback.ResultListener() {
            @Override
            public void onSuccess(String response) {
                try{
                    if (progressDialog != null && progressDialog.isShowing()){
                        progressDialog.dismiss();
                    }
                } catch (Exception e){

                }
                Logger.log("fatal", "response : " + response);
                BaseResponse mRes = ResponseParser
                        .parse("ApproveReviewParam", response);
                // Only status 0 counts as success; any other parsed status leaves the list
                // unchanged, with only the progress dialog gone.
                if (mRes.status == 0){
                    // The reply can arrive after the view is gone, so the list and dialogs are
                    // touched only while the view is attached.
                    if (isViewAttached()){
                        // Status 1 marks every matching entry as approved and opens the add-review
                        // popup. Any other action removes the matching entries, walking backward
                        // so a removal never shifts an index still to be visited; for [A, B, A], A
                        // is removed at index 2, then at index 0.
                        if (status == 1) {
                            for (Review item : reviews) {
                                if (item.listId == review.listId && item.clientId == review.clientId) {
                                    item.reviewStatus = 1;
                                }
                            }
                            showAddReviewDialog();
                        } else {
                            for (int i = reviews.size() - 1; i >= 0; i--) {
                                Review item = reviews.get(i);
                                if (item.listId == review.listId && item.clientId == review.clientId) {
                                    reviews.remove(i);
                                }
                            }
                        }
                        // Maps the action to an analytics label: 1 is "add", 2 is "ignore" and 3
                        // is "delete". Any other value is logged nowhere.
                        if (action == 1){
                            trackReviewEvent(review, "add");
                        } else if (action == 2){
                            trackReviewEvent(review, "ignore");
                        } else if (action == 3){
                            trackReviewEvent(review, "delete");
                        }
                        // refreshList recomputes the tab, so approving the last status-0 review
                        // moves the view to tab 1 on its own.
                        refreshList();
                    }

                }
            }

            @Override
            public void onError(BaseResponse errorResponse) {
                try{
                    if (progressDialog != null && progressDialog.isShowing()){
                        progressDialog.dismiss();
                    }
                } catch (Exception e){

                }
                Logger.log("fatal", "error : " + errorResponse);

            }
        });

    }

    /**
     * Hides the content and shows loading first. The offline check runs only while an activity is
     * attached, and when offline it shows a retry that calls this method again.
     */
    private void loadReviews() {
        this.scrollView.setVisibility(View.GONE);
        this.loadingView.setVisibility(View.VISIBLE);
        progressView.showLoading(getString(R.string.checking));
        if (getActivity() != null) {
            if (!UrlHelper.isNetworkConnected(getActivity())) {
                progressView.showRetry(getString(R.string.pref_unable_connect),
                        retryClickListener);
                return;
            }
        }
        GetReviewsRequest reviewsRequest = new GetReviewsRequest(linqId);
        AppController.getApiClient().getLinqReviews(reviewsRequest,
                new ApiCallback.ResultListener() {
                    @Override
                    public void onSuccess(String response) {
                        BaseResponse mRes = ResponseParser
                                .parse("GetLinqReviewsParam", response);
                        if (mRes.status == 0) {
                            Logger.log("fatal", "success : " + response);
                            // The cast relies on the parser returning a SectionListResponse for
                            // this key whenever the status is 0.
                            linqReviews = (SectionListResponse) mRes;
                            applyReviews();
                        } else {
                            // getString throws IllegalStateException once the fragment is
                            // detached, so the retry prompt is skipped in that case.
                            try{
                                progressView.showRetry(getString(R.string.pref_server_error), retryClickListener);
                            } catch (Exception e){

                            }
                        }
                    }

                    @Override
                    public void onError(BaseResponse errorResponse) {
                        Logger.log("fatal", "error : " + errorResponse);
                        try{
                            progressView.showRetry(getString(R.string.pref_server_error), retryClickListener);
                        } catch (Exception e){

                        }

                    }
                });
    }

    private void onRetryClick(View v) {
        this.loadReviews();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        if (getArguments() != null) {
            linqId = getArguments().getLong("EXTRA_LINQ_ID", -1);
            linq = LocalDataStore.getInstance(AppController.getInstance()).getMarkerByListingId(linqId);
        }

        if (linq == null){
            linq = AppUtils.getLatestActiveListing();
        }

        if (getArguments() != null && getArguments().containsKey("EXTRA_ORIGIN")) {
            origin = getArguments().getString("EXTRA_ORIGIN");
        }
        if (TextUtils.isEmpty(origin)) {
            origin = "ORIGIN_MANAGE";
        }

        Analytics.getInstance(AppController.getInstance()).trackScreen(getActivity(),
                "Manage Reviews");
        // Logs the screen opening as a review event with only the Origin parameter.
        trackReviewEvent(null, "");


    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_reviews, container, false);
    }

    /**
     * The home arrow finishes the whole host activity; requireNonNull throws if the fragment is
     * already detached.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // handle item selection
        switch (item.getItemId()) {
            case android.R.id.home:
                FragmentActivity activity = getActivity();
                Objects.requireNonNull(activity).finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        this.bindViews(view);
        this.setupToolbar(view);
        // At this point hasApprovedReviews is false, so both empty hints start hidden.
        updateEmptyState();
        this.loadReviews();
    }

    /**
     * A new listener is created for each bound row; it captures that row's review and its adapter
     * position at bind time.
     */
    private class ReviewMenuListener implements View.OnClickListener, androidx.appcompat.widget.PopupMenu.OnMenuItemClickListener{
        Review review;
        int position;

        public ReviewMenuListener(Review review, int position){
            this.review = review;
            this.position = position;
        }

        @Override
        public void onClick(View v) {
            // btnAccept opens the confirmation with action 2. btnIgnore sends action 1 at once,
            // with no confirmation. The row menu offers a single delete item.
            if (v.getId() == R.id.btnAccept) {
                showActionDialog(review, 2);
            } else if (v.getId() == R.id.btnIgnore) {
                updateReviewStatus(review, 1);
            } else if (v.getId() == R.id.menuButton) {
                androidx.appcompat.widget.PopupMenu popupMenu = new androidx.appcompat.widget.PopupMenu(getContext(), v);
                // The row position is used as the menu item's group id; the click handler only
                // logs the position.
                popupMenu.getMenu().add(position, R.id.deleteMenuButton, 1, getString(R.string.btn_delete));
                popupMenu.setOnMenuItemClickListener(this);
                popupMenu.show();
            }
        }

        @Override
        public boolean onMenuItemClick(MenuItem item) {
            Logger.logFatal("position " + position );
            if (item.getItemId() == R.id.deleteMenuButton){
                showActionDialog(review,3);
            }
            return false;
        }
    }

    /**
     * Keeps its own list of the fragment's reviews whose status equals tabIndex, rebuilt on every
     * refresh.
     */
    public class ReviewsAdapter extends
            RecyclerView.Adapter<RecyclerView.ViewHolder> {

        private ArrayList<Review> reviews;

        ReviewsAdapter() {
            this.reviews = new ArrayList<Review>();
            filterReviews();
        }


        @Override
        public int getItemCount() {
            // The count comes from the filtered list, so it changes only after filterReviews runs.
            return reviews != null ? reviews.size() : 0;
        }

        /**
         * Every row in a given pass has the same type: 0 inflates the action layout, and any other
         * value inflates the plain layout.
         */
        public int getItemViewType(int position) {
            return tabIndex;
        }

        /**
         * Refilters and then redraws every row, since the filtered contents may change completely
         * between calls.
         */
        void refresh(){
            filterReviews();
            notifyDataSetChanged();
        }

        /**
         * Clears first and then copies the matching reviews, so calling it twice gives the same
         * result and never duplicates rows.
         */
        void filterReviews(){
            reviews.clear();
            for (Review review : ReviewsFragment.this.reviews) {
                if (review.reviewStatus == tabIndex){
                    this.reviews.add(review);
                }
            }
        }


        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
            // The first character of a non-empty name becomes the upper-cased initial; an empty
            // name leaves the initial blank.
            Review review = this.reviews.get(position);
            if(viewHolder instanceof ActionViewHolder) {
                ActionViewHolder mViewHolder = (ActionViewHolder) viewHolder;
                mViewHolder.initialsView.setText(TextUtils.isEmpty(review.name) ? "" : String.valueOf(review.name.charAt(0)).toUpperCase());
                mViewHolder.nameView.setText(review.name);
                // subjectView receives the review date and dateView the review text.
                mViewHolder.subjectView.setText(review.reviewDate);
                mViewHolder.dateView.setText(review.reviewText);
                ReviewMenuListener listener = new ReviewMenuListener(review, position);
                mViewHolder.btnIgnore.setOnClickListener(listener);
                mViewHolder.btnAccept.setOnClickListener(listener);
            } else if(viewHolder instanceof ReviewViewHolder) {
                ReviewViewHolder mViewHolder = (ReviewViewHolder) viewHolder;
                mViewHolder.initialsView.setText(TextUtils.isEmpty(review.name) ? "" : String.valueOf(review.name.charAt(0)).toUpperCase());
                mViewHolder.nameView.setText(review.name);
                mViewHolder.subjectView.setText(review.reviewDate);
                mViewHolder.dateView.setText(review.reviewText);
                ReviewMenuListener listener = new ReviewMenuListener(review, position);
                mViewHolder.menuButton.setOnClickListener(listener);
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup,
                                                                  int viewType) {
            // The view type is the current tabIndex, so tab 0 rows get the accept and ignore
            // buttons.
            if(viewType == 0) {
                // Here we inflate the corresponding layout of the viewType we specified.
                View view = LayoutInflater.from(viewGroup.getContext())
                        .inflate(R.layout.item_review_action, viewGroup, false);
                return new ActionViewHolder(view);
            } else {
                // Here we inflate the corresponding layout of the viewType we specified.
                View view = LayoutInflater.from(viewGroup.getContext())
                        .inflate(R.layout.item_review, viewGroup, false);
                return new ReviewViewHolder(view);
            }

        }

        /**
         * Row holder for the non-zero tab, with an overflow menu button in place of the action
         * buttons.
         */
        protected class ReviewViewHolder extends
            RecyclerView.ViewHolder {

            private final CustomFontTextView initialsView;
            private final CustomFontTextView nameView;
            private final CustomFontTextView subjectView;
            private final CustomFontTextView dateView;
            private final ImageView menuButton;

            public ReviewViewHolder(View view) {
                super(view);

                view.findViewById(R.id.frontView);
                initialsView = (CustomFontTextView) view.findViewById(R.id.initialsView);
                nameView = (CustomFontTextView) view.findViewById(R.id.nameView);
                subjectView = (CustomFontTextView) view.findViewById(R.id.subjectView);
                dateView = (CustomFontTextView) view.findViewById(R.id.dateView);
                menuButton = (ImageView) view.findViewById(R.id.menuButton);

            }
        }

        /**
         * Row holder for tab 0, exposing the two action buttons that onBindViewHolder wires to the
         * same listener.
         */
        protected class ActionViewHolder extends
                RecyclerView.ViewHolder {

            private final CustomFontTextView initialsView;
            private final CustomFontTextView nameView;
            private final CustomFontTextView subjectView;
            private final CustomFontTextView dateView;
            private final View btnAccept;
            private final View btnIgnore;

            public ActionViewHolder(View view) {
                super(view);
                view.findViewById(R.id.frontView);
                initialsView = (CustomFontTextView) view.findViewById(R.id.initialsView);
                nameView = (CustomFontTextView) view.findViewById(R.id.nameView);
                subjectView = (CustomFontTextView) view.findViewById(R.id.subjectView);
                dateView = (CustomFontTextView) view.findViewById(R.id.dateView);
                btnAccept = view.findViewById(R.id.btnAccept);
                btnIgnore = view.findViewById(R.id.btnIgnore);

            }
        }

    }



}
