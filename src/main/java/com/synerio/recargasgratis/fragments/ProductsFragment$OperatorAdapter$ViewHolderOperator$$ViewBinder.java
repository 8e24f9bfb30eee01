/*
 * Fills one operator row's holder with its name label, logo image, clickable container and veil
 * overlay, all found by id in the row view. Each view must be present. unbind clears the same four
 * fields.
 */
package com.synerio.recargasgratis.fragments;

import android.view.View;

import butterknife.ButterKnife;

import com.synerio.recargasgratis.R;

public class ProductsFragment$OperatorAdapter$ViewHolderOperator$$ViewBinder<T extends com.synerio.recargasgratis.fragments.ProductsFragment.OperatorAdapter.ViewHolderOperator> implements ButterKnife.ViewBinder<T> {
  @Override
  public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.name, "field 'mName'");
    target.mName = finder.castView(view, R.id.name, "field 'mName'");
    view = finder.findRequiredView(source, R.id.image, "field 'mImage'");
    target.mImage = finder.castView(view, R.id.image, "field 'mImage'");
    // mBg and mBgVeiled are declared as plain View, so the found view is assigned without a cast.
    view = finder.findRequiredView(source, R.id.container, "field 'mBg'");
    target.mBg = view;
    view = finder.findRequiredView(source, R.id.veiled, "field 'mBgVeiled'");
    target.mBgVeiled = view;
  }

  @Override
  public void unbind(T target) {
    target.mName = null;
    target.mImage = null;
    target.mBg = null;
    target.mBgVeiled = null;
  }
}
