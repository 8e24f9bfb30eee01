/*
 * Connects ContactsFragment to its inflated layout with Butter Knife: bind looks up the table_view
 * view in the source, casts it to RecyclerView and stores it in mTableView, and unbind clears that
 * field again.
 */
package com.synerio.recargasgratis.fragments;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.ButterKnife;

import com.synerio.recargasgratis.R;

// Generated code from Butter Knife. Do not modify!
public class ContactsFragment$$ViewBinder<T extends ContactsFragment> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.table_view, "field 'mTableView'");
    target.mTableView = (RecyclerView) finder.castView(view, R.id.table_view, "field 'mTableView'");
  }

  @Override public void unbind(T target) {
    target.mTableView = null;
  }
}
