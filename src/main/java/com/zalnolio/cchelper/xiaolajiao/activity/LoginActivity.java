/*
 * Entry screen from which the user starts asking for help or offering help, each in its own
 * activity. onCreate finishes at once when the launch intent carries
 * FLAG_ACTIVITY_BROUGHT_TO_FRONT. Otherwise it binds the buttons, shows the version text and
 * chooses a network dialog from the current network type. The dialog's buttons report back through
 * the NetworkDialog listener methods, which may close the screen, open system settings or start
 * the OTAManager update check. Both help buttons share a debounce flag, check the network again
 * and show a toast instead when the assistance manager reports that control has already started.
 */
package com.zalnolio.cchelper.xiaolajiao.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.zalnolio.cchelper.sdk.RemoteAssistanceManager;
import com.zalnolio.cchelper.sdk.utils.CommonUtils;
import com.zalnolio.cchelper.sdk.utils.InfoUtil;
import com.zalnolio.cchelper.sdk.utils.NetWorkInfo;
import com.zalnolio.cchelper.sdk.utils.ToastUtils;
import com.zalnolio.cchelper.xiaolajiao.R;
import com.zalnolio.cchelper.xiaolajiao.dialog.NetworkDialog;
import com.zalnolio.cchelper.xiaolajiao.utils.OTAManager;
import com.zalnolio.cchelper.xiaolajiao.utils.PermissionUtils;

/**
 * 主界面,选择申请求助或提供求助.
 */
