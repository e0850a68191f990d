/*
 * Runs the controlling side of a remote desktop session. It shows the remote screen in a
 * SurfaceView, asks the host for a session, and turns buttons and menu items into listener calls.
 * Work moves through two handlers. mHandler, on the thread that builds the fragment, carries
 * session requests and the speak and graffiti toggles. EventHandler runs on a HandlerThread that
 * exists only from remoteDesktopConnected until a disconnect or view teardown, and carries key,
 * clear, colour and rotate events; the host's calls to the public session methods set mStartVideo
 * and mPaused, which decide both which menu items are enabled and whether queued events reach the
 * listener.
 */
package com.zalnolio.cchelper.xiaolajiao.fragment;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.zalnolio.cchelper.sdk.Logger;
import com.zalnolio.cchelper.sdk.RemoteAssistanceManager;
import com.zalnolio.cchelper.sdk.utils.CommonUtils;
import com.zalnolio.cchelper.sdk.utils.DeviceInfo;
import com.zalnolio.cchelper.xiaolajiao.R;

public class ControlFragment extends Fragment {
	
	/**
	 * Callbacks to the host. requestRemoteDesktop, the speak calls and onGraffitiToggle come from
	 * mHandler, while sendKeyEvent, onClear, sendToggleColor and the rotate calls come from the
	 * event_desktop thread.
	 */
	public interface OnControlFragmentListener {
		void requestRemoteDesktop(short screenWidth, short screenHeight);

		void onClear();

		void sendKeyEvent(short keyCode);
		
		void onStartSpeak();

		void onStopSpeak();
		
		void onGraffitiToggle(boolean start);
		
		void sendToggleColor(boolean defaultColor);

		void rightRotate();
		
		void leftRotate();
	}
	/**
	 * The Android KeyEvent key codes, kept as shorts because the listener takes short.
	 */
	private final static short KEYCODE_HOME = KeyEvent.KEYCODE_HOME;
	private final static short KEYCODE_BACK = KeyEvent.KEYCODE_BACK;
	private final static short KEYCODE_MENU = KeyEvent.KEYCODE_MENU;
	private final static short KEYCODE_APP_SWITCH = KeyEvent.KEYCODE_APP_SWITCH;
	private final static short KEYCODE_POWER = KeyEvent.KEYCODE_POWER;
	private final static short KEYCODE_VOLUME_UP = KeyEvent.KEYCODE_VOLUME_UP;
	private final static short KEYCODE_VOLUME_DOWN= KeyEvent.KEYCODE_VOLUME_DOWN;
	
	/**
	 * Thresholds compared with screensize in initSize using strict greater-than, so a device of
	 * exactly 6.0 inches keeps the full size.
	 */
	private double screensize_inch_6 = 6.0;
	private double screensize_inch_11 = 11.0;
	/**
	 * Filled from DeviceInfo in onCreateView before init runs, so it is set by the time initSize
	 * compares it.
	 */
	private double screensize;
	private View mProgressContainer;
	private SurfaceView mDesktop;
	private OnControlFragmentListener mListener;
	private View mRequestBtnContainer;
	private Button mSpeakButton;
	private Button mGraffitiButton;
	private Button mRequestBtn;
	private EventHandler mEventHandler;
	private HandlerThread mEventThread;
	private ImageView infoOperatingIV;
	private Animation operatingAnim;
	/**
	 * Size passed to setDesktopSize: the shorter screen side and the height left for the desktop,
	 * unless initSize replaces both with scaled values.
	 */
	private int mDesktopWidth;
	private int mDesktopHeight;
	/**
	 * Applied by setDesktopSize; stays 0 unless initSize scales the view down.
	 */
	private int topMargin = 0;
	// 是否暂停
	private boolean mPaused = false;
	// 是否画图
	private boolean mStartGraffiti = false;
	// 是否启动远程桌面
	private boolean mStartVideo = false;
	/**
	 * Set by initSize once the desktop view is sized; onHiddenChanged re-requests a session only
	 * after this is true.
	 */
	private boolean mSurfaceCreated = false;

	private Logger mLogger = Logger.getInstance();
	// 发送远程桌面请求
	private final static int MSG_REQUEST_REMOTE_DESKTOP = 0;
	// 开启语音通信
	private final static int MSG_START_SPEAK = 1;
	// 取消语音通信
	private final static int MSG_STOP_SPEAK = 2;
	// 取消画图
	private final static int MSG_STOP_GRAFFITI = 3;
	// 开启画图
	private final static int MSG_START_GRAFFITI = 4;
	// 开启声音
	private boolean mStartAudio = true;
	/**
	 * Value sent with the next colour-menu press; it flips after each sent message, so presses
	 * alternate true, false, true.
	 */
	private boolean defaultColor = true;

