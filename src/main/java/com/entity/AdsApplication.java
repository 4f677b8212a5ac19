/*
 * Application subclass that keeps the process-wide instance, one reusable toast, the app version
 * and a cached access token. onCreate records the instance and sets Helper.m_strDataPath, which
 * both token methods use to build the token file path, so they rely on onCreate having run. After
 * the first successful read or save, the token is held in the static mToken. On disk it is stored
 * AES-encrypted through CryptLib with the static key. onNewVersion seeds PROTECTED rows through
 * DatabaseHelper once for each app version.
 */
package com.entity;

import android.app.Application;
import android.content.ContentValues;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.widget.Toast;

import cn.trinea.android.common.util.FileUtils;

import com.telvitro.MainActivity;
import com.quavenor.Helper;

import java.io.File;

public class AdsApplication extends Application 
{
	private static AdsApplication instance = null;
	private static String mToken = "";
	/**
	 * Used by both aesEncrypt in saveToken and aesDecrypt in getNativeToken, so a saved token
	 * reads back only while both use the same value.
	 */
	private static String key = "REPLACE_WITH_AES_KEY";
	
	/**
	 * A single Toast reused by showMsg, so a new message replaces the visible text instead of
	 * queueing another toast.
	 */
	private Toast mToast = null;
	
	/**
	 * lifecycle
	 */
	@Override  
	public void onCreate()   
	{  
		super.onCreate();
		
		if (null == instance)
			instance = this;
		// 应用自己的数据目录，token等文件存放于此
		Helper.m_strDataPath = getApplicationInfo().dataDir;
	}  
	
	public static AdsApplication getInstance()
	{
		return instance;
	}
	
	public void showMsg(String strMsg)
	{
		if (mToast != null)
			mToast.setText(strMsg);
		else
			mToast = Toast.makeText(MainActivity.mainActivity, strMsg, Toast.LENGTH_SHORT);
		mToast.show();
	}
	
    public String getVersion() 
    {
          PackageManager manager =  getPackageManager();
          // Stays empty when the package lookup throws.
          String versionName = "";
          try {
              PackageInfo info = manager.getPackageInfo(getPackageName(), 0);
              versionName = info.versionName;
          } catch (PackageManager.NameNotFoundException e) {
              e.printStackTrace();
          }
          return versionName;
    }
    
    public void onNewVersion()
    {
    	try 
    	{
        	String version = Helper.ReadConfigStringData(this, Constants.VERSION, "0");
		    String cur_version = getVersion();
		    // "0" is the default when no version was ever stored, so a fresh install or any change
		    // of versionName, upward or downward, triggers seeding.
		    if (version.equals("0") || !version.equals(cur_version))
		    {
		    	//初始化默认保护应用
		    	DatabaseHelper sqLiteHelper = DatabaseHelper.getInstance(this);
		    	for (int i = 0; i < Helper.defaultProtectApp.length; i++)
		    	{
		    		String strUid = sqLiteHelper.exeScalar("select _id from APPINFOS where APPPACAGENAME=?", new String[] {Helper.defaultProtectApp[i]});
		    		
		    		if (null == strUid || strUid.isEmpty())
		    			continue;
		    		
		    		String enable = sqLiteHelper.exeScalar("select P_ENABLE from PROTECTED where _id=?", new String[] {strUid});
		        	
		        	// A row is inserted only for apps that have no PROTECTED row yet, so an
		        	// existing row, including one with P_ENABLE 0, is left as it is.
		        	if (null == enable || enable.isEmpty())
		        	{
		        		ContentValues cv = new ContentValues();
		        		cv.put("_id", Integer.parseInt(strUid));
		        		cv.put("P_ENABLE", 1);
		        		sqLiteHelper.insert("PROTECTED", cv);
		        	}
		    	}
		    	DatabaseHelper.destoryInstance();
		    	
		    	// Written last, so if an exception aborts the loop the stored version stays old
		    	// and seeding runs again on the next call.
		    	Helper.WriteConfigData(this, Constants.VERSION, cur_version);
		    }
		}
    	catch (Exception e) 
    	{
		}
    }
    
    public String getNativeToken()
    {
    	String token = "";
    	// A cached token skips the file read and decryption entirely.
    	if (!mToken.isEmpty())
    	{
    		token = mToken;
    	}
    	else 
    	{
    		StringBuilder builder;
        	try 
        	{
        		File file = new File(Helper.m_strDataPath + "/log/token.txt"); 
				if (file == null || !file.exists() || !file.canRead())
					return token;
        		
				builder = FileUtils.readFile(Helper.m_strDataPath + "/log/token.txt", "utf-8");
				if (builder == null || builder.toString().isEmpty())
					return token;
			} 
        	catch (Exception e) 
        	{
        		return token;
			}
        	String tmpToken = builder.toString();
			
		    try 
			{
				// If decryption throws, token stays empty, mToken is not set and the next call
				// reads the file again.
				token = CryptLib.aesDecrypt(tmpToken, key);
			} 
		    catch (Exception e)
			{
				e.printStackTrace();
			}
		    
		    Helper.PrintLog("aesDecrypt token length = " + token.length());
		    if (!token.isEmpty())
		    {
		    	mToken = token;
		    }
		}
    	return token;
    }
    
    public void saveToken(String token)
    {
    	if (null == token || token.isEmpty())
    		return;
    	
    	// Cached before encryption, so the in-memory token is current even when encrypting or
    	// writing fails.
    	mToken = token;
    	
    	String saveToken = "";
    	try 
		{
    		saveToken = CryptLib.aesEncrypt(token, key);
		} 
    	catch (Exception e) 
		{
			e.printStackTrace();
		}
    	try 
    	{
			// The false argument overwrites instead of appending, so the file holds only the
			// latest token.
			FileUtils.writeFile(Helper.m_strDataPath + "/log/token.txt", saveToken, false);
		} 
    	catch (Exception e)
		{
			e.printStackTrace();
		}
    	Helper.PrintLog("aesEncrypt token length = " + saveToken.length());
    }
}
