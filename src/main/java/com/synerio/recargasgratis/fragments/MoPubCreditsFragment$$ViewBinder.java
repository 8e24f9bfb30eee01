/*
 * Wires the credits fragment's views. bind looks up eight views by id in the source, casts each
 * into the matching field of the target, and hooks the progress button and the video card to the
 * fragment's two click handlers. unbind sets the same eight fields back to null.
 */
package com.synerio.recargasgratis.fragments;

import android.view.View;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.synerio.recargasgratis.R;

public class MoPubCreditsFragment$$ViewBinder<T extends com.synerio.recargasgratis.fragments.MoPubCreditsFragment> implements ButterKnife.ViewBinder<T> {
  @Override
  public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // findRequiredView throws when the id is absent, so a layout missing any of these ids stops
    // binding at that point. The quoted text only names the field in that error.
    view = finder.findRequiredView(source, R.id.progress_bar_2, "field 'mProgressBar'");
    target.mProgressBar = finder.castView(view, R.id.progress_bar_2, "field 'mProgressBar'");
    view = finder.findRequiredView(source, R.id.progreso, "field 'mProgressTextView'");
    target.mProgressTextView = finder.castView(view, R.id.progreso, "field 'mProgressTextView'");
    view = finder.findRequiredView(source, R.id.progress_desc, "field 'mProgressDesc'");
    target.mProgressDesc = finder.castView(view, R.id.progress_desc, "field 'mProgressDesc'");
    view = finder.findRequiredView(source, R.id.progress_button, "field 'mProgressButton' and method 'onCompletedPressed'");
    target.mProgressButton = finder.castView(view, R.id.progress_button, "field 'mProgressButton'");
    // A DebouncingOnClickListener drops a click that comes right after one it already handled, so
    // a quick double tap calls onCompletedPressed once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.onCompletedPressed(clickedView);
      }
    });
    // One view serves as both the mImageBg field and the video click target, so the card that
    // changes colour is also the tap area.
    view = finder.findRequiredView(source, R.id.button_video, "field 'mImageBg' and method 'onVideoPressed'");
    target.mImageBg = finder.castView(view, R.id.button_video, "field 'mImageBg'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.onVideoPressed(clickedView);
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
    // Unbinding only clears the fields, and the views keep the click listeners set in bind.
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
