/*
 * Hosts a camera preview: a SurfaceView the camera draws into, with an ImageView stacked at the
 * same bounds to show a still bitmap. setCamera stores the camera and its supported size lists and
 * requests layout. onMeasure then picks a preview/picture size pair, and surfaceChanged writes
 * that pair into the camera parameters and starts the preview. onLayout scales both children to
 * cover mCameraRt and records captureRateRt, the share of the scaled preview that mCameraRt shows.
 * setCamera has to run before the surface callbacks fire, or those callbacks skip the camera.
 */
package kr.co.sysavan.anicommon;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.hardware.Camera;
import android.text.TextUtils;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public final class CameraPreviewView extends ViewGroup implements SurfaceHolder.Callback {
	public SurfaceHolder mHolder;
	public SurfaceView mSurfaceView;
	public ImageView mImageView;
	public Bitmap mImageViewBmp;
	/**
	 * Target rectangle in this view's coordinates that the preview must cover; its centre X fixes
	 * where the preview sits horizontally.
	 */
	public RectF mCameraRt;
	/**
	 * Part of the scaled preview that falls inside mCameraRt, as 0..1 fractions of its width and
	 * height; null until a layout runs with mCameraRt set.
	 */
	private RectF captureRateRt;

    public Camera mCamera;
    public List<? extends Camera.Size> mSupportedPreviewSizes;
    public List<? extends Camera.Size> mSupportedPicSizes;
    public Camera.Size mPreviewSize;
    public Camera.Size mPicSize;
    /**
     * Rotation of the preview on screen in degrees; 90 and 270 swap the preview width and height
     * in onLayout.
     */
    public int mDisplayOrientation;

    private AtomicBoolean mIsSurfaceCreated;

    public CameraPreviewView(final Context context, final RectF rt) {
        super(context);

	    mSurfaceView = new SurfaceView(context);
        mIsSurfaceCreated = new AtomicBoolean(false);
        // The surface view must be child 0 and the image view child 1, because onLayout fetches
        // them by index.
        addView(mSurfaceView);

	    mImageView = new ImageView(context);
	    mImageView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        mImageView.setScaleType(ImageView.ScaleType.FIT_XY);
        addView(mImageView);

	    // Install a SurfaceHolder.Callback so we get notified when the
        // underlying surface is created and destroyed.
        mHolder = mSurfaceView.getHolder();
        mHolder.addCallback(this);
        mHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
	    mCameraRt = rt;
    }

    /**
     * 현재 기기에서 사용할 수 있는 프리뷰 사이즈와 사진 사이즈 중에 최적의 조합을 찾습니다.
     */
    private Camera.Size[] getOptimalPreviewSizeAndPicSize(final List<? extends Camera.Size> previewSizes,
	                                                      final List<? extends Camera.Size> picSizes,
	                                                      final int w,
	                                                      final int h) {
	    // Slot 0 holds the preview size and slot 1 the picture size; both stay null if either list
	    // is empty.
	    Camera.Size[] returnSize = new Camera.Size[2];

	    ArrayList<Camera.Size> sortedPreviewSizes = new ArrayList<Camera.Size>(previewSizes);
	    ArrayList<Camera.Size> sortedPictureSizes = new ArrayList<Camera.Size>(picSizes);
	    // Both lists are sorted by ascending area, so later candidates are larger and win a ratio
	    // tie.
	    Collections.sort(sortedPreviewSizes, SizeComparator.instance);
	    Collections.sort(sortedPictureSizes, SizeComparator.instance);


	    // Large start value, so the first pair examined is always accepted.
	    float bestSizeRate = 999999.0F;
	    for (Camera.Size pictureSize : sortedPictureSizes) {
		    float targetRatio = (float) pictureSize.width / pictureSize.height;
		    for (Camera.Size size : sortedPreviewSizes) {
			    float previewRatio = (float) size.width / size.height;
			    float ratioDiff = Math.abs(targetRatio - previewRatio);
			    // Example: picture 1600x1200 (1.333) with preview 640x480 (1.333) gives diff 0 and
			    // is taken; 800x600 then ties at 0 and replaces it; a 4000x3000 picture also ties
			    // but is skipped because 4000 > 2048.
			    if (ratioDiff <= bestSizeRate) {
				    if (ratioDiff == bestSizeRate) {
					    // 사진 사이즈가 2048픽셀이 넘는 경우는 skip
					    if (Math.max(pictureSize.width, pictureSize.height) > 2048) {
						    continue;
					    }
				    }
				    bestSizeRate = ratioDiff;
				    returnSize[0] = size;
				    returnSize[1] = pictureSize;
			    }
		    }
	    }
	    return returnSize;
    }

	/**
	 * 자식 뷰를 배치하고 capture rect를 조정합니다.
	 */
    @Override
    protected void onLayout(final boolean changed, final int l, final int t, final int r, final int b) {
        // Children are placed only when the bounds change.
        if (changed && getChildCount() > 0) {
            final View surfaceView = getChildAt(0);
			final View imageView = getChildAt(1);

            final int width = r - l;
            final int height = b - t;

            int previewWidth = width;
            int previewHeight = height;
            // preview 사이즈를 사용하고, 90/270도 회전일 때는 가로와 세로를 바꿉니다.
            if (mPreviewSize != null) {
                previewWidth = mPreviewSize.width;
                previewHeight = mPreviewSize.height;

	            // The camera reports sizes in sensor orientation, so a portrait display turns
	            // 1920x1080 into 1080 wide by 1920 high.
	            switch (mDisplayOrientation) {
		            // 가로 ui 세로
	            case 90:
	            case 270:
		            previewWidth = mPreviewSize.height;
		            previewHeight = mPreviewSize.width;
		            break;
	            }
            }
            if (mCameraRt != null) {
	            float displayWidth = mCameraRt.width();
	            float displayHeight = mCameraRt.height();

	            // The larger factor makes the preview cover mCameraRt fully and crop the overflow:
	            // a 1080x1080 rect with a 1080x1920 preview gives max(1.0, 0.5625) = 1.0, so the
	            // result is 1080x1920.
	            float scale = Math.max(displayWidth / previewWidth, displayHeight / previewHeight);

	            int scaledWidth = (int) (previewWidth * scale);
	            int scaledHeight = (int) (previewHeight * scale);
				Log.i(TAG, "onLayout ori=" + previewWidth + " " + previewHeight + " -> " + scaledWidth + " " + scaledHeight);
	            // Centres the preview horizontally on mCameraRt and pins it to the top; with
	            // centerX 540 and width 1080, left is 0.
	            int left = (int) (mCameraRt.centerX() - (scaledWidth / 2));
				int right = left + scaledWidth;
				int top = 0;
				int bottom = top + scaledHeight;

	            surfaceView.layout(left, top, right, bottom);
				imageView.layout(left, top, right, bottom);
	            // Continuing the example with mCameraRt at (0,0,1080,1080): the fractions are (0,
	            // 0, 1.0, 0.5625), so only the top 56.25% of the preview is visible.
	            captureRateRt = new RectF((mCameraRt.left - left) / scaledWidth, (mCameraRt.top - top) / scaledHeight,
			            (mCameraRt.width() / scaledWidth) + (mCameraRt.left - left) / scaledWidth,
			            (mCameraRt.height() / scaledHeight) + (mCameraRt.top - top) / scaledHeight);
            }
        }
    }

	/**
	 * 뷰 크기를 측정하고, 지원되는 사이즈 중 최적의 preview size와 picture size를 선택합니다.
	 */
    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        final int width = resolveSize(getSuggestedMinimumWidth(), widthMeasureSpec);
        final int height = resolveSize(getSuggestedMinimumHeight(), heightMeasureSpec);
        setMeasuredDimension(width, height);

        // The lists are null until setCamera supplies them; until then only the view size is
        // measured.
        if (mSupportedPreviewSizes != null && mSupportedPicSizes != null) {
            Camera.Size[] sizes = getOptimalPreviewSizeAndPicSize(mSupportedPreviewSizes, mSupportedPicSizes, width, height);
            mPreviewSize = sizes[0];
            mPicSize = sizes[1];

            Log.i(TAG, "preview = " + widthMeasureSpec + " " + heightMeasureSpec + " " + mPreviewSize.width + " " + mPreviewSize.height);
            Log.i(TAG, "pic = " + mPicSize.width + " " + mPicSize.height);
        }
    }

	/**
	 * surface가 생성되면 카메라의 preview display로 지정합니다.
	 */
    @Override
    public void surfaceCreated(final SurfaceHolder holder) {
        Log.i(TAG, "surfaceCreated");
        // The Surface has been created, tell the camera where to draw.
        try {
            if (mCamera != null) {
                mCamera.setPreviewDisplay(holder);
            }
        } catch (IOException exception) {
            Log.e(TAG, "IOException caused by setPreviewDisplay()", exception);
        }
    }

    @Override
    public void surfaceDestroyed(final SurfaceHolder holder) {
        Log.i(TAG, "surfaceDestroyed");
        // Surface will be destroyed when we return, so stop the preview.
        if (mCamera != null) {
            mCamera.stopPreview();
        }
    }


	/**
	 * preview size와 picture size를 조정합니다.
	 */
    @Override
    public void surfaceChanged(final SurfaceHolder holder, final int format, final int w, final int h) {
        Log.i(TAG, "surfaceChanged " + w + " " + h);
        Camera.Parameters parameters;

        if (mCamera != null) {
            // Null parameters mean the camera settings are left untouched and the preview is not
            // started.
            parameters = mCamera != null ? mCamera.getParameters() : null;

            if (parameters != null) {
                if (mPreviewSize != null) {
                    parameters.setPreviewSize(mPreviewSize.width, mPreviewSize.height);
                }

                if (mPicSize != null) {
                    parameters.setPictureSize(mPicSize.width, mPicSize.height);
                }


                // auto focus setting
                String focusMode = "continuous-picture";
                HashSet<String> supportedFocusMode = new HashSet<String>(parameters.getSupportedFocusModes());
                if (!TextUtils.isEmpty(focusMode) && supportedFocusMode.contains(focusMode)) {
                    Log.d(TAG, "setFocusMode = " + focusMode);
                    parameters.setFocusMode(focusMode);
                }
                parameters.setJpegQuality(80);


                // A failure here is swallowed, and the preview still starts with whatever
                // parameters the camera already held.
                try {
                    if (mCamera != null) {
                        mCamera.setParameters(parameters);
                    }
                } catch (Exception e) {
                }

                // Re-runs onLayout so the children are resized to the preview size just applied.
                requestLayout();

                try {
                    if (mCamera != null) {
                        mCamera.startPreview();
                    }
                } catch (Exception e) {
                    Log.e(TAG, "startPreview failed", e);
                }
            }
        }
    }

	/**
	 * 지원되는 preview size와 picture size 목록을 읽고 레이아웃을 다시 요청합니다.
	 */
	public void setCamera(final Camera camera, final int orientation) {
	    mCamera = camera;
	    if (mCamera != null) {
		    // Size lists read here feed onMeasure's size choice on the layout pass requested
		    // below.
		    mSupportedPreviewSizes = camera.getParameters().getSupportedPreviewSizes();
		    mSupportedPicSizes = camera.getParameters().getSupportedPictureSizes();
		    mDisplayOrientation = orientation;
		    requestLayout();
	    }
    }




    public void setImagePreview(final Bitmap previewViewBitmap) {
        // The view lets go of the old bitmap before it is recycled, so it never tries to draw a
        // recycled bitmap.
        mImageView.setImageBitmap(null);
        Bitmap imageViewBitmap = mImageViewBmp;
        // Passing the bitmap that is already shown again skips the recycle, so the image stays
        // valid.
        if(imageViewBitmap != null && !imageViewBitmap.equals(previewViewBitmap)) {
            if (!imageViewBitmap.isRecycled()) {
                imageViewBitmap.recycle();
            }
        }
        mImageViewBmp = null;
        System.gc();
        mImageViewBmp = previewViewBitmap;
        mImageView.setImageBitmap(mImageViewBmp);
    }

	public RectF getCaptureRateRt() {
		return captureRateRt;
	}

	public void setCaptureRateRt(RectF captureRateRt) {
		this.captureRateRt = captureRateRt;
	}
	public AtomicBoolean getMIsSurfaceCreated() {
		return mIsSurfaceCreated;
	}

	public void setMIsSurfaceCreated(AtomicBoolean mIsSurfaceCreated) {
		this.mIsSurfaceCreated = mIsSurfaceCreated;
	}


	/**
	 * Tag for every log line in this class.
	 */
	public static final String TAG  = "CameraProxy";
}
