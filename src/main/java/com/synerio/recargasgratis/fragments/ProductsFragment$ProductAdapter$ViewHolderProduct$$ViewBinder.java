/*
 * Fills one product row's holder with its value label, received label, icon, clickable container
 * and veil overlay, all found by id in the row view. Every lookup is required. unbind nulls all
 * five fields in the same order.
 */
package com.synerio.recargasgratis.fragments;

import android.view.View;

import butterknife.ButterKnife;

import com.synerio.recargasgratis.R;

public class ProductsFragment$ProductAdapter$ViewHolderProduct$$ViewBinder<T extends com.synerio.recargasgratis.fragments.ProductsFragment.ProductAdapter.ViewHolderProduct> implements ButterKnife.ViewBinder<T> {
  @Override
  public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.value, "field 'mValue'");
    target.mValue = finder.castView(view, R.id.value, "field 'mValue'");
    view = finder.findRequiredView(source, R.id.received, "field 'mReceived'");
    target.mReceived = finder.castView(view, R.id.received, "field 'mReceived'");
    view = finder.findRequiredView(source, R.id.image, "field 'mImage'");
    target.mImage = finder.castView(view, R.id.image, "field 'mImage'");
    // The container and veil fields are typed View, so no cast is needed, unlike the three views
    // above.
    view = finder.findRequiredView(source, R.id.container, "field 'mBg'");
    target.mBg = view;
    view = finder.findRequiredView(source, R.id.veiled, "field 'mBgVeiled'");
    target.mBgVeiled = view;
  }

  @Override
  public void unbind(T target) {
    target.mValue = null;
    target.mReceived = null;
    target.mImage = null;
    target.mBg = null;
    target.mBgVeiled = null;
  }
}
