/*
 * Static bitmap helpers cover four jobs: loading images within a size bound, rotating and
 * mirroring them, saving JPEGs to a shared pictures folder, and keeping a per-day count of saves
 * in shared preferences. Histogram matching runs in order: getGlobalAccHistogram builds a
 * normalized cumulative histogram of an image, invertLUT turns one such table into its inverse,
 * and applyHistogramMatching hands the tables to a RenderScript script that rewrites the new
 * bitmap in place. All three use the same 2551-bin layout, with indices 0 to 2550. Loading decodes
 * twice, once for bounds and once for pixels, so each loader needs two streams over the same data.
 */
package com.valdetro.beforeaftercam;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v8.renderscript.Allocation;
import android.support.v8.renderscript.Element;
import android.support.v8.renderscript.RenderScript;
import android.widget.Toast;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

public class cImageTools
{

	/***************************************************************************
     * Rotate bitmap
     */
    static Bitmap rotateBitmap90(Bitmap sourceBitmap, boolean ccw)
    {
    	// The output swaps width and height. The translate moves the source centre onto the target
    	// centre, and the rotation then turns about that centre. For w=400 and h=300 the shift is
    	// (-50, 50), taking centre (200,150) to (150,200), the middle of the 300x400 target. Odd
    	// sizes lose half a pixel to integer division.
    	int w = sourceBitmap.getWidth();
    	int h = sourceBitmap.getHeight();
    	Bitmap targetBitmap = Bitmap.createBitmap(h, w, Bitmap.Config.ARGB_8888);
    	
    	Canvas canvas = new Canvas(targetBitmap);
    	Matrix matrix = new Matrix();
    	matrix.setTranslate(-(w-h)/2, -(h-w)/2);
    	if (ccw) matrix.postRotate(-90, h/2, w/2);
    	if (!ccw) matrix.postRotate(90, h/2, w/2);
    	canvas.drawBitmap(sourceBitmap, matrix, null);

    	return targetBitmap;
    }

    static Bitmap flipBitmapHorizontally(Bitmap sourceBitmap)
    {
    	int w = sourceBitmap.getWidth();
    	int h = sourceBitmap.getHeight();

    	Matrix matrix = new Matrix();
    	// A negative x scale mirrors left to right; createBitmap with this matrix shifts the
    	// result back into a w by h bitmap, and filter=true smooths the sampling.
    	matrix.preScale(-1.0f, 1.0f);

    	Bitmap targetBitmap = Bitmap.createBitmap(sourceBitmap, 0, 0, w, h, matrix, true); 

    	return targetBitmap;
    }

    static Bitmap rotateBitmap180(Bitmap sourceBitmap)
    {
    	int w = sourceBitmap.getWidth();
    	int h = sourceBitmap.getHeight();
    	Bitmap targetBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
    	
    	Canvas canvas = new Canvas(targetBitmap);
    	Matrix matrix = new Matrix();
    	// Rotating about the centre keeps width and height, so unlike the 90 degree case no
    	// translate is needed.
    	matrix.postRotate(180, w/2, h/2);
    	canvas.drawBitmap(sourceBitmap, matrix, null);

    	return targetBitmap;
    }


