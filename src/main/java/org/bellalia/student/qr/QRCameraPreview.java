/*
 * Shows a camera's live preview on a surface and feeds its frames to a preview callback. The
 * surface callbacks drive the camera: surfaceCreated binds the camera to the holder, then each
 * surfaceChanged restarts the preview with the frame callback set and asks for one autofocus,
 * whose result goes to the focus callback. The camera is opened and released by the caller;
 * nothing here does either.
 */
package org.bellalia.student.qr;

import android.content.Context;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Shows the camera's preview and hands each frame to previewCb, refocusing through autoFocusCb.
 */
public class QRCameraPreview extends SurfaceView implements SurfaceHolder.Callback {
	static Logger log = LoggerFactory.getLogger(QRCameraPreview.class);
	private final Camera camera;
	private final Camera.PreviewCallback previewCb;
	private final Camera.AutoFocusCallback autoFocusCb;

	public QRCameraPreview(Context context, Camera camera, Camera.PreviewCallback previewCb,
			Camera.AutoFocusCallback autoFocusCb) {
		super(context);
		this.camera = camera;
		this.previewCb = previewCb;
		this.autoFocusCb = autoFocusCb;
		getHolder().addCallback(this);
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		try {
			camera.setPreviewDisplay(holder);
		} catch (Exception e) {
			log.error("", e);
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		try {
			// The preview is stopped first so it can start again on the surface's new size; any
			// camera error here is only logged.
			camera.stopPreview();
			camera.setPreviewCallback(previewCb);
			camera.startPreview();
			camera.autoFocus(autoFocusCb);
		} catch (Exception e) {
			log.error("", e);
		}
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
	}
}
