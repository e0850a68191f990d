/*
 * Builds an alert dialog whose message and two button labels are chosen by a mode passed at
 * construction, and reports the user's choice to one listener together with that mode. Each
 * constructor stores the mode and context before calling init, because init reads both to set the
 * text and the buttons. Clicks and cancellation reach the listener only when one has been set, and
 * a cancel is reported in the same way as the positive button.
 */
package com.zalnolio.cchelper.xiaolajiao.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;

import com.zalnolio.cchelper.xiaolajiao.R;

public class NetworkDialog extends AlertDialog {
    /**
     * These values select the text in init and are passed back unchanged to the listener; any
     * other value goes to the default branch, which logs an error.
     */
    public static final int DIALOG_MODE_NOT_CONNECTION = 0;
    public static final int DIALOG_MODE_MOBILE_LOW_SPEED = 1;
    public static final int DIALOG_MODE_MOBILE_HIGH_SPEED = 2;

    private OnNetworkDialogListener mNetworkDialogListener;
    private int mDialogMode = 0;
    private Context mContext;

    public NetworkDialog(final Context context, final int dialogMode) {
        super(context);

        mDialogMode = dialogMode;
        mContext = context;

        init();
    }

    public NetworkDialog(final Context context, final int theme, final int dialogMode) {
        super(context, theme);

        mDialogMode = dialogMode;
        mContext = context;

        init();
    }

    /**
     * The button callbacks read this field when they are pressed, so a listener set after
     * construction still receives them; passing null stops further callbacks.
     */
    public void setOnNetworkDialogListener(final OnNetworkDialogListener listener) {
        if (mNetworkDialogListener != listener) {
            mNetworkDialogListener = listener;
        }
    }

    private void init() {
        // Taps outside the dialog do not dismiss it, but the back key can still cancel it, which
        // goes to the cancel listener set at the end of init.
        setCanceledOnTouchOutside(false);

        int positiveButtonTextId = -1;
        int negativeButtonTextId = -1;
        int messageTextId = -1;

        switch (mDialogMode) {
        case DIALOG_MODE_NOT_CONNECTION:
            positiveButtonTextId = android.R.string.ok;
            negativeButtonTextId = R.string.cc_setting;
            messageTextId = R.string.cc_network_dialog_message_disconnect;
            break;
        // Both mobile modes use Cancel as the positive button and Continue as the negative one,
        // and differ only in the message; in the no-connection mode the negative button is the
        // settings entry.
        case DIALOG_MODE_MOBILE_LOW_SPEED:
            positiveButtonTextId = android.R.string.cancel;
            negativeButtonTextId = R.string.cc_continue;
            messageTextId = R.string.cc_network_dialog_message_mobile_low_speed;
            break;
        case DIALOG_MODE_MOBILE_HIGH_SPEED:
            positiveButtonTextId = android.R.string.cancel;
            negativeButtonTextId = R.string.cc_continue;
            messageTextId = R.string.cc_network_dialog_message_mobile_high_speed;
            break;
        default:
            Log.e("NetworkDialog", "NetworkDialog unknown dialog mode");
            break;
        }

        setMessage(mContext.getText(messageTextId));

        setButton(BUTTON_POSITIVE, mContext.getText(positiveButtonTextId),
                  new DialogInterface.OnClickListener() {
                      @Override
                      public void onClick(final DialogInterface dialog, final int which) {
                          if (mNetworkDialogListener != null) {
                              mNetworkDialogListener.onClickPositiveButton(mDialogMode);
                          }
                      }
                  });

        setButton(BUTTON_NEGATIVE, mContext.getText(negativeButtonTextId),
                  new DialogInterface.OnClickListener() {
                      @Override
                      public void onClick(final DialogInterface dialog, final int which) {
                          if (mNetworkDialogListener != null) {
                              mNetworkDialogListener.onClickNegativeButton(mDialogMode);
                          }
                      }
                  });

        // A cancel is reported through onClickPositiveButton, so the listener treats it like OK or
        // Cancel, depending on the mode.
        setOnCancelListener(new DialogInterface.OnCancelListener() {
                                @Override
                                public void onCancel(final DialogInterface arg0) {
                                    if (mNetworkDialogListener != null) {
                                        mNetworkDialogListener.onClickPositiveButton(mDialogMode);
                                    }
                                }
                            }
                           );
    }

    /**
     * Both callbacks receive the mode the dialog was built with, so one listener can tell apart
     * dialogs of different modes.
     */
    public interface OnNetworkDialogListener {
        void onClickPositiveButton(int dialogMode);

        void onClickNegativeButton(int dialogMode);
    }
}
