/*
 * Resolves where downloaded update packages are stored and opens the installer or a store page for
 * them. When external storage is mounted, files go to a directory read once from preferences
 * "backable"; otherwise they go to the app's private files. Each path and stream helper calls
 * updateApkPath before getRealPath joins that directory with a name. updateVersion is the entry
 * point: it tries the store link and starts DownloadService only when that attempt reports
 * failure.
 */
package com.beldabex.apk;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;

import com.beldabex.bear3.runrunbear3;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

public class DownLoadApkUtil {
	/**
	 * Static and shared by every caller; on the first updateApkPath call it is replaced by the
	 * stored preference value and is not reloaded after that.
	 */
	private static String APK_SDCARD_PATH = runrunbear3.mUpdateDirectoryPath;
	private static boolean mIsPathUpdated = false;

	
	/**
	 * Returns false only when isCheck is false and either com.android.vending is absent or no
	 * activity handles marketUrl. With isCheck true, both failures open the hard-coded fallback
	 * page instead and return true. Example: updateVersion passes false, so a device without that
	 * package gets false and the in-app download starts.
	 */
	public static boolean IsInstallMarket(Context appcnx,String marketUrl,boolean isCheck)
	{
		try{
			// Used only as an installed check: NameNotFoundException means the package is absent,
			// and the returned context is discarded.
			appcnx.createPackageContext("com.android.vending",Context.CONTEXT_IGNORE_SECURITY);

		}
		catch(PackageManager.NameNotFoundException e)
		{
			if(isCheck == true)
			{
				String uriString = "http://www.market-fallback.example/GDT/index.aspx";  
				if (uriString != null) {  
					Intent intent = new Intent("android.intent.action.VIEW",Uri.parse(uriString));  
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					try {  
						appcnx.startActivity(intent); 
					} 
					catch(ActivityNotFoundException anf) {  
						anf.printStackTrace();
					}  
				}  		
				return true;
			}
			else 
				return false;
		}
		
		if(appcnx!=null){
		try {
			Intent localIntent = new Intent("android.intent.action.VIEW",Uri.parse(marketUrl));
			localIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			appcnx.startActivity(localIntent);
		  } catch (ActivityNotFoundException localActivityNotFoundException) {
			  // Without isCheck, the caller handles the failure itself.
			  if(!isCheck)
			  {
				  return false;
			  }
			  String uriString = "http://www.market-fallback.example/GDT/index.aspx";  
			  if (uriString != null) {  
				  Intent intent = new Intent("android.intent.action.VIEW",Uri.parse(uriString));  
				  intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				  try {  
					  appcnx.startActivity(intent); 
				  } 
				  catch(ActivityNotFoundException anf) {  
					  localActivityNotFoundException.printStackTrace();
				  }  
			  }  
		  }
	    }
		return true;		
	}	
	
	/**
	 * Only MEDIA_MOUNTED counts, so a read-only card sends callers to internal storage.
	 */
	public static boolean checkSdcard() {
		String status = Environment.getExternalStorageState();
		if (status.equals(Environment.MEDIA_MOUNTED))
			return true;
		else
			return false;

	}

