package com.taltenia.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;

import com.i2e1.taltenia.R;
import com.i2e1.taltenia.activities.NotificationActivity;
import com.taltenia.application.AppController;
import com.i2e1.taltenia.events.ShareStub;
import com.i2e1.taltenia.share.AppUtils;
import com.i2e1.taltenia.viewmodel.CustomerViewModel;

import java.text.DecimalFormat;
import java.util.Calendar;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class CustomerChotuFragment extends BaseFragment {
    private View notificationButton;
    private TextView nameText;
    private TextView countText;
    private TextView timeText;

    private int count = 0;
    private Observer<Integer> countObserver = new Observer<Integer>() {
        @Override
        public void onChanged(Integer integer) {
            // Null values are ignored, so the last known count stays on screen.
            if(integer != null) {
                count = integer;
                updateUi();
            }
        }


    };

    private long timestamp = 0;
    private String customerName = "";
    private Observer<Pair<Long, String>> customerObserver = new Observer<Pair<Long, String>>() {
        @Override
        public void onChanged(Pair<Long, String> longStringPair) {
            if (longStringPair != null) {
                timestamp = longStringPair.first;
                customerName = longStringPair.second;
                updateUi();
            }
        }
    };

    private CustomerViewModel viewModel;

    private void initViews(View view) {
        notificationButton = view.findViewById(R.id.notification);
        nameText = view.findViewById(R.id.customer_name);
        countText = view.findViewById(R.id.show_status);
        timeText = view.findViewById(R.id.time);


        notificationButton.setOnClickListener((v) -> openNotifications(v));
    }

    private void openNotifications(View view) {
        startActivity(new Intent(getActivity(), NotificationActivity.class));
    }


    private void updateUi() {
        // Any positive count picks the with_chotu text; zero or less picks without_chotu.
        countText.setText(count > 0 ? R.string.with_chotu : R.string.without_chotu);

        // A timestamp of 0 means no last customer, so the time line is hidden rather than shown
        // for the epoch.
        if (timestamp == 0) {
            timeText.setVisibility(View.GONE);
        }
        else {
            timeText.setVisibility(View.VISIBLE);
            timeText.setText(formatTimestamp(timestamp));
        }

        // A null or empty name falls back to the R.string.name text.
        if (customerName == null || customerName.isEmpty()) {
            nameText.setText(getText(R.string.name));
        }
        else {
            nameText.setText(customerName);
        }
    }

    private void refreshData() {
        viewModel.refreshUnreadCount("refresh");
        viewModel.refreshLatest("refresh");
    }


    // Today shows the clock time, the day before shows "yesterday", anything else shows day and month.
    public String formatTimestamp(long timestamp) {
        // The "00" pattern pads to two digits, so 7 becomes "07".
        DecimalFormat formatter = new DecimalFormat("00");
        Calendar now = Calendar.getInstance();
        Calendar time = Calendar.getInstance();
        time.setTimeInMillis(timestamp);

        if (now.get(Calendar.DAY_OF_MONTH) == time.get(Calendar.DAY_OF_MONTH)
                && now.get(Calendar.MONTH) == time.get(Calendar.MONTH)) {
            // Calendar.HOUR runs 0 to 11, so 0 is shown as 12; 00:05 gives "12:05am" and 13:07
            // gives "01:07pm".
            int hour = time.get(Calendar.HOUR);
            if (hour == 0) {
                hour = 12;
            }
            return formatter.format(hour) + ":" + formatter.format(time.get(Calendar.MINUTE)) +
                    (time.get(Calendar.AM_PM) == Calendar.AM ? "am" : "pm");
        }
        // Stepping back one day rolls the month too, so on 1 March this matches the last day of
        // February.
        now.add(Calendar.DAY_OF_MONTH, -1);
        if (now.get(Calendar.DAY_OF_MONTH) == time.get(Calendar.DAY_OF_MONTH)
                && now.get(Calendar.MONTH) == time.get(Calendar.MONTH)) {
            return AppController.getInstance().getString(R.string.yesterday);
        }
        now.add(Calendar.DAY_OF_MONTH, 1);

        // Calendar.MONTH is zero-based (January is 0), so one is added before asking for the
        // abbreviation.
        return formatter.format(time.get(Calendar.DAY_OF_MONTH)) + " " + AppUtils.getMonthAbbreviation(time.get(Calendar.MONTH) + 1);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_chotu_customer, container, false);
    }


    @Subscribe
    public void onEvent(ShareStub event){

    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(ShareStub event) {
        // Events that arrive while no view is attached are dropped instead of refreshing.
        if(event != null && isViewAttached()) {
            refreshData();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Registration is undone in onDestroyView, so each created view registers exactly once.
        EventBus.getDefault().register(this);
        viewModel = new ViewModelProvider(requireActivity()).get(CustomerViewModel.class);

        // Views must be bound before the observers are added, since updateUi writes to them.
        initViews(view);

        viewModel.getUnreadCount().observe(requireActivity(), countObserver);
        viewModel.getLatestMessage().observe(requireActivity(), customerObserver);
        refreshData();
    }


}
