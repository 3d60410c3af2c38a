/*
 * Row view for an OkSpinnerAdapter of ItemText. It inflates a layout into itself once, and both
 * the collapsed spinner and the drop-down list bind their rows through the same initView, so the
 * two look alike.
 */
package com.quamefen.quamefen.Presentation.ui.utilities;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.quamefen.quamefen.Domain.ItemText;
import com.quamefen.quamefen.R;

import miguelbcr.ok_adapters.spinner.OkSpinnerAdapter;

public class ItemSpinnerViewGroup extends FrameLayout implements OkSpinnerAdapter.Binder<ItemText>, OkSpinnerAdapter.BinderDropDown<ItemText>{

    private TextView tv_text;
    private float padding;

    public ItemSpinnerViewGroup(Context context) {
        super(context);
        init();
    }

    public ItemSpinnerViewGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        // attachToRoot true inflates the layout as a child of this FrameLayout, so v is this view
        // and tv_text is found inside it.
        View v = LayoutInflater.from(getContext()).inflate(R.layout.text_view_group, this, true);

        tv_text = v.findViewById(R.id.tv_text);
        padding = getResources().getDimension(R.dimen._5dp);
    }


    @Override
    public void bindDropDownView(ItemText itemText, int i, int viewType) {
        initView(itemText);
    }

    @Override
    public void bindView(ItemText itemText, int i, int viewType) {
        initView(itemText);
    }

    private void initView(ItemText itemText) {
        // Height and padding are reapplied on every bind; getDimension gives pixels as a float and
        // the int cast truncates, e.g. 7.5 px becomes 7.
        tv_text.getLayoutParams().height = (int) getResources().getDimension(R.dimen._30dp);
        tv_text.setText(itemText.getText());

        tv_text.setPadding((int) padding, 0, (int) padding, 0);

    }
}
