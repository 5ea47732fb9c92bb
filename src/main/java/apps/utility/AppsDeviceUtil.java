/*
 * Provides one shared helper for a device id, free-space checks and a file cache whose total size
 * in megabytes is kept in local config under "LocalCachedImageSize". appendCachedSize adds each
 * cached file's size to that total. checkCacheSpaceLimit empties the cache folder when the total
 * is over a limit or still holds the -1 marker. clearAllCache forces that wipe.
 */
package apps.utility;

import android.content.Context;
import android.os.Environment;
import android.os.StatFs;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.io.File;
import java.util.UUID;

public class AppsDeviceUtil {
	private static AppsDeviceUtil instance;
	
	private AppsDeviceUtil(){
		
	}
	
	public static AppsDeviceUtil getInstance() {
		// Locks on an interned string literal, so every call shares one monitor and only one
		// instance is created.
		synchronized ("AppsDeviceUtil") {
			if(instance==null){
				instance = new AppsDeviceUtil();
			}
			return instance;
		}
	}
	
	/**
	 * 获取编号
	 */
	public String getIMEI(Context c) {
		String ret = (String)AppsLocalConfig.readConfig(c, "CMKEUUID", "", 5);
		
		// A random UUID is saved under "CMKEUUID" when nothing is stored and then read back, so
		// the fallback id stays the same across calls.
		if(AppsCommonUtil.stringIsEmpty(ret)){
			AppsLocalConfig.saveConfig(c, "CMKEUUID", ""+UUID.randomUUID(), 5);
		} 
		ret = (String)AppsLocalConfig.readConfig(c, "CMKEUUID", "", 5);
		
		String deviceId;
		// The telephony device id is used when it is present; if it is empty or the lookup throws,
		// the stored UUID is returned instead.
		try {
			TelephonyManager tm = (TelephonyManager) c.getSystemService(Context.TELEPHONY_SERVICE);
			deviceId = tm.getDeviceId();
			if(AppsCommonUtil.stringIsEmpty(deviceId)){
				deviceId = ret;
			}
		} catch (Exception e) {
			e.printStackTrace();
			deviceId = ret;
		}
		
		return deviceId;
	}
	
	public String getPlatform(){
		return "Android";
	}
	
	/**
	 * 检测SD卡内存空间
	 * @param size int 需要的内存大小, M为单位
	 */
	public boolean isAvaiableSpace(int size) {
		boolean ishasSpace = false;
		if (android.os.Environment.getExternalStorageState().equals(android.os.Environment.MEDIA_MOUNTED)) {
			String sdcard = Environment.getExternalStorageDirectory().getPath();
			StatFs statFs = new StatFs(sdcard);
			long blockSize = statFs.getBlockSize();
			long blocks = statFs.getAvailableBlocks();
			// Free megabytes, truncated: 2,000,000 blocks of 4096 bytes is 8,192,000,000 bytes, or
			// 7812 MB. The check needs strictly more than size, and unmounted storage gives false.
			long availableSpare = (blocks * blockSize) / (1024 * 1024);

			AppsLog.d("剩余空间", "availableSpare = " + availableSpare);
			if (availableSpare > size)
				ishasSpace = true;
		}
		return ishasSpace;
	}
	
	/**
	 * 检测缓冲大小是否已经超过设置大小,超过则清空本地缓冲
	 */
	public void checkCacheSpaceLimit(Context c,String localDataFile,String folder,float maxCache){
		// A stored -1, which is also the default, marks the cache as unmeasured, so the folder is
		// wiped on first use and after clearAllCache.
		float cacheSpaceSize = (Float)AppsLocalConfig.readConfig(c, localDataFile, "LocalCachedImageSize", -1f, 3);
		//首次进行清空
		if(cacheSpaceSize<=-1f){
			String path = getStoragePath(c, c.getPackageName()+"/"+folder);
			File imageFolder = new File(path);

			// The log text itself calls delete(), which removes the folder only if it is already
			// empty; exists() below then decides whether files must be cleared first.
			AppsLog.e("==", "|"+path + " = "+imageFolder.exists()+" : "+imageFolder.delete());
			//如果文件夹已经存在则清空文件夹
			if (imageFolder.exists()) {
				deleteFolderFile(path, true,false);
			}
			// The folder is recreated and the total reset to -1, so the next append counts from
			// zero.
			imageFolder.mkdirs();
			AppsLocalConfig.saveConfig(c, localDataFile, "LocalCachedImageSize", -1f, 3,true);
			AppsLog.e("== -1", "删除缓冲区");
		}else{
			if(cacheSpaceSize>maxCache){
				String path = getStoragePath(c, c.getPackageName()+"/"+folder);
				File imageFolder = new File(path);

				if (imageFolder.exists()) {
					deleteFolderFile(path, true,false);
				}
				imageFolder.mkdirs();
				AppsLocalConfig.saveConfig(c, localDataFile, "LocalCachedImageSize", -1f, 3,true);
				AppsLog.e(">> "+maxCache, "删除缓冲区");
			}
		}
	}
	
