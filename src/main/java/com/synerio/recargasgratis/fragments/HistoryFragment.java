/*
 * Shows the user's recharge history as a swipeable list with pull-to-refresh and a three-way
 * segmented filter. Each load fetches records through DataService into mAllRecargas, and
 * filterData rebuilds mRecargas from it according to mTipoSelected before telling the list adapter
 * to redraw. The adapter reads mRecargas directly, so the two lists and the selected filter are
 * the state shared between the callbacks. onCreateView binds the views before any listener can
 * fire, onStart starts a load with a progress dialog, and a pull reloads without one.
 */
package com.synerio.recargasgratis.fragments;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.baoyz.swipemenulistview.SwipeMenuAdapter;
import com.baoyz.swipemenulistview.SwipeMenuListView;
import com.synerio.library.data.model.Recarga;
import com.synerio.library.data.services.DataService;
import com.synerio.library.fragments.BaseFragment;
import com.synerio.library.utils.FontManager;
import com.synerio.library.utils.FormatUtils;
import com.synerio.library.utils.JSONUtils;
import com.synerio.recargasgratis.R;
import com.synerio.recargasgratis.activities.MainActivity;

import info.hoang8f.android.segmented.SegmentedGroup;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class HistoryFragment extends BaseFragment {

    @Bind(R.id.table_view)
    protected SwipeMenuListView mTableView;

    @Bind(R.id.table_view_empty)
    protected View mTableViewEmpty;

    @Bind(R.id.pull2refresh)
    protected SwipeRefreshLayout mPull2Refresh;

    @Bind(R.id.tipo_recarga)
    protected SegmentedGroup mTipoRecarga;

    /**
     * mRecargas is the filtered list the adapter shows; mAllRecargas holds every record from the
     * last successful load. Both are replaced with new lists rather than cleared.
     */
    protected List<Recarga> mRecargas = new ArrayList<>();
    protected List<Recarga> mAllRecargas = new ArrayList<>();

    /**
     * 0 shows all records, 1 only those whose result is 1, and 2 those with no result or result 0;
     * it is set from the segmented control.
     */
    private Integer mTipoSelected = 0;

    public HistoryFragment() {

    }

    public static HistoryFragment newInstance() {
        return new HistoryFragment();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.d("CANDELA", getClass().getName() + ".onCreate");
    }

    @Override
    public @Nullable
    View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        Log.d("CANDELA", getClass().getName() + ".onCreateView");

        View root = inflater.inflate(R.layout.fragment_history, null);
        // Binding has to come before the setup below, which dereferences the bound fields.
        ButterKnife.bind(this, root);

        ((MainActivity) getBaseActivity()).setElevation(0);

        // A pull reloads with sholdLoad false, so the swipe spinner is the only indicator; both
        // load callbacks switch it off.
        mPull2Refresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadData(false);
            }
        });

        mTableView.setAdapter(new BaseAdapter() {
            @Override
            public int getCount() {
                // Size and items are read from mRecargas at call time, so once filterData swaps
                // the list, notifyDataSetChanged makes the list pick up the new contents.
                return mRecargas.size();
            }

            @Override
            public Object getItem(int i) {
                return mRecargas.get(i);
            }

            @Override
            public long getItemId(int i) {
                return i;
            }

            @Override
            public View getView(int i, View convertView, ViewGroup parent) {
                View cell = convertView;
                // Recycled cells are reused as they are, so every field below is set on each call
                // to keep values from an earlier row from showing.
                if (cell == null) {
                    LayoutInflater inflater = (LayoutInflater) getBaseActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    cell = inflater.inflate(R.layout.cell_recarga, parent, false);
                }

                TextView reca_date = cell.findViewById(R.id.recarga_date);
                TextView reca_price = cell.findViewById(R.id.recarga_price);
                TextView reca_number = cell.findViewById(R.id.recarga_number);
                TextView reca_name = cell.findViewById(R.id.recarga_name);
                TextView reca_cupon = cell.findViewById(R.id.recarga_cupon);
                CardView reca_cantidad = cell.findViewById(R.id.cantidad);
                TextView reca_promocion = cell.findViewById(R.id.recarga_promocion);
                TextView reca_value = cell.findViewById(R.id.recarga_value);
                reca_value.setTypeface(FontManager.getInstance().getFont("fonts/MuseoSans-500.otf"));

                Recarga recarga = mRecargas.get(i);

                reca_date.setText(new SimpleDateFormat("dd/MM/yyyy HH:mm").format(recarga.getCreation_date()));
                float amount = 0f;
                reca_price.setText(String.format(Locale.getDefault(), "%.02f", amount) + "€");
                reca_number.setText(FormatUtils.formatPhoneInternational(recarga.getNumber(), getString(R.string.country)));
                reca_name.setText(recarga.getName());

                // The coupon is shown only when it is not JSON null, not null and not empty;
                // otherwise the text is blanked so a recycled cell loses its old coupon.
                if (!JSONUtils.isNull(recarga.getCupon()) && recarga.getCupon() != null && recarga.getCupon().length() > 0) {
                    reca_cupon.setText(recarga.getCupon());
                } else {
                    reca_cupon.setText("");
                }

                // A result that parses to 1 colours the amount card green; a null result or any
                // other number gives the default colour.
                if (recarga.getResult() != null && 1 == (Integer.valueOf(recarga.getResult()))) {
                    reca_cantidad.setCardBackgroundColor(getResources().getColor(R.color.recargadobleacuba_verde));
                } else {
                    reca_cantidad.setCardBackgroundColor(getResources().getColor(R.color.recargadobleacuba));
                }

                Integer saldo;
                // Plain records show the value truncated to an int plus the currency, for example
                // value 10.7 with currency "€" gives "10€". Nauta records show the value divided
                // by the hours and truncated, for example 20 over 3 hours gives "6 h.".
                if (!recarga.isNauta()) {
                    reca_promocion.setText("");
                    reca_promocion.setVisibility(View.GONE);
                    saldo = recarga.getValue().intValue();
                    reca_value.setText(saldo + recarga.getCurrency());
                } else {
                    reca_promocion.setText("");
                    reca_promocion.setVisibility(View.GONE);
                    saldo = recarga.getValue().intValue();
                    reca_value.setText(((int) (saldo / recarga.getHoras())) + " h.");
                }

                // Only the last row shows separator2 instead of separator; both are set in either
                // branch because the cell may be recycled from another position.
                if (i == mRecargas.size() - 1) {
                    cell.findViewById(R.id.separator).setVisibility(View.GONE);
                    cell.findViewById(R.id.separator2).setVisibility(View.VISIBLE);
                } else {
                    cell.findViewById(R.id.separator).setVisibility(View.VISIBLE);
                    cell.findViewById(R.id.separator2).setVisibility(View.GONE);
                }

                return cell;
            }
        });

        mTipoRecarga.setTintColor(Color.WHITE, getResources().getColor(R.color.recargadobleacuba));

        mTipoRecarga.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // An id other than these three leaves mTipoSelected unchanged but still refilters.
                if (checkedId == R.id.tipo_2) {
                    mTipoSelected = 2;
                } else if (checkedId == R.id.tipo_1) {
                    mTipoSelected = 1;
                } else if (checkedId == R.id.tipo_0) {
                    mTipoSelected = 0;
                }
                Log.d("CANDELA", "NEw selected: " + String.valueOf(mTipoSelected));
                filterData();
            }
        });

        // When tipo_0 is not already checked, this fires the listener above, which filters the
        // current mAllRecargas with the all option.
        mTipoRecarga.check(R.id.tipo_0);

        navigateUp(false);

        return root;
    }

    @Override
    public void onStart() {
        super.onStart();

        // Loading here reloads the history each time the fragment starts, with the progress dialog
        // shown.
        loadData(true);
    }

    private void filterData() {
        Log.d("CANDELA", "Selected: " + mTipoSelected);
        // A new list is built rather than clearing the old one; the adapter reads the field on
        // each call, so it sees the new list after the notify below.
        mRecargas = new ArrayList<>();

        for (Recarga recarga : mAllRecargas) {
            if (mTipoSelected == 2) {
                // Null and 0 both count here, so a result other than 0 or 1 appears in neither
                // filtered tab and shows only under all.
                if (recarga.getResult() == null || Integer.valueOf(recarga.getResult()) == 0) {
                    mRecargas.add(recarga);
                }
            } else if (mTipoSelected == 1) {
                if (recarga.getResult() != null && 1 == (Integer.valueOf(recarga.getResult()))) {
                    mRecargas.add(recarga);
                }
            } else {
                mRecargas.add(recarga);
            }
        }

        mTableView.setBackgroundColor(getResources().getColor(android.R.color.transparent));

        if (mAllRecargas.size() == 0) {
            mTableViewEmpty.setVisibility(View.VISIBLE);
        } else {
            mTableViewEmpty.setVisibility(View.INVISIBLE);
        }

        // SwipeMenuListView wraps the adapter given to setAdapter in a SwipeMenuAdapter, so the
        // inner BaseAdapter is unwrapped to notify it.
        BaseAdapter wrapperAdapter = (BaseAdapter) ((SwipeMenuAdapter) mTableView.getAdapter()).getWrappedAdapter();
        wrapperAdapter.notifyDataSetChanged();
    }

    private void loadData(boolean sholdLoad) {
        // Only the load from onStart shows the dialog, but both callbacks call hideProgressDialog
        // either way.
        if (sholdLoad) {
            showProgressDialog(getString(R.string.loading_data));
        }
        DataService.getInstance().loadRecharges(new DataService.ListListener<Recarga>() {
            @Override
            public void onSuccess(List<Recarga> result) {
                // The dialog and spinner are stopped before the isAdded check, so they are
                // dismissed even when the fragment has left the screen.
                hideProgressDialog();
                mPull2Refresh.setRefreshing(false);
                // Gone from the screen (a tab change during a pull, say): onStart loads again.
                if (!isAdded()) return;
                // The result is copied into a fresh list, then filterData derives mRecargas from
                // it using the current tab.
                mAllRecargas = new ArrayList<>();
                mAllRecargas.addAll(result);
                filterData();
            }
        }, new DataService.ErrorListener() {
            @Override
            public void onError(DataService.DataServiceException e) {
                hideProgressDialog();
                mPull2Refresh.setRefreshing(false);
                if (!isAdded()) return;
                // Business errors show the service's own message; any other failure shows the
                // generic en_estos_momentos string.
                showErrorDialog(e.isBusinessError() ? e.getMessage() : getString(R.string.en_estos_momentos));
            }
        });
    }
}
