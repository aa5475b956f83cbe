package com.zenretor.android.agilialib;

import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Date;

/**
 * This class handles and provides file storage and file accessing mechanism
 * to the application.
 *
 * This class provides file services such as writing a string to file, fetching a
 * whole file content as a string and also downloads a file efficiently.
 *
 */
public class FileProviderBase {
	/**
     * Thread synchronization object to let each instance access mutual exclusive
     * file access.
     */
	private Object lockObject;
	
	/**
     * Download lock synchronization object to let each instance access
     * pause / resume gated file access.
     */
	private Object downloadLockObject;
	
	/**
     * Download state flag to let each instance access pause / resume gated file
     * download logic (-1 canceled, 1 running, 2 paused).
     */
	private int downloadState;
	
	/**
     * Service constructor
     */
    public FileProviderBase() {
    	lockObject = new Object();
    	downloadLockObject = new Object();
    	// Starting at -1 means a download begun without resumeDownload is cancelled right after
    	// its first read; callers must set the running state first.
    	downloadState = -1;
    }
    
	/**
	 * Gets the file name of a url external file
	 * @param url the url external file link
	 * @return the file name of a url external file
	 */
	public String getFileName(String url)
	{
		// Returns null when the url has no '/', and an empty string when it ends with one, e.g.
		// "a/b/" gives "".
		String filename = null;
		
        int lastIndex = url.lastIndexOf('/');
        if (lastIndex != -1)
        {
        	filename = url.substring(lastIndex + 1);
        }
        
        return filename;
	}
	
	/**
	 * Writes string to an external storage file
	 * @param context the context to use for the file writing
	 * @param data the string to be written
	 * @param filePath the file path of the external file
	 * @return true if success
	 */
	public boolean writeToFileExternal(Context context, String data, String filePath) {
		boolean ret = false;
		
		if ((data == null) || (filePath == null))
		{
			return ret;
		}
		
		FileOutputStream fos = null;
		// One lock per instance, so two separate instances can still touch the same file at once.
		synchronized (lockObject)
		{			
			try{				
				File file = null;
				
				File appRootFolder = null;
				// Below API level 8 the cache directory is built by hand from the external storage
				// root; from 8 on the platform supplies it and may return null when external
				// storage is not available.
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO)
					appRootFolder = getExternalCacheDir(context);
				else
					appRootFolder = context.getExternalCacheDir();
				if (appRootFolder == null)
					return ret;
				
				file = new File(appRootFolder, filePath);
				
				// Any existing file is replaced rather than appended to, so the file holds only
				// this call's data.
				if (file.exists())
					file.delete();
				file.createNewFile();
				
				fos = new FileOutputStream(file);
				// getBytes and the String decoding in the fetch methods both use the platform
				// default charset, so data written here reads back the same only on a device with
				// the same default.
				fos.write(data.getBytes());
				fos.flush();
				ret = true;
				
			} catch	(Exception e) {	
			}
			finally{
				if (fos != null){

					try {
						fos.close();
					} catch (Exception e1) {
					}
				}
			}
		}
		
