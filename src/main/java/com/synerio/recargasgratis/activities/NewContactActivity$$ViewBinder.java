/*
 * Connects NewContactActivity's number and name fields, country flag and dialing-code label to its
 * fields, and routes the cancel and accept buttons to its handlers. Each view is looked up as
 * required, so a missing id makes binding fail with the quoted description, and castView checks
 * each view's type.
 */
package com.synerio.recargasgratis.activities;

import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.synerio.recargasgratis.R;

public class NewContactActivity$$ViewBinder<T extends NewContactActivity> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, final Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.celular, "field 'mTextFieldCelular'");
    target.mTextFieldCelular = (EditText) finder.castView(view, R.id.celular, "field 'mTextFieldCelular'");
    view = finder.findRequiredView(source, R.id.destinatario, "field 'mTextFieldNombre'");
    target.mTextFieldNombre = (EditText) finder.castView(view, R.id.destinatario, "field 'mTextFieldNombre'");
    view = finder.findRequiredView(source, R.id.country_flag, "field 'mCountryFlag'");
    target.mCountryFlag = (ImageView) finder.castView(view, R.id.country_flag, "field 'mCountryFlag'");
    view = finder.findRequiredView(source, R.id.country_code, "field 'mCountryCode'");
    target.mCountryCode = (TextView) finder.castView(view, R.id.country_code, "field 'mCountryCode'");
    view = finder.findRequiredView(source, R.id.button_cancelar, "method 'onCancelarPressed'");
    // DebouncingOnClickListener drops rapid repeat clicks, so a double tap on cancel calls
    // onCancelarPressed only once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(final View clickedView) {
        target.onCancelarPressed(clickedView);
      }
    });
    view = finder.findRequiredView(source, R.id.button_aceptar, "method 'onAceptarPressed'");
    // The same debounce applies to accept, which runs validation and may open a confirmation
    // dialog.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(final View clickedView) {
        target.onAceptarPressed(clickedView);
      }
    });
  }

  /**
   * Only the four view fields are cleared; both click listeners stay attached to their buttons.
   */
  @Override public void unbind(final T target) {
    target.mTextFieldCelular = null;
    target.mTextFieldNombre = null;
    target.mCountryFlag = null;
    target.mCountryCode = null;
  }
}
