/*
 * onResume opens the camera and onPause releases it, while the preview surface comes and goes
 * through the SurfaceHolder callbacks. startPreview runs from whichever of onResume and
 * surfaceCreated finds the other ready, tracked by a non-null camera and hasSurface. Frames arrive
 * on the main thread, since the camera was opened there. The decoding flag lets one worker thread
 * decode at a time, and a worker that finds no code clears it so the next frame is tried.
 */
package com.galdedex.splant.UILevel;

import android.app.Activity;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.Toast;

import com.galdedex.splant.ModelLevel.event.AddDevice;
import com.galdedex.splant.R;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.io.IOException;

import de.greenrobot.event.EventBus;

/**
 * The QR code scan screen. It shows the back camera's preview and decodes the preview frames one
 * at a time on a worker thread. The first QR code read is posted as an AddDevice event with its
 * text, and the screen closes. Without a usable camera it says so and closes.
 */
public class System_Capture_Activity extends Activity implements SurfaceHolder.Callback, Camera.PreviewCallback {

    private SurfaceView surfaceView;
    private Camera camera;
    /**
     * The facing and mounting of the opened camera.
     */
    private Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
    /**
     * Read once per startPreview and copied into each worker, since a frame's byte array carries
     * no size of its own.
     */
    private Camera.Size previewSize;
    private boolean hasSurface = false;
    /**
     * True while a frame is being decoded, and for good once a code was read, so later frames
     * are skipped.
     */
    private volatile boolean decoding = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        surfaceView = new SurfaceView(this);
        setContentView(surfaceView);
        surfaceView.getHolder().addCallback(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        camera = null;
        // The loop condition ends the search as soon as camera is set, so cameraInfo is left
        // holding the opened camera's facing and orientation.
        for (int id = 0; id < Camera.getNumberOfCameras() && camera == null; id++) {
            Camera.getCameraInfo(id, cameraInfo);
            if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                try {
                    camera = Camera.open(id);
                } catch (RuntimeException e) {
                    // In use by another app, or the camera permission is missing.
                    break;
                }
            }
        }
        if (camera == null) {
            Toast.makeText(this, getString(R.string.gaiaa_home_table_txt5), Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        // If the surface does not exist yet, surfaceCreated starts the preview once it does.
        if (hasSurface) {
            startPreview(surfaceView.getHolder());
        }
    }

    @Override
    protected void onPause() {
        // Releasing here frees the camera for other apps; the later call from onDestroy does
        // nothing because camera is null by then.
        releaseCamera();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        releaseCamera();
        super.onDestroy();
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        hasSurface = true;
        if (camera != null) {
            startPreview(holder);
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        hasSurface = false;
    }

    private void startPreview(SurfaceHolder holder) {
        try {
            camera.setPreviewDisplay(holder);
        } catch (IOException e) {
            Toast.makeText(this, getString(R.string.gaiaa_home_table_txt5), Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        // This turns only what is shown; frames given to onPreviewFrame keep the sensor's
        // orientation.
        camera.setDisplayOrientation(getDisplayOrientation());
        previewSize = camera.getParameters().getPreviewSize();
        camera.setPreviewCallback(this);
        camera.startPreview();
    }

    /**
     * The rotation that shows the back camera's image upright on the current screen rotation.
     */
    private int getDisplayOrientation() {
        int degrees = 0;
        switch (getWindowManager().getDefaultDisplay().getRotation()) {
            case Surface.ROTATION_90:
                degrees = 90;
                break;
            case Surface.ROTATION_180:
                degrees = 180;
                break;
            case Surface.ROTATION_270:
                degrees = 270;
                break;
        }
        // Adding 360 keeps the value non-negative before the modulo: a sensor orientation of 90
        // with the screen at 270 gives (90 - 270 + 360) % 360 = 180, and at rotation 0 it gives
        // 90.
        return (cameraInfo.orientation - degrees + 360) % 360;
    }

    private void releaseCamera() {
        if (camera != null) {
            // Clearing the callback first means no frame reaches this activity during or after
            // stopPreview and release.
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    @Override
    public void onPreviewFrame(final byte[] data, Camera camera) {
        // previewSize stays null until a preview has been started.
        if (decoding || previewSize == null) {
            return;
        }
        // Set here on the main thread and cleared by the worker only when no code is found;
        // volatile makes the worker's write visible to later frames.
        decoding = true;
        final int width = previewSize.width;
        final int height = previewSize.height;
        new Thread() {
            @Override
            public void run() {
                final String text = decode(data, width, height);
                if (text == null) {
                    decoding = false;
                    return;
                }
                // Posting the event and finishing happen on the UI thread, and decoding stays
                // true, so frames still arriving while the screen closes are ignored.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        EventBus.getDefault().post(new AddDevice(text));
                        finish();
                    }
                });
            }
        }.start();
    }

    /**
     * Reads a QR code from an NV21 frame (its luminance plane comes first); null when the frame
     * holds none.
     */
    private static String decode(byte[] data, int width, int height) {
        // The crop is the whole frame, unmirrored, and only the first width x height bytes are
        // read: 307,200 of a 640 x 480 frame's 460,800.
        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, width, height, 0, 0, width, height, false);
        try {
            Result result = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(source)));
            return result.getText();
        } catch (ReaderException e) {
            // NotFoundException, ChecksumException and FormatException all extend ReaderException,
            // so any frame without a readable code gives null.
            return null;
        }
    }
}
