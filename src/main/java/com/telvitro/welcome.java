/*
 * Splash screen that fades the splash image in over one second and then opens MainActivity. At the
 * same time, a background thread brings the APPINFOS table in line with the list from
 * Helper.getInternetAppInfos. On an empty table it inserts every qualifying app and one NETCTRL
 * row; otherwise it moves changed uids and adds newly seen packages, seeding PROTECTED rows for
 * listed ones. Nothing waits for the thread, so MainActivity can open before the sync ends, and
 * the splash bitmap is recycled in onDestroy.
 */
package com.telvitro;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Process;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.entity.AdsApplication;
import com.entity.DatabaseHelper;
import com.quavenor.Helper;
import com.umeng.analytics.MobclickAgent;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class welcome extends Activity {

	private ImageView splash = null;
	private Bitmap bitmap = null;
	private RelativeLayout.LayoutParams rl_params = null;
	
	  @Override
	  protected void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    
	    setContentView(R.layout.welcome);
	    MobclickAgent.updateOnlineConfig(this);
	    Helper.initSystemBar(this);
	    initDatabase();
	    splash = (ImageView)findViewById(R.id.splash);
	    
	    bitmap = Helper.readBitMap(this, R.drawable.splash);
	    splash.setImageBitmap(bitmap);
	    
	    // The stored "exit" flag is reset to false on every launch.
	    Helper.WriteConfigBooleanData(this, "exit", false);
	    
        AlphaAnimation alpha = new AlphaAnimation(0.1f,1.0f);
        alpha.setDuration(1000);
        splash.setAnimation(alpha);
    	alpha.startNow();
    	
	    // onAnimationEnd is the only path from this screen to MainActivity.
	    alpha.setAnimationListener(new Animation.AnimationListener() {

	    	@Override
	    	public void onAnimationEnd(Animation animation) {
	    		Helper.PrintLog("动画结束");
	    		JumptoMain();
	    	}

	    	@Override
	    	public void onAnimationRepeat(Animation animation) {
	    	}

	    	@Override
	    	public void onAnimationStart(Animation animation) {
	    	}
	    });
	  }
	  
	private void initDatabase() {
		new Thread(){

			@SuppressLint("SimpleDateFormat")
			@Override
			public void run() {
				
				try{
				DatabaseHelper dbHelper = DatabaseHelper
						.getInstance(welcome.this);
				List<PInfo> internetappinfo = Helper
						.getInternetAppInfos(welcome.this);
				
				// An empty APPINFOS table is treated as the first run: a bulk import plus the
				// NETCTRL row.
				if (dbHelper.getCount("APPINFOS") == 0) {
					for (int i = 0; i < internetappinfo.size(); i++) {
						// Only uids above Process.FIRST_APPLICATION_UID (10000) are kept, so uid
						// 10000 itself and lower uids are skipped, and this app's own package is
						// excluded.
						if (internetappinfo.get(i).getUid() > Process.FIRST_APPLICATION_UID
								&& !internetappinfo.get(i).getPname().equals("com.telvitro")) {
							ContentValues values = new ContentValues();
							values.put("APPNAME", internetappinfo.get(i)
									.getAppname());
							values.put("APPPACAGENAME", internetappinfo.get(i)
									.getPname());
							values.put("_id", internetappinfo.get(i).getUid());
							// Deleting by _id before inserting means that if two packages share a
							// uid, only the last one seen stays in the table.
							dbHelper.delete("APPINFOS", "_id=?", String.valueOf(internetappinfo.get(i).getUid()));
							dbHelper.insert("APPINFOS", values);
						}
					}
					Date now = new Date();
					SimpleDateFormat dateFormat = new SimpleDateFormat(
							"yyyy-MM-dd-HH-mm-ss");
					String lasttime = dateFormat.format(now);
					ContentValues values = new ContentValues();
					// One NETCTRL row with _id 0, every counter and threshold set to zero, and
					// LAST_TIME holding the current time in yyyy-MM-dd-HH-mm-ss form.
					values.put("_id", 0);
					values.put("THRESHOLD_FLAG", 0);
					values.put("THRESHOLD_VALUE", 0);
					values.put("LAST_TIME", lasttime);
					values.put("MOBILE_TOTAL", 0);
					values.put("MAX_TRAFFIC", 0);
					values.put("CUR_USE", 0);
					dbHelper.insert("NETCTRL", values);

				} else {
					for (int i = 0; i < internetappinfo.size(); i++) {
						String pName = internetappinfo.get(i).getPname();
						int uid = internetappinfo.get(i).getUid();
						if (uid > Process.FIRST_APPLICATION_UID && !pName.equals("com.telvitro")) {
							// A package stored under another _id is moved to its current uid; for
							// example, a stored _id of 10057 while the device reports 10063 is
							// updated to 10063.
							String uidDb = dbHelper.exeScalar("select _id from APPINFOS where APPPACAGENAME = ?", new String[]{pName});
							if (!uidDb.isEmpty() && !uidDb.equals(String.valueOf(uid))){
								ContentValues cv = new ContentValues();
								cv.put("_id", uid);
								dbHelper.update("APPINFOS", cv, "APPPACAGENAME=?", pName);
							}
							// A package name not found in the table marks a newly seen app, which
							// is inserted the same way as on the first run.
							String packageName = dbHelper.exeScalar("select APPPACAGENAME from APPINFOS where APPPACAGENAME = ?", new String[]{pName});
							if (!packageName.equals(pName)){
								ContentValues values = new ContentValues();
								values.put("APPNAME", internetappinfo.get(i)
										.getAppname());
								values.put("APPPACAGENAME", pName);
								values.put("_id", uid);
								dbHelper.delete("APPINFOS", "_id=?", String.valueOf(uid));
								dbHelper.insert("APPINFOS", values);
								
								// A new app listed in Helper.conflictApp gets a PROTECTED row with
								// P_ENABLE 0, and one in defaultProtectApp gets P_ENABLE 1. Each
								// loop stops at its first match, so a package in both lists gets
								// one insert from each loop.
								for (int j = 0; j < Helper.conflictApp.length; j++) {
									if (pName.equals(Helper.conflictApp[j])) {
										ContentValues proValues = new ContentValues();
										proValues.put("_id", uid);
										proValues.put("P_ENABLE", 0);
										dbHelper.insert("PROTECTED", proValues);
										break;
									}
								}
								
								for (int j=0;j<Helper.defaultProtectApp.length;j++){
									if (pName.equals(Helper.defaultProtectApp[j])) {
										ContentValues proValues = new ContentValues();
										proValues.put("_id", uid);
										proValues.put("P_ENABLE", 1);
										dbHelper.insert("PROTECTED", proValues);
										break;
									}
								}
							}
						}
					}
				}
				// APPINFOS is filled now, so the default protected apps can be seeded.
				((AdsApplication) getApplication()).onNewVersion();
				Helper.PrintLog("数据库完毕");
				DatabaseHelper.destoryInstance();}catch(Exception e)
				{
					
				}
			}
		}.start();
	}

	/**
	 * Finishing after starting MainActivity removes the splash from the back stack, so Back does
	 * not return to it.
	 */
	private void JumptoMain() {

		Intent intent = new Intent(this, MainActivity.class);
		startActivity(intent);
		finish();
	}
	
	  @Override
	  protected void onDestroy() {
		  super.onDestroy();
		  if (bitmap!=null) {
			  bitmap.recycle();
	      }
	      System.gc();
	  }
	  
	  @Override
	  protected void onResume() {
	    super.onResume();
	    MobclickAgent.onResume(this);
	    }
	 
	  @Override
	  protected void onPause() {
	    super.onPause();
	    MobclickAgent.onPause(this);
	  }
}
