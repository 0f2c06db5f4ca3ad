/*
 * Opens the first front-facing camera through the legacy android.hardware.Camera API and picks a
 * preview size whose width/height ratio is nearest a requested ratio. It then shows that preview
 * in a SurfaceView it adds to the given ViewGroup. The constructor runs setCameraID, Camera.open,
 * setPreviewSize and setSurfaceViewAndHolder in that order, since each step needs the field the
 * step before it fills. A layout listener letterboxes the SurfaceView to the preview ratio, and
 * the surface callbacks start the preview through startCheckWaitForPreviewWork, which polls on the
 * main handler until the view's ratio matches or 1.5 seconds pass. takePicture decodes the JPEG
 * into a Bitmap for the overridable onTakePictureDone, and close or surface destruction releases
 * the camera and nulls mCamera.
 */
package eup.com.liquortest;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.os.Handler;
import android.util.Log;
import android.util.Size;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import eup.com.liquortest.model.Tool;

import java.util.List;

@SuppressWarnings("ALL")
public class MyCamera1 {
    private final Activity mActivity;
    private final ViewGroup mViewGroup;
    /**
     * Target width divided by height, for example 4/3 ≈ 1.33; setPreviewSize compares each
     * supported preview size against it.
     */
    private final double mPreferRatioWH;

    /**
     * Stays -1 until setCameraID finds a front-facing camera.
     */
    private int mCameraID = -1;
    /**
     * The chosen size feeds the picture size, the surface fixed size, the preview parameters and
     * the letterbox math.
     */
    private Size mPreviewSize = null;
    /**
     * Null after close or surfaceDestroyed, which is what isClosed reports.
     */
    private Camera mCamera = null;
    private SurfaceView mSurfaceView = null;
    private SurfaceHolder mSurfaceHolder = null;
    /**
     * Bound to the main looper, so posted resize and polling work runs on the UI thread.
     */
    private Handler mainHandler;

    public MyCamera1(Activity activity, ViewGroup vg, double preferRatioWH) throws Exception {
        mActivity = activity;
        mViewGroup = vg;
        mPreferRatioWH = preferRatioWH;
        mainHandler = new Handler(activity.getMainLooper());

        setCameraID();
        // Camera.open needs mCameraID from the previous step, and a null result is turned into a
        // RuntimeException.
        if ((mCamera = Camera.open(mCameraID)) == null) {
            throw new RuntimeException("Camera open error!");
        }
        setPreviewSize();
        setSurfaceViewAndHolder();

        // Each setting gets its own get/set round trip, so a device that rejects one value in
        // setParameters still receives the others.
        try {
            Camera.Parameters params = mCamera.getParameters();
            params.setJpegQuality(100);
            mCamera.setParameters(params);
        } catch (Exception e) {
            Log.e("eup", "不支援快照參數設定:setJpegQuality(100)");
            Tool.handleError(e);
        }
        try {
            Camera.Parameters params = mCamera.getParameters();
            // The picture size reuses the preview size so the still has the preview's ratio; a
            // device without that picture size lands in the catch.
            params.setPictureSize(mPreviewSize.getWidth(), mPreviewSize.getHeight());
            mCamera.setParameters(params);
        } catch (Exception e) {
            Log.e("eup", "不支援快照參數設定:setPictureSize:" + mPreviewSize.getWidth() + "," + mPreviewSize.getHeight());
            Tool.handleError(e);
        }
        try {
            Camera.Parameters params = mCamera.getParameters();
            params.setFlashMode(Camera.Parameters.FLASH_MODE_AUTO);
            mCamera.setParameters(params);
        } catch (Exception e) {
            Log.e("eup", "不支援快照參數設定:setFlashMode(Camera.Parameters.FLASH_MODE_AUTO)");
            Tool.handleError(e);
        }
        try {
            Camera.Parameters params = mCamera.getParameters();
            params.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
            mCamera.setParameters(params);
        } catch (Exception e) {
            Log.e("eup", "不支援快照參數設定:setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO)");
            Tool.handleError(e);
        }
    }

