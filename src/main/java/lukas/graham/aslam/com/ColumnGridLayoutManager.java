/*
 * Grid layout manager that, once attached to a RecyclerView, may raise its span count on large
 * screens so each column's width stays near the screen width divided by the base count. If the
 * view has no width yet, the calculation is deferred to a global layout listener that runs once
 * and removes itself. The spanCount field mirrors the last value passed to setSpanCount and is the
 * base for each recalculation, so a recalculation may start from an earlier result.
 */
package lukas.graham.aslam.com;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager
{
    protected int spanCount;
    protected WeakReference<RecyclerView> recyclerRef;
    
    public ColumnGridLayoutManager(final Context context, final int spanCount) {
        super(context, spanCount);
        this.recyclerRef = new WeakReference<RecyclerView>(null);
    }
    
    /**
     * baseCount must be positive because it divides the screen width and is the first candidate.
     * Example: view width 1500, screen width 1000, base 2 gives a target of 500; candidate 2 gives
     * 750 (diff 250), 3 gives 500 (diff 0, best), 4 gives 375 (diff 125, larger than the previous
     * 0), so 3 is returned.
     */
    protected final int calculateSpanCount(final int baseCount) {
        final RecyclerView recyclerView = this.recyclerRef.get();
        if (recyclerView == null) {
            return baseCount;
        }
        if (recyclerView.getWidth() == 0) {
            // The base count is used for now, and the listener reruns this calculation once layout
            // has given the view a width.
            recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new SpanCountListener(recyclerView));
            return baseCount;
        }
        final Context context = recyclerView.getContext();
        if (!DisplayUtils.isLargeScreen(context)) {
            return baseCount;
        }
        final int width = recyclerView.getWidth();
        final int targetColumnWidth = DisplayUtils.getScreenWidth(context) / baseCount;
        int bestDiff = Integer.MAX_VALUE;
        int best = baseCount;
        int previousDiff = Integer.MAX_VALUE;
        // Try up to nine span counts from the base upwards and keep the one whose
        // column width is closest to the target; stop once the difference grows again.
        for (int offset = 0; offset < 9; ++offset) {
            final int candidate = baseCount + offset;
            final int diff = Math.abs(width / candidate - targetColumnWidth);
            if (diff < bestDiff) {
                best = candidate;
                bestDiff = diff;
            }
            else if (diff > previousDiff) {
                return best;
            }
            previousDiff = diff;
        }
        return best;
    }
    
    @Override
    public void onAttachedToWindow(final RecyclerView recyclerView) {
        super.onAttachedToWindow(recyclerView);
        this.recyclerRef = new WeakReference<RecyclerView>(recyclerView);
        this.setSpanCount(this.calculateSpanCount(this.spanCount));
    }
    
    @Override
    public void onDetachedFromWindow(final RecyclerView recyclerView, final RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(recyclerView, recycler);
        // Clearing the reference makes calculateSpanCount return the base count until the manager
        // is attached again.
        this.recyclerRef = new WeakReference<RecyclerView>(null);
    }
    
    @Override
    public void setSpanCount(final int spanCount) {
        super.setSpanCount(spanCount);
        this.spanCount = spanCount;
    }
    
    protected final class SpanCountListener implements ViewTreeObserver.OnGlobalLayoutListener
    {
        private RecyclerView recyclerView;
        
        public SpanCountListener(final RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }
        
        @Override
        public final void onGlobalLayout() {
            final RecyclerView recyclerView = this.recyclerView;
            // removeOnGlobalLayoutListener only exists from API 16 (JELLY_BEAN), so older devices
            // use the deprecated name.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            }
            else {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
            ((GridLayoutManager)this.recyclerView.getLayoutManager()).setSpanCount(ColumnGridLayoutManager.this.calculateSpanCount(ColumnGridLayoutManager.this.spanCount));
        }
    }
}
