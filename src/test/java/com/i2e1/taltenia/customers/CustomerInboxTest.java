/*
 * Publishes messages to the signed-in user's chat topic on a local MQTT broker, as the listing's
 * web page would, and follows them through the app's screens. Three messages go out: one that is
 * not JSON, then an enquiry and an order from the same customer. The inbox must skip the bad one
 * and group the other two. The test then checks the unread count, the search and the conversation,
 * whose first item opens the enquiry's URL in a web view.
 */
package com.i2e1.taltenia.customers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.i2e1.taltenia.R;
import com.i2e1.taltenia.activities.ClientCommunicationActivity;
import com.i2e1.taltenia.activities.CustomerSearchActivity;
import com.i2e1.taltenia.activities.MainActivityWithTabs;
import com.i2e1.taltenia.activities.NotificationWebViewActivity;
import com.i2e1.taltenia.start.AppRunner;
import com.i2e1.taltenia.start.AppTestRunner;
import com.i2e1.taltenia.start.MqttBroker;
import com.i2e1.taltenia.support.TestSession;
import com.taltenia.application.AppController;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * J38: what the listing's web page publishes to the user's MQTT topic (Debian's mosquitto here)
 * is stored and shown in the customer inbox (tab 0) and in the customer's conversation.
 */
@RunWith(AppTestRunner.class)
public class CustomerInboxTest {

    /**
     * Customer object embedded in both messages; the shared mobile puts both messages in one
     * conversation.
     */
    private static final String CUSTOMER = "{\"mobile\":\"9811122233\",\"name\":\"Ravi Kumar\"}";

    @Test
    public void enquiryAndOrderFromTheWebPageReachTheInboxAndTheConversation() throws Exception {
        int port = MqttBroker.shared();
        TestSession.signIn("9000000381");
        TestSession.createListing("Asha Stores");
        AppRunner runner = new AppRunner();
        runner.launch();
        runner.settle(2000);
        assertEquals(MainActivityWithTabs.class, runner.top().getClass());

        MqttClient web = new MqttClient("tcp://127.0.0.1:" + port, "listing-page", new MemoryPersistence());
        web.connect();
        String topic = "chats/" + AppController.getAppPreferences().getUserId();
        // A payload that isn't JSON; later checks expect exactly two items, so it must be dropped
        // without blocking the two that follow.
        web.publish(topic, new MqttMessage("not a message".getBytes()));
        // The enquiry is an hour older than the order, which fixes their order in the
        // conversation.
        web.publish(topic, new MqttMessage(("{\"type\":\"enquiry\",\"origin\":\"web\",\"time\":\"2024-05-01T10:00:00.000Z\","
                + "\"user\":" + CUSTOMER + ",\"payload\":{\"url\":\"" + TestSession.server().baseUrl() + "/enquiry/1\"}}").getBytes()));
        web.publish(topic, new MqttMessage(("{\"type\":\"order\",\"origin\":\"web\",\"time\":\"2024-05-01T11:00:00.000Z\","
                + "\"user\":" + CUSTOMER + ",\"payload\":{\"url\":\"" + TestSession.server().baseUrl() + "/order/1\"}}").getBytes()));
        web.disconnect();
        // Delivery is asynchronous, so the test polls until the customer's name appears.
        TestSession.until(() -> {
            runner.settle(200);
            return runner.texts().contains("Ravi Kumar");
        });
        // 2 is the unread count: the enquiry and the order, with nothing from the malformed
        // message.
        assertTrue(runner.texts().contains("2")); // unread

        // search finds the customer
        runner.top().findViewById(R.id.iv_search).performClick();
        runner.settle(500);
        Activity search = runner.top();
        assertEquals(CustomerSearchActivity.class, search.getClass());
        ((EditText) search.findViewById(R.id.search_edit_text)).setText("Ravi");
        // The search runs after the text changes, so the test waits before reading the results.
        runner.settle(1000);
        assertTrue(runner.texts().contains("Ravi Kumar"));
        // Finishing the search screen returns to the inbox.
        search.finish();
        runner.settle(300);

        // the customer's conversation holds both, oldest first; the enquiry opens its page
        TestSession.row(runner.top().findViewById(R.id.recycler_view), 1).findViewById(R.id.item_task_row).performClick();
        runner.settle(2000);
        assertEquals(ClientCommunicationActivity.class, runner.top().getClass());
        assertTrue(runner.texts().contains("Ravi Kumar"));
        RecyclerView items = runner.top().findViewById(R.id.items);
        // Two items, the enquiry and the order; the malformed message added none.
        assertEquals(2, items.getAdapter().getItemCount());
        // Row 0 is the older message, the enquiry.
        View enquiry = TestSession.row(items, 0);
        assertTrue(((android.widget.TextView) enquiry.findViewById(R.id.title)).getText().toString().contains("enquiry"));
        enquiry.findViewById(R.id.actionView).performClick();
        runner.settle(500);
        assertEquals(NotificationWebViewActivity.class, runner.top().getClass());
        // The web view screen gets the enquiry's payload URL as its url extra.
        assertEquals(TestSession.server().baseUrl() + "/enquiry/1", runner.top().getIntent().getStringExtra("url"));
    }
}
