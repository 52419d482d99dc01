package com.taltenia.fragments;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.signature.ObjectKey;
import com.i2e1.taltenia.R;
import com.i2e1.taltenia.activities.AddContactActivity;
import com.i2e1.taltenia.activities.SetUpAutoReplyDialogActivity;
import com.i2e1.taltenia.activities.ClientCommunicationActivity;
import com.taltenia.application.AppController;
import com.i2e1.taltenia.callbacks.DismissListener;
import com.i2e1.taltenia.message.ChatRow;
import com.i2e1.taltenia.message.Contact;
import com.i2e1.taltenia.events.TextHolder;
import com.i2e1.taltenia.share.Logger;
import com.i2e1.taltenia.share.SmartAlertPrefs;
import com.i2e1.taltenia.share.AppUtils;
import com.i2e1.taltenia.share.ListDiffCallback;
import com.i2e1.taltenia.viewmodel.EventLoggerViewModel;
import com.i2e1.taltenia.viewmodel.TabCountViewModel;
import com.i2e1.taltenia.viewmodel.UserDataViewModel;
import com.i2e1.taltenia.widget.CircleImageView;

import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * A customer list fragment showing list of customers with conversation.
 */
public class CustomerListFragment extends BaseFragment implements DismissListener {

    private RecyclerView recyclerView;
    private CustomerAdapter adapter;
    private UserDataViewModel customerViewModel;
    private TabCountViewModel autoReplyViewModel;
    private EventLoggerViewModel analyticsViewModel;
    private Handler handler;
    private int unreadCount=0;

    private void setUnreadCount(int unreadCount) {
        this.unreadCount=unreadCount;
        autoReplyViewModel.setBadgeCount(unreadCount);
    }

    private void initRecyclerView(View view) {
        recyclerView=view.findViewById(R.id.recycler_view);
        View emptyListView=view.findViewById(R.id.empty_list);
        adapter=new CustomerAdapter();
        LinearLayoutManager layoutManager=new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
        recyclerView.getRecycledViewPool().setMaxRecycledViews(0,1);
    }

    private void openChat(ChatRow chatRow, int position) {
        Intent chatIntent=new Intent(getActivity(), ClientCommunicationActivity.class);
        chatIntent.putExtra("EXTRA_MOBILE_NO", chatRow.customer.mobile);
        chatIntent.putExtra("EXTRA_ORIGIN","CustomerList");
        startActivityForResult(chatIntent,1001);
        lastMobileNo=chatRow.customer.mobile;
        setUnreadCount(unreadCount-chatRow.index);
        chatRow.customer.timestamp=System.currentTimeMillis();
        chatRow.index=0;
        adapter.notifyItemChanged(position);
    }

    @Subscribe
    public void onEvent(TextHolder textHolder) {

    }

