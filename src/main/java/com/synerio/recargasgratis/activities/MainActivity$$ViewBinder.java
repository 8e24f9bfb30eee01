/*
 * Connects MainActivity's app bar layout, toolbar and bottom navigation bar from the given source
 * to its fields, and clears those fields on unbind.
 */
package com.synerio.recargasgratis.activities;

import android.view.View;

import androidx.appcompat.widget.Toolbar;

import butterknife.ButterKnife;

import com.ashokvarma.bottomnavigation.BottomNavigationBar;
import com.synerio.recargasgratis.R;
import com.google.android.material.appbar.AppBarLayout;

public class MainActivity$$ViewBinder<T extends MainActivity> implements ButterKnife.ViewBinder<T> {
  /**
   * Each view is looked up and then cast, in this order. findRequiredView fails with the quoted
   * field description when the id is absent, and castView reports the same description when the
   * view has the wrong type.
   */
  @Override public void bind(final ButterKnife.Finder finder, final T target, final Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.appbarlayout, "field 'mAppBarLayout'");
    target.mAppBarLayout = (AppBarLayout) finder.castView(view, R.id.appbarlayout, "field 'mAppBarLayout'");
    view = finder.findRequiredView(source, R.id.toolbar, "field 'mToolbar'");
    target.mToolbar = (Toolbar) finder.castView(view, R.id.toolbar, "field 'mToolbar'");
    view = finder.findRequiredView(source, R.id.bottom_navigation, "field 'mBottomNavBar'");
    target.mBottomNavBar = (BottomNavigationBar) finder.castView(view, R.id.bottom_navigation, "field 'mBottomNavBar'");
  }

  /**
   * Nulls every bound field so the activity stops holding the views after unbinding.
   */
  @Override public void unbind(final T target) {
    target.mAppBarLayout = null;
    target.mToolbar = null;
    target.mBottomNavBar = null;
  }
}
