/*
 * Static helpers for listing device videos and formatting their details. getSDCardVideoFiles
 * queries the media store and fills each VideoModel using getFileSize and getFileModifiedTime. The
 * remaining methods format durations and split file paths.
 */
package com.obvotix.ble.mydo;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;
import android.widget.Toast;

import java.io.File;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class Utils {
	
	/**
	 * File.lastModified gives 0 for a missing file, so the result then shows the 1970 epoch in the
	 * device's time zone; the pattern uses Chinese year, month and day markers.
	 */
	public static String getFileModifiedTime(String path) {
		File file = new File(path);  
		long l = file.lastModified();   
		Date d = new Date(l);           
		SimpleDateFormat sj = new SimpleDateFormat("yyyy年M月d日 HH:mm:ss");
		return sj.format(d);
	}
	
    public static List<VideoModel> getSDCardVideoFiles(Context context) {
    	List<VideoModel> files = new ArrayList<VideoModel>();

        ContentResolver resolver = context.getContentResolver();

        String[] columns = {MediaStore.Video.Media.DATA, MediaStore.Video.Media.TITLE};

        // Rows come sorted by title. Each name gets ".mp4" appended whatever the real format is.
        // Size and time are computed before the existence check, so rows whose file is gone are
        // read and then dropped.
        Cursor cursor = resolver.query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, columns, null, null, MediaStore.Video.Media.TITLE);

        cursor.moveToFirst();

        int count = cursor.getCount();

        for (int i = 0; i < count; i++) {

            String path = cursor.getString(cursor.getColumnIndex(MediaStore.Video.Media.DATA));
            String name = cursor.getString(cursor.getColumnIndex(MediaStore.Video.Media.TITLE));
            
            VideoModel model = new VideoModel();
            model.setPath(path);
            model.setName(name+".mp4");
            model.setSize(Utils.getFileSize(path));
            model.setTime(Utils.getFileModifiedTime(path));
            
            if(new File(path).exists()){

             files.add(model);


            }

            cursor.moveToNext();
        }
        cursor.close();
        return files;

    }
    
    public static String getFileSize(String path) {
    	DecimalFormat df = new DecimalFormat("#.00");
    	
        File f = new File(path);
        long size = f.length();//文件大小字节数
        
        // Checked first because the "#.00" pattern would print 0 as ".00".
        if (size == 0) {
            return "0B";
        }

        // The thresholds are powers of 1024: 1536 bytes gives 1.5, printed as "1.50K".
        if ((size < 1024)) {
            return df.format((double) size) + "B";
        } else if (size < 1048576) {
            return df.format((double) size / 1024) + "K";
        } else if (size < 1073741824) {
            return df.format((double) size / 1048576) + "M";
        } else {
            return df.format((double) size / 1073741824) + "G";
        }

    }   
	 
    /**
     * Only builds the toast; the caller must call show().
     */
    public static Toast getPublicToast(String str,Context context){
        Toast toast = Toast.makeText(context, str, Toast.LENGTH_SHORT);
        return toast;
    }    
    
    /**
     * Takes seconds and returns zero-padded minutes and seconds, so 125 gives "02:05". At 100
     * minutes or more the tens digit exceeds 9, so 6000 gives "100:00".
     */
    public static StringBuilder getVideoLength(int length){
    	StringBuilder sb=new StringBuilder();
		
		int temp=length/60;
		int t_a=temp/10;
		int t_b=temp%10;
		temp=length%60;
		int t_c=temp/10;
		int t_d=temp%10;
		
		sb.append(t_a);
		sb.append(t_b);
		sb.append(':');
		sb.append(t_c);
		sb.append(t_d);
		
		return sb;
    }
    
    /**
     * Returns the part after the last '/', so "a/b.mp4" gives "b.mp4", or null when the path has
     * no slash.
     */
    public static String getFileName(String pathandname){  
    	   
        int start=pathandname.lastIndexOf("/");  
        int end=pathandname.length();   
        if(start!=-1 && end!=-1){        
            return pathandname.substring(start+1, end);    
        }else{  
            return null;  
        }  
           
    } 
    
    
    /**
     * Drops everything from the last dot, so "clip.v2.mp4" gives "clip.v2"; input with no dot,
     * null or empty input comes back unchanged.
     */
    public static String getFileNameNoEx(String filename) {
        if ((filename != null) && (filename.length() > 0)) {
            int dot = filename.lastIndexOf('.');
            if ((dot >-1) && (dot < (filename.length()))) {
                return filename.substring(0, dot);
            }
        }
        return filename;
    }
    
}
