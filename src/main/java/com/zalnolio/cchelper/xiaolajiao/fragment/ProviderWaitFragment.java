/*
 * Shows a waiting screen with a panel for typing a client number when the user table is empty, and
 * a swipeable list of past clients when it has rows. A CursorLoader that this fragment starts and
 * stops itself queries the user table, newest contact first. onLoadComplete picks the panel,
 * creates or refreshes UserCursorAdapter and rebuilds mZalnolioIds. Typed numbers and list-row
 * buttons both end in requestConnect, which hands the client details to the host through
 * ProviderWaitFragmentCallbacks, as the logout menu item does too; swiping a row deletes that user
 * by _id.
 */
package com.zalnolio.cchelper.xiaolajiao.fragment;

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

public class ProviderWaitFragment extends Fragment implements
		Loader.OnLoadCompleteListener<Cursor> {

	/**
	 * mFirstContainer is the typed-number panel shown when no rows load, mSecondContainer the list
	 * panel; the show methods keep exactly one of them visible.
	 */
	private View mFirstContainer;
	private View mSecondContainer;

	/**
	 * mHelpButton sends mInputNumber and mAddButton sends mAddInputNumber, both through
	 * requestClient.
	 */
	private Button mHelpButton;
	private Button mAddButton;
	private EditText mInputNumber;
	private EditText mAddInputNumber;

	private SwipeMenuListView mListView;
	/**
	 * Null until onCreateView and again after onDestroyView, so each new view builds and starts a
	 * fresh loader.
	 */
	private CursorLoader mLoader;
	/**
	 * Created on the first non-empty load and cleared in onDestroyView, so a recreated view gets
	 * an adapter bound to its new list.
	 */
	private UserCursorAdapter mAdapter;
	private ProviderWaitFragmentCallbacks mCallbacks;
	/**
	 * Zalnolio ids from the last non-empty load, in cursor order; an empty load leaves them as
	 * they were.
	 */
	private ArrayList<String> mZalnolioIds = new ArrayList<String>();

	public void setProviderWaitFragmentCallbacks(
			ProviderWaitFragmentCallbacks callbacks) {
		if (mCallbacks != callbacks) {
			mCallbacks = callbacks;
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		Log.d("devA", "onCreateView wait fragment");
		// With a null parent the root's layout params from the XML are not applied here.
		View view = inflater.inflate(R.layout.fragment_provider_wait, null);
		init(view);
		initLoader();
		// Without this, onCreateOptionsMenu is never called and the logout item does not appear.
		setHasOptionsMenu(true);
		return view;
	}

	@Override
	public void onDestroyView() {
		// Stopping before unregistering keeps load callbacks from reaching views that are being
		// torn down. Unregister errors are ignored. Resetting closes the last cursor.
		if (mLoader != null) {
			if (mLoader.isStarted()) {
				mLoader.stopLoading();
			}
			try {
				mLoader.unregisterListener(this);
			} catch (Exception e) {

			}
			mLoader.reset();
		}
		mLoader = null;
		mAdapter = null;
		mInputNumber.clearFocus();
		mAddInputNumber.clearFocus();
		super.onDestroyView();
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.choice_menu, menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (R.id.logout == id) {
			logout();
		}
		// Every item is reported as handled, not just logout.
		return true;
	}

	private void logout() {
		if (mCallbacks != null) {
			mCallbacks.onLogout();
		}
	}

	private void init(View view) {
		if (view != null) {
			mFirstContainer = view.findViewById(R.id.cc_first_container);
			mSecondContainer = view.findViewById(R.id.cc_second_container);

			mListView = view.findViewById(R.id.listview);

			// The stored id is Base64; it is decoded with DEFAULT flags and turned into text with
			// the platform default charset.
			String zalnolioId = SharedPreferencesUtils
					.getZalnolioId(getActivity());
			String decodedId = new String(Base64.decode(zalnolioId,
					Base64.DEFAULT));
			TextView tv = view.findViewById(R.id.zalnolioId);
			tv.setText(String
					.format(getString(R.string.zalnolio_id), decodedId));

			// The same id goes into both panels, so it shows whichever panel is visible.
			TextView tv1 = view.findViewById(R.id.zalnolioId1);
			tv1.setText(String.format(getString(R.string.zalnolio_id),
					decodedId));

			mInputNumber = view.findViewById(R.id.cc_input_mobile_number);
			mAddInputNumber = view.findViewById(R.id.cc_input_new_number);

			mHelpButton = view.findViewById(R.id.cc_login_btn);
			mAddButton = view.findViewById(R.id.cc_help_btn);

			mHelpButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					String clientId = mInputNumber.getText().toString();
					requestClient(clientId);
				}
			});
			mAddButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					String clientId = mAddInputNumber.getText().toString();
					requestClient(clientId);
				}
			});
		}
	}

	private void requestClient(String clientId) {
		// A field that is empty or holds only spaces is rejected.
		clientId = clientId.trim();
		if (TextUtils.isEmpty(clientId)) {
			Toast.makeText(getActivity(), R.string.cc_please_input_number,
					Toast.LENGTH_LONG).show();
		} else {
			String name = "";
			String zalnolioId = "";
			String phoneNumber = "";
			// A null result means the typed text matches no known client.
			UserUtils.ClientInfo info = UserUtils.getClientInfoById(getActivity(),
					clientId);
			// For a known client, the contact name comes from its stored phone number. Otherwise
			// the typed text is looked up as a phone number, and zalnolioId and phoneNumber stay
			// empty.
			if (info != null) {
				name = UserUtils.getContactNameByNumber(getActivity(),
						info.phoneNumber);
				phoneNumber = info.phoneNumber;
				zalnolioId = info.zalnolioId;
			} else {
				name = UserUtils.getContactNameByNumber(getActivity(), clientId);
			}
			// For typed "12345" with no known client this sends ("12345", "", "", name), where
			// name is whatever contact lookup found for 12345.
			requestConnect(clientId, zalnolioId, phoneNumber, name);
		}
	}

	private void requestConnect(String clientId, String zalnolioId,
			String phoneNumber, String name) {
		if (mCallbacks != null) {
			mCallbacks.onRequest(clientId, zalnolioId, phoneNumber, name);
		}
	}

	/**
	 * INVISIBLE rather than GONE, so the hidden panel still takes up its layout space.
	 */
	private void showFirstContainer() {
		mFirstContainer.setVisibility(View.VISIBLE);
		mSecondContainer.setVisibility(View.INVISIBLE);
	}

	private void showSecondContainer() {
		mFirstContainer.setVisibility(View.INVISIBLE);
		mSecondContainer.setVisibility(View.VISIBLE);
	}

	/**
	 * The loader is driven by hand rather than through a LoaderManager, so onDestroyView must stop
	 * it, unregister this listener and reset it.
	 */
	private void initLoader() {
		if (mLoader == null) {
			// CursorAdapter needs a column named _id, so it must stay in the projection.
			String[] projection = new String[] { "_id",
					"zalnolio_id", "phone_number" };
			String sortOrder = "contact_time DESC";
			// Null selection and arguments, so every user row is loaded.
			mLoader = new CursorLoader(getActivity(), CChelperContent.USER_URI, projection,
					null, null, sortOrder);
			// The id 1001 is stored with the listener; onLoadComplete does not check it.
			mLoader.registerListener(1001, this);
			mLoader.startLoading();
		}
	}

	/**
	 * Adds a swipe menu whose single item deletes the row; runs once, when the adapter is first
	 * created.
	 */
	private void initListView(SwipeMenuListView listView) {
		// create a MenuCreator
		SwipeMenuCreator creator = new SwipeMenuCreator() {

			@Override
			public void create(SwipeMenu menu) {
				SwipeMenuItem deleteItem = new SwipeMenuItem(getActivity());
				deleteItem.setBackground(new ColorDrawable(Color.rgb(0xF9,
						0x3F, 0x25)));
				// 90 dp, converted to pixels for the current screen.
				deleteItem.setWidth(dp2px(90));
				deleteItem.setIcon(R.drawable.ic_delete);
				menu.addMenuItem(deleteItem);
			}
		};

		// set creator
		mListView.setMenuCreator(creator);
		mListView
				.setOnMenuItemClickListener(new SwipeMenuListView.OnMenuItemClickListener() {
					@Override
					public boolean onMenuItemClick(int position,
							SwipeMenu menu, int index) {
						// Index 0 is the only menu item, the delete; the adapter cursor is moved
						// to the swiped row to read its _id.
						switch (index) {
						case 0:
							Cursor c = mAdapter.getCursor();
							c.moveToPosition(position);
							String id = c.getString(c
									.getColumnIndexOrThrow("_id"));
							deleteUser(id);
							break;
						}
						return false;
					}
				});
	}

	/**
	 * Deletes by _id through a selection argument. Any exception is printed and swallowed, so a
	 * failed delete shows no message and the row stays.
	 */
	private void deleteUser(String id) {
		ContentResolver cr = getActivity().getContentResolver();
		String where = "_id=?";
		try {
			cr.delete(CChelperContent.USER_URI, where, new String[] { id });
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Scales by display density and truncates, e.g. 90 dp at density 2.0 gives 180 px and at 1.5
	 * gives 135.
	 */
	private int dp2px(int size) {
		return (int) TypedValue
				.applyDimension(TypedValue.COMPLEX_UNIT_DIP, size, getResources()
						.getDisplayMetrics());
	}

	@Override
	public void onLoadComplete(Loader<Cursor> loader, Cursor data) {
		Log.d("devA", "onLoadComplete");
		// A null, closed or zero-row cursor falls back to the typed-number panel.
		if (data != null && !data.isClosed() && data.getCount() != 0) {
			showSecondContainer();
			if (mAdapter == null) {
				mAdapter = new UserCursorAdapter(getActivity(), data);
				mListView.setAdapter(mAdapter);
				initListView(mListView);
			} else {
				// Later loads reuse the adapter and its swipe menu and only replace the cursor.
				mAdapter.swapCursor(data);
			}
			// Runs on every non-empty load, so the id list follows the latest query.
			initQuerydata(data);
		} else {
			showFirstContainer();
		}
	}

	/**
	 * Rebuilds mZalnolioIds from the loaded cursor. Rows come in contact_time DESC order, so
	 * mZalnolioIds.get(0) is the most recently contacted user. The walk starts before the first
	 * row, wherever the list left the cursor.
	 */
	private synchronized void initQuerydata(Cursor data) {

		mZalnolioIds.clear();
		data.moveToPosition(-1);
		while (data.moveToNext()) {
			String zalnolioId = data.getString(data
					.getColumnIndexOrThrow("zalnolio_id"));

			Log.d("devB", "initQuerydata cutecommid = " + zalnolioId);

			mZalnolioIds.add(zalnolioId);

		}
	}

	/**
	 * Asks for the status of the newest id alone, then of every loaded id; does nothing when none
	 * were loaded.
	 */
	private void requestStatus() {
		if (mZalnolioIds != null && mZalnolioIds.size() > 0) {
			RemoteAssistanceManager.getInstance().requestStatusBySingleIdMaster(
					mZalnolioIds.get(0));
			RemoteAssistanceManager.getInstance().requestStatusByMultiIdMaster(
					mZalnolioIds);
		}
	}

	private class UserCursorAdapter extends CursorAdapter {

		private LayoutInflater mInflater;

		public UserCursorAdapter(Context context, Cursor c) {
			// With this flag the adapter watches its cursor for content changes.
			super(context, c, CursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER);
			mInflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			if (view != null) {
				// The holder was attached in newView, so recycled rows skip findViewById.
				ViewHolder vh = (ViewHolder) view.getTag();
				String phoneNumber = cursor
						.getString(cursor
								.getColumnIndexOrThrow("phone_number"));
				String name = UserUtils.getContactNameByNumber(getActivity(),
						phoneNumber);
				String zalnolioId = cursor
						.getString(cursor
								.getColumnIndexOrThrow("zalnolio_id"));
				// Falls back to the number when no contact name is found, e.g. phone 12345 with no
				// contact shows 12345 as both name and phone.
				if (TextUtils.isEmpty(name)) {
					name = phoneNumber;
				}
				vh.nameTv.setText(name);
				vh.phoneTv.setText(phoneNumber);
				vh.zalnolioIdTv.setText(zalnolioId);
				// A new listener per bind captures this row's values, so a recycled view sends the
				// row it now shows, not the one it first showed.
				vh.button.setOnClickListener(new ButtonListener(name, phoneNumber,
						zalnolioId));
			}
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			ViewHolder vh = new ViewHolder();
			// Passing the parent with false applies the list's layout params without attaching;
			// the list adds the view itself.
			View view = mInflater.inflate(R.layout.client_list_item, parent,
					false);
			vh.nameTv = view.findViewById(R.id.listitem_name);
			vh.phoneTv = view.findViewById(R.id.listitem_phone);
			vh.zalnolioIdTv = view.findViewById(R.id.listitem_zalnolioId);
			vh.button = view.findViewById(R.id.listitem_request_btn);
			view.setTag(vh);
			return view;
		}

		/**
		 * Holds one row's name, phone and zalnolio id for its request button.
		 */
		private class ButtonListener implements View.OnClickListener {

			private String name;
			private String phone;
			private String zalnolioId;

			public ButtonListener(String name, String phone, String zalnolioId) {
				this.name = name;
				this.phone = phone;
				this.zalnolioId = zalnolioId;
			}

			@Override
			public void onClick(View v) {
				requestStatus();
				// For list rows the zalnolio id is passed as the client id, unlike the
				// typed-number path, which passes the raw input.
				requestConnect(zalnolioId, zalnolioId, phone, name);
			}
		}

		/**
		 * Caches the row's child views between binds.
		 */
		private class ViewHolder {
			public TextView nameTv;
			public TextView phoneTv;
			public TextView zalnolioIdTv;
			public Button button;
		}
	}

	/**
	 * Argument order is client id, zalnolio id, phone, contact name; a typed number with no known
	 * client arrives with empty zalnolio id and phone.
	 */
	public interface ProviderWaitFragmentCallbacks {
		public void onRequest(String clientId, String zalnolioId,
				String phoneNumber, String contactName);

		public void onLogout();
	}

}
