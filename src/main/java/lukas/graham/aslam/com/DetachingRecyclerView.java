/*
 * A RecyclerView whose only added behavior runs when it is detached from its window; the three
 * constructors pass straight through to RecyclerView, so the view can be built in code or inflated
 * from layout XML with attributes and a style.
 */
package lukas.graham.aslam.com;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

public class DetachingRecyclerView extends RecyclerView {
    public DetachingRecyclerView(Context context) {
        super(context);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // drop the adapter and its views once the list leaves the window
        swapAdapter(null, true);
    }
}