public class LoginActivity extends CChelperBaseActivity implements
        NetworkDialog.OnNetworkDialogListener {
    //申请求助
    private Button mAskHelpButton;
    //提供求助
    private Button mOfferHelpButton;

    /**
     * Opens the same exit confirmation as the back key.
     */
    private ImageButton exitBt;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.d("helperlog", "login activity oncreate");
        // requestWindowFeature has to come before setContentView, so it is called first.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // An existing instance brought to the front by a relaunch just finishes. The layout is
        // never inflated and every view field stays null, which is why onResume and onNetChange
        // check the buttons for null.
        if ((getIntent().getFlags() & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) != 0) {
            finish();
        } else {
            setContentView(R.layout.activity_login);

            exitBt = findViewById(R.id.exit_btn);
            exitBt.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    createExitDialog();
                }
            });

            mAskHelpButton = findViewById(R.id.ask_help_btn);
            mOfferHelpButton = findViewById(R.id.offer_help_btn);
            TextView versionView = findViewById(R.id.versionName);
            String version = getResources().getString(R.string.version_name);
            // The version_name string is a format pattern, and the app's version name fills its
            // placeholder.
            versionView.setText(String.format(version, InfoUtil.getAppVersionName(this)));

            mAskHelpButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // After a click, clickEnable stays false for 500 ms. A second tap within that
                    // time does nothing, so the target activity cannot be started twice.
                    if (clickEnable) {
                        sleepBtn();
                        if (checkNetworkIsConnected()) {
                            // While the manager reports that control has started, a toast is shown
                            // instead of opening ClientActivity.
                            if (RemoteAssistanceManager.getInstance().isStartControled()) {
                                ToastUtils.showToast(LoginActivity.this,
                                        R.string.in_use);
                            } else {
                                startActivity(new Intent(LoginActivity.this,
                                        ClientActivity.class));
                            }
                        }
                    }
                }
            });
            mOfferHelpButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (clickEnable) {
                        sleepBtn();
                        if (checkNetworkIsConnected()) {
                            if (RemoteAssistanceManager.getInstance().isStartControled()) {
                                ToastUtils.showToast(LoginActivity.this,
                                        R.string.in_use);
                            } else {
                                startActivity(new Intent(LoginActivity.this,
                                        ProviderActivity.class));
                            }
                        }
                    }
                }
            });
            // The network type picks the startup path. Type 5 disables both buttons and shows the
            // not-connection dialog. Type 0, or type 1 with one particular operator name, shows
            // the low-speed mobile dialog. Types 1 and 2 otherwise show the high-speed dialog. Any
            // other type goes straight to the update check and, on Android 6.0 and later, the
            // runtime permission request. For example, type 2 shows the high-speed dialog and
            // leaves the update check to that dialog's negative button.
            int currentNetworkType = CommonUtils.getNetworkType(getApplicationContext());
            // 5: 无网络
            if (5 == currentNetworkType) {
                mAskHelpButton.setEnabled(false);
                mOfferHelpButton.setEnabled(false);
                showNetworkDialog(NetworkDialog.DIALOG_MODE_NOT_CONNECTION);
            } else {
                mAskHelpButton.setEnabled(true);
                mOfferHelpButton.setEnabled(true);
                String operatorName = NetWorkInfo.getOperatorName(getApplicationContext());
                // Because of short-circuit evaluation, operatorName.equals is reached only for
                // type 1.
                if (currentNetworkType == 0
                        || (1 == currentNetworkType && operatorName.equals("CMCC"))) {
                    showNetworkDialog(NetworkDialog.DIALOG_MODE_MOBILE_LOW_SPEED);

                } else if (1 == currentNetworkType
                        || 2 == currentNetworkType) {
                    showNetworkDialog(NetworkDialog.DIALOG_MODE_MOBILE_HIGH_SPEED);

                } else {
                    // No dialog is shown on this path, so the update check starts here; on the
                    // dialog paths it starts from onClickNegativeButton.
                    OTAManager.getInstance().initAutoUpdateVersion(this);

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        PermissionUtils.requestMultiPermissions(this, null);
                    }
                }

            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }


    /**
     * Shared by both help buttons, so a tap on one also blocks the other during the 500 ms window.
     */
    private boolean clickEnable = true;

    /**
     * The Handler is created on the main thread inside a click handler, so the reset runs back on
     * that thread after 500 ms.
     */
    private void sleepBtn() {
        clickEnable = false;
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                clickEnable = true;
            }
        }, 500);
    }

    @Override
    protected void onResume() {
        Log.d("helperlog", "login activity onResume");
        super.onResume();
        // Re-enables the buttons that onCreate disabled for type 5 once a network is present. If
        // there is still no network, the buttons are left as they are.
        int currentNetworkType = CommonUtils.getNetworkType(getApplicationContext());
        if (5 != currentNetworkType) {
            if (mAskHelpButton != null) {
                mAskHelpButton.setEnabled(true);
            }
            if (mOfferHelpButton != null) {
                mOfferHelpButton.setEnabled(true);
            }
        }
    }


    /**
     * Each call builds a new dialog in the given mode and registers this activity as its listener.
     */
    private void showNetworkDialog(int which) {
        NetworkDialog networkDialog = new NetworkDialog(this, AlertDialog.THEME_HOLO_LIGHT, which);
        networkDialog.setOnNetworkDialogListener(this);
        networkDialog.show();
    }


    private void startSettings() {
        startActivity(new Intent(android.provider.Settings.ACTION_SETTINGS));
    }

    /**
     * Returns true for any type other than 5. For type 5 it shows the not-connection dialog and
     * returns false, so the caller opens nothing.
     */
    private boolean checkNetworkIsConnected() {
        boolean enable = false;
        int currentNetworkType = CommonUtils.getNetworkType(getApplicationContext());
        if (5 == currentNetworkType) {
            showNetworkDialog(NetworkDialog.DIALOG_MODE_NOT_CONNECTION);

        } else {
            enable = true;
        }
        return enable;
    }

    @Override
    public void onClickPositiveButton(int type) {
        // The two mobile dialogs close the screen. Any other mode does nothing.
        switch (type) {
            case NetworkDialog.DIALOG_MODE_MOBILE_LOW_SPEED:
            case NetworkDialog.DIALOG_MODE_MOBILE_HIGH_SPEED:
                finish();
                break;
        }

    }

    @Override
    public void onClickNegativeButton(int type) {
        // The no-connection dialog opens system settings and closes this screen. Every other mode
        // starts the update check.
        switch (type) {
            case NetworkDialog.DIALOG_MODE_NOT_CONNECTION:
                startSettings();
                finish();
                break;
            default:
                // For the low-speed and high-speed modes, this is where the update check starts,
                // since onCreate skipped it when it showed their dialog.
                OTAManager.getInstance().initAutoUpdateVersion(this);
        }

    }

    /**
     * Only ever enables the buttons. Losing the network here does not disable them; the click
     * handlers' own network check covers that case.
     */
    @Override
    public void onNetChange(int netWorkState) {
        int currentNetworkType = CommonUtils.getNetworkType(getApplicationContext());
        if (5 != currentNetworkType) {
            if (mAskHelpButton != null) {
                mAskHelpButton.setEnabled(true);
            }
            if (mOfferHelpButton != null) {
                mOfferHelpButton.setEnabled(true);
            }
        }
    }

    /**
     * Back never closes this screen directly; it asks for confirmation first.
     */
    @Override
    public void onBackPressed() {
        createExitDialog();
    }

    private void createExitDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT);
        builder.setMessage(R.string.cc_exit)
                .setTitle(R.string.cc_app_name)
                .setCancelable(true)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Confirming starts the home launcher in a new task. That moves the app to
                        // the background but does not finish this activity.
                        Intent i = new Intent(Intent.ACTION_MAIN);
                        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        i.addCategory(Intent.CATEGORY_HOME);
                        startActivity(i);
                    }
                }).setNegativeButton(android.R.string.cancel, null);
        AlertDialog dialog = builder.create();
        dialog.show();
    }

}
