/*
 * Fills the view fields of a contact row holder from the row's layout through Butter Knife. bind
 * resolves six views by id, keeping separator, separator2 and bg as plain views and casting name,
 * phone and initials to TextView. unbind sets all six fields back to null.
 */
package com.synerio.recargasgratis.fragments;

import android.view.View;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.synerio.recargasgratis.R;

// Generated code from Butter Knife. Do not modify!
public class ContactsFragment$ContactsAdapter$ViewHolderContact$$ViewBinder<T extends ContactsFragment.ContactsAdapter.ViewHolderContact> implements ButterKnife.ViewBinder<T> {
  /**
   * Each lookup uses findRequiredView, so a layout missing any of these ids makes bind throw
   * instead of leaving a field null. The field name in each message identifies which view was
   * missing.
   */
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.separator, "field 'mSeparator'");
    target.mSeparator = view;
    view = finder.findRequiredView(source, R.id.separator2, "field 'mSeparator2'");
    target.mSeparator2 = view;
    view = finder.findRequiredView(source, R.id.bg, "field 'mBg'");
    target.mBg = view;
    view = finder.findRequiredView(source, R.id.name, "field 'mName'");
    target.mName = (TextView) finder.castView(view, R.id.name, "field 'mName'");
    view = finder.findRequiredView(source, R.id.phone, "field 'mPhone'");
    target.mPhone = (TextView) finder.castView(view, R.id.phone, "field 'mPhone'");
    view = finder.findRequiredView(source, R.id.initials, "field 'mInitials'");
    target.mInitials = (TextView) finder.castView(view, R.id.initials, "field 'mInitials'");
  }

  @Override public void unbind(T target) {
    target.mSeparator = null;
    target.mSeparator2 = null;
    target.mBg = null;
    target.mName = null;
    target.mPhone = null;
    target.mInitials = null;
  }
}
