/*
 * Lists the device's phone contacts that pass a mobile-number check, and hands a chosen name and
 * number to ProductsFragment through MainActivity. onCreateView binds the list and shows a
 * one-time notice, then calls checkPermissions. That method either loads contacts at once or asks
 * for READ_CONTACTS, in which case loading happens in onRequestPermissionsResult. loadAllContacts
 * fills the shared mContacts list that the inner ContactsAdapter reads, with position 0 kept for a
 * header row. A number can also come from NewContactActivity through the options menu and returns
 * in onActivityResult.
 */
package com.synerio.recargasgratis.fragments;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.synerio.library.fragments.BaseFragment;
import com.synerio.library.utils.ClientUtils;
import com.synerio.library.utils.FormatUtils;
import com.synerio.recargasgratis.R;
import com.synerio.recargasgratis.activities.MainActivity;
import com.synerio.recargasgratis.activities.NewContactActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ContactsFragment extends BaseFragment {

    /**
     * Request codes that route results back: NEW_CONTACT for NewContactActivity in
     * onActivityResult, and PERMISSIONS_CODE for the READ_CONTACTS request in
     * onRequestPermissionsResult. The two must stay distinct.
     */
    private static final int NEW_CONTACT = 302;
    private static final int PERMISSIONS_CODE = 303;

    @Bind(R.id.table_view)
    protected RecyclerView mTableView;

    /**
     * Contacts shown by the adapter, each a map with the keys "name" and "phone", filled in
     * display-name order by loadAllContacts. List index i appears at adapter position i + 1.
     */
    private List<Map<String, String>> mContacts = new ArrayList<Map<String, String>>();

    public static ContactsFragment newInstance(){
        return new ContactsFragment();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d("CANDELA", getClass().getName() + ".onCreate");
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item){
        Log.d("CANDELA", getClass().getName() + ".onOptionsItemSelected: " + item.getItemId());
        // The keyboard menu item opens NewContactActivity for a result, and the contact entered
        // there comes back in onActivityResult under NEW_CONTACT.
        if (item.getItemId() == R.id.keyboard){
            Intent newActivity = new Intent(getBaseActivity(), NewContactActivity.class);
            startActivityForResult(newActivity, NEW_CONTACT);
            getBaseActivity().overridePendingTransition(R.anim.slide_in_up,R.anim.no_anim);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater){
        Log.d("CANDELA", getClass().getName() + ".onCreateOptionsMenu");
        inflater.inflate(R.menu.navigation_contact, menu);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.d("CANDELA", getClass().getName() + ".onActivityResult requestCode: " + requestCode + ", resultCode: " + resultCode);
        Log.d("CANDELA", "data: " + data + ", " + (data != null ? data.getExtras() : "no data"));
        // Every extra of the returned intent is logged with its value and class, whatever the
        // request code or result.
        if (data != null && data.getExtras() != null){
            for (String key : data.getExtras().keySet()) {
                Object value = data.getExtras().get(key);
                Log.d("CANDELA", String.format("%s %s (%s)", key,
                        value != null ? value.toString():"",
                        value != null ? value.getClass().getName() : "null"));
            }
        }
        // Only an OK result for NEW_CONTACT moves on, reading the name from the "nombre" extra and
        // the number from "mobile". Any other result is only logged.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == NEW_CONTACT){
                loadProducts(data.getStringExtra("nombre"), data.getStringExtra("mobile"));
            }
        } else {
            Log.w("CANDELA", "Warning: activity result not ok (" + resultCode + ") for request code " + requestCode);
        }
    }

    /**
     * Both entry points end here: a tapped row and a contact returned from NewContactActivity. The
     * cast means the host activity must be a MainActivity for ProductsFragment to be shown.
     */
    private void loadProducts(String name, String mobile){
        Log.d("CANDELA", "Products for: " + name + "," + mobile);
        ((MainActivity)getBaseActivity()).showFragment(ProductsFragment.newInstance(name, mobile));
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        Log.d("CANDELA", getClass().getName() + ".onCreateView");
        View rootView = inflater.inflate(R.layout.fragment_contacts, null);
        ButterKnife.bind(this, rootView);
        mTableView.setLayoutManager(new LinearLayoutManager(getBaseActivity()));
        mTableView.setAdapter(new ContactsAdapter());

        // The "skip_contacts" flag is stored before the notice is shown, so the notice appears
        // only the first time. On that first visit the permission check waits until the notice's
        // button is clicked, while later visits check permissions straight away.
        if (!ClientUtils.storeBoolean("skip_contacts")){
            ClientUtils.store("skip_contacts", "true");
            // The [PREFIX] placeholder in the contacts text is replaced by the prefix string
            // resource.
            String text = TextUtils.replace(getString(R.string.contacts),
                    new String[]{"[PREFIX]"},
                    new String[]{getString(R.string.prefix)}).toString();
            showInfoDialog(getString(R.string.atencion), text, new View.OnClickListener(){
                @Override
                public void onClick(View v){
                    checkPermissions();
                }
            });
        } else {
            checkPermissions();
        }

        navigateUp(true);
        // This makes the framework call onCreateOptionsMenu, so without it the keyboard item would
        // never appear.
        setHasOptionsMenu(true);

        return rootView;
    }

    /**
     * Above LOLLIPOP, contacts load only if READ_CONTACTS is already granted; otherwise a request
     * is made and loading continues in onRequestPermissionsResult. Older SDK levels load directly.
     * Any exception from loading is logged, and the list keeps what it already held.
     */
    private void checkPermissions(){
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) {
            if(ContextCompat.checkSelfPermission(getBaseActivity(), Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED){
                requestPermissions(new String[]{Manifest.permission.READ_CONTACTS}, PERMISSIONS_CODE);
            } else {
                try {
                    loadAllContacts();
                } catch(Exception e){
                    Log.w("CANDELA", e.getMessage(), e);
                }
            }
        } else {
            try {
                loadAllContacts();
            } catch(Exception e){
                Log.w("CANDELA", e.getMessage(), e);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        Log.d("CANDELA", getClass().getName() + ".onRequestPermissionsResult");
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Each returned permission is paired with the grant result at the same index. Contacts
        // load only when READ_CONTACTS is granted, so a denial leaves just the header row.
        if (requestCode == PERMISSIONS_CODE) {
            for (int i = 0; i < permissions.length; i++) {
                String permission = permissions[i];
                int grantResult = grantResults[i];
                if (permission.equals(Manifest.permission.READ_CONTACTS) &&
                        grantResult == PackageManager.PERMISSION_GRANTED) {
                    try{
                        loadAllContacts();
                    } catch(Exception e){
                        Log.w("CANDELA", e.getMessage(), e);
                    }
                }
            }
        }
    }

    /**
     * Adapter over mContacts with one extra header row at position 0. getItemCount is therefore
     * the contact count plus one, and contact rows are offset by one.
     */
    public class ContactsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        public static final int HEADER = 0;
        public static final int ITEM = 1;

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            if (viewType == HEADER) {
                View view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.contacts_header, parent, false);
                return new ViewHolderHeader(view);
            } else if (viewType == ITEM) {
                View view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.contacts_list_item, parent, false);
                return new ViewHolderContact(view);
            }

            // getItemViewType returns only HEADER or ITEM, so this line is reached only for some
            // other view type.
            throw new RuntimeException("Could not inflate layout");
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
            if (viewHolder instanceof ViewHolderContact) {
                ViewHolderContact holder = (ViewHolderContact) viewHolder;

                // Adapter positions start after the header, so position 3 shows mContacts index 2.
                int finalPos = position - 1;
                if (finalPos < mContacts.size()) {

                    holder.mItem = mContacts.get(finalPos);
                    Log.i("CANDELA", "onBindViewHolder, item: " + holder.mItem);

                    holder.mName.setText(holder.mItem.get("name"));
                    holder.mPhone.setText(holder.mItem.get("phone"));
                    // Initials are the first two characters of the name in upper case, so "ana"
                    // gives "AN". A one-character name is used whole.
                    holder.mInitials.setText(
                            (holder.mItem.get("name").length() > 1 ?
                                    holder.mItem.get("name").substring(0, 2) :
                                    holder.mItem.get("name")).toUpperCase()
                    );

                    // This holds only for the last contact. With three contacts getItemCount is 4,
                    // and finalPos 2 equals 4 - 2, so that row shows the second separator instead
                    // of the first.
                    if (finalPos == getItemCount() - 2){
                        holder.mSeparator.setVisibility(View.GONE);
                        holder.mSeparator2.setVisibility(View.VISIBLE);
                    } else {
                        holder.mSeparator.setVisibility(View.VISIBLE);
                        holder.mSeparator2.setVisibility(View.GONE);
                    }
                } else {
                    // A position with no contact clears mItem, so the holder keeps no entry from
                    // an earlier bind.
                    holder.mItem = null;
                }
            } else {
                Log.e("CANDELA", "no instance of viewholder found");
            }
        }

        @Override
        public int getItemCount() {
            return (mContacts.size() + 1);
        }

        @Override
        public int getItemViewType(int position) {
            Log.i("CANDELA", "getItemViewType position: " + position);
            return (position == 0) ? HEADER : ITEM;
        }

        public class ViewHolderHeader extends RecyclerView.ViewHolder {

            public ViewHolderHeader(View view) {
                super(view);
                ButterKnife.bind(this, view);
            }
        }

        /**
         * Row holder for one contact; mItem is set on each bind and read when the row background
         * is clicked.
         */
        public class ViewHolderContact extends RecyclerView.ViewHolder implements View.OnClickListener {

            @Bind(R.id.separator)
            protected View mSeparator;
            @Bind(R.id.separator2)
            protected View mSeparator2;
            @Bind(R.id.bg)
            protected View mBg;
            @Bind(R.id.name)
            protected TextView mName;
            @Bind(R.id.phone)
            protected TextView mPhone;
            @Bind(R.id.initials)
            protected TextView mInitials;

            public Map<String, String> mItem;

            public ViewHolderContact(View view) {
                super(view);
                ButterKnife.bind(this, view);
                mBg.setOnClickListener(this);
            }

            @Override
            public void onClick(View view){
                Log.d("CANDELA", "onClick " + mItem);
                // The stored phone is in international display form, so it is converted back to
                // E.164 and checked against the same prefix and length rule used during loading. A
                // number that passes loads products; one that fails shows an error dialog.
                String name = mItem.get("name");
                String mobile = FormatUtils.formatPhoneE164(mItem.get("phone"), getString(R.string.country));
                Log.d("CANDELA", "Products for " + name + "," + mobile);
                if (FormatUtils.matchesMobile(mobile,
                        getString(R.string.prefix),
                        Integer.valueOf(getString(R.string.min_length)),
                        Integer.valueOf(getString(R.string.max_length)))){
                    loadProducts(name, mobile);
                } else {
                    showErrorDialog(getString(R.string.celular_invalido4));
                }
            }
        }
    }

    /**
     * Reads every phone row from the contacts provider sorted by display name and normalises each
     * number to E.164 using the country resource. Only numbers that match the mobile prefix and
     * length limits are kept. The adapter is then told to refresh.
     */
    private void loadAllContacts() {

        Log.d("CANDELA", "Loading contacts...");

        Map<String, String> allNumbers = new HashMap<>();
        long start = SystemClock.uptimeMillis();
        Uri phones = ContactsContract.CommonDataKinds.Phone.CONTENT_URI;
        Cursor cursor = getBaseActivity().getContentResolver().query(
                phones,
                new String[] {
                        ContactsContract.CommonDataKinds.Phone.NUMBER,
                        ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                        ContactsContract.CommonDataKinds.Phone._ID,
                        ContactsContract.CommonDataKinds.Phone._ID},
                ContactsContract.CommonDataKinds.Phone.HAS_PHONE_NUMBER,
                null,
                ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME + " ASC");
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            String number = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
            String name = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
            Log.d("con ", "name "+ name + "  PhoeContactID "+
                    cursor.getInt(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone._ID))+"  ContactID "+
                    cursor.getInt(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone._ID)));

            // Keep each valid mobile number only once
            number = FormatUtils.formatPhoneE164(number, getString(R.string.country));
            if (FormatUtils.matchesMobile(number,
                    getString(R.string.prefix),
                    Integer.valueOf(getString(R.string.min_length)),
                    Integer.valueOf(getString(R.string.max_length)))){
                // allNumbers is keyed by the E.164 number and rows arrive in name order. When two
                // contacts share a number, only the alphabetically first name is listed.
                if (!allNumbers.containsKey(number)) {
                    allNumbers.put(number, name);
                    Map<String, String> pair = new HashMap<String, String>();
                    pair.put("name", name);
                    // The list shows the international format, while the E.164 form serves only as
                    // the key for spotting repeated numbers.
                    pair.put("phone", FormatUtils.formatPhoneInternational(number, getString(R.string.country)));
                    mContacts.add(pair);
                }
            }
            cursor.moveToNext();
        }

        cursor.close();
        long enl = SystemClock.uptimeMillis() - start;
        Log.d("END", "TimeForContacts " + enl + " ms");

        // This makes the adapter rebind, so the new rows appear below the header.
        mTableView.getAdapter().notifyDataSetChanged();
    }
}
