/*
 * Shows the device call log from the last seven days as a paged, filterable list, and lets the
 * user open a call's communication screen or add the caller as a contact. When the view is created
 * it reads the previous visit time and checks the call-log and contact permissions. Once they are
 * granted it requests pages from CallLogViewModel, whose LiveData appends each page to callLogs
 * and merges its contacts into contactsByNumber. applyFilter rebuilds the adapter's list from
 * callLogs whenever a page arrives or the shared ContactSyncViewModel publishes a new search text
 * and group. Results from the contact screens trigger a lookup of selectedNumber, and promptState
 * carries an unknown-number prompt across onResume.
 */
package com.taltenia.fragments;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.i2e1.callbubbles.calllog.CallItem;
import com.i2e1.taltenia.R;
import com.i2e1.taltenia.activities.AddContactActivity;
import com.i2e1.taltenia.activities.ClientCommunicationActivity;
import com.taltenia.application.AppController;
import com.i2e1.taltenia.data.ContactGroup;
import com.i2e1.taltenia.events.DialogStub;
import com.i2e1.taltenia.model.ChatHeadData;
import com.i2e1.taltenia.model.ConversationStore;
import com.i2e1.taltenia.model.LanguageSetting;
import com.i2e1.taltenia.message.Contact;
import com.i2e1.taltenia.share.Logger;
import com.i2e1.taltenia.share.AppPreferences;
import com.i2e1.taltenia.share.AppUtils;
import com.i2e1.taltenia.share.LocaleHelper;
import com.i2e1.taltenia.viewmodel.CallLogViewModel;
import com.i2e1.taltenia.viewmodel.ContactSyncViewModel;
import com.i2e1.taltenia.viewmodel.ContactViewModel;
import com.i2e1.taltenia.viewmodel.EventLoggerViewModel;
import com.i2e1.taltenia.widget.OverScrollRecyclerView;

import app.file.PermissionChecker;

import java.util.ArrayList;
import java.util.Calendar;

import org.greenrobot.eventbus.EventBus;

public class RecentCallsFragment extends BaseFragment {

  /**
   * Full set checked on every permission pass; collectMissingPermissions keeps the ones not yet
   * granted, in this order.
   */
  private static final String[] REQUIRED_PERMISSIONS = new String[] {
      "android.permission.READ_CALL_LOG",
      "android.permission.READ_CONTACTS",
      "android.permission.WRITE_CONTACTS"
  };
  private View loadingView;
  private View permissionButton;
  private OverScrollRecyclerView callRecyclerView;
  private CallLogAdapter adapter;

  private ContactSyncViewModel dialerViewModel;
  private CallLogViewModel callLogViewModel;
  private EventLoggerViewModel permissionPrefs;
  private ContactViewModel contactViewModel;
  private final AppPreferences sessionHelper = AppController.getAppPreferences();
  private Context localizedContext;
  /**
   * Starts as all three permissions and is replaced by collectMissingPermissions; the dialog
   * handlers log against whatever it holds at that moment.
   */
  private String[] missingPermissions = new String[] {
      "android.permission.READ_CALL_LOG",
      "android.permission.READ_CONTACTS",
      "android.permission.WRITE_CONTACTS"
  };
  /**
   * Time of the previous visit, read in onViewCreated before the stored value is overwritten; it
   * bounds the fresh-call count and decides each row's background color.
   */
  private long lastSyncTime;
  /**
   * Every page received so far, in arrival order; its size is the offset for the next page
   * request, and applyFilter copies from it into the adapter.
   */
  private ArrayList<CallItem> callLogs = new ArrayList();
  /**
   * Page most recently appended to callLogs, so a redelivery of the same page is not appended again.
   */
  private ConversationStore lastAppendedPage;
  /**
   * Contacts merged from each page and from single lookups; reads go through
   * AppUtils.normalizePhoneNumber, so keys only match when they are in that normalized form.
   */
  public java.util.HashMap<String, Contact> contactsByNumber = new java.util.HashMap();
  /**
   * Normalized number of the last row or avatar tapped; onActivityResult looks it up, and
   * contactObserver clears it after any reply.
   */
  private String selectedNumber = "";
  /**
   * Current group, kept so that a newly appended page is filtered the same way as the list already
   * shown.
   */
  private com.i2e1.taltenia.data.ContactGroup filterType;
  private String searchQuery;
  /**
   * True from loadNextPage until a new page arrives, so the scroll listener does not request the
   * same page twice.
   */
  private boolean loading;

