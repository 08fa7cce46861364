/*
 * Checks that ColumnGridLayoutManager takes its column count from the width of the RecyclerView it
 * is attached to. Each grid is hosted in the content root of a Robolectric activity. The tests
 * read getSpanCount right after attaching and, where the grid has no width yet, again after the
 * main looper runs.
 */
package com.Evvotix.hindi;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ColumnGridLayoutManagerTest {

    private Activity activity;
    private ViewGroup root;
    private int displayWidth;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        root = new FrameLayout(activity);
        activity.setContentView(root);
        // Both width tests scale from this value, so the first test pins it to make the expected
        // counts exact.
        displayWidth = DisplayUtils.getDisplayWidth(activity);
    }

    /** A grid of two columns at the display's width, attached after it was laid out this wide. */
    private ColumnGridLayoutManager attachLaidOut(int width) {
        RecyclerView grid = new RecyclerView(activity);
        // Laying the grid out before the manager is set gives it a width at attach time, which
        // lets the test read the span count without idling the looper.
        grid.layout(0, 0, width, 100);
        ColumnGridLayoutManager layoutManager = new ColumnGridLayoutManager(activity, 2);
        grid.setLayoutManager(layoutManager);
        root.addView(grid);
        return layoutManager;
    }

    @Test
    public void theColumnCountFollowsTheGridsWidth() {
        assertEquals(320, displayWidth);
        // At 320 pixels, two and a half display widths is 800 pixels; that grid gets five columns,
        // while a grid one display wide keeps the two it was built with.
        assertEquals(5, attachLaidOut(displayWidth * 5 / 2).getSpanCount());
        assertEquals(2, attachLaidOut(displayWidth).getSpanCount());
    }

    @Test
    public void aGridWithNoWidthIsCorrectedAfterLayout() {
        RecyclerView grid = new RecyclerView(activity);
        ColumnGridLayoutManager layoutManager = new ColumnGridLayoutManager(activity, 2);
        grid.setLayoutManager(layoutManager);
        // The 800-pixel width exists only in the layout params here, so right after attaching, the
        // count is still the constructor's two.
        root.addView(grid, new FrameLayout.LayoutParams(displayWidth * 5 / 2, 100));
        assertEquals(2, layoutManager.getSpanCount());

        // Running the queued main-looper work performs the layout, after which the count follows
        // the 800-pixel width.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(5, layoutManager.getSpanCount());
    }

    @Test
    public void withNoViewTheGivenCountStays() {
        ColumnGridLayoutManager layoutManager = new ColumnGridLayoutManager(activity, 3);
        // With no attached view, computeSpanCount returns its argument and the stored count is
        // unchanged.
        assertEquals(3, layoutManager.computeSpanCount(3));
        assertEquals(3, layoutManager.getSpanCount());
    }
}
