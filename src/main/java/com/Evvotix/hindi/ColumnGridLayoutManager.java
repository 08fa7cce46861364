package com.Evvotix.hindi;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/*
 *  ColumnGridLayoutManager
 *
 * Extends GridLayoutManager Layout manager class to automatically calculate the number of columns depending
 * on the width of the grid view.
 *
 * The spanCount passed in is the number of columns that would fill the display width. Dividing the display width
 * by it gives the ideal column width, and the column count whose column width is closest to it is used.
 */
public class ColumnGridLayoutManager extends GridLayoutManager {

    protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<>(null);
    /**
     * This field has no initializer on purpose. The super constructor calls the overridden
     * setSpanCount, and an initializer would run afterwards and reset the value.
     */
    protected int spanCount;


    public ColumnGridLayoutManager(final Context context, final int spanCount) {
        super(context, spanCount);
    }

    /**
     * Used only once: it removes itself on the first layout pass and then applies the recalculated
     * count.
     */
    protected final class ColumnLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {

        private RecyclerView recyclerView;


        public ColumnLayoutListener(final RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @Override
        public final void onGlobalLayout() {

            // The JELLY_BEAN split is needed because removeOnGlobalLayoutListener does not exist
            // before that version.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }

            // Recalculate now that the grid has a width
            int newSpanCount = computeSpanCount(spanCount);
            GridLayoutManager layoutManager = (GridLayoutManager) recyclerView.getLayoutManager();
            layoutManager.setSpanCount(newSpanCount);
        }
    }


    /**
     * Returns the given count when no view is attached or the view has no width yet. In the
     * zero-width case, a listener is registered to try again after layout.
     */
    protected final int computeSpanCount(int defaultSpanCount) {

        RecyclerView recyclerView = recyclerViewRef.get();
        if (recyclerView == null) {
            return defaultSpanCount;
        }

        // Every call made while the width is 0 adds a new listener.
        if (recyclerView.getWidth() == 0) {
            // Wait until the grid has appeared
            recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new ColumnLayoutListener(recyclerView));
            return defaultSpanCount;
        }

        int newSpanCount = defaultSpanCount;
        Context context = recyclerView.getContext();
        if (DisplayUtils.canAutoSizeColumns(context)) {
            // Pick the column count, starting at the passed in one, whose column width is closest
            // to the ideal column width derived from the display width.
            int idealWidth = DisplayUtils.getDisplayWidth(context);
            int availWidth = recyclerView.getWidth();
            int spanDiff = Integer.MAX_VALUE;
            int lastDiff = Integer.MAX_VALUE;
            int idealSpanWidth = idealWidth / newSpanCount;
            // Try up to 9 column counts, starting at the passed in column count
            for (int c = 0; c < 9; c++) {
                int colWidth = availWidth / (defaultSpanCount + c);
                int newSpanDiff = Math.abs(colWidth - idealSpanWidth);
                if (newSpanDiff < spanDiff) {
                    spanDiff = newSpanDiff;
                    newSpanCount = defaultSpanCount + c;
                } else if (newSpanDiff > lastDiff) {
                    // The difference is growing again, so the best fit has been found
                    break;
                }
                lastDiff = newSpanDiff;
            }
        } else {
            // Just stick with passed in columns
        }
        return newSpanCount;
    }

    @Override
    public void onAttachedToWindow(final RecyclerView view) {
        super.onAttachedToWindow(view);
        recyclerViewRef = new WeakReference<>(view);
        // This keeps the count from the previous setSpanCount as the starting point. When the view
        // has not been measured yet, the listener corrects the count later.
        setSpanCount(computeSpanCount(spanCount));
    }

    @Override
    public void onDetachedFromWindow(final RecyclerView view, final RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        // The reference is dropped so that a detached view can be garbage collected.
        recyclerViewRef = new WeakReference<>(null);
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        // Recording the count here means any later recalculation starts from the latest count,
        // including counts set from the listener.
        this.spanCount = spanCount;
    }
}
