package com.i2e1.taltenia.utilities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;

import com.i2e1.taltenia.activities.LinqSharingActivity;
import com.i2e1.taltenia.activities.PerformanceReportsActivity;
import com.i2e1.taltenia.start.AppRunner;
import com.i2e1.taltenia.start.AppTestRunner;
import com.i2e1.taltenia.support.TestSession;
import com.taltenia.application.AppController;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;

import java.util.List;
import java.util.stream.Collectors;

import app.database.LocalDataStore;

/** J56 and J57: launcher shortcuts of a merchant; the background worker sends stored events and the served config is kept. */
@RunWith(AppTestRunner.class)
public class ShortcutsAndSyncTest {

    @Test
    public void merchantShortcutsOpenTheirScreens() {
        AppRunner runner = PushAndLinksTest.launched("9000005601");
        List<ShortcutInfo> shortcuts = AppRunner.app().getSystemService(ShortcutManager.class).getDynamicShortcuts();
        assertEquals(List.of("performanceAnalytics", "scanQrCode", "shareLinq"),
                shortcuts.stream().map(ShortcutInfo::getId).sorted().collect(Collectors.toList()));

        runner.start(shortcuts.stream().filter(s -> s.getId().equals("performanceAnalytics")).findFirst().get().getIntent());
        assertEquals(PerformanceReportsActivity.class, runner.top().getClass());
        TestSession.installWhatsApp();
        runner.start(shortcuts.stream().filter(s -> s.getId().equals("shareLinq")).findFirst().get().getIntent());
        assertEquals(LinqSharingActivity.class, runner.top().getClass());

        // A PIN_SHORTCUT notification asks the launcher to pin the named shortcut.
        runner.start(new android.content.Intent(AppRunner.app(), com.i2e1.taltenia.activities.GhostActivity.class)
                .putExtra("type", "32").putExtra("section", "scanQrCode"));
        assertEquals(List.of("scanQrCode"), AppRunner.app().getSystemService(ShortcutManager.class).getPinnedShortcuts()
                .stream().map(ShortcutInfo::getId).collect(Collectors.toList()));
    }

    @Test
    public void workerSendsStoredEventsAndTheServedConfigIsKept() throws Exception {
        AppRunner runner = PushAndLinksTest.launched("9000005701");
        JSONObject served = new JSONObject(TestSession.call(l -> AppController.getApiClient()
                .getConfig(new api.request.GetConfigRequest(), l))).getJSONObject("data");
        assertEquals(served.toString(), AppController.getBrandPrefs().getConfigDetails().toString());
        int stored = LocalDataStore.getInstance(AppRunner.app()).getEventsJson(AppRunner.app()).length();
        assertTrue(stored > 0);

        assertEquals(androidx.work.ListenableWorker.Result.success(), TestSession.runEnqueued("com_i2e1_linq_events"));
        assertEquals(0, LocalDataStore.getInstance(AppRunner.app()).getEventsJson(AppRunner.app()).length());
        assertEquals(stored, new JSONObject(TestSession.server().userJson("9000005701")).getJSONArray("events").length());
    }
}
