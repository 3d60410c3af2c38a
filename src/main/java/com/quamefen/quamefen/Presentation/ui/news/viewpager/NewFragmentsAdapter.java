/*
 * Feeds a view pager a single page for one news item. The item given to the constructor goes into
 * the arguments of every new NewDetailFragment under "new", so the fragment can rebuild itself
 * from its Bundle after the state adapter has destroyed and recreated it.
 */
package com.quamefen.quamefen.Presentation.ui.news.viewpager;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.quamefen.quamefen.Domain.New;
import com.quamefen.quamefen.Presentation.ui.news.NewDetailFragment;

/**
 * Pages of a news item's detail screen. NewDetailFragment holds the detail, the comments and the
 * likes of the item together, so it is the one page.
 */
public class NewFragmentsAdapter extends FragmentStatePagerAdapter {

    private final New mNew;

    public NewFragmentsAdapter(FragmentManager fragmentManager, New mNew) {
        super(fragmentManager);
        this.mNew = mNew;
    }

    @NonNull
    @Override
    public Fragment getItem(int position) {
        // position is not read; with getCount returning 1, only position 0 is ever requested.
        Bundle args = new Bundle();
        args.putSerializable("new", mNew);
        NewDetailFragment fragment = new NewDetailFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public int getCount() {
        return 1;
    }
}
