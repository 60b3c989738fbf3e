/*
 * Drags the main screen's snapping list with synthetic touch events and checks where it comes to
 * rest, which item is highlighted, what mode it posts on the Otto bus and what it saves on pause.
 * Each test launches the main screen with a flash and the permission. It then registers the test
 * itself on the bus, so its subscriber records the mode code of the last ToggleRequestEvent2. A
 * drag feeds the list ten moves over half a second and idles the main looper so the snap settles
 * before the checks.
 */
package com.zenlerel;

import static com.zenlerel.StartApp.giveDevice;
import static com.zenlerel.StartApp.launch;
import static com.zenlerel.StartApp.runStartedServices;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.squareup.otto.Subscribe;
import com.zenlerel.bus.BusProvider;
import com.zenlerel.bus.ToggleRequestEvent2;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class SnappingRecyclerViewTest {
    private Activity main;
    private SnappingRecyclerView list;
    /**
     * Stays -1 until a ToggleRequestEvent2 arrives, so a missing event can be told apart from mode
     * 0.
     */
    private int sentMode = -1;

    @After
    public void after() {
        // Takes this test off the shared bus before StartApp closes the activities and the
        // service.
        BusProvider.getBus().unregister(this);
        StartApp.close();
    }

    @Subscribe
    public void onToggleRequestEvent2(ToggleRequestEvent2 event) {
        sentMode = event.getModeCode();
    }

    private void launchMain() {
        giveDevice(true, true);
        main = launch();
        runStartedServices(main);
        list = main.findViewById(R.id.snaprec);
        // Registered after the launch, so only events posted after it, such as those from the
        // test's own gestures, are recorded.
        BusProvider.getBus().register(this);
    }

    /**
     * A finger moving dx to the left over half a second, lifted when {@code lift}.
     */
    private void drag(int dx, boolean lift) {
        long t = SystemClock.uptimeMillis();
        float x = list.getWidth() / 2f, y = list.getHeight() / 2f;
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // Each of the ten moves goes a tenth of dx, 50 ms apart: dx 200 moves 20 px a step.
        for (int i = 1; i <= 10; i++)
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50 * i, MotionEvent.ACTION_MOVE, x - dx * i / 10f, y, 0));
        if (lift)
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + 550, MotionEvent.ACTION_UP, x - dx, y, 0));
        // Two seconds of idling let the snap finish; without a lift the finger is still down when
        // the checks run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    private View item(int position) {
        // Null if that position is not laid out.
        return list.getLayoutManager().findViewByPosition(position);
    }

    private void assertHighlighted(int position, boolean highlighted) {
        View item = item(position);
        // A highlighted item has green_highlight text and a rectangle2 background; any other item
        // has text_lght and rectangle1.
        assertEquals(main.getResources().getColor(highlighted ? R.color.green_highlight : R.color.text_lght),
                ((TextView) item.findViewById(R.id.item_tview)).getCurrentTextColor());
        assertEquals(highlighted ? R.drawable.rectangle2 : R.drawable.rectangle1,
                shadowOf(item.findViewById(R.id.circle_view).getBackground()).getCreatedFromResId());
    }

    @Test
    public void aListComingToRestSelectsTheItemInTheMiddle() {
        launchMain();
        // Position 2817 ("0") starts 100 px to the left; a drag past the middle brings 2818 ("1").
        drag(200, true);
        assertEquals(0, item(2818).getLeft());
        assertEquals("1", ((TextView) item(2818).findViewById(R.id.item_tview)).getText());
        assertHighlighted(2818, true);
        // The posted mode is the snapped position modulo 11: 2818 % 11 = 2.
        assertEquals(2818 % 11, sentMode);

        drag(100, false);
        // Dragging again without lifting removes the highlight, and pausing then saves the
        // selected position 2818 as svd_pos.
        assertHighlighted(2818, false);
        StartApp.controller(main).pause();
        assertEquals(2818, PreferenceManager.getDefaultSharedPreferences(main).getInt("svd_pos", 0));
    }

    @Test
    public void aShortDragSnapsBackToTheItemItStartedFrom() {
        launchMain();
        // 50 px to the right leaves 2817 nearest the middle, so the list snaps back to it; its
        // mode is 2817 % 11 = 1.
        drag(-50, true);
        assertEquals(0, item(2817).getLeft());
        assertHighlighted(2817, true);
        assertEquals(1, sentMode);

        // An empty list shows no item.
        list.setAdapter(new SampleAdapter(new ArrayList<String>()));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, list.getChildCount());
    }

    @Test
    public void scalingShrinksTheChildrenByTheirDistanceFromTheMiddle() {
        launchMain();
        list.enableViewScaling(true);
        list.scrollBy(20, 0);
        // On a 320 px screen, 2817 now spans -120 to 200, 120 px off the middle; 2818, 200 px off.
        assertEquals(0.8125f, item(2817).getScaleX(), 0.01f);
        // Both values fit a scale of 1 − distance / 640: 1 − 120/640 = 0.8125 and 1 − 200/640 =
        // 0.6875.
        assertEquals(0.6875f, item(2818).getScaleY(), 0.01f);
        list.enableViewScaling(false);
        // Turning scaling off puts the children back to full size.
        assertEquals(1f, item(2818).getScaleX(), 0f);
    }
}
