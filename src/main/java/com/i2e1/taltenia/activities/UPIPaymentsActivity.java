/*
 * Shows a bottom sheet grid of installed apps that can handle a UPI pay link for the payee address
 * passed in the launch bundle, and starts the chosen app for a result. onCreate reads the bundle,
 * restores any pending transaction from saved state, then builds the views and loads the app list.
 * loadUpiApps queries the package manager with a sample pay URI and hands the matches to
 * UPIAppAdapter. A tap builds a fresh UpiTransaction with a generated reference, logs the
 * selection and launches the app with request code 1003. onActivityResult parses the reply into
 * that same shared transaction field, logs the status, shows a toast and finishes.
 */
package com.i2e1.taltenia.activities;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.taltenia.application.AppController;
import com.i2e1.taltenia.model.ShopInfo;
import com.i2e1.taltenia.model.UpiTransaction;
import com.i2e1.taltenia.share.AppPreferences;
import com.i2e1.taltenia.share.AppUtils;
import com.i2e1.taltenia.share.Logger;
import com.i2e1.taltenia.viewmodel.EventLoggerViewModel;
import com.i2e1.taltenia.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

public class UPIPaymentsActivity extends BaseActivity {

    /**
     * The shop model, origin and payee address all come from the "BUNDLE" extra in onCreate. They
     * are passed to every log call, and the address is also the payee in each pay link.
     */
    private ShopInfo marker;
    private String origin;
    private String virtualPaymentAddress;
    private ConstraintLayout bottomSheetLayout;

    // Bottom Sheet
    private BottomSheetBehavior bottomSheet;
    private EventLoggerViewModel viewModel;
    /**
     * The transaction in flight. The adapter's click handler creates it and onActivityResult fills
     * in the result. onSaveInstanceState keeps its request fields across activity recreation while
     * the UPI app is in front.
     */
    private UpiTransaction transaction;


    private RecyclerView appList;

    /**
     * One installed app that answered the pay intent: its display label, the package used to
     * target the launch, and its icon.
     */
    class UPIAppInfo {
        public String label;
        public String packageName;
        public Drawable icon;
    }

    /**
     * Looks views up in R.layout.payment_activity, so it must run after setContentView. The sheet
     * is expanded at once.
     */
    private void initViews() {
        bottomSheetLayout = (ConstraintLayout) findViewById(R.id.bottom_sheet);
        bottomSheet = BottomSheetBehavior.from(bottomSheetLayout);

        appList = findViewById(R.id.app_list);

        bottomSheet.setState(BottomSheetBehavior.STATE_EXPANDED);
    }

    /**
     * Resolves a theme attribute to the resource id it points to. It returns 0 when the theme does
     * not set the attribute, since 0 is the default passed to getResourceId. The TypedArray is
     * recycled before returning.
     */
    private int getThemeResourceId(int resourceId) {
        TypedArray mTypedArray = getTheme().obtainStyledAttributes(new int[]{resourceId});
        int mThemeId = mTypedArray.getResourceId(0, 0);
        mTypedArray.recycle();
        return mThemeId;
    }

