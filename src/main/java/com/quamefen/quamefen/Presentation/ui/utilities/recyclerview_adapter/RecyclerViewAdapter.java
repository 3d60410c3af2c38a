/*
 * Base adapter whose subclasses only create item views that implement ViewWrapper.Binder.
 * onCreateViewHolder wraps each created view, and onBindViewHolder passes the view its item, the
 * item's position and the list size.
 */
package com.quamefen.quamefen.Presentation.ui.utilities.recyclerview_adapter;

import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

/**
 * Adapter whose item views bind themselves: subclasses only build the view.
 */
public abstract class RecyclerViewAdapter<T, V extends View & ViewWrapper.Binder<T>> extends RecyclerView.Adapter<ViewWrapper<V>> {

    /**
     * Subclasses fill or replace this list and must notify the adapter of changes themselves,
     * because nothing here does.
     */
    protected List<T> items = new ArrayList<>();

    protected abstract V onCreateItemView(ViewGroup parent, int viewType);

    @NonNull
    @Override
    public ViewWrapper<V> onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ViewWrapper<>(onCreateItemView(parent, viewType));
    }

    @Override
    public void onBindViewHolder(@NonNull ViewWrapper<V> holder, int position) {
        // total lets a view treat edge rows differently; for example, the last row is the one
        // where position == total - 1.
        holder.getView().bind(items.get(position), position, items.size());
    }

    @Override
    public int getItemCount() {
        return items.size();
    }
}
