package com.zalnolio.cchelper.xiaolajiao.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.support.v4.app.FragmentActivity;

import com.zalnolio.cchelper.sdk.utils.CommonUtils;

/**
 * Base of every screen. While the screen is shown, each connectivity change is handed to
 * onNetChange with the new network type.
 */
public class CChelperBaseActivity extends FragmentActivity {

    private final BroadcastReceiver mNetReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            onNetChange(CommonUtils.getNetworkType(context));
        }
    };

    @Override
    protected void onResume() {
        super.onResume();
        registerReceiver(mNetReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    @Override
    protected void onPause() {
        unregisterReceiver(mNetReceiver);
        super.onPause();
    }

    /**
     * @param netWorkState the type that CommonUtils.getNetworkType gives, 5 for no network
     */
    public void onNetChange(int netWorkState) {
    }
}