    /***************************************************************************
     * Compute two scalings for a rectangle such that the first one can be used with inSampleSize to get within a factor 2 of 
     * the final size and the second one does a fine resize.
     */
    static float [] computeScaling(int origWidth, int origHeight, int fitInWidth, int fitInHeight)
    {
    	float downSampleW = 1.0f;
    	float downSampleH = 1.0f;

    	// A non-positive fit size leaves that axis at factor 1, so only the other axis limits the
    	// result.
    	if (fitInWidth > 0) downSampleW = ((float) origWidth)/ (float) fitInWidth;
    	if (fitInHeight > 0) downSampleH = ((float)origHeight)/ (float) fitInHeight;
    	float factor = Math.max(downSampleW, downSampleH);

    	// The coarse factor is the largest power of two not above factor, but at least 1, which
    	// suits inSampleSize; orig/coarse*fine equals orig/factor. For 3000x2000 into 1000x1000:
    	// factor 3, coarse 2, fine 2/3, giving 1000x667. For 4000x3000: factor 4, coarse 4, fine
    	// 1. A smaller source with factor 0.5 gets coarse 1 and fine 2, so it is enlarged.
    	float factorCoarse = Math.max ( (float) Math.floor( Math.pow(2, Math.floor( Math.log(factor)/Math.log(2) ))), 1.0f);
    	float factorFine = factorCoarse / factor;

    	float []factors = { factorCoarse, factorFine};
    	return factors;
    }


    /***************************************************************************
     * Load image from ByteArray into a Bitmap of the given maximum size (conserves aspect ratio)
     * a non-positive width or height means full size
     */  
    static Bitmap loadBitmapFromByteArray(byte[] byteSourceToRead, int maxWidth, int maxHeight)
    {
    	Bitmap res;
    	try {
    		// Two separate streams over the same bytes are needed because the bounds pass consumes
    		// the first; any exception makes the result null.
    		InputStream inputStream = new ByteArrayInputStream(byteSourceToRead);
    		InputStream inputStream2 = new ByteArrayInputStream(byteSourceToRead);
    		res = loadBitmapFromInputStream(inputStream, inputStream2, maxWidth, maxHeight);
    		inputStream.close();
    		inputStream2.close();
    	}
    	catch (Exception e){ res = null;}
    	return res;
    }


    /***************************************************************************
     * Load image from Uri into a Bitmap of the given maximum size (conserves aspect ratio)
     * a non-positive width or height means full size
     */  
    static Bitmap loadBitmapFromUri(Context ctx, Uri selectedImageUri, int maxWidth, int maxHeight)
    {
    	Bitmap res;
    	try {
    		// The content URI is opened twice for the same reason; a failure to open or decode
    		// returns null.
    		InputStream inputStream = ctx.getContentResolver().openInputStream(selectedImageUri);
    		InputStream inputStream2 = ctx.getContentResolver().openInputStream(selectedImageUri);
    		res = loadBitmapFromInputStream(inputStream, inputStream2, maxWidth, maxHeight);
    		inputStream.close();
    		inputStream2.close();
    	}
    	catch (Exception e){ res = null;}

    	return res;
    }


