/*
 * Checks settings rows from the user's side: profile edits saved to the test server, the Hindi
 * language choice, logout and account deletion. openSetting is also used by other test classes. It
 * walks from the launcher to the Manage screen, opens Settings and clicks the row whose subtree
 * shows the given title, settling after each click. Each test signs in its own number and creates
 * a listing before starting a runner. The assertions cover both the server's stored user and the
 * app's local preferences and database.
 */
package com.i2e1.taltenia.utilities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import com.i2e1.taltenia.R;
import com.i2e1.taltenia.activities.AppSettingsActivity;
import com.i2e1.taltenia.activities.EditProfileActivityNew;
import com.i2e1.taltenia.activities.MainActivityWithTabs;
import com.i2e1.taltenia.activities.SettingsActivity;
import com.i2e1.taltenia.activities.OnBoardingActivityNew;
import com.i2e1.taltenia.start.AppRunner;
import com.i2e1.taltenia.start.AppTestRunner;
import com.i2e1.taltenia.support.TestSession;
import com.taltenia.application.AppController;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowDialog;

import app.database.LocalDataStore;

/** J54: profile edits reach the stand-in; language, logout and account deletion act as settings promise. */
@RunWith(AppTestRunner.class)
public class ProfileSettingsTest {

    /** From the launcher: main screen, Manage, Settings; then the settings row with this title. */
    static void openSetting(AppRunner runner, String row) {
        // launchToManage returns the Manage screen, and its settings_card opens SettingsActivity,
        // which the next assertion confirms before any row is searched.
        TestSession.launchToManage(runner).findViewById(R.id.settings_card).performClick();
        runner.settle(1000);
        assertEquals(SettingsActivity.class, runner.top().getClass());
        ViewGroup rows = runner.top().findViewById(R.id.items_container);
        // Rows are matched by any text anywhere in their subtree, not by id, and the first row
        // whose texts contain the exact title wins. A changed title string therefore breaks the
        // lookup.
        for (int i = 0; i < rows.getChildCount(); i++) {
            java.util.List<String> texts = new java.util.ArrayList<>();
            collect(rows.getChildAt(i), texts);
            if (texts.contains(row)) {
                rows.getChildAt(i).performClick();
                runner.settle(1000);
                return;
            }
        }
        // This is reached only when no row shows the exact title, so the failure names the missing
        // row instead of surfacing later as a wrong or null view.
        throw new AssertionError("no row " + row);
    }

    /**
     * The walk is depth-first: a TextView's text is added, and a ViewGroup's children are visited
     * in order. EditText and Button extend TextView, so their texts are collected too, and views
     * of other kinds add nothing.
     */
    static void collect(View v, java.util.List<String> out) {
        if (v instanceof android.widget.TextView) out.add(((android.widget.TextView) v).getText().toString());
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), out);
    }

    @Test
    public void editedProfileReachesTheStandIn() throws Exception {
        TestSession.signIn("9000005401");
        TestSession.createListing("Asha Stores");
        AppRunner runner = new AppRunner();
        openSetting(runner, "Profile");
        assertEquals(EditProfileActivityNew.class, runner.top().getClass());
        ((EditText) runner.top().findViewById(R.id.nameInput)).setText("Asha Verma");
        ((EditText) runner.top().findViewById(R.id.emailInput)).setText("asha@example.com");
        // After saving, the server's JSON for this number must hold the new name and email, and
        // the app must be back on SettingsActivity.
        runner.top().findViewById(R.id.saveButton).performClick();
        runner.settle(1000);

        JSONObject held = new JSONObject(TestSession.server().userJson("9000005401"));
        assertEquals("Asha Verma", held.getString("name"));
        assertEquals("asha@example.com", held.getString("email"));
        assertEquals(SettingsActivity.class, runner.top().getClass());
    }

    @Test
    public void hindiChoiceRestartsWithHindiTexts() {
        TestSession.signIn("9000005402");
        TestSession.createListing("Asha Stores");
        AppRunner runner = new AppRunner();
        openSetting(runner, "Language");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        runner.settle(3000);

        assertEquals(MainActivityWithTabs.class, runner.top().getClass());
        assertEquals("hi", AppController.getAppPreferences().getSelectedLanguage());
        // With the (?s) flag the dot also matches newlines, so any shown text that holds one
        // character in the Devanagari block U+0900 to U+097F passes.
        assertTrue(runner.texts().toString(), runner.texts().stream().anyMatch(t -> t.matches("(?s).*[\\u0900-\\u097F].*")));
    }

    @Test
    public void logoutClearsTheSessionAndReturnsToTheStart() {
        TestSession.signIn("9000005403");
        TestSession.createListing("Asha Stores");
        AppRunner runner = new AppRunner();
        openSetting(runner, "App settings");
        assertEquals(AppSettingsActivity.class, runner.top().getClass());
        ViewGroup rows = runner.top().findViewById(R.id.view_group);
        // The first row of view_group is logout, and the dialog's positive button confirms it.
        rows.getChildAt(0).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        runner.settle(2000);

        assertFalse(AppController.getAppPreferences().isPhoneVerified());
        // A count of zero shared markers shows that logout emptied that local table as well as the
        // phone-verified flag.
        assertEquals(0, LocalDataStore.getInstance(AppRunner.app()).getMarkerCount("select count(*) from t_shared_marker"));
        // The move to onboarding can come later, so each poll settles 100 ms before checking the
        // top activity.
        TestSession.until(() -> { runner.settle(100); return runner.top() instanceof OnBoardingActivityNew; });
    }

    @Test
    public void deletedAccountIsGoneAtTheStandIn() {
        TestSession.signIn("9000005404");
        TestSession.createListing("Asha Stores");
        AppRunner runner = new AppRunner();
        openSetting(runner, "App settings");
        ViewGroup rows = runner.top().findViewById(R.id.view_group);
        // The second row opens the delete dialog, which is confirmed through its own
        // delete_account_btn rather than a standard dialog button.
        rows.getChildAt(1).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.delete_account_btn).performClick();
        runner.settle(2000);

        // Deletion is checked at the server, where no user JSON and no listing ids remain, and
        // locally, where phone verification is cleared.
        assertNull(TestSession.server().userJson("9000005404"));
        assertTrue(TestSession.server().listingIds("9000005404").isEmpty());
        assertFalse(AppController.getAppPreferences().isPhoneVerified());
        TestSession.until(() -> { runner.settle(100); return runner.top() instanceof OnBoardingActivityNew; });
    }
}
