/*
 * Opens the system image picker for Unity and reports the result through static fields that the
 * caller polls. Start resets the state and launches this activity, and onCreate fires ACTION_PICK.
 * onActivityResult turns the returned URI into a file path. If a cache path was given, it starts a
 * background thread that writes a resized, EXIF-rotated JPEG there, then sets SelectedFlag and
 * finishes. The caller waits for IsFinish, then reads IsCancel or GetSelectedPath, and waits for
 * IsCreated if it asked for a cache. SetCacheSize should be called before the pick; the defaults
 * of -1 keep the original size.
 */
package com.wellatix.unity.plugin;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.widget.FrameLayout;

import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.io.FileOutputStream;

public class PhotoSelectorActivity extends Activity {
    public static final String TAG = "PhotoSelectorActivity"; 
    
    // ライフサイクル制御用
    private static String CacheDestPath = null;   // 指定するとACTION_PICK終了時にEXIFに応じた角度補正付きのファイルを指定したパスに生成します
    /**
     * Null after a cancel, or when the URI could not be resolved to a path.
     */
    private static String SelectedPath = null;
    /**
     * Volatile because the flags are written on the UI thread or the cache thread and polled from
     * Unity's thread.
     */
    private static volatile boolean SelectedFlag = false;
    static volatile boolean CacheCreated = false;
    private final static int REQUEST_ACTION_PICK = 1;
    
    // キャッシュファイルのサイズ
    private static int CACHE_WIDTH = -1;
    private static int CACHE_HEIGHT = -1;
    
    
    /**
     * Clearing every flag before launching keeps polls from seeing the result of an earlier pick.
     */
    public static void Start( String destPath ){
    	CacheDestPath = destPath;
    	SelectedPath = null;
    	SelectedFlag = false;
    	CacheCreated = false;
    	Intent intent = new Intent( UnityPlayer.currentActivity, PhotoSelectorActivity.class );
    	UnityPlayer.currentActivity.startActivity( intent );
    }

    public static void SetCacheSize( int width, int height ){
    	CACHE_WIDTH = width;
    	CACHE_HEIGHT = height;
    }
    
    public static String GetSelectedPath(){
        return SelectedPath;
    }
    
    /**
     * Also becomes true on cancel, so it only says that the picker has closed.
     */
    public static boolean IsFinish(){
    	return SelectedFlag;
    }
    
    /**
     * Only meaningful once IsFinish is true; before that SelectedPath is also null.
     */
    public static boolean IsCancel(){
    	return SelectedPath == null;
    }
    
    /**
     * Set when the worker thread ends, whether or not PhotoCacheTask succeeded. It stays false
     * when no cache path was given, so such callers must not wait on it.
     */
    public static boolean IsCreated(){
    	return CacheCreated;
    }

    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FrameLayout layout = new FrameLayout(this);
        this.setContentView(layout);
        // Recreated (e.g. on rotation): the picker is already open and answers this instance.
        if( savedInstanceState != null ){
        	return;
        }
    	
        // Fresh creation only, so a pending result is not wiped out.
        SelectedPath = null;
        SelectedFlag = false;
    	
	    Intent photoPickerIntent = new Intent(Intent.ACTION_PICK);
	    photoPickerIntent.setType("image/*");
	    startActivityForResult( photoPickerIntent, REQUEST_ACTION_PICK );
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if( resultCode == RESULT_OK ){
        	if( requestCode == REQUEST_ACTION_PICK ){
        		if( data != null && data.getData() != null ){
		            // Let's read picked image data - its URI
        			Log.i( "PhotoSelectActivity", "getData="+data.getData().toString() );
                    
                    String path = data.getData().toString();
                    if( path.startsWith( "file://" ) ){
                    	SelectedPath = data.getData().getPath();
                    }else{
                        ContentResolver cr = getContentResolver();
                        String columns[] = {MediaStore.Images.Media.DATA};
                        // A null cursor or an empty result leaves SelectedPath null, which the
                        // caller sees as a cancel.
                        Cursor cursor = cr.query(data.getData(), columns, null, null, null);
                        if( cursor != null ){
                        	if( cursor.moveToFirst() ){
                        		SelectedPath = cursor.getString(0);
                        	}
                        	cursor.close();
                        }
                    }
    		        if( SelectedPath != null ){
                        Log.i( "PhotoSelectActivity", SelectedPath );
                        if( CacheDestPath != null ){
                        	createCache( SelectedPath, CacheDestPath );
                        }
    		        }
        		}
        	}
        }
        
