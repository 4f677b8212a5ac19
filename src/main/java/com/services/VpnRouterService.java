/*
 * Runs a VPN service that routes all IPv4 traffic into a one-address tunnel and hands the tunnel's
 * file descriptor, with the highest uid found, to native code on a background thread. Setup runs
 * only while no interface exists: onStartCommand establishes it, then starts the tunnel thread, a
 * Looper thread for warning toasts, and receivers for connectivity and package changes. As a
 * Setting listener, disabling closes the interface and stops the service. onDestroy then stops the
 * native tunnel, unregisters the receivers, quits the message Looper and marks the setting
 * disabled.
 */
package com.services;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.VpnService;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.ParcelFileDescriptor;
import android.util.Log;
import android.widget.Toast;

import com.telvitro.Setting;
import com.quavenor.Helper;
import com.ixranix.AdsNetChangeReceiver;
import com.ixranix.AdsPackageChangeReceiver;

import java.io.IOException;

public class VpnRouterService extends VpnService implements Runnable, Setting.Listener{
    private final String TAG = "VpnRouterService";

    /**
     * These are static, so every start overwrites them and onDestroy unregisters whichever
     * instances are stored.
     */
    private static AdsNetChangeReceiver mAdsNetChangeReceiver;
    private static AdsPackageChangeReceiver mAdsPackageChangeReceiver = null;//注册的应用安装卸载广播
    private Context mContext;
    private ParcelFileDescriptor mInterface;
    private Thread mThread;
    /**
     * Stays 0 until a start command has established the interface.
     */
    public static int maxUid = 0;
    private native void startTunnel(int fd,int maxUid,Context context);
    private native int stopTunnel();
    private native void ntChangeFilter(boolean isWifi);
    private native void ntRecalibrateGPRS(int first,int second);
    /**
     * This is volatile because the message thread writes it while trafficOutOfUsed reads it from
     * whichever thread calls it.
     */
    private volatile MsgManagerThreadHandler mMsgManagerHandler;
    private Thread mMsgManagerThread = null;
    private static final String CONNECTIVITY_CHANGE_ACTION = "android.net.conn.CONNECTIVITY_CHANGE";

