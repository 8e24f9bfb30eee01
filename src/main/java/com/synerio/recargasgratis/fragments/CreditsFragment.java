/*
 * Shows a progress percentage and lets the user raise it by watching interstitial ads. onStart
 * builds and loads an ad and, except on the first visit, which shows a welcome dialog instead,
 * asks DataService for the current progress. updateProgress caps the value at 100 and reveals the
 * continue button only at exactly 100. Tapping the video card asks DataService whether a video may
 * be shown and then shows the loaded ad. The ad listener records a click-through and the close in
 * fields and in ClientUtils storage; onResume reads them back and reports the view with
 * videoVisited, whose answer sets the new progress and triggers the next ad load.
 */
package com.synerio.recargasgratis.fragments;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.synerio.library.data.services.DataService;
import com.synerio.library.fragments.BaseFragment;
import com.synerio.library.utils.ClientUtils;
import com.synerio.recargasgratis.R;
import com.synerio.recargasgratis.activities.MainActivity;
import com.daasuu.ahp.AnimateHorizontalProgressBar;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.victor.loading.rotate.RotateLoading;

import java.util.Locale;
import java.util.Map;

/**
 * A simple {@link Fragment} subclass.
 */
public class CreditsFragment extends BaseFragment {
    /**
     * These fields are set by ButterKnife.bind in onCreateView and nulled on unbind, so they hold
     * views only while the layout exists.
     */
    @Bind(R.id.progress_bar_2)
    protected AnimateHorizontalProgressBar mProgressBar;
    @Bind(R.id.progreso)
    protected TextView mProgressTextView;
    @Bind(R.id.progress_desc)
    protected TextView mProgressDesc;
    @Bind(R.id.progress_button)
    protected Button mProgressButton;
    @Bind(R.id.button_video)
    protected CardView mImageBg;
    @Bind(R.id.button_video_image)
    protected ImageView mImage;
    @Bind(R.id.loading)
    protected RotateLoading mLoading;
    @Bind(R.id.loading_ad)
    protected RotateLoading mLoadingAd;

    /**
     * Rebuilt by setupAds on every onStart, replacing the previous ad object and its listener.
     */
    private InterstitialAd mInterstitialAd;
    /**
     * Set when the shown ad was clicked through, and mirrored under "sms.mIntertitialVisited" so
     * that processInitValues can read it back.
     */
    private Boolean mIntertitialVisited = Boolean.FALSE;
    /**
     * Set when the ad is closed. It tells processInitValues that a finished view still has to be
     * reported.
     */
    private Boolean mProcessIntertitial = Boolean.FALSE;
    /**
     * The last value shown, from 0 to 100. It is the fallback when a videoVisited answer carries
     * no usable progress.
     */
    private float mProgress = 0.0f;

    public static CreditsFragment newInstance() {
        return new CreditsFragment();
    }

    public CreditsFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d("CANDELA", getClass().getName() + ".onCreate");
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        Log.d("CANDELA", getClass().getName() + ".onCreateView");

