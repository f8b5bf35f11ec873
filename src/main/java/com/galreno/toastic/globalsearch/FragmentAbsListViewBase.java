package com.galreno.toastic.globalsearch;

import android.widget.AbsListView;

import com.galreno.toastic.general.BaseFragment;

/** A screen built on one list or grid of posts. */
public abstract class FragmentAbsListViewBase extends BaseFragment {

	protected AbsListView listView;
}
