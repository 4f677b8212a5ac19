/*
 * Shows and edits the data-usage monitoring settings. At creation it reads the plan total, billing
 * day, warning flag and warning value from the NETCTRL table, and the used amount from
 * AdsTrafficStatistics, into four edit fields. Each field is checked as it is typed and written
 * back to AdsTrafficStatistics when it loses focus, so any step that moves focus, such as a touch,
 * onPause or changeFocus, commits pending edits. A master switch, stored under ISOPENSUPERSET,
 * enables or greys out every field. The calibration button sends a query SMS and starts a thread
 * that polls the inbox for the reply; the parsed figures go to smsHandler, which updates the
 * fields on the UI thread, while the button's clickable state marks a calibration in progress.
 */
package com.telvitro;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.entity.AdsNotification;
import com.entity.AdsTrafficStatistics;
import com.entity.DatabaseHelper;
import com.quavenor.Helper;
import com.ixranix.SmsListener;
import com.ixranix.SmsListener.SmsStateListener;
import com.umeng.analytics.MobclickAgent;

import java.math.BigDecimal;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/*****************************************************
 * 设置界面 涉及流量监控的大部分内容
 * 该类中initpage()内 setDianji()为 初始化流量总额、已用流量、预警流量的EditText的输入限制所需要判断的条件
 * EditText 分为  读取保存在EditText值及其文本框的内容
 ******************************************************/