		return ret;
	}
	
	/**
	 * Reads a string from an external storage file
	 * @param context the context to use for the reading file
	 * @param filePath the file path of the external file
	 * @return the string read
	 */
	public String fetchFromFileExternal(Context context, String filePath) {
		String content = null;
		
		FileInputStream fis = null;
		
		synchronized (lockObject)
		{			
			try {						
				File file = null;
				
				File appRootFolder = null;
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO)
					appRootFolder = getExternalCacheDir(context);
				else
					appRootFolder = context.getExternalCacheDir();
				if (appRootFolder == null)
					return content;
				
				file = new File(appRootFolder, filePath);
				
				if (file.exists()) {
					fis = new FileInputStream(file);						
					ByteArrayOutputStream data = new ByteArrayOutputStream();
		 			
					byte[] buff = new byte[1024];
			        
		 			while(true){
		 				int len = fis.read(buff);
		 				if (len == -1){
		 					break;
		 				}
		 				data.write(buff , 0 , len);
		 			}
		 			
		 			// Decoded once as a whole, so a multibyte character split across two reads
		 			// stays whole.
		 			content = new String(data.toByteArray());
				}
			} catch	(Exception e) {
			}
			finally{
				if (fis != null){

					try {
						fis.close();
					} catch (Exception e1) {
					}
				}
			}
		}
        
        return content;
	}
	
	/**
	 * Writes string to an internal storage file
	 * @param context the context to use for the file writing
	 * @param data the string to be written
	 * @param filePath the file path of the internal file
	 * @return true if success
	 */
	public boolean writeToFileInternal(Context context, String data, String filePath) {
		boolean ret = false;
		
		FileOutputStream fos = null;
		synchronized (lockObject)
		{			
			try{				
				// MODE_PRIVATE truncates an existing file, so the write always replaces its
				// content. Unlike the external write, a null data or filePath is not checked
				// first; the resulting exception is logged and false is returned.
				fos = context.openFileOutput(filePath, Context.MODE_PRIVATE);
				fos.write(data.getBytes());
				fos.flush();
				ret = true;
				
			} catch	(Exception e) {
				Log.d("DataAccess.WriteDataToFile", e.toString());		
			}
			finally{
				if (fos != null){

					try {
						fos.close();
					} catch (Exception e1) {
					}
				}
			}
		}
		
		return ret;
	}
	
	/**
	 * Reads a string from an internal storage file
	 * @param context the context to use for the reading file
	 * @param filePath the file path of the internal file
	 * @return the string read
	 */
	public String fetchFromFileInternal(Context context, String filePath) {
		String content = null;
		
		FileInputStream fis = null;
		
		synchronized (lockObject)
		{			
			try {						
				// A missing file throws here and is logged, so null means either no file or a read
				// error.
				fis = context.openFileInput(filePath);						
				ByteArrayOutputStream data = new ByteArrayOutputStream();
	 			
				byte[] buff = new byte[1024];
		        
	 			while(true){
	 				int len = fis.read(buff);
	 				if (len == -1){
	 					break;
	 				}
	 				data.write(buff , 0 , len);
	 			}
	 			
	 			content = new String(data.toByteArray());
			} catch	(Exception e) {
				Log.d("DataAccess.FetchFromFile", e.toString());				
			}
			finally{
				if (fis != null){

					try {
						fis.close();
					} catch (Exception e1) {
					}
				}
			}
		}
        
        return content;
	}
	
	/**
	 * Get the date when a file get edited internally
	 * @param context the context to use for the reading file
	 * @param filePath the file path of the internal file
	 * @return the date when a file get edited internally provided in milliseconds of unix time, or -1
	 */
	long getInternalFileModifiedDate(Context context, String filePath)
	{
		Date lastModDate = null;
		long lastModUnixTime = -1;
		
		try {
			Context appContext = context;
			
			if (appContext != null)
			{
				File dir = appContext.getFilesDir();
				// When the files directory is null it is fetched one more time after a 200 ms
				// pause; -1 is returned if it is still null.
				if (dir == null)
				{
					try {
						Thread.sleep(200);
					} catch (Exception e1) {
					}
					dir = appContext.getFilesDir();
				}
				if (dir == null)
				{
					return lastModUnixTime;
				}
				String pathName = dir.getAbsolutePath();
				
				synchronized (lockObject)
				{			
					File filePointer = new File(pathName, filePath);
					if(filePointer.exists()){
						lastModDate = new Date(filePointer.lastModified());
					}
				}
				
				// -1 is also returned for a missing file, since lastModDate then stays null.
				if (lastModDate != null)
					lastModUnixTime = lastModDate.getTime();
			}
		} catch	(Exception e) {			
		}
		
		return lastModUnixTime;
	}
	
	/**
	 * This method is used to pause the external file download
	 */
	public void pauseDownload()
	{
		synchronized (downloadLockObject)
		{
			this.downloadState = 2;
		}
	}
	
	/**
	 * This method is used to cancel the external file download
	 */
	public void cancelDownload()
	{
		synchronized (downloadLockObject)
		{
			this.downloadState = -1;
		}
	}
	
	/**
	 * This method is used to resume the external file download
	 */
	public void resumeDownload()
	{
		synchronized (downloadLockObject)
		{
			this.downloadState = 1;
		}
	}
	
	/**
	 * This method is used to get the downloading state of the file
	 * @return a downloading state flag
	 */
	private int getDownloadState()
	{
		synchronized (downloadLockObject)
		{
			return this.downloadState;
		}
	}
	
	/**
	 * Downloads a file from an input stream, writes it to an external storage and
	 * reports back the result.
	 * @param context the context to use for the reading file
	 * @param fileName the name of the file to write in the external cache directory
	 * @param inputStream an input stream to read the downloading data from
	 * @param totalDownloadSize the total target download size 
	 * @param progressInterface an interface parameter which will have callback methods to receive file processing results
	 * @return the path of the written file, or null on failure
	 */
	public String downloadToFileExternal(final Context context, String fileName, final InputStream inputStream,
			final int totalDownloadSize, final FileProviderBase.IFileProgress progressInterface)
	{
		String filePath = null;
		
		FileOutputStream fos = null;
		
    	try {
    		File file = null;
    		
    		File appRootFolder = null;
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO)
				appRootFolder = getExternalCacheDir(context);
			else
				appRootFolder = context.getExternalCacheDir();
			
			if (appRootFolder == null)
				return null;
    		
    		file = new File(appRootFolder, fileName);
    		
    		if (file.exists())
    			file.delete();
    		file.createNewFile();
    		
    		// This method does not take lockObject, so it can run concurrently with the other file
    		// methods on this instance.
    		fos = new FileOutputStream(file);
    		
    		int downloadedLength = 0;
    		int bufferLength = 0;
    		
    		byte[] data = new byte[1024];
    		
    		// The pause loop runs after a chunk has been read but before it is written, so a pause
    		// holds that chunk in the buffer and a cancel discards it; the state is re-read
    		// through getDownloadState on every pass so another thread's change is seen.
    		while ((bufferLength = inputStream.read(data)) > 0) { 
    			 
    			do
    			{
    				if (this.getDownloadState() == 2)
    				{
    					// Pause State
    					
    		            try {
							Thread.sleep(500);
						} catch (Exception e) {
						}
    				}
    				else
    				{
    					// Check if the operation needs to be terminated
    					if (this.getDownloadState() == -1)
    					{
    						// Cancelling ends up in the catch below, so a cancelled download
    						// returns null like any other failure, but the partial file stays on
    						// disk.
    						throw new Exception();
    					}
    					
    					break;
    				}
    			}while(true);
    			
    			fos.write(data, 0, bufferLength);
	            downloadedLength += bufferLength;
	            // Integer percent of the target size, e.g. 3072 of 10240 bytes gives 30. A
	            // totalDownloadSize of 0 throws ArithmeticException, which fails the download.
	            int percentDone = (int) ((long) downloadedLength * 100 / totalDownloadSize);
				if (progressInterface != null)
				{
					progressInterface.onFileWriteProgress(percentDone);
				}
    		}  
    		fos.flush();
    		
    		// if everything is going OK so far, return the written file path
	    	filePath = file.getPath();
    		
		} catch (Exception e) {
		}	
		finally{
			if (fos != null){
				try {
					fos.close();
				} catch (Exception e1) {
				}
			}
			// The caller's stream is always closed here, even when the download fails or is
			// cancelled.
			if (inputStream != null){
				try {
					inputStream.close();
				} catch (Exception e1) {
				}
			}
		}

		return filePath;
	}
	
	/**
	 * A callback interface for each writing process using this service, hence resulting asynchronous
	 * result calls according to the specified method requests.
	 *
	 */
	public interface IFileProgress {
		/**
	     * A callback parameter to provide essential data of the process
	     * @param percentDone the current writing percent of the writing/downloading process
	     */
		void onFileWriteProgress(int percentDone);
	}
	
	/**
	 * This method is used to get the external cache directory
	 * @param context a context to use for identifying the needed directory
	 * @return the path of the external cache directory created based on the application info
	 */
	private File getExternalCacheDir(Context context) {
		File extCacheDir = new File(Environment.getExternalStorageDirectory(),
				"/Android/data/"
						+ context.getApplicationInfo().packageName
						+ "/cache/");

		// The result of mkdirs is ignored, so the directory may not exist even though a non-null
		// File is returned.
		extCacheDir.mkdirs();
		return extCacheDir;
	}
}
