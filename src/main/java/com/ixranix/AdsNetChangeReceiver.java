/*
 * Refreshes AdsNetworkInfo from the received context on each connectivity-change broadcast and,
 * only while a network is connected, passes the current network type to the shared
 * AdsTrafficStatistics instance. A null action or context, or any other action, does nothing.
 */
package com.ixranix;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.entity.AdsNetworkInfo;
import com.entity.AdsTrafficStatistics;

public class AdsNetChangeReceiver extends BroadcastReceiver {
    private static final String CONNECTIVITY_CHANGE_ACTION = "android.net.conn.CONNECTIVITY_CHANGE";
    private Context mcontext;

    @Override
    public void onReceive(Context context, Intent intent) {
        String sAction = intent.getAction();
        if(sAction==null||context==null){
            return;
        }
        mcontext = context;
        if (sAction.equals(CONNECTIVITY_CHANGE_ACTION)) {
            AdsNetworkInfo.init(mcontext);
            // On a disconnect the network type set earlier stays in place.
            if (AdsNetworkInfo.isNetworkConnected()) {
                AdsTrafficStatistics.singleTrafficStatistics().setNetworkType(AdsNetworkInfo.getNetworkType());
            }
        }

    }

}