        View view = inflater.inflate(R.layout.fragment_credits, null);
        ButterKnife.bind(this, view);
        ((MainActivity)getBaseActivity()).setElevation(5.0f);
        mProgressBar.setProgress(0);
        mProgressBar.setMax(100);
        // Two decimals and a percent sign: 0.0 prints as "0.00%", or "0,00%" in a locale that uses
        // a decimal comma.
        mProgressTextView.setText(String.format(Locale.getDefault(), "%.02f", mProgress)+"%");
        navigateUp(false);

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        setupAds();
        Log.d("CANDELA", getClass().getName() + ".onStart.");
        // On the first start, skip_help is stored and the welcome dialog opens; its button starts
        // the activity's help. No progress is requested and mLoading is not started on that path.
        if (!ClientUtils.storeBoolean("skip_help")) {
            ClientUtils.store("skip_help", "true");
            showInfoDialog(getString(R.string.bienvenido_title), getString(R.string.bienvenido_desc), new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ((MainActivity)getBaseActivity()).help();
                }
            });
        } else {
            // onVideoPressed ignores taps while this spinner runs.
            mLoading.start();
            DataService.getInstance().requestProgress(new DataService.MapListener() {
                @Override
                public void onSuccess(Map<String, Object> response) {
                    mLoading.stop();
                    float progress = 0.0f;
                    // A server "error", a missing "progress" or an unparsable one leaves progress
                    // at 0, and updateProgress(0) still runs. A value of "37.5" shows as 37.50%.
                    if (response.containsKey("error")) {
                        showErrorDialog(response.get("error").toString());
                    } else {
                        if (response.containsKey("progress"))
                            try {
                                progress = Float.valueOf(response.get("progress").toString());
                            } catch (Exception e) {
                                Log.w("CANDELA", e.getMessage(), e);
                            }
                        else
                            Log.d("CANDELA", "No progress received");
                    }
                    updateProgress(progress);
                }
            }, new DataService.ErrorListener() {
                @Override
                public void onError(DataService.DataServiceException exception) {
                    mLoading.stop();
                    Log.e("CANDELA", "Error getting progress!");
                    // A failed request also resets the display to 0.00%.
                    updateProgress(0.0f);
                }
            });
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d("CANDELA", getClass().getName() + ".onResume.");
        // Runs on every resume, which is where a closed ad gets reported, since the user returns
        // here after the ad.
        processInitValues();
    }

    private void processInitValues() {
        // Both stored flags are reset to "false" before reporting, so a later resume does not
        // report the same view again.
        mIntertitialVisited = ClientUtils.storeBoolean("sms.mIntertitialVisited");
        mProcessIntertitial = ClientUtils.storeBoolean("sms.mProcessIntertitial");
        Log.d("CANDELA", "Restoring process ad: " + mProcessIntertitial + ", Visited: " + mIntertitialVisited);
        if (mProcessIntertitial) {
            ClientUtils.store("sms.mIntertitialVisited", "false");
            ClientUtils.store("sms.mProcessIntertitial", "false");
            mismensajes_share_vi_completed();
        }
    }

    private void setupAds() {
        Log.d("CANDELA", "setupAds");
        mInterstitialAd = new InterstitialAd(getBaseActivity());
        String ad_id = getString(R.string.admob_adunit_id);
        mInterstitialAd.setAdUnitId(ad_id);
        mInterstitialAd.setAdListener(new AdListener() {
            // The card stays grey, so a tap finds no loaded ad and shows the "no video" dialog.
            @Override
            public void onAdFailedToLoad(int errorCode) {
                Log.e("CANDELA", "Failed to load ad: " + errorCode);
                if (isAdded()) {
                    mLoadingAd.stop();
                }
            }

            // The impression is reported when the ad loads, not when it is shown. The card turns
            // green to signal a video is ready.
            public void onAdLoaded() {
                Log.d("CANDELA", "New Ad loaded");
                DataService.getInstance().impression();
                if (isAdded()) {
                    mLoadingAd.stop();
                    mImageBg.setCardBackgroundColor(getResources().getColor(R.color.recargadobleacuba_verde));
                }
            }
            public void onAdLeftApplication() {
                Log.d("CANDELA", "Ad clicked");
                mIntertitialVisited = Boolean.TRUE;
                ClientUtils.store("sms.mIntertitialVisited", "true");
            }
            // Closing only sets flags; the report to DataService happens in onResume through
            // processInitValues.
            public void onAdClosed() {
                Log.d("CANDELA", "Ad closed");
                mProcessIntertitial = Boolean.TRUE;
                ClientUtils.store("sms.mProcessIntertitial", "true");
            }
        });
        requestNewInterstitial();
    }

    private void requestNewInterstitial() {
        // Skips the request when an ad is already loaded or loading, so repeated calls neither
        // start a second load nor clear the flags of a pending ad.
        if (!mInterstitialAd.isLoaded() && !mInterstitialAd.isLoading()) {
            Log.d("CANDELA", "Requestin Ad...");
            mIntertitialVisited = Boolean.FALSE;
            mProcessIntertitial = Boolean.FALSE;
            // Devices listed with addTestDevice receive test ads instead of live ones.
            AdRequest adRequest = new AdRequest.Builder()
                    .addTestDevice("B3EEABB8EE11C2BE770B684D95219ECB")  // Samsung A6
                    .addTestDevice("9941027EBD90216D6DC1DC8817BCED73")  // Samsung A5
                    .addTestDevice("4160A0358CFA769DE0D383E24ECD1984")  // Samsung NExus
                    .build();
            mInterstitialAd.loadAd(adRequest);
            // The card stays grey with a spinner until onAdLoaded or onAdFailedToLoad ends the
            // wait.
            mImageBg.setCardBackgroundColor(getResources().getColor(R.color.recargadobleacuba_grey));
            mLoadingAd.start();
        }
    }

    /**
     * mIntertitialVisited is sent as it stands after processInitValues read it back from storage.
     */
    private void mismensajes_share_vi_completed() {
        Log.d("CANDELA", "mismensajes_share_vi_completed");
        showProgressDialog(getString(R.string.sending_data));
        // Sends whether the ad was clicked through, then requests the next ad on success and on
        // error alike while the fragment is on screen.
        DataService.getInstance().videoVisited(true, mIntertitialVisited, new DataService.MapListener() {
            @Override
            public void onSuccess(final Map<String, Object> response) {
                hideProgressDialog();
                // Gone from the screen (a tab change, a rotation): onStart asks for the progress
                // and an ad again when it is back.
                if (!isAdded()) return;
                requestNewInterstitial();
                // Without a usable "progress" the current value is kept instead of falling to 0,
                // unlike in onStart.
                float progress = mProgress;
                if (response.containsKey("progress"))
                    try {
                        progress = Float.valueOf(response.get("progress").toString());
                    } catch (Exception e) {
                        Log.w("CANDELA", e.getMessage(), e);
                    }
                else
                    Log.d("CANDELA", "No progress received");

                // When a "msg" comes back, the new progress is applied only once the user presses
                // the dialog's button. The title comes from "title" or a default string.
                if (response.containsKey("msg")) {
                    final float mm_progress = progress;
                    String message = response.get("msg").toString();
                    String title = response.containsKey("title") ? response.get("title").toString() : getString(R.string.enhorabuena);
                    showInfoDialog(title, message, new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            updateProgress(mm_progress);
                        }
                    });
                } else {
                    updateProgress(progress);
                }
            }
        }, new DataService.ErrorListener() {
            @Override
            public void onError(final DataService.DataServiceException exception) {
                hideProgressDialog();
                if (!isAdded()) return;
                // On failure the progress is left as it is; only the next ad is requested.
                requestNewInterstitial();
            }
        });
    }

    private void shareFb() {
    }

    /**
     * Ignored when the fragment is not attached.
     */
    private void updateProgress(float progress) {
        if (!isAdded()) {
            return;
        }
        Log.d("CANDELA", "Current progress is " + mProgress);
        // Values above 100 are capped: 120 becomes 100. The bar takes the whole-number part, so
        // 37.5 shows 37 on the bar and "37.50%" as text.
        mProgress = Math.min(progress, 100.0f);
        mProgressBar.setProgressWithAnim(Float.valueOf(mProgress).intValue());
        mProgressTextView.setText(String.format(Locale.getDefault(), "%.02f", mProgress)+"%");
        // The check is exact: 99.999 prints as "100.00%" but still takes the else branch.
        if (mProgress == 100.0f) {
            mProgressDesc.setText(getString(R.string.completado));
            mProgressButton.setVisibility(View.VISIBLE);
            // Only this branch sets a colour; below 100 the card keeps whatever colour the ad
            // callbacks last set.
            mImageBg.setCardBackgroundColor(getResources().getColor(R.color.recargadobleacuba_verde));
        } else {
            mProgressDesc.setText(getString(R.string.completa));
            mProgressButton.setVisibility(View.GONE);
        }
    }

    /**
     * Reachable only through the button, which is visible only at 100.
     */
    @OnClick(R.id.progress_button)
    protected void onCompletedPressed(View view) {
        ((MainActivity)getBaseActivity()).showFragment(ContactsFragment.newInstance());
    }

    @OnClick(R.id.button_video)
    protected void onVideoPressed(View view) {
        // Taps are ignored while the progress request runs or an ad is still loading. If no ad is
        // loaded, because none was requested or loading failed, the "no video" dialog explains it.
        if (mLoading.isStart()) {
            return;
        }
        if (mInterstitialAd.isLoading()) {
            return;
        }
        if (mInterstitialAd.isLoaded()) {
            videoAvailable();
        } else {
            showInfoDialog(getString(R.string.video_no_disponible_title), getString(R.string.video_no_disponible_desc));
        }
    }

    /**
     * Asks the server before showing the ad. An "error" shows an error dialog and the ad is not
     * shown; a "msg" shows a dialog that opens the ad from its button; otherwise the ad is shown
     * at once.
     */
    private void videoAvailable() {
        showProgressDialog(getString(R.string.loading_data));
        DataService.getInstance().requestVideo(true, new DataService.MapListener() {
            @Override
            public void onSuccess(Map<String, Object> response) {
                hideProgressDialog();
                if (!isAdded()) return;
                if (response.containsKey("error")) {
                    showErrorDialog(response.get("error").toString());
                } else if (response.containsKey("msg")) {
                    String message = response.get("msg").toString();
                    showInfoDialog(getString(R.string.tenemos_video), message, new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            mInterstitialAd.show();
                        }
                    });
                } else {
                    mInterstitialAd.show();
                }
            }
        }, new DataService.ErrorListener() {
            @Override
            public void onError(DataService.DataServiceException exception) {
                hideProgressDialog();
                if (!isAdded()) return;
                // The ad stays loaded, so a later tap can try again.
                showErrorDialog(getString(R.string.en_estos_momentos));
            }
        });
    }
}
