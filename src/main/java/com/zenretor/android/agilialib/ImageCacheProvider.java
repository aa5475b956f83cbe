/*
 * Keeps decoded bitmaps in a memory LruCache measured in bytes, backed by image files under the
 * external cache directory, with one subfolder per CacheTime name. getCachedImage and
 * writeCachedImage check memory first. On a miss they read or write the file, decode it through
 * decodeBitmap (which downsamples to a container Size when one is given), and store the result in
 * memory under the file-name key. cleanUpCache deletes files that are older than the period of
 * their folder. Other helpers decode resources into the same memory cache, re-encode images as
 * JPEG into a shared TMP/tmp.jpg, and resolve media content URIs to paths. Memory access is
 * synchronized on the cache object; file writes are synchronized on this instance.
 */
package com.zenretor.android.agilialib;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.support.v4.util.LruCache;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;

/**
 * Keys are the file name, "_" and the caller's int key, so "a.jpg" with key 12 ("a.jpg_12") and
 * "a.jpg1" with key 2 ("a.jpg1_2") keep separate entries.
 */
@SuppressLint("NewApi")
public class ImageCacheProvider {

	/**
	 * Periods in milliseconds checked by isOutdated. The int products fit: 14 days is
	 * 1,209,600,000, below Integer.MAX_VALUE.
	 */
	public static long      	TWODAYSINMS=60 * 60 * 1000 * 24 * 2;
	public static long      	DAYINMS=60 * 60 * 1000 * 24;
	public static long      	WEEKINMS=60 * 60 * 1000 * 24 * 7;
	public static long      	TWOWEEKSINMS=60 * 60 * 1000 * 24 * 14;
	/**
	 * A month is 28 days here, and the 60L makes the product long, because 2,419,200,000 would
	 * overflow an int.
	 */
	public static long      	MONTHINMS=60L * 60 * 1000 * 24 * 28;
	
	/**
	 * Each constant's name is also the name of its subfolder on disk, and isOutdated maps it to
	 * one of the periods above.
	 */
	public enum					CacheTime {DAY,	TWODAYS, WEEK, TWOWEEKS, MONTH};

    private LruCache<String, Bitmap>   mMemoryCache=null;
    
