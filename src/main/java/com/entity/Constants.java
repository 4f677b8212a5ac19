/*
 * Collects the app's shared constants: event ids, config keys read through Helper such as VERSION
 * and EXITTING, broadcast action strings, sort, list-type and network codes, server path
 * fragments, help and activity page addresses, and one encoded string. The classes in this
 * document use VERSION and EXITTING: onNewVersion compares and stores the app version under
 * VERSION, and AdsNotification cancels its notification when EXITTING reads true. The int groups
 * are plain codes compared by value, so their numbers must stay distinct within each group.
 */
package com.entity;

public class Constants {

	//Event ID
	public static final int EVENT_SETTING = 0;
	public static final int EVENT_UPDATE = 1;
	public static final int EVENT_FEEDBACK = 2;
	public static final int EVENT_HELPER = 3;
	public static final int EVENT_ABOUTUS = 4;


	/**
	 * Config keys are looked up by their exact string, so changing a value orphans whatever was
	 * stored under the old key.
	 */
	public final static String ISROOT = "root_2.5";
	/**
	 * Read by AdsNotification; when true, the status notification is cancelled instead of shown.
	 */
	public final static String EXITTING = "exit";
	public final static String ISFIRSTINSTALL = "isfirstinstall1111";

	public static final String RATESUPERSET = "ISOPENSUPERSET";

	public static final String NEEDSTART = "ISNEEDSTART";

	public static final String ISFIRSTOPENRATE = "ISFIRSTOPENRATE";

	// 虚拟VPN状态
	public static final String VPNSERVICE_STATE = "STATE";
	// 悬浮窗开关
	public static final String FLOATVIEW_STATE = "FLOAT_STATE";

	// 虚拟VPN广播
	public static final String FILTER_START = "com.telvitro.filterstart";
	/**
	 * Broadcast actions match only by exact string, so senders and receivers must use the same
	 * constant.
	 */
	public static final String FILTER_STOP = "com.telvitro.filterstop";
	public static final String VPN_START = "com.telvitro.vpnstart";
	public static final String VPN_STOP = "com.telvitro.vpnstop";

	// 弹窗提示
	public static final String NEED_SHOW_AIQIYI_DIALOG = "need_show_aiqiyi_dialog";
	public static final String NEED_SHOW_WARING_DIALOG = "need_show_waring_dialog";
	public static final String BUY_NEW_FLAG_NEED_SHOW = "buy_new_flag_need_show";
	public static final String NEW_FLAG_NEED_SHOW = "new_flag_need_show";
	public static final String ORDER_NEW_FLAG_NEED_SHOW = "order_new_flag_need_show";
	
	public static final int First_Publish = 0;

	//排序时间
	public static final int SORT_BY_MOUTH = 0;
	/**
	 * Three distinct codes, 0 to 2, one for each sort period.
	 */
	public static final int SORT_BY_WEEK = 1;
	public static final int SORT_BY_DAY = 2;

	//排序
	public static final String SORT_TYPE 					= "sortType";
	
	//流量总量比列
	public static final String TOTALRATE = "TOTALRATE";
	//已使用比例
	public static final String USEDRATE = "USEDRATE";
	
	public static final String TRAFFIC_MANAGER = "traffic_manager";
	
	//服务信息
	public final static String Server_url = "https://flow.vendor.example/v1/";
	/**
	 * Key_Token and TOKEN hold the same string, "token".
	 */
	public final static String Key_Token = "token";
	/**
	 * The fragments ending in "?phone=" are query prefixes that need a phone number appended after
	 * them.
	 */
	public final static String PACKAGE_SERACH = "package_available?phone=";
	public final static String WHERE_PHONE = "wherephone?phone=";
	public final static String TOKEN = "token";
	public final static String TOKEN_AUTH = "token/auth";
	public final static String ENSURECLOSE = "ensureclose";

	//应用列表类型（白名单、保护应用）
	public final static int SLEEP_WHITELIST				= 0;
	/**
	 * Codes for the two app-list kinds; the protected list uses 1 and the sleep whitelist uses 0.
	 */
	public final static int PROTECT_WHITELIST  			= 1;

	
	//网络环境(WIFI、移动网络)
	public final static int WIFI  = 1;
	/**
	 * Network codes start at 1, so 0 matches neither WIFI nor MOBILENET.
	 */
	public final static int MOBILENET = 2;
	
	public static final String ON = "on";
	public static final String OFF = "off";
	
	public static final String ORDER = "orders";
	
	//VPN 帮助内容
	public static final String VPN_HELP_PATH = "vpnpath";
	public static final String VPN_HELP_PATH_VALUE = "http://m.vendor.example/help/detailsVPN2.html";
	
	public static final String INFORMATION_PATH_VALUE = "http://m.vendor.example/active/activityCenter.html";
	public static final String HELP_PATH_VALUE = "http://m.vendor.example/help/faq.html";
	
	// 版本升级增加新的默认保护应用，判断数据库是否更新标志
	public static final String VERSION = "ads_version";
	/**
	 * Unlike VERSION above, this is an int value, not a config key.
	 */
	public static final int UpdateRecentCode = 5000;
	
	
	//活动 
	public static final String has_active = "has_active";
	public static final String clearCache = "clear_cache";
	public static final String active_server = "http://phone-cdn.vendor.example/cdn/activity.ashx";
	public static final String active_bg_url = "active_bg_url";
	public static final String active_jmp_url = "active_jmp_url";
	public static final String active_bg_download_finished = "active_bg_download_finished";
	public static final String active_bg_name = "active_bg";
	/**
	 * Begins and ends with a slash so it can sit between a base directory and a file name.
	 */
	public static final String image_path = "/image/";
	public static final String active_update_time = "active_update_time";
	// 上海话单检测
	public static final String simLocationIsShanghai = "simLocationIsShanghai";
	
	//初始语句是否已经执行
	public static final String DBINITFINISHED = "databaseinit";

	//加密
	public static final String passString = "MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQDCPem8nKmhzOtgzcDErgQ+gMIFvxVh6tqSQJhyXNh0f/BTDhX/hNoUJAZwyiBOaJC9ej/zzt4+Vx9GYMfusYry5UnuSORyyiv6BkRt4X76xtUMsYg1GafI/nGh42kSwL+EqVZorarLWG1+g6LDV1zBNZxNf5FJ3FrTQqUNqXGSdQIDAQAB";
}
