/*
 * Shows the user's own decoded id and lets them ask a provider for help, either by typing an id
 * into an input field or by tapping a row in a list of past providers read from the content
 * provider. A CursorLoader created in onCreateView feeds onLoadComplete. That method shows one of
 * two containers depending on whether rows exist, builds the adapter and the swipe-to-delete menu
 * on the first non-empty load, and rebuilds the list of zalnolio ids used for status requests.
 * Every request and the logout are handed to the host through ClientWaitFragmentCallbacks.
 * onDestroyView tears down the loader and the adapter, so each new view starts fresh.
 */
package com.zalnolio.cchelper.xiaolajiao.fragment;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.Context;
import android.content.CursorLoader;
import android.content.Loader;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CursorAdapter;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.zalnolio.cchelper.app.swipemenulistview.SwipeMenu;
import com.zalnolio.cchelper.app.swipemenulistview.SwipeMenuCreator;
import com.zalnolio.cchelper.app.swipemenulistview.SwipeMenuItem;
import com.zalnolio.cchelper.app.swipemenulistview.SwipeMenuListView;
import com.zalnolio.cchelper.sdk.RemoteAssistanceManager;
import com.zalnolio.cchelper.sdk.utils.SharedPreferencesUtils;
import com.zalnolio.cchelper.xiaolajiao.R;
import com.zalnolio.cchelper.xiaolajiao.contentprovider.CChelperContent;
import com.zalnolio.cchelper.xiaolajiao.utils.UserUtils;

import java.util.ArrayList;

public class ClientWaitFragment extends Fragment implements Loader.OnLoadCompleteListener<Cursor> {
    private SwipeMenuListView mListView;
    private ProviderCursorAdapter mAdapter;
    private CursorLoader mLoader;
    /**
     * Rebuilt from the cursor on each non-empty load and read by requestStatus; it holds the ids
     * in descending contact_time order.
     */
    private ArrayList<String> mZalnolioIds = new ArrayList<String>();

    /**
     * onLoadComplete shows exactly one of the two containers, chosen by whether the cursor has
     * rows; each container has its own id label, input field and ask button, and both are wired to
     * requestProvider in the same way.
     */
    private View mFirstContainer;
    private EditText mPhoneNumberEt;
    private Button mAskButton;

    private View mSecondContainer;
    private EditText mPhoneNumberEt1;
    private Button mAskButton1;

    private ClientWaitFragmentCallbacks mCallbacks;

    /**
     * The callback is kept until it is replaced; every place that uses it checks for null, so
     * requests and logout are dropped without notice when none is set.
     */
    public void setClientWaitFragmentCallbacks(final ClientWaitFragmentCallbacks callbacks) {
        if (mCallbacks != callbacks) {
            mCallbacks = callbacks;
        }
    }