    public 						ImageCacheProvider(Context context){
    	
    	// Default of 16 MB, kept if looking up the ActivityManager throws.
    	int memoryClass=16;
    	try {
	    	ActivityManager activityManager = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
	    	memoryClass=activityManager.getMemoryClass();
    	} catch (Exception e) {}
    	
    	
    	
    	// One eighth of the app's memory class, in bytes; a memory class of 64 gives
    	// 1024*1024*64/8 = 8,388,608.
    	final int cacheSize = 1024 * 1024 * memoryClass / 8;
        
        mMemoryCache=new LruCache<String, Bitmap>(cacheSize){
            
            @SuppressLint("NewApi")
			@Override
            protected int sizeOf (String sKey, Bitmap b) {
            	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1){
            		return b.getByteCount(); 
            	}

        		return b.getRowBytes()*b.getHeight();
        		            	
            }
            
        	};
    }
	
	
    /**
     * Returns the memory entry if there is one; otherwise decodes the file named sFileName in the
     * cType folder and caches it. Returns null if neither exists. The file is found by name alone,
     * so entries with different keys share one file but may hold bitmaps decoded at different
     * sizes.
     */
    public Bitmap 				getCachedImage (Context ctx, String sFileName, CacheTime cType, Size containerSize, int key){
    	Bitmap 					b=null;
    	
    	String             		sKey=sFileName+"_"+String.valueOf(key);
    	b=getMemBitmap (sKey);
    	if (b!=null)
			return b;
		
		b=getFileImage(ctx, sFileName, containerSize, cType, sKey);
		if (b!=null)
			putMemBitmap (sKey, b);
		
    	return b;
    }
    
    
    public void 				putMemCacheImage (Bitmap b, String fileName, int key){
    	String             		sKey=fileName+"_"+String.valueOf(key);
    	putMemBitmap(sKey, b);
    }
    
    
    /**
     * Looks only in memory and never reads a file.
     */
    public Bitmap 				getMemCachedImage (String sFileName, Size containerSize, int key){
    	String             		sKey=sFileName+"_"+String.valueOf(key);
    	return getMemBitmap (sKey);
    }
    
    
    /**
     * Drops only the memory entry; any file on disk stays until cleanUpCache or another write
     * removes it.
     */
    public void 				removeCachedImage (String sFileName, int key){
    	String             		sKey=sFileName+"_"+String.valueOf(key);
    	removeMemBitmap(sKey);
    }
    
    /**
     * Resource bitmaps are keyed only by resId; file-name keys always hold a "_", so the two never
     * meet.
     */
    public Bitmap 				getMemCachedImage (Resources res, int resId){
    	String 					sKey=String.valueOf(resId);
    	Bitmap 					b=getMemBitmap (sKey);
		if (b==null) {
			b=BitmapFactory.decodeResource(res, resId);
			if (b!=null)
				putMemBitmap (sKey, b);
		}
		return b;
    }
    
    /**
     * Memory lookup only; unlike the overload taking Resources, a miss returns null instead of
     * decoding.
     */
    public Bitmap 				getMemCachedImage (int resId){
    	String 					sKey=String.valueOf(resId);
    	Bitmap 					b=getMemBitmap (sKey);
		return b;
    }
    
    /**
     * Decodes and stores every time, replacing any entry already held under this resId.
     */
    public void 				putMemCachedImage (Resources res, int resId){
    	String 					sKey=String.valueOf(resId);
    	Bitmap b=BitmapFactory.decodeResource(res, resId);
		if (b!=null)
			putMemBitmap (sKey, b);
    }
    
    
    /**
     * A memory hit returns at once and leaves iStream unread; otherwise the stream is written to
     * the cType folder and the decoded result is cached.
     */
    public Bitmap 				writeCachedImage (Context ctx, InputStream iStream, String sFileName, CacheTime cType,
    											  Size containerSize, int key){
    	Bitmap 					b=null;
    	
    	String             		sKey=sFileName+"_"+String.valueOf(key);
    	b=getMemBitmap (sKey);
    	
    	if (b!=null)
    		return b;

    	b=writeFileImage(ctx, iStream, sFileName, containerSize, cType);
		if (b!=null)
			putMemBitmap (sKey, b);
		
		return b;
    }
    
    
    public Bitmap 				getImageFromStream (InputStream iStream){
    	Bitmap b=null;
    	b=BitmapFactory.decodeStream(iStream);
    	return b;
    }
    
    /**
     * Decodes the stream, re-encodes it as JPEG at quality 100 into TMP/tmp.jpg under the internal
     * cache directory, and returns that path, or null on any failure. downScaleImage writes the
     * same file, so a returned path holds this image only until the next call to either method.
     */
    public String 				getFBProfilePicPath (Context ctx, InputStream iStream){
    	String sFileFullName=null;
    	try {
        	Bitmap b=null;
        	b=BitmapFactory.decodeStream(iStream);
            
        	ByteArrayOutputStream   bstream=new ByteArrayOutputStream();
        	if (b.compress(Bitmap.CompressFormat.JPEG, 100, bstream)){
        	
        		File cacheDir=ctx.getCacheDir();
	    		if (cacheDir!=null){
	        		File thisCacheDir=new File(cacheDir.getPath(), "TMP");
	        		if (!thisCacheDir.isDirectory())
	        			thisCacheDir.mkdir();
	        		File imgFile=new File(thisCacheDir.getPath(), "tmp.jpg");
	        		
	        		// Serializes the delete-and-write of the shared tmp.jpg against other writers
	        		// on this instance.
	        		synchronized (this) {
	        			
	        			if (imgFile.exists())
	        				imgFile.delete();
	        			
	        			try{
	        				imgFile.createNewFile();       
	        				FileOutputStream    fo=new FileOutputStream (imgFile);
	        				try {
	        					fo.write(bstream.toByteArray());
	        				} finally {
	        					fo.close();
	        				}
	        				
	        	    		// Set only after the write and close succeed, so a failed write still
	        	    		// returns null.
	        	    		sFileFullName=thisCacheDir.getPath()+File.separator+"tmp.jpg";
	        			}
	        			catch (Exception e){}
	        		}
	    		}
        	}
        		
        	// The bytes are already copied into bstream, so the bitmap can be released.
        	try {
        		b.recycle();
        	} catch (Exception e){}
        	
    	} catch (Exception e) {}
    	
    	return sFileFullName;
    }
    
    /**
     * Returns a path to a smaller, upright JPEG in TMP/tmp.jpg when the image exceeds the
     * requested size and the sample size rounds above 1; otherwise it returns imagePath unchanged.
     * For example, a 4000x3000 file at orientation 90 with reqHeight 800 and reqWidth 600 compares
     * 3000x4000 against 800x600. The ratios are 3.75 and 6.67, which round to a sample size of 7.
     */
    public String				downScaleImage (Context ctx, String imagePath, int imageOrientation, int reqHeight, int reqWidth){
    	String						retFileName=imagePath;
		BitmapFactory.Options       options=new BitmapFactory.Options();
        // A bounds-only decode fills outWidth and outHeight without allocating pixels.
        options.inJustDecodeBounds=true;
        BitmapFactory.decodeFile(imagePath, options);

        int								actualWidth=options.outWidth;
        int								actualHeight=options.outHeight;
        int								desiredWidth=reqWidth;
        int								desiredHeight=reqHeight;
        
        // For a quarter-turn, both the stored size and the requested size are swapped before they
        // are compared.
        if ((imageOrientation==90)||(imageOrientation==270)){
        	actualWidth=options.outHeight;
        	actualHeight=options.outWidth;
        	desiredWidth=reqHeight;
            desiredHeight=reqWidth;
        }
        
        if ((actualHeight>desiredHeight)||(actualWidth>desiredWidth)){
	        int 						imageInSampleSize;
	        
	        imageInSampleSize=calculateInSampleSize(actualWidth, actualHeight, desiredWidth, desiredHeight);
	        if (imageInSampleSize==1)
	        	BitmapFactory.decodeFile(imagePath);
	        else {
	        	Bitmap b=null;
	        	
	        	options.inJustDecodeBounds=false;
	    		options.inSampleSize=imageInSampleSize;

				b=BitmapFactory.decodeFile (imagePath, options);
	        	// Rotation runs after subsampling, so the matrix works on the smaller bitmap; the
	        	// pre-rotation copy is then recycled.
	        	if (imageOrientation>0){
	        		Matrix              m=new Matrix();
	        		Bitmap              btmp=b;
	        		m.postRotate(imageOrientation);
	        		b=Bitmap.createBitmap(b, 0, 0, b.getWidth(), b.getHeight(), m, true);
	        		try {
	        			btmp.recycle();
	        		} catch (Exception e){}
	        	}
	        	
	        	ByteArrayOutputStream   bstream=new ByteArrayOutputStream();
	        	// If JPEG encoding fails, the original path is returned and no file is written.
	        	if (!b.compress(Bitmap.CompressFormat.JPEG, 70, bstream)){
	        		try {
	        			b.recycle();
	        		} catch (Exception e){}
	        		return retFileName;
	        	}
	        	
	        	// Written to the internal cache directory, not the external one that the CacheTime
	        	// folders use.
	        	File cacheDir=ctx.getCacheDir();
        		if (cacheDir!=null){
	        		File thisCacheDir=new File(cacheDir.getPath(), "TMP");
	        		if (!thisCacheDir.isDirectory())
	        			thisCacheDir.mkdirs();
	        		File imgFile=new File(thisCacheDir.getPath(), "tmp.jpg");
	        		
	        		synchronized (this) {
	        			
	        			if (imgFile.exists())
	        				imgFile.delete();
	        			
	        			try{
	        				imgFile.createNewFile();       
	        				FileOutputStream    fo=new FileOutputStream (imgFile);
	        				try {
	        					fo.write(bstream.toByteArray());
	        				} finally {
	        					fo.close();
	        				}
	        				retFileName=thisCacheDir.getPath()+File.separator+"tmp.jpg";
	        			}
	        			catch (Exception e){}
	        		}
        		}

	        	try {
	        		b.recycle();
	        	} catch (Exception e){}
        	}
        }
		return retFileName;
    }
    

    /**
     * Clears memory only; cached files stay on disk.
     */
    public void 				removeAllFromCache(){
        synchronized (mMemoryCache) {
            mMemoryCache.evictAll();
        }
    }
    
    
    /**
     * Clean up the external storage cache memory. To invoke on a new thread
     */
    public void cleanUpCache (Context ctx){
    	// Only the external CacheTime folders are scanned; writeFileImage removes its
    	// internal-cache folder itself.
    	File cacheDir=ctx.getExternalCacheDir();
    	if (cacheDir==null)
    		return;
    	
    	File thisCacheDir=null;
    	long cTime=new Date().getTime();
        for (int i=0;i<CacheTime.values().length;i++){
        	// Each folder has its own try, so an error in one folder still lets the rest be
        	// cleaned.
        	try {
	        	thisCacheDir=new File(cacheDir.getPath(), CacheTime.values()[i].name());
	        	if ((thisCacheDir.isDirectory())){
	        		File [] f=thisCacheDir.listFiles();
	        		if (f!=null){
		        		for (int j=0;j<f.length;j++){
		        			// File.lastModified returns 0 when the time cannot be read, which
		        			// makes that file count as outdated and be deleted.
		        			if (isOutdated(cTime, f[j].lastModified(), CacheTime.values()[i]))
		        				f[j].delete();
		        		}
	        		}
	        	}
        	} catch (Exception e){}
	        	
        }
    }
    
    /**
     * Reads the DATA column of the first row for the URI; exceptions, including a null cursor,
     * reach the caller, and the cursor is always closed.
     */
    public String getRealPathFromURI(Context ctx, Uri contentUri) {
        Cursor cursor = null;
        
        try { 
            String[] proj = { MediaStore.Images.Media.DATA };
            cursor = ctx.getContentResolver().query(contentUri,  proj, null, null, null);
            int column_index = cursor .getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            cursor.moveToFirst();
            return cursor.getString(column_index);
        } finally {
              if (cursor != null) {
                    cursor.close();
              }
        }
    }

    
    
    
    /**
     * Returns null for a null or empty name, when there is no external cache directory, or when
     * the file does not exist; the cType folder is created if missing.
     */
    private Bitmap 				getFileImage (Context ctx, String sFileName, Size containerSize, CacheTime cType, String sKey){
    	Bitmap 					b=null;
    	    	
    	
    	if ((sFileName==null)||(sFileName.length()==0))
    		return b;
    	
    	File 					cacheDir=ctx.getExternalCacheDir();
    	if (cacheDir==null)
    		return b;
    	
    	try {
    		File 	thisCacheDir=new File(cacheDir.getPath(), cType.name());
    		if (!thisCacheDir.isDirectory())
    			thisCacheDir.mkdir();
    		File 	imgFile=new File(thisCacheDir.getPath(), sFileName);
    		
    		if (imgFile!=null){
    			if (imgFile.exists()){
    				synchronized (this) {
    					b=decodeBitmap (imgFile, containerSize);
    	        		// The placeholder is cached under sKey, so later calls hit memory instead
    	        		// of decoding again; it is also returned to the caller.
    	        		if (b==null){
    	        			// Unreadable file: cache a placeholder and remove the file
    	        			Bitmap.Config conf = Bitmap.Config.ARGB_8888;
    	        			b=Bitmap.createBitmap(20, 20,conf);
    	        			putMemBitmap (sKey, b);
    	        			imgFile.delete();
    	        		}
    				}
    			}
    		}
    	} catch (Exception e){}
    	
    	return b;
    }
    
    
    /**
     * Copies the stream into the cType folder and decodes the file. If no external cache directory
     * exists, it uses the internal one and deletes the folder after decoding, so the image then
     * lives only in memory. Returns null on any exception.
     */
    private Bitmap				writeFileImage (Context ctx, InputStream iStream, String sFileName,
    											Size containerSize, CacheTime cType){
    	Bitmap 					b=null;
        File 					cacheDir=null;
        boolean 				isFileTemp=false;
        OutputStream 			fileStream=null;
        
    	try{
    		cacheDir=ctx.getExternalCacheDir();
    		if (cacheDir==null){
    			cacheDir=ctx.getCacheDir();
    			isFileTemp=true;
    		}
    		File 				thisCacheDir=new File(cacheDir.getPath(), cType.name());
    		// A plain file that sits on the folder's path is deleted, then recreated as a
    		// directory.
    		if ((!thisCacheDir.isDirectory())||(thisCacheDir.isFile())){
    			thisCacheDir.delete();
    			thisCacheDir.mkdir();
    		}
    		File 				imgFile=new File(thisCacheDir.getPath(), sFileName);
    		
    		synchronized (this) {
    			if (imgFile.exists())
    				imgFile.delete();
        		
    			fileStream=new FileOutputStream (imgFile);
    			byte []           imgData=new byte [512];
    			int 			  rLen;
    			
    			// Copies in 512-byte chunks and stops when read returns -1 at end of stream, or 0.
    			while (true){
    				rLen=iStream.read(imgData);
    				if (rLen<=0)
    					break;
    				fileStream.write(imgData, 0, rLen);
    			} 
    			imgFile.createNewFile();
    			
				b=decodeBitmap (imgFile, containerSize);
    			
    			if (isFileTemp)
    				deleteDirectory(thisCacheDir);
        	}
    		
		} catch (Exception e){
    	} finally {
    		
    		try {
    			if (fileStream!=null)
    				fileStream.close();
			} catch (Exception e2) {

			}

    	}
    	
    	return b;
    }
    
    /**
     * Deletes direct children and then the folder; File.delete fails on non-empty directories, so
     * a nested subfolder would leave the folder in place.
     */
    private void deleteDirectory (File f){
    	if (f.isDirectory()){
    		File []				files=f.listFiles();
    		if (files!=null){
    			for (int i=0; i<files.length; i++){
    				try {
    					files[i].delete();
    				} catch (Exception e){}
    			}
    		}
    		try {
    			f.delete();
    		} catch (Exception e){}
    	}
    }
    
    
    


	/**
	 * LruCache.get also marks the entry as most recently used, which protects it from the next
	 * eviction.
	 */
	private Bitmap 				getMemBitmap (String sKey){
		Bitmap 					b;
		
		synchronized (mMemoryCache) {
			b=mMemoryCache.get(sKey);
		}

		return b;
	}
	
    
    /**
     * A put can evict least-recently-used entries until the total of sizeOf fits cacheSize.
     * LruCache rejects a null value, so most callers check b before calling this.
     */
    private void 				putMemBitmap (String sKey, Bitmap b){
       synchronized (mMemoryCache) {
            mMemoryCache.put(sKey, b);
       }
    }
    
    
    private void 				removeMemBitmap (String sKey){
       synchronized (mMemoryCache) {
            mMemoryCache.remove(sKey);
       }
    }
    
    
    /**
     * With no container, the whole image is decoded. Otherwise a second stream reads the bounds,
     * because a bounds-only decode consumes its stream, and the first stream is still at the start
     * for the real decode. Returns null on any exception.
     */
    private Bitmap 				decodeBitmap (File imgFile, Size containerSize){
    	Bitmap 					b=null;
    	InputStream 			iStream=null, iStream2=null;
    	
    	try {
	    	iStream=new FileInputStream(imgFile);
	    	if (containerSize==null){
	    		b=BitmapFactory.decodeStream(iStream);
	    	} else {
    			// Try to reduce the space
    			BitmapFactory.Options          	options=new BitmapFactory.Options();
    			int                     		imageInSampleSize=0;
		    	iStream2=new FileInputStream(imgFile);
    			options.inJustDecodeBounds=true;
    			BitmapFactory.decodeStream(iStream2, null, options);
    			// Only an image larger than the container in some dimension is sampled. For
    			// example, 2000x1500 in a 500x500 container gives ratios of 3 and 4, so the sample
    			// size is 4. BitmapFactory rounds inSampleSize down to a power of two, so a ratio
    			// of 3 would use 2.
    			if ((containerSize.getHeight()<options.outHeight)||(containerSize.getWidth()<options.outWidth)){
    				imageInSampleSize=calculateInSampleSize(options.outWidth, options.outHeight, 
                            									containerSize.getWidth(), containerSize.getHeight());
    				if (imageInSampleSize==1)
    		    		b=BitmapFactory.decodeStream(iStream);
    				else {
    		    		options.inJustDecodeBounds = false;
    					options.inSampleSize=imageInSampleSize;
    		    		b=BitmapFactory.decodeStream(iStream, null, options);
    				}
    			}
    			else
    				b=BitmapFactory.decodeStream(iStream);
    		}
    	} catch (Exception e) {
    		if (iStream2!=null){
    			try {
    				iStream2.close();
    			} catch (Exception e1){}
    		}
    		if (iStream!=null){
    			try {
    				iStream.close();
    			} catch (Exception e1){}
    		}
    		
    	} finally {
    		if (iStream2!=null){
    			try {
    				iStream2.close();
    			} catch (Exception e1){}
    		}
    		if (iStream!=null){
    			try {
    				iStream.close();
    			} catch (Exception e1){}
    		}
    		
    	}
    	return b;
    }
    
    /**
     * A ratio is taken only for a dimension above its target, and the larger ratio is rounded to
     * the nearest integer. Thus 1100 against 1000 gives 1.1, which rounds to 1, and callers then
     * decode at full size.
     */
    private int calculateInSampleSize(int actualWidth, int actualHeight, int desiredWidth, int desiredHeight){
    	float 					heightRatio=(float)1;
    	float 					widthRatio=(float)1;

    	if (actualHeight>desiredHeight)
    		heightRatio=(float)actualHeight/(float)desiredHeight;
    	if (actualWidth>desiredWidth)
    		widthRatio=(float)actualWidth/(float)desiredWidth;
    	return Math.round(Math.max(heightRatio,widthRatio));
    }
    
    /**
     * True when lastModified plus the type's period is strictly before cTime; a WEEK file modified
     * 8 days ago is outdated, one modified exactly 7 days ago is not.
     */
    private boolean 				isOutdated (long cTime, long lastModified, CacheTime cType){
    	boolean 					ret=false;
    	
    	if (cType==CacheTime.TWODAYS){
    		if (TWODAYSINMS+lastModified<cTime)
    			ret=true;
        } else if (cType==CacheTime.DAY){
    		if (DAYINMS+lastModified<cTime)
    			ret=true;
        }else if (cType==CacheTime.WEEK){
    		if (WEEKINMS+lastModified<cTime)
    			ret=true;
        }else if (cType==CacheTime.TWOWEEKS){
    		if (TWOWEEKSINMS+lastModified<cTime)
    			ret=true;
        }else if (cType==CacheTime.MONTH){
    		if (MONTHINMS+lastModified<cTime)
    			ret=true;
        }
    	return ret;
    }
    
    
	
}