    /***************************************************************************
     * Load image from InputStream into a Bitmap of the given maximum size (conserves aspect ratio)
     * a non-positive width or height means full size
     */  
    static Bitmap loadBitmapFromInputStream(InputStream inputStream, InputStream inputStream2, int maxWidth, int maxHeight)
    {
    	// Decode image size
    	BitmapFactory.Options o = new BitmapFactory.Options();
    	// A bounds-only decode fills outWidth and outHeight without allocating pixels.
    	o.inJustDecodeBounds = true;
    	BitmapFactory.decodeStream(inputStream, null, o);

    	// Compute downsampling in powers of 2		
    	float [] scaling = {1.0f, 1.0f};
    	// Both limits must be positive for any scaling; otherwise the image loads at full size
    	// with both factors 1.
    	if ((maxHeight > 0) && (maxWidth>0)){
    		scaling = computeScaling(o.outWidth,  o.outHeight, maxWidth, maxHeight);
    	}

    	// Decode image at required downscaled size
    	BitmapFactory.Options o2 = new BitmapFactory.Options();
    	o2.inJustDecodeBounds = false;
    	// The power-of-two coarse factor goes to the decoder, which does most of the shrinking
    	// while reading.
    	o2.inSampleSize = (int)scaling[0];
    	Bitmap bmLoaded = BitmapFactory.decodeStream(inputStream2, null, o2);

    	// Resize to the desired size
    	Bitmap bmFinalSize;
    	Matrix matrix = new Matrix();
    	matrix.postScale(scaling[1], scaling[1]);
    	// An exact 1.0 skips the copy and returns the decoded bitmap itself.
    	if (scaling[1]==1.0f){
    		bmFinalSize = bmLoaded;
    	} else {
    		bmFinalSize = Bitmap.createBitmap(bmLoaded, 0, 0, bmLoaded.getWidth(), bmLoaded.getHeight(), matrix,false); 
    	}

    	return bmFinalSize;
    }

    
    

    
    /***************************************************************************
     * Save
     */
    static String saveImage(Context ctx, String filen, Bitmap bmToSave, int angleRotation) 
    {
    	// getExternalDirName ends with a separator, so filen is only the file name.
    	String absFilen = getExternalDirName(ctx) + filen;
    	// Reduce angleRotation to at most 360
    	while (angleRotation > 360) { angleRotation -= 360; }
    	// Rotate as necessary
    	if (angleRotation == 90)  {bmToSave = rotateBitmap90(bmToSave, false); }
    	// After reducing values above 360, only exact 90, 180 and 270 rotate. For example 450
    	// becomes 90, while 0, 360, negative or other angles are saved as given. Rotation produces
    	// a new bitmap and leaves the caller's untouched.
    	if (angleRotation == 270)  {bmToSave = rotateBitmap90(bmToSave, true); }
    	if (angleRotation == 180)  {bmToSave = rotateBitmap180(bmToSave);}

    	try {
            //Write file
            FileOutputStream fos = new FileOutputStream(new File(absFilen));

            // Writes a JPEG at quality 100.
            bmToSave.compress(Bitmap.CompressFormat.JPEG, 100, fos);

            //Cleanup
            fos.flush();
            fos.close();

    	} catch (Exception e){
			// On any write failure the user gets a toast and the caller gets null instead of a
			// path.
			Toast.makeText(ctx, "Saving not possible", Toast.LENGTH_LONG).show();
			return null;
    	}

		//Ask the media scanner to index the new file
    	Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
    	// The scan broadcast for the exact file path lets apps reading the media store see the new
    	// picture.
    	intent.setData(Uri.fromFile(new File(absFilen)));
    	ctx.sendBroadcast(intent);

    	return absFilen;
    }
    
    static String getExternalDirName(Context ctx){
    	String dirName = null;
        //get directory
        File mediaStorageDir = new File(Environment.getExternalStoragePublicDirectory(
                  Environment.DIRECTORY_PICTURES), ctx.getResources().getString(R.string.appname));
    	// The folder is created when needed; the result is null when it neither exists nor can be
    	// made.
    	if (mediaStorageDir.exists() || mediaStorageDir.mkdirs()) dirName = mediaStorageDir.getPath() + File.separator;
    	
    	return dirName;
    }


