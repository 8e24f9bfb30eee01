/*
 * Binds the four views of the history screen into a HistoryFragment's fields and clears them
 * again. bind looks each view up by id in the given source, where findRequiredView fails when one
 * is absent, and casts the typed ones; unbind nulls the same four fields so the fragment no longer
 * holds the views.
 */
package com.synerio.recargasgratis.fragments;

import android.view.View;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import butterknife.ButterKnife;

import com.baoyz.swipemenulistview.SwipeMenuListView;
import com.synerio.recargasgratis.R;

import info.hoang8f.android.segmented.SegmentedGroup;

public class HistoryFragment$$ViewBinder<T extends HistoryFragment> implements ButterKnife.ViewBinder<T> {
  @Override
  public void bind(ButterKnife.Finder finder, T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.table_view, "field 'mTableView'");
    target.mTableView = (SwipeMenuListView) finder.castView(view, R.id.table_view, "field 'mTableView'");
    view = finder.findRequiredView(source, R.id.table_view_empty, "field 'mTableViewEmpty'");
    // The empty-state view is kept as a plain View, so no cast is needed.
    target.mTableViewEmpty = view;
    view = finder.findRequiredView(source, R.id.pull2refresh, "field 'mPull2Refresh'");
    target.mPull2Refresh = (SwipeRefreshLayout) finder.castView(view, R.id.pull2refresh, "field 'mPull2Refresh'");
    view = finder.findRequiredView(source, R.id.tipo_recarga, "field 'mTipoRecarga'");
    target.mTipoRecarga = (SegmentedGroup) finder.castView(view, R.id.tipo_recarga, "field 'mTipoRecarga'");
  }

  @Override
  public void unbind(T target) {
    target.mTableView = null;
    target.mTableViewEmpty = null;
    target.mPull2Refresh = null;
    target.mTipoRecarga = null;
  }
}
