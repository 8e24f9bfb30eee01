/*
 * Connects the views of the credits layout to the fields of a CreditsFragment and wires its two
 * click handlers, then clears those fields again on unbind. bind looks each id up through the
 * Finder, which requires the view to exist, casts it to the field's type and stores it on the
 * target. For the progress button and the video card it also installs a listener that forwards
 * clicks to onCompletedPressed or onVideoPressed. unbind nulls the same eight fields, so the
 * fragment holds no view references after its layout is gone.
 */
package com.synerio.recargasgratis.fragments;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.synerio.recargasgratis.R;
import com.daasuu.ahp.AnimateHorizontalProgressBar;
import com.victor.loading.rotate.RotateLoading;

public class CreditsFragment$$ViewBinder<T extends CreditsFragment> implements ButterKnife.ViewBinder<T> {
  @Override
  public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    // One local is reused for every lookup, so each listener is set on the view just found, before
    // the next lookup overwrites it.
    View view;
    view = finder.findRequiredView(source, R.id.progress_bar_2, "field 'mProgressBar'");
    target.mProgressBar = finder.castView(view, R.id.progress_bar_2, "field 'mProgressBar'");
    view = finder.findRequiredView(source, R.id.progreso, "field 'mProgressTextView'");
    target.mProgressTextView = finder.castView(view, R.id.progreso, "field 'mProgressTextView'");
    view = finder.findRequiredView(source, R.id.progress_desc, "field 'mProgressDesc'");
    target.mProgressDesc = finder.castView(view, R.id.progress_desc, "field 'mProgressDesc'");
    // The description names both the field and the method, so an error for a missing view mentions
    // both uses.
    view = finder.findRequiredView(source, R.id.progress_button, "field 'mProgressButton' and method 'onCompletedPressed'");
    target.mProgressButton = finder.castView(view, R.id.progress_button, "field 'mProgressButton'");
    // DebouncingOnClickListener lets only one of several clicks that arrive in quick succession
    // through, so a double tap does not run the handler twice.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onCompletedPressed(p0);
      }
    });
    view = finder.findRequiredView(source, R.id.button_video, "field 'mImageBg' and method 'onVideoPressed'");
    target.mImageBg = finder.castView(view, R.id.button_video, "field 'mImageBg'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onVideoPressed(p0);
      }
    });
    view = finder.findRequiredView(source, R.id.button_video_image, "field 'mImage'");
    target.mImage = finder.castView(view, R.id.button_video_image, "field 'mImage'");
    view = finder.findRequiredView(source, R.id.loading, "field 'mLoading'");
    target.mLoading = finder.castView(view, R.id.loading, "field 'mLoading'");
    view = finder.findRequiredView(source, R.id.loading_ad, "field 'mLoadingAd'");
    target.mLoadingAd = finder.castView(view, R.id.loading_ad, "field 'mLoadingAd'");
  }

  @Override
  public void unbind(T target) {
    // Nulls exactly the eight fields that bind set.
    target.mProgressBar = null;
    target.mProgressTextView = null;
    target.mProgressDesc = null;
    target.mProgressButton = null;
    target.mImageBg = null;
    target.mImage = null;
    target.mLoading = null;
    target.mLoadingAd = null;
  }
}