    /***************************************************************************
     * Get and update Counter
     */
    static int updateCounter(Context ctx, int increment){
    	// create date stamp
    	  String currDate = new SimpleDateFormat("yyyy-MM-dd").format(new Date());

    	// get preferences       
    	  SharedPreferences prefs =  PreferenceManager.getDefaultSharedPreferences(ctx);	
    	  // The fallback stored date lies before any current date, so the first call always takes
    	  // the daily reset.
    	  String prevDate = prefs.getString ("LASTPICTUREDATE", "2000-01-01");
    	  // The default of 3 equals the value a daily reset restores.
    	  int savingsLeft = prefs.getInt("SHOTSLEFT", 3);
    	  
    	  SharedPreferences.Editor prefsEditor = prefs.edit();
    	  
    	// Check daily reset
    	  SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
    	  Date currDateObj; 
    	  Date prevDateObj;
    	  try {
    		  currDateObj = format.parse(currDate);
        	  prevDateObj = format.parse(prevDate);
        	  // The reset happens only when today is later than the stored date, and only here is
        	  // that date rewritten. Example: with 1 left earlier today and increment -1 the
        	  // result is 0; on a new day the count resets to 3 and the call returns 2.
        	  if (currDateObj.after(prevDateObj)){
            	  savingsLeft = 3; //Daily reset
            	  prefsEditor.putString("LASTPICTUREDATE", currDate); 
        	  } 
    	  } catch (Exception e){ 
    	  } 

    	// Decrease/increase counter and store to disk  
    	  savingsLeft += increment;
    	  // The increment may be negative to spend a save or zero to just read; the sum is stored
    	  // without clamping.
    	  prefsEditor.putInt("SHOTSLEFT", savingsLeft);
    	  // apply() writes to disk asynchronously; the returned value is already the new count.
    	  prefsEditor.apply();
    	  
    	  return savingsLeft;
    }
    

    
    /***************************************************************************
     * Compute Accumulated Histogram (global)
     */
    static int[] getGlobalAccHistogram (Context ctx, Bitmap bm, float mollifier){
        Allocation allocBmp = null;
        Allocation allocHist = null;

        // Bins 0 to 2550, the same count invertLUT and applyHistogramMatching use.
        final int numHistBinsIn = 10*255+1;
        
        int [] histogram = new int[numHistBinsIn];
        int [] accHistogram = new int[numHistBinsIn];
        for (int i=0; i<numHistBinsIn; i++) histogram[i] = 0;
        
        // create renderscript and script
        RenderScript rs = RenderScript.create(ctx.getApplicationContext());
        try {
        	allocBmp = Allocation.createFromBitmap(rs, bm, Allocation.MipmapControl.MIPMAP_NONE, Allocation.USAGE_SCRIPT);
        	// A buffer of 32-bit ints, filled from the zeroed array, that the script writes its
        	// counts into.
        	allocHist = Allocation.createSized(rs, Element.I32(rs), histogram.length);
        	allocHist.copyFrom(histogram);
        } catch (OutOfMemoryError e) {}
          
        ScriptC_imagetoolsglobalacchistogram script = new ScriptC_imagetoolsglobalacchistogram(rs, ctx.getResources(), R.raw.imagetoolsglobalacchistogram);

        // call the thing
        script.bind_gHist(allocHist);
        script.set_gScript(script);
        script.set_gIn(allocBmp);
        // The script gets the same allocation as both input and output.
        script.set_gOut(allocBmp);
        script.invoke_filter();
        // copy the result back from allocation to array
        allocHist.copyTo(histogram);
        script.destroy();
        rs.destroy();
        
        //Add mollifier
        int numPix = bm.getWidth() * bm.getHeight();
        // The mollifier spreads numPix*mollifier extra counts evenly over the bins, so the
        // cumulative curve tends toward a straight line as it grows. Example: 1000x1000 pixels and
        // 0.1 give mv = 100000/2551 = 39.
        int mv = (int) ( (float) numPix * mollifier /  numHistBinsIn);
        
        //Compute accumulated histogram
        accHistogram[0] = histogram[0];
        for (int i=1; i<numHistBinsIn; i++){
        	// Bin 0 gets no mollifier and every later bin adds mv, so the last entry is the total
        	// count plus 2550*mv.
        	accHistogram[i] = accHistogram[i-1] + histogram[i] + mv; //mollify
        }
        
        // This factor maps the last entry to exactly 2550; entries stay nondecreasing after
        // rounding.
        float factor = (numHistBinsIn-1) / (float) accHistogram[numHistBinsIn-1];
        
        //scale to the range 0 .. numHistBinsIn-1
        for (int i=0; i<numHistBinsIn; i++){
        	accHistogram[i] = Math.round(accHistogram[i] * factor);
        }
        

        return accHistogram;
    }
      

