/*
 * Launches the app from its launcher intent and checks the first screen: SplashActivityNew on top,
 * its first attached fragment a SplashFragment, and the text "Begin" shown. No sign-in happens
 * first, so this is the state of a new install.
 */
package com.i2e1.taltenia.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.i2e1.taltenia.activities.SplashActivityNew;
import com.taltenia.fragments.SplashFragment;

import org.junit.Test;
import org.junit.runner.RunWith;

/** The app launched from its launcher intent shows the splash screen. */
@RunWith(AppTestRunner.class)
public class StartTest {

    @Test
    public void launcherIntentShowsTheSplashScreen() {
        AppRunner runner = new AppRunner();
        runner.launch();

        assertEquals(SplashActivityNew.class, runner.top().getClass());
        // Only the first fragment in the support fragment manager is checked; an empty list would
        // throw here.
        Fragment shown = ((FragmentActivity) runner.top()).getSupportFragmentManager().getFragments().get(0);
        assertTrue(shown instanceof SplashFragment);
        assertTrue(runner.texts().contains("Begin"));
    }
}
