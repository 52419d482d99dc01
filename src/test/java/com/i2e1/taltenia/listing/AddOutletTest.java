/*
 * Opens AddNewOutletActivity through the launcher's add-business action once the main screen has
 * loaded, then checks two outcomes against how many listings the server already holds. With one
 * listing, the address and details screens create a second. With two, the app shows
 * SubscriptionActivationActivity and, after its dialog is confirmed, SubscriptionActivity.
 * ListingFlow supplies the location fix and the form steps, while TestSession runs the creation
 * service and passes activity results back by hand.
 */
package com.i2e1.taltenia.listing;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.Application.ActivityLifecycleCallbacks;
import android.content.Intent;
import android.os.Bundle;

import com.i2e1.taltenia.R;
import com.i2e1.taltenia.activities.AddNewOutletActivity;
import com.i2e1.taltenia.activities.LocationSelectorActivityNew2;
import com.i2e1.taltenia.activities.SubscriptionActivationActivity;
import com.i2e1.taltenia.activities.SubscriptionActivity;
import com.i2e1.taltenia.services.LinqCreationService;
import com.i2e1.taltenia.start.AppRunner;
import com.i2e1.taltenia.start.AppTestRunner;
import com.i2e1.taltenia.support.TestSession;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

/** J6: another outlet within the plan's listing allowance; beyond it the subscription gate. */
@RunWith(AppTestRunner.class)
public class AddOutletTest {

    /** The launcher's "add business" shortcut, once the main screen has loaded the listings. */
    private static AppRunner openAddOutlet() {
        AppRunner runner = new AppRunner();
        TestSession.launchToMain(runner);
        // The intent carries both the action and an explicit class, so it resolves straight to
        // AddNewOutletActivity while that activity can still read the action.
        runner.start(new Intent("com.i2e1.taltenia.addBusiness").setClass(AppRunner.app(), AddNewOutletActivity.class));
        runner.settle(1500);
        return runner;
    }

    @Test
    public void secondOutletWithinTheFreePlanIsCreated() {
        TestSession.signIn("9850000001");
        TestSession.createListing("Verma Kirana");
        ListingFlow.deviceIsAt(19.0650, 72.8340);
        AppRunner runner = openAddOutlet();
        assertEquals(LocationSelectorActivityNew2.class, runner.top().getClass());

        ListingFlow.type(runner, R.id.etShopAddress, "4 Linking Road");
        ListingFlow.confirmAddressAndDetails(runner, "Verma Kirana Bandra", "Anil Verma");
        // Runs the LinqCreationService the form started; until then polls the server until this
        // number holds two listing ids.
        TestSession.runStartedService(LinqCreationService.class);
        TestSession.until(() -> TestSession.server().listingIds("9850000001").size() == 2);
    }

    @Test
    public void outletBeyondThePlanLeadsToTheSubscriptionGate() {
        TestSession.signIn("9850000002");
        TestSession.createListing("Verma Kirana");
        TestSession.createListing("Verma Kirana Two");
        List<Activity> opened = new ArrayList<>();
        // Records every created activity, so the outlet activity can be found later even though
        // the gate is on top by then.
        AppRunner.app().registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            public void onActivityCreated(Activity a, Bundle b) { opened.add(a); }
            public void onActivityStarted(Activity a) { }
            public void onActivityResumed(Activity a) { }
            public void onActivityPaused(Activity a) { }
            public void onActivityStopped(Activity a) { }
            public void onActivitySaveInstanceState(Activity a, Bundle b) { }
            public void onActivityDestroyed(Activity a) { }
        });
        AppRunner runner = openAddOutlet();
        // get() throws if no AddNewOutletActivity was created, which fails the test before the
        // gate checks.
        Activity outlet = opened.stream().filter(a -> a instanceof AddNewOutletActivity).findFirst().get();

        Activity gate = runner.top();
        assertEquals(SubscriptionActivationActivity.class, gate.getClass());
        // button1 is the positive button of the most recent dialog.
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
        runner.settle(300);
        // The gate's result is handed to the outlet activity by hand; after it the app must show
        // SubscriptionActivity with type subscription_linq.
        TestSession.deliverResult(outlet, gate);
        runner.settle(1000);

        assertEquals(SubscriptionActivity.class, runner.top().getClass());
        assertEquals("subscription_linq", runner.top().getIntent().getStringExtra("type"));
        // Still two listings, so reaching the gate created nothing on the server.
        assertEquals(2, TestSession.server().listingIds("9850000002").size());
    }
}