    private void handleAppState(String state) {
        if(!TextUtils.isEmpty(state)) {
            Logger.logFatal("application State received -> "+state);
            if("foreground".equals(state)) {
                AppController.getThreadPool().submit(()-> AppController.getChatRepository().connect());
            } else if("background".equals(state)) {
                AppController.getThreadPool().submit(()-> AppController.getChatRepository().disconnect());
            }
        }
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_customer_list, container, false);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        EventBus.getDefault().unregister(this);
        if(handler!=null) {
            handler.removeCallbacks(refreshRunnable);
        }
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onEventMainThread(TextHolder textHolder) {
        if(textHolder!=null && isViewAttached()) {
            handleAppState(textHolder.text);
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        EventBus.getDefault().register(this);
        customerViewModel=new ViewModelProvider(requireActivity()).get(UserDataViewModel.class);
        autoReplyViewModel=new ViewModelProvider(requireActivity()).get(TabCountViewModel.class);
        analyticsViewModel=new ViewModelProvider(requireActivity()).get(EventLoggerViewModel.class);
        handler=new Handler();
        initRecyclerView(view);
        customerViewModel.observeStatusPairs().observe(getViewLifecycleOwner(),pairObserver);
        customerViewModel.observeTimestamp().observe(getViewLifecycleOwner(),timerObserver);
        customerViewModel.getUsersInsights().observe(getViewLifecycleOwner(),customersObserver);
        customerViewModel.getUserData().observe(getViewLifecycleOwner(),contactObserver);
        if(appSession.shouldShowArSuggestionAfterOnboarding() && appSession.getArSuggestionShownCount()<3
                && !SmartAlertPrefs.getInstance(AppController.getInstance()).isAutoReplyActive()) {
            customerViewModel.observeCounter().observe(getViewLifecycleOwner(),suggestionObserver);
        }
    }

    private Observer<Pair<String,String>> pairObserver=new Observer<Pair<String,String>>() {
        @Override
        public void onChanged(Pair<String, String> stringStringPair) {
            if(stringStringPair!=null) {
                Logger.logFatal(stringStringPair.toString());
            }
        }
    };
    private Observer<ArrayList<ChatRow>> customersObserver=new Observer<ArrayList<ChatRow>>() {
        @Override
        public void onChanged(ArrayList<ChatRow> chatRows) {
            submitCustomers(chatRows);
        }
    };


    private Observer<Long> timerObserver=new Observer<Long>() {
        @Override
        public void onChanged(Long aLong) {
            handler.removeCallbacks(refreshRunnable);
            handler.postDelayed(refreshRunnable,1000);
        }
    };

    private Runnable refreshRunnable=new Runnable() {
        @Override
        public void run() {
            customerViewModel.setInsightsQuery(customerViewModel.observeTimestamp().getValue()+"");
        }
    };

    private boolean firstLoad=true;
    private Observer<Long> suggestionObserver=new Observer<Long>() {
        @Override
        public void onChanged(Long aLong) {
            if(firstLoad==false && appSession.getArSuggestionShownCount()<=3
                    && !SmartAlertPrefs.getInstance(AppController.getInstance()).isAutoReplyActive()) {
                showArSuggestionDialog();
            }
            firstLoad=false;
        }
    };



    // Time of day for today, "yesterday" for the day before, otherwise day and month.
    public String formatTime(long timestamp){
        DecimalFormat decimalFormat=new DecimalFormat("00");
        Calendar current= Calendar.getInstance();
        Calendar calPrevious=Calendar.getInstance();
        calPrevious.setTimeInMillis(timestamp);
        if(current.get(Calendar.DAY_OF_MONTH)==calPrevious.get(Calendar.DAY_OF_MONTH) && current.get(Calendar.MONTH)==calPrevious.get(Calendar.MONTH)){
            int hour=calPrevious.get(Calendar.HOUR);
            if(hour==0){
                hour=12;
            }
            int minute=calPrevious.get(Calendar.MINUTE);
            String dayHalf=calPrevious.get(Calendar.AM_PM)==0?"am":"pm";
            return decimalFormat.format(hour)+":"+decimalFormat.format(minute)+dayHalf;
        }
        current.add(Calendar.DATE,-1);
        if(current.get(Calendar.DAY_OF_MONTH)==calPrevious.get(Calendar.DAY_OF_MONTH) && current.get(Calendar.MONTH)==calPrevious.get(Calendar.MONTH)){
            return AppController.getInstance().getString(R.string.yesterday);
        }
        current.add(Calendar.DATE,1);
        return decimalFormat.format(calPrevious.get(Calendar.DAY_OF_MONTH))+" "+AppUtils.getMonthAbbreviation(calPrevious.get(Calendar.MONTH)+1);
    }

    private class CustomerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        private ArrayList<ChatRow> customers=new ArrayList<>();
        private int colorWhite=0;
        private int colorGray=0;

        public CustomerAdapter() {
            colorWhite= Color.parseColor("#ffffff");
            colorGray= Color.parseColor("#f8f8f8");
        }

        protected class CustomerViewHolder extends RecyclerView.ViewHolder{
            private final TextView nameText;
            private final TextView messageText;
            private final TextView timeText;
            private final TextView countText;
            private final CircleImageView avatarImage;
            private final View rowView;

            public CustomerViewHolder(View v) {
                super(v);
                nameText=v.findViewById(R.id.name);
                messageText=v.findViewById(R.id.message);
                timeText=v.findViewById(R.id.time);
                countText=v.findViewById(R.id.count);
                avatarImage=v.findViewById(R.id.avatar);
                rowView=v.findViewById(R.id.item_task_row);
            }
        }

        protected class HeaderViewHolder extends RecyclerView.ViewHolder{
            public HeaderViewHolder(View v) {
                super(v);
                v.findViewById(R.id.item_task_row);
            }
        }

        private void openAddContact(ChatRow chatRow,View view) {
            Intent addContactIntent=new Intent(getActivity(), AddContactActivity.class);
            addContactIntent.putExtra("phone",chatRow.customer.mobile);
            addContactIntent.putExtra("EXTRA_ORIGIN","CustomerList");
            startActivityForResult(addContactIntent,1002);
            lastMobileNo=chatRow.customer.mobile;
        }

        private void onSendClick(ChatRow chatRow,int position, View view) {
            openChat(chatRow,position);
        }

        @Override
        public int getItemCount() {
            return customers.size()+1;
        }

        public List<ChatRow> getCustomers() {
            return customers;
        }

        public void setCustomers(List<ChatRow> customers) {
            this.customers.clear();
            this.customers.addAll(customers);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int i) {

            if(holder instanceof HeaderViewHolder) {
                HeaderViewHolder viewHolder=(HeaderViewHolder) holder;
            } else if(holder instanceof CustomerViewHolder) {
                CustomerViewHolder viewHolder=(CustomerViewHolder)holder;
                // Position 0 is the header, so rows are shifted by one.
                ChatRow chatRow=customers.get(i-1);
                viewHolder.nameText.setText(!TextUtils.isEmpty(chatRow.customer.name)?chatRow.customer.name:chatRow.customer.mobile);
                viewHolder.messageText.setText(chatRow.message.getLabel(requireContext()));
                viewHolder.timeText.setText(formatTime(chatRow.message.sentTime));
                viewHolder.countText.setText(chatRow.index+"");
                if(chatRow.customer.getAddressInfo().customPic>0) {
                    File thumb=new File(chatRow.customer.getPhotoUri().getPath());
                    Glide.with(viewHolder.avatarImage.getContext()).
                            load(thumb).
                            signature(new ObjectKey(thumb.getPath()+thumb.lastModified())).
                            placeholder(R.drawable.picture_holder).into(viewHolder.avatarImage);
                } else {
                    int resId=!TextUtils.isEmpty(chatRow.customer.name)?chatRow.customer.getIconRes():R.drawable.user;
                    Glide.with(viewHolder.avatarImage.getContext()).
                            load(resId).
                            into(viewHolder.avatarImage);
                }

                viewHolder.avatarImage.setOnClickListener((v)->openAddContact(chatRow,v));
                viewHolder.countText.setVisibility(chatRow.index>0?View.VISIBLE:View.INVISIBLE);
                viewHolder.rowView.setBackgroundColor(chatRow.index<=0?colorGray:colorWhite);
                viewHolder.rowView.setOnClickListener((v)->onSendClick(chatRow,i,v));
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
            if(i==0) {
                return new HeaderViewHolder(LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.layout_customer_list_header,viewGroup,false));
            } else {
                return new CustomerViewHolder(LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_row, viewGroup, false));
            }
        }

