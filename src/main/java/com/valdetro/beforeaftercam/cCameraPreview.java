package com.valdetro.beforeaftercam;

import android.content.Context;
import android.hardware.Camera;
import android.os.Build;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.Toast;

import java.io.IOException;
import java.util.List;

/**
 * Portrait camera preview that picks a preview and picture size sharing one aspect ratio and
 * configures the Camera to use them.
 */
public class cCameraPreview  extends SurfaceView implements SurfaceHolder.Callback {
    
	private Camera mCamera;
	private Context mContext;
	private List<Camera.Size> mSupportedPreviewSizes = null;
	private List<Camera.Size> mSupportedPictureSizes = null;

	float mTargetRatio;
	float mTargetPreviewSize;
	float mTargetPictureSize;

	private Camera.Size mCameraOptimalPreviewSize = null;
	private Camera.Size mCameraOptimalPictureSize = null;
	int mDisplayOrientation;
	

    @SuppressWarnings("deprecation")
	public cCameraPreview(Context context, Camera camera, float goalRatio, float previewSize, float pictureSize) {
        super(context);
        mContext = context;
        mCamera = camera;
        mTargetRatio = goalRatio;
        mTargetPreviewSize = previewSize;
        mTargetPictureSize = pictureSize;
        // Default rotation for the back camera in portrait; models listed in UpsideDownPhones get
        // 270 instead.
        mDisplayOrientation = 90;

        String sUpsideDownPhones = getResources().getString(R.string.UpsideDownPhones);
        // Each model in the list must be followed by a space, so a model name that is a prefix of
        // another does not match.
        if (sUpsideDownPhones.contains(Build.MODEL + " ")){
        	mDisplayOrientation = 270;
        }
        
        // Install a SurfaceHolder.Callback so we get notified when the
        // underlying surface is created and destroyed.
        SurfaceHolder holder = getHolder();
        holder.addCallback(this);
        // deprecated setting
        holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
	    // Fill the height, derive width from the preview's portrait ratio, and shrink both if that
	    // is too wide. E.g. 1280x720 preview, height 1000: width 1000*720/1280 = 562.
	    final int width = resolveSize(getSuggestedMinimumWidth(), widthMeasureSpec);
	    final int height = resolveSize(getSuggestedMinimumHeight(), heightMeasureSpec);

	    // First figure out the optimal sizes for preview and picture
	    getOptimalPreviewAndPictureSize(mTargetRatio, mTargetPreviewSize, mTargetPictureSize);

	    // fit the (portrait) preview into the available space, keeping its aspect ratio
	    int scaledChildWidth = height * mCameraOptimalPreviewSize.height / mCameraOptimalPreviewSize.width;
	    int scaledChildHeight = height;
	    if (scaledChildWidth > width) {
	        scaledChildHeight = scaledChildHeight * width / scaledChildWidth;
	        scaledChildWidth = width;
	    }

	    setMeasuredDimension(scaledChildWidth, scaledChildHeight);

	    // Parameters are applied on every measure; the camera keeps the last chosen sizes.
	    Camera.Parameters camParams = mCamera.getParameters();
	    camParams.setPreviewSize(mCameraOptimalPreviewSize.width, mCameraOptimalPreviewSize.height);
	    camParams.setPictureSize(mCameraOptimalPictureSize.width, mCameraOptimalPictureSize.height);
	    // make sure we use the highest jpeg quality
	    camParams.setJpegQuality(100);
	    mCamera.setParameters(camParams);
    }
	
    
    /**
     * Chooses the preview size closest to goalRatio (long side over short side, always >= 1) that
     * has a matching picture ratio and a side over 90% of minPreviewSize, then the picture size of
     * that ratio whose long side is closest to minPictureSize.
     */
    private void getOptimalPreviewAndPictureSize(float goalRatio, float minPreviewSize, float minPictureSize){
		double minDiff = Double.MAX_VALUE;
		
        // Size lists are cached; surfaceDestroyed clears only the preview list.
        if (mSupportedPreviewSizes == null) {
            mSupportedPreviewSizes = mCamera.getParameters().getSupportedPreviewSizes();
        }
    	
        if (mSupportedPictureSizes == null) {
            mSupportedPictureSizes = mCamera.getParameters().getSupportedPictureSizes();
        }

        for (Camera.Size size : mSupportedPreviewSizes) {
	        int suggestedHeight = size.height;
	        int suggestedWidth = size.width;
		    // make sure only resolutions that Camera supports are included
	        boolean bVerified = false;
		    // only include if a picture resolution also has the same aspect ratio
		    for (Camera.Size sizePic : mSupportedPictureSizes){
		    		// Ratios count as equal within 0.02, e.g. 720/1280 = 0.5625 vs 768/1366 =
		    		// 0.5622.
		    		float absDiffAspect = Math.abs( (float) sizePic.height / sizePic.width - (float) suggestedHeight / suggestedWidth );
		    		if (absDiffAspect < 0.02) bVerified = true;
		    }
			float currRatio = Math.max( (float) suggestedWidth / suggestedHeight, (float) suggestedHeight / suggestedWidth);
	    	// keep the size whose ratio is closest to the goal and that is large enough
			if ( (Math.abs(currRatio - goalRatio) < 0.99f*minDiff) &&
				  bVerified && 
				  ( (suggestedHeight > 0.90f*minPreviewSize) || (suggestedWidth > 0.90f*minPreviewSize) ) ){
				mCameraOptimalPreviewSize = size;
			    minDiff = Math.abs(currRatio - goalRatio);
		    	Log.d("SCCC", "Found new best "+String.valueOf(currRatio)+"  goal: "+String.valueOf(goalRatio)+ "  width " + String.valueOf(suggestedWidth) + "  height " + String.valueOf(suggestedHeight));
			}
	    }
		
		// With no size meeting the rules, the first supported preview size is used and the user is
		// warned.
		if (mCameraOptimalPreviewSize == null){
			mCameraOptimalPreviewSize = mSupportedPreviewSizes.get(0);
			Toast.makeText(mContext, mContext.getString(R.string.cameraproblem), Toast.LENGTH_LONG).show();
		}

		//determine corresponding picture size
    	minDiff = Double.MAX_VALUE;
	    // If no picture size matches the ratio, mCameraOptimalPictureSize stays as before, or
	    // takes the first supported picture size when there was none.
	    for (Camera.Size sizePic : mSupportedPictureSizes){
	    	float absDiffAspect = Math.abs( (float) sizePic.height / sizePic.width - (float) mCameraOptimalPreviewSize.height / mCameraOptimalPreviewSize.width );
	    	if (absDiffAspect < 0.02){
		        int suggestedSize = Math.max(sizePic.height, sizePic.width); 
		    	if ( Math.abs(suggestedSize - minPictureSize) < minDiff ){
		    		minDiff = Math.abs(suggestedSize - minPictureSize);
		    		mCameraOptimalPictureSize = sizePic;
		    	}
	    	}
	    }
	    if (mCameraOptimalPictureSize == null) mCameraOptimalPictureSize = mSupportedPictureSizes.get(0);
    }
    
    
    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // The Surface has been created, now tell the camera where to draw the preview.
        try {
        		if (mCamera != null) {
        			// Orientation must be set before the preview starts.
        			mCamera.setDisplayOrientation(mDisplayOrientation);
        			mCamera.setPreviewDisplay(holder);
        			mCamera.startPreview();
        		}
        } catch (IOException e) {
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // stop the preview and drop the references; releasing the Camera is left to the activity
        if (mCamera != null){
            mCamera.stopPreview();
            mCamera = null;
        }
        if (mSupportedPreviewSizes != null){
        	mSupportedPreviewSizes.clear();
        	mSupportedPreviewSizes = null;
        }

    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
        try {
			// Any failure, including a null camera after surfaceDestroyed, is swallowed silently.
			Camera.Parameters camParams = mCamera.getParameters();
			if (mCameraOptimalPreviewSize != null) {
				camParams.setPreviewSize(mCameraOptimalPreviewSize.width, mCameraOptimalPreviewSize.height);
			    camParams.setPictureSize(mCameraOptimalPreviewSize.width, mCameraOptimalPreviewSize.height);
				camParams.setJpegQuality(100);
			}
			mCamera.setDisplayOrientation(mDisplayOrientation);
			// start preview on the new surface
			mCamera.setPreviewDisplay(holder);
			mCamera.startPreview();
        } catch (Exception e){
        }

    }
}
