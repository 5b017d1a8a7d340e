/*
 * A RecyclerView that drops its adapter each time it is taken off the window, so no adapter stays
 * attached to it while detached.
 */
package net.mivorio.dev24266.app223441;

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
        // Passing true also removes and recycles the current item views; if the view is attached
        // again, an adapter must be set again.
        swapAdapter(null, true);
    }
}
