// Stand-in for the vendor's update service (UmengUpdateAgent). The vendor's update server can't be
// had here: every check reports to the update listener that the server could not be reached. It
// never makes up an update, so no dialog or download ever starts.
package com.umeng.update;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class UmengUpdateAgent {
    /** status of a check whose server could not be reached (time-out) */
    private static final int STATUS_TIMEOUT = 3;

    private static volatile UmengUpdateListener sUpdateListener;
    // 下载的监听者只是保存: 从不报告有更新, 它不会被调用
    private static volatile UmengDownloadListener sDownloadListener;

    private UmengUpdateAgent() {
    }

    /**
     * The context is ignored: every check ends in the same timeout report, whatever the network.
     */
    public static void update(Context context) {
        check();
    }

    /**
     * Behaves exactly like update here; no check is forced past any setting.
     */
    public static void forceUpdate(Context context) {
        check();
    }

    /** No update is ever reported, so nothing pops up either way. */
    public static void setUpdateAutoPopup(boolean autoPopup) {
    }

    public static void setUpdateListener(UmengUpdateListener listener) {
        sUpdateListener = listener;
    }

    /** No update dialog is ever shown, so its buttons are never pressed. */
    public static void setDialogListener(UmengDialogButtonListener listener) {
    }

    public static void setDownloadListener(UmengDownloadListener listener) {
        sDownloadListener = listener;
    }

    /** No update is ever reported, so there is nothing to show. */
    public static void showUpdateDialog(Context context, UpdateResponse updateInfo) {
    }

    // 检查更新: 服务器不可达, 在主线程告诉监听者超时 (没有监听者则什么也不报)
    private static void check() {
        final UmengUpdateListener listener = sUpdateListener;
        if (listener == null) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onUpdateReturned(STATUS_TIMEOUT, null);
            }
        });
    }
}
