/*
 * Scroll listener that asks the subclass for the next page once the grid shows its last item,
 * unless the subclass reports a load in progress or the last page reached. It does nothing without
 * a layout manager.
 */
package com.quamefen.quamefen.Presentation.ui.home;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public abstract class PaginationListener extends RecyclerView.OnScrollListener {

    private GridLayoutManager layoutManager;

    public PaginationListener(GridLayoutManager layoutManager) {
        this.layoutManager = layoutManager;
    }

    private static final int PAGE_SIZE = 20;
    public static final int PAGE_START = 1;

    @Override
    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        super.onScrolled(recyclerView, dx, dy);

        if (layoutManager != null) {
            int visibleItemCount = layoutManager.getChildCount();
            int totalItemCount = layoutManager.getItemCount();
            int firstVisibleItemPosition = layoutManager.findFirstVisibleItemPosition();

            if (!isLoading() && !isLastPage()) {
                // Loads when the last item is on screen, some item is visible and a full page is
                // present. With 20 items, the first visible at 14 and 6 shown, 20 >= 20, so it
                // loads; with 19 items in all it never loads.
                if ((visibleItemCount + firstVisibleItemPosition) >= totalItemCount && firstVisibleItemPosition >= 0 && totalItemCount >= PAGE_SIZE) {
                    loadMoreItems();
                }
            }

        }
    }

    protected abstract void loadMoreItems();

    public abstract boolean isLastPage();

    public abstract boolean isLoading();
}
