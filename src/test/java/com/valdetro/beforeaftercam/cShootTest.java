/*
 * Runs the shooting flow on the camera screen under Robolectric. A shadow camera returns a solid
 * blue JPEG, setUp offers camera sizes that include 640x360 plus an infinity focus mode, and
 * helpers load a reference through the chooser and shoot. The tests check how the reference and
 * preview are sized, the combined picture and its viewer, sharing, saving against the daily
 * counter, the routes to the purchase screen, swapping sides and going back to the preview.
 */
package com.valdetro.beforeaftercam;

import static com.valdetro.beforeaftercam.cAppTest.ctx;
import static com.valdetro.beforeaftercam.cAppTest.follow;
import static com.valdetro.beforeaftercam.cAppTest.press;
import static com.valdetro.beforeaftercam.cAppTest.setCamera;
import static com.valdetro.beforeaftercam.cAppTest.startCamera;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.TimeUnit;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Load a reference, shoot, and the viewer. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = cShootTest.cJpegCamera.class)
public class cShootTest {

	/** The camera hands its picture over as a JPEG, as the device does: a blue 640x360 shot. */
	@Implements(Camera.class)
	public static class cJpegCamera extends ShadowCamera {
		/**
		 * The real Camera behind this shadow, passed to the callback as the camera that took the
		 * picture.
		 */
		@RealObject Camera mReal;

