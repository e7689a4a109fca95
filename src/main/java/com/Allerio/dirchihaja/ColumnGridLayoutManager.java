package com.Allerio.dirchihaja;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * A View Manager to arrange items in a RecyclerView as a grid.
 */
public class ColumnGridLayoutManager extends GridLayoutManager {

  /**
   * Weak, so the manager never keeps a detached RecyclerView alive. It is cleared on detach.
   */
  protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<>(null);
  protected int columnCount;

  public ColumnGridLayoutManager(Context context, int defaultColumnCount) {
    super(context, defaultColumnCount);
  }

  protected final int calculateSpanCount(int columnCount) {
    int spanCount = columnCount;
    final RecyclerView recyclerView = recyclerViewRef.get();
    if (recyclerView == null) {
      return spanCount;
    }
    // A width of 0 means the view is not laid out yet. The count is unchanged for now and
    // recalculated once layout happens.
    if (recyclerView.getWidth() == 0) {
      recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new ColumnLayoutListener(recyclerView));
      return spanCount;
    }
    final Context context = recyclerView.getContext();
    if (DisplayUtils.isLandscape(context)) {
      // Landscape orientation.
      int spanCountMin = 0; // Start with the given column count.
      // Tries counts from columnCount up to columnCount + 8.
      int spanCountMax = 9; // Try up to 8 columns more than the given count.
      // The minimum difference so far between average screen column width
      // and the current column width.
      int columnWidthDiffMin;
      // The best span count so far, for which the difference is at a
      // minimum between average screen column width and current column width.
      int spanCountBest = spanCount;
      // The previous iteration's difference between average screen column
      // width and current column width.
      int columnWidthDiffMinPrev = Integer.MAX_VALUE;
      // The available width for displaying columns.
      final int availableWidth = recyclerView.getWidth();
      // The average screen column width, based on screen width and default
      // column count.
      final int averageScreenColumnWidth = DisplayUtils.getScreenWidth(context) / columnCount;
      columnWidthDiffMin = Integer.MAX_VALUE;

      // Try various span counts and find the best one this way.
      for (int i = spanCountMin; i < spanCountMax; i++) {
        int spanCountTmp = columnCount + i;
        int columnWidth = availableWidth / spanCountTmp;
        int columnWidthDiff = Math.abs(columnWidth - averageScreenColumnWidth);
        if (columnWidthDiff < columnWidthDiffMin) {
          spanCountBest = spanCountTmp;
          columnWidthDiffMin = columnWidthDiff;
        } else if (columnWidthDiff > columnWidthDiffMinPrev) {
          // Stops once the difference grows again after no longer improving. Example: screen 1920,
          // columnCount 3 gives an average of 640. With width 1800, 3 columns give 600 (diff 40)
          // and 4 give 450 (diff 190), so 3 is returned.
          return spanCountBest;
        }
        columnWidthDiffMinPrev = columnWidthDiff;
      }
      return spanCountBest; // Best span count found.
    }
    // Portrait orientation.
    return spanCount;
  }

  @Override public void onAttachedToWindow(RecyclerView view) {
    super.onAttachedToWindow(view);
    recyclerViewRef = new WeakReference<>(view);
    // setSpanCount stores its argument in columnCount, so each later calculation starts from the
    // last chosen count, not the constructor's default.
    setSpanCount(calculateSpanCount(columnCount));
  }

  @Override public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
    super.onDetachedFromWindow(view, recycler);
    recyclerViewRef = new WeakReference<>(null);
  }

  @Override public void setSpanCount(int spanCount) {
    super.setSpanCount(spanCount);
    // The super constructor also calls this override, so columnCount holds defaultColumnCount from
    // construction on.
    columnCount = spanCount;
  }

  /**
   * Fires as soon as the RecyclerView has been positioned and sized.
   */
  protected final class ColumnLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
    /** The RecyclerView to watch. */
    private RecyclerView recyclerView;

    public ColumnLayoutListener(RecyclerView recyclerView) {
      this.recyclerView = recyclerView;
    }

    /* Recalculate the number of columns needed for the current available screen space. */
    @Override public final void onGlobalLayout() {
      // removeOnGlobalLayoutListener exists only from API 16. Earlier versions need the older
      // name.
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
        recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
      } else {
        // Removed before recalculating so the listener fires only once per registration.
        recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
      }
      ((GridLayoutManager) recyclerView.getLayoutManager()).setSpanCount(
          calculateSpanCount(ColumnGridLayoutManager.this.columnCount));
    }
  }
}
