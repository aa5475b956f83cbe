package com.ixdatia.android.alfa.marketstore.data;

import com.zenretor.android.agilialib.FileProviderBase;

import java.io.File;

/**
 * The application's files: the applog in internal storage, and the downloaded APKs, which
 * downloadToFileExternal writes into the external cache folder as the asset id (spaces removed)
 * followed by ".apk".
 */
public class FileManager extends FileProviderBase {
	
	/**
	 * Deletes every downloaded APK.
	 */
	public void cleanUpAPKs(){
		File appRootFolder = Environment.getAppContext().getExternalCacheDir();
		// getExternalCacheDir is null when external storage is unavailable; there is then nothing
		// to delete.
		if(appRootFolder == null)
			return;
		File[] files = appRootFolder.listFiles();
		// listFiles returns null on an I/O error.
		if(files != null){
			for(File file : files){
				if(file.isFile() && file.getName().endsWith(".apk"))
					file.delete();
			}
		}
	}
	
	/**
	 * Deletes the APK downloaded for the asset aid.
	 */
	public void cleanUpAPK(String aid){
		File appRootFolder = Environment.getAppContext().getExternalCacheDir();
		if(appRootFolder == null)
			return;
		// Same name as the download, e.g. aid "12 34" maps to "1234.apk".
		File file = new File(appRootFolder, aid.replace(" ", "") + ".apk");
		if(file.exists())
			file.delete();
	}
}
