/*
 * Runs the timed-silence screen: a toggle and a start-end range read from the NETCTRL table, plus
 * a list of enabled apps loaded from APPINFOS by a background task. Flipping the toggle or
 * confirming a new range in the dialog passes the toggle state and two "HH:MM" strings to
 * openSleepModel. timeStrings is shared by the label, the dialog, its validators and those calls.
 * The list loads in onCreate and again on each later onResume. The activity registers with Setting
 * while it lives and finishes when Setting is disabled.
 */
package com.telvitro;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.adapter.WhiteListAdapter;
import com.entity.AdsTrafficStatistics;
import com.entity.Constants;
import com.entity.DatabaseHelper;
import com.entity.ViewParamsUtils;
import com.quavenor.Helper;
import com.umeng.analytics.MobclickAgent;

import java.util.List;

/**
 * 优化定时界面
 */
public class OptimizeOnTimeActivity extends Activity implements
		View.OnClickListener, Setting.Listener {
	
	private ImageView back_btn;
	private RelativeLayout back_btn_rl;
	
	private RelativeLayout rate_flow_set_titlebar;
	private TextView top_txt;
	private ListView whiteListView = null;
	private RelativeLayout white_list_rl;
	private RelativeLayout white_list_wait_rl;

	private ToggleButton sleepToggle = null;
	private TextView set_time;
	/**
	 * Start hour, start minute, end hour, end minute as two-digit strings; the defaults give
	 * 23:00-07:30 until initSleepTime finds a well-formed stored range, and the dialog validators
	 * restore fields from these last confirmed values.
	 */
	private String[] timeStrings = { "23", "00", "07", "30" };
	/**
	 * Set in onCreate and cleared by the first onResume, so only later resumes reload the list and
	 * the first resume does not repeat the load onCreate started.
	 */
	private boolean bCreate = false;
	/**
	 * Lets onWindowFocusChanged apply the title bar layout once per creation, not on every focus
	 * change.
	 */
	private boolean isCreate = false;
	/**
	 * Inclusive upper bounds checked while typing; larger values are rejected.
	 */
	private final int MAX_HOUR = 23;
	private final int MAX_MINUTE = 59;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.optimize_on_timer);
		bCreate = true;
		isCreate = true;
		Helper.initSystemBar(this);
		initPage();
		new LoadWhiteListTask().execute();

		// Paired with removeListener in onDestroy, so Setting keeps no reference to a destroyed
		// activity.
		Setting.getInstance().regiesterListener(this);
	}
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// Replaces the params initPage gave the title bar with full-width ones whose top margin is
		// the status bar height.
		if (isCreate){
			RelativeLayout title_bar_rl = (RelativeLayout) findViewById(R.id.timer_op_titlebar);
			LinearLayout.LayoutParams titlebar_params = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT, Helper.getdpbypx(110, OptimizeOnTimeActivity.this));
			titlebar_params.topMargin = Helper.getStatusBarHeight(OptimizeOnTimeActivity.this);
			title_bar_rl.setLayoutParams(titlebar_params);
			
			isCreate = false;
		}
	}

	@SuppressWarnings("deprecation")
	private void initPage() {
		// 设置头部样式
		rate_flow_set_titlebar = (RelativeLayout) findViewById(R.id.timer_op_titlebar);
		rate_flow_set_titlebar.setLayoutParams(ViewParamsUtils
				.getTitleParams(this));
		back_btn_rl = (RelativeLayout) findViewById(R.id.timer_op_top_back_btn_rl);
		back_btn_rl.setLayoutParams(ViewParamsUtils.getBtnRlParams(this));
		back_btn_rl.setOnClickListener(this);
		back_btn = (ImageView) findViewById(R.id.timer_op_top_back_btn);
		back_btn.setLayoutParams(ViewParamsUtils.getBtnParams(this));
		top_txt = (TextView) findViewById(R.id.timer_top_txt);
		top_txt.setTextSize(20.0F);

		white_list_wait_rl = (RelativeLayout) findViewById(R.id.timer_wait_rl);
		whiteListView = (ListView) findViewById(R.id.white_lv);
		
		sleepToggle = (ToggleButton) findViewById(R.id.sleep_toggle);
		sleepToggle.setOnClickListener(this);
		set_time = (TextView) findViewById(R.id.set_time);
		set_time.setOnClickListener(this);
		// Must run before the label below is built, since it fills timeStrings and sets the toggle
		// that the next lines read.
		initSleepTime();
		set_time.setText(timeStrings[0] + ":" + timeStrings[1] + "-"
				+ timeStrings[2] + ":" + timeStrings[3]);
		// The time label only accepts clicks and shows green while silence is on; otherwise it is
		// gray and inert.
		set_time.setClickable(sleepToggle.isChecked());
		set_time.setTextColor(sleepToggle.isChecked() ? this.getResources().getColor(
				R.color.rate_txt_green) : this.getResources().getColor(
				R.color.rate_txt_gray));
		
		white_list_rl = (RelativeLayout) findViewById(R.id.white_list_rl);
		white_list_rl.setOnClickListener(this);
	}

	/**
	 * 读取休眠时间信息
	 */
	private void initSleepTime() {
		DatabaseHelper sqLiteHelper = DatabaseHelper
				.getInstance(OptimizeOnTimeActivity.this);
		String startTimeString = sqLiteHelper
				.exeScalar("select START_TIME from NETCTRL");
		String endTimeString = sqLiteHelper
				.exeScalar("select END_TIME from NETCTRL");
		String isSetTime = sqLiteHelper
				.exeScalar("select TIME_FLAG from NETCTRL");
		// TIME_FLAG "0" means off; any other value turns the toggle on.
		if (isSetTime.equals("0"))
			sleepToggle.setChecked(false);
		else
			sleepToggle.setChecked(true);

		Helper.PrintLog(startTimeString + "--" + endTimeString);
		String[] stStrings = startTimeString.split(":");
		String[] endStrings = endTimeString.split(":");
		// Both ends must split into exactly two parts, or timeStrings keeps its previous values;
		// single digits are padded, so "7:5" gives "07" and "05".
		if (stStrings.length == 2 && endStrings.length == 2) {
			if (stStrings[0].length() == 1)
				stStrings[0] = "0" + stStrings[0];
			if (stStrings[1].length() == 1)
				stStrings[1] = "0" + stStrings[1];

			if (endStrings[0].length() == 1)
				endStrings[0] = "0" + endStrings[0];
			if (endStrings[1].length() == 1)
				endStrings[1] = "0" + endStrings[1];

			timeStrings[0] = stStrings[0];
			timeStrings[1] = stStrings[1];
			timeStrings[2] = endStrings[0];
			timeStrings[3] = endStrings[1];
		}
		// Pairs with getInstance above, as doInBackground does.
		DatabaseHelper.destoryInstance();
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
		// Reloads on every resume except the one right after onCreate, so returning from
		// WhiteListActivity shows fresh rows.
		if (!bCreate) {
			new LoadWhiteListTask().execute();
		} else
			bCreate = false;

	}
	
	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	@Override    
	protected void onDestroy() {
		super.onDestroy();
		Setting.getInstance().removeListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.timer_op_top_back_btn_rl:
			finish();
			break;
		// A ToggleButton flips before its click listener runs, so isChecked is already the new
		// state; it is applied at once with the current range.
		case R.id.sleep_toggle:
			// 定时静默
			boolean bCheck = sleepToggle.isChecked();
			// 设置静默
			AdsTrafficStatistics.singleTrafficStatistics()
					.openSleepModel(
							bCheck,
							timeStrings[0] + ":"
									+ timeStrings[1],
							timeStrings[2] + ":"
									+ timeStrings[3]);
			set_time.setClickable(bCheck);
			set_time.setTextColor(bCheck ? OptimizeOnTimeActivity.this
					.getResources().getColor(R.color.rate_txt_green)
					: OptimizeOnTimeActivity.this.getResources().getColor(
							R.color.rate_txt_gray));
			break;
		case R.id.set_time:
			showSetTimeDialog();
			break;
		case R.id.white_list_rl:
			Intent intent = new Intent(OptimizeOnTimeActivity.this, WhiteListActivity.class);
			startActivity(intent);
			break;
		}
	}

	/**
	 * Pads each part to two digits: empty becomes "00", "7" becomes "07", and longer parts are
	 * kept as they are.
	 */
	private void timeFormat() {
		for (int i = 0; i < timeStrings.length; i++) {
			if (timeStrings[i].length() == 0)
				timeStrings[i] = "00";
			else if (timeStrings[i].length() == 1)
				timeStrings[i] = "0" + timeStrings[i];
		}
	}

	private void showSetTimeDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		// 获取设置休眠时间的视图
		View textEntryView = LayoutInflater.from(this).inflate(
				R.layout.set_sleep_time_dialog, null);
		final EditText startHour = (EditText) textEntryView
				.findViewById(R.id.start_hour);
		final EditText startMin = (EditText) textEntryView
				.findViewById(R.id.start_min);
		final EditText endHour = (EditText) textEntryView
				.findViewById(R.id.end_hour);
		final EditText endMin = (EditText) textEntryView
				.findViewById(R.id.end_min);

		// Prefills the last confirmed values with the cursor placed after each one.
		startHour.setText(timeStrings[0]);
		startHour.setSelection(timeStrings[0].length());
		startMin.setText(timeStrings[1]);
		startMin.setSelection(timeStrings[1].length());
		endHour.setText(timeStrings[2]);
		endHour.setSelection(timeStrings[2].length());
		endMin.setText(timeStrings[3]);
		endMin.setSelection(timeStrings[3].length());

		setRegion(startHour);
		setRegion(startMin);
		setRegion(endHour);
		setRegion(endMin);

		builder.setIcon(R.drawable.ic_launcher);
		builder.setView(textEntryView);
		// Confirm copies the four fields back, pads them, refreshes the label and reapplies
		// silence with the current toggle state; Cancel leaves timeStrings untouched.
		builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				// 重新获取数值
				timeStrings[0] = startHour.getText().toString();
				timeStrings[1] = startMin.getText().toString();
				timeStrings[2] = endHour.getText().toString();
				timeStrings[3] = endMin.getText().toString();
				// Needed because the focus listener only pads a field when it loses focus, which
				// the field being edited may not have done when the button is pressed.
				timeFormat();
				set_time.setText(timeStrings[0] + ":" + timeStrings[1] + "-"
						+ timeStrings[2] + ":" + timeStrings[3]);
				Helper.PrintLog(timeStrings[0] + ":" + timeStrings[1] + "-"
						+ timeStrings[2] + ":" + timeStrings[3]);
				AdsTrafficStatistics.singleTrafficStatistics()
						.openSleepModel(sleepToggle.isChecked(),
								timeStrings[0] + ":" + timeStrings[1],
								timeStrings[2] + ":" + timeStrings[3]);
			}
		});

		builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
			}
		});
		AlertDialog dialog = builder.create();
		dialog.show();
	}

	/**
	 * Gives a dialog field two listeners: padding when focus leaves, and a range check on every
	 * text change.
	 */
	private void setRegion(final EditText eText) {
		eText.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// Empty text becomes "00" and a single digit gets a leading zero.
				if (!hasFocus) {
					if (eText.getText().toString().length() == 0)
						eText.setText("00");
					else if (eText.getText().toString().length() == 1)
						eText.setText("0" + eText.getText().toString());
				}
			}
		});
		eText.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// 输入合法性判断
				boolean bexception = false;
				// Bad text is replaced with the last confirmed value, not the text before the
				// keystroke: typing 4 after "2" in the start hour gives 24 > 23, so the field
				// resets to timeStrings[0], such as "23". That setText fires this watcher again
				// with a valid value, so it does not loop. Empty text is allowed while typing.
				switch (eText.getId()) {
				case R.id.start_hour:
					try {
						if (s.length() != 0) {
							int num = Integer.parseInt(s.toString());
							if (num > MAX_HOUR) {
								eText.setText(timeStrings[0]);
								bexception = true;
							}
						}
					} catch (NumberFormatException e) {
						eText.setText(timeStrings[0]);
						bexception = true;
					}
					break;
				case R.id.start_min:
					try {
						if (s.length() != 0) {
							int num = Integer.parseInt(s.toString());
							if (num > MAX_MINUTE) {
								eText.setText(timeStrings[1]);
								bexception = true;
							}
						}
					} catch (NumberFormatException e) {
						eText.setText(timeStrings[1]);
						bexception = true;
					}
					break;
				case R.id.end_hour:
					try {
						if (s.length() != 0) {
							int num = Integer.parseInt(s.toString());
							if (num > MAX_HOUR) {
								eText.setText(timeStrings[2]);
								bexception = true;
							}
						}
					} catch (NumberFormatException e) {
						eText.setText(timeStrings[2]);
						bexception = true;
					}
					break;
				case R.id.end_min:
					try {
						if (s.length() != 0) {
							int num = Integer.parseInt(s.toString());
							if (num > MAX_MINUTE) {
								eText.setText(timeStrings[3]);
								bexception = true;
							}
						}
					} catch (NumberFormatException e) {
						eText.setText(timeStrings[3]);
						bexception = true;
					}
					break;
				default:
					break;
				}
				// One toast per rejected change.
				if (bexception)
					Toast.makeText(MainActivity.mainActivity, "请输入合法的时间",
							Toast.LENGTH_LONG).show();
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});
	}
	
	/**
	 * Shows the wait layout while loading. Every result replaces the adapter, so an empty one
	 * also clears the rows shown before.
	 */
	public class LoadWhiteListTask extends AsyncTask<String, Integer, List<String[]>> {
		
		@Override
		protected void onPreExecute() {
			white_list_wait_rl.setVisibility(View.VISIBLE);
			whiteListView.setVisibility(View.GONE);
		}
		@Override
		protected void onPostExecute(List<String[]> result) {
			white_list_wait_rl.setVisibility(View.GONE);
			whiteListView.setVisibility(View.VISIBLE);
			// A null result leaves the previous adapter in place, though the list is shown again.
			if(result != null) {
				WhiteListAdapter whiteListAdapter = new WhiteListAdapter(OptimizeOnTimeActivity.this, result,false, Constants.SLEEP_WHITELIST);
				whiteListView.setAdapter(whiteListAdapter);
			}
		}

		@Override
		protected List<String[]> doInBackground(String... params) {
			DatabaseHelper dbHelper = DatabaseHelper.getInstance(OptimizeOnTimeActivity.this);
			// Selects rows with T_ENABLE "1", ordered by WMONTH as a number, largest first, then
			// by larger _id first.
			List<String[]> ss = dbHelper.exeScalars(16, "select * from APPINFOS where T_ENABLE=? ORDER BY CAST(WMONTH AS Long) desc,_id desc", "1");
			DatabaseHelper.destoryInstance();
			return ss;
		}
		
	}

	@Override
	public void updateEnabled(boolean enabled) {
		// Fires when Setting is switched off, as the exit confirmation in SetActivity does.
		if (!enabled) 
			finish();
	}
}
