/*
 * Builds and posts the app's ongoing status notification: a custom RemoteViews layout with
 * data-plan totals, a 20-step usage image, the blocked count and an on/off logo.
 * showAdsNotification drives the work. It calls setTraffic, which loads MAX_TRAFFIC and CUR_USE
 * from NETCTRL into the static m* fields, and then formats those values and picks the progress
 * image. Every post uses R.string.app_name as its id, so each call replaces the previous
 * notification, and the exit path cancels it under the same id. All exceptions are swallowed,
 * which leaves any earlier notification in place.
 */
package com.entity;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.widget.RemoteViews;

import com.telvitro.MainActivity;
import com.telvitro.R;
import com.quavenor.Helper;

import java.math.BigDecimal;

public class AdsNotification 
{
	/**
	 * Twenty progress images indexed by the computed rate; index 0 is used only when usage is
	 * exactly zero.
	 */
	private static int[] res = {
		R.drawable.schedule0, R.drawable.schedule1, R.drawable.schedule2, R.drawable.schedule3, R.drawable.schedule4, 
		R.drawable.schedule5, R.drawable.schedule6, R.drawable.schedule7, R.drawable.schedule8, R.drawable.schedule9, 
		R.drawable.schedule10, R.drawable.schedule11, R.drawable.schedule12, R.drawable.schedule13, R.drawable.schedule14, 
		R.drawable.schedule15, R.drawable.schedule16, R.drawable.schedule17, R.drawable.schedule18, R.drawable.schedule19};
	private static NotificationCompat.Builder mBuilder = null;
	private static NotificationManager mNotificationManager = null;
	private static RemoteViews notifyView = null;
	private static DatabaseHelper sqlh = null;
	
	//流量信息
	private static String mTotal = "0";
	private static String mUsed = "0";
	/**
	 * These statics keep their last values between calls; mSurplus is not updated when either
	 * NETCTRL column is null.
	 */
	private static String mSurplus = "0";
		
	private static int mTotalNum = 0;
	private static int mUsedNum = 0;
	
	/**
	 * show notification
	 */
	public static void showAdsNotification(Context context, boolean bEnable)
	{
		try 
		{
			mNotificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
			Helper.ReadConfigBooleanData(context, "NOTAION_STATE", true);
			boolean bExit = Helper.ReadConfigBooleanData(context, Constants.EXITTING, false);
			
			if (bExit) 
			{
				// With the exit flag set, the notification is removed instead of being rebuilt.
				mNotificationManager.cancel(R.string.app_name);
			} 
			else 
			{
				notifyView = new RemoteViews(context.getPackageName(),R.layout.notification);
				mBuilder = new NotificationCompat.Builder(context);
				
				final PendingIntent contentIntent = createPendingIntent(context, bEnable);
				if (null != contentIntent)
				{
					int num = Helper.getFilters(context);
					
					notifyView.setOnClickPendingIntent(R.id.notify, contentIntent);
					
					setTraffic(context);
					notifyView.setTextViewText(R.id.total, "总流量：" + mTotal);
					notifyView.setTextViewText(R.id.used, "已使用：" + mUsed);
					notifyView.setTextViewText(R.id.surplus_num, mSurplus);
					
					if (mTotalNum != 0)
					{
						if (mUsedNum == 0)
						{
							notifyView.setImageViewResource(R.id.progress, res[0]);
						}
						else
						{
							// The rate is usage divided by one twentieth of the total. For
							// example, a total of 1000 and usage of 250 gives 250 / 50 = 5, so
							// res[5] is shown. Nonzero usage below one step truncates to 0 and is
							// raised to 1, so it never looks empty.
							float fr = (float)mUsedNum / ((float)mTotalNum / 20);
							int rate = (int)fr;
							if (rate == 0)
								rate = 1;
							
							// Once usage reaches the total, rate is 20 or more and no progress
							// image is set.
							if (rate < res.length)
							{
								notifyView.setImageViewResource(R.id.progress, res[rate]);
							}
						}
					}
					else
					{						
						// A zero total, from a missing plan or failed parse, clears the progress
						// image.
						notifyView.setImageViewResource(R.id.progress, 0);
					}
					
					//已阻止 formatFilterNum(num) 次骚扰
					String strT = bEnable ? "已阻止" + formatFilterNum(num) + "次骚扰" : context.getResources().getString(R.string.click_open_filter);
					notifyView.setTextViewText(R.id.fliter_num, strT);
										
					// bEnable picks both the logo inside the layout and, next, the small
					// status-bar icon.
					int icon = bEnable ? R.drawable.ic_launcher : R.drawable.ic_launcher_unline;
					notifyView.setImageViewResource(R.id.notify_logo, icon);
					icon = bEnable ? R.drawable.state_logo : R.drawable.state_logo_unline;
					
					mBuilder.setContent(notifyView)
					.setSmallIcon(icon);
					
					Notification notify = mBuilder.build();
					notify.contentView = notifyView;
					// FLAG_NO_CLEAR keeps the notification from being removed by the user's
					// clear-all action.
					notify.flags = Notification.FLAG_NO_CLEAR;
					mNotificationManager.notify(R.string.app_name,notify);
				}
			}
		} 
		catch (Exception e) 
		{
		}
	}
	
