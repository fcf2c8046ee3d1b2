package com.valmero.hpndiscovery.core;

import android.content.Context;
import android.content.res.Configuration;
import android.hardware.Camera;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;

import java.io.IOException;
import java.util.List;

/**
 * Shows the rear camera's preview and decodes its frames (NV21) with ZXing on a worker thread.
 * The first barcode read stops the camera and goes to the ResultHandler on the main thread; call
 * startCamera again to read another.
 */
public class ZBarScannerView extends SurfaceView implements SurfaceHolder.Callback, Camera.PreviewCallback {

	public interface ResultHandler {
		void handleResult(Result rawResult);
	}

	private Camera mCamera;
	private ResultHandler mResultHandler;
	private boolean mSurfaceReady = false;
	private boolean mPreviewing = false;
	private int mPreviewWidth;
	private int mPreviewHeight;
	private final Handler mMainHandler = new Handler(Looper.getMainLooper());
	private HandlerThread mDecodeThread;
	private Handler mDecodeHandler;
	/** Set while a frame is being decoded; frames arriving meanwhile are dropped. */
	private volatile boolean mDecoding = false;

	/**
	 * @param context
	 * @param container
	 *            the preview container the view fills
	 */
	public ZBarScannerView(Context context, FrameLayout container) {
		super(context);
		setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		getHolder().addCallback(this);
	}

	public void setResultHandler(ResultHandler resultHandler) {
		mResultHandler = resultHandler;
	}

	/**
	 * Opens the rear camera and starts decoding its frames. The preview is shown once the
	 * surface exists.
	 */
	public void startCamera(Context context) {
		if (mCamera != null)
			return;
		try {
			mCamera = Camera.open();
		} catch (RuntimeException e) {
			// the camera is in use or cannot be reached
			e.printStackTrace();
			mCamera = null;
		}
		// Camera.open() gives null when the device has no rear-facing camera.
		if (mCamera == null)
			return;

		Camera.Parameters parameters = mCamera.getParameters();
		List<String> focusModes = parameters.getSupportedFocusModes();
		if (focusModes != null && focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
			parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
			mCamera.setParameters(parameters);
		}
		Camera.Size size = parameters.getPreviewSize();
		mPreviewWidth = size.width;
		mPreviewHeight = size.height;
		// The rear sensor lies along the long side of the device.
		if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
			mCamera.setDisplayOrientation(90);
		}

		mDecodeThread = new HandlerThread("ZBarScannerView");
		mDecodeThread.start();
		mDecodeHandler = new Handler(mDecodeThread.getLooper());
		mDecoding = false;
		mCamera.setPreviewCallback(this);
		if (mSurfaceReady)
			startPreview();
	}

	/**
	 * Stops the preview and decoding and releases the camera.
	 */
	public void stopCamera() {
		if (mCamera != null) {
			mCamera.setPreviewCallback(null);
			mCamera.stopPreview();
			mCamera.release();
			mCamera = null;
		}
		mPreviewing = false;
		if (mDecodeThread != null) {
			mDecodeThread.quit();
			mDecodeThread = null;
			mDecodeHandler = null;
		}
	}

	private void startPreview() {
		if (mCamera == null || mPreviewing)
			return;
		try {
			mCamera.setPreviewDisplay(getHolder());
			mCamera.startPreview();
			mPreviewing = true;
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		mSurfaceReady = true;
		startPreview();
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		startPreview();
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		mSurfaceReady = false;
		if (mCamera != null && mPreviewing) {
			mCamera.stopPreview();
			mPreviewing = false;
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		// The view owns the camera; a removed scanner must not keep it open.
		stopCamera();
		super.onDetachedFromWindow();
	}

	@Override
	public void onPreviewFrame(final byte[] data, final Camera camera) {
		if (data == null || mDecoding || mDecodeHandler == null)
			return;
		mDecoding = true;
		final int width = mPreviewWidth;
		final int height = mPreviewHeight;
		mDecodeHandler.post(new Runnable() {

			@Override
			public void run() {
				final String text = decode(data, width, height);
				mDecoding = false;
				if (text != null) {
					mMainHandler.post(new Runnable() {

						@Override
						public void run() {
							deliver(camera, text);
						}
					});
				}
			}
		});
	}

	/**
	 * Runs on the main thread. A result from a camera that has since been stopped is dropped.
	 */
	private void deliver(Camera camera, String text) {
		if (camera != mCamera)
			return;
		ResultHandler handler = mResultHandler;
		stopCamera();
		if (handler != null)
			handler.handleResult(new Result(text));
	}

	/**
	 * Decodes the luminance plane of an NV21 frame, as it comes and turned a quarter (a barcode
	 * held level on a portrait screen stands upright in the sensor's frame). Null when nothing is
	 * found.
	 */
	private static String decode(byte[] data, int width, int height) {
		if (width <= 0 || height <= 0 || data.length < width * height)
			return null;
		String text = decodeLuminance(data, width, height);
		if (text == null) {
			byte[] rotated = new byte[width * height];
			for (int y = 0; y < height; y++) {
				for (int x = 0; x < width; x++) {
					rotated[x * height + height - 1 - y] = data[y * width + x];
				}
			}
			text = decodeLuminance(rotated, height, width);
		}
		return text;
	}

	private static String decodeLuminance(byte[] data, int width, int height) {
		PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, width, height, 0, 0, width, height,
				false);
		BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(source));
		try {
			return new MultiFormatReader().decode(bitmap).getText();
		} catch (ReaderException e) {
			return null;
		}
	}
}
