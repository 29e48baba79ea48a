/*
 * Robolectric tests run MainActivity through its real lifecycle and check several behaviours:
 * breathing counts loaded from and saved through DAOHelper, seek bars that drive the count labels
 * and progress-bar maxima, a timer that steps through each stage once a second for every round,
 * and the Rate and Share menu actions. Helpers start activities, click views found by their text,
 * and read the whole run display as one string such as "1/1 0/0 0/0 r1". Timer checks sleep in
 * real time and then idle the main looper, so those tests take several seconds. Saved counts carry
 * over to a fresh activity within a test.
 */
package com.norsalix.respiro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * The same application context that the activities use, so DAOHelper reads and writes the
     * settings they see.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void startWithoutSettingsShowsTitleMenuAndWritesOnes() {
        MainActivity activity = start();

        assertEquals("Respiro", activity.getSupportActionBar().getTitle());
        Menu menu = menu(activity);
        assertEquals("Rate", menu.findItem(R.id.rate).getTitle());
        assertEquals("Share", menu.findItem(R.id.share).getTitle());
        // With nothing saved, starting writes a count of 1 for every key.
        assertEquals(counts(1, 1, 1, 1), DAOHelper.loadSettings(context));
        assertCounts(activity, 1, 1, 1, 1);
    }

    @Test
    public void startRestoresSavedCountsAndTakesOneForAMissingKey() {
        HashMap<Integer, Integer> saved = counts(4, 7, 8, 1);
        // With the repeat key missing, the activity falls back to 1 for it, while the other counts
        // keep their saved values.
        saved.remove(DAOHelper.CONTENT_COUNT_REPEAT);
        DAOHelper.saveSettings(saved, context);

        assertCounts(start(), 4, 7, 8, 1);
    }

    @Test
    public void seekBarsSetLabelMaximumAndSavedCountAndStopARun() throws Exception {
        MainActivity activity = start();
        click(activity, "Start");
        // One tick into a run with all counts at 1 fills inhale and shows round 1.
        assertEquals("1/1 0/0 0/0 r1", awaitTick(activity));

        ((SeekBar) activity.findViewById(R.id.inhalecount)).setProgress(3);
        // Read at once, with no wait: moving any seek bar during a run clears every stage to 0/0
        // and the round to 0.
        assertEquals("0/0 0/0 0/0 r0", run(activity));
        assertNoTickFollows(activity);

        ((SeekBar) activity.findViewById(R.id.holdcount)).setProgress(4);
        ((SeekBar) activity.findViewById(R.id.exhalecount)).setProgress(5);
        ((SeekBar) activity.findViewById(R.id.repeatcount)).setProgress(2);
        // A seek bar's progress is the count itself, so progress 3 gives a label of "3" and an
        // inhale bar maximum of 3.
        assertCounts(activity, 3, 4, 5, 2);
        assertEquals(counts(3, 4, 5, 2), DAOHelper.loadSettings(context));

        // A new activity reads back the counts the seek bars saved.
        assertCounts(start(), 3, 4, 5, 2);
    }

    @Test
    public void startCountsEachStageOnceASecondForEveryRound() throws Exception {
        // Three one-second stages over two rounds, which makes eight distinct displays.
        DAOHelper.saveSettings(counts(1, 1, 1, 2), context);
        MainActivity activity = start();
        long begun = System.nanoTime();
        click(activity, "Start");
        List<String> seen = new ArrayList<>();
        // This is read right after the click, before any tick, and already shows round 1 with
        // empty stages.
        seen.add(run(activity));
        while (seen.size() < 8) {
            seen.add(awaitTick(activity));
        }

        assertEquals(Arrays.asList(
                "0/0 0/0 0/0 r1", "1/1 0/0 0/0 r1", "1/1 1/1 0/0 r1", "1/1 1/1 1/1 r1",
                "0/0 0/0 0/0 r2", "1/1 0/0 0/0 r2", "1/1 1/1 0/0 r2", "1/1 1/1 1/1 r2"), seen);
        // Eight displays need seven ticks after the click, about 7 s at one per second; the 6.5 s
        // bound checks that ticks are not faster.
        assertTrue(System.nanoTime() - begun > 6_500_000_000L);
        // After the last stage of the last round the timer posts nothing further.
        assertNoTickFollows(activity);
    }

    @Test
    public void stopOrLeavingTheScreenEndsTheTimer() throws Exception {
        MainActivity activity = start();
        click(activity, "Start");
        assertEquals("1/1 0/0 0/0 r1", awaitTick(activity));

        click(activity, "Stop");
        assertEquals("0/0 0/0 0/0 r0", run(activity));
        assertNoTickFollows(activity);

        // Kept as a controller so that the lifecycle can be driven past resume.
        ActivityController<MainActivity> left = Robolectric.buildActivity(MainActivity.class).setup();
        click(left.get(), "Start");
        awaitTick(left.get());
        // Leaving the screen through pause, stop and destroy must end the timer just as Stop does.
        left.pause().stop().destroy();
        assertNoTickFollows(left.get());
    }

    @Test
    public void rateOpensTheStoreLinkOrElseTheWebListing() {
        MainActivity activity = start();
        // The result is true only when the activity handles the item.
        assertTrue(menu(activity).performIdentifierAction(R.id.rate, 0));
        // Robolectric accepts any started intent by default, so the market link is tried first and
        // used.
        assertEquals("market://details?id=com.norsalix.respiro",
                shadowOf(activity).getNextStartedActivity().getDataString());

        // From here, intents with no resolving activity cannot be started, so the market link
        // fails and the activity falls back to the web listing, which is registered as resolvable
        // on the next line.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        Intent web = new Intent(Intent.ACTION_VIEW,
                Uri.parse("http://play.google.com/store/apps/details?id=com.norsalix.respiro"));
        shadowOf(context.getPackageManager()).addResolveInfoForIntent(web, new ResolveInfo());
        assertTrue(menu(activity).performIdentifierAction(R.id.rate, 0));
        assertEquals(web.getDataString(), shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void shareOffersTheShareTextAsPlainText() {
        MainActivity activity = start();
        assertTrue(menu(activity).performIdentifierAction(R.id.share, 0));

        // The share action starts a chooser that wraps the actual send intent in EXTRA_INTENT.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        assertEquals(activity.getString(R.string.msgShareText), send.getStringExtra(Intent.EXTRA_TEXT));
    }

    private static MainActivity start() {
        // setup() runs create, start, resume and visible, so the views, the menu and the loaded
        // counts are all in place.
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /**
     * This has the same key/value shape as DAOHelper.loadSettings, so the two can be compared with
     * assertEquals.
     */
    private static HashMap<Integer, Integer> counts(int inhale, int hold, int exhale, int repeat) {
        HashMap<Integer, Integer> counts = new HashMap<>();
        counts.put(DAOHelper.CONTENT_COUNT_INHALE, inhale);
        counts.put(DAOHelper.CONTENT_COUNT_HOLD, hold);
        counts.put(DAOHelper.CONTENT_COUNT_EXHALE, exhale);
        counts.put(DAOHelper.CONTENT_COUNT_REPEAT, repeat);
        return counts;
    }

    /** Each count on its label and seek bar, and as the maximum of its stage's progress bar. */
    private static void assertCounts(MainActivity activity, int inhale, int hold, int exhale, int repeat) {
        // Each row holds a count, then the ids of its label, seek bar and progress bar; repeat has
        // no progress bar, so it uses 0.
        int[][] views = {
                {inhale, R.id.inhalecountvalue, R.id.inhalecount, R.id.inhaleProgressBar},
                {hold, R.id.holdcountvalue, R.id.holdcount, R.id.holdProgressBar},
                {exhale, R.id.exhalecountvalue, R.id.exhalecount, R.id.exhaleProgressBar},
                {repeat, R.id.repeatcountvalue, R.id.repeatcount, 0}};
        for (int[] row : views) {
            assertEquals(String.valueOf(row[0]), text(activity, row[1]));
            assertEquals(row[0], ((SeekBar) activity.findViewById(row[2])).getProgress());
            if (row[3] != 0) {
                assertEquals(row[0], ((ProgressBar) activity.findViewById(row[3])).getMax());
            }
        }
    }

    /** The options menu in the action bar, as the user opens it. */
    private static Menu menu(MainActivity activity) {
        // Runs queued main-looper work before the toolbar's menu is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // The support action bar is the appcompat Toolbar with this id.
        return ((Toolbar) activity.findViewById(android.support.v7.appcompat.R.id.action_bar)).getMenu();
    }

    private static void click(MainActivity activity, String label) {
        ArrayList<View> found = new ArrayList<>();
        // FIND_VIEWS_WITH_TEXT matches text that contains the label, ignoring case, so the first
        // match is clicked.
        activity.getWindow().getDecorView().findViewsWithText(found, label, View.FIND_VIEWS_WITH_TEXT);
        // An absent label throws here, and a view without a click listener fails the assertion.
        assertTrue(found.get(0).performClick());
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits for the timer's next tick that changes the run display, and returns the display. */
    private static String awaitTick(MainActivity activity) throws InterruptedException {
        // Polls every 20 ms for up to 3 s; each poll lets real time pass, then runs whatever the
        // timer has posted to the main looper.
        String before = run(activity);
        long deadline = System.nanoTime() + 3_000_000_000L;
        while (System.nanoTime() < deadline) {
            Thread.sleep(20);
            idle();
            String now = run(activity);
            if (!now.equals(before)) {
                return now;
            }
        }
        // Three seconds with no change means the timer is not running.
        fail("no tick after " + before);
        // Never reached, because fail throws; it is here only to satisfy the compiler.
        return before;
    }

    /** The timer has ended: a tick's wait later the run display is unchanged. */
    private static void assertNoTickFollows(MainActivity activity) throws InterruptedException {
        String before = run(activity);
        // 1.5 s is longer than the one-second tick, so a live timer would have changed the
        // display.
        Thread.sleep(1500);
        idle();
        assertEquals(before, run(activity));
    }

    /** Each stage's number/bar progress, then the round: "1/1 0/0 0/0 r1". */
    private static String run(MainActivity activity) {
        // Each stage shows its label text, then its bar's progress; for example, after the first
        // tick the inhale stage shows text "1" and progress 1.
        return text(activity, R.id.inhaleProgressText) + "/" + progress(activity, R.id.inhaleProgressBar) + " "
                + text(activity, R.id.holdProgressText) + "/" + progress(activity, R.id.holdProgressBar) + " "
                + text(activity, R.id.exhaleProgressText) + "/" + progress(activity, R.id.exhaleProgressBar)
                + " r" + text(activity, R.id.repeatProgressText);
    }

    private static String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static int progress(MainActivity activity, int id) {
        return ((ProgressBar) activity.findViewById(id)).getProgress();
    }
}