    /***************************************************************************
     * Invert look-up table (CPU)
     */
    static int[] invertLUT(int[] LUTin) {
        // LUTin is expected to be nondecreasing with 2551 entries, like getGlobalAccHistogram's
        // output; the output maps each value back to the index where LUTin first reaches it.
        final int numHistBinsIn = 10*255+1;

    	int [] LUTout = new int[numHistBinsIn];
    	
    	LUTout[0] = 0;
    	
        // Loop through all possible grey values and find inverse LUT value
    	for (int i=1; i<numHistBinsIn; i++){
        	// If no entry reaches i, LUTout[i] keeps its default of 0.
        	int j = 0;
        	//locate nearest successor
        	while (j < numHistBinsIn){
        		// The first j whose value reaches i is found by a linear scan, so the whole
        		// inversion takes time quadratic in the bin count.
        		if (i <= LUTin[j]) {
        			int prevj = Math.max(j-1, 0);
        			int dist = LUTin[j] - LUTin[prevj];
        			// A flat step, including j=0 where prevj equals j, takes j itself.
        			if (dist == 0) LUTout[i] = j;
        			//linearly interpolate between neighbors if possible
        			if (dist > 0) {
        				// This interpolates between prevj and j by where i falls between their
        				// values, truncating. Example: LUTin[4]=10, LUTin[5]=20 and i=15 give
        				// (5*4+5*5)/10 = 4.5, stored as 4.
        				float newvalue = ((LUTin[j] - i)*prevj + (i - LUTin[prevj])*j) / (float) dist;
        				LUTout[i] = (int) newvalue;
        			}
        			break;
        		}
        		j++;
        	}
        }
    	// The endpoints are pinned to 0 and 2550 whatever LUTin holds.
    	LUTout[numHistBinsIn-1] = numHistBinsIn-1;
    	return LUTout;
    }

    
    /***************************************************************************
     * Apply histogram matching renderscript
     */
    static void applyHistogramMatching(Context ctx, Bitmap bmNew, int[] histRef, int[] histNewInv){

        // Both tables must hold at least this many entries, since copy1DRangeFrom copies exactly
        // numHistBins values.
        final int numHistBins = 10*255+1;
        
        // create renderscript and script
        RenderScript rs = RenderScript.create(ctx.getApplicationContext());
        Allocation allocBmp = null;
        Allocation allocHistRef = null;
        Allocation allocHistNewInv = null;
        
        try {
        	allocBmp = Allocation.createFromBitmap(rs, bmNew, Allocation.MipmapControl.MIPMAP_NONE, Allocation.USAGE_SCRIPT);
        	allocHistRef = Allocation.createSized(rs, Element.I32(rs), numHistBins);
        	allocHistNewInv = Allocation.createSized(rs, Element.I32(rs), numHistBins);
        } catch (OutOfMemoryError e) {}

        ScriptC_imagetoolshistogrammatching histScript = new ScriptC_imagetoolshistogrammatching(rs, ctx.getResources(), R.raw.imagetoolshistogrammatching);

        // set the arrays
        allocHistRef.copy1DRangeFrom(0, numHistBins, histRef);
        allocHistNewInv.copy1DRangeFrom(0, numHistBins, histNewInv);
        histScript.bind_gAccHistRef(allocHistRef);
        histScript.bind_gAccHistNewInv(allocHistNewInv);
       
        // apply
        histScript.set_gScript(histScript);
        histScript.set_gIn(allocBmp);
        // Input and output share one allocation, so the script rewrites pixels in place.
        histScript.set_gOut(allocBmp);
        // After the filter, copyTo writes the pixels back into bmNew, so the caller's bitmap
        // changes and nothing is returned.
        histScript.invoke_filter();

        // store result to bitmap
        allocBmp.copyTo(bmNew);

        //Cleanup
        histScript.destroy();
        // A fresh RenderScript context is created and destroyed on every call, as in
        // getGlobalAccHistogram.
        rs.destroy();
        
    }

    
}
