/*
 * Holder that keeps its item view with the concrete type V, so adapters can call bind on it
 * without a cast.
 */
package com.quamefen.quamefen.Presentation.ui.utilities.recyclerview_adapter;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * ViewHolder around one item view that binds its own data.
 */
public class ViewWrapper<V extends View> extends RecyclerView.ViewHolder {

    public interface Binder<T> {
        /**
         * position and total are taken from the adapter's list at the moment of binding.
         */
        void bind(T item, int position, int total);
    }

    private final V view;

    public ViewWrapper(V itemView) {
        super(itemView);
        view = itemView;
    }

    public V getView() {
        return view;
    }
}
