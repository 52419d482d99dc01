/*
 * Screen for a listing's visitor registration, opened with a ShopInfo under EXTRA_SHARED_MARKER.
 * onCreate binds the views and then sends one registration request for the listing id. A
 * successful reply is parsed into visitorParams, which sets the photo and enables the website and
 * copy actions. The report link opens an option picker under request code 1001, and its result
 * routes to either the report web screen or the answers screen. A progress dialog covers the
 * request and is closed in both callbacks.
 */
package com.i2e1.taltenia.activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.webkit.URLUtil;
import android.widget.ImageView;

import androidx.appcompat.widget.Toolbar;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.signature.ObjectKey;
import com.bumptech.glide.request.RequestOptions;
import com.i2e1.taltenia.R;
import com.taltenia.application.AppController;
import com.i2e1.taltenia.model.ShopInfo;
import com.i2e1.taltenia.share.AppUtils;
import com.i2e1.taltenia.share.Logger;
import com.i2e1.taltenia.widget.CustomFontTextView;

import api.ApiCallback;
import account.BaseResponse;
import account.MediaResponse;
import account.ResponseParser;
import api.request.VisitorRegistrationRequest;

public class VisitorsRegistrationActivity extends BaseActivity {

    ImageView photoView;

    CustomFontTextView websiteText, contactText, reportText, addQuestionsText;

    /**
     * Taken from the launch intent. Its listing id goes into the registration request and to the
     * question and answer screens; the whole object is forwarded to the report screen.
     */
    ShopInfo linqInfo;

    /**
     * Stays null until a reply with status 0 arrives. Each click handler checks for null, so taps
     * before then do nothing.
     */
    MediaResponse visitorParams;

    private ProgressDialog progressDialog;

    /**
     * With no data or an empty menu field, the placeholder is shown. Otherwise Glide loads the
     * menu URL and uses payment as its cache signature, so a new payment value forces a fresh load
     * even when the URL is unchanged.
     */
    private void loadPhoto() {
        // Runs from the network callback, which can arrive after the screen is closing or
        // destroyed (for example recreated on rotation), so no image load is started then.
        if (isFinishing() || isDestroyed())
            return;
        if (visitorParams==null || TextUtils.isEmpty(visitorParams.menu)) {
            photoView.setImageResource(R.drawable.ic_placeholder);
            return;
        }
        // The placeholder is also shown while the image is downloading.
        RequestOptions options = new RequestOptions().placeholder(R.drawable.ic_placeholder);
        ((RequestBuilder) Glide.with(this)
                .load(visitorParams.menu)
                .signature(new ObjectKey(visitorParams.payment)))
                .apply(options)
                .into(photoView);
    }

    /**
     * The dialog is cancelable, so back closes it, but the request keeps running and its callback
     * still arrives.
     */
    private void fetchRegistration() {
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.progress_message));
        progressDialog.setCancelable(true);
        if (progressDialog != null) {
            progressDialog.show();
        }
        VisitorRegistrationRequest itemRequest = new VisitorRegistrationRequest(linqInfo.getListingId());
        AppController.getApiClient().registerVisitor(itemRequest, new ApiCallback.ResultListener() {
            @Override
            public void onSuccess(String response) {

                // The reply is parsed under the VisitorRegistrationParam key. Status 0 counts as
                // success, and only then is the result cast to MediaResponse.
                BaseResponse result = ResponseParser.parse("VisitorRegistrationParam", response);
                if (result.status == 0) {
                    Logger.log("fatal", "success : " + response);
                    visitorParams = (MediaResponse) result;
                    loadPhoto();
                } else {
                    Logger.log("fatal", "error : " + response);
                }
                // Dismissing a dialog whose window is already gone throws; the exception is caught
                // and ignored so the callback finishes quietly.
                try {
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                } catch (Exception e) {
                }
            }

            @Override
            public void onError(BaseResponse error) {
                Logger.log("fatal", "error : " + error);
                try {
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                } catch (Exception e) {
                }
            }
        });
    }

    /**
     * Needs setContentView first, as onCreate does. The toolbar must be set as the action bar
     * before getSupportActionBar is called, or that call returns null.
     */
    public void setupViews() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(R.string.visitor_registration);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_arrow_back);

        photoView = (ImageView) findViewById(R.id.image_view);

        websiteText = (CustomFontTextView) findViewById(R.id.txt_tap_to_website);
        contactText = (CustomFontTextView) findViewById(R.id.txt_tap_to_contact);
        reportText = (CustomFontTextView) findViewById(R.id.txt_view_visitor_report);
        addQuestionsText = (CustomFontTextView) findViewById(R.id.txt_add_visitor_questions);

        websiteText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // isNetworkUrl accepts only http and https, so other schemes in offer are ignored.
                if (visitorParams != null && !TextUtils.isEmpty(visitorParams.offer) && URLUtil.isNetworkUrl(visitorParams.offer)) {
                    AppUtils.openWebPage(VisitorsRegistrationActivity.this, visitorParams.offer);
                }
            }
        });

        contactText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (visitorParams != null && !TextUtils.isEmpty(visitorParams.catalogue)) {
                    // copyToClipboard reports whether the copy worked, and the toast text is
                    // picked from that result.
                    boolean status = AppUtils.copyToClipboard(VisitorsRegistrationActivity.this, visitorParams.catalogue);
                    AppUtils.showToast(VisitorsRegistrationActivity.this, getString(status ? R.string.label_copy_content : R.string.label_copy_failed));
                }
            }
        });

        addQuestionsText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(VisitorsRegistrationActivity.this, AddVisitorQuestionsActivity.class);
                intent.putExtra("EXTRA_LINQ_ID", linqInfo.getListingId());
                startActivity(intent);
            }
        });

        reportText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // This request code must match the 1001 checked in onActivityResult.
                startActivityForResult(new Intent(VisitorsRegistrationActivity.this, SelectVisitorReportOptionActivity.class), 1001);
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled picker, or a result without the extra, leaves this screen unchanged.
        if (requestCode == 1001 && resultCode == Activity.RESULT_OK && data != null && data.hasExtra("EXTRA_REPORT_TYPE")) {
            SelectVisitorReportOptionActivity.ReportType type = (SelectVisitorReportOptionActivity.ReportType) data.getSerializableExtra("EXTRA_REPORT_TYPE");
            // Any type other than VISITOR_REGISTRATION, including a null value, opens the answers
            // screen.
            if (type == SelectVisitorReportOptionActivity.ReportType.VISITOR_REGISTRATION) {
                Intent intent = new Intent(this, VisitorsReportActivity.class);
                intent.putExtra("EXTRA_SHARED_MARKER", linqInfo);
                startActivity(intent);
            } else {
                Intent intent = new Intent(this, VisitorAnswersActivity.class);
                intent.putExtra("EXTRA_LINQ_ID", linqInfo.getListingId());
                startActivity(intent);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before setupViews looks up its views.
        setContentView(R.layout.activity_visitor_registration);
        if (getIntent() != null && getIntent().getExtras() != null) {
            linqInfo = getIntent().getParcelableExtra("EXTRA_SHARED_MARKER");
        }

        setupViews();
        // The request is sent after the views are bound, so loadPhoto finds photoView set.
        fetchRegistration();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The toolbar's up arrow only closes this screen.
        if (id == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