    public void takePicture() {
        try {
            Log.d("eup", "準備拍照");
            // Only the JPEG callback is given, with shutter and raw null; inside the lambda, this
            // is the MyCamera1 instance. If decodeByteArray returns null, getWidth throws and the
            // inner catch handles it.
            mCamera.takePicture(null, null, (bytes, camera) -> {
                Log.d("eup", "照片有結果了回呼...");
                try {
                    Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                    Log.d("eup", "拍照大小:" + bitmap.getWidth() + "x" + bitmap.getHeight());
                    onTakePictureDone(this, bitmap);
                } catch (Exception e) {
                    Tool.handleError(e);
                }
            });
        } catch (Exception e) {
            Tool.handleError(e);
        }
    }

    /**
     * Hook called from the picture callback with the decoded bitmap; the base version only logs,
     * so a subclass overrides it to use the picture.
     */
    protected void onTakePictureDone(MyCamera1 camera, Bitmap bitmap) {
        Log.d("eup", getInfo());
        Log.d("eup", "快照後原始大小:" + bitmap.getWidth() + "x" + bitmap.getHeight());
    }

    /**
     * Nulling mCamera makes repeated close calls and a later surfaceDestroyed skip a second
     * release. removeAllViews clears every child of the container, not only this class's
     * SurfaceView.
     */
    public void close(boolean removeViewAttachedToParent) {
        if (mCamera != null) {
            try {
                mCamera.release();
            } catch (Exception e) {
                Tool.handleError(e);
            }
            mCamera = null;
        }
        if (removeViewAttachedToParent) {
            mViewGroup.removeAllViews();
        }
    }

    public boolean isClosed() {
        return mCamera == null;
    }

