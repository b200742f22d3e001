/*
 * A RecyclerView that behaves like the stock one while attached; all three constructors pass
 * straight to the superclass, so layout attributes and styles work unchanged.
 */
package com.mivorio.dev341420.app419900;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

/**
 * Stops holding a reference to the RecyclerView.Adapter when detaching from the window
 */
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

  @Override public void onDetachedFromWindow() {
    super.onDetachedFromWindow();
    // Passing true also removes and recycles the views already laid out, so no child views from
    // the old adapter stay attached.
    swapAdapter(null, true);
  }
}
