package com.i2e1.taltenia.greetings;

import static com.i2e1.taltenia.grow.GrowBoardTest.openBoard;
import static com.i2e1.taltenia.grow.GrowBoardTest.settleUntil;
import static com.i2e1.taltenia.grow.GrowBoardTest.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import androidx.fragment.app.Fragment;

import com.i2e1.taltenia.R;
import com.i2e1.taltenia.activities.FestivalCarouselCardActivity;
import com.i2e1.taltenia.activities.OccasionAndFestivalActivity;
import com.i2e1.taltenia.activities.ShareGreetingsTranslucentActivity;
import com.i2e1.taltenia.activities.UrlShareOneToManyActivity;
import com.i2e1.taltenia.model.MediaPost;
import com.i2e1.taltenia.start.AppRunner;
import com.i2e1.taltenia.start.AppTestRunner;
import com.i2e1.taltenia.support.TestSession;
import com.taltenia.fragments.OccasionShareFragment;
import com.taltenia.fragments.OnboardingShareSheet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** Occasion greetings: the board's greetings card lists the occasions the stand-in serves; one is shared. */
@RunWith(AppTestRunner.class)
public class OccasionGreetingTest {

    @Test
    public void occasionGreetingFromBoardIsShared() {
        TestSession.installWhatsApp();
        org.robolectric.Shadows.shadowOf(AppRunner.app()).grantPermissions(android.Manifest.permission.READ_EXTERNAL_STORAGE, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        TestSession.signIn("9000003001");
        TestSession.createListing("Asha Stores", "Lajpat Nagar");
        AppRunner runner = new AppRunner();
        openBoard(runner);
        assertTrue(tap(runner.top().getWindow().getDecorView(), "See all"));
        settleUntil(runner, () -> runner.top() instanceof OccasionAndFestivalActivity);
        assertTrue(runner.texts().containsAll(java.util.List.of("Thank you", "Congratulations", "Birthday", "Anniversary")));

        assertTrue(tap(runner.top().getWindow().getDecorView(), "Birthday"));
        settleUntil(runner, () -> runner.top() instanceof FestivalCarouselCardActivity && runner.texts().contains("Asha Stores"));
        runner.top().findViewById(com.i2e1.taltenia.R.id.share_icon).performClick();
        settleUntil(runner, () -> runner.top() instanceof UrlShareOneToManyActivity);
        MediaPost post = runner.top().getIntent().getParcelableExtra("EXTRA_SHARE_ITEM");
        assertTrue(post.description, post.description.startsWith("Happy birthday from Asha Stores."));
        assertEquals(MediaPost.PostType.GREETING, post.type);

        // WhatsApp groups get the greeting with the listing's name and its link, in sentences
        assertTrue(tap(runner.top().getWindow().getDecorView(), "Groups"));
        runner.settle(1000);
        String text = runner.outside().stream().filter(i -> "com.whatsapp".equals(i.getPackage()))
                .map(i -> i.getStringExtra(android.content.Intent.EXTRA_TEXT)).reduce((a, b) -> b).orElse("");
        String link = TestSession.server().baseUrl().replaceFirst("^https?://", "") + "/9000003001";
        assertTrue(text, text.contains("Asha Stores") && text.contains(link));
        // the WhatsApp Status text is a sentence of its own, not the resource's name read back
        int sent = runner.outside().size();
        assertTrue(tap(runner.top().getWindow().getDecorView(), "Status"));
        runner.settle(500);
        if (org.robolectric.shadows.ShadowDialog.getLatestDialog() != null) org.robolectric.shadows.ShadowDialog.getLatestDialog().dismiss();
        runner.settle(1000);
        String status = runner.outside().subList(sent, runner.outside().size()).stream().filter(i -> "com.whatsapp".equals(i.getPackage()))
                .map(i -> i.getStringExtra(android.content.Intent.EXTRA_TEXT)).reduce((x, y) -> y).orElse("");
        assertTrue(status, status != null && status.matches("[A-Z][^:]*( [a-z]+){4,}[^:]*[.!?]"));
    }

    /** The occasion sheets from a notification come back, with what they share, when the screen is recreated (rotation). */
    @Test
    public void occasionSheetsComeBackAfterARotation() {
        TestSession.installWhatsApp();
        TestSession.signIn("9000003002");
        TestSession.createListing("Asha Stores");
        ActivityController<ShareGreetingsTranslucentActivity> screen = Robolectric.buildActivity(ShareGreetingsTranslucentActivity.class,
                new Intent(AppRunner.app(), ShareGreetingsTranslucentActivity.class).putExtra("EXTRA_SHOW_MORE", false)).setup();
        shadowOf(Looper.getMainLooper()).idle();
        screen.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        Fragment occasions = screen.get().getSupportFragmentManager().findFragmentByTag("share_sheet");
        assertTrue(occasions instanceof OccasionShareFragment);

        occasions.getView().findViewById(R.id.thankyou_stack).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        screen.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(screen.get().getSupportFragmentManager().getFragments().stream().anyMatch(f -> f instanceof OnboardingShareSheet));
    }
}
