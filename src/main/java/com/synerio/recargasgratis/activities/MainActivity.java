/*
 * Hosts the app's three bottom-navigation tabs and keeps a separate back stack for each tab
 * through the inherited push and pop helpers. curFragment and curTabId record what is shown.
 * Selecting a tab saves the current fragment under the old tab, then shows the new tab's saved
 * fragment or its root fragment. Back pops a saved entry and switches tabs if needed. The selected
 * tab id is kept across recreation in the saved state bundle. The activity also opens a share
 * dialog whose callback manager receives activity results, and opens a help page in
 * NavigatorActivity, either online or from bundled assets.
 */
package com.synerio.recargasgratis.activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.core.util.Pair;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.ashokvarma.bottomnavigation.BottomNavigationBar;
import com.ashokvarma.bottomnavigation.BottomNavigationItem;
import com.synerio.library.activities.NavigatorActivity;
import com.synerio.library.multibackstack.BackStackActivity;
import com.synerio.library.utils.ClientUtils;
import com.synerio.library.utils.FontManager;
import com.synerio.library.utils.ViewUtils;
import com.synerio.recargasgratis.R;
import com.synerio.recargasgratis.fragments.HistoryFragment;
import com.synerio.recargasgratis.fragments.MoPubCreditsFragment;
import com.synerio.recargasgratis.fragments.SettingsFragment;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookSdk;
import com.facebook.share.model.ShareContent;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;
import com.google.android.material.appbar.AppBarLayout;

@SuppressWarnings({"unchecked", "RedundantSuppression"})
public class MainActivity extends BackStackActivity implements BottomNavigationBar.OnTabSelectedListener {

    // The tab shown on a fresh start. It is also passed to rootTabFragment, so it must stay within
    // 0 to 2.
    private static final int MAIN_TAB_ID = 0;
    // Bundle key under which curTabId is saved and restored.
    private static final String STATE_CURRENT_TAB_ID = "current_tab_id";

    @Bind(R.id.bottom_navigation)
    protected BottomNavigationBar mBottomNavBar;
    @Bind(R.id.toolbar)
    protected Toolbar mToolbar;
    @Bind(R.id.appbarlayout)
    protected AppBarLayout mAppBarLayout;

    // The fragment now in R.id.content. Only replaceFragment assigns it, apart from
    // onRestoreInstanceState, which reads it back from the fragment manager.
    private Fragment curFragment;
    // Position of the selected tab. It matches both the cases in rootTabFragment and the order in
    // which setUpBottomNavBar adds items.
    private int curTabId;

