/*
 * Opens the camera while the screen is in front, draws its preview on the surface once that
 * exists, and passes every preview frame to a zxing QR reader. The first frame that decodes ends
 * the screen with RESULT_OK and the text; frames with no readable code are dropped. The camera is
 * released in onPause.
 */
package object.gwell.activity;

import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.io.IOException;

import object.shazx1.client.yi.R;

/**
 * Shows the camera's preview and reads a device's QR code from it; its text goes back as "scanID".
 */
public class QRScanActivity extends BaseActivity implements SurfaceHolder.Callback,
		Camera.PreviewCallback {
	SurfaceView surface_preview;
	Camera mCamera;
	QRCodeReader mReader = new QRCodeReader();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_qrscan);
	}

	@Override
	protected void initView() {
		surface_preview = (SurfaceView) findViewById(R.id.surface_preview);
		surface_preview.getHolder().addCallback(this);
	}

	@Override
	public void onResume() {
		super.onResume();
		mCamera = Camera.open();
		mCamera.setPreviewCallback(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		// The callback is cleared before release, so no frame reaches onPreviewFrame with a
		// released camera whose getParameters would throw.
		mCamera.setPreviewCallback(null);
		mCamera.release();
		mCamera = null;
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		try {
			mCamera.setPreviewDisplay(holder);
			mCamera.startPreview();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
	}

	// Each preview frame is NV21: its first width * height bytes are the luminance.
	@Override
	public void onPreviewFrame(byte[] data, Camera camera) {
		Camera.Size size = camera.getParameters().getPreviewSize();
		// A crop at 0,0 with the full width and height reads the whole luminance plane,
		// unmirrored; for example, a 640x480 preview uses 307200 of the frame's 460800 bytes.
		PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, size.width,
				size.height, 0, 0, size.width, size.height, false);
		try {
			String id = mReader.decode(new BinaryBitmap(new HybridBinarizer(source))).getText();
			Intent result = new Intent();
			result.putExtra("scanID", id);
			setResult(RESULT_OK, result);
			// Finishes after setResult, so the caller receives scanID together with RESULT_OK.
			finish();
		} catch (ReaderException e) {
			// No QR code in this frame; the next one is tried.
		}
	}

	@Override
	public void onClick(View v) {
	}
}
