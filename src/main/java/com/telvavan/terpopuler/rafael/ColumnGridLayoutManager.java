/*
 * Changes a GridLayoutManager's span count in landscape so column widths stay close to the width
 * they would have in portrait. When attached to a window it computes a count from the
 * RecyclerView's width; if the view has no width yet, it registers a one-shot global layout
 * listener that computes the count again after layout. In portrait the count given to the
 * constructor is kept.
 */
package com.telvavan.terpopuler.rafael;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * An extension of GridLayoutManager that adapts spanCount according to preferred tile width.
 */

public class ColumnGridLayoutManager extends GridLayoutManager {

    /**
     * Mirrors the span count last passed to setSpanCount.
     */
    protected int spanCount;
    /**
     * Weak so the manager does not keep the view alive; cleared on detach, after which
     * computeSpanCount returns its argument unchanged.
     */
    protected WeakReference<RecyclerView> recyclerRef;
    /**
     * The count given to the constructor, which each computation starts from.
     */
    protected final int baseSpanCount;

    public ColumnGridLayoutManager(final Context context, final int spanCount) {
        super(context, spanCount);
        recyclerRef = new WeakReference<RecyclerView>(null);
        baseSpanCount = spanCount;
    }

    /**
     * Returns the span count whose column width comes closest to the portrait column width,
     * searching from the given count upward.
     */
    protected final int computeSpanCount(final int spanCount) {
        int optimalSpanCount = spanCount;

        final RecyclerView recycler = recyclerRef.get();
        if (null == recycler) {
            return optimalSpanCount;
        }

        final int width = recycler.getWidth();
        // Before first layout the width is 0, so the count is left as given and a listener
        // recomputes it after layout; each call made while the width is 0 adds another listener.
        if (0 == width) {
            // Set up listener for onGlobalLayout
            final SpanCountUpdater updater = new SpanCountUpdater(recycler);
            recycler.getViewTreeObserver().addOnGlobalLayoutListener(updater);
            return optimalSpanCount;
        }


        final Context context = recycler.getContext();
        if (ScreenUtils.isLandscape(context)) {

            final int availWidth = recycler.getWidth();
            // Example: a portrait width of 1080 and spanCount 3 give a preferred width of 360.
            final int preferredColumnWidth = ScreenUtils.getPortraitWidth(context) / spanCount;
            final int SPAN_COUNTS_TRIED = 9;

            int columnWidth, delta, bestDelta = Integer.MAX_VALUE, bestSpanCount = spanCount;
            int prevDelta = Integer.MAX_VALUE;

            // Try increasing span counts until the column width stops getting closer to the preferred one
            for (int i = 0; i < SPAN_COUNTS_TRIED; i++) {
                // Counts spanCount to spanCount + 8 are tried. With width 1920 and preferred 360,
                // span 3 gives 640 (delta 280), 4 gives 480 (120), 5 gives 384 (24), 6 gives 320
                // (40); 40 is worse than the previous 24, so 5 is returned. Equal deltas neither
                // win nor stop the search.
                int span = spanCount + i;
                columnWidth = availWidth / span;
                delta = Math.abs(columnWidth - preferredColumnWidth);
                if (delta < bestDelta) {
                    bestDelta = delta;
                    bestSpanCount = span;
                }
                else if (delta > prevDelta) {
                    return bestSpanCount;
                }
                prevDelta = delta;
            }

            // Reached only when all nine counts were tried without the delta getting worse.
            optimalSpanCount = bestSpanCount;
        }

        return optimalSpanCount;
    }

    // -------------------------------------------------------------------------
    // [Override] GridLayoutManager
    // -------------------------------------------------------------------------

    @Override
    public void onAttachedToWindow(RecyclerView recyclerView) {
        super.onAttachedToWindow(recyclerView);
        recyclerRef = new WeakReference<RecyclerView>(recyclerView);

        // Each computation starts from baseSpanCount, not the last result, so reattaching after a
        // rotation begins from the constructor's count.
        final int spanCount = computeSpanCount(baseSpanCount);
        setSpanCount(spanCount);
    }

    @Override
    public void onDetachedFromWindow(RecyclerView recyclerView, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(recyclerView, recycler);

        recyclerRef = new WeakReference<RecyclerView>(null);
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        this.spanCount = spanCount;
    }

    // -------------------------------------------------------------------------
    // OnGlobalLayoutListener
    // -------------------------------------------------------------------------

    protected final class SpanCountUpdater implements ViewTreeObserver.OnGlobalLayoutListener {
        private RecyclerView recyclerView;

        public SpanCountUpdater(final RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @Override
        public final void onGlobalLayout() {
            final RecyclerView recyclerView = this.recyclerView;
            // removeOnGlobalLayoutListener exists only from Jelly Bean on, so older versions use
            // the earlier method name. Removing the listener first makes it run once.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            }
            else {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }


            // The count goes to whatever GridLayoutManager the view holds when layout happens.
            GridLayoutManager layoutManager = (GridLayoutManager) (this.recyclerView.getLayoutManager());
            final int spanCount = computeSpanCount(baseSpanCount);
            layoutManager.setSpanCount(spanCount);
        }
    }
}