    /** Called when the service starts. */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The listener is registered on every start command. The tunnel, threads and receivers are
        // created only while mInterface is null, so repeated starts after success do not build a
        // second tunnel.
        try{
            // 注册参数修改监听器
            Setting.getInstance().regiesterListener(this);
            // 启动线程之前先建立连接
            if (mInterface == null && createInterface()) {
                // 获取最大uid
                maxUid = Helper.getMaximumUid(this);
                // 启动过滤流量的线程
                mThread = new Thread(this, "Router");
                mThread.start();
                startMsgManagerThread();
                registerNetTypeChangeReceiver();
                mContext = this;
            }
        }catch (Exception e){
            // Setup failures end silently. START_STICKY still asks the system to recreate the
            // service if it is killed.
            e.getStackTrace();
        }
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.i(TAG, "onDestroy");
        // mThread is non-null only after successful setup, so a service that never established an
        // interface skips all of this teardown.
        if (mThread != null) {
            mThread = null;
            stopTunnel();
            unregisterReceiver(mAdsNetChangeReceiver);
            unregisterReceiver(mAdsPackageChangeReceiver);
            if (mMsgManagerHandler != null) {
                mMsgManagerHandler.getLooper().quit();
            }
            try{
                // Waits one second after asking the native tunnel to stop and the Looper to quit,
                // before the listener is removed and the setting turned off.
                Thread.sleep(1000);
            }catch (InterruptedException e){
                e.printStackTrace();
            }
            Setting.getInstance().removeListener(this);
            Setting.getInstance().setEnabled(false);
        }
    }

    @Override
    public void onRevoke() {
        super.onRevoke();
    }

    @Override
    public synchronized void run() {
        if (mInterface != null) {
            // This runs on the Router thread, using the maxUid computed before the thread started.
            int fd = mInterface.getFd();
            Helper.PrintLog("调用startTunnel");
            startTunnel(fd,maxUid,getApplicationContext());
        }
    }

    private void stop() {
        Log.i(TAG, "stop");
        // Nulling mInterface lets a later start command build a new interface. If close throws,
        // the field keeps the descriptor, but stopSelf is still called.
        if (mInterface != null) {
            try {
                mInterface.close();
                mInterface = null;
            } catch (IOException e) {
                e.printStackTrace();
            }
            stopSelf();
        }
    }

    /**
     * 建立中间层连接
     * @return 成功 true
     */
    private boolean createInterface() {
        boolean result = false;
        try {
            Builder builder =  new VpnService.Builder();

            builder.addAddress("26.26.26.26", 32)
                    .addRoute("0.0.0.0", 0)
                    .setSession("流量统计大师")
                    .setMtu(1500);

            // establish returns null when the app is not prepared as the VPN provider, and that
            // case is handled like an exception below.
            mInterface = builder.establish();
            if (mInterface == null) {
                // On failure the listener is removed before the setting is turned off, then the
                // service stops with result still false.
                Setting.getInstance().removeListener(this);
                Setting.getInstance().setEnabled(false);
                stopSelf();
            } else {
                result = true;
            }

        } catch (Exception e) {
            Setting.getInstance().removeListener(this);
            Setting.getInstance().setEnabled(false);
            stopSelf();
        }
        return result;
    }

    @Override
    public boolean protect(int socket) {
        return super.protect(socket);
    }

    public void onInitComplete() {
        Setting.getInstance().setEnabled(true);
    }

    @Override
    public void updateEnabled(boolean enabled) {
        // Only a change to false acts here; true leaves the interface untouched.
        if (!enabled) {
            if (mInterface != null) {
                stop();
            }
        }
    }

    /*流量达到预警值时通知*/
    public boolean trafficOutOfUsed(int type) {
        Helper.PrintLog("notifyMoreTrafficUsed  type = "+type);
        // The handler is assigned on the message thread, so it exists only after that thread has
        // prepared its Looper; a warning before that is not shown. arg1 carries the warning type.
        if (mMsgManagerHandler == null) {
            return false;
        }
        mMsgManagerHandler.obtainMessage(135, type, 0)
                .sendToTarget();
        return true;
    }

    /**
     * 处理流量预警消息的Handler
     */
    @SuppressLint("HandlerLeak")
    public class MsgManagerThreadHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 135:
                    Helper.PrintLog("监听到预警了");
                    // arg1 0 shows the daily warning and 1 the monthly one; any other value shows
                    // no toast.
                    if(msg.arg1==0){
                        Toast.makeText(VpnRouterService.this,"您今天使用的流量已达到预警值",Toast.LENGTH_SHORT).show();
                    }else if(msg.arg1==1){
                        Toast.makeText(VpnRouterService.this,"您本月使用的流量已达到预警值",Toast.LENGTH_SHORT).show();
                    }
                    break;
                default:
                    break;
            }
            super.handleMessage(msg);
        }

        @Override
        public boolean sendMessageAtTime(Message msg, long updateTime) {
            // sendToTarget and sendMessage both end in sendMessageAtTime, so each new warning
            // first drops any queued one with the same what, and only the newest pending warning
            // is shown.
            removeMessages(msg.what);
            return super.sendMessageAtTime(msg, updateTime);
        }
    }

    /**
     * 开启消息处理线程
     */
    private void startMsgManagerThread() {
        // Started once per service instance. Its Looper quits when the service is destroyed.
        if (mMsgManagerThread == null) {
            mMsgManagerThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    // prepare must come before creating the handler, which binds to this thread's
                    // Looper. loop then blocks until onDestroy calls quit.
                    Looper.prepare();
                    mMsgManagerHandler = new MsgManagerThreadHandler();
                    Looper.loop();
                }

            });
            mMsgManagerThread.start();
        }
    }

    /**
     * 网络类型改变监听
     */
    private void registerNetTypeChangeReceiver() {
        try {
            // 网络状态监听
            IntentFilter filter = new IntentFilter();
            filter.addAction(CONNECTIVITY_CHANGE_ACTION);
            filter.setPriority(IntentFilter.SYSTEM_HIGH_PRIORITY);
            mAdsNetChangeReceiver = new AdsNetChangeReceiver();
            if (mAdsNetChangeReceiver != null) {
                registerReceiver(mAdsNetChangeReceiver, filter);
            }
            //安装监听
            mAdsPackageChangeReceiver=new AdsPackageChangeReceiver();
            IntentFilter myIntentFilter = new IntentFilter();
            myIntentFilter.addAction("android.intent.action.PACKAGE_ADDED");
            myIntentFilter.addAction("android.intent.action.PACKAGE_REMOVED");
            // Package broadcasts carry the package name in a package: data URI, so without this
            // scheme the filter would match none of them.
            myIntentFilter.addDataScheme("package");
            //注册
            registerReceiver(mAdsPackageChangeReceiver, myIntentFilter);

        } catch (Exception e) {
        }
    }
}
