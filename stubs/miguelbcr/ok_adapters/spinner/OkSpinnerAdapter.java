// Stands in for OkAdapters' OkSpinnerAdapter (not served): working replacement. A spinner adapter over a list whose
// item views bind themselves, for the closed spinner and for its drop-down rows.
package miguelbcr.ok_adapters.spinner;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.List;

public abstract class OkSpinnerAdapter<T, V extends View & OkSpinnerAdapter.Binder<T> & OkSpinnerAdapter.BinderDropDown<T>> extends BaseAdapter {

    public interface Binder<T> {
        void bindView(T item, int position, int viewType);
    }

    public interface BinderDropDown<T> {
        void bindDropDownView(T item, int position, int viewType);
    }

    private final List<T> items;

    public OkSpinnerAdapter(List<T> items) {
        this.items = items;
    }

    protected abstract V onCreateItemView(ViewGroup parent, int viewType);

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public T getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @SuppressWarnings("unchecked")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        V view = convertView != null ? (V) convertView : onCreateItemView(parent, getItemViewType(position));
        view.bindView(getItem(position), position, getItemViewType(position));
        return view;
    }

    @SuppressWarnings("unchecked")
    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        V view = convertView != null ? (V) convertView : onCreateItemView(parent, getItemViewType(position));
        view.bindDropDownView(getItem(position), position, getItemViewType(position));
        return view;
    }
}
