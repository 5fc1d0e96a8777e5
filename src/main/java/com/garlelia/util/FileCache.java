/*
 * Manages a cache directory at Android/data/com.garlelia/ plus a subpath, on the storage location
 * ExternalStorage reports as sdCard. getFile resolves names inside that directory and creates
 * empty files on demand. writeJsonData and readJsonData move text in and out, and the other
 * methods delete single files or the directory's contents. Methods are synchronized on the
 * instance, so separate instances for the same path do not lock each other.
 */
package com.garlelia.util;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

public class FileCache {
	private File sdcard;
	
	public FileCache(Context context,String path) {
		synchronized (this) {
			Map<String,File> sdcardMap = ExternalStorage.getAllStorageLocations();
			// When the map has no sdCard entry, f is null, and new File(null, child) gives a path
			// relative to the working directory.
			File f = sdcardMap.get("sdCard");
			File dir = new File(f,"Android/data/com.garlelia/");
			sdcard = new File(dir,path);
			// mkdirs also creates any missing parent directories, so the subpath appears on first
			// use.
			if (!sdcard.exists()) {
				sdcard.mkdirs();
			}
		}
	}
	
	public File getFileCache(){
		return sdcard;
	}
	
	public synchronized File getFile(String url) {
		if(url == null){
			return null;
		}
		
		File f = null;
		
		// getFile returns null when url is null or the cache path is not a directory.
		if (sdcard.isDirectory()) {
			f = new File(sdcard, url);
			if (!f.exists()) {
				try {
					boolean r = f.createNewFile();
					if (r) {
						LogTag.debug("Create New File: " + f);
					}
				} catch (IOException e) {
					LogTag.error(e.toString());
				}
			}
		}
		return f;
	}
	
	public synchronized void deleteCache(String url) {
		if(url == null){
			return;
		}
		
		File f = null;
		if (sdcard.isDirectory()) {
			f = new File(sdcard, url);
			if( f.exists()){
				f.delete();
			}
		}
	}

		
	
	public synchronized void clear() {
		// Deletes only direct entries; a subdirectory that still holds files stays, because
		// File.delete fails on non-empty directories.
		File[] files= sdcard.listFiles();
		if(files==null){
			return;
		}
        for(File f:files){
        	f.delete();
        }  
	
	}
	
	public synchronized void deleteFile(String path) {
		if(path==null){
			return;
		}
        // Unlike deleteCache, path is used as given, not resolved inside the cache directory;
        // after that, the cache directory is removed if it is empty.
        File f=new File(path);
        if(f.exists()){
        	f.delete();
        }
        if(sdcard.isDirectory()){
    		File[] files= sdcard.listFiles();
            if(files.length==0){
            	sdcard.delete();
            }
        }  
	}

	public String getDate() {
		return new SimpleDateFormat("yyyyMMdd").format(new Date());
	}

	public synchronized void writeJsonData(String jsonData,String path,boolean mode) {
		// mode true appends to the file and false overwrites it; getFile creates the file first if
		// it is missing.
		try (FileWriter jsonFileWriter = new FileWriter(this.getFile(path), mode)) {
			jsonFileWriter.write(jsonData);
			jsonFileWriter.flush();
			jsonFileWriter.close();
		} catch (IOException e) {
			LogTag.error(e.toString());
		}
	}

	/**
	 * url is a plain file path, not a name inside the cache. Bytes are decoded with the platform
	 * default charset, UTF-8 on Android, and null is returned when the file is missing or reading
	 * fails.
	 */
	public synchronized String readJsonData(String url) {
		File f = null;
		try {
			f=new File(url);
						 
			try (FileInputStream is = new FileInputStream(f)) {
            int size = is.available();
            					
            byte[] buffer = new byte[size];
            is.read(buffer);
            is.close();
            String text = new String(buffer);
            
           
            return text;
			}
		} catch (FileNotFoundException e) {
			LogTag.error(e.toString());
		} catch (IOException e) {
			LogTag.error(e.toString());
		}
		return null;
	}
}
