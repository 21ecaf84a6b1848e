/*
 * Singleton plugin that copies a recorded video file into a folder under external storage and
 * reports whether the copy finished. The first call to instance() creates the plugin and, if the
 * activity is alive, runs checkForNotifications; later calls return the same object.
 * saveVideoToGallery creates the target folder if needed and hands the byte copy to _copyFile. It
 * returns false when the copy throws.
 */
package com.braverio;

import android.annotation.SuppressLint;
import android.os.Environment;
import android.util.Log;

import com.ixsafen.EtceteraPlugin;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

@SuppressLint("DefaultLocale")
public class AndroidPlugin extends EtceteraPlugin {

	protected static AndroidPlugin _instanceme;
	
	public static EtceteraPlugin instance() {
		if(_instanceme == null) {
			_instanceme = new AndroidPlugin();
			if ( _instanceme.isActivityAlive() )
				_instanceme.checkForNotifications();
		}
		
		return _instanceme;
	}
	
	// 將暫存的錄影檔複製到相簿資料夾中
	@SuppressLint("DefaultLocale")
	public boolean saveVideoToGallery(String videoPathToSave, String unityGalleryPath, String name) {
		Log.e(TAG, "videoPathToSave:" + videoPathToSave);
		
        File file = new File( Environment.getExternalStorageDirectory() + File.separator + unityGalleryPath );
        if ( !file.exists() ) {
            file.mkdirs();
        }
        File temp = new File(videoPathToSave);
		
	    // Example: unityGalleryPath "Movies/App" and name "clip" give <external
	    // storage>/Movies/App/clip.mp4, and any file already there is overwritten.
	    File f = new File( Environment.getExternalStorageDirectory() + File.separator + unityGalleryPath  + File.separator + name + ".mp4");
	    boolean isSuccess = false;
		try {
			// An IOException from the copy is printed, and isSuccess stays false.
			isSuccess = _copyFile(temp, f);
		} catch (IOException e) {
			e.printStackTrace();
		}
        
        return isSuccess;
    }
	
	private boolean _copyFile(File fromFile, File toFile) throws IOException {
        Log.v("Careok", "saving:"+toFile.getAbsolutePath());
		
		// Copying a file onto itself would truncate it when the output stream opens, before
		// anything is read, so that case returns success without touching the file.
		if(fromFile.getAbsolutePath().equals(toFile.getAbsolutePath())) {
			return true;
		}
		
		FileInputStream ins = new FileInputStream(fromFile);
		FileOutputStream outs = null;
		try {
			outs = new FileOutputStream(toFile);
			byte[] buff = new byte[1024];
			int len;
			// read returns -1 at end of stream, so the file is copied in chunks of at most 1024
			// bytes until then.
			while ((len = ins.read(buff)) > 0) { 
				outs.write(buff, 0, len);         
			}     
		} finally {
			ins.close();    
			if (outs != null) outs.close();
		}
		return true;
	}
}
