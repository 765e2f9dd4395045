/*
 * Grid layout manager that adapts its column count to the RecyclerView's width. When attached, it
 * computes a span count from the configured one. If the view has no width yet, a one-shot global
 * layout listener repeats the computation after layout. setSpanCount keeps the configured count in
 * the spanCount field, while computed counts go through super.setSpanCount so they never replace
 * it.
 */
package com.bririvia.gharib;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager {
    /**
     * Weak, so the manager does not keep a detached view alive; it is cleared on detach, after
     * which computeSpanCount returns its argument.
     */
    protected WeakReference<RecyclerView> recyclerViewRef;
    protected int spanCount;

    protected final int computeSpanCount(int defaultSpanCount) {
        final RecyclerView rv;
        if ((rv = recyclerViewRef.get()) == null) {
            return defaultSpanCount;
        }

        // A width of 0 means the view is not laid out yet, so the default is used now and the
        // listener recomputes after layout.
        if (rv.getWidth() == 0) {
            final ViewTreeObserver vto = rv.getViewTreeObserver();
            vto.addOnGlobalLayoutListener(new SpanCountLayoutListener(rv));
            return defaultSpanCount;
        }

        final Context c = rv.getContext();
        if (DisplayHelper.useAdaptiveColumns(c)) {
            // pick the span count whose column width comes closest to the base column width
            final int rvwidth = rv.getWidth();
            final int targetColWidth = DisplayHelper.getBaseWidth(c) / defaultSpanCount;
            int spancount = defaultSpanCount;
            int spandist = Integer.MAX_VALUE;
            int prevspandist = spandist;
            // Tries defaultSpanCount through defaultSpanCount + 8, stopping once the distance
            // starts growing; ties keep the smaller count. Example: a default of 2 and a base
            // width of 720 give a target of 360; a 1080 wide view gives distance 180 at 2 and 0 at
            // 3, then 90 at 4 ends the loop, so 3 columns.
            for (int i=0; i < 9; ++i) {
                final int s = defaultSpanCount + i;
                int colwidth = rvwidth / s;
                int dist = Math.abs(colwidth - targetColWidth);
                if (dist < spandist) {
                    spandist = dist;
                    spancount = s;
                } else if (dist > prevspandist) {
                    break;
                }
                prevspandist = dist;
            }
            defaultSpanCount = spancount;
        }

        return defaultSpanCount;
    }

    public ColumnGridLayoutManager(final Context context, final int spans) {
        super(context, spans);
        recyclerViewRef = new WeakReference<RecyclerView>(null);
    }

    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);
        recyclerViewRef = new WeakReference<RecyclerView>(view);
        super.setSpanCount(computeSpanCount(spanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        recyclerViewRef = new WeakReference<RecyclerView>(null);
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        // The configured count, which every recomputation starts from. Computed counts are set
        // through super.setSpanCount, so they do not replace it.
        this.spanCount = spanCount;
    }

    protected final class SpanCountLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
        private RecyclerView recyclerView;

        public SpanCountLayoutListener(final RecyclerView rv) {
            recyclerView = rv;
        }

        @Override
        public final void onGlobalLayout() {
            // The listener removes itself first, so it computes only once; the older method name
            // is needed below Jelly Bean.
            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
            ColumnGridLayoutManager.super.setSpanCount(computeSpanCount(spanCount));
        }
    }
}
