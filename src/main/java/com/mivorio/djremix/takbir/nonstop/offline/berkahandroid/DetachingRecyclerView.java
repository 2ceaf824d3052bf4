/*
 * A RecyclerView that drops its adapter whenever the view is detached from its window.
 */
package com.mivorio.djremix.takbir.nonstop.offline.berkahandroid;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

public class DetachingRecyclerView extends RecyclerView {
    public DetachingRecyclerView(Context context) { super(context); }
    public DetachingRecyclerView(Context context, AttributeSet attrs) { super(context, attrs); }
    public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyleAttr) { super(context, attrs, defStyleAttr); }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Passing true removes and recycles the current item views as the adapter is cleared, so
        // no adapter or its views stay attached after detach.
        swapAdapter(null, true);
    }
}