    // Created by setupFacebook during onCreate. onActivityResult feeds it, which lets callbacks
    // registered in shareFb be notified.
    private CallbackManager mCallbackManager;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Must run after setContentView, so the annotated views exist before the toolbar and the
        // navigation bar are used.
        ButterKnife.bind(this);
        setSupportActionBar(mToolbar);
        final ActionBar actionBar = getSupportActionBar();
        // Relies on setSupportActionBar having installed mToolbar just above.
        actionBar.setDisplayShowTitleEnabled(false);
        setUpBottomNavBar();
        setupFacebook();
        // After recreation, the fragment manager restores the content fragment and
        // onRestoreInstanceState reselects the tab. The first tab is therefore set up only on a
        // fresh start.
        if (savedInstanceState == null) {
            // Passing false selects the tab without calling onTabSelected, so the next line shows
            // the fragment once. curFragment is still null, so nothing is pushed, and the null
            // direction means no animation.
            mBottomNavBar.selectTab(MAIN_TAB_ID, false);
            showFragment(rootTabFragment(MAIN_TAB_ID), true, null);
        }
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Forwards the result so a FacebookCallback registered with the manager is notified.
        mCallbackManager.onActivityResult(requestCode, resultCode, data);
        Log.d("CANDELA", getClass().getName() + ".onActivityResult");
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        Log.d("CANDELA",getClass().getName() + ".onOptionsItemSelected. ItemId: " + item.getItemId() + ", "
                + android.R.id.home);
        // Home goes back through the per-tab stacks, R.id.fake is consumed with no action, and any
        // other item goes to the superclass.
        switch (item.getItemId()) {
            case android.R.id.home:
                onCloseOrBackPressed();
                return true;

            case R.id.fake:
                //nothing
                return true;

            default:
        }
        return super.onOptionsItemSelected(item);
    }

    // Public entry for code outside the activity; it behaves exactly like the back key.
    public void onCloseOrBackPressed() {
        Log.d("CANDELA", "onCloseOrBackPressed");
        onBackPressed();
    }

    // Converts dp to pixels after truncating to whole dp, e.g. 4.7 becomes 4 dp. Below Lollipop
    // the call does nothing.
    public void setElevation(final float elevation) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mAppBarLayout.setElevation(ViewUtils.dp2px((int)elevation));
        }
    }

    private void setUpBottomNavBar() {
        mBottomNavBar = findViewById(R.id.bottom_navigation);
        //Add items
        mBottomNavBar.addItem(new BottomNavigationItem(R.drawable.credits, R.string.videos))
                .addItem(new BottomNavigationItem(R.drawable.movil_android, R.string.recargas))
                .addItem(new BottomNavigationItem(R.drawable.ajustes, R.string.ajustes))
                .initialise();
        // From here on, tab events arrive at onTabSelected, onTabUnselected and onTabReselected.
        mBottomNavBar.setTabSelectedListener(this);
        // Walks the navigation bar's internal view tree. The bar's child 0 contains, at child 1,
        // one group per tab, and each tab's first child holds the label TextView at index 1. These
        // casts depend on that exact layout.
        final ViewGroup container = (ViewGroup)mBottomNavBar.getChildAt(0);
        final ViewGroup items = (ViewGroup)container.getChildAt(1);
        final Typeface typeface = FontManager.getInstance().getFont("fonts/MuseoSans-300.otf");
        for(int i = 0; i < items.getChildCount(); i++) {
            final ViewGroup tab = (ViewGroup)items.getChildAt(i);
            final ViewGroup tb = (ViewGroup)tab.getChildAt(0);
            final TextView tv = (TextView) tb.getChildAt(1);
            // Keeps the label's current style, such as bold or italic, when the face changes, and
            // uses NORMAL when no typeface is set.
            final int style = ((tv.getTypeface() != null) ? tv.getTypeface().getStyle() : Typeface.NORMAL);
            // When FontManager gives null, the labels keep their current font.
            if(typeface != null) {
                tv.setTypeface(typeface, style);
            }
        }
    }

    @NonNull
    private Fragment rootTabFragment(final int tabId) {
        switch (tabId) {
            case 0:
                return MoPubCreditsFragment.newInstance();
            case 1:
                return HistoryFragment.newInstance();
            case 2:
                return SettingsFragment.newInstance();
        }
        throw new IllegalArgumentException();
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, @NonNull final String[] permissions,
                                           @NonNull final int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        Log.d("CANDELA", getClass().getName() + ".onRequestPermissionsResult");
    }

    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // The field itself is not saved, so it is re-read from what the fragment manager put back
        // into the container.
        curFragment = getSupportFragmentManager().findFragmentById(R.id.content);
        curTabId = savedInstanceState.getInt(STATE_CURRENT_TAB_ID);
        // Selects without the listener so the restored fragment is not replaced by a new one.
        mBottomNavBar.selectTab(curTabId, false);
    }

    @Override
    protected void onSaveInstanceState(final Bundle outState) {
        outState.putInt(STATE_CURRENT_TAB_ID, curTabId);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onBackPressed() {
        // Yields a saved tab id and fragment pair, or null when nothing is saved. In the null case
        // the default back behaviour closes the activity.
        final Pair<Integer, Fragment> fragment = popFragmentFromBackStack();
        if (fragment != null) {
            backTo(fragment.first, fragment.second);
            return;
        }
        super.onBackPressed();
    }

    @Override
    public void onTabSelected(final int position) {
        if (curFragment != null) {
            pushFragmentToBackStack(curTabId, curFragment);
        }
        this.curTabId = position;
        Fragment fragment = popFragmentFromBackStack(curTabId);
        if (fragment == null) {
            fragment = rootTabFragment(curTabId);
        }
        // A null direction means tab switches use no slide animation.
        replaceFragment(fragment, null);
    }

    @Override
    public void onTabUnselected(final int position) {

    }

    @Override
    public void onTabReselected(final int position) {
        backToRoot();
    }

    public void showFragment(@NonNull final Fragment fragment) {
        // Shorthand that saves the current fragment and uses the forward slide.
        showFragment(fragment, true);
    }

    public void showFragment(@NonNull final Fragment fragment, final boolean addToBackStack) {
        showFragment(fragment, addToBackStack, false);
    }

    // Pushes the current fragment onto the current tab's stack only when addToBackStack is true
    // and a fragment is shown, then swaps in the new one. backward picks the slide direction, and
    // null means no animation.
    public void showFragment(@NonNull final Fragment fragment, final boolean addToBackStack, final Boolean backward) {
        if (curFragment != null && addToBackStack) {
            pushFragmentToBackStack(curTabId, curFragment);
        }
        replaceFragment(fragment, backward);
    }

    private void backTo(final int tabId, @NonNull final Fragment fragment) {
        // A popped entry from another tab first moves the navigation bar to that tab without
        // firing onTabSelected, which would otherwise push and replace again.
        if (tabId != curTabId) {
            curTabId = tabId;
            mBottomNavBar.selectTab(curTabId, false);
        }
        replaceFragment(fragment, true);
        // Runs the commit at once, so the fragment is attached before the caller continues.
        getSupportFragmentManager().executePendingTransactions();
    }

    public void backToRoot() {
        // Does nothing when the tab already shows its root class.
        if (isRootTabFragment(curFragment, curTabId)) {
            return;
        }
        // Resets the current tab's stack, then shows the fragment popped from it with the backward
        // slide.
        resetBackStackToRoot(curTabId);
        Fragment fragment = popFragmentFromBackStack(curTabId);
        backTo(curTabId, fragment);
    }

    private boolean isRootTabFragment(@NonNull final Fragment fragment, final int tabId) {
        // Compares classes rather than instances, so any instance of the root class counts.
        // rootTabFragment builds a throwaway instance for the check and throws for a tab id
        // outside 0 to 2.
        return fragment.getClass() == rootTabFragment(tabId).getClass();
    }

    private void replaceFragment(@NonNull final Fragment fragment, final Boolean backward) {
        final FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        // Enter and exit animations are set for this commit, while both pop animations are
        // R.anim.no_anim. true slides in from the left and false from the right.
        if(backward != null) {
            if( backward ) {
                ft.setCustomAnimations(android.R.anim.slide_in_left, android.R.anim.slide_out_right,
                        R.anim.no_anim, R.anim.no_anim);
            } else {
                ft.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.no_anim, R.anim.no_anim);
            }
        }

        ft.replace(R.id.content, fragment);
        // Allowing state loss lets the swap run even after state has been saved, though such a
        // change can be lost if the activity is recreated.
        ft.commitAllowingStateLoss();
        // Every swap goes through here, which keeps curFragment in step with the container.
        curFragment = fragment;
    }

    /************** FACEBOOK SHARE BEGIN ***********************/
    private void setupFacebook() {
        // Initialises the SDK with the application before the callback manager is created.
        FacebookSdk.sdkInitialize(getBaseApplication());
        mCallbackManager = CallbackManager.Factory.create();
    }

    // Builds a link share from string resources. The short URL is the link, icono_app is the
    // image, share_header is the title, and share_text followed by a space and the short URL is
    // the description. The caller's callback is registered with mCallbackManager.
    public void shareFb(final FacebookCallback callback) {
        final ShareDialog shareDialog = new ShareDialog(this);
        shareDialog.registerCallback(mCallbackManager, callback);
        final String message = getString(R.string.share_text) + " " + getString(R.string.short_url);
        Log.d("CANDELA", "Message: " + message);
        Log.d("CANDELA", "Icono: " + getString(R.string.icono_app));
        Log.d("CANDELA", "Text: " + getString(R.string.share_header));
        final ShareContent shareContent = new ShareLinkContent.Builder()
                .setContentUrl(Uri.parse(getString(R.string.short_url)))
                .setImageUrl(Uri.parse(getString(R.string.icono_app)))
                .setContentTitle(getString(R.string.share_header))
                .setContentDescription(message)
                .build();
        ShareDialog.show(this, shareContent);
    }
    /************** FACEBOOK SHARE END ***********************/

    public void help() {
        // Online, the URL points at the hosted help page named after the app id from ClientUtils.
        // Offline, it points at an HTML asset with that name. Both add the saved language,
        // defaulting to "es", and the current time, e.g. <app>.html?lang=es&ts=<millis>, so every
        // call produces a different URL.
        final String url;
        if(ClientUtils.isConnected()) {
            final SharedPreferences sharedPreferences =
                    getBaseApplication().getSharedPreferences(ClientUtils.clientInfo().get("app"), MODE_PRIVATE);
            final String language = sharedPreferences.getString("language", "es");
            url = ("http://www.help-pages.example/" + ClientUtils.clientInfo().get("app")
                    + ".html?lang=" + language + "&ts=" + System.currentTimeMillis()).replaceAll("https", "http");
            Log.d("CANDELA", "Loading " + url);
        } else {
            final SharedPreferences sharedPreferences =
                    getBaseApplication().getSharedPreferences(ClientUtils.clientInfo().get("app"), MODE_PRIVATE);
            final String language = sharedPreferences.getString("language", "es");
            url = "file:///android_asset/" + ClientUtils.clientInfo().get("app")
                    + ".html" + "?lang=" + language + "&ts=" + System.currentTimeMillis();
        }

        // Any failure to start NavigatorActivity is logged and swallowed, leaving the user on this
        // screen.
        try {
            final Intent intent = new Intent(MainActivity.this, NavigatorActivity.class);
            intent.putExtra("url", url);
            startActivity(intent);
            // The help screen slides up while this one stays still.
            overridePendingTransition(R.anim.slide_in_up, R.anim.no_anim);
        } catch(final Exception e) {
            Log.e("CANDELA", "Error", e);
        }
    }

}
