/*
 * Keeps one shared MQTT client for chat and stores chat messages in the local database, publishing
 * changes through LiveData. Incoming messages flow from the MQTT callback to a two-thread
 * executor, which saves those on the user's own topic and then acknowledges every message by hand.
 * Messages the app sends are saved on the app thread pool through the same database calls. After
 * each successful save, the chat, sync and presence timestamps are bumped so observers know to
 * reload. connect() must run before anything arrives; after a successful connect, the topic is
 * subscribed at most once every four hours.
 */
package com.i2e1.taltenia.repository;

import android.content.Context;
import android.util.Pair;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.taltenia.application.AppController;
import com.i2e1.taltenia.message.ChatRow;
import com.i2e1.taltenia.message.Contact;
import com.i2e1.taltenia.message.MessageItem;
import com.i2e1.taltenia.message.MessageType;
import com.i2e1.taltenia.share.AppUtils;
import com.i2e1.taltenia.share.Logger;
import com.i2e1.taltenia.share.SharedPrefsManager;
import com.i2e1.taltenia.share.UrlHelper;

import app.database.LocalDataStore;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.eclipse.paho.android.service.MqttAndroidClient;
import org.eclipse.paho.android.service.ParcelableMqttMessage;
import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttAsyncClient;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttCallbackExtended;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.json.JSONException;
import org.json.JSONObject;

public class ChatRepository {

    /**
     * The topic prefix. The full topic is built from the current user id each time it is used, so
     * a later change of user id changes the topic that is subscribed or matched.
     */
    private final static String chatTopic = "chats/";

    /**
     * Reads the user id on every call, so this is "chats/" followed by whatever id is stored at
     * the moment of the call.
     */
    private static String currentChatTopic() {
        return chatTopic + AppController.getAppPreferences().getUserId();
    }

    /**
     * Volatile so the unlocked first check in getInstance sees a fully built instance written by
     * another thread.
     */
    private static volatile ChatRepository instance;
    /**
     * Registered on the client in the constructor, so it receives callbacks from the first connect
     * onward.
     */
    private MqttCallbackExtended mqttCallback = new MqttCallbackExtended() {
        @Override
        public void connectionLost(Throwable cause) {
            // Only logs; reconnecting is left to the automatic-reconnect option set in
            // buildConnectOptions.
            Logger.logFatal("Mqtt:connectionLost -> " + (cause != null ? cause.getMessage() : "none"));
        }

        @Override
        public void messageArrived(String s, MqttMessage message) throws Exception {
            Logger.logFatal("Mqtt:Message received on topic -> " + s + " message -> " + message);
            // Other message classes are neither handled nor acknowledged here; Parcelable ones are
            // moved off the callback thread onto the executor.
            if (message instanceof ParcelableMqttMessage) {
                executor.submit(() -> handleMessage(message, s));
            }
        }

        private void handleMessage(final MqttMessage message, String topic) {
            final ParcelableMqttMessage deliveryToken = (ParcelableMqttMessage) message;
            Logger.logFatal("Mqtt:Message id -> " + deliveryToken.getMessageId());
            // Messages on any other topic skip storage but still reach the acknowledge below.
            if (currentChatTopic().equals(topic)) {
                handleIncomingMessage(deliveryToken);
            }

            // The client runs in manual-ack mode, so every message is acknowledged here
            mqttClient.acknowledgeMessage(deliveryToken.getMessageId());
        }

        @Override
        public void deliveryComplete(IMqttDeliveryToken token) {

        }

        @Override
        public void connectComplete(boolean b, String s) {

        }

    };

    /**
     * Starts at construction time; touchChatTime moves it forward after each stored chat message.
     */
    private MutableLiveData<Long> chatUpdateTime = new MutableLiveData<>(System.currentTimeMillis());
    /**
     * Holds (result, action), for example ("Success", "Connect") or ("Failure", "Disconnect").
     */
    private MutableLiveData<Pair<String, String>> connectionStatus = new MutableLiveData<>();
    private MutableLiveData<Long> syncTime = new MutableLiveData<>(System.currentTimeMillis());
    /**
     * Holds (watched mobile number, last activity time); it stays null until setPresence is called
     * and is reset to null by clear.
     */
    private MutableLiveData<Pair<String, Long>> presence = new MutableLiveData<>();


