/*
 * Shows the apps stored in APPINFOS whose T_ENABLE column equals "0", listed through
 * WhiteListAdapter in the Constants.SLEEP_WHITELIST mode. onCreate sizes the title bar and back
 * button, starts LoadWhiteListTask, and registers with the Setting singleton; onDestroy
 * unregisters it. While the query runs off the main thread, the list is hidden behind a wait
 * layout, and the two are swapped back when results arrive. When Setting reports the feature
 * disabled, the screen closes itself.
 */
package com.telvitro;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.adapter.WhiteListAdapter;
import com.entity.Constants;
import com.entity.DatabaseHelper;
import com.quavenor.Helper;
import com.umeng.analytics.MobclickAgent;

import java.util.List;

public class WhiteListActivity extends Activity implements
		View.OnClickListener,Setting.Listener {
	private ListView whiteListView = null;
	/**
	 * True only from onCreate until the first window-focus change, so the status-bar margin below
	 * is applied once.
	 */
	private boolean isCreate = false;
	private RelativeLayout back_btn_rl = null;
	private ImageView back_btn = null;
	private TextView top_txt = null;
	private RelativeLayout white_list_wait_rl = null;
	private RelativeLayout rate_flow_set_titlebar = null;
	
	  @Override
	  protected void onCreate(Bundle savedInstanceState) {
		  super.onCreate(savedInstanceState);
			setContentView(R.layout.add_white_list_activity);
			
			isCreate = true;
			Helper.initSystemBar(this);
			initPage();
			new LoadWhiteListTask().execute();
			Setting.getInstance().regiesterListener(this);
	}

	  @Override
	public void onWindowFocusChanged(boolean hasFocus){
		
		super.onWindowFocusChanged(hasFocus);     
		
		// On the first focus change after creation the title bar is given fresh layout params,
		// still 110 high, and pushed down by the status bar height; initPage sets the same height
		// without that margin.
		if(isCreate)
		{
			RelativeLayout title_bar_rl = (RelativeLayout)findViewById(R.id.white_list_titlebar);
			android.widget.LinearLayout.LayoutParams titlebar_params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,Helper.getdpbypx(110,this));
			titlebar_params.topMargin = Helper.getStatusBarHeight(this);
			title_bar_rl.setLayoutParams(titlebar_params);
			isCreate = false;
		}
	}
	 
	/**
	 * Looks up the views and sets fixed sizes through Helper.getdpbypx: a 110-high title bar, a
	 * 150 by 110 touch area for back, and a 22 by 39 arrow inset 33 from the left and vertically
	 * centred. It must run before the task starts, because the task's callbacks use whiteListView
	 * and white_list_wait_rl.
	 */
	private void initPage() {
		
		rate_flow_set_titlebar = (RelativeLayout)findViewById(R.id.white_list_titlebar);
		LinearLayout.LayoutParams click_here_titlebar_prams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT,Helper.getdpbypx(110,this));
		rate_flow_set_titlebar.setLayoutParams(click_here_titlebar_prams);
		
		back_btn_rl = (RelativeLayout)findViewById(R.id.white_list_top_back_btn_rl);
		RelativeLayout.LayoutParams top_back_btn_rl_params = new RelativeLayout.LayoutParams(Helper.getdpbypx(150,this),Helper.getdpbypx(110,this));
		
		back_btn_rl.setLayoutParams(top_back_btn_rl_params);
		back_btn_rl.setOnClickListener(this);
		
		back_btn = (ImageView)findViewById(R.id.white_list_top_back_btn);
		RelativeLayout.LayoutParams top_back_btn_params = new RelativeLayout.LayoutParams(Helper.getdpbypx(22,this),Helper.getdpbypx(39,this));
		top_back_btn_params.leftMargin = Helper.getdpbypx(33,this);
		top_back_btn_params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		top_back_btn_params.addRule(RelativeLayout.CENTER_VERTICAL);
		back_btn.setLayoutParams(top_back_btn_params);

		top_txt = (TextView)findViewById(R.id.white_list_top_txt);
		top_txt.setTextSize(20);
		
		whiteListView = (ListView)findViewById(R.id.all_app_lv);
		white_list_wait_rl = (RelativeLayout)findViewById(R.id.white_list_wait_rl);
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
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		Setting.getInstance().removeListener(this);
	}

	
	/**
	 * onPreExecute and onPostExecute run on the UI thread and toggle the wait layout against the
	 * list, while doInBackground does the database read.
	 */
	public class LoadWhiteListTask extends
			AsyncTask<String, Integer, List<String[]>> {

		@Override
		protected void onPreExecute() {
			white_list_wait_rl.setVisibility(View.VISIBLE);
			whiteListView.setVisibility(View.GONE);
		}

		@Override
		protected void onPostExecute(List<String[]> result) {
			
			white_list_wait_rl.setVisibility(View.GONE);
			whiteListView.setVisibility(View.VISIBLE);
			
			// On a null or empty result the list becomes visible with no adapter set, so it shows
			// nothing.
			if (result != null && result.size() > 0) {
				
					WhiteListAdapter whiteListAdapter = new WhiteListAdapter(
							WhiteListActivity.this, result,true,Constants.SLEEP_WHITELIST);
					whiteListView.setAdapter(whiteListAdapter);
			} 
		}

		@Override
		protected List<String[]> doInBackground(String... params) {
			
			DatabaseHelper sqLiteHelper = DatabaseHelper.getInstance(WhiteListActivity.this);
			// Rows with T_ENABLE "0", ordered by WMONTH compared as a number, highest first, with
			// ties broken by the higher _id.
			List<String[]> ss=sqLiteHelper.exeScalars(16,"select * from APPINFOS where T_ENABLE=? ORDER BY CAST(WMONTH AS Long) desc,_id desc","0");
			// The helper instance is released right after the single query.
			DatabaseHelper.destoryInstance();
			return ss;
		}
	}

	@Override
	public void onClick(View view) {
		
		switch(view.getId())
		{
			case R.id.white_list_top_back_btn_rl:
			{
				finish();
			}
			break;
		}
	}
	
	@Override
	public void updateEnabled(boolean enabled){
		if (!enabled){
			finish();
		}
	}
}
