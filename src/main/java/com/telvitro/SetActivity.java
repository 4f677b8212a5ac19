/*
 * Settings screen with back, check-for-update and exit entries. Exit opens a confirmation dialog
 * at 85% opacity. Confirming writes the "exit" and "ensureclose" flags and disables Setting so
 * registered screens finish. It then finishes MainActivity and this activity, cancels the
 * notification with id R.string.app_name and kills the process. The title bar gets a status-bar
 * top margin on the first window focus after creation.
 */
package com.telvitro;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.entity.ViewParamsUtils;
import com.quavenor.Helper;
import com.umeng.analytics.MobclickAgent;
import com.umeng.update.UmengUpdateAgent;

/**
 * 设置
 */
public class SetActivity extends Activity implements View.OnClickListener {

	private RelativeLayout exitLayout = null;
	private RelativeLayout checkupdate = null;
	private RelativeLayout title_bar_rl = null;
	/**
	 * Limits the title bar layout in onWindowFocusChanged to the first focus after creation.
	 */
	private boolean isCreate = false;
	private Handler handler = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.set_activity);
		isCreate = true;
		Helper.initSystemBar(this);
		findViewById(R.id.top_back_btn).setLayoutParams(
				ViewParamsUtils.getBtnParams(SetActivity.this));
		title_bar_rl = (RelativeLayout) findViewById(R.id.top_back_btn_rl);
		title_bar_rl.setLayoutParams(ViewParamsUtils
				.getBtnRlParams(SetActivity.this));
		title_bar_rl.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

		exitLayout = (RelativeLayout) findViewById(R.id.exit);
		checkupdate = (RelativeLayout) findViewById(R.id.checkupdate);
		exitLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onExit();
			}
		});
		checkupdate.setOnClickListener(this);
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		if (isCreate){
			// Reuses title_bar_rl, which held the back button container, for the whole title bar;
			// the back button keeps its click listener.
			title_bar_rl = (RelativeLayout) findViewById(R.id.titlebar);
			LinearLayout.LayoutParams ll_params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 
					Helper.getdpbypx(110, SetActivity.this));
			ll_params.topMargin = Helper.getStatusBarHeight(SetActivity.this);
			title_bar_rl.setLayoutParams(ll_params);
			
			isCreate = false;
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);

	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		System.gc();
	}

	/**
	 * 退出程序
	 */
	private void onExit() {
		try {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);

			RelativeLayout relativeLayout = (RelativeLayout) LayoutInflater
					.from(this).inflate(R.layout.exit_dialog, null);
			builder.setView(relativeLayout);

			final AlertDialog dialog = builder.create();
			Button ensureButton = (Button) relativeLayout
					.findViewById(R.id.ensure_exit);
			Button cancleButton = (Button) relativeLayout
					.findViewById(R.id.cancle_exit);

			
			View.OnClickListener onClickListener = new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (v.getId() == R.id.ensure_exit) {
						Helper.PrintLog("exit");
						try {
							// Flags are written and Setting disabled before anything finishes,
							// because killProcess at the end stops all further work.
							Helper.WriteConfigBooleanData(
									SetActivity.this, "exit", true);
							Helper.WriteConfigBooleanData(
									SetActivity.this,
									"ensureclose", true);
							
							// Notifies each registered listener, such as OptimizeOnTimeActivity,
							// which then finishes itself.
							Setting.getInstance().setEnabled(false);
							
							MainActivity.mainActivity.finish();
							// 取消通知栏通知
							NotificationManager nm = (NotificationManager) SetActivity.this
									.getSystemService(Context.NOTIFICATION_SERVICE);
							if (nm != null)
								nm.cancel(R.string.app_name);
							dialog.dismiss();
							finish();
							Helper.PrintLog("exit finished");

							// Nothing after this runs; any exception before it is swallowed and
							// the dialog stays open.
							android.os.Process.killProcess(android.os.Process
									.myPid());
						} catch (Exception e) {
						}
					} else if (v.getId() == R.id.cancle_exit) {
						dialog.dismiss();
					}
				}
			};

			ensureButton.setOnClickListener(onClickListener);
			cancleButton.setOnClickListener(onClickListener);

			Window dialogWindow = dialog.getWindow();
			WindowManager.LayoutParams lp = dialogWindow.getAttributes();
			lp.alpha = (float) 0.85;
			dialogWindow.setAttributes(lp);
			dialog.show();
		} catch (Exception e) {
		}
	}

	@Override
	public void onClick(View v) {
		// Runs MainActivity.onMenuUpdate and then asks the update agent for a forced update check.
		if (v.getId() == R.id.checkupdate) {
			MainActivity.onMenuUpdate();
			UmengUpdateAgent.forceUpdate(this);
		}
	}
	
	public Handler smsHandler = new Handler(){
		
	};
}
