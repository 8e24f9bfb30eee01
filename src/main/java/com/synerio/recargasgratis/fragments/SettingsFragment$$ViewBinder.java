/*
 * Ties the settings fragment to its inflated layout. bind looks up each required view by id, casts
 * it into the matching fragment field, and wraps click handlers in debouncing listeners that
 * forward to the fragment's on...Pressed methods. unbind nulls the same six fields again. bind
 * must run before the fragment reads those fields, and findRequiredView fails when an id is absent
 * from the layout, using the quoted text to name the field or method in that failure.
 */
package com.synerio.recargasgratis.fragments;

import android.view.View;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.synerio.recargasgratis.R;

public class SettingsFragment$$ViewBinder<T extends com.synerio.recargasgratis.fragments.SettingsFragment> implements ButterKnife.ViewBinder<T> {
  /**
   * One local view is reused for every lookup; for button_activar it feeds both the field and the
   * click listener, so the listener must be set before the variable is reassigned.
   */
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.mi_nombre, "field 'mMyName'");
    target.mMyName = finder.castView(view, R.id.mi_nombre, "field 'mMyName'");
    view = finder.findRequiredView(source, R.id.ajustes_details_version, "field 'mVersion'");
    target.mVersion = finder.castView(view, R.id.ajustes_details_version, "field 'mVersion'");
    view = finder.findRequiredView(source, R.id.mi_celular, "field 'mMyMobile'");
    target.mMyMobile = finder.castView(view, R.id.mi_celular, "field 'mMyMobile'");
    view = finder.findRequiredView(source, R.id.activar_footer, "field 'mActivarFooter'");
    target.mActivarFooter = finder.castView(view, R.id.activar_footer, "field 'mActivarFooter'");
    view = finder.findRequiredView(source, R.id.button_activar, "field 'mActivarButton' and method 'onActivarPressed'");
    target.mActivarButton = finder.castView(view, R.id.button_activar, "field 'mActivarButton'");
    // The debouncing wrapper filters rapid repeat clicks, so a double tap does not start the
    // sign-in flow twice.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.onActivarPressed(p0);
      }
    });
    view = finder.findRequiredView(source, R.id.separador_buttons, "field 'mButtonsSeparator'");
    // No cast is needed because the separator field is declared as a plain View.
    target.mButtonsSeparator = view;
    // The name container is only a click target and no field holds it, so unbind has nothing to
    // clear for it or for the other listener-only buttons.
    view = finder.findRequiredView(source, R.id.mi_nombre_container, "method 'onCambiarNombrePressed'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.onCambiarNombrePressed(p0);
      }
    });
    view = finder.findRequiredView(source, R.id.button_terminos, "method 'onTerminosPressed'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.onTerminosPressed(p0);
      }
    });
    view = finder.findRequiredView(source, R.id.button_fb, "method 'onFbPressed'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.onFbPressed(p0);
      }
    });
    view = finder.findRequiredView(source, R.id.button_ayuda, "method 'onAyudaPressed'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.onAyudaPressed(p0);
      }
    });
    view = finder.findRequiredView(source, R.id.button_privacidad, "method 'onPrivacidadPressed'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.onPrivacidadPressed(p0);
      }
    });
    view = finder.findRequiredView(source, R.id.button_valorar, "method 'onValorarPressed'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.onValorarPressed(p0);
      }
    });
  }

  /**
   * Only the six fields are cleared; the listeners set in bind are left on their views.
   */
  @Override public void unbind(T target) {
    target.mMyName = null;
    target.mVersion = null;
    target.mMyMobile = null;
    target.mActivarFooter = null;
    target.mActivarButton = null;
    target.mButtonsSeparator = null;
  }
}