    /**
     * Two threads, so two arriving messages can be saved at the same time and their save order
     * need not match arrival order.
     */
    private ExecutorService executor = Executors.newFixedThreadPool(2);

    private MqttAndroidClient mqttClient;


    private ChatRepository() {
        // MANUAL_ACK means the client waits for acknowledgeMessage before it treats a delivery as
        // handled; the client id comes from preferences.
        mqttClient = new MqttAndroidClient(AppController.getInstance(),
                UrlHelper.getMqttBrokerUri("ssl://mqtt.service.example:8883"),
                AppController.getAppPreferences().getClientId(), MqttAndroidClient.Ack.MANUAL_ACK);

        mqttClient.setCallback(mqttCallback);
    }

    // Subscribes to the chat topic at most once every four hours
    private void subscribeIfDue(IMqttAsyncClient client) {
        // The last subscribe time is kept per topic, so a different user id starts with no stored
        // time and subscribes at once.
        final SharedPrefsManager sharedPrefs = AppController.getAppConfig();
        final String topicKeys = "topic_" + currentChatTopic();
        long subscribedAt = sharedPrefs.getLong("DEFAULT_STORE", topicKeys, 0L);
        long now = System.currentTimeMillis();

        // The window is 4 × 60 × 60 × 1000 = 14,400,000 ms; abs() also treats a clock moved back
        // by four hours or more as due, and a stored 0 (never subscribed, or cleared) is always
        // due.
        if (Math.abs(subscribedAt - now) >= 4 * 60 * 60 * 1000) {
            if (client instanceof MqttAndroidClient) {
                subscribeTopic((MqttAndroidClient) client, currentChatTopic());
            } else {
                subscribeTopic(mqttClient, currentChatTopic());
            }
            // Stored as soon as subscribe is requested, not when it succeeds, so a failed
            // subscribe is not retried for four hours.
            sharedPrefs.putLong("DEFAULT_STORE", topicKeys, now);
        }
    }