	/**
	 * onDestroyView sets this back to null, and each listener call in this class checks for null,
	 * so events that arrive after teardown are dropped.
	 */
	public void setOnControlFragmentListener(
			OnControlFragmentListener listener) {
		if (mListener != listener) {
			mListener = listener;
		}
	}

	/**
	 * Built with no Looper argument, so it handles messages on the Looper of the thread that
	 * constructs the fragment.
	 */
	@SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_REQUEST_REMOTE_DESKTOP:
				requestRemoteDesktop();
				break;

			case MSG_START_SPEAK:
				if (mListener != null) {
					mListener.onStartSpeak();
				}
				break;

			case MSG_STOP_SPEAK:
				if (mListener != null) {
					mListener.onStopSpeak();
				}
				break;
			case MSG_STOP_GRAFFITI:
				if (mListener != null) {
					mListener.onGraffitiToggle(false);
				}
				break;
			case MSG_START_GRAFFITI:
				if (mListener != null) {
					mListener.onGraffitiToggle(true);
				}
				break;
			}
		}
	};

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.remote_control_menu, menu);
		// Items start disabled; onPrepareOptionsMenu enables them only once a session is running
		// and not paused.
		setVideoMenuItemEnabled(menu, false);
		super.onCreateOptionsMenu(menu, inflater);
	}
	
	@SuppressLint("InflateParams")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		Log.d("dongxt", "onCreateView");
		DeviceInfo deviceinfo = new DeviceInfo();
		screensize = deviceinfo.getScreenSize(getActivity());
		// Flags are reset so a recreated view starts with no session; init then sizes the view and
		// queues the first request.
		mPaused = false;
		mStartVideo = false;
		mStartGraffiti = false;
		View view = inflater.inflate(R.layout.fragment_control, null);
		init(view);
		setHasOptionsMenu(true);
		return view;
	}

	@Override
	public void onDestroyView() {
		Log.d("dongxt", "onDestroyView");
		// With the listener cleared, messages still queued on mHandler reach no host, and quitting
		// the event thread discards its pending events.
		mListener = null;
		mPaused = false;
		mStartVideo = false;
		mStartGraffiti = false;
		stopEventThread();
		super.onDestroyView();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (R.id.cc_menu_back == id) {
			sendKey(KEYCODE_BACK);
		} else if (R.id.cc_menu_home == id) {
			sendKey(KEYCODE_HOME);
		} else if (R.id.cc_menu_menu == id) {
			sendKey(KEYCODE_MENU);
		} else if (R.id.cc_menu_recents == id) {
			sendKey(KEYCODE_APP_SWITCH);
		} else if (R.id.cc_menu_power == id) {
			sendKey(KEYCODE_POWER);
		} else if (R.id.cc_menu_vol_up == id) {
			sendKey(KEYCODE_VOLUME_UP);
		} else if (R.id.cc_menu_vol_down == id) {
			sendKey(KEYCODE_VOLUME_DOWN);
		} else if (R.id.cc_menu_clear == id) {
			requestClear();
		} else if (R.id.cc_menu_color == id) {
			// The message is sent, and defaultColor flipped, only while the event thread exists,
			// so a press with no session does not shift the alternation.
			Message msg;
			if (mEventHandler != null) {
				msg = mEventHandler.obtainMessage(EventHandler.MSG_COLOR);
				msg.obj = defaultColor;
				msg.sendToTarget();
				defaultColor = !defaultColor;
			}
		} else if (R.id.cc_menu_right_rotate == id) {
			Message msg;
			if (mEventHandler != null) {
				msg = mEventHandler.obtainMessage(EventHandler.MSG_RIGHT_ROTATE);
				msg.sendToTarget();
			}
		} else if (R.id.cc_menu_left_rotate == id) {
			Message msg;
			if (mEventHandler != null) {
				msg = mEventHandler.obtainMessage(EventHandler.MSG_LEFT_ROTATE);
				msg.sendToTarget();
			}
		} 
		// The result is whatever the superclass returns, whichever item was handled above.
		return super.onOptionsItemSelected(item);
	}
	
	private void sendKey(short keyCode) {
		Message msg;
		if (mEventHandler != null) {
			msg = mEventHandler.obtainMessage(EventHandler.MSG_KEY_EVENT);
			// The key code travels in arg1 as an int and is cast back to short in EventHandler;
			// with no event thread the key is dropped.
			msg.arg1 = keyCode;
			msg.sendToTarget();
		}
	}
	
	private void requestClear(){
		Log.d("dongxt", "requestClear");
		if (mEventHandler != null) {
			mEventHandler.sendEmptyMessage(EventHandler.MSG_MORE_CLEAR);
		}
	}
	
	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		Log.d("dongxt", "onPrepareOptionsMenu");
		// Runs after each invalidateOptionsMenu call made by the session methods.
		if(mStartVideo){		
			setVideoMenuItemEnabled(menu, !mPaused);
		}else{
			setVideoMenuItemEnabled(menu, false);
		}
		super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onHiddenChanged(boolean hidden) {
		Log.d("dongxt", "onHiddenChanged hidden = " + hidden);
		// Hiding during a session ends it locally; showing again with a sized surface and no
		// session queues a fresh request.
		if (hidden && mStartVideo) {
			remoteDesktopDisconnect();
		}
		if (!hidden && mSurfaceCreated && !mStartVideo) {
			sendRemoteDesktopRequestMsg();
		}

		super.onHiddenChanged(hidden);
	}

	/**
	 * 远程桌面启动失败
	 */
	public void failedToStartRemoteDesktop() {
		Log.d("dongxt", "failedToStartRemoteDesktop");
		// Only the spinner is hidden; mStartVideo and mPaused are left as they are.
		setProgressContainerShown(false);
	}

	private void setDesktopSize(int width, int height) {
		// The cast requires mDesktop's parent to be a FrameLayout. The view is forced to portrait:
		// width 1920 and height 1080 give a view 1080 wide and 1920 high.
		FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) mDesktop
				.getLayoutParams();
		lp.width = width;
		lp.height = height;
		lp.topMargin = topMargin;
		if(width > height){
			lp.width = height;
			lp.height = width;
		}
		mDesktop.setLayoutParams(lp);
	}

	public void pauseRemoteDesktop() {
		Log.d("dongxt", "pauseRemoteDesktop");
		mPaused = true;
		// invalidateOptionsMenu makes onPrepareOptionsMenu disable the items while paused, and
		// EventHandler drops events already queued.
		getActivity().invalidateOptionsMenu();
	}

	public void resumeRemoteDesktop() {
		Log.d("dongxt", "resumeRemoteDesktop");
		mPaused = false;
		getActivity().invalidateOptionsMenu();
	}

	public void requestRemoteDesktopResult(boolean agree) {
		Log.d("dongxt", "requestRemoteDesktopResult agree= " + agree);
		// On refusal the session flags are cleared. On agreement they stay as they are until
		// remoteDesktopConnected sets mStartVideo.
		if (!agree) {
			mPaused = false;
			mStartVideo = false;
		}
		setProgressContainerShown(false);
	}

	public void remoteDesktopDisconnect() {
		Log.d("dongxt", "remoteDesktopDisconnect mStartVideo = "
				+ mStartVideo + ", mSurfaceCreated=" + mSurfaceCreated);
		// Acts only while a session is running, so repeated disconnect reports do nothing. The
		// thread is stopped before the menu refresh, and menu handlers drop events while
		// mEventHandler is null.
		if (mStartVideo) {
			mStartVideo = false;
			mPaused = false;
			stopEventThread();
			setProgressContainerShown(false);
			getActivity().invalidateOptionsMenu();
		}
	}

	public void remoteDesktopConnected() {
		Log.d("dongxt", "remoteDesktopConnected");
		// Repeated connect reports do nothing. The event thread starts before the menu is
		// refreshed, so enabled items always have a handler to send to.
		if (!mStartVideo) {
			mStartVideo = true;
			startEventThread();
			getActivity().invalidateOptionsMenu();
			setProgressContainerShown(false);
		}
	}

	private void startEventThread() {
		// Quitting any earlier thread first keeps at most one event thread and handler; getLooper
		// waits until the new thread's Looper is ready.
		stopEventThread();
		mEventThread = new HandlerThread("event_desktop");
		mEventThread.start();
		mEventHandler = new EventHandler(mEventThread.getLooper());
	}

	private void stopEventThread() {
		if (mEventThread != null) {
			// quit ends the loop without handling messages still queued; nulling mEventHandler
			// makes later sends from the menu no-ops.
			mEventThread.quit();
		}
		mEventThread = null;
		mEventHandler = null;
	}

	private void init(View view) {
		if (view != null) {
			mProgressContainer = view.findViewById(R.id.progress_container);
			infoOperatingIV = view.findViewById(R.id.connection_iv);
			operatingAnim = AnimationUtils.loadAnimation(getActivity(), R.anim.requets_rotate);
			operatingAnim.setInterpolator(new LinearInterpolator());

			mRequestBtnContainer = view.findViewById(R.id.cc_button_container);
			mRequestBtn = view.findViewById(R.id.cc_request_btn);

			mSpeakButton = view.findViewById(R.id.cc_speak_btn);
			mGraffitiButton = view.findViewById(R.id.cc_graffiti_btn);

			mRequestBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Clears the pause flag and queues a request; requestRemoteDesktop clears both
					// flags again when the message is handled.
					mPaused = false;	
					sendRemoteDesktopRequestMsg();
				}
			});
			// Audio starts on, so the button first offers to turn it off.
			mStartAudio = true;
			mSpeakButton.setText(R.string.cc_turn_off);
			mSpeakButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Message and label use the state before the flip: with audio on, a press
					// sends MSG_STOP_SPEAK and shows the turn-on label, then mStartAudio becomes
					// false.
					mHandler.sendEmptyMessage(mStartAudio ? MSG_STOP_SPEAK
							: MSG_START_SPEAK);
					mSpeakButton.setText(mStartAudio ? R.string.cc_turn_on
							: R.string.cc_turn_off);
					mStartAudio = !mStartAudio;
				}
			});

			mGraffitiButton.setText(R.string.cc_graffiti_on);
			mGraffitiButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Here the flag flips first, so the first press sends MSG_START_GRAFFITI and
					// shows the graffiti-off label.
					mStartGraffiti = !mStartGraffiti;
					mHandler.sendEmptyMessage(mStartGraffiti ? MSG_START_GRAFFITI
							: MSG_STOP_GRAFFITI);
					mGraffitiButton.setText(mStartGraffiti ? R.string.cc_graffiti_off
							: R.string.cc_graffiti_on);
				}
			});

			// The desktop is sized and handed to RemoteAssistanceManager before the first request
			// is queued, and initSize also sets mSurfaceCreated for onHiddenChanged.
			mDesktop = view.findViewById(R.id.cc_desktop);
			initSize();	
			RemoteAssistanceManager.getInstance().setSurfaceViewMaster(mDesktop);
			sendRemoteDesktopRequestMsg();
		}
	}

	private void requestRemoteDesktop() {
		Log.d("dongxt", "requestRemoteDesktop ");
		// The flags are set again only by remoteDesktopConnected; the spinner shown here is hidden
		// by the result, connect, disconnect or failure methods.
		mStartVideo = false;
		mPaused = false;
		setProgressContainerShown(true);
		if (mListener != null) {
			mListener.requestRemoteDesktop((short) 0, (short) 1);
		}
	}

	private void setProgressContainerShown(boolean show) {
		Log.d("dongxt", "setProgressContainerShown show= " + show);
		// Showing starts the rotation on the connection icon; hiding clears it before the
		// container is set to GONE.
		if (show) {
			mProgressContainer.setVisibility(View.VISIBLE);
			if (operatingAnim != null) {
				infoOperatingIV.startAnimation(operatingAnim);
			}
		} else {
			if (infoOperatingIV != null) {
				infoOperatingIV.clearAnimation();
			}
			mProgressContainer.setVisibility(View.GONE);
		}
	}

	private void setVideoMenuItemEnabled(Menu menu, boolean enabled) {
		// Covers each item handled in onOptionsItemSelected; a new item must be added here or it
		// stays enabled outside a session.
		menu.findItem(R.id.cc_menu_back).setEnabled(enabled);
		menu.findItem(R.id.cc_menu_clear).setEnabled(enabled);
		menu.findItem(R.id.cc_menu_home).setEnabled(enabled);
		menu.findItem(R.id.cc_menu_menu).setEnabled(enabled);
		menu.findItem(R.id.cc_menu_power).setEnabled(enabled);
		menu.findItem(R.id.cc_menu_recents).setEnabled(enabled);
		menu.findItem(R.id.cc_menu_vol_down).setEnabled(enabled);
		menu.findItem(R.id.cc_menu_vol_up).setEnabled(enabled);		
		menu.findItem(R.id.cc_menu_color).setEnabled(enabled);
		menu.findItem(R.id.cc_menu_right_rotate).setEnabled(enabled);
		menu.findItem(R.id.cc_menu_left_rotate).setEnabled(enabled);
	}

	private void sendRemoteDesktopRequestMsg() {
		// Removing a pending request first means repeated triggers, such as a tap plus an
		// onHiddenChanged, leave only one request queued.
		mHandler.removeMessages(MSG_REQUEST_REMOTE_DESKTOP);
		mHandler.sendEmptyMessage(MSG_REQUEST_REMOTE_DESKTOP);
	}

	/**
	 * Runs on the "event_desktop" thread, so listener calls from here happen off the UI thread.
	 * Each case checks mStartVideo && !mPaused when the message is handled, so events queued
	 * before a pause or disconnect are dropped.
	 */
	private class EventHandler extends Handler {
		public static final int MSG_KEY_EVENT = 1;
		public static final int MSG_MORE_CLEAR = 2;
		public static final int MSG_COLOR = 3;
		public static final int MSG_RIGHT_ROTATE = 4;
		public static final int MSG_LEFT_ROTATE = 5;
		public EventHandler(Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_KEY_EVENT:
				if (mStartVideo && !mPaused) {
					if (mListener != null) {
						mListener.sendKeyEvent((short) msg.arg1);
					}
				}
				break;
			case MSG_MORE_CLEAR:
				if (mStartVideo && !mPaused) {
					if (mListener != null) {
						mListener.onClear();
					}
				}
				break;
			case MSG_COLOR:
				if (mStartVideo && !mPaused) {
					if (mListener != null) {
						// The colour arrives boxed in obj as a Boolean, placed there by the menu
						// handler.
						mListener.sendToggleColor((Boolean) msg.obj);
					}
				}
				break;
			case MSG_RIGHT_ROTATE:
				if (mStartVideo && !mPaused) {
					if (mListener != null) {
						mListener.rightRotate();
					}
				}
				break;
			case MSG_LEFT_ROTATE:
				if (mStartVideo && !mPaused) {
					if (mListener != null) {
						mListener.leftRotate();
					}
				}
				break;
			}
		}

	}

	/**
	 * Adds 0.5 before truncating to round to nearest: 65 dp at density 2.625 is 170.625, plus 0.5
	 * gives 171.125, so 171.
	 */
	public int dp2px(Context context, float dp) {
		final float scale = context.getResources().getDisplayMetrics().density;
		return (int) (dp * scale + 0.5f);
	}
	private void initSize(){
		DeviceInfo info = new DeviceInfo();
		Point point = info.getDisplaySize(getActivity());
		WindowManager wm = (WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		// display.getSize overwrites the point from DeviceInfo, so the sizes below are the default
		// display's.
		display.getSize(point);
		int widthPixels = point.x;
		int heightPixels = point.y;
		// Swapping makes width the shorter side in either orientation, so a landscape 1920 by 1080
		// becomes 1080 wide and 1920 high.
		if(widthPixels > heightPixels){
			int temp = heightPixels ;
			heightPixels = widthPixels; 
			widthPixels = temp;
		}	
		int statusHeight = CommonUtils.getStatusBarHeight(getActivity());
		int actionBarHeight = getActivity().getActionBar().getHeight();
		int btnContainerHeight = dp2px(getActivity(), 65);
		// The desktop gets the height left below the status bar, action bar and a 65 dp button
		// strip: 1920 minus 63, 147 and 171 is 1539 pixels.
		int desktopHeight = heightPixels - statusHeight - actionBarHeight
				- btnContainerHeight;
		mSurfaceCreated = true;
		mDesktopWidth = widthPixels;
		mDesktopHeight = desktopHeight;
		// Above 6 inches the size is scaled by 0.75, and above 11 inches by 0.5. These scaled
		// sizes use point as reported, not the swapped values. topMargin centers the view
		// vertically: (1485 - 1200) / 2 = 142.
		if(screensize > screensize_inch_6){
			//设置缩放比例
			float scale = 0.75f;
			Log.d("dongxt", "scale = " + scale);
			if(screensize > screensize_inch_11){
				scale = 0.5f;
				Log.d("dongxt", "scale = " + scale);
			}
			mDesktopWidth = (int) (point.x * scale);
			mDesktopHeight = (int) (point.y * scale);
			topMargin = (int) ((desktopHeight - mDesktopHeight)/2.0f);
			Log.d("dongxt", "topMargin = " + topMargin);
		}	
		Log.d("dongxt", "surfaceCreated mStartVideo="+ mStartVideo + ", mDesktopWidth= " + mDesktopWidth + ", mDesktopHeight=" + mDesktopHeight);	
		// setDesktopSize swaps again if the width passed exceeds the height, so the view stays
		// portrait.
		setDesktopSize(mDesktopWidth, mDesktopHeight);
	}
}
