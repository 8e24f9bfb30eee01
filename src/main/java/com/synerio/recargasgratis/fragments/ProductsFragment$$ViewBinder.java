/*
 * Connects the fragment's view fields to views found by id in its inflated layout. It also sends
 * clicks on the continue button to onContinuarPressed. bind requires every view to exist and casts
 * it to the type of its field. unbind sets the same six fields back to null so the fragment no
 * longer holds the views. ButterKnife.bind(this, rootView) in the fragment's onCreateView is what
 * triggers this binding.
 */
package com.synerio.recargasgratis.fragments;

import android.view.View;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.synerio.recargasgratis.R;

public class ProductsFragment$$ViewBinder<T extends com.synerio.recargasgratis.fragments.ProductsFragment> implements ButterKnife.ViewBinder<T> {
  @Override
  public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.nombre, "field 'mNombreTextView'");
    target.mNombreTextView = finder.castView(view, R.id.nombre, "field 'mNombreTextView'");
    view = finder.findRequiredView(source, R.id.celular, "field 'mCelularTextView'");
    target.mCelularTextView = finder.castView(view, R.id.celular, "field 'mCelularTextView'");
    view = finder.findRequiredView(source, R.id.line4, "field 'mLine4'");
    target.mLine4 = finder.castView(view, R.id.line4, "field 'mLine4'");
    view = finder.findRequiredView(source, R.id.table_view, "field 'mTableView'");
    target.mTableView = finder.castView(view, R.id.table_view, "field 'mTableView'");
    view = finder.findRequiredView(source, R.id.table_view_operators, "field 'mOperatorsTableView'");
    target.mOperatorsTableView = finder.castView(view, R.id.table_view_operators, "field 'mOperatorsTableView'");
    // One lookup serves both the field and the click method, so the description names both and a
    // missing view reports both uses.
    view = finder.findRequiredView(source, R.id.continuar, "field 'mContinuarButton' and method 'onContinuarPressed'");
    target.mContinuarButton = finder.castView(view, R.id.continuar, "field 'mContinuarButton'");
    // ButterKnife's debouncing listener ignores a click that arrives while an earlier one is still
    // being handled, so a quick double tap opens the confirmation only once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onContinuarPressed();
      }
    });
  }

  @Override
  public void unbind(T target) {
    target.mNombreTextView = null;
    target.mCelularTextView = null;
    target.mLine4 = null;
    target.mTableView = null;
    target.mOperatorsTableView = null;
    target.mContinuarButton = null;
  }
}