	private static String formatFilterNum(int num)
	{
		BigDecimal big = new BigDecimal(num);
		String resStr = String.valueOf(num);
		
		// Counts of 10000 or more are shown in units of 万 with one decimal, rounded half-up, so
		// 12345 becomes 1.2万. Smaller counts print as plain digits.
		if ((num / 10000) > 0)
		{			
			resStr = String.valueOf(big.divide(new BigDecimal(10000), 1, BigDecimal.ROUND_HALF_UP).floatValue()) + "万";
		}
		
		return resStr;
	}
	
	private static void setTraffic(Context context)
	{
		try
		{	
			sqlh = DatabaseHelper.getInstance(context);
			
			// Each query reads a single value; a null result is treated as 0 below.
			String total = sqlh.exeScalar("select MAX_TRAFFIC from NETCTRL");
			String used = sqlh.exeScalar("select CUR_USE from NETCTRL");
			
			// Long.valueOf throws on a non-numeric value, and the catch then leaves the earlier
			// field values untouched.
			mTotalNum = Helper.bytesToMb((total != null) ? Long.valueOf(total) : Long.valueOf("0"));
			mUsedNum = Helper.bytesToMb((used != null) ? Long.valueOf(used) : Long.valueOf("0"));
			mTotal = bytes2kbInt((total != null) ? Long.valueOf(total) : Long.valueOf("0"));
			mUsed = bytes2kbInt((used != null) ? Long.valueOf(used) : Long.valueOf("0"));
			
			if (total != null && used != null)
				mSurplus = bytes2kbInt(Long.valueOf(total) - Long.valueOf(used));
			sqlh.close();
		}catch(Exception e)
		{
		}
		// Placed after the catch, so the DatabaseHelper singleton is released even when a query or
		// parse fails.
		DatabaseHelper.destoryInstance();
	}	
	
	/**
	 * Formats bytes as G, M or K. G requires a value above 1 after rounding to two decimals, so
	 * 1610612736 bytes gives 1.5G, while exactly 1073741824 gives 1.0 and falls through to 1024M.
	 * M requires a rounded megabyte count above 1, which starts near 1.5 MB. Below that, truncated
	 * kilobytes are printed, so 1000000 bytes gives 976K. Zero or negative input, such as usage
	 * above the total when computing surplus, gives 0K.
	 */
	private static String bytes2kbInt(Long bytes) 	
	{		
		BigDecimal filesize = new BigDecimal(bytes); 		
		BigDecimal gbbyte = new BigDecimal(1073741824);
		BigDecimal megabyte = new BigDecimal(1048576); 		
		float returngbValue = filesize.divide(gbbyte, 2, BigDecimal.ROUND_HALF_UP).floatValue();
		float returnValue = filesize.divide(megabyte, 0, BigDecimal.ROUND_HALF_UP).floatValue(); 		
		String returnString = ""; 		
			if (returngbValue > 1) 		
			{ 			
					returnString = returngbValue + "G"; 		
			}	
			else if (returnValue > 1)
			{ 			
					returnString = (int) returnValue + "M"; 		
			} 		
			else 		
			{ 			
					BigDecimal kilobyte = new BigDecimal(1024); 			
					returnValue = filesize.divide(kilobyte, 2, BigDecimal.ROUND_HALF_UP).floatValue(); 			
					if (returnValue > 0) 			
							returnString = (int) returnValue + "K"; 			
					else 	
							returnString = "0K"; 		
			} 		
			return returnString;
	}
	
	/*
	 * 点击通知栏后打开主界面，未开启过滤时附带 ISNOTIFICATION 标记
	 */
	private static PendingIntent createPendingIntent(Context context, boolean enable)
	{
		Intent intent = new Intent();
		// MainActivity.mainActivity is used as the package context, so the main activity must
		// already exist.
		intent.setClass(MainActivity.mainActivity, MainActivity.class);
		PendingIntent contentIntent = null;
		
		if (intent == null)
		{
			contentIntent = null;
		}
		else
		{
			if (!enable)
				intent.putExtra("ISNOTIFICATION", "yes");
			// FLAG_UPDATE_CURRENT replaces the extras of an existing PendingIntent with request
			// code 0, so toggling enable adds or drops ISNOTIFICATION on the next post.
			contentIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		}
			
		return contentIntent;
	}
}