		@Implementation
		protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
			// The shutter and raw callbacks are never called. The JPEG callback runs synchronously
			// inside takePicture.
			jpeg.onPictureTaken(jpeg(640, 360, Color.BLUE), mReal);
		}
	}

	static byte[] jpeg(int w, int h, int color) {
		Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		b.eraseColor(color);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Even at quality 100 JPEG is lossy, which is why reddish and bluish only test loose
		// thresholds.
		b.compress(Bitmap.CompressFormat.JPEG, 100, out);
		return out.toByteArray();
	}

	cBeforeAfterCam mCam;

	@Before
	public void setUp() {
		// Gives any media source a 200 ms length and no preparation delay, so the shadow player
		// can handle whatever the screen plays.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(200, 0));
		// The background part of each AsyncTask runs at once on the calling thread. Results still
		// arrive through the main looper, which the helpers idle.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// 320x240 comes first and is the preview until a 16:9 reference asks for 640x360, which
		// both lists hold. The infinity focus mode is where a failed autofocus leads.
		setCamera("preview-size-values", "320x240,640x360");
		setCamera("picture-size-values", "640x480,640x360");
		setCamera("focus-mode-values", "auto,infinity");
		mCam = startCamera();
	}

	/** Chooses a picture file through the reference chooser. */
	void loadReference(byte[] content) throws Exception {
		// Before a shot btMenu4 opens the reference chooser. In the viewer after a shot the same
		// button swaps the sides.
		press(mCam.findViewById(R.id.btMenu4));
		Intent chooser = shadowOf(mCam).getNextStartedActivity();
		Intent get = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_GET_CONTENT, get.getAction());
		assertEquals("image/*", get.getType());
		File f = File.createTempFile("ref", ".jpg");
		FileOutputStream out = new FileOutputStream(f);
		out.write(content);
		out.close();
		// Delivers the picked file as the chooser's result, then idles the looper so the loading
		// finishes.
		shadowOf(mCam).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(f)));
		ShadowLooper.idleMainLooper();
	}

	/** Loads a red 16:9 landscape reference and shoots. */
	void shoot() throws Exception {
		loadReference(jpeg(320, 180, Color.RED));
		// btMenu3 starts a shot with an autofocus request, and the test answers that request by
		// hand with a failure.
		press(mCam.findViewById(R.id.btMenu3));
		Camera camera = ReflectionHelpers.getField(mCam, "mCamera");
		cJpegCamera shadow = (cJpegCamera) shadowOf(camera);
		assertTrue(shadow.hasRequestedAutoFocus());
		shadow.invokeAutoFocusCallback(false, camera);
		// A failed focus makes the screen switch the camera to infinity focus.
		assertEquals(Camera.Parameters.FOCUS_MODE_INFINITY, Camera.open().getParameters().getFocusMode());
		// Idling 1500 ms lets the delayed shot fire, and the second idle runs what taking the
		// picture posted.
		ShadowLooper.idleMainLooper(1500, TimeUnit.MILLISECONDS);
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void leavingBeforeTheShotFiresTakesNoPictureAndShootsAgainOnReturn() throws Exception {
		// A screen with its own controller, so the test can pause and resume it.
		ActivityController<cBeforeAfterCam> screen = Robolectric.buildActivity(cBeforeAfterCam.class).setup();
		mCam = screen.get();
		loadReference(jpeg(320, 180, Color.RED));
		press(mCam.findViewById(R.id.btMenu3));
		Camera camera = ReflectionHelpers.getField(mCam, "mCamera");
		shadowOf(camera).invokeAutoFocusCallback(true, camera);
		// Pausing before the 1500 ms delay has passed keeps the shot from firing, so no combined
		// bitmap is made.
		screen.pause();
		ShadowLooper.idleMainLooper(1500, TimeUnit.MILLISECONDS);
		assertEquals(null, mCam.mBmCombined);
		screen.resume();
		press(mCam.findViewById(R.id.btMenu3));
		// The camera field is read again because resuming may have stored a different instance.
		camera = ReflectionHelpers.getField(mCam, "mCamera");
		assertTrue(shadowOf(camera).hasRequestedAutoFocus());
	}

	static boolean reddish(int c) { return Color.red(c) > 150 && Color.blue(c) < 100; }
	static boolean bluish(int c) { return Color.blue(c) > 150 && Color.red(c) < 100; }

	@Test
	public void loadReferenceShowsItUprightAndThePreviewTakesItsRatio() throws Exception {
		assertEquals(320, Camera.open().getParameters().getPreviewSize().width);
		loadReference(jpeg(320, 180, Color.RED));
		// The 320x180 landscape reference is shown turned to 9:16, and the preview moves from
		// 320x240 to the 640x360 size of the same ratio.
		Bitmap shown = ((BitmapDrawable) ((ImageView) mCam.findViewById(R.id.ivReferenceImage)).getDrawable()).getBitmap();
		assertEquals(9f / 16f, shown.getWidth() / (float) shown.getHeight(), 0.01f);
		assertEquals(640, Camera.open().getParameters().getPreviewSize().width);
		assertEquals(360f / 640f, mCam.mCameraPreview.getWidth() / (float) mCam.mCameraPreview.getHeight(), 0.01f);
	}

	@Test
	public void unreadableReferenceWarns() throws Exception {
		// Bytes that do not decode as an image.
		loadReference("no picture".getBytes());
		assertEquals(ctx().getString(R.string.referenceCouldNotBeLoaded), ShadowToast.getTextOfLatestToast());
		press(mCam.findViewById(R.id.btMenu3));
		// Without a loaded reference, shooting only shows a warning.
		assertEquals(ctx().getString(R.string.warningNoRef), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void shootShowsReferenceAndPhotoSideBySide() throws Exception {
		shoot();
		ImageView viewer = (ImageView) mCam.findViewById(R.id.ivViewer);
		assertEquals(View.VISIBLE, viewer.getVisibility());
		Bitmap combined = mCam.mBmCombined;
		// The red reference fills the left half of the pair and the blue photo the right half.
		assertTrue(reddish(combined.getPixel(combined.getWidth() / 4, combined.getHeight() / 2)));
		assertTrue(bluish(combined.getPixel(3 * combined.getWidth() / 4, combined.getHeight() / 2)));
		// The landscape pair is turned back for the viewer.
		Bitmap shown = ((BitmapDrawable) viewer.getDrawable()).getBitmap();
		// The shown width equals the combined height, so the viewer holds the pair turned by a
		// quarter.
		assertEquals(combined.getHeight(), shown.getWidth());
		// The photo is cut to the part that the overlay covered.
		assertEquals(mCam.mBmRefCrop.getWidth() / (float) mCam.mBmRefCrop.getHeight(),
				mCam.mBmBitCrop.getWidth() / (float) mCam.mBmBitCrop.getHeight(), 0.03f);
	}

	@Test
	public void shareSavesTmpAndOpensTheChooser() throws Exception {
		shoot();
		// In the viewer btMenu1 shares: the picture is written to tmp.jpg and a SEND chooser
		// carries its Uri.
		press(mCam.findViewById(R.id.btMenu1));
		Intent chooser = shadowOf(mCam).getNextStartedActivity();
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
		assertEquals("tmp.jpg", stream.getLastPathSegment());
		assertNotNull(decode(new File(stream.getPath())));
	}

	static Bitmap decode(File f) throws Exception {
		byte[] data = Files.readAllBytes(f.toPath());
		return BitmapFactory.decodeByteArray(data, 0, data.length);
	}

	static File picturesDir() {
		return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), ctx().getString(R.string.appname));
	}

	@Test
	public void saveCombinedUsesOneFreeSaveOncePerPhoto() throws Exception {
		shoot();
		// Saves the same photo twice with the first option, yet the counter drops from 3 to 2 only
		// once.
		for (int n = 0; n < 2; n++) {
			press(mCam.findViewById(R.id.btMenu2));
			cAppTest.clickText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), ctx().getString(R.string.savingoption1));
		}
		// The saved file is named after the screen's mTimeStamp.
		File saved = new File(picturesDir(), mCam.mTimeStamp + "_combined.jpg");
		assertNotNull(decode(saved));
		assertEquals(2, cImageTools.updateCounter(ctx(), 0));
	}

	@Test
	public void fullVersionFeaturesLeadToThePurchaseScreen() throws Exception {
		shoot();
		// Save options 2 to 4 and btMenu5 in the viewer each start cPurchase, and none of them
		// uses up a save.
		for (int option = 2; option <= 4; option++) {
			press(mCam.findViewById(R.id.btMenu2));
			cAppTest.clickText(ShadowDialog.getLatestDialog().getWindow().getDecorView(),
					ctx().getString(option == 2 ? R.string.savingoption2 : option == 3 ? R.string.savingoption3 : R.string.savingoption4));
			follow(mCam, cPurchase.class);
		}
		press(mCam.findViewById(R.id.btMenu5));
		follow(mCam, cPurchase.class);
		assertEquals(3, cImageTools.updateCounter(ctx(), 0));
	}

	@Test
	public void noSavesLeftOpensThePurchaseScreenAndSavesNothing() throws Exception {
		// Today's date with 0 saves left makes btMenu2 go straight to cPurchase with a toast,
		// instead of opening the save dialog.
		PreferenceManager.getDefaultSharedPreferences(ctx()).edit()
				.putString("LASTPICTUREDATE", new SimpleDateFormat("yyyy-MM-dd").format(new Date()))
				.putInt("SHOTSLEFT", 0).commit();
		mCam = startCamera();
		shoot();
		// Clears any dialog shown earlier, so a null afterwards proves no save dialog opened.
		ShadowDialog.reset();
		press(mCam.findViewById(R.id.btMenu2));
		follow(mCam, cPurchase.class);
		assertEquals(ctx().getString(R.string.nosavingleft), ShadowToast.getTextOfLatestToast());
		assertEquals(null, ShadowDialog.getLatestDialog());
	}

	@Test
	public void swapChangesSides() throws Exception {
		shoot();
		// In the viewer btMenu4 swaps the halves, putting the photo on the left.
		press(mCam.findViewById(R.id.btMenu4));
		Bitmap combined = mCam.mBmCombined;
		assertTrue(bluish(combined.getPixel(combined.getWidth() / 4, combined.getHeight() / 2)));
		assertTrue(reddish(combined.getPixel(3 * combined.getWidth() / 4, combined.getHeight() / 2)));
	}

	@Test
	public void backReturnsToTheRunningPreview() throws Exception {
		shoot();
		// In the viewer btMenu3 goes back: the viewer hides, the overlay shows again and the
		// preview frame holds a single preview.
		press(mCam.findViewById(R.id.btMenu3));
		ShadowLooper.idleMainLooper();
		assertEquals(View.INVISIBLE, mCam.findViewById(R.id.ivViewer).getVisibility());
		assertEquals(View.VISIBLE, mCam.findViewById(R.id.ivReferenceImage).getVisibility());
		assertEquals(1, ((ViewGroup) mCam.findViewById(R.id.flCameraPreview)).getChildCount());
		// The device creates the new preview's surface.
		SurfaceHolder holder = mCam.mCameraPreview.getHolder();
		// Robolectric creates no surface, so the test calls surfaceCreated on each registered
		// callback. This lets the screen restart the preview with a 90-degree display orientation.
		for (SurfaceHolder.Callback c : shadowOf(mCam.mCameraPreview).getFakeSurfaceHolder().getCallbacks()) {
			c.surfaceCreated(holder);
		}
		Camera camera = ReflectionHelpers.getField(mCam, "mCamera");
		assertTrue(shadowOf(camera).isPreviewing());
		assertEquals(90, shadowOf(camera).getDisplayOrientation());
	}
}