public class RateFlowSet extends Activity implements OnClickListener,
		Setting.Listener, OnTouchListener {

	private TextView top_txt; // 顶部文字设置

	private RelativeLayout back_btn_rl; // 返回按钮部分
	private RelativeLayout rate_flow_set_titlebar;
	private ImageView back_btn;
	// 用户使用流量
	private int mouthTraffic = 0;
	/**
	 * Values below are in MB as shown in the fields: usedTraffic is reloaded from the statistics
	 * engine on every onResume, and the three values are overwritten by a successful SMS
	 * calibration.
	 */
	private int usedTraffic = 0;
	/**
	 * Taken as is from THRESHOLD_VALUE with no unit conversion; only a value above 0 makes
	 * setMaxTrafficValue return a daily figure.
	 */
	private int waringTraffic = 0;
	/**
	 * Billing day, kept in 1..28 by the text watcher; it is the value a rejected entry reverts to,
	 * and it changes only when the field loses focus.
	 */
	private int finalDay = 1;
	/**
	 * True from onCreate until the first window focus change, so the title bar is laid out again
	 * only once.
	 */
	private boolean isCreate = false;
	/**
	 * Created in registerSmsReceiver and unregistered in onDestroy; it reports whether the
	 * calibration SMS was sent.
	 */
	private SmsListener mListener = null;
	
	private RelativeLayout rate_set_m_jiesuan, jiankong_rl, rate_set_used;

	/**
	 * Master monitoring switch; its checked state is the argument to setEnable for every other
	 * control.
	 */
	private ToggleButton tog_btn; // 流量开关
	private RelativeLayout rate_m_rl; // 流量总额虚线
	private RelativeLayout rate_youhua_appointtime_rl;

	private TextView rate_m_txt, rate_set_jiesuan_date, rate_set_jiesuan_num; // 流量总额控件
	private TextView rate_m_nums; // 流量总额单位、月结算日期

	private ImageView rate_m_jiantou; // 箭头的图标
	private EditText rate_m_edt; // 流量总额

	private ImageView rate_jiesuan_jiantou;
	private EditText rate_jiesuan_edt; // 月结算日

	private RelativeLayout jiaoyan_rl;
	Button btn_jiaoyan; // 校验按钮
	private ScrollView scroll_v = null;

	// ----生成一个字符串的正则表达式-----
	Pattern p; // 正则表达式
	Pattern p1;

	private TextView rate_used_txt, rate_used_nums; // 已用流量控件
	private ImageView rate_used_jiantou;
	private EditText rate_used_edt; // 已用流量

	private TextView rate_used_waring, rate_used_waring_nums, day_waring_nums; // 预警流量控件
	private ImageView rate_used_waring_jiantou;
	private EditText rate_used_waring_edt; // 预警流量

	private ToggleButton everyday_rate_tog; // 流量预警开关
	private RelativeLayout everyday_rate_waring_rl, rate_used_waring_rl,
			day_waring_rl;
	private TextView everyday_rate_waring, day_waring_text; // 流量预警提醒控件
	private ImageView day_waring_split;
	private TextView rate_senior_set, jiankong_txt, tv_jichu_rate;
	private TextView rate_youhua_appointtime;

	/**
	 * Inbox content URI queried by the polling thread in getSmsFromPhone.
	 */
	private Uri SMS_INBOX = Uri.parse("content://sms/inbox");
	/**
	 * Poll counter, reset at the start of each getSmsFromPhone call; each poll waits 3 s, so 100
	 * polls give a time-out of about 300 s. Being static, it is one counter shared by all
	 * instances of this activity.
	 */
	private static int checkNum = 0;
	/**
	 * Fetched after initpage, so click handlers that run before it is set see null and skip the
	 * keyboard toggle.
	 */
	InputMethodManager imm;

	/** 发送短信广播标识 */
	private final String SMS_SEND_ACTIOIN = "SMS_SEND_ACTIOIN";

	/**
	 * The layout must be set before initpage looks up views. Any exception in initpage is
	 * swallowed so that the listener registration after it still runs.
	 */
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Pan mode moves the window so the focused edit field stays visible above the keyboard
		// instead of resizing the layout.
		getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
		setContentView(R.layout.rate_flow_set);
		this.isCreate = true;
		Helper.initSystemBar(this);
		try {
			initpage();
		} catch (Exception e) {
		}
		imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		// Makes updateEnabled receive changes of Setting; removed again in onDestroy.
		Setting.getInstance().regiesterListener(this);
		registerSmsReceiver();
	}

	/**
	 * Listens for the result of the calibration SMS. On failure it restores the button text and
	 * makes it clickable again, which ends the in-progress state read by the back handling; the
	 * polling thread started in onClick keeps running until a reply arrives or it times out.
	 */
	private void registerSmsReceiver() {
		mListener = new SmsListener(this);
		mListener.startListen(new SmsStateListener() {

			@Override
			public void onSendSuccess() {
				Helper.PrintLog("onSendSuccess");
			}

			@Override
			public void onSendFailed() {
				// Toasts here and elsewhere use MainActivity.mainActivity as context rather than
				// this activity.
				Toast.makeText(MainActivity.mainActivity, "短信发送失败，请重试",
						Toast.LENGTH_LONG).show();
				btn_jiaoyan.setText("短信自动校正");
				btn_jiaoyan.setClickable(true);
			}
		});
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// Sets the title bar height to 110 design units and pushes it below the status bar by the
		// status bar height; isCreate limits this to the first focus change.
		if (this.isCreate) {
			RelativeLayout title_bar_rl = (RelativeLayout) findViewById(R.id.rate_flow_set_titlebar);
			LinearLayout.LayoutParams titlebar_params = new LinearLayout.LayoutParams(
					LayoutParams.MATCH_PARENT, Helper.getdpbypx(110, this));
			titlebar_params.topMargin = Helper.getStatusBarHeight(this);
			title_bar_rl.setLayoutParams(titlebar_params);
			this.isCreate = false;
		}
	}

	/**
	 * 处理短信的广播 判断短信是否发送成功
	 */

	private PendingIntent createPendingIntent() {
		/* 创建PendingIntent监听发送情况 */
		// 发送
		// 创建Intent包
		Intent itSend = new Intent(SMS_SEND_ACTIOIN);// 实例化Intent类,将参数传入
		// 创建一个PendingIntent对象：PendingIntent.getBroadcast()获取广播的PendingIntent
		// Each send gets a request code from the current time, so each send has its own
		// PendingIntent instead of reusing an earlier one.
		return PendingIntent.getBroadcast(getApplicationContext(),
				(int) System.currentTimeMillis(), itSend,
				PendingIntent.FLAG_UPDATE_CURRENT);
	}

	/**
	 * Releases the shared database helper, stops receiving Setting changes and ends the SMS send
	 * listener.
	 */
	protected void onDestroy() {
		super.onDestroy();
		DatabaseHelper.destoryInstance();
		Setting.getInstance().removeListener(this);
		if (mListener != null) {
			mListener.unregisterListener();
		}
	}

	/**
	 * Builds every row the same way: find the view, then give it layout params sized through
	 * Helper.getdpbypx from fixed design numbers. The stored values are read between the layout
	 * steps. The order matters: setDianji and setEnable need all edit fields and switches found
	 * first, and the database helper is destroyed only after the last query.
	 */
	private void initpage() {

		rate_flow_set_titlebar = (RelativeLayout) findViewById(R.id.rate_flow_set_titlebar);
		LinearLayout.LayoutParams click_here_titlebar_prams = new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, Helper.getdpbypx(110, this));
		rate_flow_set_titlebar.setLayoutParams(click_here_titlebar_prams);

		back_btn_rl = (RelativeLayout) findViewById(R.id.rate_flow_set_top_back_btn_rl);
		RelativeLayout.LayoutParams top_back_btn_rl_params = new RelativeLayout.LayoutParams(
				Helper.getdpbypx(150, this), Helper.getdpbypx(110, this));
		back_btn_rl.setLayoutParams(top_back_btn_rl_params);
		back_btn_rl.setOnClickListener(this);

		back_btn = (ImageView) findViewById(R.id.rate_flow_set_top_back_btn);
		RelativeLayout.LayoutParams top_back_btn_params = new RelativeLayout.LayoutParams(
				Helper.getdpbypx(22, this), Helper.getdpbypx(39, this));
		top_back_btn_params.leftMargin = Helper.getdpbypx(33, this);
		top_back_btn_params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		top_back_btn_params.addRule(RelativeLayout.CENTER_VERTICAL);
		back_btn.setLayoutParams(top_back_btn_params);

		// -----顶部文字初始化-----
		top_txt = (TextView) findViewById(R.id.rate_flow_set_txt);
		top_txt.setTextSize(20);

		jiankong_rl = (RelativeLayout) findViewById(R.id.rate_set_jiankong_rl); // 监控流量高
		LinearLayout.LayoutParams jiankong_rl_params = new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, Helper.getdpbypx(154, this));
		jiankong_rl.setLayoutParams(jiankong_rl_params);

		jiankong_txt = (TextView) findViewById(R.id.rate_set_jiankong_txt); // 监控流量txt
		RelativeLayout.LayoutParams jiankong_txt_params = new RelativeLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		jiankong_txt_params.leftMargin = Helper.getdpbypx(45, this);
		jiankong_txt_params.addRule(RelativeLayout.CENTER_VERTICAL);
		jiankong_txt.setLayoutParams(jiankong_txt_params);

		tv_jichu_rate = (TextView) findViewById(R.id.tv_jichu_rate); // 基础流量监控
		RelativeLayout.LayoutParams tv_jichu_rate_params = new RelativeLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		tv_jichu_rate_params.leftMargin = Helper.getdpbypx(45, this);
		tv_jichu_rate_params.bottomMargin = Helper.getdpbypx(5, this);
		tv_jichu_rate_params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		tv_jichu_rate.setLayoutParams(tv_jichu_rate_params);

		tog_btn = (ToggleButton) findViewById(R.id.rate_flow_tog); // 流量监控开关
		RelativeLayout.LayoutParams tog_btn_params = new RelativeLayout.LayoutParams(
				Helper.getdpbypx(86, this), Helper.getdpbypx(52, this));
		// The switch defaults to on when ISOPENSUPERSET has never been written.
		tog_btn.setChecked(Helper.ReadConfigBooleanData(this, "ISOPENSUPERSET",
				true));
		Helper.PrintLog("底层 流量开关，调用gprsManager");
		// The statistics engine is told the switch state every time the page is built, not only
		// when the switch is clicked.
		AdsTrafficStatistics.singleTrafficStatistics().gprsManager(tog_btn.isChecked());
		tog_btn.setOnClickListener(this);
		tog_btn_params.rightMargin = Helper.getdpbypx(40, this);
		tog_btn_params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		tog_btn_params.addRule(RelativeLayout.CENTER_VERTICAL);
		tog_btn.setLayoutParams(tog_btn_params);

		// 流量总额初始化
		rate_m_rl = (RelativeLayout) findViewById(R.id.rate_m_rl);
		LinearLayout.LayoutParams rate_m_rl_params = new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, Helper.getdpbypx(90, this));
		rate_m_rl.setLayoutParams(rate_m_rl_params);

		rate_m_txt = (TextView) findViewById(R.id.rate_m_txt);
		RelativeLayout.LayoutParams rate_m_txt_params = new RelativeLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		rate_m_txt_params.leftMargin = Helper.getdpbypx(45, this);
		rate_m_txt_params.addRule(RelativeLayout.CENTER_VERTICAL);
		rate_m_txt.setLayoutParams(rate_m_txt_params);

		rate_m_nums = (TextView) findViewById(R.id.rate_mon_nums); // 初始化 单位
		rate_m_edt = (EditText) findViewById(R.id.rate_m_edt); // 初始化 编辑框数字
		RelativeLayout.LayoutParams rate_m_nums_params = new RelativeLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		rate_m_nums_params.addRule(RelativeLayout.LEFT_OF,
				R.id.rate_mon_jiantou);
		rate_m_nums_params.rightMargin = Helper.getdpbypx(31, this);
		rate_m_nums_params.addRule(RelativeLayout.CENTER_VERTICAL);
		rate_m_nums.setLayoutParams(rate_m_nums_params);
		rate_m_nums.setOnClickListener(this);

		RelativeLayout.LayoutParams rate_m_edt_params = new RelativeLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		rate_m_edt_params.addRule(RelativeLayout.CENTER_VERTICAL);
		rate_m_edt_params.addRule(RelativeLayout.LEFT_OF, R.id.rate_mon_nums);
		rate_m_edt.setLayoutParams(rate_m_edt_params);

		DatabaseHelper sqlh = DatabaseHelper.getInstance(this);

		try {
			// MAX_TRAFFIC is stored in bytes; a null result counts as 0 bytes. A non-numeric value
			// lands in the catch, and the field then keeps its layout text.
			String mtal = sqlh.exeScalar("select MAX_TRAFFIC from NETCTRL");
			Long mouthTotal;
			if (mtal != null) {
				mouthTotal = Long.valueOf(mtal);
			} else {
				mouthTotal = Long.valueOf("0");
			}
			// Converted to MB for display, so the field and mouthTraffic both hold MB from here
			// on.
			mouthTraffic = Helper.bytesToMb(mouthTotal);
			Helper.PrintLog("mouthTraffic = " + mouthTraffic);
			rate_m_edt.setText(new StringBuilder().append(mouthTraffic)
					.toString());
			// Selecting all on focus lets the user type over the value instead of appending to it.
			rate_m_edt.setSelectAllOnFocus(true);// 全选中;
		} catch (Exception e) {
			e.printStackTrace();
		}
		rate_m_jiantou = (ImageView) findViewById(R.id.rate_mon_jiantou); // 初始化
																			// 箭头
		RelativeLayout.LayoutParams rate_m_jiantou_params = new RelativeLayout.LayoutParams(
				Helper.getdpbypx(13, this), Helper.getdpbypx(23, this));
		rate_m_jiantou_params.rightMargin = Helper.getdpbypx(26, this);
		rate_m_jiantou_params.addRule(RelativeLayout.CENTER_VERTICAL);
		rate_m_jiantou_params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		rate_m_jiantou.setLayoutParams(rate_m_jiantou_params);
		rate_m_jiantou.setOnClickListener(this);

		// 月结算日
		rate_set_m_jiesuan = (RelativeLayout) findViewById(R.id.rate_set_m_jiesuan);
		LinearLayout.LayoutParams rate_set_m_jiesuan_params = new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, Helper.getdpbypx(90, this));
		rate_set_m_jiesuan.setLayoutParams(rate_set_m_jiesuan_params);

		rate_set_jiesuan_date = (TextView) findViewById(R.id.rate_set_jiesuan_date); // 月结算日文字
		RelativeLayout.LayoutParams rate_set_jiesuan_date_params = new RelativeLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		rate_set_jiesuan_date_params.leftMargin = Helper.getdpbypx(45, this);
		rate_set_jiesuan_date_params.addRule(RelativeLayout.CENTER_VERTICAL);
		rate_set_jiesuan_date.setLayoutParams(rate_set_jiesuan_date_params);

		rate_set_jiesuan_num = (TextView) findViewById(R.id.rate_set_jiesuan_num); // 月结算日号数
		RelativeLayout.LayoutParams rate_set_jiesuan_num_params = new RelativeLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		rate_set_jiesuan_num_params.rightMargin = Helper.getdpbypx(31, this);
		rate_set_jiesuan_num_params.addRule(RelativeLayout.CENTER_VERTICAL);
		rate_set_jiesuan_num_params.addRule(RelativeLayout.LEFT_OF,
				R.id.rate_jiesuan_jiantou);
		rate_set_jiesuan_num.setLayoutParams(rate_set_jiesuan_num_params);
		rate_set_jiesuan_num.setOnClickListener(this);

		rate_jiesuan_jiantou = (ImageView) findViewById(R.id.rate_jiesuan_jiantou); // 结算日箭头
		RelativeLayout.LayoutParams rate_jiesuan_jiantou_params = new RelativeLayout.LayoutParams(
				Helper.getdpbypx(13, this), Helper.getdpbypx(23, this));
		rate_jiesuan_jiantou_params.rightMargin = Helper.getdpbypx(26, this);
		rate_jiesuan_jiantou_params.addRule(RelativeLayout.CENTER_VERTICAL);
		rate_jiesuan_jiantou_params
				.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		rate_jiesuan_jiantou.setLayoutParams(rate_jiesuan_jiantou_params);
		rate_jiesuan_jiantou.setOnClickListener(this);

		rate_jiesuan_edt = (EditText) findViewById(R.id.rate_jiesuan_edt); // 月结算日编辑框
		RelativeLayout.LayoutParams rate_jiesuan_edt_params = new RelativeLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		rate_jiesuan_edt_params.addRule(RelativeLayout.CENTER_VERTICAL);
		rate_jiesuan_edt_params
				.addRule(RelativeLayout.LEFT_OF, R.id.rate_set_jiesuan_num);
		rate_jiesuan_edt.setLayoutParams(rate_jiesuan_edt_params);
		rate_jiesuan_edt.setSelectAllOnFocus(true);// 全选中;

		String s = sqlh.exeScalar("select ACCOUNT_DAY from NETCTRL");
		try {
			// Integer.parseInt throws NumberFormatException on null as well as on bad text, so
			// both cases keep finalDay at its initial 1.
			this.finalDay = Integer.parseInt(s);
		} catch (NumberFormatException e) {
		}
		// A stored day of 0 is replaced by 1 and written back to the engine, so the field never
		// starts with a value its own watcher would reject.
		if ( this.finalDay == 0) {
			this.finalDay = 1;
			Helper.PrintLog("底层 setClearDay");
			AdsTrafficStatistics.singleTrafficStatistics().setClearDay(
					this.finalDay);
		}
		rate_jiesuan_edt.setText(this.finalDay + "");

		// 已用流量初始化
		rate_set_used = (RelativeLayout) findViewById(R.id.rate_set_used);
		LinearLayout.LayoutParams rate_set_used_params = new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, Helper.getdpbypx(90, this));
		rate_set_used.setLayoutParams(rate_set_used_params);

		rate_used_txt = (TextView) findViewById(R.id.rate_used_txt);
		RelativeLayout.LayoutParams rate_used_txt_params = new RelativeLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		rate_used_txt_params.leftMargin = Helper.getdpbypx(45, this);
		rate_used_txt_params.addRule(RelativeLayout.CENTER_VERTICAL);
		rate_used_txt.setLayoutParams(rate_used_txt_params);

		rate_used_nums = (TextView) findViewById(R.id.rate_used_nums); // 已用流量字符
		RelativeLayout.LayoutParams rate_used_nums_params = new RelativeLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		rate_used_nums_params.rightMargin = Helper.getdpbypx(31, this);
		rate_used_nums_params.addRule(RelativeLayout.CENTER_VERTICAL);
		rate_used_nums_params.addRule(RelativeLayout.LEFT_OF,
				R.id.rate_used_jiantou);
		rate_used_nums.setLayoutParams(rate_used_nums_params);
		rate_used_nums.setOnClickListener(this);

		rate_used_jiantou = (ImageView) findViewById(R.id.rate_used_jiantou);
		RelativeLayout.LayoutParams rate_used_jiantou_params = new RelativeLayout.LayoutParams(
				Helper.getdpbypx(13, this), Helper.getdpbypx(23, this));
		rate_used_jiantou_params.rightMargin = Helper.getdpbypx(26, this);
		rate_used_jiantou_params.addRule(RelativeLayout.CENTER_VERTICAL);
		rate_used_jiantou_params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		rate_used_jiantou.setLayoutParams(rate_used_jiantou_params);
		rate_used_jiantou.setOnClickListener(this);

		rate_used_edt = (EditText) findViewById(R.id.rate_used_edt); // 已用流量编辑框
		RelativeLayout.LayoutParams rl_params1 = new RelativeLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		rl_params1.addRule(RelativeLayout.CENTER_VERTICAL);
		rl_params1.addRule(RelativeLayout.LEFT_OF, R.id.rate_used_nums);
		rate_used_edt.setLayoutParams(rl_params1);
		Helper.PrintLog("已用流量编辑框");
		// The engine returns the used amount as a byte string; it is converted to MB like the plan
		// total.
		usedTraffic = Helper.bytesToMb(Long.valueOf(AdsTrafficStatistics
				.singleTrafficStatistics().getUsedTraffic()));
		rate_used_edt.setText(new StringBuilder().append(usedTraffic)
				.toString());
		rate_used_edt.setSelectAllOnFocus(true);// 全选中;

		// 校验按钮初始化
		jiaoyan_rl = (RelativeLayout) findViewById(R.id.jiaoyan_rl);
		LinearLayout.LayoutParams jiaoyan_rl_params = new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, Helper.getdpbypx(215, this));
		jiaoyan_rl.setLayoutParams(jiaoyan_rl_params);

		btn_jiaoyan = (Button) findViewById(R.id.btn_jiaoyan);
		btn_jiaoyan.setTextSize(18);
		btn_jiaoyan.setOnClickListener(this);

		rate_senior_set = (TextView) findViewById(R.id.rate_senior_set);
		RelativeLayout.LayoutParams rate_senior_set_params = new RelativeLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		rate_senior_set_params.leftMargin = Helper.getdpbypx(45, this);
		rate_senior_set_params.bottomMargin = Helper.getdpbypx(5, this);
		rate_senior_set_params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		rate_senior_set_params.addRule(RelativeLayout.ABOVE, R.id.check_tip);
		rate_senior_set.setLayoutParams(rate_senior_set_params);

		// 每日流量预警初始化
		everyday_rate_waring_rl = (RelativeLayout) findViewById(R.id.everyday_rate_waring_rl);
		LinearLayout.LayoutParams everyday_rate_waring_rl_params = new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, Helper.getdpbypx(90, this));
		everyday_rate_waring_rl.setLayoutParams(everyday_rate_waring_rl_params);

		everyday_rate_waring = (TextView) findViewById(R.id.everyday_rate_waring);
		RelativeLayout.LayoutParams everyday_rate_waring_params = new RelativeLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		everyday_rate_waring_params.leftMargin = Helper.getdpbypx(45, this);
		everyday_rate_waring_params.addRule(RelativeLayout.CENTER_VERTICAL);
		everyday_rate_waring.setLayoutParams(everyday_rate_waring_params);

		everyday_rate_tog = (ToggleButton) findViewById(R.id.everyday_rate_tog);
		RelativeLayout.LayoutParams everyday_rate_tog_params = new RelativeLayout.LayoutParams(
				Helper.getdpbypx(86, this), Helper.getdpbypx(52, this));
		everyday_rate_tog_params.rightMargin = Helper.getdpbypx(40, this);
		everyday_rate_tog_params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		everyday_rate_tog_params.addRule(RelativeLayout.CENTER_VERTICAL);
		everyday_rate_tog.setLayoutParams(everyday_rate_tog_params);
		everyday_rate_tog.setOnClickListener(this);
		// THRESHOLD_FLAG equal to 1 means the daily warning is on; any other number leaves the
		// switch off.
		everyday_rate_tog.setChecked(Integer.parseInt(sqlh.exeScalar("select THRESHOLD_FLAG from NETCTRL")) == 1);
		
		rate_used_waring_rl = (RelativeLayout) findViewById(R.id.rate_used_waring_rl);
		LinearLayout.LayoutParams rate_used_waring_rl_params = new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, Helper.getdpbypx(90, this));
		rate_used_waring_rl.setLayoutParams(rate_used_waring_rl_params);

		rate_used_waring = (TextView) findViewById(R.id.rate_used_waring);
		RelativeLayout.LayoutParams rate_used_waring_params = new RelativeLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		rate_used_waring_params.leftMargin = Helper.getdpbypx(45, this);
		rate_used_waring_params.addRule(RelativeLayout.CENTER_VERTICAL);
		rate_used_waring.setLayoutParams(rate_used_waring_params);

		day_waring_text = (TextView) findViewById(R.id.day_waring_text);
		// The same params object is given to two views, so any later change to it affects both
		// labels.
		day_waring_text.setLayoutParams(rate_used_waring_params);

		rate_used_waring_jiantou = (ImageView) findViewById(R.id.rate_used_waring_jiantou); // 日预警箭头
		RelativeLayout.LayoutParams rate_used_waring_jiantou_params = new RelativeLayout.LayoutParams(
				Helper.getdpbypx(13, this), Helper.getdpbypx(23, this));
		rate_used_waring_jiantou_params.rightMargin = Helper
				.getdpbypx(26, this);
		rate_used_waring_jiantou_params
				.addRule(RelativeLayout.CENTER_VERTICAL);
		rate_used_waring_jiantou_params
				.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		rate_used_waring_jiantou.setLayoutParams(rate_used_waring_jiantou_params);
		rate_used_waring_jiantou.setOnClickListener(this);

		rate_used_waring_nums = (TextView) findViewById(R.id.rate_used_waring_nums);
		RelativeLayout.LayoutParams rate_used_waring_nums_params = new RelativeLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		rate_used_waring_nums_params.rightMargin = Helper.getdpbypx(31, this);
		rate_used_waring_nums_params
				.addRule(RelativeLayout.CENTER_VERTICAL);
		rate_used_waring_nums_params.addRule(RelativeLayout.LEFT_OF,
				R.id.rate_used_waring_jiantou);
		rate_used_waring_nums.setLayoutParams(rate_used_waring_nums_params);
		rate_used_waring_nums.setOnClickListener(this);

		day_waring_nums = (TextView) findViewById(R.id.day_waring_nums);
		RelativeLayout.LayoutParams day_waring_nums_params = new RelativeLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		day_waring_nums_params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		day_waring_nums_params.rightMargin = Helper.getdpbypx(70, this);
		day_waring_nums_params.addRule(RelativeLayout.CENTER_VERTICAL);
		day_waring_nums.setLayoutParams(day_waring_nums_params);
		Helper.PrintLog("底层 日预警");
		// The engine returns today's warning figure in bytes; bytes2kbDouble formats it for
		// display.
		day_waring_nums.setText(Helper.bytes2kbDouble(Long
				.valueOf(AdsTrafficStatistics.singleTrafficStatistics()
						.getTodayWaringTraffic())));

		rate_used_waring_edt = (EditText) findViewById(R.id.rate_used_waring_edt);
		RelativeLayout.LayoutParams rate_used_waring_edt_params = new RelativeLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		rate_used_waring_edt_params.addRule(RelativeLayout.CENTER_VERTICAL);
		rate_used_waring_edt_params.addRule(RelativeLayout.LEFT_OF,
				R.id.rate_used_waring_nums);
		rate_used_waring_edt.setLayoutParams(rate_used_waring_edt_params);
		
		// The warning value is stored in MB, so, unlike the plan total, it is shown without
		// conversion.
		waringTraffic = Integer.parseInt(sqlh.exeScalar("select THRESHOLD_VALUE from NETCTRL"));
		rate_used_waring_edt.setText(new StringBuilder()
				.append(waringTraffic).toString());
		rate_used_waring_edt.setSelectAllOnFocus(true);// 全选中;
		
		// 优化时间设置
		rate_youhua_appointtime_rl = (RelativeLayout) findViewById(R.id.rate_youhua_appointtime_rl);
		LinearLayout.LayoutParams rate_youhua_appointtime_rl_params = new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, Helper.getdpbypx(90, this));
		rate_youhua_appointtime_rl.setLayoutParams(rate_youhua_appointtime_rl_params);
		rate_youhua_appointtime_rl.setOnClickListener(this);

		rate_youhua_appointtime = (TextView) findViewById(R.id.rate_youhua_appointtime);
		RelativeLayout.LayoutParams rate_youhua_appointtime_params = new RelativeLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		rate_youhua_appointtime_params.leftMargin = Helper.getdpbypx(45, this);
		rate_youhua_appointtime_params.addRule(RelativeLayout.CENTER_VERTICAL);
		rate_youhua_appointtime.setLayoutParams(rate_youhua_appointtime_params);

		day_waring_rl = (RelativeLayout) findViewById(R.id.day_waring_rl);
		LinearLayout.LayoutParams rl_params = new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, Helper.getdpbypx(90, this));
		day_waring_rl.setLayoutParams(rl_params);

		day_waring_split = (ImageView) findViewById(R.id.day_waring_split);

		// The daily warning row and its divider are shown only while the warning switch is on;
		// onClick keeps them in step afterwards.
		day_waring_rl.setVisibility(everyday_rate_tog.isChecked() ? View.VISIBLE
				: View.GONE);
		day_waring_split
				.setVisibility(everyday_rate_tog.isChecked() ? View.VISIBLE
						: View.GONE);

		scroll_v = (ScrollView) findViewById(R.id.scroll_v);
		// Touching the scroll area runs onTouch, which moves focus away from the edit fields and
		// so commits them.
		scroll_v.setOnTouchListener(this);

		// Attaches the validators and focus-loss handlers; it must run after all four edit fields
		// are found.
		setDianji();
		
		// Every NETCTRL query in this method comes before this line; moving a query below it would
		// run it after the helper is released.
		DatabaseHelper.destoryInstance();
		// Runs after everyday_rate_tog is checked, because setEnable treats the checked and
		// unchecked switch differently.
		setEnable(tog_btn.isChecked());
		// Takes focus from the edit fields so the page opens with no field selected.
		changeFocus();
	}

	/**
	 * Created while the activity is constructed, so messages are handled on the UI thread. This
	 * lets the polling thread touch views through it. what == 1 means the poll timed out or the
	 * reply held no figures. Any other what (obtainMessage() defaults to 0) carries an int[3] of
	 * {total, remaining, used} in MB.
	 */
	public Handler smsHandler = new Handler() {
		public void handleMessage(Message msg) {

			if (msg.what == 1) {
				btn_jiaoyan.setText("短信自动校正");
				btn_jiaoyan.setClickable(true);
				Toast.makeText(MainActivity.mainActivity, "短信校正超时", Toast.LENGTH_LONG)
						.show();
			} else {
				try {
					int[] ratemsg = (int[]) msg.obj;
					int countnum = ratemsg[0];
					int surplusnum = ratemsg[1];
					int usednum = ratemsg[2];
					// Fills in missing figures. Example {0, 300, 700}: the total becomes 300 + 700
					// = 1000. Example {1024, 300, 0}: used becomes 1024 - 300 = 724. A remaining
					// value of exactly 1 does not trigger the second step.
					if (countnum < 1) {
						countnum = surplusnum + usednum;
					}
					if (usednum < 1 && surplusnum > 1) {
						usednum = countnum - surplusnum;
					}
					// Field text and the cached MB values are updated together, so a later focus
					// loss commits the calibrated figures.
					rate_m_edt.setText(new StringBuilder().append(countnum).toString());
					rate_used_edt.setText(new StringBuilder().append(usednum).toString());
					mouthTraffic = countnum;
					usedTraffic = usednum;
					// The warning value becomes the remaining amount. It is only taken, pushed to
					// the views and to setMaxTrafficValue when it is positive, so a fully used plan
					// keeps the previous warning. The warning switch stays as it is shown.
					int surplus = countnum-usednum;
					if (surplus > 0) {
						waringTraffic = surplus;
						rate_used_waring_edt.setText(new StringBuilder().append(waringTraffic).toString());
						String traffic = AdsTrafficStatistics.singleTrafficStatistics()
								.setMaxTrafficValue(everyday_rate_tog.isChecked() ? 1 : 0, waringTraffic);
						day_waring_nums.setText(Helper
								.bytes2kbDouble(Long.valueOf(traffic)));
					}
					// Making the button clickable again ends the in-progress state checked by the
					// back key and the top back button.
					btn_jiaoyan.setText("短信自动校正");
					btn_jiaoyan.setClickable(true);
					Toast.makeText(MainActivity.mainActivity, "短信校正成功",
							Toast.LENGTH_LONG).show();
					// Refreshes the notification so it reflects the new figures.
					refreshNotification();
					// Final copies are needed for the anonymous thread below.
					final int countnums = countnum;
					final int usednums = usednum;
					// The engine is recalibrated with both figures, and only while Setting is
					// enabled; this runs off the UI thread, while the field updates above stay on
					// it. Any exception in this branch is swallowed, so a bad message object
					// changes nothing.
					if (Setting.getInstance().isEnabled()) {
						Helper.PrintLog("调用 recalibrateGPRS");
						new Thread() {
							@Override
							public void run() {
								AdsTrafficStatistics.singleTrafficStatistics().recalibrateGPRS(countnums, usednums);
							}
						}.start();
					}
				} catch (Exception e) {
				}

			}
		}
	};

	/**
	 * 设置针对 已用流量 月总额数字的限制
	 */
	private void setDianji() {
		// Commits the plan total when the field loses focus. Empty text counts as "0". The engine
		// gets the total with -1 in the used argument, mirroring the used field, which passes -1
		// for the total.
		rate_m_edt.setOnFocusChangeListener(new OnFocusChangeListener() {
			public void onFocusChange(View v, boolean hasFocus) {
				if (!hasFocus) {
					String mtxt;
					if (rate_m_edt.getText().toString().length() == 0) {
						mtxt = "0";
					} else {
						mtxt = rate_m_edt.getText().toString();
					}
					mouthTraffic = Integer.parseInt(mtxt);
					if (Setting.getInstance().isEnabled()) {
						AdsTrafficStatistics.singleTrafficStatistics().recalibrateGPRS(
								mouthTraffic, -1);
					}
					refreshNotification();
					// Writing the text back runs the text watcher below again, which strips a
					// leading zero or clamps the value.
					rate_m_edt.setText(mtxt);
				}
			}
		});
		rate_m_edt.addTextChangedListener(new TextWatcher() {

			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				try {
					if (s.length() != 0) {
						String str = s.toString();
						// Strips one leading zero per pass: "007" becomes "07", and that setText
						// runs this watcher again, giving "7". A lone "0" is kept, and the cursor
						// is moved to the end each time.
						if (str.length() > 1 && str.startsWith("0")) {
							rate_m_edt.setText(str.substring(1, str.length()));
							rate_m_edt.setSelection(rate_m_edt.getText()
									.length());
						} else if (Integer.parseInt(s.toString()) > 99999) {
							Toast.makeText(MainActivity.mainActivity,
									"流量必须在0~99999MB之间", Toast.LENGTH_LONG)
									.show();
							rate_m_edt.setText("99999");
						}

					}
				} catch (NumberFormatException e) {
					// Digits only: a number too large for an int is past the limit as well.
					Toast.makeText(MainActivity.mainActivity,
							"流量必须在0~99999MB之间", Toast.LENGTH_LONG)
							.show();
					rate_m_edt.setText("99999");
				}
			}

			public void beforeTextChanged(CharSequence s, int start,
					int count, int after) {
			}

			public void afterTextChanged(Editable s) {
			}

		});

		rate_used_edt.setOnFocusChangeListener(new OnFocusChangeListener() {

			// Same commit rule as the plan total: empty counts as 0, the engine gets -1 for the
			// total and the used value in MB, and a NumberFormatException leaves everything
			// unchanged.
			public void onFocusChange(View v, boolean hasFocus) {
				String usedtxt;
				try {
					if (!hasFocus) {
						if (rate_used_edt.getText().toString().equals("")) {
							usedtxt = "0";
						} else {
							usedtxt = rate_used_edt.getText().toString();
						}
						usedTraffic = Integer.parseInt(usedtxt);
						// The used-row arrow is made visible again on every commit.
						rate_used_jiantou.setVisibility(View.VISIBLE);
						if (Setting.getInstance().isEnabled()) {
							AdsTrafficStatistics.singleTrafficStatistics().recalibrateGPRS(-1,
									usedTraffic);
						}
						refreshNotification();
						rate_used_edt.setText(usedtxt);
						// Moves the cursor to the end after the text is rewritten.
						rate_used_edt.setSelection(rate_used_edt.getText()
								.length());
					}
				} catch (NumberFormatException e) {
				}
			}
		});
		rate_used_edt.addTextChangedListener(new TextWatcher() {

			// Only enforces the 99999 ceiling. Unlike the plan total, leading zeros are kept, and
			// text that is not a number is ignored.
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				try {
					if (s.length() != 0) {
						if (Integer.parseInt(s.toString()) > 99999) {
							Toast.makeText(MainActivity.mainActivity,
									"流量必须在0~99999MB之间", Toast.LENGTH_LONG)
									.show();
							rate_used_edt.setText("99999");
						}

					}
				} catch (NumberFormatException e) {
				}
			}

			public void beforeTextChanged(CharSequence s, int start,
					int count, int after) {
			}

			public void afterTextChanged(Editable s) {
			}

		});

		rate_used_waring_edt.setOnFocusChangeListener(new OnFocusChangeListener() {

			// Commits the warning value in MB; empty counts as 0.
			public void onFocusChange(View v, boolean hasFocus) {
				String waringtxt;
				try {
					if (!hasFocus) {
						waringtxt = rate_used_waring_edt.getText().toString();
						if (waringtxt.length() == 0) {
							waringtxt = "0";
						} else {
							waringtxt = rate_used_waring_edt.getText()
									.toString();
						}
						waringTraffic = Integer.parseInt(waringtxt);
						rate_used_waring_edt.setText(waringtxt);
						rate_used_waring_edt.setSelection(rate_used_waring_edt
								.getText().length());

						// The daily value is only recomputed when the warning is above 0 and
						// Setting is enabled. A zero warning shows "0KB" through the text watcher
						// instead. The warning switch is stored as it is shown.
						if (waringTraffic > 0) {
							if (Setting.getInstance().isEnabled()) {
								Helper.PrintLog("waringTraffic = "
										+ waringTraffic);
								String traffic = AdsTrafficStatistics
										.singleTrafficStatistics()
										.setMaxTrafficValue(everyday_rate_tog.isChecked() ? 1 : 0, waringTraffic);
								Helper.PrintLog(new StringBuilder()
										.append(traffic).append(" = day")
										.toString());
								day_waring_nums.setText(Helper
										.bytes2kbDouble(Long.valueOf(traffic)));
							}
						}

					}
				} catch (Exception e) {
				}
			}
		});
		// Checks the warning field on every change: a value of 0 shows "0KB" as the daily figure
		// right away, and anything above 99999 is clamped.
		rate_used_waring_edt.addTextChangedListener(new TextWatcher() {

			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				if (s.length() != 0) {
					int num;
					try {
						// Input too long for an int is treated as Integer.MAX_VALUE, so it falls
						// into the clamp below.
						num = Integer.parseInt(s.toString());
					} catch (NumberFormatException e) {
						// The field takes digits only: a number too large for an int is past the
						// limit as well.
						num = Integer.MAX_VALUE;
					}
					if (num == 0) {
						day_waring_nums.setText("0KB");
					}
					if (num > 99999) {
						Toast.makeText(MainActivity.mainActivity,
								"流量必须在0~99999MB之间", Toast.LENGTH_LONG).show();
						rate_used_waring_edt.setText("99999");
					}

				}
			}

			public void beforeTextChanged(CharSequence s, int start,
					int count, int after) {
			}

			public void afterTextChanged(Editable s) {
			}
		});

		rate_jiesuan_edt.setOnFocusChangeListener(new OnFocusChangeListener() {
			// Commits the billing day on focus loss. Empty text leaves finalDay as it was, and
			// only a positive day is sent to the engine.
			public void onFocusChange(View v, boolean hasFocus) {
				if (!hasFocus) {
					String dayString = rate_jiesuan_edt.getText().toString();
					if (dayString.length() != 0) {
						try {
							finalDay = Integer
									.parseInt(rate_jiesuan_edt.getText()
											.toString());
							if ( finalDay > 0) {
								AdsTrafficStatistics.singleTrafficStatistics().setClearDay(
										 finalDay);
							}
						} catch (NumberFormatException e) {
						}
					}
				}
			}
		});
		rate_jiesuan_edt.addTextChangedListener(new TextWatcher() {
			// Accepts days 1 to 28. For "0" or "31" it shows a toast and restores finalDay, the
			// last committed day, not the last valid keystroke; setText runs the watcher again
			// with a valid value, so it does not loop.
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				try {
					if (s.length() != 0) {
						int num = Integer.parseInt(s.toString());
						if (num > 28 || num == 0) {
							Toast.makeText(MainActivity.mainActivity,
									"输入日期不合法请重新输入", Toast.LENGTH_LONG).show();
							rate_jiesuan_edt
									.setText(new StringBuilder().append(
											finalDay).toString());
							rate_jiesuan_edt
									.setSelection(rate_jiesuan_edt.getText()
											.length());
						}
					}
				} catch (NumberFormatException e) {
					e.printStackTrace();
				}
			}

			public void beforeTextChanged(CharSequence s, int start,
					int count, int after) {
			}

			public void afterTextChanged(Editable s) {
			}
		});
	}

	/**
	 * While a calibration is running (button not clickable), back does not finish this activity;
	 * it brings MainActivity to the front, so this activity and its handler stay alive for the
	 * reply. Other keys go to the default handling.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean flag = true;
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			// 如果开启短信 自动校正，在校正中点击返回键不执行操作
			if (btn_jiaoyan.isClickable()) {
				finish();
			} else {
				Intent intent=new Intent (this,MainActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
				startActivity(intent);
			}
			
			break;
		default:
			flag = super.onKeyDown(keyCode, event);
		}
		return flag;
	}

	/**
	 * Greys out or enables every editable row, its label and its arrow, with matching text
	 * colours. day_waring_nums only changes colour because it is not edited directly.
	 */
	private void setEnable(boolean enabled) {
		btn_jiaoyan.setEnabled(enabled);
		btn_jiaoyan.setTextColor(enabled ? getResources().getColor(
				R.color.rate_txt_green) : getResources().getColor(
				R.color.rate_txt_gray));

		rate_m_edt.setEnabled(enabled);
		rate_m_edt.setTextColor(enabled ? getResources().getColor(
				R.color.rate_txt_green) : getResources().getColor(
				R.color.rate_txt_gray));

		rate_m_nums.setEnabled(enabled);
		rate_m_nums.setTextColor(enabled ? getResources().getColor(
				R.color.rate_txt_green) : getResources().getColor(
				R.color.rate_txt_gray));

		rate_m_jiantou.setEnabled(enabled);

		rate_jiesuan_edt.setEnabled(enabled);
		rate_jiesuan_edt.setTextColor(enabled ? getResources().getColor(
				R.color.rate_txt_green) : getResources().getColor(
				R.color.rate_txt_gray));

		rate_set_jiesuan_num.setEnabled(enabled);
		rate_set_jiesuan_num.setTextColor(enabled ? getResources().getColor(
				R.color.rate_txt_green) : getResources().getColor(
				R.color.rate_txt_gray));

		rate_jiesuan_jiantou.setEnabled(enabled);

		rate_used_waring_edt.setEnabled(enabled);
		rate_used_waring_edt.setTextColor(enabled ? getResources().getColor(
				R.color.rate_txt_green) : getResources().getColor(
				R.color.rate_txt_gray));

		rate_used_waring_nums.setEnabled(enabled);
		rate_used_waring_nums.setTextColor(enabled ? getResources().getColor(
				R.color.rate_txt_green) : getResources().getColor(
				R.color.rate_txt_gray));

		day_waring_nums
				.setTextColor(enabled ? getResources().getColor(
						R.color.rate_txt_green) : getResources().getColor(
						R.color.rate_txt_gray));

		rate_used_waring_jiantou.setEnabled(enabled);

		rate_used_edt.setEnabled(enabled);
		rate_used_edt.setTextColor(enabled ? getResources().getColor(
				R.color.rate_txt_green) : getResources().getColor(
				R.color.rate_txt_gray));

		rate_used_nums.setEnabled(enabled);
		rate_used_nums.setTextColor(enabled ? getResources().getColor(
				R.color.rate_txt_green) : getResources().getColor(
				R.color.rate_txt_gray));

		rate_used_jiantou.setEnabled(enabled);

		rate_youhua_appointtime_rl.setEnabled(enabled);

		// A checked warning switch is disabled outright; an unchecked one keeps its enabled look
		// and only stops taking clicks.
		if (everyday_rate_tog.isChecked()) {
			everyday_rate_tog.setEnabled(enabled);
		} else {
			everyday_rate_tog.setClickable(enabled);
		}
	}

	/**
	 * Dispatches all clicks; any exception is swallowed, so a failing branch leaves the screen as
	 * it was.
	 */
	public void onClick(View v) {

		try {
			switch (v.getId()) {
			// Same rule as the back key: finish only when no calibration is in progress.
			case R.id.rate_flow_set_top_back_btn_rl: // 顶部返回按钮
				if (btn_jiaoyan.isClickable()) {
					finish();
				} else {
					Intent intent=new Intent (this,MainActivity.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
					startActivity(intent);
				}
				break;
			case R.id.rate_mon_jiantou:
			case R.id.rate_mon_nums:
				// Clicking a unit label or arrow focuses its edit field and toggles the soft
				// keyboard; the same pattern repeats for each row below.
				this.rate_m_edt.requestFocus();
				if (imm != null) {
					imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
				}
				break;
			case R.id.rate_flow_tog:// 监控流量开关
				// Persists the new switch state, tells the engine, then greys out or enables the
				// rest of the page.
				Helper.WriteConfigBooleanData(this, "ISOPENSUPERSET",
						this.tog_btn.isChecked());
				AdsTrafficStatistics.singleTrafficStatistics().gprsManager(tog_btn.isChecked());
				setEnable(this.tog_btn.isChecked());
				break;

			case R.id.rate_set_jiesuan_num:
			case R.id.rate_jiesuan_jiantou:
				this.rate_jiesuan_edt.requestFocus();
				if (imm != null) {
					imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
				}
				break;
			case R.id.rate_used_nums:
			case R.id.rate_used_jiantou:
				this.rate_used_edt.requestFocus();
				if (imm != null) {
					imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
				}
				break;
			case R.id.btn_jiaoyan:// 短信自动校正按钮
				int simcard = getSimType();
				// getSimType returns 0 for an unknown operator and -1 when none can be read; both
				// stop here before any SMS is sent or the button changes.
				if (0 == simcard || -1 == simcard) {
					Toast.makeText(this, "无SIM卡", Toast.LENGTH_LONG).show();
					return;
				}
				PendingIntent sendIntent = createPendingIntent();
				// The SMS goes out before polling starts; the number polled below must match the
				// number sendmsm sends to for the same card type, or the reply is never found.
				sendmsm(simcard, sendIntent);
				btn_jiaoyan.setText("正在校验...");
				// Non-clickable marks a calibration in progress; it is undone by smsHandler or by
				// the send-failure callback.
				btn_jiaoyan.setClickable(false);
				Toast.makeText(this, "正在发送校验短信...", Toast.LENGTH_LONG)
						.show();
				Helper.PrintLog("simcard = " + simcard);
				switch (simcard) {
				case 1:
					getSmsFromPhone("10086");
					break;

				case 2:
					getSmsFromPhone("10010");
					break;
				case 3:
					getSmsFromPhone("10001");
					break;
				default:
					// 卡未识别短信发送失败
					Toast.makeText(this, "校验失败", Toast.LENGTH_LONG).show();
					break;
				}
				break;
			case R.id.everyday_rate_tog: // 预警流量开关
				// With a positive warning value the engine returns a daily figure to show.
				// Otherwise -1 is passed and "0KB" is shown. In both cases the engine receives the
				// new switch state as 1 or 0.
				boolean bcheck = everyday_rate_tog.isChecked();

				if (waringTraffic > 0) {
					String traffic = AdsTrafficStatistics.singleTrafficStatistics()
							.setMaxTrafficValue(bcheck ? 1 : 0,
									waringTraffic);
					day_waring_nums.setText(Helper.bytes2kbDouble(Long
							.valueOf(traffic)));
				} else {
					AdsTrafficStatistics.singleTrafficStatistics().setMaxTrafficValue(
							bcheck ? 1 : 0, -1);
					day_waring_nums.setText("0KB");
				}
				// The warning row's label and arrow take clicks only while the switch is on, and
				// the daily row appears or disappears with it.
				rate_used_waring_nums.setClickable(bcheck);
				rate_used_waring_jiantou.setClickable(bcheck);
				day_waring_rl.setVisibility(bcheck ? View.VISIBLE : View.GONE);
				day_waring_split.setVisibility(bcheck ? View.VISIBLE : View.GONE);
				break;
			case R.id.rate_used_waring_nums: // 预警流量
			case R.id.rate_used_waring_jiantou:
				this.rate_used_waring_edt.requestFocus();
				if (imm != null) {
					imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
				}
				break;
			case R.id.rate_youhua_appointtime_rl: // 优化时间设置
				// Opens the scheduled-optimisation screen; setEnable turns this row on and off
				// with the master switch.
				Intent intent = new Intent();
				intent.setClass(this, OptimizeOnTimeActivity.class);
				startActivity(intent);
				break;
			}
		} catch (Exception e) {
		}
	}

	/**
	 * 处理输入触屏屏幕收回输入法软键盘
	 */
	public boolean onTouchEvent(MotionEvent event) {
		// A touch that reaches the activity clears focus from all four fields, which runs their
		// focus-loss handlers and commits any pending edits.
		try {
			rate_m_edt.clearFocus();
			rate_jiesuan_edt.clearFocus();
			rate_used_waring_edt.clearFocus();
			rate_used_edt.clearFocus();
		} catch (Exception e) {
		}
		return super.onTouchEvent(event);
	}

	@Override
	protected void onPause() {
		// Ends the analytics session for this screen, then moves focus so that an edit in progress
		// is committed before the activity leaves the foreground.
		super.onPause();
		MobclickAgent.onPause(this);
		changeFocus();
	}

	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
		try { // 页面切换后重新获取已用流量
			Helper.PrintLog("调用usedTraffic");
			// The used amount is reloaded from the engine in bytes and converted to MB; a failure
			// keeps the old field text.
			usedTraffic = Helper.bytesToMb(Long
					.valueOf(AdsTrafficStatistics.singleTrafficStatistics()
							.getUsedTraffic()));
			rate_used_edt
					.setText(new StringBuilder().append(usedTraffic).toString());
		} catch (Exception e) {
		}
		refreshNotification();
		
	}
	
	/**
	 * Shows the notification with a flag equal to whether Setting is enabled; synchronized, so
	 * concurrent callers run one at a time.
	 */
	private synchronized void refreshNotification() {
		if (Setting.getInstance().isEnabled()) {
			AdsNotification.showAdsNotification(this, true);
		} else {
			AdsNotification.showAdsNotification(this, false);
		}
	}

	// 读取特定电话号码短信

	public void getSmsFromPhone(final String phonenum) {
		// Resets the shared poll counter, then polls on a new thread: it counts and sleeps 3 s,
		// gives up with a what == 1 message after 100 polls, and otherwise queries the inbox for
		// messages from phonenum. An interrupted sleep still counts as a poll.
		checkNum = 0;

		new Thread(new Runnable() {
			public void run() {
				while (true) {
					try {
						checkNum++;
						Thread.sleep(3000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					if (checkNum >= 100) {
						smsHandler.sendMessage(smsHandler.obtainMessage(1));
						return;
					}

					ContentResolver cr = getContentResolver();

					// Without a content resolver the thread ends without posting any message.
					if (cr == null) {
						return;
					}
					final String[] projection = new String[] { "body" };

					// Only messages newer than one minute before this poll match. Example: at time
					// T ms the query keeps rows with date > T - 60000, newest first.
					String where = " address = ? AND date >  "
							+ (System.currentTimeMillis() - 60 * 1000); // 1分钟以内的通知

					final Cursor cur = cr.query(SMS_INBOX, projection, where,
							new String[] { phonenum }, "date desc");

					// A null cursor counts as an empty poll and the loop tries again.
					if (null == cur) {
						continue;
					}
					// Only the newest matching message is parsed. The loop ends after it whether
					// or not it yields figures; a message with all three figures 0 ends it as a
					// time-out does, so the button is enabled again.
					if (cur.moveToFirst()) {

						String body = cur.getString(cur.getColumnIndex("body"));

						Helper.PrintLog("body = " + body);
						int[] rateMsg = getFlowDetail(body);
						if (0 != rateMsg[0] || 0 != rateMsg[1]
								|| 0 != rateMsg[2]) {
							Message msg = smsHandler.obtainMessage();
							msg.obj = rateMsg;
							smsHandler.sendMessage(msg);
						} else {
							smsHandler.sendMessage(smsHandler.obtainMessage(1));
						}
						cur.close();
						break;
					}
					// No matching message yet: close the cursor and poll again.
					cur.close();
				}
			}
		}).start();
	}

	@Override
	public void updateEnabled(boolean enabled) {
		if (!enabled) {
			this.finish();
		}
	}

	/**
	 * 发送校验短信
	 * 
	 * @param simcard
	 * @param sendIntent
	 */
	private void sendmsm(int simcard, PendingIntent sendIntent) {

		// Clears the ISFIRSTOPENRATE flag on every send, whatever the card type.
		Helper.WriteConfigBooleanData(this, "ISFIRSTOPENRATE", false); // 发送校验短信

		switch (simcard) {
		case 1: // 移动：上海号码发送1091，其他发送CXLL
			// For card type 1 the keyword depends on a stored int flag read with default -1; only
			// a stored value of 1 selects the other keyword.
			if (1 == Helper.ReadConfigIntData(getApplicationContext(),
					"simLocationIsShanghai", -1)) {
				Helper.sendSMS("10086", "1091", sendIntent);
			} else {
				Helper.sendSMS("10086", "CXLL", sendIntent);
			}
			break;
		case 2: // 联通
			Helper.sendSMS("10010", "CXLL", sendIntent);
			break;
		case 3: // 电信
			Helper.sendSMS("10001", "108", sendIntent);
			break;
		default:
			// Card types outside 1..3 send nothing; onClick has already filtered out 0 and -1.
			Toast.makeText(MainActivity.mainActivity, "自动校验流量失败！",
					Toast.LENGTH_LONG).show();
			break;
		}
	}

	/**
	 * 各运营商套餐规则正则 第一项为总量 第二项为剩余流量 第三项为 已用流量
	 */
	private String[] getRule(int rateType) {
		// Keyword prefixes for one figure type: 0 total, 1 remaining, 2 used. Up to ten slots; the
		// slots not filled stay null, and string concatenation in getRatenum turns a null slot
		// into the text "null".
		String[] rules = new String[10];
		switch (rateType) {
		case 0:
			rules[0] = "共";
			rules[1] = "套餐赠送流量";
			rules[2] = "套餐数据流量共有";
			rules[3] = "国内流量含";
			rules[4] = "国内流量";
			break;
		case 1:
			rules[0] = "剩余";
			rules[1] = "剩余流量";
			rules[2] = "剩余赠送流量";
			rules[3] = "剩余流量还有";
			break;
		case 2:
			rules[0] = "已使用";
			rules[1] = "已用";
			rules[2] = "已使用移动数据流量";
			break;
		default:
			break;
		}
		return rules;
	}

	/**
	 * Fallback parser for one figure. It tries keyword i with an optional ASCII or full-width
	 * colon, a number with optional decimals, then "M", and adds up all matches. If the sum is
	 * below 1 it recurses to keyword i + 1, and it returns 0 once all slots are tried. A found sum
	 * is rounded half up: 123.5 gives 124.
	 */
	private double getRatenum(int i, String msg, int ratetype) {
		double count;
		String[] guizes = getRule(ratetype);
		if (i < guizes.length) {
			Pattern p = Pattern.compile(guizes[i] + "[:：]?(\\d+(?:\\.\\d+)?)M");
			Matcher m = p.matcher(msg);
			String code = "";
			count = 0;
			while (m.find()) {
				String tmpCode = m.group(1);
				// 剩余、已使用：跳过连续重复的数值
				if (1 == ratetype || 2 == ratetype) {
					if (!code.equals(tmpCode)) {
						code = tmpCode;
						count += Double.parseDouble(code);
					}

					continue;
				}
				// 套餐
				if (ratetype == 0) {
					code = tmpCode;
					count += Double.parseDouble(code);
				}
			}
			if (count < 1) {
				return getRatenum(i + 1, msg, ratetype);
			} else {
				return new BigDecimal(count).setScale(0,
						BigDecimal.ROUND_HALF_UP).doubleValue();
			}
		} else {
			return 0;
		}

	}

	/**
	 * Tries each pattern of SmsRegulars.regulars in order; the first that matches decides, even if
	 * its group count fits none of the cases below, in which case all three figures stay 0. Each
	 * group is rounded half up to an int ("12.5" gives 13). The result is {total, remaining, used}
	 * in MB. The keyword fallback runs only when no pattern matched.
	 */
	private int[] getFlowDetail(String sms) {
		int[] nums = new int[3];
		boolean find = false;
		int i;
		for (i = 0; i < SmsRegulars.regulars.length; i++) {

			Pattern p = Pattern.compile(SmsRegulars.regulars[i]);
			Matcher matcher = p.matcher(sms);

			if (matcher.find()) {
				find = true;
				// Two groups: group 1 is used and group 2 is remaining. The total stays 0, and
				// smsHandler later rebuilds it as remaining + used.
				if (2 == matcher.groupCount()) { // 只包含已用和剩余流量
					// 总量 0
					nums[0] = 0;
					BigDecimal bigDec = new BigDecimal(matcher.group(2));
					nums[1] = (int) bigDec.setScale(0, BigDecimal.ROUND_HALF_UP)
							.doubleValue();
					BigDecimal bigDec1 = new BigDecimal(matcher.group(1));
					nums[2] = (int) bigDec1.setScale(0,
							BigDecimal.ROUND_HALF_UP).doubleValue();
				} else if (3 == matcher.groupCount()) { // 包括总量，剩余流量，已用流量
					// Three groups are read as total, used, remaining in that order, so group 3
					// fills the remaining slot.
					BigDecimal bigDec = new BigDecimal(matcher.group(1));
					nums[0] = (int) bigDec.setScale(0, BigDecimal.ROUND_HALF_UP)
							.doubleValue();
					BigDecimal bigDec1 = new BigDecimal(matcher.group(3));
					nums[1] = (int) bigDec1.setScale(0,
							BigDecimal.ROUND_HALF_UP).doubleValue();
					BigDecimal bigDec2 = new BigDecimal(matcher.group(2));
					nums[2] = (int) bigDec2.setScale(0,
							BigDecimal.ROUND_HALF_UP).doubleValue();

				} else if (4 == matcher.groupCount()) { // 两组总量与已用流量，剩余记为0
					// Four groups give two totals (groups 1 and 3) and two used figures (groups 2
					// and 4), each pair added. Remaining is 0, and smsHandler keeps 0 remaining as
					// is.
					BigDecimal bigDec = new BigDecimal(matcher.group(1));
					nums[0] = (int) bigDec.setScale(0, BigDecimal.ROUND_HALF_UP)
							.doubleValue();
					BigDecimal bigDec1 = new BigDecimal(matcher.group(3));
					nums[0] += (int) bigDec1.setScale(0,
							BigDecimal.ROUND_HALF_UP).doubleValue();
					nums[1] = 0;
					BigDecimal bigDec2 = new BigDecimal(matcher.group(2));
					nums[2] = (int) bigDec2.setScale(0,
							BigDecimal.ROUND_HALF_UP).doubleValue();
					BigDecimal bigDec3 = new BigDecimal(matcher.group(4));

					nums[2] += (int) bigDec3.setScale(0,
							BigDecimal.ROUND_HALF_UP).doubleValue();
				} else if (6 == matcher.groupCount()) { // 两组总量与剩余流量，已用由差值得出
					// Six groups: total = group 1 + group 4 and remaining = group 3 + group 6;
					// groups 2 and 5 are not read. Used is the difference, for example 1024 + 500
					// total and 300 + 200 remaining give used 1024.
					BigDecimal bigDec = new BigDecimal(matcher.group(1));
					nums[0] = (int) bigDec.setScale(0, BigDecimal.ROUND_HALF_UP)
							.doubleValue();
					BigDecimal bigDec1 = new BigDecimal(matcher.group(4));
					nums[0] += (int) bigDec1.setScale(0,
							BigDecimal.ROUND_HALF_UP).doubleValue();
					BigDecimal bigDec2 = new BigDecimal(matcher.group(3));
					nums[1] = (int) bigDec2.setScale(0,
							BigDecimal.ROUND_HALF_UP).doubleValue();
					BigDecimal bigDec3 = new BigDecimal(matcher.group(6));
					nums[1] += (int) bigDec3.setScale(0,
							BigDecimal.ROUND_HALF_UP).doubleValue();
					nums[2] = nums[0] - nums[1];
				}
				Helper.PrintLog("i = " + i + "总流量 = " + nums[0] + " 还剩余 = "
						+ nums[1] + " 已使用 = " + nums[2]);
				break;
			}
		}
		if (!find) {
			// Keyword fallback, one call per figure type; each yields 0 if none of its keywords
			// match.
			nums[0] = (int) getRatenum(0, sms, 0);
			nums[1] = (int) getRatenum(0, sms, 1);
			nums[2] = (int) getRatenum(0, sms, 2);
		}
		return nums;
	}

	/**
	 * 获得sim卡类型
	 * 
	 * @return
	 */
	private int getSimType() {
		// Maps the SIM operator code to card type 1, 2 or 3, the index that sendmsm and onClick
		// switch on. Any other code gives 0; no telephony service or a null code gives -1.
		TelephonyManager telManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE); // 取得相关系统服务

		if (null != telManager) {
			String operator = telManager.getSimOperator(); // 获取运营商

			if (null != operator) {
				if (operator.equals("46000") || operator.equals("46002")
						|| operator.equals("46007")) { // 中国移动
					return 1;
				} else if (operator.equals("46001")) { // 中国联通
					return 2;
				} else if (operator.equals("46003") || operator.equals("46011")) { // 中国电信
					return 3;
				} else {
					return 0;
				}
			}
		}

		return -1;
	}

	// 当点击其他控件，清除时间设置与套餐的焦点
	public boolean onTouch(View v, MotionEvent event) {
		// A touch on the scroll view first moves focus to the title bar, which commits any field
		// being edited, then reports a click; the result of performClick is returned to the touch
		// dispatch.
		changeFocus();
		return v.performClick();
	}
	
	private void changeFocus() {
		// The title bar is made focusable, also in touch mode, so that requestFocus can take focus
		// away from an edit field while the user is touching; that runs the field's focus-loss
		// handler.
		rate_flow_set_titlebar.setFocusable(true);
		rate_flow_set_titlebar.setFocusableInTouchMode(true);
		rate_flow_set_titlebar.requestFocus();
	}

}