        public void updateContact(Contact contact) {
            int i=-1;
            for(int index=0;index<customers.size();index++) {
                if(contact.equals(customers.get(index).customer)) {
                    i=index;
                    break;
                }
            }
            if(i>=0) {
                ChatRow chatRow=customers.get(i);
                chatRow.customer=contact;
                customers.set(i,chatRow);
                notifyItemChanged(i+1);
            }
        }

        @Override
        public int getItemViewType(int position) {
            if(position==0) return 0;
            return 1;
        }
    }

    private synchronized void submitCustomers(ArrayList<ChatRow> chatRows) {
        if(chatRows!=null && chatRows.size()>0) {
            DiffUtil.DiffResult diffResult = DiffUtil.calculateDiff(new ListDiffCallback(adapter.getCustomers(),chatRows,1));
            adapter.setCustomers(chatRows);
            diffResult.dispatchUpdatesTo(adapter);
            int unread=0;
            for(ChatRow chatRow:adapter.getCustomers()) {
                unread+=chatRow.index;
            }
            setUnreadCount(unread);
        }
    }

    private void showArSuggestionDialog() {
        appSession.setArSuggestionShownCount(appSession.getArSuggestionShownCount()+1);
        AlertDialog.Builder builder = new AlertDialog.Builder(this.getActivity(), R.style.AppCompatAlertDialogStyle);
        LayoutInflater inflater = this.getLayoutInflater();
        @SuppressLint("InflateParams") View dialogView = inflater.inflate(R.layout.layout_xarmoda_demo_layout, null);
        builder.setView(dialogView);
        builder.setCancelable(true);
        AlertDialog dialog = builder.create();

        TextView xaddrSenderInfo = (TextView) dialogView.findViewById(R.id.sender_info);
        TextView xaddrRecieverrInfo=(TextView) dialogView.findViewById(R.id.reciever_info);
        TextView messageInfo=(TextView) dialogView.findViewById(R.id.message_info);
        dialogView.findViewById(R.id.txt_close).setOnClickListener((view) -> { openAutoReplyDialog(dialog,view);});
        try {
            dialog.show();
            analyticsViewModel.logEventIfValid("ar_popup","ARSuggestion_FirstSend",null);
        } catch (Exception e) {
          e.printStackTrace();
        }

        //For Set Specific Width And Height For Dialog
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        Window window = dialog.getWindow();
        lp.copyFrom(window.getAttributes());
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        window.setAttributes(lp);

    }

    private void openAutoReplyDialog(AlertDialog dialog,View view) {
        Intent dialogIntent = new Intent(getActivity(), SetUpAutoReplyDialogActivity.class);
        dialogIntent.putExtra("EXTRA_DIALOG_TYPE",1);
        startActivity(dialogIntent);
        dialog.dismiss();
    }

    private String lastMobileNo="";

    private Observer<Contact> contactObserver=new Observer<Contact>() {
        @Override
        public void onChanged(Contact contact) {
            if(contact!=null) {
                adapter.updateContact(contact);
            }
            lastMobileNo="";
        }
    };

    @Override
    public void onDismiss() {
        if(recyclerView!=null && isViewAttached()) recyclerView.smoothScrollToPosition(0);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if(requestCode==1002 && !TextUtils.isEmpty(lastMobileNo)) {
            customerViewModel.setUserId(lastMobileNo);
        } else if(requestCode==1001 && !TextUtils.isEmpty(lastMobileNo)) {
            customerViewModel.setUserId(lastMobileNo);
        }
    }
}
