/*
 * Shows the top-up products available for a name and mobile number, grouped by operator, and
 * submits the chosen product as a recharge order. onResume fetches the product list, groups the
 * items by operator_name into mOperators and preselects the alphabetically first operator. A
 * horizontal operator list and a vertical product list both read the shared fields mOperators,
 * mCurrentOperator and mProduct rather than copies of them. Tapping an operator clears any chosen
 * product and disables Continue, and tapping a product enables it. Continue opens a confirmation
 * whose accept action runs saveOrder, which validates the recharge and only then requests it.
 */
package com.synerio.recargasgratis.fragments;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.synerio.library.data.model.Operator;
import com.synerio.library.data.model.Order;
import com.synerio.library.data.services.DataService;
import com.synerio.library.fragments.BaseFragment;
import com.synerio.library.utils.CustomTypefaceSpan;
import com.synerio.library.utils.FormatUtils;
import com.synerio.library.utils.ViewUtils;
import com.synerio.recargasgratis.R;
import com.synerio.recargasgratis.activities.MainActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Relies on BaseFragment for the progress, error and question dialogs, getBaseActivity,
 * getResourceId and analytics_event.
 */
public class ProductsFragment extends BaseFragment {

    /**
     * These view fields are filled by ButterKnife.bind in onCreateView and are unusable before
     * that call.
     */
    @Bind(R.id.nombre)
    protected TextView mNombreTextView;
    @Bind(R.id.celular)
    protected TextView mCelularTextView;
    @Bind(R.id.line4)
    protected LinearLayout mLine4;
    @Bind(R.id.table_view)
    protected RecyclerView mTableView;
    @Bind(R.id.table_view_operators)
    protected RecyclerView mOperatorsTableView;
    @Bind(R.id.continuar)
    protected Button mContinuarButton;


    /**
     * Set through newInstance, saved in onSaveInstanceState and restored in onViewStateRestored;
     * onResume loads products only when both mNombre and mCelular are non-empty.
     */
    private String mNombre;
    private String mCelular;
    /**
     * Maps each operator display name to its product maps, in server order. It starts empty, so
     * both adapters report zero items before the first load.
     */
    private Map<String, List<Map>> mOperators = new HashMap<>();
    /**
     * The selected product map, or null. Continue becomes enabled only after a product tap sets
     * this field, and onContinuarPressed reads it directly.
     */
    private Map mProduct;
    /**
     * The mOperators key whose products are listed; null makes products() return an empty list.
     */
    private String mCurrentOperator;

    /**
     * Values go through setters rather than an arguments Bundle, so after recreation they come
     * back only through the saved instance state.
     */
    public static ProductsFragment newInstance(String nombre, String celular) {
        ProductsFragment f = new ProductsFragment();
        f.setNombre(nombre);
        f.setCelular(celular);
        return f;
    }

    public void setNombre(String nombre) {
        mNombre = nombre;
    }

    public void setCelular(String celular) {
        mCelular = celular;
    }

    //LIFECYCLE

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d("CANDELA", getClass().getName() + ".onCreate");
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        Log.d("CANDELA", getClass().getName() + ".onCreateView");

        // Inflating with a null parent means the layout root's layout_* attributes are not
        // applied.
        View rootView = inflater.inflate(R.layout.fragment_products, null);

        ButterKnife.bind(this, rootView);

        // Operators scroll sideways, while products use the default vertical layout below.
        mOperatorsTableView.setLayoutManager(new LinearLayoutManager(getBaseActivity(), LinearLayoutManager.HORIZONTAL, false));
        mOperatorsTableView.setAdapter(new OperatorAdapter());

        mTableView.setLayoutManager(new LinearLayoutManager(getBaseActivity()));
        mTableView.setAdapter(new ProductAdapter());

        // The product area stays hidden until a load preselects an operator or the user taps one.
        mLine4.setVisibility(View.GONE);
        mTableView.setVisibility(View.GONE);
        navigateUp(true);
        // Without this call the system would not invoke onCreateOptionsMenu.
        setHasOptionsMenu(true);

        return rootView;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        Log.d("CANDELA", getClass().getName() + ".onCreateOptionsMenu");