	/**
	 * 叠加缓存空间
	 */
	public void appendCachedSize(Context c,String localDataFile,String fileName,String folder){
		// Both overloads lock the same interned literal, so concurrent appends cannot overwrite
		// each other's update to the stored total.
		synchronized ("appendCachedSize") {
			if(fileName==null||fileName.equals("")){
				return;
			}
			//================获取文件名称
			String targetFileName = fileName.substring(fileName.lastIndexOf("/")+1);
			//================获取此文件大小
			String path = getStoragePath(c, c.getPackageName()+"/"+folder);
			// Only the name after the last slash is kept, so a URL or full path maps into the
			// cache folder; a missing file has length 0 and adds nothing.
			File targetFile = new File(path+"/"+targetFileName);
			// Bytes to megabytes: 524288 bytes adds 0.5, and a stored -1 counts as 0, giving a new
			// total of 0.5.
			float targetFileSize =  targetFile.length()*1.0f/(1024f*1024f);
			//================累加
			float cacheSpaceSize = (Float)AppsLocalConfig.readConfig(c, localDataFile, "LocalCachedImageSize", -1f, 3);
			if(cacheSpaceSize<=-1f){
				cacheSpaceSize = 0f;
			}
			//================重新保存
			AppsLocalConfig.saveConfig(c, localDataFile, "LocalCachedImageSize", cacheSpaceSize+targetFileSize, 3,true);
		}
		
	}
	
	/**
	 * 叠加缓存空间
	 */
	public void appendCachedSize(Context c,String localDataFile,String fileName,String folder,float maxCache){
		synchronized ("appendCachedSize") {
			if(fileName==null||fileName.equals("")){
				return;
			}
			//================获取文件名称
			String targetFileName = fileName.substring(fileName.lastIndexOf("/")+1);
			//================判断缓冲区限制
			checkCacheSpaceLimit(c, localDataFile, folder, maxCache);
			//================获取此文件大小
			String path = getStoragePath(c, c.getPackageName()+"/"+folder);
			// The limit check ran first, so a wipe resets the total to -1, read as 0 here. If the
			// wipe deleted this file too, it measures 0.
			File targetFile = new File(path+"/"+targetFileName);
			float targetFileSize =  targetFile.length()*1.0f/(1024f*1024f);
			//================累加
			float cacheSpaceSize = (Float)AppsLocalConfig.readConfig(c, localDataFile, "LocalCachedImageSize", -1f, 3);
			if(cacheSpaceSize<=-1f){
				cacheSpaceSize = 0f;
			}
			float newCacheSize = cacheSpaceSize + targetFileSize;
			AppsLog.e("size", newCacheSize+" = "+cacheSpaceSize+" + "+(targetFileSize));
			//================重新保存
			AppsLocalConfig.saveConfig(c, localDataFile, "LocalCachedImageSize", newCacheSize, 3,true);
		}
		
	}
	
	/**
	 * 清空缓存大小
	 */
	public void clearAllCache(Context c,String localDataFile,String folder){
		// Setting -1 first makes the following check take its wipe branch whatever maxCache is.
		AppsLocalConfig.saveConfig(c, localDataFile, "LocalCachedImageSize", -1f, 3,true);
		checkCacheSpaceLimit(c, localDataFile, folder, 1);
	}

	/**
	 * 获得文件下载保存的地址，若是其下文件夹不存在，自动创建
	 */
	private String getStoragePath(Context c,String folder) {
		String path = "";
		if(hasSDCard()){
			path = Environment.getExternalStorageDirectory().getPath()+"/"+folder;
		}else{
			path = "data/data/"+c.getPackageName()+"/"+folder;
		}

		File imagefile = new File(path);
		if (!imagefile.exists()) {
			// mkdir fails when parent folders are missing, so mkdirs then creates the whole chain.
			if(!imagefile.mkdir()){
				imagefile.mkdirs();
			}
		}
		return path;
	}

	private boolean hasSDCard(){
		return android.os.Environment.getExternalStorageState().equals(android.os.Environment.MEDIA_MOUNTED);
	}
	
	/**
	 * 遍历删除文件夹下所有文件
	 */
	public void deleteFolderFile(String path,boolean deleteThis,boolean deleteFolder) {
		if (!AppsCommonUtil.stringIsEmpty(path)) {
			File file = new File(path);
			// 如果下面还有文件
			if (file.isDirectory()) {
				File[] files = file.listFiles();
				// Children are always deleted; deleteThis applies only to the top-level entry.
				for (int i = 0; i < files.length; i++) {
					deleteFolderFile(files[i].getAbsolutePath(), true,deleteFolder);
				}
			}
			if (deleteThis) {
				
				if (!file.isDirectory()) {	
					Log.e("delete", file.getAbsolutePath()+" |");
					file.delete();
				} else {
					// A directory is removed only when it is empty and deleteFolder is true, so
					// (true, false) deletes every file but keeps the folder tree.
					if (file.listFiles().length == 0) {
						if(deleteFolder)
						   file.delete();
					}
				}
			}
		}
	}
}
