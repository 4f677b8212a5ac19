package com.ixranix;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

/**
 * Reports the result code of sent-SMS broadcasts to a single SmsStateListener.
 */
public class SmsListener {
    private final String SMS_SEND_ACTIOIN = "SMS_SEND_ACTIOIN";
    private final String SMS_DELIVERED_ACTION = "SMS_DELIVERED_ACTION";
    private Context mContext;
    private SmsReciver mSmsReciver;
    private SmsStateListener mListener;
    /**
     * 短信发送回执监听器
     * */
    public interface SmsStateListener{
        public void onSendSuccess();
        public void onSendFailed();
    }

    public SmsListener(Context context){
        mContext = context;
        mSmsReciver = new SmsReciver();
    }

    /**
     * 监听短信状态
     * */
    public void startListen(SmsStateListener listenner){
        mListener = listenner;
        registerListener();
    }

    /**
     * Must follow startListen. Unregistering a receiver that was never registered throws
     * IllegalArgumentException.
     */
    public void unregisterListener(){
        mContext.unregisterReceiver(mSmsReciver);
    }
    /**
     * 注册监听广播
     * */
    private void registerListener(){
        // Only the send action is filtered, so only send results reach the listener.
        IntentFilter filter = new IntentFilter(SMS_SEND_ACTIOIN);
        mContext.registerReceiver(mSmsReciver, filter);
    }

    private class SmsReciver extends BroadcastReceiver{
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                // The result code is the one set for the broadcast. Anything other than RESULT_OK
                // counts as a failure. Exceptions from the listener are caught and logged here so
                // they do not leave onReceive.
                switch (getResultCode()) {
                    case Activity.RESULT_OK:
                        mListener.onSendSuccess();
                        break;
                    default:
                        mListener.onSendFailed();
                        break;
                }
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

}