        inflater.inflate(R.menu.navigation_fake, menu);
    }

    @Override
    public void onStart() {
        super.onStart();

        Log.d("CANDELA", getClass().getName() + ".onStart. " + mNombre + "," + mCelular);
        // onViewStateRestored runs before onStart, so restored values are already in the fields
        // when the labels are filled.
        mNombreTextView.setText(mNombre);
        mCelularTextView.setText(FormatUtils.formatPhoneInternational(mCelular, getString(R.string.country)));
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        Log.d("CANDELA", getClass().getName() + ".onSaveInstanceState. " + mNombre + "," + mCelular);
        outState.putString("nombre", mNombre);
        outState.putString("celular", mCelular);
    }

    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        Log.d("CANDELA", getClass().getName() + ".onViewStateRestored. " + mNombre + "," + mCelular+ ". SavedInstance: "+savedInstanceState);
        // A fresh instance has no bundle and keeps the values given to newInstance.
        if (savedInstanceState != null) {
            mNombre = savedInstanceState.getString("nombre");
            mCelular = savedInstanceState.getString("celular");
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        Log.d("CANDELA", getClass().getName() + ".onResume. " + mNombre + "," + mCelular);

        if (!TextUtils.isEmpty(mNombre) && !TextUtils.isEmpty(mCelular)) {

            showProgressDialog(getString(R.string.loading_data));

            // This runs on every resume, so returning to the fragment reloads the data and
            // discards the previous selection.
            DataService.getInstance().requestProducts(mNombre, mCelular, new DataService.ListListener<Map>() {
                @Override
                public void onSuccess(List<Map> productList) {

                    hideProgressDialog();

                    // Grouping example: items with operator_name "B", "A", "B" give {"A": [item2],
                    // "B": [item1, item3]}, so every list holds at least one item.
                    mOperators = new HashMap<>();
                    for (Map item : productList) {
                        List<Map> products = mOperators.get(item.get("operator_name").toString());
                        if (products == null) products = new ArrayList<>();
                        products.add(item);
                        mOperators.put(item.get("operator_name").toString(), products);
                    }
                    Log.d("CANDELA", "Operators: " + mOperators);

                    // Selection is reset before branching, so Continue cannot stay enabled for a
                    // product from the previous data.
                    mCurrentOperator = null;
                    mProduct = null;
                    mContinuarButton.setEnabled(false);
                    mLine4.setVisibility(View.GONE);
                    mTableView.setVisibility(View.GONE);

                    // For an empty result the lists stay hidden and only the error dialog shows;
                    // the operator list is still refreshed below and shows nothing.
                    if (productList.size() == 0) {
                        showErrorDialog(getString(R.string.sin_products));
                    } else {
                        // Preselects the first sorted operator; keys "B" and "A" select "A".
                        mCurrentOperator = operators().get(0);
                        mTableView.getAdapter().notifyDataSetChanged();
                        mLine4.setVisibility(View.VISIBLE);
                        mTableView.setVisibility(View.VISIBLE);
                    }
                    // Refreshed in both branches, so the veils follow the new mCurrentOperator.
                    mOperatorsTableView.getAdapter().notifyDataSetChanged();
                }
            }, new DataService.ErrorListener() {
                @Override
                public void onError(DataService.DataServiceException exception) {
                    hideProgressDialog();
                    // Business errors show the server's own message, and any other failure shows a
                    // generic text.
                    showErrorDialog(exception.isBusinessError() ? exception.getMessage() : getString(R.string.no_products));
                }
            });
        }
    }

    // TABLEVIEW OPERATORS

    public List<String> operators() {
        // HashMap key order is unspecified, so sorting gives the operator adapter a stable
        // position-to-operator mapping. A new list is built and sorted on every call.
        List<String> operators = new ArrayList(mOperators.keySet());
        Collections.sort(operators);
        return operators;
    }

    public String operatorCode(String operator) {
        // Lowercased "operator" field of the operator's first product. It is used as a resource
        // name for the logo, and the grouping guarantees the list has a first item.
        return mOperators.get(operator).get(0).get("operator").toString().toLowerCase();
    }

    public List<Map> products() {
        // Before an operator is chosen, the product adapter sees zero items.
        if (mCurrentOperator == null) return new ArrayList<>();
        return mOperators.get(mCurrentOperator);
    }


    /**
     * Holds no data of its own; notifyDataSetChanged after a change to mOperators or
     * mCurrentOperator is what refreshes it.
     */
    public class OperatorAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        public static final int ITEM = 1;

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent,
                                                          int viewType) {

            // ITEM is the only type getItemViewType returns; any other type throws.
            switch (viewType) {
                case ITEM:
                    View v1 = LayoutInflater.from(parent.getContext())
                            .inflate(R.layout.operator_list_item_horizontal, parent, false);
                    return new ViewHolderOperator(v1);
            }

            throw new RuntimeException("Could not inflate layout");
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

            Log.i("CANDELA", "onBindViewHolder, viewType: " + position);

            // There is only a default case, so every position is bound the same way.
            switch (position) {
                default:
                    ViewHolderOperator itemHolder = (ViewHolderOperator) holder;
                    // If the operator list shrank since the last layout, the holder's item is
                    // cleared instead of reading past the end.
                    if (position < operators().size()) {
                        itemHolder.mItem = new Operator(operators().get(position), operatorCode(operators().get(position)));
                        Log.i("CANDELA", "onBindViewHolder, item: " + itemHolder.mItem);
                        itemHolder.mName.setText(itemHolder.mItem.getName());

                        // The logo is the drawable whose resource name matches the operator code,
                        // resolved through the base activity.
                        itemHolder.mImage.setImageDrawable(ActivityCompat.getDrawable(getBaseActivity(), getBaseActivity().getResourceId(itemHolder.mItem.getCode())));
                        // A veil covers every operator except the selected one; the match ignores
                        // case.
                        itemHolder.mBgVeiled.setVisibility(itemHolder.mItem.getName().equalsIgnoreCase(mCurrentOperator) ? View.GONE : View.VISIBLE);
                    } else {
                        itemHolder.mItem = null;
                    }

                    break;
            }
        }

        @Override
        public int getItemCount() {
            return operators().size();
        }

        @Override
        public int getItemViewType(int position) {
            Log.i("CANDELA", "getItemViewType position: " + position);
            return ITEM;
        }

        public class ViewHolderOperator extends RecyclerView.ViewHolder
                implements View.OnClickListener {
            @Bind(R.id.image)
            protected ImageView mImage;
            @Bind(R.id.name)
            protected TextView mName;
            @Bind(R.id.container)
            protected View mBg;
            @Bind(R.id.veiled)
            protected View mBgVeiled;
            public Operator mItem;

            public ViewHolderOperator(View itemView) {
                super(itemView);

                ButterKnife.bind(this, itemView);

                // The image is cleared until onBindViewHolder sets the logo.
                mImage.setImageDrawable(null);
                mBg.setOnClickListener(this);
                mBgVeiled.setVisibility(View.GONE);
            }

            @Override
            public void onClick(View view) {
                Log.d("CANDELA", "onClick " + mItem);
                // Choosing an operator discards the product choice and disables Continue. It then
                // refreshes both lists, so the veils and the product rows follow the new operator,
                // and reveals the product area that was hidden at first.
                mCurrentOperator = mItem.getName();
                mProduct = null;
                mOperatorsTableView.getAdapter().notifyDataSetChanged();
                mContinuarButton.setEnabled(false);
                mTableView.getAdapter().notifyDataSetChanged();
                mLine4.setVisibility(View.VISIBLE);
                mTableView.setVisibility(View.VISIBLE);
            }
        }
    }

    // TABLEVIEW PRODUCT

    public class ProductAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        /**
         * As in the operator adapter, a single view type is used and any other throws in
         * onCreateViewHolder.
         */
        public static final int ITEM = 1;

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent,
                                                          int viewType) {

            switch (viewType) {
                case ITEM:
                    View v1 = LayoutInflater.from(parent.getContext())
                            .inflate(R.layout.product_list_item_horizontal, parent, false);
                    return new ViewHolderProduct(v1);
            }

            throw new RuntimeException("Could not inflate layout");
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

            Log.i("CANDELA", "onBindViewHolder, viewType: " + position);

            switch (position) {
                default:
                    ViewHolderProduct itemHolder = (ViewHolderProduct) holder;
                    // Same guard as the operator list: a position past the current products clears
                    // the holder's item.
                    if (position < products().size()) {
                        itemHolder.mItem = products().get(position);
                        Log.i("CANDELA", "onBindViewHolder, item: " + itemHolder.mItem);
                        itemHolder.mValue.setText(itemHolder.mItem.get("value").toString());
                        itemHolder.mReceived.setText(getString(R.string.reciben) + " " + itemHolder.mItem.get("received").toString());
                        // Map equals compares contents, so only the row equal to mProduct is
                        // unveiled.
                        itemHolder.mBgVeiled.setVisibility(itemHolder.mItem.equals(mProduct)?View.GONE:View.VISIBLE);

                        // A product named "Nauta", in any case, gets the wifi icon, and every
                        // other product gets the mobile icon.
                        if ("Nauta".equalsIgnoreCase(itemHolder.mItem.get("name").toString())) {
                            itemHolder.mImage.setImageDrawable(getResources().getDrawable(R.drawable.wifi));
                        } else {

                            itemHolder.mImage.setImageDrawable(getResources().getDrawable(R.drawable.movil_android));
                        }
                    } else {
                        itemHolder.mItem = null;
                    }
                    // Margins are set on every bind because holders are recycled between
                    // positions. Only the last row gets an 80dp bottom margin; with 5 products,
                    // position 4 gets 80dp and positions 0–3 get 10dp. The cast requires mBg's
                    // parent to be a LinearLayout.
                    LinearLayout.LayoutParams lp = ((LinearLayout.LayoutParams) itemHolder.mBg.getLayoutParams());
                    lp.setMargins(ViewUtils.dp2px(10), ViewUtils.dp2px(1), ViewUtils.dp2px(10), ViewUtils.dp2px(position == products().size() - 1 ? 80 : 10));
                    itemHolder.mBg.setLayoutParams(lp);
                    break;
            }
        }

        @Override
        public int getItemCount() {
            return products().size();
        }

        @Override
        public int getItemViewType(int position) {
            Log.i("CANDELA", "getItemViewType position: " + position);
            return ITEM;
        }

        public class ViewHolderProduct extends RecyclerView.ViewHolder
                implements View.OnClickListener {
            @Bind(R.id.value)
            protected TextView mValue;
            @Bind(R.id.received)
            protected TextView mReceived;
            @Bind(R.id.image)
            protected ImageView mImage;
            @Bind(R.id.container)
            protected View mBg;
            @Bind(R.id.veiled)
            protected View mBgVeiled;
            public Map<String, Object> mItem;

            public ViewHolderProduct(View itemView) {
                super(itemView);

                ButterKnife.bind(this, itemView);

                mBg.setOnClickListener(this);
                mBgVeiled.setVisibility(View.GONE);
            }

            @Override
            public void onClick(View view) {
                Log.d("CANDELA", "onClick " + mItem);
                // Selecting a product refreshes only the product list to move the veil, then
                // enables Continue.
                mProduct = mItem;
                mTableView.getAdapter().notifyDataSetChanged();
                mContinuarButton.setEnabled(true);
            }
        }
    }

    // BUTTONS

    @OnClick(R.id.continuar)
    protected void onContinuarPressed() {
        // The id is parsed as a double and truncated, so both "12" and "12.0" give 12. If parsing
        // throws, it is logged and the order value stays 0.
        double floatProduct = 0d;
        try {
            floatProduct = Double.valueOf(mProduct.get("id").toString());
        } catch (Exception e) {
            Log.w("CANDELA", e.getMessage(), e);
        }
        final Integer intProduct = (int) floatProduct;
        Log.d("CANDELA", "Float " + floatProduct + " Int: " + intProduct);
        // Fills the [VALUE] and [NAME] placeholders with the product value and the formatted phone
        // shown on screen, not the raw mCelular.
        Spanned message = (Spanned) TextUtils.replace(getString(R.string.seguro), new String[]{"[VALUE]", "[NAME]"}, new String[]{mProduct.get("value").toString(), mCelularTextView.getText().toString()});
        Spannable fancyText = new SpannableStringBuilder(message.toString());
        // Bolds the first occurrence of the value text. If the value "25" is first found at index
        // 9, the span covers 9 to 11, and a match inside earlier text would take the span there
        // instead.
        fancyText.setSpan(new CustomTypefaceSpan("fonts/MuseoSans-700.otf"), message.toString().indexOf(mProduct.get("value").toString()), message.toString().indexOf(mProduct.get("value").toString()) + mProduct.get("value").toString().length(), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
        fancyText.setSpan(new CustomTypefaceSpan("fonts/MuseoSans-700.otf"), message.toString().indexOf(mCelularTextView.getText().toString()), message.toString().indexOf(mCelularTextView.getText().toString()) + mCelularTextView.getText().toString().length(), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
        // Stays 0 when the product has no "operator" key or the lookup throws, and is passed to
        // the dialog as its icon resource.
        int resource = 0;
        if (mProduct.containsKey("operator")) {
            try {
                resource = getBaseActivity().getResourceId(mProduct.get("operator").toString().toLowerCase());
            } catch (Exception e) {
                Log.e("CANDELA", "Error", e);
            }
        }
        // The title is the product name and value. intProduct is final so the accept listener can
        // capture it, and there is no action on cancel.
        showQuestionDialog(resource, mProduct.get("name") + " " + mProduct.get("value"), fancyText, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                saveOrder(intProduct);
            }
        }, null);
    }

    // SAVE ORDER

    private void saveOrder(final Integer topUpValue) {

        // The order uses the stored name and raw mobile, not the formatted label text.
        final Order order = new Order();
        order.setName(mNombre);
        order.setMobile(mCelular);
        order.setTop_up_value(topUpValue);

        Log.d("CANDELA", "Top up value: "+topUpValue);

        // One progress dialog spans both requests and is hidden on each terminal path below.
        showProgressDialog(getString(R.string.sending_data));

        DataService.getInstance().validateRecharge(order, new DataService.BooleanListener() {
            @Override
            public void onSuccess(boolean result, String message) {

                if (result)
                    DataService.getInstance().requestRecharge(order, new DataService.MapListener() {
                        @Override
                        public void onSuccess(Map<String, Object> response) {

                            hideProgressDialog();

                            // "error" is checked before "success"; a response with neither shows
                            // the generic message.
                            if (response.containsKey("error")) {
                                showErrorDialog(response.get("error").toString());
                            } else if (response.containsKey("success")) {
                                // Both buttons return to tab 0 of MainActivity. The positive
                                // button also logs a Rate event and opens the market URL.
                                showQuestionDialog(getString(R.string.recarga_ok), getString(R.string.recarga_realizada), getString(R.string.dale), getString(R.string.luego), new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {

                                        ((MainActivity)getBaseActivity()).onTabReselected(0);

                                        // Double-brace initialization creates an anonymous HashMap
                                        // subclass holding the single Referer entry.
                                        HashMap<String, Object> params = new HashMap<String, Object>() {{
                                            put("Referer", "FreeTopUp");
                                        }};
                                        analytics_event("Rate", params);
                                        try {
                                            Intent i = new Intent(Intent.ACTION_VIEW);
                                            i.setData(Uri.parse(getString(R.string.market_url)));
                                            // Failures such as ActivityNotFoundException, when
                                            // nothing can handle the URL, are logged and the
                                            // dialog still closes normally.
                                            startActivity(i);
                                        } catch (Exception e) {
                                            Log.e("CANDELA", "Error", e);
                                        }
                                    }
                                }, new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {

                                        ((MainActivity)getBaseActivity()).onTabReselected(0);
                                    }
                                });
                            } else {
                                showErrorDialog(getString(R.string.en_estos_momentos));
                            }
                        }
                    }, new DataService.ErrorListener() {
                        @Override
                        public void onError(DataService.DataServiceException exception) {

                            hideProgressDialog();
                            showErrorDialog(getString(R.string.en_estos_momentos));
                        }
                    });
                else {

                    hideProgressDialog();
                    // A failed validation shows the server's message when there is one and a fixed
                    // invalid-number text otherwise.
                    if (!TextUtils.isEmpty(message))
                        showErrorDialog(message);
                    else {
                        showErrorDialog(getString(R.string.celular_invalido4));
                    }
                }
            }
        }, new DataService.ErrorListener() {
            @Override
            public void onError(DataService.DataServiceException exception) {
                hideProgressDialog();
                showErrorDialog(getString(R.string.en_estos_momentos));
            }
        });
    }

}
