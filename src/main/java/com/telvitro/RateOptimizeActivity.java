/*
 * Shows per-app data usage rankings in two swipeable pages, one for mobile data (page 0) and one
 * for wifi (page 1), each ranked by month, week or day. Every list load goes through the
 * UpdateListHandler as message 134, which runs a GetAppInfosTask that reads the APPINFOS table off
 * the main thread and builds or refreshes that network's ReteFlowAdapter. The shared flag bBusy
 * serializes these tasks, and the handler keeps only the newest pending message of each kind. A
 * per-network master toggle, loaded from the NETCTRL table, is mirrored into the adapters and
 * passed to AdsTrafficStatistics. The chosen sort type is persisted through Helper's config store
 * and restored on the next launch.
 */
package com.telvitro;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.adapter.LeadAdapter;
import com.adapter.ReteFlowAdapter;
import com.entity.AdsNetworkInfo;
import com.entity.AdsTrafficStatistics;
import com.entity.Constants;
import com.entity.DatabaseHelper;
import com.quavenor.Helper;
import com.umeng.analytics.MobclickAgent;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Registers itself with Setting in onCreate and unregisters in onDestroy, so updateEnabled is only
 * called while the activity exists.
 */
public class RateOptimizeActivity extends Activity implements View.OnClickListener
        , Setting.Listener {

    private TextView rate_swich_txt, rate_top_txt;
    private RelativeLayout rate_op_titlebar, back_btn_rl;
    private ImageView rate_op_top_back_btn;
    private TextView rate_type_txt;//网速优化选择区域

    private LinearLayout rate_type_ll;//网速类型布局区域
    private RelativeLayout rate_type_rl;//网速类型主页显示布局
    private TextView rate_m_type_txt;//月网速排行类型
    private ImageView rate_m_type_duigou;
    private TextView rate_w_type_txt;//周网速排行类型
    private ImageView rate_w_type_duigou;
    private TextView rate_d_type_txt;//天网速排行类型
    private ImageView rate_d_type_duigou;

    private ViewPager vaPager = null;
    private LayoutInflater inflater = null;
    private List<View> viewpages = null;
    private LeadAdapter pageradapter = null;
    private RadioGroup radioGroup;
    private RadioButton rb_one, rb_two;

    private LinearLayout phone_network_view;// 手机列表
    private ListView phone_lv;
    private RelativeLayout phone_wait;

    private LinearLayout wifi_network_view;// wifi列表
    private ListView wifi_lv;
    private RelativeLayout wifi_wait;
    private ToggleButton master_toggle = null;

    /**
     * Created in onCreate before initpage, because initpage already posts load messages through
     * it.
     */
    private UpdateListHandler mHandler = null;

    //点击tab_group_ll整块区域后让网络选择下拉列表框消失
    private LinearLayout tab_group_ll;

    //默认显示的网络
    private int mNetType = Constants.MOBILENET;

    /**
     * True from a task's onPreExecute until its onPostExecute gets a non-null result; while set,
     * load messages are re-posted instead of starting a second task.
     */
    private boolean bBusy = false;
    /**
     * Each adapter stays null until the first successful load for its network; null is what marks
     * a network as never loaded.
     */
    private ReteFlowAdapter mWifiAdapter = null;
    private ReteFlowAdapter mPhoneAdapter = null;

    //List排序类型
    private int mSortType = Constants.SORT_BY_MOUTH;

    /**
     * Set in onCreate and cleared by the first onResume, so the resume that follows creation does
     * not reload lists that onCreate already requested.
     */
    private boolean iscreate = false;

    /**
     * Makes onWindowFocusChanged resize the title bar once per creation, not on every focus
     * change.
     */
    private boolean needChangeTitle = false;

    /**
     * Master switch state per network, read from the NETCTRL table in initMasterSwitchState and
     * copied into master_toggle whenever a page is selected.
     */
    private boolean wifiMaster = true;
    private boolean mobileMaster = true;

    /**
     * Order matters: the handler must exist before initpage, because initSortType and the page
     * listener post messages through it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        System.out.println("输出");
        setContentView(R.layout.rate_optimize);

        this.iscreate = true;
        this.needChangeTitle = true;

        Helper.initSystemBar(this);
        mHandler = new UpdateListHandler(this);
        initpage();

        // 注册监听
        Setting.getInstance().regiesterListener(this);
    }

    /**
     * Runs once after the first focus change, giving the title bar a height of getdpbypx(110) and
     * a top margin equal to the status bar height so it sits below the bar set up by
     * initSystemBar.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (needChangeTitle) {
            RelativeLayout title_bar_rl = (RelativeLayout) findViewById(R.id.rate_op_titlebar);
            LinearLayout.LayoutParams titlebar_params = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                    Helper.getdpbypx(110, this));
            titlebar_params.topMargin = Helper.getStatusBarHeight(this);
            title_bar_rl.setLayoutParams(titlebar_params);
            needChangeTitle = false;
        }
    }

    /**
     * Called by UpdateListHandler on the main thread, with only two message kinds: 133 hides the
     * sort dropdown and 134 loads a list, with arg1 as the sort type and arg2 as the network.
     */
    public void handleMessage(Message msg) {
        switch (msg.what) {
            case 133:
                if (rate_type_ll.getVisibility() == View.VISIBLE) {
                    rate_type_ll.setVisibility(View.GONE);
                }
                break;
            //更新数据库list
            case 134:
                //更新list
                if (bBusy) {
                    // A task is still running, so the same request is retried every 100 ms until
                    // bBusy clears; because the handler drops older pending 134s, a newer request
                    // posted meanwhile replaces this retry.
                    mHandler.sendMessageDelayed(mHandler.obtainMessage(msg.what, msg.arg1, msg.arg2), 100);
                } else {
                    // A new task is needed for each load because an AsyncTask instance can execute
                    // only once.
                    GetAppInfosTask task = new GetAppInfosTask(msg.arg1, msg.arg2);
                    task.execute();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Sizes and wires every view, builds the two-page pager, restores the sort type and finally
     * picks the starting page; the listeners must be attached before initSelectItem so that its
     * setCurrentItem triggers onPageSelected.
     */
    @SuppressLint("ClickableViewAccessibility")
    private void initpage() {
        rate_op_titlebar = (RelativeLayout) findViewById(R.id.rate_op_titlebar);
        LinearLayout.LayoutParams rate_op_titlebar_prams = new LinearLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, Helper.getdpbypx(110, this));
        rate_op_titlebar.setLayoutParams(rate_op_titlebar_prams);
        rate_op_titlebar.setOnClickListener(this);

        back_btn_rl = (RelativeLayout) findViewById(R.id.rate_op_top_back_btn_rl);
        LayoutParams top_back_btn_rl_params = new LayoutParams(Helper.getdpbypx(150, this), Helper.getdpbypx(110, this));
        back_btn_rl.setLayoutParams(top_back_btn_rl_params);
        back_btn_rl.setOnClickListener(this);
        rate_op_top_back_btn = (ImageView) findViewById(R.id.rate_op_top_back_btn);
        LayoutParams top_back_btn_params = new LayoutParams(Helper.getdpbypx(22, this), Helper.getdpbypx(39, this));
        top_back_btn_params.leftMargin = Helper.getdpbypx(33, this);
        top_back_btn_params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        top_back_btn_params.addRule(RelativeLayout.CENTER_VERTICAL);
        rate_op_top_back_btn.setLayoutParams(top_back_btn_params);

        rate_top_txt = (TextView) findViewById(R.id.rate_top_txt);
        rate_top_txt.setTextSize(20);

        tab_group_ll = (LinearLayout) findViewById(R.id.tab_group_ll);
        tab_group_ll.setOnClickListener(this);
        radioGroup = (RadioGroup) findViewById(R.id.tab_group);
        rb_one = (RadioButton) findViewById(R.id.tab_one);
        rb_two = (RadioButton) findViewById(R.id.tab_two);

        vaPager = (ViewPager) findViewById(R.id.mainviewpager);
        inflater = getLayoutInflater();
        viewpages = new ArrayList<>();
        // Insertion order into viewpages fixes the page indexes: phone view first (index 0), wifi
        // view second (index 1), matching the cases in onPageSelected.
        phone_network_view = (LinearLayout) inflater.inflate(R.layout.phone_network, null);
        phone_network_view.setOnClickListener(this);
        wifi_network_view = (LinearLayout) inflater.inflate(R.layout.wifi_network, null);
        wifi_network_view.setOnClickListener(this);
        // 添加view视图
        viewpages.add(phone_network_view);
        viewpages.add(wifi_network_view);

        wifi_lv = (ListView) wifi_network_view.findViewById(R.id.wifi_lv);
        // Returns false so the ListView still receives the touch for scrolling and clicks; the
        // listener only closes the open sort dropdown.
        wifi_lv.setOnTouchListener(new ListView.OnTouchListener() {

            @SuppressLint("ClickableViewAccessibility")
            @Override
            public boolean onTouch(View arg0, MotionEvent arg1) {
                if (rate_type_ll.getVisibility() == View.VISIBLE) {
                    rate_type_ll.setVisibility(View.GONE);
                }
                return false;
            }

        });
        wifi_wait = (RelativeLayout) wifi_network_view.findViewById(R.id.wifi_wait_rl);

        phone_lv = (ListView) phone_network_view.findViewById(R.id.phone_lv);
        phone_lv.setOnTouchListener(new ListView.OnTouchListener() {

            @SuppressLint("ClickableViewAccessibility")
            @Override
            public boolean onTouch(View arg0, MotionEvent arg1) {
                if (rate_type_ll.getVisibility() == View.VISIBLE) {
                    rate_type_ll.setVisibility(View.GONE);
                }
                return false;
            }
        });
        phone_wait = (RelativeLayout) phone_network_view.findViewById(R.id.phone_wait_rl);

        pageradapter = new LeadAdapter(viewpages);
        vaPager.setAdapter(pageradapter);

        //流量优化-网速改进类型选择区域布局
        rate_type_ll = (LinearLayout) findViewById(R.id.rate_type_ll);
        rate_type_rl = (RelativeLayout) findViewById(R.id.rate_type_rl);
        LinearLayout.LayoutParams ll_params = new LinearLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, Helper.getdpbypx(128, this));
        rate_type_rl.setLayoutParams(ll_params);

        //排序文本
        rate_type_txt = (TextView) findViewById(R.id.rate_type_txt);
        LayoutParams rate_type_txt_params = new LayoutParams(
                Helper.getdpbypx(270, this)
                , Helper.getdpbypx(40, this));
        rate_type_txt_params.leftMargin = Helper.getdpbypx(46, this);
        rate_type_txt_params.addRule(RelativeLayout.CENTER_VERTICAL);
        rate_type_txt_params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        rate_type_txt.setLayoutParams(rate_type_txt_params);
        rate_type_txt.setOnClickListener(this);

        //开启文本
        rate_swich_txt = (TextView) findViewById(R.id.rate_swich_txt);
        LayoutParams rate_swich_txt_params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        rate_swich_txt_params.rightMargin = Helper.getdpbypx(138, this);
        rate_swich_txt_params.addRule(RelativeLayout.CENTER_VERTICAL);
        rate_swich_txt_params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        rate_swich_txt.setLayoutParams(rate_swich_txt_params);

        //月流量排序类型
        rate_m_type_txt = (TextView) findViewById(R.id.rate_m_type_txt);
        LayoutParams rate_m_type_txt_params = new LayoutParams(
                Helper.getdpbypx(270, this)
                , Helper.getdpbypx(40, this));
        rate_m_type_txt_params.leftMargin = Helper.getdpbypx(46, this);
        rate_m_type_txt_params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        rate_m_type_txt_params.addRule(RelativeLayout.CENTER_VERTICAL);
        rate_m_type_txt.setLayoutParams(rate_m_type_txt_params);
        rate_m_type_txt.setOnClickListener(this);
        rate_m_type_duigou = (ImageView) findViewById(R.id.rate_m_type_duigou);
        LayoutParams rate_m_type_duigou_params = new LayoutParams(
                Helper.getdpbypx(34, this)
                , Helper.getdpbypx(24, this));

        //切换开启和关闭按钮
        master_toggle = (ToggleButton) findViewById(R.id.master_toggle);
        LayoutParams master_toggle_params = new LayoutParams(Helper.getdpbypx(82, this), Helper.getdpbypx(52, this));
        master_toggle_params.rightMargin = Helper.getdpbypx(40, this);
        master_toggle_params.topMargin = Helper.getdpbypx(42, this);
        master_toggle_params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        master_toggle.setLayoutParams(master_toggle_params);
        master_toggle.setOnClickListener(this);

        rate_m_type_duigou_params.leftMargin = Helper.getdpbypx(5, this);
        rate_m_type_duigou_params.addRule(RelativeLayout.CENTER_VERTICAL);
        rate_m_type_duigou_params.addRule(RelativeLayout.RIGHT_OF, R.id.rate_m_type_txt);
        rate_m_type_duigou.setLayoutParams(rate_m_type_duigou_params);

        //周流量排序类型
        rate_w_type_txt = (TextView) findViewById(R.id.rate_w_type_txt);
        LayoutParams rate_w_type_txt_params = new LayoutParams(
                Helper.getdpbypx(270, this)
                , Helper.getdpbypx(40, this));
        rate_w_type_txt_params.leftMargin = Helper.getdpbypx(46, this);
        rate_w_type_txt_params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        rate_w_type_txt_params.addRule(RelativeLayout.CENTER_VERTICAL);
        rate_w_type_txt.setLayoutParams(rate_w_type_txt_params);
        rate_w_type_txt.setOnClickListener(this);
        rate_w_type_duigou = (ImageView) findViewById(R.id.rate_w_type_duigou);
        LayoutParams rate_w_type_duigou_params = new LayoutParams(
                Helper.getdpbypx(34, this)
                , Helper.getdpbypx(24, this));
        rate_w_type_duigou_params.leftMargin = Helper.getdpbypx(5, this);
        rate_w_type_duigou_params.addRule(RelativeLayout.CENTER_VERTICAL);
        rate_w_type_duigou_params.addRule(RelativeLayout.RIGHT_OF, R.id.rate_w_type_txt);
        rate_w_type_duigou.setLayoutParams(rate_w_type_duigou_params);

        //天流量排序类型
        rate_d_type_txt = (TextView) findViewById(R.id.rate_d_type_txt);
        LayoutParams rate_d_type_txt_params = new LayoutParams(
                Helper.getdpbypx(270, this)
                , Helper.getdpbypx(40, this));
        rate_d_type_txt_params.leftMargin = Helper.getdpbypx(46, this);
        rate_d_type_txt_params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        rate_d_type_txt_params.addRule(RelativeLayout.CENTER_VERTICAL);
        rate_d_type_txt.setLayoutParams(rate_d_type_txt_params);
        rate_d_type_txt.setOnClickListener(this);
        rate_d_type_duigou = (ImageView) findViewById(R.id.rate_d_type_duigou);
        LayoutParams rate_d_type_duigou_params = new LayoutParams(
                Helper.getdpbypx(34, this)
                , Helper.getdpbypx(24, this));
        rate_d_type_duigou_params.leftMargin = Helper.getdpbypx(5, this);
        rate_d_type_duigou_params.addRule(RelativeLayout.CENTER_VERTICAL);
        rate_d_type_duigou_params.addRule(RelativeLayout.RIGHT_OF, R.id.rate_d_type_txt);
        rate_d_type_duigou.setLayoutParams(rate_d_type_duigou_params);

        // Called after all sort views are assigned, since it recolors them; -1 restores the saved
        // sort type and posts the first mobile load.
        initSortType(-1);

        vaPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageSelected(int arg0) {
                // Copies the page's master flag into the toggle, records the current network,
                // syncs the radio tab and either starts that network's first load or just redraws
                // its existing list.
                switch (arg0) {
                    case 0:
                        master_toggle.setChecked(mobileMaster);
                        mNetType = Constants.MOBILENET;
                        // performClick checks the matching radio button, whose listener sees the
                        // pager already on this page and does not move it again.
                        rb_one.performClick();
                        // Only the first visit to a page starts a load; later visits reuse the
                        // adapter and call notifyDataSetChanged.
                        if (mPhoneAdapter == null) {
                            mHandler.sendMessage(mHandler.obtainMessage(134, mSortType, Constants.MOBILENET));
                        } else {
                            mPhoneAdapter.notifyDataSetChanged();
                        }
                        break;
                    case 1:
                        master_toggle.setChecked(wifiMaster);
                        mNetType = Constants.WIFI;
                        rb_two.performClick();
                        if (mWifiAdapter == null) {
                            mHandler.sendMessage(mHandler.obtainMessage(134, mSortType, Constants.WIFI));
                        } else {
                            mWifiAdapter.notifyDataSetChanged();
                        }
                        break;
                    default:
                        break;
                }

                if (rate_type_ll.getVisibility() == View.VISIBLE) {
                    rate_type_ll.setVisibility(View.GONE);
                }
            }

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {
            }

            @Override
            public void onPageScrollStateChanged(int arg0) {
            }
        });

        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                switch (checkedId) {
                    case R.id.tab_one:
                        // Checking the current item breaks the loop between the tab listener and
                        // onPageSelected, which calls performClick on the tab.
                        if (vaPager.getCurrentItem() != 0)
                            vaPager.setCurrentItem(0);
                        break;
                    case R.id.tab_two:
                        if (vaPager.getCurrentItem() != 1)
                            vaPager.setCurrentItem(1);
                        break;
                    default:
                        break;
                }
            }
        });

        // If this selects page 1, onPageSelected posts a wifi 134, which replaces the pending
        // mobile 134 from initSortType because the handler keeps one message per kind.
        initSelectItem();
    }

    /**
     * Reads the wifi and mobile master flags from the single NETCTRL row; a stored "1" means on
     * and any other value means off.
     */
    private void initMasterSwitchState() {
        DatabaseHelper dbHelper = DatabaseHelper.getInstance(this);

        String wifiFlag = dbHelper.exeScalar("select WIFI_FLAG from NETCTRL");
        String mobileFlag = dbHelper.exeScalar("select MOBILE_FLAG from NETCTRL");

        wifiMaster = wifiFlag.equals("1");
        mobileMaster = mobileFlag.equals("1");

        // The helper instance is released right after the two reads, the same way doInBackground
        // releases it after its query.
        DatabaseHelper.destoryInstance();
    }

    private void initSelectItem() {

        // Must run before the page is chosen, since onPageSelected copies these flags into
        // master_toggle. Page 0 is already current, so selecting it calls no onPageSelected: its
        // flag is copied here.
        initMasterSwitchState();
        master_toggle.setChecked(mobileMaster);

        // With no connection the pager stays on page 0 (mobile); when connected it opens on the
        // page of the active network type.
        AdsNetworkInfo.init(this);
        if (AdsNetworkInfo.isNetworkConnected()) {
            if (Constants.WIFI == AdsNetworkInfo.getNetworkType()) {
                vaPager.setCurrentItem(1);
            } else {
                vaPager.setCurrentItem(0);
            }
        }

    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        //移除监听
        Setting.getInstance().removeListener(this);
    }

    /**
     * Every resume except the one right after onCreate reloads the list for the current sort type
     * and network, so returning to the screen shows fresh numbers.
     */
    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
        // On the first resume iscreate is true, so the else branch only clears it.
        if (null != mHandler && false == iscreate) {
            mHandler.sendMessage(mHandler.obtainMessage(134, mSortType, mNetType));
        } else {
            iscreate = false;
        }
    }

    /**
     * Sets mSortType, posts a mobile-network load for it and highlights the matching row in the
     * sort dropdown: green text and a visible check image for the chosen period, gray text and no
     * image for the other two.
     */
    private void initSortType(int nType) {
        // An argument of -1 means restore: the value saved under "sortType" is used, with
        // SORT_BY_MOUTH when nothing is stored; any other argument is used as given.
        int sortType = -1 == nType ? Helper.ReadConfigIntData(this,
                "sortType", Constants.SORT_BY_MOUTH) : nType;
        mSortType = sortType;
        // This always requests the mobile list; callers in onClick then post a request for the
        // current network, which replaces this one while it is still pending.
        mHandler.sendMessage(mHandler.obtainMessage(134, sortType, Constants.MOBILENET));
        // A value matching none of the three cases leaves the colors, check images and header text
        // unchanged.
        switch (sortType) {
            case Constants.SORT_BY_MOUTH:
                rate_m_type_txt.setTextColor(getResources().getColor(R.color.rate_txt_green));
                rate_m_type_duigou.setVisibility(View.VISIBLE);
                rate_w_type_txt.setTextColor(getResources().getColor(R.color.rate_txt_gray));
                rate_w_type_duigou.setVisibility(View.GONE);
                rate_d_type_txt.setTextColor(getResources().getColor(R.color.rate_txt_gray));
                rate_d_type_duigou.setVisibility(View.GONE);

                rate_type_txt.setText("本月流量使用排行");
                break;
            case Constants.SORT_BY_WEEK:
                rate_m_type_txt.setTextColor(getResources().getColor(R.color.rate_txt_gray));
                rate_m_type_duigou.setVisibility(View.GONE);
                rate_w_type_txt.setTextColor(getResources().getColor(R.color.rate_txt_green));
                rate_w_type_duigou.setVisibility(View.VISIBLE);
                rate_d_type_txt.setTextColor(getResources().getColor(R.color.rate_txt_gray));
                rate_d_type_duigou.setVisibility(View.GONE);

                rate_type_txt.setText("本周流量使用排行");
                break;
            case Constants.SORT_BY_DAY:
                rate_m_type_txt.setTextColor(getResources().getColor(R.color.rate_txt_gray));
                rate_m_type_duigou.setVisibility(View.GONE);
                rate_w_type_txt.setTextColor(getResources().getColor(R.color.rate_txt_gray));
                rate_w_type_duigou.setVisibility(View.GONE);
                rate_d_type_txt.setTextColor(getResources().getColor(R.color.rate_txt_green));
                rate_d_type_duigou.setVisibility(View.VISIBLE);

                rate_type_txt.setText("今日流量使用排行");
                break;
            default:
                break;
        }
    }

    /**
     * Back opens MainActivity with FLAG_ACTIVITY_BROUGHT_TO_FRONT and finishes this activity,
     * returning true so the default back handling does not run too.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                Intent intent = new Intent(this, MainActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
                startActivity(intent);
                finish();
                return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Clicks on the title bar, the pages or any view not listed also close the sort dropdown; the
     * title bar does so through message 133.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.rate_op_titlebar:
                // Posted with a 10 ms delay, and a second 133 sent within that time replaces the
                // first, so the dropdown is hidden once.
                mHandler.sendEmptyMessageDelayed(133, 10);
                break;
            case R.id.rate_op_top_back_btn_rl:
                Intent intent = new Intent(this, MainActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
                startActivity(intent);
                finish();
                break;
            case R.id.rate_type_txt:
                //如果排序下拉列表显示则点击隐藏
                if (rate_type_ll.getVisibility() == View.VISIBLE) {
                    rate_type_ll.setVisibility(View.GONE);
                } else {
                    rate_type_ll.setVisibility(View.VISIBLE);
                }
                break;
            // Applies the toggle only to the network of the current page: stores the new state,
            // pushes it to that network's adapter if it exists and passes it to
            // AdsTrafficStatistics.openSwitchs.
            case R.id.master_toggle:
                if (mNetType == Constants.WIFI) {
                    wifiMaster = master_toggle.isChecked();
                    if (mWifiAdapter != null) {
                        mWifiAdapter.updateState(wifiMaster);
                    }
                    AdsTrafficStatistics.singleTrafficStatistics().openSwitchs(wifiMaster, Constants.WIFI);
                } else if (mNetType == Constants.MOBILENET) {
                    mobileMaster = master_toggle.isChecked();
                    if (mPhoneAdapter != null) {
                        mPhoneAdapter.updateState(mobileMaster);
                    }
                    AdsTrafficStatistics.singleTrafficStatistics().openSwitchs(mobileMaster, Constants.MOBILENET);
                }
                break;
            case R.id.rate_m_type_txt:
                mSortType = Constants.SORT_BY_MOUTH;
                // initSortType updates the dropdown and posts a mobile load, then the sort is
                // saved and a load for the current network is posted; as both are sent from the
                // main thread before the handler runs, the second replaces the first.
                initSortType(mSortType);
                Helper.WriteConfigData(this, "sortType", mSortType);
                mHandler.sendMessage(mHandler.obtainMessage(134, mSortType, mNetType));
                break;
            case R.id.rate_w_type_txt:
                mSortType = Constants.SORT_BY_WEEK;
                initSortType(mSortType);
                Helper.WriteConfigData(this, "sortType", mSortType);
                mHandler.sendMessage(mHandler.obtainMessage(134, mSortType, mNetType));
                break;
            case R.id.rate_d_type_txt:
                mSortType = Constants.SORT_BY_DAY;
                initSortType(mSortType);
                Helper.WriteConfigData(this, "sortType", mSortType);
                mHandler.sendMessage(mHandler.obtainMessage(134, mSortType, mNetType));
                break;
            case R.id.phone_network_ll:
                if (rate_type_ll.getVisibility() == View.VISIBLE) {
                    rate_type_ll.setVisibility(View.GONE);
                }
                break;
            case R.id.wifi_network_ll:
                if (rate_type_ll.getVisibility() == View.VISIBLE) {
                    rate_type_ll.setVisibility(View.GONE);
                }
                break;
            default:
                if (rate_type_ll.getVisibility() == View.VISIBLE) {
                    rate_type_ll.setVisibility(View.GONE);
                }
                break;
        }
    }

    /**
     * Holds the activity through a WeakReference so pending messages do not keep it reachable;
     * messages arriving after it has been collected are dropped.
     */
    static class UpdateListHandler extends Handler {
        private final WeakReference<RateOptimizeActivity> mActivity;

        UpdateListHandler(RateOptimizeActivity activity) {
            mActivity = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            // The referent is cleared only once the activity has been garbage collected, so the
            // null check is what drops late messages.
            RateOptimizeActivity activity = mActivity.get();
            if (null != activity) {
                activity.handleMessage(msg);
            }
        }

        // 同类消息只保留最新的一条
        @Override
        public boolean sendMessageAtTime(Message msg, long uptimeMillis) {
            // sendMessage and sendMessageDelayed both end up in sendMessageAtTime, so removing
            // pending messages with the same what here means at most one 133 and one 134 wait in
            // the queue at any time, whatever their arguments.
            removeMessages(msg.what);
            return super.sendMessageAtTime(msg, uptimeMillis);
        }
    }

    /**
     * Loads one network's ranking: onPreExecute marks the activity busy and shows a waiting state,
     * doInBackground queries the database, and onPostExecute fills or creates the adapter and may
     * chain a second load.
     */
    public class GetAppInfosTask extends AsyncTask<String, Integer, List<String[]>> {

        //mtype描述排序类型
        private int mtype = Constants.SORT_BY_MOUTH;
        private int mNet = Constants.MOBILENET;

        //update 描述执行更新数据库操作
        private boolean update = true;

        /**
         * update ends up false when the target network has no adapter yet, so the first load skips
         * notifyUpdateDB and shows stored rows quickly; a second task with update true is chained
         * from onPostExecute.
         */
        public GetAppInfosTask(int type, int net) {
            mtype = type;
            mNet = net;

            // Example: on the first visit to the wifi page mWifiAdapter is null, so update becomes
            // false; the chained 134 then finds the adapter created and keeps update true.
            if ((Constants.WIFI == mNet && null == mWifiAdapter) || (Constants.MOBILENET == mNet && null == mPhoneAdapter)) {
                update = false;
            }
        }

        /**
         * With no adapter yet, the list is swapped for the wait view; with an adapter, the adapter
         * is handed null content and false along with the new sort and network while the query
         * runs.
         */
        @Override
        protected void onPreExecute() {
            bBusy = true;
            if (Constants.WIFI == mNet) {
                if (null == mWifiAdapter) {
                    wifi_wait.setVisibility(View.VISIBLE);
                    wifi_lv.setVisibility(View.GONE);
                } else {
                    mWifiAdapter.updateListContent(null, mtype, mNet, false);
                }
            } else if (Constants.MOBILENET == mNet) {
                if (null == mPhoneAdapter) {
                    phone_wait.setVisibility(View.VISIBLE);
                    phone_lv.setVisibility(View.GONE);
                } else {
                    mPhoneAdapter.updateListContent(null, mtype, mNet, false);
                }
            }
        }

        /**
         * Only a non-null result updates the views, clears bBusy and may chain a follow-up; a
         * first load creates the adapter with the network's master flag, later loads pass the rows
         * to updateListContent.
         */
        @Override
        protected void onPostExecute(List<String[]> result) {
            if (null != result) {
                if (Constants.WIFI == mNet) {
                    wifi_wait.setVisibility(View.GONE);
                    wifi_lv.setVisibility(View.VISIBLE);
                    if (null == mWifiAdapter) {
                        mWifiAdapter = new ReteFlowAdapter(RateOptimizeActivity.this, result, mtype, Constants.WIFI, false, wifiMaster);
                        wifi_lv.setAdapter(mWifiAdapter);
                    } else {
                        mWifiAdapter.updateListContent(result, mtype, mNet, true);
                    }
                } else if (Constants.MOBILENET == mNet) {
                    phone_wait.setVisibility(View.GONE);
                    phone_lv.setVisibility(View.VISIBLE);
                    if (null == mPhoneAdapter) {
                        mPhoneAdapter = new ReteFlowAdapter(RateOptimizeActivity.this, result, mtype, Constants.MOBILENET, false, mobileMaster);
                        phone_lv.setAdapter(mPhoneAdapter);
                    } else {
                        mPhoneAdapter.updateListContent(result, mtype, mNet, true);
                    }
                }
                // bBusy is cleared before the follow-up is posted, so the follow-up 134 starts its
                // task instead of being retried.
                bBusy = false;
                if (!update) {
                    // The 20 ms follow-up repeats the same sort and network with update true, so
                    // notifyUpdateDB runs before the second query and the list is refreshed.
                    mHandler.sendMessageDelayed(mHandler.obtainMessage(134, mtype, mNet), 20);
                }
            }
        }

        /**
         * Runs on a worker thread; when Setting is enabled and this is not a first load, it asks
         * AdsTrafficStatistics to update the database before reading, then selects the rows for
         * the network and period.
         */
        @Override
        protected List<String[]> doInBackground(String... params) {

            DatabaseHelper sqLiteHelper = DatabaseHelper.getInstance(RateOptimizeActivity.this);

            // Skipped on first loads so the wait view is replaced by stored data without waiting
            // for the update.
            if (Setting.getInstance().isEnabled() && update) {
                AdsTrafficStatistics.singleTrafficStatistics().notifyUpdateDB();
            }

            // Stays null when the network or sort type matches no case, and onPostExecute then
            // leaves the views unchanged.
            List<String[]> ss = null;
            if (Constants.WIFI == mNet) {
                switch (mtype) {
                    case Constants.SORT_BY_MOUTH:
                        // Casting to the type name Long gives numeric affinity in SQLite, so
                        // counters sort by value even if stored as text: descending, 1000 comes
                        // before 900, where a text sort would put 900 first; ties fall back to the
                        // highest _id.
                        ss = sqLiteHelper.exeScalars(15, "select * from APPINFOS ORDER BY CAST(WMONTH AS Long) desc,_id desc");
                        break;
                    case Constants.SORT_BY_WEEK:
                        ss = sqLiteHelper.exeScalars(15, "select * from APPINFOS ORDER BY CAST(WWEEK AS Long) desc,_id desc");
                        break;
                    case Constants.SORT_BY_DAY:
                        ss = sqLiteHelper.exeScalars(15, "select * from APPINFOS ORDER BY CAST(WDAY AS Long) desc,_id desc");
                        break;
                    default:
                        break;
                }
            } else if (Constants.MOBILENET == mNet) {
                switch (mtype) {
                    case Constants.SORT_BY_MOUTH:
                        ss = sqLiteHelper.exeScalars(15, "select * from APPINFOS ORDER BY CAST(MMONTH AS Long) desc,_id desc");
                        break;
                    case Constants.SORT_BY_WEEK:
                        ss = sqLiteHelper.exeScalars(15, "select * from APPINFOS ORDER BY CAST(MWEEK AS Long) desc,_id desc");
                        break;
                    case Constants.SORT_BY_DAY:
                        ss = sqLiteHelper.exeScalars(15, "select * from APPINFOS ORDER BY CAST(MDAY AS Long) desc,_id desc");
                        break;
                    default:
                        break;
                }
            }

            // The helper instance is released after each query, and the next use calls getInstance
            // again.
            DatabaseHelper.destoryInstance();
            return ss;
        }
    }

    /**
     * Setting callback: when the feature is turned off the screen closes, and turning it on does
     * nothing here.
     */
    @Override
    public void updateEnabled(boolean enabled) {
        if (!enabled) {
            finish();
        }
    }
}