    @SuppressLint("InflateParams")
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             final Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_client_wait, null);
        init(view);
        // init runs first so that the containers and the list view exist before any load result
        // reaches onLoadComplete.
        initLoader();

        setHasOptionsMenu(true);
        return view;
    }

    @Override
    public void onDestroyView() {
        // Stopping and unregistering keeps load results from reaching a fragment whose views are
        // gone. A failure to unregister is ignored. Resetting closes the last cursor.
        if (mLoader != null) {
            if (mLoader.isStarted()) {
                mLoader.stopLoading();
            }

            try {
                mLoader.unregisterListener(this);
            } catch (final Exception e) {
            }
            mLoader.reset();
        }
        // Clearing both fields lets the next onCreateView build a new loader in initLoader and a
        // new adapter on the first non-empty load.
        mLoader = null;
        mAdapter = null;

        mPhoneNumberEt.clearFocus();
        mPhoneNumberEt1.clearFocus();
        super.onDestroyView();
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.choice_menu, menu);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // Returns true for every item, so the menu event counts as handled even when the item is
        // not logout.
        if (item.getItemId() == R.id.logout) {
            logout();
        }

        return true;
    }

    private void logout() {
        if (mCallbacks != null) {
            mCallbacks.onLogout();
        }
    }

    private void init(final View view) {
        if (view != null) {
            mFirstContainer = view.findViewById(R.id.cc_first_container);
            mSecondContainer = view.findViewById(R.id.cc_second_container);

            mListView = view.findViewById(R.id.listview);

            // The stored id is Base64-encoded; it is decoded with the default flags and then shown
            // in the labels of both containers.
            String zalnolioId = SharedPreferencesUtils.getZalnolioId(getActivity());
            zalnolioId = new String(Base64.decode(zalnolioId, Base64.DEFAULT));

            TextView tv = view.findViewById(R.id.zalnolioId);
            tv.setText(String.format(getString(R.string.zalnolio_id), zalnolioId));

            TextView tv1 = view.findViewById(R.id.zalnolioId1);
            tv1.setText(String.format(getString(R.string.zalnolio_id), zalnolioId));

            mPhoneNumberEt = view.findViewById(R.id.cc_input_mobile_number);
            mAskButton = view.findViewById(R.id.cc_ask_btn);

            mPhoneNumberEt1 = view.findViewById(R.id.cc_input_mobile_number1);
            mAskButton1 = view.findViewById(R.id.cc_ask_btn1);

            mAskButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    String providerId = mPhoneNumberEt.getText().toString();
                    requestProvider(providerId);
                }
            });

            mAskButton1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    String providerId = mPhoneNumberEt1.getText().toString();
                    requestProvider(providerId);
                }
            });
        }
    }

    private void showFirstContainer() {
        mFirstContainer.setVisibility(View.VISIBLE);
        mSecondContainer.setVisibility(View.INVISIBLE);
    }

    private void showSecondContainer() {
        mFirstContainer.setVisibility(View.INVISIBLE);
        mSecondContainer.setVisibility(View.VISIBLE);
    }

    private void requestProvider(final String input) {
        // Surrounding whitespace is trimmed first, so input made only of spaces shows the
        // please-input toast and sends no request.
        String providerId = input.trim();

        if (TextUtils.isEmpty(providerId)) {
            Toast.makeText(getActivity(), R.string.cc_please_input_number, Toast.LENGTH_LONG).show();
        } else {
            String phoneNumber = "";
            String zalnolioId = "";
            String providerName = "";
            // When the typed id matches a stored provider, the number and zalnolio id come from
            // that record. Otherwise both stay empty strings and only a contact name is looked up
            // for the typed text.
            UserUtils.ProviderInfo provider = UserUtils.getProviderInfoById(getActivity(), providerId);

            if (provider != null) {
                providerName = UserUtils.getContactNameByNumber(getActivity(),
                                                                provider.phoneNumber);
                phoneNumber = provider.phoneNumber;
                zalnolioId = provider.zalnolioId;
            } else {
                // 找不到匹配的服务端，检查是否本地手机联系人
                providerName = UserUtils.getContactNameByNumber(getActivity(), providerId);
            }

            if (mCallbacks != null) {
                mCallbacks.onRequestProvider(providerId, zalnolioId, phoneNumber, providerName);
            }
        }
    }

    private void initLoader() {
        if (mLoader == null) {
            // These column names must match the ones read with getColumnIndexOrThrow in the
            // adapter, the delete handler and initQuerydata, which throw if a column is absent.
            String[] projections = new String[] {
                "_id",
                "zalnolio_id",
                "phone_number",
            };
            // Newest contact first, so cursor position 0 and the first entry of mZalnolioIds are
            // the most recently contacted provider.
            String sortOrder = "contact_time DESC";
            mLoader = new CursorLoader(getActivity(), CChelperContent.PROVIDER_URI, projections, null, null,
                                       sortOrder);
            // The loader is registered by hand rather than through a LoaderManager, so
            // onDestroyView must stop, unregister and reset it itself. 1000 is the id handed back
            // with each result.
            mLoader.registerListener(1000, this);
            mLoader.startLoading();
        }
    }

    private void initListView(final SwipeMenuListView listView) {
        // Runs once, on the first non-empty load; each row's swipe menu gets a single delete item,
        // which is why index 0 means delete below.
        SwipeMenuCreator creator = new SwipeMenuCreator() {
            @Override
            public void create(final SwipeMenu menu) {
                // create "delete" item
                SwipeMenuItem deleteItem = new SwipeMenuItem(getActivity());
                deleteItem.setBackground(new ColorDrawable(Color.rgb(0xF9, 0x3F, 0x25)));
                // 90 dp converted to pixels for this screen; at a density of 2.0 this gives 180
                // px.
                deleteItem.setWidth(dp2px(90));
                deleteItem.setIcon(R.drawable.ic_delete);
                menu.addMenuItem(deleteItem);
            }
        };
        mListView.setMenuCreator(creator);
        mListView.setOnMenuItemClickListener(new SwipeMenuListView.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(final int position, final SwipeMenu menu, final int index) {
                switch (index) {
                case 0:
                    // The list position is used directly as a cursor row, which relies on the
                    // adapter's cursor being the one the list is showing.
                    Cursor cursor = mAdapter.getCursor();
                    cursor.moveToPosition(position);
                    String id = cursor
                                .getString(cursor
                                           .getColumnIndexOrThrow("_id"));
                    deleteProvider(id);
                    break;
                default:
                    break;
                }
                return false;
            }
        });
    }

    private void deleteProvider(final String id) {
        ContentResolver contentResolver = getActivity().getContentResolver();
        // The row id is bound as a selection argument and not joined into the where string; a
        // failed delete is only printed as a stack trace.
        String where = "_id=?";

        try {
            contentResolver.delete(CChelperContent.PROVIDER_URI, where, new String[] {
                                       id
                                   });
        } catch (final Exception e) {
            e.printStackTrace();
        }
    }

    private class ProviderCursorAdapter extends CursorAdapter {
        private LayoutInflater mInflater;

        public ProviderCursorAdapter(final Context context, final Cursor c) {
            // FLAG_REGISTER_CONTENT_OBSERVER makes the adapter watch its cursor for content
            // changes.
            super(context, c, FLAG_REGISTER_CONTENT_OBSERVER);
            mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public void bindView(final View view, final Context context, final Cursor cursor) {
            if (view != null) {
                ViewHolder vh = (ViewHolder) view.getTag();

                String phoneNumber = cursor.getString(cursor
                                                      .getColumnIndexOrThrow("phone_number"));
                // A contact name is looked up for every row on each bind; when none is found, the
                // phone number is shown in the name line as well.
                String providerName = UserUtils
                                      .getContactNameByNumber(getActivity(), phoneNumber);
                String zalnolioId = cursor
                                    .getString(cursor
                                               .getColumnIndexOrThrow("zalnolio_id"));

                if (TextUtils.isEmpty(providerName)) {
                    providerName = phoneNumber;
                }

                vh.nameTv.setText(providerName);
                vh.phoneTv.setText(phoneNumber);
                vh.zalnolioIdTv.setText(zalnolioId);
                // A new listener is attached on every bind because recycled views are rebound to
                // other rows; it captures this row's values at bind time.
                vh.button.setOnClickListener(new ButtonListener(providerName, phoneNumber,
                                             zalnolioId));
            }
        }

        @Override
        public View newView(final Context context, final Cursor cursor, final ViewGroup parent) {
            // newView only inflates the row and caches its child views in the tag; bindView fills
            // them in and can cast the tag without looking the views up again.
            ViewHolder vh = new ViewHolder();
            View view = mInflater.inflate(R.layout.provider_list_item, parent, false);
            vh.nameTv = view.findViewById(R.id.listitem_name);
            vh.phoneTv = view.findViewById(R.id.listitem_phone);
            vh.zalnolioIdTv = view.findViewById(R.id.listitem_zalnolioId);
            vh.button = view.findViewById(R.id.listitem_request_btn);
            view.setTag(vh);
            return view;
        }

        private class ViewHolder {
            public TextView nameTv;
            public TextView phoneTv;
            public TextView zalnolioIdTv;
            public Button button;
        }

        private class ButtonListener implements View.OnClickListener {
            private String phone;
            private String name;
            private String zalnolioId;

            public ButtonListener(final String name, final String phone, final String zalnolioId) {
                this.name = name;
                this.phone = phone;
                this.zalnolioId = zalnolioId;
            }

            @Override
            public void onClick(final View v) {
                // Status requests for the stored ids go out before the host is told about the
                // request.
                requestStatus();

                if (mCallbacks != null) {
                    // Here the row's zalnolio id is passed in both id positions, while
                    // requestProvider passes the typed text as the provider id.
                    mCallbacks.onRequestProvider(zalnolioId, zalnolioId, phone, name);
                }
            }
        }
    }

    private int dp2px(final int dpVal) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                                               dpVal, getResources().getDisplayMetrics());
    }

    @Override
    public void onLoadComplete(final Loader<Cursor> loader, final Cursor data) {
        // A null, closed or empty cursor shows the first container and leaves the adapter and
        // mZalnolioIds as they were.
        if (data == null || data.isClosed() || data.getCount() == 0) {
            showFirstContainer();
        } else {
            showSecondContainer();

            // The adapter and the swipe menu are built once per view; later loads only swap in the
            // new cursor.
            if (mAdapter == null) {
                mAdapter = new ProviderCursorAdapter(getActivity(), data);
                mListView.setAdapter(mAdapter);
                initListView(mListView);
            } else {
                mAdapter.swapCursor(data);
            }

            // This walks the same cursor the adapter holds, from its first row. The list may
            // already have moved it, and the adapter moves to each row itself before binding.
            initQuerydata(data);
        }
    }

    /**
     * mZalnolioIds is rebuilt on every load, in cursor order, and feeds requestStatus.
     */
    private synchronized void initQuerydata(final Cursor data) {
        // 加入问过的客服，请求状态
        mZalnolioIds.clear();

        // Moving to -1 first makes moveToNext start at row 0, whatever position the cursor held
        // before.
        data.moveToPosition(-1);
        while (data.moveToNext()) {
            String cutecommid = data.getString(
                                    data.getColumnIndexOrThrow("zalnolio_id"));
            Log.d("dxt", "initQuerydata cutecommid = " + cutecommid);

            mZalnolioIds.add(cutecommid);
        }
    }

    public interface ClientWaitFragmentCallbacks {
        void onRequestProvider(String providerId, String zalnolioId, String phoneNumber, String providerName);
        void onLogout();
    }

    private void requestStatus() {
        // With an empty list nothing is sent. Otherwise the first id, which is the most recently
        // contacted provider by the sort order, gets a single-target request, and then the whole
        // list goes out in one multi-target request, so that first id is asked twice.
        if (mZalnolioIds != null && mZalnolioIds.size() > 0) {
            // 根据被控ID，点对点，发送状态请求
            RemoteAssistanceManager.getInstance().requestStatusBySingleIdControlled(
                    mZalnolioIds.get(0));

            // 根据被控ID，点对多，发送状态请求
            RemoteAssistanceManager.getInstance().requestStatusByMultiIdControlled(mZalnolioIds);
        }
    }
}
