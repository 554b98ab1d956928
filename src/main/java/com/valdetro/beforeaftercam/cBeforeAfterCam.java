/*
 * Runs a camera screen that overlays a half-transparent reference photo from the gallery on the
 * live preview, takes a new shot, and shows the two side by side in a viewer. A reference is
 * picked with btMenu4 and loaded in onActivityResult, which also computes its cumulative histogram
 * and reopens the camera at the reference's aspect ratio. btMenu3 autofocuses and posts
 * mTakePictureRunnable, whose JPEG bytes go through mPicture to cProcessingAfterCapture; that task
 * crops both images in prepareImages, joins them in combineImages and switches to the viewer. The
 * flags mViewing and mBusy decide what each button does, and freeResources and allocateResources
 * release and reopen the camera around the viewer, the gallery and pauses.
 */
package com.valdetro.beforeaftercam;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.Camera;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;
import android.text.TextUtils;
import android.view.Display;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class cBeforeAfterCam extends Activity {

	/**
	 * Null whenever the camera is released; the shutter runnable and freeResources both check it.
	 */
	private Camera  mCamera = null;
	cCameraPreview  mCameraPreview = null;
	Handler mHandler = null;
	Bitmap  		mBmReference;
	Bitmap 			mBmCaptured;
	/**
	 * Set once a reference bitmap has loaded; btMenu3 refuses to capture until then.
	 */
	boolean 		mIsReferenceAvailable;
	/**
	 * Long side over short side of the reference, so always at least 1; a 3000x4000 reference
	 * gives 1.333.
	 */
	float			mTargetAspectRatio;  
	/**
	 * Multiplies the screen size to get the requested picture size; with a 1920 pixel screen the
	 * preview target is 960 and the picture target 7680.
	 */
	float			mResolutionFactor;
	int				mZoomLevel;
	/**
	 * True when the loaded reference was wider than tall; drives the 90 degree rotations in the
	 * viewer and when saving.
	 */
	boolean 		mIsLandscape;
	FrameLayout 	mPreview;
	MediaPlayer 	mMedPlay1;
	MediaPlayer 	mMedPlay2;
	Animation		mAnimationFadeOut;
	ImageView 		mIvFlash;
	ImageView 		mIvViewer;
	ImageView		mIvReferenceImage;
	/**
	 * Set while a capture is in progress; blocks zoom, gallery, help, links and a second capture.
	 */
	boolean 		mBusy; 
	/**
	 * True while the side-by-side viewer is shown; every button switches its role on this flag,
	 * and allocateResources will not open the camera while it is set.
	 */
	boolean 		mViewing;
	boolean 		mMatchContrast;
	/**
	 * Alpha of the reference overlay, cycled by btMenu2 in steps of 0.1.
	 */
	float			mRefTransparency;
	/**
	 * Longer screen side in pixels, used as the decode bound for both bitmaps.
	 */
	int				mScreenSize; 
	/**
	 * 0 shows the web text and opens a browser, 1 shows the mail text and opens a mail chooser.
	 */
	int 			mTopDisplay;	
	/**
	 * Cumulative histograms of the reference and the capture; the inverse of the reference one is
	 * the lookup used for histogram matching.
	 */
	int[] 			mAccHistRef;
	int[] 			mAccHistNew;
	int[] 			mAccHistRefInv;
	/**
	 * Raw JPEG bytes of the last capture, kept after decoding the screen-sized copy.
	 */
	byte[] 			mData;
	List<String> 	mSupportedFocusModes;          
	Bitmap 			mBmBitCrop;
	Bitmap 			mBmRefCrop;
	Bitmap 			mBmBitCropMatched;
	Bitmap 			mBmCombined;
	/**
	 * 0 draws the reference in the left half, 1 in the right half.
	 */
	int 			mImageOrder;
	String 			mTimeStamp;
	int 			mCombinedw;
	int 			mCombinedh;
	/**
	 * Reset by viewerstart so the save counter drops at most once per captured pair.
	 */
	boolean 		mHasAlreadyBeenSaved;
	/**
	 * Remaining saves as returned by cImageTools.updateCounter; btMenu2 opens the save dialog only
	 * while it is above zero.
	 */
	int				mSavingsLeft;
	     
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);

        mPreview = (FrameLayout) findViewById(R.id.flCameraPreview);

		mMedPlay1=MediaPlayer.create(this, R.raw.charge);
		mMedPlay2=MediaPlayer.create(this, R.raw.shutter);        
        mAnimationFadeOut = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fadeout);
        mIvReferenceImage = (ImageView) findViewById(R.id.ivReferenceImage);	  
	    mIvViewer = (ImageView) findViewById(R.id.ivViewer);	
	    mIvFlash	= (ImageView) findViewById(R.id.ivFlash);
	    
	    // Get the screen size and aspect ratio
	    Display display = getWindowManager().getDefaultDisplay();
	    Point size=new Point();
	    display.getSize(size);
	    // The larger of width and height, so a 1080x1920 display gives 1920 regardless of
	    // orientation.
	    mScreenSize=Math.max(size.x,size.y);

	    // Randomly choose between www or email version
	    if (Math.random()>0.5)
	    	mTopDisplay=1;
	    else
	       	mTopDisplay=0;

	    TextView toptext =(TextView) findViewById(R.id.btWebsite);
	    if (mTopDisplay==0)	       
	    	toptext.setText(getResources().getString(R.string.toptextwww));
	    if (mTopDisplay==1)	     
	    	toptext.setText(getResources().getString(R.string.toptextemail));

	    //Set up button listeners
	    connectListeners();

	    //Set up camera
	    mTargetAspectRatio=1;
	    mResolutionFactor=4.0f;
	    // Opens the camera now; onResume calls this again, but the null check inside stops a
	    // second open.
	    allocateResources(mTargetAspectRatio,0.5f*mScreenSize, mResolutionFactor*mScreenSize);
	    mHandler = new Handler();

	   	// Initialize parameters
	    mSavingsLeft=cImageTools.updateCounter(getApplicationContext(),0);
	    mBusy=false;
	    mIsReferenceAvailable=false;
	    mZoomLevel=0;
	    mRefTransparency=0.5f;
	    mIvReferenceImage.setAlpha(mRefTransparency);
	    mMatchContrast=false;
	    mImageOrder=0;

	    // Rating
	    cRateApp.app_launched(this);
     
	    // Runs on mHandler after focusing: white flash overlay, shutter sound, then takePicture
	    // with only the JPEG callback mPicture, and finally the fade animation that hides the
	    // flash.
	    mTakePictureRunnable = new Runnable() 
	    {
    		public void run() 
    		{
    			// The camera is released when the screen is left before the shot fires.
    			if (mCamera == null) return;
    			mIvFlash.setBackgroundColor(Color.WHITE);
    			mIvFlash.setVisibility(View.VISIBLE);
    			mIvFlash.bringToFront();
    			mMedPlay2.start();
    			mCamera.takePicture(null, null, mPicture);
    			mIvFlash.startAnimation(mAnimationFadeOut);
    		}
	     };
	}
	
	/**
	 * Writes the current zoom level into the camera parameters; does nothing when c is null or
	 * zoom is unsupported, so callers need not check either.
	 */
	void setCameraZoom(Camera c,int level)
	{   
		// Set zoom level of camera 
		
		if (c!=null)
		{
			Camera.Parameters params = c.getParameters();
			if (params.isZoomSupported())
			{
				params.setZoom(mZoomLevel);
				c.setParameters(params);
			}	
		}    
	}
		
	/**
	 * Camera.open returns the first back-facing camera; any exception while opening ends the
	 * activity.
	 */
	private void safeCameraOpen() 
	{
		
		// Open the Camera in preview mode
		try 
		{
			// Open the camera 
			mCamera = Camera.open();
		} 
		catch (Exception e) 
		{
			finish();
		}
	}
	
	
	@Override
	protected void onResume() 
	{
	    super.onResume();	   
	    // Reopens the camera after a pause; while the viewer is shown allocateResources leaves it
	    // closed.
	    allocateResources(mTargetAspectRatio,0.5f*mScreenSize, mResolutionFactor*mScreenSize);
	}
	
	@Override
    protected void onPause() 
	{
	    super.onPause();
	    // Releases the camera so other apps can use it while this screen is hidden.
	    freeResources();	   
	}
	     
    @Override
    public void onDestroy() 
    {
        super.onDestroy();
        // The sound players are only released here, after the camera, because they live for the
        // whole activity.
        freeResources();
        if(mMedPlay1 != null)mMedPlay1.release();
    	if(mMedPlay2 != null)mMedPlay2.release();
    }
    
   
	/**
	 * Opens the camera and attaches a new cCameraPreview sized by the three targets; it acts only
	 * when no camera is open and the viewer is not shown, so callers that want new sizes must call
	 * freeResources first.
	 */
	private void allocateResources(float targetAspectRatio,float targetPreviewSize, float targetPictureSize) 
	{
		// Allocates the camera in live preview mode
		
		if (!mViewing)
		{
			// Leaving the viewer or resuming clears a stale busy flag; while viewing it is kept.
			mBusy=false;
		}
		
		try 
		{
			if ((mCamera == null)&&(!mViewing))
			{
				// Open the camera and add the preview layout to the UI
				safeCameraOpen();
				mCameraPreview = new cCameraPreview(this,mCamera,targetAspectRatio,targetPreviewSize,targetPictureSize);
				setCameraZoom(mCamera,mZoomLevel);			
				// The preview view goes into the frame layout under the reference overlay;
				// freeResources removes it again.
				mPreview.addView(mCameraPreview);				
		        Camera.Parameters parameters = mCamera.getParameters();
		        // Stored so btMenu3 can choose auto or infinity focus without querying the camera
		        // again.
		        mSupportedFocusModes = parameters.getSupportedFocusModes();
		        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
		        params.gravity = Gravity.CENTER_HORIZONTAL;
		        mCameraPreview.setLayoutParams(params);
			}
		} 
		catch (Exception e) 
		{
			finish();
		}	
	}

	/**
	 * Order matters: the preview view is removed and its surface callback detached before the
	 * camera is released, so the preview no longer reaches the freed camera; a second call with no
	 * camera open only runs the garbage collector.
	 */
	private void freeResources() 
	{
		// Frees the resources of the preview
		if (mCamera != null) 
		{
			mPreview.removeAllViews();
			mCameraPreview.getHolder().removeCallback(mCameraPreview);
			mCameraPreview=null;
			mCamera.release();
			mCamera = null;
		}		
		System.gc();
	}
	
	Runnable mTakePictureRunnable;
	
	/**
	 * The combined image is built in portrait orientation and rotated 90 degrees here, with the
	 * direction chosen by mIsLandscape.
	 */
	void viewerimageupdate()
	{
		// Updates the image in the viewer
		mIvViewer.setImageBitmap(cImageTools.rotateBitmap90(mBmCombined,mIsLandscape));
		mIvViewer.invalidate();
	
	}

	/**
	 * Switches to the viewer: sets mViewing before freeing the camera so later allocateResources
	 * calls stay idle, then retextures the five buttons for share, save, back, swap and contrast
	 * roles.
	 */
	void viewerstart()
	{
		// Starts the viewer modus
		
		mViewing=true;
		mHasAlreadyBeenSaved=false;
		
		mIvViewer.setVisibility(View.VISIBLE);			
		mIvReferenceImage.setVisibility(View.GONE);
		mIvFlash.setVisibility(View.GONE);
		// The camera is not needed while the still image is shown and is reopened by viewerstop.
		freeResources();
		
		ImageView button2 = (ImageView) findViewById(R.id.btMenu2);	
		ImageView button1 = (ImageView) findViewById(R.id.btMenu1);	
		ImageView button3 = (ImageView) findViewById(R.id.btMenu3);	
		ImageView button4 = (ImageView) findViewById(R.id.btMenu4);	
		ImageView button5 = (ImageView) findViewById(R.id.btMenu5);	
		ImageView buttontoggle = (ImageView) findViewById(R.id.ivCameraToggle);	
		buttontoggle.setVisibility(View.INVISIBLE);		
		
		button4.setImageResource(R.drawable.slide22);
		button3.setImageResource(R.drawable.slide01);
	    button2.setImageResource(R.drawable.slide04);
	    button1.setImageResource(R.drawable.slide02);
	    if (mMatchContrast)
	    	button5.setImageResource(R.drawable.slide19);
	    if  (!mMatchContrast)
	    	button5.setImageResource(R.drawable.slide17);

	    TextView toptext =(TextView) findViewById(R.id.btWebsite);
	    if (mSavingsLeft>0)
		    toptext.setText("  FREE VERSION - Save "+mSavingsLeft+" more photo(s) today (limit of 3 per day)");
	    else
		    toptext.setText("  You have already saved 3 photos today - upgrade to full version!");
		// A marquee only scrolls when the TextView is single-line, focusable and selected, so all
		// of these calls are needed for the long save-count text to move.
		toptext.setSingleLine();
		toptext.setEllipsize(TextUtils.TruncateAt.MARQUEE);
		toptext.setHorizontallyScrolling(true);
		toptext.setFocusableInTouchMode(true);
		toptext.setSelected(true);
		toptext.setMarqueeRepeatLimit(100);
	}
	
	
	/**
	 * Restores the camera icons and top text, then clears mViewing before allocateResources,
	 * because that method refuses to open the camera while viewing.
	 */
	void viewerstop()
	{
		// Stops the viewer modus
		
		ImageView button1 = (ImageView) findViewById(R.id.btMenu1);	
		ImageView button2 = (ImageView) findViewById(R.id.btMenu2);	
		ImageView button3 = (ImageView) findViewById(R.id.btMenu3);	
		ImageView button4 = (ImageView) findViewById(R.id.btMenu4);
		ImageView button5 = (ImageView) findViewById(R.id.btMenu5);
		
		button3.setImageResource(R.drawable.slide10);
	    button2.setImageResource(R.drawable.slide08);
	    button1.setImageResource(R.drawable.slide06);
	    button4.setImageResource(R.drawable.slide13);
	    button5.setImageResource(R.drawable.slide11);

	    ImageView buttontoggle = (ImageView) findViewById(R.id.ivCameraToggle);	
		buttontoggle.setVisibility(View.VISIBLE);	
	    
	    TextView toptext =(TextView) findViewById(R.id.btWebsite);
	    if (mTopDisplay==0)	       
	    	toptext.setText(getResources().getString(R.string.toptextwww));
	    if (mTopDisplay==1)	     
	    	toptext.setText(getResources().getString(R.string.toptextemail));

	    mViewing=false;
		allocateResources(mTargetAspectRatio,0.5f*mScreenSize, mResolutionFactor*mScreenSize);
		mIvReferenceImage.setVisibility(View.VISIBLE);			
		mIvViewer.setVisibility(View.INVISIBLE);
	
	}
	

    private void publishFacebook(String filename)
    {
    	
		if(Build.VERSION.SDK_INT>=24){
			try{
			Method m = StrictMode.class.getMethod("disableDeathOnFileUriExposure");
			m.invoke(null);}
			catch(Exception e) {
				e.printStackTrace();
			}
		}
		// Shares the given file with any app that accepts images, passing a file URI plus the
		// subject and description strings.
		Intent sendIntent = new Intent(Intent.ACTION_SEND);
		sendIntent.setType("image/*");
		sendIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.postsubject));
		sendIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(filename)));
		sendIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.postdescription));
		startActivity(Intent.createChooser(sendIntent,getResources().getText(R.string.postchooser)));
	
    }
    
    /**
     * Opens the cPurchase screen; several buttons in viewer mode lead here.
     */
    public void showFullDialog()
    {    	 
        Intent nextScreen = new Intent(getApplicationContext(), cPurchase.class);
        startActivity(nextScreen);
    }
    
    private class cProcessingHighRes extends AsyncTask<Void, Integer, Boolean> 
    {

		@Override
		protected void onPreExecute() 
		{
			mBusy=true;
			mIvFlash.setBackgroundColor(Color.BLACK);
			mIvFlash.setVisibility(View.VISIBLE);
			mIvFlash.bringToFront();
		}

		@Override
		protected void onPostExecute(Boolean result) 
		{
			Toast.makeText(getApplicationContext(), getString(R.string.savingoption4)+" was saved",  Toast.LENGTH_LONG).show();
			mIvFlash.setVisibility(View.GONE);
			mBusy=false;
		}

		@Override
		protected Boolean doInBackground(Void... params) 
		{
			// Compute rotation angle from the model of the phone and whether landscape mode was used
			int rot_angle=90;		
			if (getResources().getString(R.string.UpsideDownPhones).contains(Build.MODEL + " "))
				rot_angle=90+180;
			if (mIsLandscape)
				rot_angle=rot_angle+270;
										
			Bitmap bmHighRes=cImageTools.loadBitmapFromByteArray(mData, 0, 0);	
			
			if (mMatchContrast)
			{					
				cImageTools.applyHistogramMatching(getApplicationContext(),bmHighRes,mAccHistNew,mAccHistRefInv);
			}
			
			if (!mMatchContrast)
			{
				cImageTools.saveImage(getApplicationContext(), mTimeStamp+"_highres"+".jpg", bmHighRes,rot_angle);
			}
			
			if (mMatchContrast)
			{				
				cImageTools.saveImage(getApplicationContext(), mTimeStamp+"_matched"+"_highres"+".jpg", bmHighRes,rot_angle);				
			}

			bmHighRes.recycle();
			
			return true;
		}
    }
		

    /**
     * Turns the captured JPEG into the side-by-side image off the UI thread, then shows it in the
     * viewer.
     */
    private class cProcessingAfterCapture extends AsyncTask<byte[], Integer, Boolean> 
    {

		@Override
		protected void onPreExecute() 
		{			
			// Each new capture starts with the unmatched composition.
			mMatchContrast=false;
		}

		@Override
		protected void onPostExecute(Boolean result) 
		{
			
			// Cleared before viewerstart so the viewer buttons are not blocked.
			mBusy=false;
			viewerimageupdate();
			mIvFlash.clearAnimation();
			mIvFlash.setVisibility(View.GONE);
			// Called after the viewer image is set, so the camera is released only once the result
			// is on screen.
			viewerstart();
		}

		@Override
		protected Boolean doInBackground(byte[]... data) 
		{
			mData = data[0];			
			// Process reference image and viewfinder image			
			boolean rotdir=getResources().getString(R.string.UpsideDownPhones).contains(Build.MODEL + " ");						
			// Decoded with the screen size as bound so the working copy stays small; the
			// full-resolution bytes stay in mData.
			mBmCaptured=cImageTools.loadBitmapFromByteArray(mData, mScreenSize, mScreenSize);
			mBmCaptured=cImageTools.rotateBitmap90(mBmCaptured,rotdir);
			// Compute the histogram of the new image
			mAccHistNew=cImageTools.getGlobalAccHistogram(getApplicationContext(),mBmCaptured,0.02f); // 2 % left and right are cut for background histogram	
			// Reads the on-screen sizes of the overlay and the preview view; mCameraPreview is
			// still set here because viewerstart, which frees it, runs only in onPostExecute.
			prepareImages(mBmReference,mBmCaptured);
			mBmCaptured.recycle();			
			mBmCombined=combineImages(mMatchContrast,mImageOrder);
			
			return true;
		}
    }
	
    
    /**
     * Receives the JPEG bytes from takePicture; if the task cannot start, the activity is closed.
     */
    Camera.PictureCallback mPicture = new Camera.PictureCallback() {	        
	    		@Override
	    		public void onPictureTaken(byte[] data, Camera c)
	    		{
	    			try
	    			{		    					    					
	    				new cProcessingAfterCapture().execute(data);
	    			} 
	    			catch (Exception e) 
	    			{
	    				finish();
	    			}
	    		}
	    	};
	  
	  	  
	    /**
	     * Builds the save dialog in code: a header image matching the contrast mode and four
	     * buttons, of which only the first saves, the other three open the purchase screen.
	     */
	    private void showSaveDialog()
	    {   	    	   
	    	final Dialog dialog = new Dialog(this);
	    	dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		    LinearLayout ll =new LinearLayout(this);
		    ll.setOrientation(LinearLayout.VERTICAL);
		    ll.setPadding(8,10, 8,10);
		    ll.setBackgroundColor(Color.BLACK);
			
		    ImageView iv= new ImageView(this);
		    
		    if (!mMatchContrast)
		    	iv.setImageResource(R.drawable.resdialogoff);
		    if (mMatchContrast)
			    iv.setImageResource(R.drawable.resdialogon);
		    iv.setAdjustViewBounds(true);
		    ll.addView(iv);
		    
			//Add button
		    Button b1 =new Button(this);
		    b1.setText(R.string.savingoption1);
		    b1.setBackgroundColor(Color.WHITE);	    
		    b1.setScaleX(1.25f);
		    b1.setScaleY(1.25f);
			b1.setOnClickListener(new View.OnClickListener() 
			{
		    	@Override
		    	public void onClick(View v) 
		    	{		    		
		    		String fn=null;
		    		
		    		if (!mMatchContrast)
		    			fn=cImageTools.saveImage(getApplicationContext(), mTimeStamp+"_combined"+".jpg",mBmCombined,mIsLandscape ? 270:0);
		    		if (mMatchContrast)
		    			fn=cImageTools.saveImage(getApplicationContext(), mTimeStamp+"_matched"+"_combined"+".jpg",mBmCombined, !mIsLandscape ? 0:270);
    				if (fn!=null)
	    			{
	    				Toast.makeText(getApplicationContext(), getString(R.string.savingoption1)+" was saved",  Toast.LENGTH_LONG).show();
	    				// Spends a save only on the first successful save after a capture, so
	    				// repeated taps on the same pair cost one.
	    				if (!mHasAlreadyBeenSaved)
	    					mSavingsLeft=cImageTools.updateCounter(getApplicationContext(),-1);
	    				mHasAlreadyBeenSaved=true;
	    			}
		    		dialog.dismiss();
		    	}
		    });
			ll.addView(b1);
		
			
			
		    //Add button
		    Button b2 =new Button(this);
		    b2.setText(R.string.savingoption2);
		    b2.setBackgroundColor(Color.WHITE);	    
		    b2.setScaleX(1.25f);
		    b2.setScaleY(1.25f);
		    b2.setOnClickListener(new View.OnClickListener() 
			{
		    	@Override
		    	public void onClick(View v) 
		    	{
		    		showFullDialog();
		    		dialog.dismiss();
		    	}
		    });
	
		    ll.addView(b2);
			
		    //Add button
		    Button b3 =new Button(this);
		    b3.setText(R.string.savingoption3);
		    b3.setBackgroundColor(Color.WHITE);	    
		    b3.setScaleX(1.25f);
		    b3.setScaleY(1.25f);
		    b3.setOnClickListener(new View.OnClickListener() 
			{
		    	@Override
		    	public void onClick(View v) 
		    	{
		    		showFullDialog();
		    		dialog.dismiss();
		    	}
		    });
	
		    ll.addView(b3);
			

		    //Add button
		    Button b4 =new Button(this);
		    b4.setText(R.string.savingoption4);
		    b4.setBackgroundColor(Color.WHITE);	    
		    b4.setScaleX(1.25f);
		    b4.setScaleY(1.25f);
		    b4.setOnClickListener(new View.OnClickListener() 
			{
		    	@Override
		    	public void onClick(View v) 
		    	{
		    		showFullDialog();
		    		dialog.dismiss();	
		    	}
		    });
	
		    ll.addView(b4);
		    
			dialog.setContentView(ll);
			dialog.show();
						
	    }

	   


    /**
     * Request code for the gallery chooser started by btMenu4, checked again in onActivityResult.
     */
    private static final int SELECT_PICTURE = 1;
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		// Called after a request to load a referenced image from the photo library
		
	    if (resultCode == RESULT_OK) 
	    {
	        if (requestCode == SELECT_PICTURE) 
	        {	        
	        	// Free the camera and load the referenced image
	        	freeResources();	        	
	            Uri selectedImageUri = data.getData();
	            // Bounded by the screen size like the captured image; null means the picked item
	            // could not be decoded and the old reference stays.
	            mBmReference=cImageTools.loadBitmapFromUri(getApplicationContext(),selectedImageUri,mScreenSize,mScreenSize);	     
	            if (mBmReference==null)
	            {
	            	Toast.makeText(getApplicationContext(), getString(R.string.referenceCouldNotBeLoaded),  Toast.LENGTH_LONG).show();
	            }
	            else
	            {
		            mIsReferenceAvailable=true;
		            mIsLandscape=mBmReference.getHeight()<mBmReference.getWidth();		            
		            if (mIsLandscape)
		            	mBmReference=cImageTools.rotateBitmap90(mBmReference,false);
		            mAccHistRef=cImageTools.getGlobalAccHistogram(getApplicationContext(),mBmReference,0.02f); // 2 % left and right are cut for background histogram
		            // The inverted lookup maps capture levels back onto reference levels during
		            // histogram matching.
		            mAccHistRefInv=cImageTools.invertLUT(mAccHistRef);		            
		            mIvReferenceImage.setImageBitmap(mBmReference);
		            mIvReferenceImage.invalidate();
		            // The max of both ratios always yields the long-side ratio, e.g. 3000x4000 and
		            // 4000x3000 both give 1.333.
		            mTargetAspectRatio=Math.max(((float)mBmReference.getWidth()/(float)mBmReference.getHeight()),((float)mBmReference.getHeight()/(float)mBmReference.getWidth()));
		            allocateResources(mTargetAspectRatio,0.5f*mScreenSize, mResolutionFactor*mScreenSize);
	            }
	        }
	    }
	}
	
	
	/**
	 * Crops the captured and reference bitmaps to the part both views cover on screen, makes a
	 * histogram-matched copy of the captured crop, and records the size of one half of the
	 * combined image.
	 */
	public void prepareImages(Bitmap ref,Bitmap bit)
	{ 
		 // This function outputs the cropped versions of the preview/reference images
		 
		 int sc_refw = mIvReferenceImage.getWidth();
		 int sc_refh = mIvReferenceImage.getHeight();
		 int full_refh = ref.getHeight();
		 int full_refw = ref.getWidth(); 
		 int sc_imgw = mCameraPreview.getWidth();  
		 int sc_imgh = mCameraPreview.getHeight();   
		 int full_imgh = bit.getHeight();
		 int full_imgw = bit.getWidth();  
		 int sc_fitw = Math.min(sc_imgw,sc_refw);
		 int sc_fith = Math.min(sc_imgh,sc_refh); 
		 
		 // Width is trimmed equally on both sides, height only from the bottom; e.g. a 1080 wide
		 // preview under a 900 wide overlay gives (1080-900)/1080/2 = 0.083, keeping the middle
		 // 83.3 percent.
		 float imgcropw_rel  = ((float) sc_imgw - (float) sc_fitw)/(float) sc_imgw/2 ;
		 float imgcroph_rel  = ((float) sc_imgh - (float) sc_fith)/(float) sc_imgh;
		 float refcropw_rel  = ((float) sc_refw - (float) sc_fitw)/(float) sc_refw/2 ;
		 // With a 1920 high overlay and a 1440 high preview, (1920-1440)/1920 = 0.25, so the
		 // reference keeps its top 75 percent.
		 float refcroph_rel  = ((float) sc_refh - (float) sc_fith)/(float) sc_refh ;

		// Screen fractions are applied to the full bitmap sizes, so the crop works whatever
		// resolution each bitmap was decoded at.
		mBmBitCrop=Bitmap.createBitmap(bit,(int) (imgcropw_rel*full_imgw),0,(int)((1-(2*imgcropw_rel))*full_imgw), (int)((1-imgcroph_rel)*full_imgh));  
		mBmRefCrop=Bitmap.createBitmap(ref,(int) (refcropw_rel*full_refw),0,(int)((1-(2*refcropw_rel))*full_refw), (int)((1-refcroph_rel)*full_refh)); 	  
				  
		 // A separate copy is matched so mBmBitCrop stays unmatched for the other composition.
		 mBmBitCropMatched=Bitmap.createBitmap(mBmBitCrop);	
		 cImageTools.applyHistogramMatching(getApplicationContext(),mBmBitCropMatched,mAccHistNew,mAccHistRefInv);
				 
		 // Each half takes the larger crop size; the smaller crop is stretched to fill its half in
		 // combineImages.
		 mCombinedh=Math.max(mBmRefCrop.getHeight(),mBmBitCrop.getHeight());
		 mCombinedw=Math.max(mBmRefCrop.getWidth(),mBmBitCrop.getWidth());                  
	} 
	
	/**
	 * Draws the reference crop and either the matched or the plain capture into a canvas two
	 * halves wide; order 0 puts the reference left, order 1 right, and any other value leaves the
	 * canvas empty.
	 */
	public Bitmap combineImages(boolean adjust,int order)
	{ 	
		 // This function creates a combined image of the cropped version of preview/reference images	 	
		 Bitmap cs=Bitmap.createBitmap(2*mCombinedw, mCombinedh, Bitmap.Config.ARGB_8888);
		 Canvas comboImage = new Canvas(cs);

		 if (order==0)
		 {
			 if (adjust)
			 {
				 comboImage.drawBitmap(mBmRefCrop, null, new Rect(0, 0, mCombinedw, mCombinedh), null);
				 comboImage.drawBitmap(mBmBitCropMatched, null, new Rect(mCombinedw, 0, 2*mCombinedw, mCombinedh), null);
			 }
			 if (!adjust)
			 {
				 comboImage.drawBitmap(mBmRefCrop, null, new Rect(0, 0, mCombinedw, mCombinedh), null);
				 comboImage.drawBitmap(mBmBitCrop, null, new Rect(mCombinedw, 0, 2*mCombinedw, mCombinedh), null);
			 }	 
		 }
		 if (order==1)
		 {
			 if (adjust)
			 {
				 comboImage.drawBitmap(mBmRefCrop, null, new Rect(mCombinedw, 0, 2*mCombinedw, mCombinedh), null);
				 comboImage.drawBitmap(mBmBitCropMatched, null, new Rect(0, 0, mCombinedw, mCombinedh), null);
			 }
			 if (!adjust)
			 {
				 comboImage.drawBitmap(mBmRefCrop, null, new Rect(mCombinedw, 0, 2*mCombinedw, mCombinedh), null);
				 comboImage.drawBitmap(mBmBitCrop, null, new Rect(0, 0, mCombinedw, mCombinedh), null);
			 }			 
		 }
		 
		 return cs;
	} 
	
	
	
	private void connectListeners()
	{
		final ImageView button1 = (ImageView) findViewById(R.id.btMenu1);	
		final ImageView button2 = (ImageView) findViewById(R.id.btMenu2);		
		final ImageView button3 = (ImageView) findViewById(R.id.btMenu3);		
		final ImageView button4 = (ImageView) findViewById(R.id.btMenu4);		
		final ImageView button5 = (ImageView) findViewById(R.id.btMenu5);	
		final TextView  toptext = (TextView) findViewById(R.id.btWebsite);
		ImageView buttontoggle = (ImageView) findViewById(R.id.ivCameraToggle);

		// The camera toggle icon only opens the purchase screen.
		buttontoggle.setOnClickListener(new View.OnClickListener() 
		{
    	@Override
	    public void onClick(View v) 
	    	{
	    	showFullDialog();
	    	}
		});
		
		
		
		// Acts only when idle and outside the viewer; mTopDisplay chooses between opening the
		// website and starting a feedback mail.
		toptext.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				if ((!mBusy)&&(!mViewing))
				{
					if (mTopDisplay==0)
					{
						String url = "http://www.photoapp.example";
						Intent i = new Intent(Intent.ACTION_VIEW);
						i.setData(Uri.parse(url));
						startActivity(i);
					}
					
					if (mTopDisplay==1)
					{
						Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:contact@photoapp.example")); 
						emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Feedback beforeaftercamfull");
						startActivity(Intent.createChooser(emailIntent, "Send feedback using"));
						
					}
				}
			}
		});
		
		// In the viewer this shares the combined image after saving it as tmp.jpg; otherwise it
		// steps the zoom on release.
		button1.setOnTouchListener(new View.OnTouchListener() 
		{
			@Override
			public boolean onTouch(View v, MotionEvent event) 
			{
				boolean handled=false;
				if (mViewing)
				{
					if (event.getAction() == MotionEvent.ACTION_DOWN) 
					{
						button1.setImageResource(R.drawable.slide03);
						handled = true;
					} 
					else if (event.getAction() == MotionEvent.ACTION_UP) 
					{
						button1.setImageResource(R.drawable.slide02);
						String fn=cImageTools.saveImage(getApplicationContext(), "tmp.jpg",mBmCombined, mIsLandscape ? 270:0);
	    				if (fn!=null)
	    					publishFacebook(fn);
						handled = true;
					}
				}
				if (!mViewing)
				{
					if (event.getAction() == MotionEvent.ACTION_DOWN) 
					{
						button1.setImageResource(R.drawable.slide07);
						handled = true;
					} 
					else if (event.getAction() == MotionEvent.ACTION_UP) 
					{
						if (!mBusy)
						{
							Camera.Parameters params = mCamera.getParameters();
							if (params.isZoomSupported())
							{
								int maxZoomLevel = params.getMaxZoom();
								// Step is a tenth of the range with a floor of 1; with maxZoom 30
								// the step is 2, levels run 0 to 30, and the next step to 32 wraps
								// back to 0.
								mZoomLevel=mZoomLevel+Math.max(1,maxZoomLevel/11); // 11 zoom steps
								if (mZoomLevel>maxZoomLevel)
									mZoomLevel=0;
								setCameraZoom(mCamera,mZoomLevel);
							}
						}						
						button1.setImageResource(R.drawable.slide06);
						handled = true;
					}
				}
				return handled;
			}
		});
		
		
		// In the viewer this opens the save dialog while saves remain, else the purchase screen;
		// otherwise it cycles the overlay transparency.
		button2.setOnTouchListener(new View.OnTouchListener() 
		{
			@Override
			public boolean onTouch(View v, MotionEvent event) 
			{
				boolean handled=false;
				if (mViewing)
				{
					if (event.getAction() == MotionEvent.ACTION_DOWN) 
					{
						button2.setImageResource(R.drawable.slide05);
						handled = true;
					} 
					else if (event.getAction() == MotionEvent.ACTION_UP) 
					{
						button2.setImageResource(R.drawable.slide04);	
						if (mSavingsLeft<=0)
						{
							showFullDialog();
							Toast.makeText(getApplicationContext(), getString(R.string.nosavingleft),  Toast.LENGTH_SHORT).show();
						}
						if (mSavingsLeft>0)
							showSaveDialog();
						handled = true;
					}
				}
				if (!mViewing)
				{
					if (event.getAction() == MotionEvent.ACTION_DOWN) 
					{
						button2.setImageResource(R.drawable.slide09);
						handled = true;
					} 
					else if (event.getAction() == MotionEvent.ACTION_UP) 
					{
						button2.setImageResource(R.drawable.slide08);
						// From the starting 0.5 the alpha climbs in steps of 0.1 and wraps to 0.1
						// once it exceeds 1.0.
						mRefTransparency=mRefTransparency+0.1f;
						if (mRefTransparency>1.0f)
							mRefTransparency=0.1f;
						mIvReferenceImage.setAlpha(mRefTransparency);
						handled = true;
					}
				}
				return handled;
			}
		});
		
		// Reacts on touch down: in the viewer it returns to the camera, without a reference it
		// warns, and when idle it starts the timed capture.
		button3.setOnTouchListener(new View.OnTouchListener() 
		{
			@Override
			public boolean onTouch(View v, MotionEvent event) 
			{
				boolean handled=false;
				if (event.getAction() == MotionEvent.ACTION_DOWN) 
				{
					if (mViewing)
					{
						viewerstop();
						handled = true;
					}				
					else if (((!mViewing)&&(!mIsReferenceAvailable)))
					{
						Toast.makeText(getApplicationContext(), getString(R.string.warningNoRef),  Toast.LENGTH_SHORT).show();
						handled = true;
					}
					else if ((!mBusy)&&(!mViewing)&&(mIsReferenceAvailable))
					{											
						mMedPlay1.start();
						// Start time for the 1.5 second countdown that the charge sound plays
						// over.
						final long acquisitionMS = System.currentTimeMillis();
						getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
						mBusy=true;
						// Shared prefix for the file names of this capture's saved images.
						mTimeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date()); 														
						final Camera.Parameters params = mCamera.getParameters();
						if (mSupportedFocusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO))
						{
							params.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
							mCamera.setParameters(params);
						}
						mCamera.autoFocus(new Camera.AutoFocusCallback()
						{
							@Override
							public void onAutoFocus(boolean success, Camera camera) 
							{
								// If focusing fails the camera falls back to infinity focus when
								// supported and refocuses without waiting for the result.
								if (!success)
								{									
									if (mSupportedFocusModes.contains(Camera.Parameters.FOCUS_MODE_INFINITY))
									{
										params.setFocusMode(Camera.Parameters.FOCUS_MODE_INFINITY);
										mCamera.setParameters(params);
									}					
									mCamera.autoFocus(null);
								}
								// Waits whatever remains of 1.5 seconds since the press, at least
								// 50 ms; focus taking 400 ms gives 1100 ms, taking 2000 ms gives
								// 50 ms.
								long delayMS=Math.max(50,1500-(System.currentTimeMillis()-acquisitionMS)); // delay 1.5 seconds if needed
								mHandler.postDelayed(mTakePictureRunnable,delayMS);
							}
						});					
						handled = true;
					}	
				} 
				return handled;
			}
		});
		
		// In the viewer this swaps the halves and redraws; otherwise it opens the gallery chooser
		// when idle.
		button4.setOnTouchListener(new View.OnTouchListener() 
		{
			@Override
			public boolean onTouch(View v, MotionEvent event) 
			{
				boolean handled=false;
				if (mViewing)
				{
					handled = true;
					if (event.getAction() == MotionEvent.ACTION_DOWN) 
					{
						button4.setImageResource(R.drawable.slide23);
					} 
					else if (event.getAction() == MotionEvent.ACTION_UP) 
					{
						// Toggles between 0 and 1 and recomposes with the current contrast mode.
						mImageOrder=mImageOrder+1;
						if (mImageOrder>1)
							mImageOrder=0;
						mBmCombined=combineImages(mMatchContrast,mImageOrder);
						viewerimageupdate();
						button4.setImageResource(R.drawable.slide22);
					}
				}
				else if (event.getAction() == MotionEvent.ACTION_DOWN) 
				{
					button4.setImageResource(R.drawable.slide14);
					handled = true;
				} 
				else if (event.getAction() == MotionEvent.ACTION_UP) 
				{
					if ((!mBusy)&&(!mViewing))
					{
						Intent intent = new Intent();
				    	intent.setType("image/*");
				    	intent.setAction(Intent.ACTION_GET_CONTENT);
				    	startActivityForResult(Intent.createChooser(intent, "Select Picture"), SELECT_PICTURE);
					}		
					button4.setImageResource(R.drawable.slide13);
					handled = true;
				}				
				return handled;
			}
		});
		
		// In the viewer this keeps the unmatched image and opens the purchase screen; otherwise it
		// opens the help screen when idle.
		button5.setOnTouchListener(new View.OnTouchListener() 
		{
			@Override
			public boolean onTouch(View v, MotionEvent event) 
			{
				boolean handled=false;
				if (mViewing)
				{
					if (event.getAction() == MotionEvent.ACTION_DOWN) 
					{
						if (mMatchContrast)
							button5.setImageResource(R.drawable.slide20);
						if (!mMatchContrast)
							button5.setImageResource(R.drawable.slide18);
						handled = true;
					} 
					else if (event.getAction() == MotionEvent.ACTION_UP) 
					{	
						// Because the flag is forced to false just before, the icon always ends on
						// the unmatched state.
						mMatchContrast=false;
						showFullDialog();
						if (mMatchContrast)
							button5.setImageResource(R.drawable.slide19);
						if (!mMatchContrast)
							button5.setImageResource(R.drawable.slide17);
						handled = true;
					}
				}				
				else if (event.getAction() == MotionEvent.ACTION_DOWN) 
				{
					button5.setImageResource(R.drawable.slide12);
					handled = true;
				} 
				else if (event.getAction() == MotionEvent.ACTION_UP) 
				{
					if (!mBusy)
					{
				        Intent nextScreen = new Intent(getApplicationContext(), cHelpScreen.class);
				        startActivity(nextScreen);
					}
					button5.setImageResource(R.drawable.slide11);
					handled = true;
				}
				return handled;
			}
		});
		
	}
}