    	// Set on every result, including cancels and failed lookups, so the poller always stops
    	// waiting.
    	SelectedFlag = true;
    	finish();
    }
    
    // サムネイル作成
    
    // キャッシュファイルを非同期で作成する
    // 別スレッドでファイルの作成や加工処理をする
    public static void createCache( final String srcFile, final String destFile ){
    	if( srcFile == null || destFile == null ){
    		return;
    	}
    	
    	// Reset before the thread starts, so IsCreated is false until this particular task ends.
    	CacheCreated = false;
    	Thread thread = new Thread(new Runnable() {
            public void run() {
            	boolean result = PhotoCacheTask( srcFile, destFile );
            	Log.i( TAG, "PhotoCache Created result=" + result + " : " + destFile );
            	// Volatile write, seen by the polling thread after the file has been renamed into
            	// place.
            	CacheCreated = true;
            }
        });

    	// サムネイル作成スレッド スタート
    	thread.start();
    }
    
    // キャッシュファイルをリサイズして生成する
    public static boolean PhotoCacheTask( String src, String dest ){
    	Log.i( TAG,"PhotoCacheTask src=" + src);
    	
    	if( src == null ){
    		return false;
    	}else if( !( new File( src ) ).exists() ){ // ソースファイル有無確認
    		return false;
    	}
    	
		// The rotation is read first because it decides which cache side each image side is
		// measured against.
		int rot = GetImageOrientation( src );
		Log.i( TAG, "rot:"+rot );
    
        File ff = new File( dest );
        // An earlier cache at dest is removed, so an early return below leaves no stale file
        // there.
        if( ff.exists() ){
            ff.delete();
        }
    
    	// デコードせずにオリジナルサイズだけを取得する
    	BitmapFactory.Options options = new BitmapFactory.Options();
    	// Reads only the width and height, without allocating the pixels.
    	options.inJustDecodeBounds = true;
    	BitmapFactory.decodeFile( src, options );
    	final int _x = options.outWidth;
        final int _y = options.outHeight;
        Bitmap bmpTemp = null;
        Bitmap bmp = null;        

        // 縦向きの場合はキャッシュ幅と高さが逆になるので拡縮基準の幅と高さが逆になる
        final float scaleX, scaleY;
        // Example: with an 800x800 cache, a 4000x3000 photo gives scaleX 0.2 and scaleY 0.27.
        // Rotated 90, the same photo gives scaleX 0.27 and scaleY 0.2.
        if( rot == 90 || rot == 270 ){
	        scaleX = (float)CACHE_WIDTH / (float)_y;
	        scaleY = (float)CACHE_HEIGHT / (float)_x;
        }else{
	        scaleX = (float)CACHE_WIDTH / (float)_x;
	        scaleY = (float)CACHE_HEIGHT / (float)_y;
        }
        
        // スケールを計算
        float scale = 0;
        // A negative size means no limit. Both negative keeps the original size. A negative width
        // alone scales by height only, a negative height by width only. Both default to -1.
        if( CACHE_WIDTH < 0 ){
        	if( CACHE_HEIGHT < 0 ){
        		scale = 1.0f;
        	}else{
        		scale = scaleY;
        	}
        }else{
	        // The smaller ratio is taken so that both sides fit; 0.2 in the example gives 800x600.
	        // Scale can exceed 1, which enlarges a small image.
	        if( CACHE_HEIGHT < 0 || scaleX < scaleY ){
	        	// 横幅基準
	        	scale = scaleX;
	        }else{
	        	// 縦幅基準
	        	scale = scaleY;
	        }
        }
        
        Log.i( TAG, "w:" + _x + " h:" + _y + " scale:" + scale + " rot:"+rot );
        
        // 縮小率を超えない最大の2の累乗をinSampleSizeにする
        for( int n = 2; n < 1.0f / scale; n *= 2 ){
        	options.inSampleSize = n;
        }
        
        // デコード
        options.inJustDecodeBounds = false;
    	bmp = BitmapFactory.decodeFile(src, options);
    	
    	if( bmp == null ){
    		return false;
    	}
    	Log.i( TAG, "createScaledBitmap inSS=" + options.inSampleSize);
    	if( scale != 1.0f ){
    		// Sizes come from the original dimensions, not the subsampled ones, so the output is
    		// 800x600 whatever inSampleSize was. The int cast truncates fractions.
    		bmpTemp = Bitmap.createScaledBitmap( bmp, (int)(_x*scale) , (int)(_y*scale), true );
	        bmp.recycle();
	        bmp = bmpTemp;
    	}
        
        // EXIFの向きに合わせて回転
        if( rot != 0 ){
			Matrix matrix = new Matrix();
			int w = bmp.getWidth();
			int h = bmp.getHeight();
			matrix.postRotate( rot );
			Log.i( TAG,"Bitmap.createBitmap");
	        // Rotating by 90 or 270 swaps the sides, so the 800x600 bitmap becomes 600x800.
	        bmpTemp = Bitmap.createBitmap( bmp, 0, 0, w, h, matrix, true);
	        bmp.recycle();
	        bmp = bmpTemp;
        }
		
        // ファイルに保存
        try {
        	// Writing to a ".cache" sibling at JPEG quality 80 and renaming it afterwards means
        	// dest only appears once the file is complete.
        	FileOutputStream fout = new FileOutputStream( ff.getAbsolutePath() + ".cache" );
        	try {
                bmp.compress( Bitmap.CompressFormat.JPEG, 80, fout );
        	} finally {
                fout.close();
        	}
            
            File temp = new File( ff.getAbsolutePath() + ".cache" );
            temp.renameTo( ff );
            Log.i( TAG, "save to "+dest);
        }catch (Exception e) {
            e.printStackTrace();
        }
        
        try {
			bmp.recycle();
        }catch (Exception e) {
            e.printStackTrace();
        }
    	
    	// True means the source was decoded. Failures while saving are only printed above.
    	return true;
    }
    
    /**
     * Only the three rotation tags map to angles. Mirrored or undefined orientations, and any
     * error reading the EXIF data, give 0.
     */
    public static int GetImageOrientation( String imgPath ){ // 0, 90, 180 or 270
        try{
	        ExifInterface exif = new ExifInterface( imgPath );
	        int ori = exif.getAttributeInt( ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);
	        	
			switch( ori ){
	            case ExifInterface.ORIENTATION_ROTATE_90:
	            	return 90;
	            case ExifInterface.ORIENTATION_ROTATE_180:
	            	return 180;
	            case ExifInterface.ORIENTATION_ROTATE_270:
	            	return 270;
			}
        } catch( Exception e ) {
            e.printStackTrace();
        }
        return 0;
    }
}
