/*
 * Shows the user's progress toward a completed goal and lets them move it on by watching an
 * AdColony interstitial. onStart builds the ad listener, asks for an ad and, except on the first
 * run, loads the progress from DataService. Every progress value goes through updateProgress,
 * which caps it at 100. The ad listener saves "opened" and "clicked" flags through ClientUtils and
 * onResume reads them back, so returning from a shown ad reports it to the server, asks for a
 * fresh ad and applies the progress the server returns.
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

import com.adcolony.sdk.AdColony;
import com.adcolony.sdk.AdColonyInterstitial;
import com.adcolony.sdk.AdColonyInterstitialListener;
import com.adcolony.sdk.AdColonyZone;
import com.synerio.library.data.services.DataService;
import com.synerio.library.fragments.BaseFragment;
import com.synerio.library.utils.ClientUtils;
import com.synerio.recargasgratis.R;
import com.synerio.recargasgratis.activities.MainActivity;
import com.daasuu.ahp.AnimateHorizontalProgressBar;
import com.victor.loading.rotate.RotateLoading;

import java.util.Locale;
import java.util.Map;

public class MoPubCreditsFragment extends BaseFragment {

    public static MoPubCreditsFragment newInstance() {
        return new MoPubCreditsFragment();
    }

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
     * Holds the loaded ad. It is null while a request is pending or when none was filled, and
     * onVideoPressed checks it before offering a video.
     */
    private AdColonyInterstitial mInterstitial;
    /**
     * Built again on each onStart and passed to every requestInterstitial call made after that.
     */
    private AdColonyInterstitialListener mListener;

    /**
     * Set when the ad is clicked and sent to videoVisited as the second flag. The stored copy is
     * what survives leaving the app.
     */
    private Boolean mIntertitialVisited = false;
    /**
     * Set when the ad opens. On resume, a stored true value triggers the report to the server.
     */
    private Boolean mProcessIntertitial = false;

    /**
     * Last progress applied, between 0 and 100 after any update. It outlives the view, so a
     * recreated view shows it in the text while the bar restarts at 0.
     */
    private float mProgress = 0;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i("CANDELA", this.getClass().getName() + ".onCreate");

    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        Log.i("CANDELA", this.getClass().getName() + ".onCreateView");
        View v = inflater.inflate(R.layout.fragment_credits, null);

        ButterKnife.bind(this, v);

        ((MainActivity)getBaseActivity()).setElevation(5);
        // The bar works in whole percent of 0 to 100, and updateProgress truncates the float value
        // to fit it.
        mProgressBar.setProgress(0);
        mProgressBar.setMax(100);
        mProgressTextView.setText(String.format(Locale.getDefault(), "%.02f", mProgress) + "%");

        navigateUp(false);

        return v;
    }

    @Override
    public void onStart() {
        super.onStart();

        setupAds();

        Log.i("CANDELA", this.getClass().getName() + ".onStart.");

        // On the first start, only the welcome dialog is shown and the flag is stored. Progress is
        // not requested on that pass, so the bar stays at 0 until a later onStart.
        if(!ClientUtils.storeBoolean("skip_help")) {
            ClientUtils.store("skip_help", "true");

            showInfoDialog(getString(R.string.bienvenido_title), getString(R.string.bienvenido_desc), new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ((MainActivity)getBaseActivity()).help();
                }
            });
        } else {

            mLoading.start();

            // A reply with "error" shows it and sets progress to 0. So does a missing or
            // unparseable "progress" value, since v keeps its 0 default. For example,
            // {"progress":"42.5"} gives 42.5.
            DataService.getInstance().requestProgress(new DataService.MapListener() {
                @Override
                public void onSuccess(Map<String, Object> result) {

                    mLoading.stop();

                    float v = 0;

                    if (result.containsKey("error")) {
                        showErrorDialog(result.get("error").toString());
                    } else if (result.containsKey("progress")) {
                        try {
                            v = Float.valueOf(result.get("progress").toString());
                        } catch (Exception e) {
                            Log.w("CANDELA", e.getMessage(), e);
                        }
                    } else {
                        Log.i("CANDELA", "No progress received");
                    }

                    updateProgress(v);
                }
            }, new DataService.ErrorListener() {
                @Override
                public void onError(DataService.DataServiceException exception) {

                    mLoading.stop();

                    Log.e("CANDELA", "Error getting progress!");
                    // A failed request also resets the display to 0 rather than leaving the
                    // earlier value.
                    updateProgress(0);
                }
            });
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.i("CANDELA", this.getClass().getName() + ".onResume.");
        processInitValues();
    }

    /**
     * Runs in onResume, after onStart's requestNewInterstitial has reset the in-memory flags. The
     * stored values therefore win and carry the state of an ad shown before leaving. Both stored
     * flags are cleared before reporting, so one ad is reported once.
     */
    private void processInitValues() {
        mIntertitialVisited = ClientUtils.storeBoolean("sms.mIntertitialVisited");
        mProcessIntertitial = ClientUtils.storeBoolean("sms.mProcessIntertitial");

        Log.i("CANDELA", "Restoring process ad: " + mProcessIntertitial + ", Visited: " + mIntertitialVisited);

        if (mProcessIntertitial) {
            ClientUtils.store("sms.mIntertitialVisited", "false");
            ClientUtils.store("sms.mProcessIntertitial", "false");

            mismensajes_share_vi_completed();
        }
    }

    private void setupAds() {
        Log.i("CANDELA", "setupAds");

        // onOpened and onClicked write to storage as well as to the fields. Showing the ad can
        // take the user out of this screen, and processInitValues reads storage when they come
        // back.
        mListener = new AdColonyInterstitialListener() {
            @Override
            public void onRequestFilled(AdColonyInterstitial ad) {
                mInterstitial = ad;
                Log.i("CANDELA", "New Ad loaded");

                // An impression is reported for each filled request, even when the fragment is no
                // longer attached.
                DataService.getInstance().impression();

                // getResources needs the fragment attached, and the listener can fire after it has
                // left the screen.
                if(isAdded()) {
                    mLoadingAd.stop();
                    // Green marks the card as ready. requestNewInterstitial turns it grey while
                    // loading.
                    mImageBg.setCardBackgroundColor(getResources().getColor(R.color.recargadobleacuba_verde));
                }
            }

            @Override
            public void onRequestNotFilled(AdColonyZone zone) {
                Log.e("CANDELA", "Failed to load ad!");

                if(isAdded()) {
                    mLoadingAd.stop();
                }
            }

            @Override
            public void onOpened(AdColonyInterstitial ad) {
                Log.i("CANDELA", "Ad shown");

                mProcessIntertitial = true;
                ClientUtils.store("sms.mProcessIntertitial", "true");
            }

            @Override
            public void onClosed(AdColonyInterstitial ad) {
                Log.i("CANDELA", "Ad dismissed");
            }

            @Override
            public void onLeftApplication(AdColonyInterstitial ad) {
                Log.i("CANDELA", "Ad left application");
            }

            @Override
            public void onClicked(AdColonyInterstitial ad) {
                Log.i("CANDELA", "Ad clicked");

                mIntertitialVisited = true;
                ClientUtils.store("sms.mIntertitialVisited", "true");
            }
        };

        requestNewInterstitial();
    }

    private void requestNewInterstitial() {
        Log.i("CANDELA", "Requesting Ad...");

        // Only the fields are reset here, not the stored flags, so an ad result saved before
        // leaving is still read by the next onResume.
        mIntertitialVisited = false;
        mProcessIntertitial = false;
        mImageBg.setCardBackgroundColor(getResources().getColor(R.color.recargadobleacuba_grey));

        mLoadingAd.start();
        mInterstitial = null;

        AdColony.requestInterstitial(getString(R.string.adcolony_zone_id), mListener);
    }



    //region SHARE

    private void shareFb() {
    }

    private void mismensajes_share_vi_completed() {
        Log.i("CANDELA", "mismensajes_share_vi_completed");
        showProgressDialog(getString(R.string.sending_data));

        // The first argument is always true, and the second tells the server whether the ad was
        // clicked.
        DataService.getInstance().videoVisited(true, mIntertitialVisited, new DataService.MapListener() {
            @Override
            public void onSuccess(Map<String, Object> result) {

                hideProgressDialog();
                // Gone from the screen (a tab change, a rotation): onStart asks for the progress
                // and an ad again when it is back.
                if (!isAdded()) return;
                requestNewInterstitial();

                // Starts from the current progress, so a reply with no usable "progress" leaves
                // the display unchanged rather than dropping it to 0.
                float v = mProgress;
                if (result.containsKey("progress")) {
                    try {
                        final float progressValue = Float.valueOf(result.get("progress").toString());
                        v = progressValue;

                    } catch (Exception e) {
                        Log.w("CANDELA", e.getMessage(), e);
                    }
                } else {
                    Log.i("CANDELA", "No progress received");
                }

                // When the reply carries "msg", the new progress is applied only once the user
                // taps the dialog. The title defaults to a local string unless the reply supplies
                // "title".
                if (result.containsKey("msg")) {
                    String title = getString(R.string.enhorabuena);
                    if (result.containsKey("title")) {
                        title = result.get("title").toString();
                    }

                    final float newProgress = v;
                    showInfoDialog(title, result.get("msg").toString(), new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            updateProgress(newProgress);
                        }
                    });
                } else {
                    updateProgress(v);
                }

            }
        }, new DataService.ErrorListener() {
            @Override
            public void onError(DataService.DataServiceException exception) {
                hideProgressDialog();
                if (!isAdded()) return;
                // A failed report still asks for a new ad, so the card does not stay without one.
                requestNewInterstitial();
            }
        });
    }

    //endregion


    private void updateProgress(float value) {

        // Callbacks can arrive after the fragment has left its activity. getString and
        // getResources would then fail, so the update is dropped.
        if (!isAdded()) {
            return;
        }

        Log.i("CANDELA", "Current progress is " + mProgress);
        // Values above 100 are clamped to exactly 100, so the equality check below holds for any
        // value of 100 or more. For example, 120 gives a full bar, "100.00%" and the completed
        // state. A value of 37.9 gives a bar at 37 and text "37.90%", with the decimal separator
        // following the default locale.
        mProgress = Math.min(value, 100);
        mProgressBar.setProgressWithAnim((new Float(mProgress)).intValue());

        mProgressTextView.setText(String.format(Locale.getDefault(), "%.02f", mProgress) + "%");

        if (mProgress == 100) {
            mProgressDesc.setText(getString(R.string.completado));
            mProgressButton.setVisibility(View.VISIBLE);
            mImageBg.setCardBackgroundColor(getResources().getColor(R.color.recargadobleacuba_verde));

        } else {
            mProgressDesc.setText(getString(R.string.completa));
            mProgressButton.setVisibility(View.GONE);
        }
    }

    @OnClick(R.id.progress_button)
    protected void onCompletedPressed(View v) {
        ((MainActivity)getBaseActivity()).showFragment(ContactsFragment.newInstance());
    }

    //region INTERSTITIAL

    @OnClick(R.id.button_video)
    protected void onVideoPressed(View v) {

        // Taps are ignored while the initial progress request is still spinning.
        if (mLoading.isStart()) {
            return;
        }

        if (mInterstitial != null) {
            videoAvailable();
        } else {
            showInfoDialog(getString(R.string.video_no_disponible_title), getString(R.string.video_no_disponible_desc));
        }
    }

    private void videoAvailable() {
        showProgressDialog(getString(R.string.loading_data));

        // The server decides before the ad is shown. An "error" reply shows that error, a "msg"
        // reply shows a dialog whose tap plays the ad, and any other reply plays the ad at once.
        DataService.getInstance().requestVideo(true, new DataService.MapListener() {
            @Override
            public void onSuccess(Map<String, Object> result) {

                hideProgressDialog();
                if (!isAdded()) return;
                if (result.containsKey("error")) {
                    showErrorDialog(result.get("error").toString());
                } else if (result.containsKey("msg")) {
                    showInfoDialog(getString(R.string.tenemos_video), result.get("msg").toString(),
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // onStart (back from elsewhere) asks for a new ad, which may
                                    // not have arrived yet.
                                    if (mInterstitial != null) {
                                        mInterstitial.show();
                                    } else {
                                        showInfoDialog(getString(R.string.video_no_disponible_title), getString(R.string.video_no_disponible_desc));
                                    }
                                }
                            });

                } else {
                    mInterstitial.show();
                }
            }
        }, new DataService.ErrorListener() {
            @Override
            public void onError(DataService.DataServiceException exception) {
                hideProgressDialog();
                if (!isAdded()) return;
                // Any request failure shows the same generic local message, not the server's.
                showErrorDialog(getString(R.string.en_estos_momentos));
            }
        });

    }

    //endregion


    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }
}
