package com.telvitro;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.trinea.android.common.util.FileUtils;

import com.entity.ViewParamsUtils;
import com.quavenor.Helper;
import com.umeng.analytics.MobclickAgent;

/**
 * 关于我们
 */
public class NewAboutUsActivity extends Activity implements View.OnClickListener {

	/**
	 * Set true in onCreate and cleared after the first title bar adjustment, so later focus
	 * changes do not reapply it.
	 */
	private boolean isCreate = false;
	private RelativeLayout rback_btn = null;
	private ImageView aboutView = null;
	private ImageView new_about_bg = null;// 背景图片
	private TextView company_name_tx = null;
	private TextView weixin = null;
	private Bitmap about_bitmap = null;
	private TextView version = null;
	private Bitmap bitmap_bg;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.new_about);
		Helper.initSystemBar(this);

		// 设置上面按钮的大小
		View title_back_btn_rl = findViewById(R.id.aboutus_top_back_btn);
		ViewGroup.LayoutParams title_btn_params = ViewParamsUtils.getBtnParams(this);
		title_back_btn_rl.setLayoutParams(title_btn_params);

		// Arms the one-time title bar sizing in onWindowFocusChanged.
		isCreate = true;

		// 背景图片
		new_about_bg = (ImageView) findViewById(R.id.new_about_bg);
		bitmap_bg = Helper.readBitMap(this, R.drawable.aboutus);
		new_about_bg.setImageBitmap(bitmap_bg);

		rback_btn = (RelativeLayout) findViewById(R.id.aboutus_top_back_btn_rl);
		ViewGroup.LayoutParams title_params = ViewParamsUtils.getBtnRlParams(this);
		rback_btn.setLayoutParams(title_params);
		rback_btn.setOnClickListener(this);
		// 关于我们文字图片
		aboutView = (ImageView) findViewById(R.id.about);

		// 盛放图片的容器，里面放一个关于我们的图片
		RelativeLayout.LayoutParams rl_params = new RelativeLayout.LayoutParams(Helper.getdpbypx(720, this),
				Helper.getdpbypx(1280, this));
		// The text image is sized 720 by 1280 through getdpbypx and centered in its parent.
		rl_params.addRule(RelativeLayout.CENTER_IN_PARENT);
		about_bitmap = Helper.readBitMap(this, R.drawable.new_about_txt);
		aboutView.setImageBitmap(about_bitmap);
		aboutView.setLayoutParams(rl_params);
		// 版权部分
		company_name_tx = (TextView) findViewById(R.id.company_name_tx);
		RelativeLayout.LayoutParams rl_params1 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		rl_params1.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		rl_params1.addRule(RelativeLayout.CENTER_HORIZONTAL);
		rl_params1.bottomMargin = Helper.getdpbypx(80, this);
		company_name_tx.setLayoutParams(rl_params1);
		// 显示版本号
		version = (TextView) findViewById(R.id.version_name);
		// If the package lookup fails, getVersion returns an empty string and the label reads just
		// "V ".
		version.setText("V " + getVersion(this));
		RelativeLayout.LayoutParams rl_params2 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		rl_params2.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		rl_params2.addRule(RelativeLayout.CENTER_HORIZONTAL);
		// The version label is placed by a fixed top margin of 644, not relative to the text
		// image.
		rl_params2.topMargin = Helper.getdpbypx(644, this);
		version.setLayoutParams(rl_params2);
		weixin = (TextView) findViewById(R.id.weixin);// 联系我们的微信
		weixin.setOnLongClickListener(new View.OnLongClickListener() {

			@Override
			public boolean onLongClick(View v) {
				ClipboardManager cmb;
				// Any exception from the clipboard is swallowed. Returning false leaves the long
				// press unconsumed, so other long-click handling can still run.
				try {
					cmb = (ClipboardManager) NewAboutUsActivity.this.getSystemService(Context.CLIPBOARD_SERVICE);
					if (cmb != null) {
						cmb.setText("demo_account");
						Toast.makeText(MainActivity.mainActivity, "复制完成", Toast.LENGTH_LONG).show();
					}
				} catch (Exception e) {
				}
				return false;
			}
		});
		try {
			// Any exception here, from storage access, reading the meta-data or writing the file,
			// is swallowed, so the screen still opens.
			String SDCARD = Environment.getExternalStorageDirectory().getPath() + "/";
			String channel = Helper.getAppMetaData(this, "UMENG_CHANNEL");
			// 在SD卡中写入渠道文件
			FileUtils.writeFile(SDCARD + "CHANNEL916.txt", channel, false);
		} catch (Exception e) {
		}

	}

	/**
	 * 布局被初始化之后调用
	 */
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// Focus can change many times; the flag limits this block to the first change after
		// onCreate.
		if (isCreate) {
			// 设置titlebar的大小，
			RelativeLayout title_bar_rl = (RelativeLayout) findViewById(R.id.aboutus_titlebar);
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, Helper.getdpbypx(110,
					NewAboutUsActivity.this));
			// A top margin equal to the status bar height keeps the title bar from drawing under
			// the status bar.
			params.topMargin = Helper.getStatusBarHeight(this);
			title_bar_rl.setLayoutParams(params);
			isCreate = false;
		}
	}

	@Override
	/**
	 * 恢复
	 */
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	/**
	 * 暂停
	 */
	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	/**
	 * 销毁
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Each bitmap is set to null after recycle, so a second pass skips it and no recycled
		// bitmap is reused.
		if (about_bitmap != null) {
			about_bitmap.recycle();
			about_bitmap = null;
		}
		if (bitmap_bg != null) {
			bitmap_bg.recycle();
			bitmap_bg = null;
		}
		// Only asks the VM to collect; it does not guarantee when memory is freed.
		System.gc();
	}

	@Override
	public void onClick(View v) {
		// Only the back button registers this listener, so any other id falls through with no
		// action.
		switch (v.getId()) {
		case R.id.aboutus_top_back_btn_rl:// 退出
			finish();
			break;
		}
	}

	/**
	 * 获取当前版本号
	 * 
	 * @param context
	 * @return
	 */
	private String getVersion(Context context) {
		// Empty default returned when the package lookup throws.
		String version = "";
		PackageManager manager = context.getPackageManager();
		PackageInfo info = null;
		try {
			info = manager.getPackageInfo(context.getPackageName(), 0);
			version = info.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return version;
	}
}