    /**
     * Registers empty callbacks, so slide and state changes of the sheet are not acted on.
     */
    private void setupBottomSheetCallback() {
        bottomSheet.setBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
            @Override
            public void onSlide(View bottomSheet, float slideOffset) {
            }

            @Override
            public void onStateChanged(View bottomSheet, int newState) {
            }
        });
    }

    /**
     * Runs only on API 21+, where setStatusBarColor exists. Passing true makes the bar
     * transparent; false uses the theme's colorPrimaryDark.
     */
    private void applyStatusBarColor(boolean hideTop) {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.setStatusBarColor(hideTop ? Color.TRANSPARENT : ContextCompat.getColor(this, getThemeResourceId(R.attr.colorPrimaryDark)));
        }
    }

    /**
     * This URI only serves to discover handlers: any app registered for the upi scheme answers the
     * query. The real pay URI, which carries a transaction reference, is built per tap in
     * buildUpiIntent. Matches become UPIAppInfo entries in query order, and with no match the grid
     * is simply empty.
     */
    private void loadUpiApps() {

        Uri uri = Uri.parse("upi://pay?pa=" + virtualPaymentAddress + "&pn=" + virtualPaymentAddress +
                "&tn=Linq Payments&cu=INR");


        List<UPIAppInfo> appInfoList = new ArrayList<>();
        Intent upiIntent = new Intent(Intent.ACTION_VIEW, uri);
        PackageManager pm = getPackageManager();

        List<ResolveInfo> appList = pm.queryIntentActivities(upiIntent, 0);
        for (int i = 0; i < appList.size(); i++) {
            ResolveInfo info = appList.get(i);
            UPIAppInfo app = new UPIAppInfo();
            app.icon = info.loadIcon(pm);
            app.label = info.loadLabel(pm).toString();
            app.packageName = info.activityInfo.packageName;
            appInfoList.add(app);
        }

        UPIAppAdapter adapter = new UPIAppAdapter(this, appInfoList, virtualPaymentAddress);
        // Four apps per row.
        GridLayoutManager layoutManager = new GridLayoutManager(this, 4);
        this.appList.setLayoutManager(layoutManager);
        this.appList.setAdapter(adapter);
    }

    class UPIAppAdapter extends RecyclerView.Adapter<UPIAppAdapter.UPIAppViewHolder> {

        private List<UPIAppInfo> apps;
        private String virtualPaymentAddress;

        class UPIAppViewHolder extends RecyclerView.ViewHolder {
            private final View rowView;
            private final TextView labelView;
            private final ImageView iconView;

            UPIAppViewHolder(View view) {
                super(view);
                rowView = (View) view.findViewById(R.id.row);
                labelView = (TextView) view.findViewById(R.id.label_view);
                iconView = (ImageView) view.findViewById(R.id.icon);
            }


        }

        UPIAppAdapter(Context context, List<UPIAppInfo> apps, String virtualPaymentAddress) {
            this.apps = apps;
            this.virtualPaymentAddress = virtualPaymentAddress;
        }

        @Override
        public int getItemCount() {
            return apps != null ? apps.size() : 0;
        }

        /**
         * Logs the selection before launching, then builds the pay URI with the transaction's
         * reference in tr so the reply can be tied to it. Pinning the intent to the chosen package
         * makes it open directly, with no chooser.
         */
        private Intent buildUpiIntent(UPIAppInfo appInfo, UpiTransaction transaction) {

            viewModel.logUpiPaymentStatus("UPI_APP_SELECTION", origin, marker, transaction);

            Uri uri = Uri.parse("upi://pay?pa=" + transaction.payeeAddress + "&pn=" + transaction.payeeAddress +
                    "&tn=Linq Payments&tr=" + transaction.transactionRef + "&cu=INR");

            Intent intent = new Intent(Intent.ACTION_VIEW, uri);

            intent.setPackage(appInfo.packageName);

            return intent;
        }

        @Override
        public void onBindViewHolder(UPIAppViewHolder holder, int position) {
            final UPIAppInfo appInfo = apps.get(position);
            holder.labelView.setText(appInfo.label);
            holder.iconView.setImageDrawable(appInfo.icon);
            holder.rowView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Each tap replaces the activity-level transaction, so onActivityResult
                    // matches only the last launched payment. The reference comes from
                    // AppUtils.generateShareCode applied to the stored phone number joined with
                    // the current epoch millis, so two taps give it different input.
                    transaction = new UpiTransaction();
                    transaction.appName = appInfo.label;
                    transaction.packageName = appInfo.packageName;
                    transaction.payeeAddress = virtualPaymentAddress;
                    transaction.transactionRef = AppUtils.generateShareCode(AppPreferences.getInstance(AppController.getInstance()).getPhoneNumber() + String.valueOf(Calendar.getInstance().getTimeInMillis()));

                    startActivityForResult(buildUpiIntent(appInfo, transaction), 1003);
                }
            });
        }

        @Override
        public UPIAppViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.dialog_list_item, parent, false);

            return new UPIAppViewHolder(itemView);
        }
    }

    /**
     * Only request code 1003, the code used for the UPI launch, is handled. Every path through it
     * ends in finish().
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1003) {

            Logger.log("fatal", "onActivityResult data : " + data);

            if (data != null && data.hasExtra("response")) {

                Logger.log("fatal", "onActivityResult bundle : " + data.getStringExtra("response"));

                // The UPI app returns its result as "key=value&key=value"
                String[] str = data.getStringExtra("response").split("&");
                // Pairs are split on '&' and then on '='. A pair with no '=', or with an empty
                // value, has fewer than two parts and is dropped. For a value that contains '=',
                // only the text up to the next '=' is kept. Example:
                // "txnId=AB1&Status=SUCCESS&responseCode=00" gives three entries.
                HashMap<String, String> bundles = new HashMap<>();
                for (int i = 0; i < str.length; i++) {
                    String[] keyValue = str[i].split("=");
                    if (keyValue.length > 1)
                        bundles.put(keyValue[0], keyValue[1]);
                }

                // Keys are case-sensitive. A missing key becomes an empty string rather than null,
                // so the checks below never see null from these fields. Note that transactionRef
                // is overwritten with the reply's txnRef.
                transaction.status = bundles.containsKey("Status") ? bundles.get("Status") : "";
                transaction.transactionId = bundles.containsKey("txnId") ? bundles.get("txnId") : "";
                transaction.transactionRef = bundles.containsKey("txnRef") ? bundles.get("txnRef") : "";
                transaction.approvalRefNo = bundles.containsKey("ApprovalRefNo") ? bundles.get("ApprovalRefNo") : "";
                transaction.responseCode = bundles.containsKey("responseCode") ? bundles.get("responseCode") : "";

                viewModel.logUpiPaymentStatus("UPI_PAYMENT_STATUS", origin, marker, transaction);

                // Success needs both a status that starts with "success" in any case and a
                // response code of exactly "00" or "0". Status=SUCCESS with responseCode=00
                // passes; Status=SUCCESS with responseCode=ZM shows failure.
                if (!TextUtils.isEmpty(transaction.status) && !TextUtils.isEmpty(transaction.responseCode) && transaction.status.toLowerCase().startsWith("success") &&
                        (transaction.responseCode.equals("00") || transaction.responseCode.equals("0"))) {
                    AppUtils.showToast(this, "Payment Success");
                } else {
                    AppUtils.showToast(this, "Payment Failed");
                }
            } else {
                // Having no data, or no "response" extra, is recorded and logged as Cancelled.
                transaction.status = "Cancelled";
                viewModel.logUpiPaymentStatus("UPI_PAYMENT_STATUS", origin, marker, transaction);
                AppUtils.showToast(this, "Payment Cancelled");
            }

            finish();
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only the request fields are saved. The flag tells onCreate that a payment was started,
        // so the reply can still be attributed if the activity was recreated while the UPI app was
        // in front.
        if (transaction != null) {
            outState.putBoolean("UPI_TXN_PENDING", true);
            outState.putString("UPI_TXN_APP_NAME", transaction.appName);
            outState.putString("UPI_TXN_PACKAGE_NAME", transaction.packageName);
            outState.putString("UPI_TXN_PAYEE_ADDRESS", transaction.payeeAddress);
            outState.putString("UPI_TXN_REF", transaction.transactionRef);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Reads the shop, origin and payee from the nested bundle; if the bundle is missing, all
        // three stay null.
        if (getIntent() != null) {
            Bundle bundle = getIntent().getBundleExtra("BUNDLE");
            if (bundle != null) {
                marker = bundle.getParcelable("MARKERMODEL");
                origin = bundle.getString("ORIGIN");
                virtualPaymentAddress = bundle.getString("VIRTUAL_PAYMENT_ADDRESS");
            }
        }

        if (TextUtils.isEmpty(virtualPaymentAddress)) {
            finish();
        }

        applyStatusBarColor(true);
        setContentView(R.layout.payment_activity);
        viewModel = new ViewModelProvider(this).get(EventLoggerViewModel.class);

        // Rebuilds the pending transaction from the saved fields so that onActivityResult has an
        // object to fill in.
        if (savedInstanceState != null && savedInstanceState.getBoolean("UPI_TXN_PENDING", false)) {
            transaction = new UpiTransaction();
            transaction.appName = savedInstanceState.getString("UPI_TXN_APP_NAME");
            transaction.packageName = savedInstanceState.getString("UPI_TXN_PACKAGE_NAME");
            transaction.payeeAddress = savedInstanceState.getString("UPI_TXN_PAYEE_ADDRESS");
            transaction.transactionRef = savedInstanceState.getString("UPI_TXN_REF");
        }

        // The views must exist before loadUpiApps sets the adapter on appList.
        initViews();
        setupBottomSheetCallback();
        loadUpiApps();

    }

}
