package org.bellalia.student.qr;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.hardware.Camera;
import android.hardware.Camera.CameraInfo;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.widget.FrameLayout;

import net.sourceforge.zbar.Config;
import net.sourceforge.zbar.Image;
import net.sourceforge.zbar.ImageScanner;
import net.sourceforge.zbar.Symbol;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.bellalia.student.R;
import org.bellalia.student.StudentClassControler;

import radix.android.tools.UITools;

public class QRActivity extends Activity{
	
	static Logger log=LoggerFactory.getLogger(QRActivity.class);

	static {
	    System.loadLibrary("iconv");
	}
	
	private Camera mCamera;
	private QRCameraPreview mPreview;
	private Handler autoFocusHandler;

	ImageScanner scanner;

	private boolean barcodeScanned = false;
	private boolean previewing = true;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.qr_activity);
		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		

		autoFocusHandler = new Handler();
		mCamera = QRActivity.getCameraInstance(this);

		// A null camera means every open attempt failed or threw, so the screen reports the error
		// and closes instead of building a preview.
		if(mCamera==null){
				 UITools.AlertToastError(this,this.getString(R.string.camera_not_found));        			
            		finish();
            		return;
		}
		
		/* Instance barcode scanner */
		scanner = new ImageScanner();
		// Symbol type 0 applies the setting to all symbologies, and a density of 3 makes ZBar scan
		// every third line in each direction.
		scanner.setConfig(0, Config.X_DENSITY, 3);
		scanner.setConfig(0, Config.Y_DENSITY, 3);

		mPreview = new QRCameraPreview(this, mCamera, previewCb, autoFocusCB);
		FrameLayout preview = (FrameLayout) findViewById(R.id.cameraPreview);
		preview.addView(mPreview);

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		releaseCamera();
	}

	public static Camera getCameraInstance(Context context) {
		Camera c = null;
		try {
			// The "qr_prefer_front" preference (default false) picks which facing is tried first.
			// The other facing and then the default camera are fallbacks. An exception from any
			// open is logged and yields null.
			if (PreferenceManager.getDefaultSharedPreferences(context).getBoolean("qr_prefer_front", false)) {
				c = Camera.open(CameraInfo.CAMERA_FACING_FRONT);
				if (c == null)
					c = Camera.open(CameraInfo.CAMERA_FACING_BACK);
				if (c == null)
					c = Camera.open();
			}
			else {
				c = Camera.open(CameraInfo.CAMERA_FACING_BACK);
				if (c == null)
					c = Camera.open(CameraInfo.CAMERA_FACING_FRONT);
				if (c == null)
					c = Camera.open();
			}
		} catch (Exception e) {
			log.error("", e);
		}
		return c;
	}

	private void releaseCamera() {
		if (mCamera != null) {
			// Clearing previewing first makes any doAutoFocus still queued on the handler skip its
			// autoFocus call.
			previewing = false;
			mCamera.setPreviewCallback(null);
			mCamera.release();
			mCamera = null;
		}
	}

	private Runnable doAutoFocus = new Runnable() {	
		public void run() {
			if (previewing)
				mCamera.autoFocus(autoFocusCB);
		}
	};

	Camera.PreviewCallback previewCb = new Camera.PreviewCallback() {
		
		public void onPreviewFrame(byte[] data, Camera camera) {
			
			try{
			
				Camera.Parameters parameters = camera.getParameters();
				Camera.Size size = parameters.getPreviewSize();
				
				Image barcode = new Image(size.width, size.height, "Y800");
				barcode.setData(data);
				
				int result = scanner.scanImage(barcode);
				
				// A non-zero result means at least one symbol was decoded. The preview and its
				// callback stop first, so no further frames arrive while the result is handled.
				if (result != 0) {
					
					
					try{
							previewing = false;
							mCamera.setPreviewCallback(null);
							mCamera.stopPreview();
							
							 for (Symbol sym : scanner.getResults()) {
								if(!sym.getData().startsWith("usc://")){
									rescan();
									return;
								}
								else {
									String connStr=StringUtils.replace(sym.getData(),"usc://","");
									UITools.AlertToastInfo(QRActivity.this,QRActivity.this.getString(R.string.qr_connecting_to) + connStr);
									int connPort=Integer.parseInt(connStr);
									if(connPort>=3853 && connPort<=63853){
										StudentClassControler.get().changeClass(connPort);										
										barcodeScanned=true;
										finish();
									}
									else {
										rescan();
										return;
									}
								}
								
							}
					 }
					 catch(Exception e){
						 log.error("", e);
						 rescan();
						 return;
					 }
				}
			}
			catch(Exception e){
				log.error("", e);
				UITools.AlertToastError(QRActivity.this, e);
			}
		}
	};

	/**
	 * Re-arms the callback and restarts preview and focus. Setting previewing before autoFocus
	 * keeps the focus loop alive.
	 */
	private void rescan()
	{
		mCamera.setPreviewCallback(previewCb);
		mCamera.startPreview();
		previewing = true;
		mCamera.autoFocus(autoFocusCB);
		
	}
	
	Camera.AutoFocusCallback autoFocusCB = new Camera.AutoFocusCallback() {
		
		public void onAutoFocus(boolean success, Camera camera) {
			autoFocusHandler.postDelayed(doAutoFocus, 1000);
		}
	};
}