    private boolean checkCameraHardware() {
        // Reports whether the device declares the camera feature.
        if (mActivity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Scans cameras in index order and keeps the first front-facing one; with a back camera at 0
     * and a front camera at 1 it picks 1.
     */
    private void setCameraID() {
        int cameraCount = Camera.getNumberOfCameras();
        Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
        for (int camIdx = 0; camIdx < cameraCount; camIdx++) {
            Camera.getCameraInfo(camIdx, cameraInfo);
            if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                mCameraID = camIdx;
                return; //找到前置攝影機break結束
            }
        }
        // Reached only when the loop found no front camera, because a match returns early.
        if (mCameraID == -1) {
            throw new RuntimeException("no find camera id for CAMERA_FACING_FRONT");
        }
    }

    /**
     * Uses two passes: the first finds the nearest ratio, and the strict less-than keeps the first
     * of equally near ratios. For example, with target 1.33 and sizes 1920x1080 (1.78), 640x480
     * and 1280x960 (both 1.33), the second pass keeps 1280x960, area 1228800 against 307200.
     */
    private void setPreviewSize() {
        List<Camera.Size> prevSizes = mCamera.getParameters().getSupportedPreviewSizes();
        //先找長寬比例最接近的ratio
        double bestRatio = -1;
        double min = Double.MAX_VALUE;
        for (Camera.Size prevSize : prevSizes) {
            double ratio = (double) prevSize.width / prevSize.height;
            if (Math.abs(mPreferRatioWH - ratio) < min) {
                min = Math.abs(mPreferRatioWH - ratio);
                bestRatio = ratio;
            }
        }
        // Still -1 only when the supported list is empty.
        if (bestRatio == -1) {
            throw new RuntimeException("相機查詢不到支援的尺寸");
        }

        //在ratio一樣的尺寸中找一個解析度最大的
        double maxWH = 0;
        Camera.Size bestSize = null;
        for (Camera.Size prevSize : prevSizes) {
            double ratio = (double) prevSize.width / prevSize.height;
            // Exact double equality holds here because the same division of the same ints gives
            // the same value as in the first pass. The area is computed after a cast to double, so
            // it can't overflow int.
            if (bestRatio == ratio) {
                if ((double) prevSize.width * prevSize.height > maxWH) {
                    maxWH = (double) prevSize.width * prevSize.height;
                    bestSize = prevSize;
                }
            }
        }

        if (bestSize == null) {
            throw new RuntimeException("相機查詢不到支援的尺寸");
        }
        mPreviewSize = new Size(bestSize.width, bestSize.height);
    }

    private void setSurfaceViewAndHolder() {
        //移除掉舊的 SurfaceView
        String tag = getClass().toString() + "_mSurfaceView";
        // The tag is derived from the class name, so a new instance finds and removes the view a
        // previous instance left in the same container.
        if (mViewGroup.findViewWithTag(tag) != null) {
            mViewGroup.removeView(mViewGroup.findViewWithTag(tag));
            Log.d("eup", "已移除一個舊的SurfaceView");
        }

        mSurfaceView = new SurfaceView(mActivity);
        mSurfaceView.setTag(tag);
        mSurfaceView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        //異動事件
        mSurfaceView.addOnLayoutChangeListener((v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
            // Fires on each layout pass; posting to the main handler means the layout params
            // change after the current pass rather than during it.
            try {
                //依預覽尺寸的比例調整SurfaceView大小，保持比例不變形
                mainHandler.post(() -> {
                    try {
                        int width, height;
                        // This letterboxes the view. If the container is narrower than the preview
                        // ratio, the view fills the width and the height follows from it.
                        // Otherwise the view fills the height. For example, a 1000x500 container
                        // with a 640x480 preview gives a 666x500 view, because 2.0 > 1.33.
                        if ((double) mViewGroup.getWidth() / mViewGroup.getHeight() < (double) mPreviewSize.getWidth() / mPreviewSize.getHeight()) {
                            //水平為主自適應
                            width = mViewGroup.getWidth();
                            // Height is width times the inverse preview ratio, truncated by the
                            // int cast.
                            height = (int) (mViewGroup.getWidth() * ((double) mPreviewSize.getHeight() / mPreviewSize.getWidth()));
                        } else {
                            //垂直為主自適應
                            width = (int) (mViewGroup.getHeight() * ((double) mPreviewSize.getWidth() / mPreviewSize.getHeight()));
                            height = mViewGroup.getHeight();
                        }
                        // Params are set only when the size differs, because setLayoutParams
                        // requests a new layout that fires this listener again and would otherwise
                        // loop.
                        if (width != mSurfaceView.getLayoutParams().width || height != mSurfaceView.getLayoutParams().height) {
                            Log.d("eup", "重新調整SurfaceView寬高...:" + mSurfaceView.getLayoutParams().width + "x" + mSurfaceView.getLayoutParams().height + " ==> " + width + "x" + height);
                            //設定水平置中+垂直置中
                            mSurfaceView.setLayoutParams(new FrameLayout.LayoutParams(width, height, Gravity.CENTER));
                        }
                    } catch (Exception e) {
                        Tool.handleError(e);
                    }
                });
            } catch (Exception e) {
                Tool.handleError(e);
            }
        });

        mViewGroup.addView(mSurfaceView);
        Log.d("eup", "重建了一個新的SurfaceView");
        mSurfaceHolder = mSurfaceView.getHolder();
        // Keeps the screen on while this surface is shown.
        mSurfaceHolder.setKeepScreenOn(true);
        mSurfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        mSurfaceHolder.addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) //顯示該surfaceview時候會call
            {
                try {
                    // Sizes the surface buffer to the preview dimensions, while the letterboxed
                    // view size handles how it is displayed.
                    mSurfaceHolder.setFixedSize(mPreviewSize.getWidth(), mPreviewSize.getHeight());
                    Log.d("eup", "設定送出 SurfaceHolder.setFixedSize:" + mPreviewSize.getWidth() + "x" + mPreviewSize.getHeight());
                    // Waits to attach and start the preview until the view's ratio matches the
                    // preview, or until the timeout.
                    startCheckWaitForPreviewWork(() -> {
                        try {
                            mCamera.setPreviewDisplay(holder);
                            mCamera.startPreview();
                            Log.d("eup", "已呼叫mCamera.startPreview()");
                        } catch (Exception e) {
                            Tool.handleError(e);
                        }
                    });
                } catch (Exception e) {
                    Tool.handleError(e);
                }
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) //surfaceview 尺寸或格式改變時會call
            {
                Log.d("eup", "surfaceChanged:" + width + "x" + height);
                // Returns without touching the camera when there is no surface yet.
                if (mSurfaceHolder.getSurface() == null) //假如preview 沒顯示
                {
                    return;
                }
                // The preview is stopped before its size is changed. setParameters here has no try
                // of its own, so a failure there goes to the catch inside
                // startCheckWaitForPreviewWork.
                startCheckWaitForPreviewWork(() -> {
                    //先停止預覽
                    try {
                        mCamera.stopPreview();
                    } catch (Exception e) {
                        Tool.handleError(e);
                    }
                    //再設定預覽的尺寸
                    Camera.Parameters prevSizeParams = mCamera.getParameters();
                    prevSizeParams.setPreviewSize(mPreviewSize.getWidth(), mPreviewSize.getHeight());
                    mCamera.setParameters(prevSizeParams);
                    Log.d("eup", "已呼叫 Camera.setParameters-setPreviewSize:" + mPreviewSize.getWidth() + "x" + mPreviewSize.getHeight());

                    //設定在SurfaceHolder的SurfaceView需要顯示的，啟動預覽
                    try {
                        mCamera.setPreviewDisplay(mSurfaceHolder);
                        mCamera.startPreview();
                        Log.d("eup", "已呼叫mCamera.startPreview()");
                    } catch (Exception e) {
                        Tool.handleError(e);
                    }
                });
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) //假如離開該含有surfaceview的頁面會call
            {
                // No code reopens the camera, so after this isClosed is true and a new MyCamera1
                // is needed.
                if (mCamera != null) {
                    try {
                        mCamera.release();//釋放影像資源
                    } catch (Exception e) {
                        Tool.handleError(e);
                    }
                    mCamera = null;
                }
            }
        });
    }

    /**
     * The first check runs at once on the calling thread, and later checks repost the same
     * Runnable every 100 ms. mTime0 is set once, so the 1500 ms counts from the first call. Before
     * layout the view is 0x0, so 0/0 gives NaN and the comparison fails; it keeps waiting until
     * the timeout. A 666x500 view against a 640x480 preview gives 1.332 vs 1.333, under 0.1, so
     * the callback runs.
     */
    private void startCheckWaitForPreviewWork(Runnable successCallback) {
        //延遲等待layout完畢 後再執行
        try {
            new Runnable() {
                long mTime0 = System.currentTimeMillis();

                @Override
                public void run() {
                    try {
                        double diff = Math.abs((double) mSurfaceView.getWidth() / mSurfaceView.getHeight() - (double) mPreviewSize.getWidth() / mPreviewSize.getHeight());
                        long timeOutMS = System.currentTimeMillis() - mTime0;
                        Log.d("eup", "mSurfaceView與mPreviewSize寬高比差距:" + diff + ";\ntimeOutMS=" + timeOutMS);
                        if (diff < 0.1d || timeOutMS > 1500) {
                            successCallback.run();
                            Log.d("eup", "checkReadyFoPreview已完成=>回呼結果");
                        } else {
                            mainHandler.postDelayed(this, 100);
                            Log.d("eup", "UI還沒layout完繼續等待");
                        }
                    } catch (Exception e) {
                        Tool.handleError(e);
                    }
                }
            }.run();
        } catch (Exception e) {
            Tool.handleError(e);
        }
    }

    public String getInfo() {
        try {
            // Returns an empty string when a call throws, for example after close leaves mCamera
            // null.
            return "SurfaceView.getHolder().getSurfaceFrame():" + mSurfaceView.getHolder().getSurfaceFrame().toString() + "\n" +
                    "Camera.getParameters().getPreviewSize():" + mCamera.getParameters().getPreviewSize().width + "x" + mCamera.getParameters().getPreviewSize().height;
        } catch (Exception e) {
            Tool.handleError(e);
            return "";
        }
    }
}