	/**
	 * Null or blank names are ignored; otherwise the file is deleted from whichever store is
	 * active.
	 */
	public static void clearTempFile(String strUrl,Context cnx) {
		if(strUrl != null && strUrl.trim().length() > 0){
			if(checkSdcard()){
				updateApkPath(cnx);
				File mfile = new File(getRealPath(strUrl));
				if (mfile.exists())
					mfile.delete();
			}else{
				cnx.deleteFile(strUrl);
			}			
			System.out.println(" clearTempFile :" + strUrl);
		}
	}
	public static boolean fileExists(String strUrl,Context cnx) {
		try {
			File mfile;
			if(checkSdcard()){
				mfile = new File(APK_SDCARD_PATH + strUrl);
			}else{
				mfile = cnx.getFileStreamPath(strUrl);
			}
			if (mfile != null && mfile.exists()) {
				return true;
			} else {
				return false;
			}

		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Creates the update directory if it is missing. Returns null if resolving the path throws.
	 */
	public static String getFilePath(String strUrl, Context cnx) {
		String fileRealName = null;
		try {
			if(checkSdcard()){		
				updateApkPath(cnx);
				File mfile = new File(APK_SDCARD_PATH);
				if (!mfile.exists())
					mfile.mkdirs();
				fileRealName = getRealPath(strUrl);
			}else{				
				fileRealName = cnx.getFilesDir().getPath() + File.separator + strUrl;			
			}
				
		} catch (Exception e) {
			e.printStackTrace();
		}
		return fileRealName;
	}

	public static FileInputStream getInputStream(String strUrl, Context cnx) {
		FileInputStream fis = null;
		try {
			if(checkSdcard()){
				updateApkPath(cnx);
				File mfile = new File(APK_SDCARD_PATH);
				if (!mfile.exists())
					mfile.mkdirs();
				fis = new FileInputStream(new File(getRealPath(strUrl)));
			}else{
				fis = cnx.openFileInput(strUrl);
			}			

		} catch (Exception e) {
			e.printStackTrace();
		}
		return fis;
	}

	public static FileOutputStream getOutputStream(String strUrl, Context cnx) {
		return getOutputStream(strUrl, cnx, false);
	}

	/**
	 * With isAppend true, writing continues after the existing content; with false, the file is
	 * replaced. Any failure returns null.
	 */
	public static FileOutputStream getOutputStream(String strUrl, Context cnx,
			boolean isAppend) {
		FileOutputStream fos = null;
		try {
			if(checkSdcard()){			
				updateApkPath(cnx);
				File mfile = new File(APK_SDCARD_PATH);
				if (!mfile.exists())
					mfile.mkdirs();
				fos = new FileOutputStream(new File(getRealPath(strUrl)),
						isAppend);
			}else{
				fos = cnx.openFileOutput(strUrl, isAppend ? Context.MODE_APPEND
					: Context.MODE_WORLD_READABLE);
			}			
		} catch (Exception e) {
			e.printStackTrace();
		}
		return fos;
	}


	/**
	 * Joins the two strings with no separator, so the directory value must end with one: /x/upd/
	 * plus a.apk gives /x/upd/a.apk.
	 */
	public static String getRealPath(String file) {
		return  APK_SDCARD_PATH + file;
	}

	// 启动安装
	public static void openFile(Context context, File file) {
		Intent intent = new Intent();
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setAction(Intent.ACTION_VIEW);
		// The package-archive MIME type on a file Uri routes the file to the system installer.
		intent.setDataAndType(Uri.fromFile(file),"application/vnd.android.package-archive");
		Log.d("testgg", "appcntx=" +context);
		Log.d("testgg", "file=" +file);
		context.startActivity(intent);
	}

	/**
	 * Deletes only plain files directly inside the directory and leaves subdirectories alone; a
	 * missing or unlistable directory is skipped.
	 */
	public static void removeDownloadFile() {

		if (checkSdcard()) {
			File dir = new File(APK_SDCARD_PATH);
			if (!dir.exists() )
				return;
			File[] files = dir.listFiles();
			
			if(files == null) return;
			
			for (File file : files) {
				if (file.isFile()) {
					file.delete();
				}
			}
		}
	}	
	
	public static void updateApkPath(Context context)
	{
		if(mIsPathUpdated == false)
		{
			SharedPreferences sp = context.getSharedPreferences("backable", Context.MODE_PRIVATE);
			APK_SDCARD_PATH = sp.getString("key_update_file_path", "");
			mIsPathUpdated = true;
		}
	}
	
	
	/**
	 * language is only logged. A true result means the store page was opened, so the app finishes;
	 * appcntx must then be a runrunbear3 instance for the cast to succeed.
	 */
	public static void updateVersion(Context appcntx, UpdateInfo info ,final String language,boolean isUpdate) {
		Log.d("test", ">>>>> package " + info.fUrl + " name " + language + " marketUrl " + info.mUrl);
		
		if(IsInstallMarket(appcntx,info.mUrl,false)!=true)
		{
			Intent it = new Intent(appcntx,DownloadService.class);
			it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			it.putExtra("updateInfo", info);
			appcntx.startService(it);
		}
		else{
			//exit the system
			((runrunbear3)appcntx).finish();
		}

	}
}