    private void subscribeTopic(MqttAndroidClient mqttClient, final String topic) {
        try {
            // QoS 2 asks the broker for exactly-once delivery on this topic.
            mqttClient.subscribe(topic, 2, null, new IMqttActionListener() {
                @Override
                public void onSuccess(IMqttToken asyncActionToken) {
                    Logger.logFatal("Mqtt:Success Subscribe Topic " + topic);
                }

                @Override
                public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
                    final String errorMessage = exception != null ? exception.getMessage() : "none";
                    Logger.logFatal("Mqtt:Failure Subscribe Topic " + topic + " -> " + errorMessage);
                }
            });
        } catch (MqttException e) {
            // A synchronous subscribe error is only printed; the caller still records the
            // subscribe time.
            e.printStackTrace();
        }
    }

    private void touchChatTime() {
        Long lChatUpdateTime = chatUpdateTime.getValue();
        Long lCurrentTime = System.currentTimeMillis();

        // postValue is asynchronous, so getValue shows the last value delivered, not one still
        // queued; the check keeps the stored time from moving backward.
        if (lChatUpdateTime == null || lChatUpdateTime < lCurrentTime)
            chatUpdateTime.postValue(lCurrentTime);
    }

    private void touchSyncTime() {
        Long lLastTimeMilis = syncTime.getValue();
        Long lCurrentTime = System.currentTimeMillis();

        if (lLastTimeMilis == null || lLastTimeMilis < lCurrentTime)
            syncTime.postValue(lCurrentTime);
    }

    /**
     * Bumps presence only while a number is watched and the message's number contains it, e.g.
     * watched "98765" matches "+9198765"; the time is replaced only when the stored one is older.
     */
    private void touchPresence(String mobileNumber) {
        Pair<String, Long> presencePair = presence.getValue();
        Long lCurrentTime = System.currentTimeMillis();

        if (presencePair != null && (mobileNumber.contains(presencePair.first)) && presencePair.second < lCurrentTime)
            presence.postValue(new Pair<>(presencePair.first, lCurrentTime));
    }

    /**
     * Double-checked locking: the fast path skips the lock once the instance exists, and the
     * second check stops two threads from each building a client.
     */
    public static ChatRepository getInstance() {
        if (instance != null)
            return instance;

        synchronized (ChatRepository.class) {
            if (instance == null)
                instance = new ChatRepository();
            return instance;
        }
    }

    private MqttConnectOptions buildConnectOptions() {
        final MqttConnectOptions options = new MqttConnectOptions();
        // Version 4 is MQTT 3.1.1 in Paho.
        options.setMqttVersion(4);
        options.setAutomaticReconnect(true);
        // A persistent session lets the broker keep the subscription and queued QoS 2 messages
        // between connects, which is why resubscribing every four hours is enough.
        options.setCleanSession(false);
        options.setUserName(AppController.getAppPreferences().getUserName());
        // The password is the auth token the preferences return for this server URL.
        options.setPassword(AppController.getAppPreferences().getAuthToken(UrlHelper.onServer("https://www.service.example/publish")).toCharArray());

        return options;
    }

    /**
     * Runs on the app thread pool; both the message row and the user row must get ids above 0 to
     * count as saved.
     */
    private void insertMessage(Contact contact, JSONObject messageObject, int type, MutableLiveData<Boolean> saveSuccess) {
        final long msgId = LocalDataStore.getInstance(AppController.getInstance()).saveMessage(contact.mobile, messageObject, type, contact.timestamp);
        final boolean insertSuccess = msgId > 0;
        final long userId = LocalDataStore.getInstance(AppController.getInstance()).saveUserAndGetId(contact);
        final boolean userSaveSuccess = userId > 0;

        // Posted before the timestamps are bumped, and posted as false when either save fails.
        saveSuccess.postValue(insertSuccess && userSaveSuccess);

        if (insertSuccess && userSaveSuccess) {
            touchChatTime();
            touchPresence(contact.mobile);
            touchSyncTime();
        }
    }

    private void handleIncomingMessage(ParcelableMqttMessage message) {
        try {
            // The payload is read as JSON with a "user" object and an ISO "time"; invalid JSON is
            // printed and dropped, and the message is still acknowledged by the caller.
            final JSONObject root = new JSONObject(new String(message.getPayload()));
            final JSONObject userObj = root.optJSONObject("user");
            final long msgTime = AppUtils.parseIsoDateTimeMillis(root.optString("time", ""));

            // The contact gets timestamp 0 here; the message itself is stored as type 2 with the
            // parsed message time.
            final Contact contact = new Contact(userObj, 0L);
            final long msgId = LocalDataStore.getInstance(AppController.getInstance()).saveMessage(contact.mobile, root, 2, msgTime);
            final boolean insertSuccess = msgId > 0;
            final long userId = LocalDataStore.getInstance(AppController.getInstance()).saveUserAndGetId(contact);
            final boolean userSaveSuccess = userId > 0;

            // Unlike sent messages, received ones do not bump the sync time.
            if (insertSuccess && userSaveSuccess) {
                touchChatTime();
                touchPresence(contact.mobile);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    // region - Public Methods

    public MutableLiveData<Boolean> saveUser(Contact contact) {
        MutableLiveData<Boolean> saveSuccess = new MutableLiveData<>();
        // Posts true when the user row gets an id above 0; the LiveData holds no value until then.
        AppController.getThreadPool().submit(() -> saveSuccess.postValue(LocalDataStore.getInstance(AppController.getInstance()).saveUserAndGetId(contact) > 0));
        return saveSuccess;
    }

    public MutableLiveData<Boolean> saveMessage(Contact contact, JSONObject messageObject, int type) {
        MutableLiveData<Boolean> saveSuccess = new MutableLiveData<>();
        AppController.getThreadPool().submit(() -> insertMessage(contact, messageObject, type, saveSuccess));
        return saveSuccess;
    }

    /**
     * Asynchronous; connection status is set from the callbacks, and a synchronous MqttException
     * is only printed, with no status change.
     */
    public void connect() {
        try {
            mqttClient.connect(buildConnectOptions()).setActionCallback(new IMqttActionListener() {
                @Override
                public void onSuccess(IMqttToken asyncActionToken) {
                    connectionStatus.setValue(new Pair<>("Success", "Connect"));
                    Logger.logFatal("Mqtt:Success Connect");
                    // Uses the client from the token when it is an Android client, otherwise the
                    // field's client.
                    subscribeIfDue(asyncActionToken.getClient());
                }

                @Override
                public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
                    final String errorMessage = exception != null ? exception.getMessage() : "none";
                    connectionStatus.setValue(new Pair<>("Failure", "Connect"));
                    Logger.logFatal("Mqtt:Failure Connect -> " + errorMessage);

                }
            });
        } catch (MqttException e) {
            e.printStackTrace();
        }
    }

    public void disconnect() {
        // With no live connection nothing is attempted and no status is published.
        if (mqttClient != null && mqttClient.isConnected()) {
            try {
                mqttClient.disconnect().setActionCallback(new IMqttActionListener() {
                    @Override
                    public void onSuccess(IMqttToken asyncActionToken) {
                        connectionStatus.setValue(new Pair<>("Success", "Disconnect"));
                        Logger.logFatal("Mqtt:Success Disconnect");
                    }

                    @Override
                    public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
                        final String errorMessage = exception != null ? exception.getMessage() : "none";
                        connectionStatus.setValue(new Pair<>("Failure", "Disconnect"));
                        Logger.logFatal("Mqtt:Failure Disconnect -> " + errorMessage);
                    }
                });
            } catch (MqttException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Drops the signed-out user's chat state: the topic's subscribe time, so the next connect
     * subscribes at once, and the watched presence.
     */
    public void clear(Context context) {
        AppController.getAppConfig().putLong("DEFAULT_STORE", "topic_" + currentChatTopic(), 0L);
        presence.postValue(null);
    }

    public MutableLiveData<Contact> findUser(final String mobileNumber) {
        MutableLiveData<Contact> contactV = new MutableLiveData<>();

        AppController.getThreadPool().submit(() -> contactV.postValue(LocalDataStore.getInstance(AppController.getInstance()).getUser(mobileNumber)));

        return contactV;
    }

    public MutableLiveData<Pair<String, String>> getConnectionStatus() {
        return connectionStatus;
    }

    public MutableLiveData<Long> getChatUpdateTime() {
        return chatUpdateTime;
    }

    /**
     * Each call returns a new LiveData that gets one value when the database read finishes on the
     * thread pool.
     */
    public LiveData<ArrayList<MessageItem>> getMessages(String contactNumber) {
        MutableLiveData<ArrayList<MessageItem>> messagesLD = new MutableLiveData<>();

        AppController.getThreadPool().submit(() -> {
            ArrayList<MessageItem> messages = LocalDataStore.getInstance(AppController.getInstance()).getMessages(contactNumber);
            messagesLD.postValue(messages);
        });

        return messagesLD;
    }

    public MutableLiveData<Long> getSyncTime() {
        return syncTime;
    }

    public MutableLiveData<Pair<String, Long>> getPresence() {
        return presence;
    }

    /**
     * Like getMessages: a fresh LiveData filled once from a background read of the conversations
     * for this type.
     */
    public LiveData<ArrayList<ChatRow>> getItems(MessageType messageType) {
        MutableLiveData<ArrayList<ChatRow>> itemsLD = new MutableLiveData<>();

        AppController.getThreadPool().submit(() -> {
            ArrayList<ChatRow> messages = LocalDataStore.getInstance(AppController.getInstance()).getConversations(messageType);
            itemsLD.postValue(messages);
        });

        return itemsLD;
    }

    /**
     * Uses setValue, so it must be called on the main thread; touchPresence then tracks this
     * number.
     */
    public void setPresence(String mobile) {
        presence.setValue(new Pair<>(mobile, System.currentTimeMillis()));
    }

    // endregion

}
