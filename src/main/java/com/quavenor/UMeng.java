/*
 * Wires three Umeng update-agent callbacks to the main activity. A check result is shown as the
 * update dialog or a toast, with the automatic popup turned off so the dialog only comes from this
 * listener. Dialog button clicks and download outcomes are logged as analytics events. A
 * successful download also runs root shell steps on files under the data path's custom directory.
 * Each setter replaces the listener set before it, and every callback uses the static
 * MainActivity.mainActivity as its context, so that field must be set by the time they fire.
 */
package com.quavenor;

import android.widget.Toast;

import cn.trinea.android.common.util.FileUtils;
import cn.trinea.android.common.util.ShellUtils;

import com.telvitro.MainActivity;
import com.umeng.analytics.MobclickAgent;
import com.umeng.update.UmengDialogButtonListener;
import com.umeng.update.UmengDownloadListener;
import com.umeng.update.UmengUpdateAgent;
import com.umeng.update.UmengUpdateListener;
import com.umeng.update.UpdateResponse;

public class UMeng {

    public void setUpdateCallBack(final String page) {
        UmengUpdateAgent.setUpdateAutoPopup(false);
        UmengUpdateAgent.setUpdateListener(new UmengUpdateListener() {
            @Override
            public void onUpdateReturned(int updateStatus,
                                         UpdateResponse updateInfo) {
                // Status values other than 0 to 3 show nothing.
                switch (updateStatus) {
                    case 0: // has update
                        UmengUpdateAgent.showUpdateDialog(
                                MainActivity.mainActivity, updateInfo);
                        break;
                    case 1: // has no update
                        Toast.makeText(MainActivity.mainActivity, "当前是最新版本",
                                Toast.LENGTH_LONG).show();
                        break;
                    case 2: // none wifi
                        Toast.makeText(MainActivity.mainActivity, "NoneWifi",
                                Toast.LENGTH_LONG).show();
                        break;
                    case 3: // time out
                        Toast.makeText(MainActivity.mainActivity, "检查更新失败，请检查网络连接"
                                , Toast.LENGTH_LONG).show();
                        break;
                }
            }
        });
    }

    public void setUpdateDlgBtnCallBack(final String page) {
        UmengUpdateAgent.setDialogListener(new UmengDialogButtonListener() {

            @Override
            public void onClick(int status) {
                // Only statuses 5 and 6 log events. The page argument picks the event id: "A" and
                // "B" map to different ids, and any other page logs nothing.
                switch (status) {
                    case 5: // update
                        // page is only read in this callback; the other two setters take it but
                        // ignore it.
                        if ("A".equals(page)) {
                            MobclickAgent.onEvent(MainActivity.mainActivity, "2402");
                        } else if ("B".equals(page)) {
                            MobclickAgent.onEvent(MainActivity.mainActivity, "2500");
                        }
                        break;
                    case 6: // ignore
                        if ("A".equals(page)) {
                            MobclickAgent.onEvent(MainActivity.mainActivity, "2403");
                        } else if ("B".equals(page)) {
                            MobclickAgent.onEvent(MainActivity.mainActivity, "2501");
                        }
                        break;
                }

            }
        });
    }

    public void setDownloadCallBack(final String page) {
        UmengUpdateAgent.setDownloadListener(new UmengDownloadListener() {

            @Override
            public void OnDownloadStart() {
            }

            @Override
            public void OnDownloadUpdate(int progress) {
            }

            @Override
            public void OnDownloadEnd(int result, String file) {
                // Result 0 and result 1 log different event ids. Only 1 goes on to the shell
                // steps, and any other result does nothing.
                switch (result) {
                    case 0:
                        MobclickAgent.onEvent(MainActivity.mainActivity, "1008");
                        break;
                    case 1:
                        MobclickAgent.onEvent(MainActivity.mainActivity, "1007");
                        // The path is read when the download ends, so it uses whatever
                        // Helper.m_strDataPath holds at that moment.
                        String strDataPath = Helper.m_strDataPath;
                        // This runs through the root shell (second argument true) on everything
                        // under custom/, before pid.txt is read. Other apps may read the files but
                        // not write them, so none can put another pid into pid.txt.
                        ShellUtils.execCommand("chmod 755 " + strDataPath
                                + "/custom/*", true, true);
                        StringBuilder pidInfo = FileUtils.readFile(strDataPath
                                + "/custom/pid.txt", "UTF-8");
                        // A null read result skips the kill entirely.
                        if (pidInfo != null) {
                            String strPid = pidInfo.toString().trim();
                            // only a numeric pid is passed to the root shell
                            if (!strPid.isEmpty() && strPid.matches("\\d+")) {
                                ShellUtils.execCommand("kill -s 9 " + strPid, true, true);
                                // pid.txt is deleted only after a kill was issued; an empty or
                                // non-numeric file stays in place for the next download.
                                FileUtils.deleteFile(strDataPath
                                        + "/custom/pid.txt");
                            }
                        }
                        break;

                    default:
                        break;
                }

            }
        });
    }
}