  /**
   * Holds "exists" (TRUE when no unknown-number prompt is pending) and "phoneNumber" (the number
   * to show in it); onRowClick arms it and onResume reads it.
   */
  private java.util.HashMap<String, Object> promptState;
  private androidx.lifecycle.Observer<Integer> countObserver;
  private androidx.lifecycle.Observer<ConversationStore> callLogObserver;
  private androidx.lifecycle.Observer<String> phoneObserver;
  private androidx.lifecycle.Observer<Pair<String, com.i2e1.taltenia.data.ContactGroup>> searchObserver;
  private androidx.lifecycle.Observer<Contact> contactObserver;

  /**
   * The observers are built here but only attached in onViewCreated, after onCreate has set the
   * view models they call.
   */
  public RecentCallsFragment() {
    filterType = ContactGroup.ALL_CONTACTS;
    searchQuery = "";
    promptState = new java.util.HashMap();
    countObserver = new androidx.lifecycle.Observer<Integer>() {
      @Override
      public void onChanged(Integer count) {
        // Passes the fresh-call count on to the activity-scoped ContactSyncViewModel.
        dialerViewModel.setCount(count);
      }
    };
    callLogObserver = new androidx.lifecycle.Observer<ConversationStore>() {
      @Override
      public void onChanged(ConversationStore conversation) {
        Logger.logFatal("EndTime");
        // LiveData replays its latest value when a new view observer attaches, so the same page
        // object can arrive twice; an identity match only refilters instead of appending
        // duplicates.
        if (conversation == lastAppendedPage) {
          applyFilter(filterType);
          return;
        }
        lastAppendedPage = conversation;
        // Clearing loading here re-enables paging from the scroll listener.
        loading = false;
        callLogs.addAll(conversation.entries);
        contactsByNumber.putAll(conversation.entriesByKey);
        applyFilter(filterType);
      }
    };
    phoneObserver = new androidx.lifecycle.Observer<String>() {
      @Override
      public void onChanged(String value) {
        // Treats the value from dialerViewModel.getStatusMessage() as a language code and rebuilds
        // localizedContext, which the dialogs read their strings from.
        LanguageSetting langSetting = new LanguageSetting();
        langSetting.languageCode = value;
        localizedContext = LocaleHelper.applyLocale(requireActivity(), langSetting);
        verifyLocalizedContext();
      }
    };
    searchObserver = new androidx.lifecycle.Observer<Pair<String, com.i2e1.taltenia.data.ContactGroup>>() {
      @Override
      public void onChanged(Pair<String, com.i2e1.taltenia.data.ContactGroup> pair) {
        // Lowercased before it reaches CallItem.matchesFilter; a non-empty query also stops scroll
        // paging in initViews.
        searchQuery = pair.first.toLowerCase();
        applyFilter(pair.second);
      }
    };
    contactObserver = new androidx.lifecycle.Observer<Contact>() {
      @Override
      public void onChanged(Contact contact) {
        if (contact != null) {
          // Stores the looked-up contact under its own mobile field and redraws, so names, avatars
          // and the add-contact button reflect it.
          contactsByNumber.put(contact.mobile, contact);
          adapter.notifyDataSetChanged();
        }
        // Cleared on every reply, including null, so a later activity result without a new tap
        // does not repeat the lookup.
        selectedNumber = "";
      }
    };
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // 1003 returns from AddContactActivity and 1004 from ClientCommunicationActivity; either way
    // the tapped number is looked up again to refresh its cached contact.
    if (requestCode == 1003 && !TextUtils.isEmpty(selectedNumber)) {
      contactViewModel.requestUserData(selectedNumber);
    } else if (requestCode == 1004 && !TextUtils.isEmpty(selectedNumber)) {
      contactViewModel.requestUserData(selectedNumber);
    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // dialerViewModel and permissionPrefs are scoped to the activity and shared with it, while the
    // call-log and contact view models belong to this fragment.
    dialerViewModel = new ViewModelProvider(requireActivity()).get(ContactSyncViewModel.class);
    callLogViewModel = new ViewModelProvider(this).get(CallLogViewModel.class);
    permissionPrefs = new ViewModelProvider(requireActivity()).get(EventLoggerViewModel.class);
    contactViewModel = new ViewModelProvider(this).get(ContactViewModel.class);
    // Starts with no prompt pending, so onResume shows nothing on first display.
    promptState.put("exists", Boolean.TRUE);
    promptState.put("phoneNumber", "");
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    return inflater.inflate(R.layout.fragment_recent_calls, container, false);
  }

  /**
   * Cancel in the unknown-number prompt; marks the prompt handled so onResume will not reopen it.
   */
  private void onDialogDismissClick(androidx.appcompat.app.AlertDialog dialog, View view) {
    promptState.put("exists", Boolean.TRUE);
    dialog.dismiss();
  }

  /**
   * Clears the pending flag first, then opens the add-contact screen for the prompted number with
   * request code 1003.
   */
  private void onAddContactClick(String phoneNumber, androidx.appcompat.app.AlertDialog dialog, View view) {
    promptState.put("exists", Boolean.TRUE);
    Intent intent = new Intent(getActivity(), AddContactActivity.class);
    intent.putExtra("phone", phoneNumber);
    intent.putExtra("EXTRA_ORIGIN", "RecentCalls");
    startActivityForResult(intent, 1003);
    dialog.dismiss();
  }

  /**
   * languages is a one-element array so the click lambda can change it. Each tap toggles the
   * language, posts the choice, and rewrites the title, cancel text and name message in the new
   * language, while the message body is taken from localizedContext.
   */
  private void fillPromptDetails(String[] languages, TextView titleText, View dialogView,
      String phoneNumber, View view) {
    languages[0] = AppUtils.toggleLanguage(languages[0]);
    LanguageSetting langSetting = new LanguageSetting();
    langSetting.languageCode = languages[0];
    Context langContext = LocaleHelper.applyLocale(getContext(), langSetting);
    LocaleHelper.postLanguageSetting("AppOnBoarding", languages[0], "popup");
    titleText.setText(langContext.getString(R.string.un_named_number));
    TextView messageText = dialogView.findViewById(R.id.tv_msg);
    messageText.setText(localizedContext.getString(R.string.unknown_caller_message, phoneNumber));
    TextView cancelText = dialogView.findViewById(R.id.btn_cancel);
    cancelText.setText(langContext.getString(R.string.unnamed_channel_message));
    TextView nameText = dialogView.findViewById(R.id.tv_name_message);
    nameText.setText(langContext.getString(R.string.name_message));
  }

  /**
   * A true permissionDenied means the system dialog will not appear again, so the user is sent to
   * app settings; otherwise, for 1002, the request is repeated. Either way every permission in
   * missingPermissions is logged as given.
   */
  private void onGivePermissionClick(boolean permissionDenied, int requestCode,
      androidx.appcompat.app.AlertDialog dialog, View view) {
    savePermissionState(missingPermissions, true);
    Logger.logFatal("btnGivePermission click : " + permissionDenied);
    if (permissionDenied) {
      PermissionChecker.openAppSettings(requireActivity());
    } else if (requestCode == 1002) {
      checkAndRequestPermissions();
    }
    dialog.dismiss();
  }

  /**
   * Logs the missing permissions as refused; for 1002 the loading view is shown again in place of
   * the list.
   */
  private void onLaterClick(androidx.appcompat.app.AlertDialog dialog, int requestCode, View view) {
    savePermissionState(missingPermissions, false);
    dialog.dismiss();
    if (requestCode == 1002) {
      loadingView.setVisibility(View.VISIBLE);
    }
  }

  /**
   * A back press or an outside tap is logged the same way as Later.
   */
  private void onPermissionDialogCancel(android.content.DialogInterface dialog) {
    savePermissionState(missingPermissions, false);
  }

  /**
   * Requests only the permissions still missing, under code 1002, which onRequestPermissionsResult
   * answers; if none are missing it loads the first page right away.
   */
  private void checkAndRequestPermissions() {
    collectMissingPermissions();
    if (!PermissionChecker.hasPermissions(requireActivity(), missingPermissions)) {
      requestPermissions(missingPermissions, 1002);
    } else {
      loadNextPage();
    }
  }

  /**
   * Example: with only READ_CONTACTS granted, missingPermissions becomes READ_CALL_LOG and
   * WRITE_CONTACTS.
   */
  private void collectMissingPermissions() {
    ArrayList<String> missing = new ArrayList<>();
    for (String permission : REQUIRED_PERMISSIONS) {
      if (!PermissionChecker.hasPermission(getActivity(), permission)) {
        missing.add(permission);
      }
    }
    missingPermissions = new String[missing.size()];
    for (int i = 0; i < missing.size(); i++) {
      missingPermissions[i] = missing.get(i);
    }
  }

  /**
   * Asks for the count of calls since the last visit, but never from before today. Example: a last
   * visit today at 09:30 with the time now 14:00 gives 09:30 to 14:00; a last visit yesterday
   * gives the start of today to 14:00.
   */
  private void loadTodayCalls() {
    Calendar calendar = Calendar.getInstance();
    long endTime = calendar.getTimeInMillis();
    // Calendar fields 11, 12 and 13 are hour of day, minute and second, so these calls move the
    // calendar to the start of the current day, down to the second.
    calendar.set(11, 0);
    calendar.set(12, 0);
    calendar.set(13, 0);
    long startTime = calendar.getTimeInMillis();
    // Start from the later of the last visit and the start of today
    long effectiveStart = lastSyncTime > startTime ? lastSyncTime : startTime;
    callLogViewModel.requestFreshCallCount(new Pair(effectiveStart, endTime));
  }

  private void verifyLocalizedContext() {
    if (localizedContext == null) {
    }
  }

  /**
   * Dialog offered after returning from a call whose log entry has no name; phoneNumber is the raw
   * number passed to add-contact, while formattedNumber only changes what is displayed.
   */
  private void showPhonePrompt(String phoneNumber) {
    androidx.appcompat.app.AlertDialog.Builder alertBuilder =
        new androidx.appcompat.app.AlertDialog.Builder(requireActivity(), R.style.MyDialogTheme);
    LayoutInflater inflater = getLayoutInflater();
    String[] languages = new String[] {sessionHelper.getAppLanguage()};
    View dialogView = inflater.inflate(R.layout.dialog_custom_border, null);
    alertBuilder.setView(dialogView);
    alertBuilder.setCancelable(true);
    String formattedNumber = phoneNumber;
    // Example: "+919876543210" is displayed as "+91 9876543210".
    if (phoneNumber.startsWith("+91")) {
      formattedNumber = phoneNumber.replace("+91", "+91 ");
    }
    TextView messageText = (TextView) dialogView.findViewById(R.id.tv_msg);
    messageText.setText(localizedContext.getString(R.string.unknown_caller_message, formattedNumber));
    androidx.appcompat.app.AlertDialog dialog = alertBuilder.create();
    dialogView.findViewById(R.id.btn_cancel).setOnClickListener(clickedView ->
        onDialogDismissClick(dialog, clickedView));
    dialogView.findViewById(R.id.btn_add).setOnClickListener(clickedView ->
        onAddContactClick(phoneNumber, dialog, clickedView));
    View chatButton = dialogView.findViewById(R.id.iv_open_chat);
    TextView titleText = (TextView) dialogView.findViewById(R.id.tv_title);
    final String numberForClick = formattedNumber;
    chatButton.setOnClickListener(clickedView ->
        fillPromptDetails(languages, titleText, dialogView, numberForClick, clickedView));
    // Any exception from show is ignored, and the setup below still runs.
    try {
      dialog.show();
    } catch (Exception ignored) {
    }
    // Any dismissal, whether by button or by cancel, clears the pending flag.
    dialog.setOnDismissListener(new android.content.DialogInterface.OnDismissListener() {
      @Override
      public void onDismiss(android.content.DialogInterface dialog) {
        promptState.put("exists", Boolean.TRUE);
      }
    });
    WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
    Window window = dialog.getWindow();
    layoutParams.copyFrom(window.getAttributes());
    // -1 and -2 are MATCH_PARENT and WRAP_CONTENT, so the dialog is full width and as tall as its
    // content.
    layoutParams.width = -1;
    layoutParams.height = -2;
    window.setAttributes(layoutParams);
  }

  /**
   * Explains why call-log access is needed; the message differs between the 1002 flow and other
   * codes, and permissionDenied decides whether the button opens settings or asks again.
   */
  private void showPermissionRationale(boolean permissionDenied, int requestCode) {
    androidx.appcompat.app.AlertDialog.Builder alertBuilder =
        new androidx.appcompat.app.AlertDialog.Builder(requireActivity(), R.style.MyDialogTheme);
    View dialogView = getLayoutInflater().inflate(R.layout.dialog_permission_popup, null);
    alertBuilder.setView(dialogView);
    alertBuilder.setCancelable(true);
    androidx.appcompat.app.AlertDialog dialog = alertBuilder.create();
    TextView messageText = (TextView) dialogView.findViewById(R.id.tv_permission_message);
    messageText.setText(localizedContext.getString(requestCode == 1002 ? R.string.call_logs_message : R.string.call_logs_error));
    dialogView.findViewById(R.id.btn_yes_give_permission).setOnClickListener(clickedView ->
        onGivePermissionClick(permissionDenied, requestCode, dialog, clickedView));
    dialogView.findViewById(R.id.btn_later).setOnClickListener(clickedView ->
        onLaterClick(dialog, requestCode, clickedView));
    dialog.setOnCancelListener(cancelledDialog ->
        onPermissionDialogCancel(cancelledDialog));
    try {
      dialog.show();
    } catch (Exception ignored) {
    }
    WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
    Window window = dialog.getWindow();
    layoutParams.copyFrom(window.getAttributes());
    layoutParams.width = -1;
    layoutParams.height = -2;
    window.setAttributes(layoutParams);
  }

  /**
   * Requests the next page of calls, from the start of the day seven days ago until now, offset by
   * the number of calls already held, and stores now as the last counter click time.
   */
  private void loadNextPage() {
    loading = true;
    // Hidden here; onViewCreated and onLaterClick are where it is shown.
    loadingView.setVisibility(View.GONE);
    Calendar calendar = Calendar.getInstance();
    long endTime = calendar.getTimeInMillis();
    calendar.set(11, 0);
    calendar.set(12, 0);
    calendar.set(13, 0);
    // Example: on a Wednesday afternoon the range starts at the start of the previous Wednesday.
    calendar.add(Calendar.DATE, -7);
    long startTime = calendar.getTimeInMillis();
    Logger.logFatal("Start Time : " + startTime + " CurrentTime : " + endTime);
    AppController.getAppPreferences().setLastCounterIconClickedTime(endTime);
    callLogViewModel.requestCallDetails(new Pair(startTime, endTime), callLogs.size());
  }

  /**
   * Binds the list, its paging scroll listener, the permission button and the swipe-out gesture;
   * the adapter starts empty and is filled by applyFilter.
   */
  private void initViews(View rootView) {
    loadingView = rootView.findViewById(R.id.loadingPanel);
    permissionButton = rootView.findViewById(R.id.btn_permission);
    callRecyclerView = rootView.findViewById(R.id.rv_calls);
    adapter = new CallLogAdapter(new ArrayList());
    LinearLayoutManager layoutManager = new LinearLayoutManager(requireActivity(), LinearLayoutManager.VERTICAL, false);
    callRecyclerView.setLayoutManager(layoutManager);
    callRecyclerView.setAdapter(adapter);
    callRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
      @Override
      public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
        super.onScrollStateChanged(recyclerView, newState);
        // Load the next page once the list rests at its bottom and no search is active
        if (!recyclerView.canScrollVertically(1) && newState == RecyclerView.SCROLL_STATE_IDLE) {
          Logger.logFatal("onScrollStateChanged : " + newState);
          if (!loading && TextUtils.isEmpty(searchQuery)) {
            loadNextPage();
          }
        }
      }
    });
    permissionButton.setOnClickListener(clickedView ->
        onPermissionButtonClick(clickedView));
    // Over-scrolling past the list closes the host activity with a slide-down animation, unless it
    // is detached or already finishing.
    callRecyclerView.setOnSwipeOutListener(new OverScrollRecyclerView.OnSwipeOutListener() {
      @Override
      public void onSwipeOut() {
        if (getActivity() != null && !getActivity().isFinishing()) {
          getActivity().finish();
          getActivity().overridePendingTransition(R.anim.slide_in_up, R.anim.slide_out_down);
        }
      }
    });
  }

  private void onListChanged() {
  }

  /**
   * Rebuilds the shown list from every stored call: a call must pass the search query first, then
   * the group test. Example: with CUSTOMERS, a call whose normalized number maps to a contact with
   * starred 1 stays, and one with no cached contact is dropped. Any group other than the three
   * named shows all matches.
   */
  private void applyFilter(com.i2e1.taltenia.data.ContactGroup filter) {
    filterType = filter;
    adapter.items.clear();
    for (CallItem call : callLogs) {
      if (!call.matchesFilter(searchQuery)) {
        continue;
      }
      if (filter == ContactGroup.CUSTOMERS) {
        String normalizedNumber = AppUtils.normalizePhoneNumber(call.getNumber());
        Contact contact = contactsByNumber.get(normalizedNumber);
        if (contact != null && contact.starred > 0) {
          adapter.items.add(call);
        }
      } else if (filter == ContactGroup.UNKNOWN_NUMBERS) {
        if (TextUtils.isEmpty(call.getName())) {
          adapter.items.add(call);
        }
      } else if (filter == ContactGroup.MISSED_CALL) {
        if (call.getCallType() == CallItem.CallType.MISSED) {
          adapter.items.add(call);
        }
      } else {
        adapter.items.add(call);
      }
    }
    onListChanged();
    adapter.notifyDataSetChanged();
  }

  private void onPermissionButtonClick(View clickedView) {
    checkAndRequestPermissions();
  }

  /**
   * For 1002, each requested permission is logged with 1 if it is now granted and 0 if not; only
   * READ_CALL_LOG decides whether paging starts.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    if (requestCode == 1002) {
      for (String permission : permissions) {
        permissionPrefs.logEventWithValue("RecentCalls", permission, "",
            PermissionChecker.hasPermission(getActivity(), permission) ? 1 : 0);
      }
      if (PermissionChecker.hasPermission(requireActivity(), "android.permission.READ_CALL_LOG")) {
        loadNextPage();
      } else {
        // After a refusal, a false rationale flag means the user chose not to be asked again, so
        // the dialog's button will open app settings.
        boolean permanentlyDenied = !ActivityCompat.shouldShowRequestPermissionRationale(requireActivity(),
            "android.permission.READ_CALL_LOG");
        showPermissionRationale(permanentlyDenied, 1002);
      }
    }
  }

  @Override
  public void onResume() {
    super.onResume();
    // onCreate always stores a Boolean here. Returning from a nameless call row leaves exists
    // FALSE, so the prompt opens for the stored number.
    boolean exists = (boolean) promptState.get("exists");
    Logger.log("fatalLife", "mobile number exists" + exists);
    if (!exists) {
      String phoneNumber = (String) promptState.get("phoneNumber");
      showPhonePrompt(phoneNumber);
    }
  }

  /**
   * Order matters here: lastSyncTime is read before the stored time is overwritten with now, so
   * loadTodayCalls and row coloring use the previous visit.
   */
  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    initViews(view);
    dialerViewModel.getStatusMessage().observe(getViewLifecycleOwner(), phoneObserver);
    dialerViewModel.getGroupRequest().observe(getViewLifecycleOwner(), searchObserver);
    callLogViewModel.getCallDetails().observe(getViewLifecycleOwner(), callLogObserver);
    callLogViewModel.getFreshCallCount().observe(getViewLifecycleOwner(), countObserver);
    contactViewModel.getUserData().observe(getViewLifecycleOwner(), contactObserver);
    LanguageSetting languageSetting = new LanguageSetting();
    languageSetting.languageCode = sessionHelper.getAppLanguage();
    localizedContext = LocaleHelper.applyLocale(requireActivity(), languageSetting);
    lastSyncTime = AppPreferences.getInstance(AppController.getInstance()).getLastCounterIconClickedTime();
    verifyLocalizedContext();
    loadTodayCalls();
    AppPreferences.getInstance(AppController.getInstance()).setLastCounterIconClickedTime(Calendar.getInstance().getTimeInMillis());
    // Posts a DialogStub event on the default EventBus for any subscribers.
    EventBus.getDefault().post(new DialogStub());
    // Stays visible until permissions are granted and loadNextPage hides it.
    loadingView.setVisibility(View.VISIBLE);
    checkAndRequestPermissions();
  }

  /**
   * Logs a give or cancel event for each permission under RecentCalls; a null array logs nothing.
   */
  public void savePermissionState(String[] permissions, boolean granted) {
    if (permissions != null) {
      for (String permission : permissions) {
        permissionPrefs.logGiveOrCancel("RecentCalls", permission, granted);
      }
    }
  }

  /**
   * Shows items, a filtered copy of callLogs, and reads contactsByNumber, lastSyncTime and
   * promptState from the enclosing fragment.
   */
  private class CallLogAdapter extends RecyclerView.Adapter<CallLogAdapter.CallLogViewHolder> {
    private int evenRowColor;
    private int oddRowColor;
    public ArrayList<CallItem> items;

    public CallLogAdapter(ArrayList<CallItem> callItems) {
      evenRowColor = 0;
      oddRowColor = 0;
      items = new ArrayList();
      // The first color marks calls since the last visit, and the second marks older calls.
      evenRowColor = Color.parseColor("#ffffff");
      oddRowColor = Color.parseColor("#e9e9e9");
      items.addAll(callItems);
    }

    /**
     * A call with an empty name arms the unknown-number prompt shown on return. The number is
     * saved in normalized form so that the result for code 1004 can refresh its contact.
     */
    private void onRowClick(CallItem call, View clickedView) {
      if (call.getName().isEmpty()) {
        promptState.put("exists", Boolean.FALSE);
        promptState.put("phoneNumber", call.getNumber());
      }
      selectedNumber = AppUtils.normalizePhoneNumber(call.getNumber());
      Logger.log("fatalLife", "number" + call.getNumber() + call.getName());
      ChatHeadData data = new ChatHeadData();
      data.settings = call;
      data.label = null;
      // The options are made not dismissible when the activity view model's query contains that
      // package name.
      data.dismissible = !dialerViewModel.getQuery().contains("com.whatsapp");
      data.chatHeadName = "RecentCalls";
      data.subtitle = "RecentCalls";
      Intent intent = new Intent(requireActivity(), ClientCommunicationActivity.class);
      intent.putExtra("EXTRA_MOBILE_NO", call.getNumber());
      intent.putExtra("EXTRA_SHARE_OPTIONS", data);
      intent.putExtra("EXTRA_ORIGIN", "RecentCalls");
      startActivityForResult(intent, 1004);
    }

    /**
     * Opens add-contact with 1003, so the returned contact is looked up and the row redraws.
     */
    private void onAvatarClick(CallItem call, View clickedView) {
      selectedNumber = AppUtils.normalizePhoneNumber(call.getNumber());
      Intent intent = new Intent(getActivity(), AddContactActivity.class);
      intent.putExtra("phone", call.getNumber());
      intent.putExtra("EXTRA_ORIGIN", "RecentCalls");
      startActivityForResult(intent, 1003);
    }

    @Override
    public int getItemCount() {
      return items.size();
    }

    @Override
    public void onBindViewHolder(CallLogViewHolder holder, int position) {
      CallItem call = items.get(position);
      // The cached contact fills in a name and an avatar when the call log has none.
      Contact contact = contactsByNumber.get(AppUtils.normalizePhoneNumber(call.getNumber()));

      // Name precedence: the call log name, then the cached contact's name, then the raw number.
      if (!TextUtils.isEmpty(call.getName())) {
        holder.nameView.setText(call.getName());
      } else if (contact != null && !TextUtils.isEmpty(contact.name)) {
        holder.nameView.setText(contact.name);
      } else {
        holder.nameView.setText(call.getNumber());
      }

      // Example: with the previous visit at 09:30, a 10:15 call gets the first color and an 08:00
      // call the second.
      int rowColor = call.getTime() >= lastSyncTime ? evenRowColor : oddRowColor;
      holder.rowView.setBackgroundColor(rowColor);

      holder.timeView.setText(call.formatTimeOfDay());
      holder.detailView.setText(call.getDateLabel());
      holder.typeIcon.setImageResource(call.getCallType().getIconResId());

      // Listeners are set on each bind so they capture the call now at this position, since
      // holders are reused.
      holder.rowView.setOnClickListener(clickedView ->
          onRowClick(call, clickedView));
      holder.avatarView.setOnClickListener(clickedView ->
          onAvatarClick(call, clickedView));
      holder.badgeView.setVisibility(View.GONE);

      // A custom picture is loaded from its file with a key of path plus modification time, so
      // Glide's cache is bypassed once the file changes. Otherwise a contact with a name gets its
      // icon resource, and every other row gets the default profile image.
      if (contact != null && contact.getAddressInfo().customPic > 0) {
        java.io.File photoFile = new java.io.File(contact.getPhotoUri().getPath());
        com.bumptech.glide.Glide.with(holder.avatarView.getContext())
            .load(photoFile)
            .signature(new com.bumptech.glide.signature.ObjectKey(photoFile.getPath() + photoFile.lastModified()))
            .placeholder(R.drawable.ic_user_profile_blue)
            .into(holder.avatarView);
      } else if (contact != null && (!TextUtils.isEmpty(contact.name) || !TextUtils.isEmpty(
          call.getName()))) {
        com.bumptech.glide.Glide.with(holder.avatarView.getContext())
            .load(contact.getIconRes())
            .into(holder.avatarView);
      } else {
        com.bumptech.glide.Glide.with(holder.avatarView.getContext())
            .load(R.drawable.ic_profile)
            .into(holder.avatarView);
      }

      Logger.logFatal("fatalContacts : " + call.getName());
      // The add button hides when the call log has a name, or when the cached contact has a name
      // and unread equals 1.
      boolean hasContact =
          !TextUtils.isEmpty(call.getName()) ||
              (contact != null && !TextUtils.isEmpty(contact.name) && contact.unread == 1);
      if (hasContact) {
        holder.addContactButton.hide();
      } else {
        holder.addContactButton.show();
      }
    }

    @Override
    public CallLogViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
      View itemView = LayoutInflater.from(parent.getContext())
          .inflate(R.layout.row_call_log, parent, false);
      return new CallLogViewHolder(itemView);
    }

    /**
     * Caches the row's views once; the selection checkbox and the actions area are always hidden
     * in this list.
     */
    protected class CallLogViewHolder extends RecyclerView.ViewHolder {
      private final View rowView;
      private final ImageView avatarView;
      private final TextView nameView;
      private final TextView timeView;
      private final TextView detailView;
      private final ImageView typeIcon;
      private final FloatingActionButton addContactButton;
      private final CheckBox selectCheckBox;
      private final View actionsView;
      private final View badgeView;

      public CallLogViewHolder(View itemView) {
        super(itemView);
        rowView = itemView.findViewById(R.id.ll_row_root);
        avatarView = itemView.findViewById(R.id.iv_call_icon);
        FrameLayout favIconLayout = itemView.findViewById(R.id.iv_fav_icon);
        nameView = itemView.findViewById(R.id.tv_name);
        timeView = itemView.findViewById(R.id.tv_call_time);
        detailView = itemView.findViewById(R.id.tv_call_number);
        typeIcon = itemView.findViewById(R.id.iv_call_type);
        addContactButton = itemView.findViewById(R.id.btn_add_contact);
        itemView.findViewById(R.id.btn_info);
        selectCheckBox = itemView.findViewById(R.id.cb_select);
        actionsView = itemView.findViewById(R.id.ll_call_actions);
        badgeView = itemView.findViewById(R.id.tv_count);

        selectCheckBox.setVisibility(View.GONE);
        actionsView.setVisibility(View.GONE);
      }
    }
  }
}
