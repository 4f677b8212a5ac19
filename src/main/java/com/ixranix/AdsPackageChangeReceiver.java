/*
 * Mirrors package install and uninstall broadcasts into a database. On an add it stores the app's
 * uid, label and package name, seeds a protection row when the package is in the conflict or
 * default-protect lists, and, while the setting is enabled, reports the new item to traffic
 * statistics. On a full removal it looks up the stored uid, notifies statistics and deletes the
 * rows. The DatabaseHelper singleton is obtained at the start of each broadcast and destroyed at
 * its end.
 */
package com.ixranix;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;

import com.telvitro.Setting;
import com.entity.AdsTrafficStatistics;
import com.entity.DatabaseHelper;
import com.quavenor.Helper;

/**
 * Keeps APPINFOS and PROTECTED in step with installs and removals of other packages. Broadcasts
 * about "com.telvitro" itself are ignored.
 */
public class AdsPackageChangeReceiver extends BroadcastReceiver{
    @Override
    public void onReceive(Context context, Intent intent) {
        Helper.PrintLog("监听到安装 卸载");
        DatabaseHelper sh = DatabaseHelper.getInstance(context);
        if (intent.getAction().equals("android.intent.action.PACKAGE_ADDED")) {
            // Any exception inside, such as missing intent data or a failed insert, is swallowed,
            // so the removal branch and the helper teardown still run.
            try {
                if (!intent.getData().getSchemeSpecificPart().equals("com.telvitro")) {
                    // The uid is the _id key in both APPINFOS and PROTECTED, so packages sharing a
                    // uid map to the same rows.
                    int  uid= Helper.getUidByPname(context, intent.getData().getSchemeSpecificPart());
                    String packageName =intent.getData().getSchemeSpecificPart();
                    ContentValues values = new ContentValues();
                        values.put("APPNAME", Helper.getAppnameByPname(context, intent.getData().getSchemeSpecificPart()));
                        values.put("APPPACAGENAME",packageName);
                        values.put("_id",uid);
                        sh.insert("APPINFOS", values);
                    // A conflictApp match gets P_ENABLE 0, and the break stops at the first match.
                    for(int i=0;i<Helper.conflictApp.length;i++){
                        if(Helper.conflictApp[i].equals(packageName)){
                            ContentValues cv=new ContentValues();
                            cv.put("_id",uid);
                            cv.put("P_ENABLE",0);
                            sh.insert("PROTECTED", cv);
                            break;
                        }
                    }
                    // A defaultProtectApp match gets P_ENABLE 1. This is checked independently of
                    // the conflict list.
                    for(int i=0;i<Helper.defaultProtectApp.length;i++){
                        if(Helper.defaultProtectApp[i].equals(packageName)){
                            ContentValues cv=new ContentValues();
                            cv.put("_id",uid);
                            cv.put("P_ENABLE",1);
                            sh.insert("PROTECTED", cv);
                            break;
                        }
                    }
                    // Uid and label are looked up again here instead of reusing the values above.
                    if (Setting.getInstance().isEnabled())
                        AdsTrafficStatistics.singleTrafficStatistics().notifyAddItem( Helper.getUidByPname(context,intent.getData().getSchemeSpecificPart()), Helper.getAppnameByPname(context,intent.getData().getSchemeSpecificPart()), intent.getData().getSchemeSpecificPart());
                }
            } catch (Exception e) {
            }
        }
         // An update sends a removal with EXTRA_REPLACING, then an add: the rows and the
         // user's settings in them stay.
         if (intent.getAction().equals("android.intent.action.PACKAGE_REMOVED")
                 && !intent.getBooleanExtra(Intent.EXTRA_REPLACING, false)) {
             try {
                 if (!intent.getData().getSchemeSpecificPart().equals("com.telvitro")) {
                     // The stored _id comes back as text. If it is not a number, parseInt throws
                     // and the catch skips both the notification and the deletes.
                     String suid = sh.exeScalar("select _id from appinfos where APPPACAGENAME=?", new String[]{intent.getData().getSchemeSpecificPart()});
                     Helper.PrintLog(" suid = " + suid);
                     int uid = Integer.parseInt(suid);
                     Helper.PrintLog(" uid = " + uid);
                     if (Setting.getInstance().isEnabled())
                         AdsTrafficStatistics.singleTrafficStatistics().notifyDeleteItem(uid);
                     // Both deletes use the text uid from the query, removing exactly the rows
                     // keyed by that uid.
                     sh.delete("appinfos", "_id=?", suid);
                     sh.delete("PROTECTED", "_id=?", suid);

                 }
             } catch (Exception e) {
             }
         }
        // Destroyed after every broadcast, so the next onReceive gets a fresh helper from
        // getInstance.
        DatabaseHelper.destoryInstance();
    }
}
