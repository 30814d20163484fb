/*
 * Static helpers for an Android app's packaged assets: flattening an asset directory tree into a
 * list of leaf paths, testing whether an asset can be opened, and copying one asset to a file on
 * disk. GetAllFilesInApk wraps the recursive ListAsset, and UnzipAssets calls AssetExist before it
 * streams the asset out in IOBufferSize chunks. The public static fields LOG_TAG and IOBufferSize
 * are shared by every call, so changing them affects all later calls.
 */
package com.lorlabex.io;

import android.app.Activity;
import android.content.res.AssetManager;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

public class IOUtils {

    public static String LOG_TAG = "AndroidIOUtils";

    /**
     * Chunk size in bytes for the copy loop in UnzipAssets, read again on each call.
     */
    public static int IOBufferSize = 1024;

    /**
     * Depth-first walk: an entry whose listing has children is recursed into with "/" and the
     * child name appended, and an entry with no children is added to out as is. For example,
     * "data" holding "a.txt" and "sub/b.png" yields "data/a.txt" and then "data/sub/b.png".
     */
    public static void ListAsset(AssetManager assetManager, String assetPath, ArrayList<String> out) {

        Log.d(LOG_TAG, "ListAsset begin " + assetPath);

        String[] array = null;
        try {
            array = assetManager.list(assetPath);
        } catch (Exception x) {
            Log.e(LOG_TAG, x.getMessage());
            // On a listing failure nothing is added for this branch, but entries already added to
            // out are kept.
            return;
        }

        if(array.length > 0){
            for (int i = 0; i < array.length; i++){
                ListAsset(assetManager, assetPath + "/" + array[i], out);
            }
        } else {
            out.add(assetPath);
        }

        Log.d(LOG_TAG, "ListAsset end");
    }
    

    public static boolean AssetExist(Activity main, String assetPath) {

        Log.d(LOG_TAG, "AssetExist start " + assetPath);

        boolean isExist = false;
        AssetManager assetmanager = main.getAssets();

        // The asset is opened only to test it, and the finally block closes it so no stream is
        // left open.
        InputStream is = null;
        try {
            is = assetmanager.open(assetPath);
            if (is != null) {
                isExist = true;
                Log.d(LOG_TAG, "return true");
            } else {
                Log.d(LOG_TAG, "return false");
            }
        } catch (IOException e) {
            Log.d(LOG_TAG, "return false");
            isExist = false;
        } finally {
            try {
                if(is != null) {
                    is.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return isExist;
    }

    /**
     * Assets.
     * FilePathInApk 目录则为递归列出
     * return 所有文件路径列表
    * */
    public static ArrayList<String> GetAllFilesInApk(Activity main, String FilePathInApk) {

        Log.d(LOG_TAG, "GetAllFilesInApk BEGIN");

        ArrayList<String> array = new ArrayList<String>();

        AssetManager assetManager = main.getAssets();

        ListAsset(assetManager, FilePathInApk, array);

        Log.d(LOG_TAG, "GetAllFilesInApk END");

        return array;
    }
        
    /**
     * Assets.
     * FilePathInApk 文件在资源中的路径
     * exportPath 导出 路径
     * return true 导出成功
     */
    public static boolean UnzipAssets(Activity main, String FilePathInApk, String exportPath) {
    	
    	Log.d(LOG_TAG, "UnzipAssets BEGIN " + FilePathInApk +" " +exportPath);

        // The asset is opened once here for the check, then opened again below for the copy.
        if(AssetExist(main, FilePathInApk))
        {
        	try {  
        		AssetManager assetmanager = main.getAssets();
        		InputStream is = assetmanager.open(FilePathInApk);

        		File f = new File(exportPath);
        		// Missing parent directories are created first so that FileOutputStream can create
        		// the target file.
        		File f2 = new File(f.getParent());
        		if (!f2.exists()) {
        			f2.mkdirs();
        		}

        		FileOutputStream fout = new FileOutputStream(f);
                byte[] cbuf = new byte[IOBufferSize];
                int len;
                // read returns -1 at end of stream, and only len bytes are written because the
                // last chunk may be short; a 2500-byte asset is copied as 1024, 1024 and 452
                // bytes.
                while ((len = is.read(cbuf)) != -1)
                {
                     fout.write(cbuf, 0, len);
                } 

                fout.flush();  
                is.close();  
                fout.close();
        	} catch (Exception x) {
        		Log.e(LOG_TAG, x.toString());
        		Log.d(LOG_TAG, "UnzipAssets end");
        	    return false;
        	}
        }else{
        	Log.d(LOG_TAG, "UnzipAssets End Failed");
            return false;
        }
        
        return true;
    }
}
