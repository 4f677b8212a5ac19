// Stand-in for the vendor's analytics service (MobclickAgent): records nothing and sends nothing
// anywhere; events are only logged.
package com.umeng.analytics;

import android.content.Context;
import android.util.Log;

public class MobclickAgent {
    private static final String TAG = "MobclickAgent";

    private MobclickAgent() {
    }

    /**
     * Sessions go uncounted here; the real agent tracks session length from onResume and onPause.
     */
    public static void onResume(Context context) {
    }

    public static void onPause(Context context) {
    }

    public static void onEvent(Context context, String eventId) {
        Log.d(TAG, "event " + eventId);
    }

    /** There is no online configuration here; nothing to fetch. */
    public static void updateOnlineConfig(Context context) {
    }
}
