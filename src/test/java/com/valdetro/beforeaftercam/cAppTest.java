/*
 * Drives the app under Robolectric as a user would. Helpers launch the launcher activity, follow
 * the intent each screen starts and click views by their text. The tests check the terms screen,
 * preview sizing, the top line, zoom and overlay steps, the help and purchase screens and the
 * rating prompt. Camera capabilities are set through setCamera before startCamera, so the camera
 * screen finds them when it opens.
 */
package com.valdetro.beforeaftercam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.Camera;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** The start and the screens that need nothing but the resources. */
@RunWith(RobolectricTestRunner.class)
public class cAppTest {

	static Context ctx() {
		return RuntimeEnvironment.getApplication();
	}

	/** Starts the app from the launcher, as a phone does. */
	static Activity launch() {
		// The package's launch intent is handed to cAGBFirstTime, and setup() takes that activity
		// through create, start and resume.
		Intent i = ctx().getPackageManager().getLaunchIntentForPackage(ctx().getPackageName());
		return Robolectric.buildActivity(cAGBFirstTime.class, i).setup().get();
	}

	/** Builds the activity that a screen started last. */
	static <T extends Activity> T follow(Activity from, Class<T> expected) {
		// getNextStartedActivity removes the intent it returns, so each started activity can be
		// followed only once. If nothing was started, the next line fails with a
		// NullPointerException rather than an assertion.
		Intent next = shadowOf(from).getNextStartedActivity();
		assertEquals(expected.getName(), next.getComponent().getClassName());
		return Robolectric.buildActivity(expected, next).setup().get();
	}

	/** From the launcher to the camera screen, accepting the terms where they are shown. */
	static cBeforeAfterCam startCamera() {
		Activity first = launch();
		// Once the terms have been accepted in an earlier launch, the first screen finishes itself
		// during setup, so Accept is clicked only while it is still open.
		if (!first.isFinishing()) {
			clickText(first, "Accept");
		}
		return follow(first, cBeforeAfterCam.class);
	}

	static void press(View v) {
		// A touch down then up at the origin reaches the view's touch handling, which performClick
		// does not go through.
		v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
	}

	static void clickText(Activity a, String text) {
		clickText(a.getWindow().getDecorView(), text);
	}

	static void clickText(View root, String text) {
		// The searched text is the assertion message, so a failed lookup names the missing text.
		assertTrue(text, find(root, text));
	}

	/**
	 * A depth-first search that clicks the first TextView (buttons included) whose text equals the
	 * given text and returns performClick's result. Later matches are not clicked.
	 */
	private static boolean find(View v, String text) {
		if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) {
			return v.performClick();
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				if (find(((ViewGroup) v).getChildAt(i), text)) return true;
			}
		}
		return false;
	}

	static void setCamera(String key, String value) {
		// The tests rely on parameters set through one opened camera being seen by every later
		// Camera.open in the same test.
		Camera c = Camera.open();
		Camera.Parameters p = c.getParameters();
		p.set(key, value);
		c.setParameters(p);
		c.release();
	}

	@Test
	public void firstStartShowsTermsAndAcceptOpensCameraDeclineCloses() {
		Activity first = launch();
		assertEquals(ctx().getString(R.string.agb1), ((TextView) first.findViewById(R.id.agbtext)).getText().toString());
		clickText(first, "Decline");
		assertTrue(first.isFinishing());
		assertNull(shadowOf(first).getNextStartedActivity());

		first = launch();
		clickText(first, "Accept");
		assertTrue(PreferenceManager.getDefaultSharedPreferences(ctx()).getBoolean("EULA112", false));
		assertTrue(first.isFinishing());
		follow(first, cBeforeAfterCam.class);

		Activity later = launch();
		assertTrue(later.isFinishing());
		follow(later, cBeforeAfterCam.class);
	}

	@Test
	public void cameraScreenSizesThePreviewAndShowsTheTopLine() {
		cBeforeAfterCam cam = startCamera();
		// The default camera offers 4:3 previews and pictures: the preview keeps 3:4 in portrait.
		Camera.Parameters p = Camera.open().getParameters();
		assertEquals(320, p.getPreviewSize().width);
		assertEquals(240, p.getPreviewSize().height);
		assertEquals(800, p.getPictureSize().width);
		assertEquals(0.75f, cam.mCameraPreview.getWidth() / (float) cam.mCameraPreview.getHeight(), 0.01f);
		String top = ((TextView) cam.findViewById(R.id.btWebsite)).getText().toString();
		assertTrue(top, top.equals(ctx().getString(R.string.toptextwww)) || top.equals(ctx().getString(R.string.toptextemail)));
		assertNull(ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void previewWithoutFittingSizeTakesTheFirstAndWarns() {
		// Both lists are 11:9 only, so no preview fits the wanted ratio. The first preview size is
		// taken with a cameraproblem toast, and the picture size of that same ratio, 352, is
		// chosen.
		setCamera("preview-size-values", "176x144");
		setCamera("picture-size-values", "352x288");
		cBeforeAfterCam cam = startCamera();
		assertEquals(ctx().getString(R.string.cameraproblem), ShadowToast.getTextOfLatestToast());
		assertEquals(176, Camera.open().getParameters().getPreviewSize().width);
		assertEquals(352, Camera.open().getParameters().getPictureSize().width);
		// With no picture size of that ratio either, the first picture size is taken.
		setCamera("picture-size-values", "640x480,800x600");
		startCamera();
		assertEquals(640, Camera.open().getParameters().getPictureSize().width);
	}

	@Test
	public void topLineOpensWhatItShows() {
		boolean www = false, email = false;
		// Which of the two texts shows can differ between starts, so up to 40 starts are tried
		// until both have been clicked. The final assert fails if one never appeared.
		for (int n = 0; n < 40 && !(www && email); n++) {
			cBeforeAfterCam cam = startCamera();
			TextView top = (TextView) cam.findViewById(R.id.btWebsite);
			top.performClick();
			Intent i = shadowOf(cam).getNextStartedActivity();
			if (top.getText().toString().equals(ctx().getString(R.string.toptextwww))) {
				www = true;
				assertEquals(Intent.ACTION_VIEW, i.getAction());
				assertEquals("http://www.photoapp.example", i.getDataString());
			} else {
				email = true;
				// The email case wraps a SENDTO intent inside a chooser, so the target is read
				// from EXTRA_INTENT.
				Intent target = i.getParcelableExtra(Intent.EXTRA_INTENT);
				assertEquals(Intent.ACTION_CHOOSER, i.getAction());
				assertEquals(Intent.ACTION_SENDTO, target.getAction());
				assertEquals("mailto:contact@photoapp.example", target.getDataString());
			}
		}
		assertTrue(www && email);
	}

	@Test
	public void zoomStepsAnEleventhOfTheMaximumAndWraps() {
		setCamera("zoom-supported", "true");
		// With max zoom 30 a step is 30 / 11 = 2 in integer math. One press gives 2, fifteen give
		// 30, and the sixteenth wraps to 0.
		setCamera("max-zoom", "30");
		cBeforeAfterCam cam = startCamera();
		View zoom = cam.findViewById(R.id.btMenu1);
		press(zoom);
		assertEquals(2, Camera.open().getParameters().getZoom());
		for (int n = 0; n < 14; n++) press(zoom);
		assertEquals(30, Camera.open().getParameters().getZoom());
		press(zoom);
		assertEquals(0, Camera.open().getParameters().getZoom());
	}

	@Test
	public void overlayTransparencyStepsAndWraps() {
		cBeforeAfterCam cam = startCamera();
		View overlay = cam.findViewById(R.id.ivReferenceImage);
		assertEquals(0.5f, overlay.getAlpha(), 0.001f);
		float expected = 0.5f;
		// Starting from 0.5, the loop presses while the expected alpha is below 0.85. That is four
		// presses up to 0.9, and the next press wraps to 0.1.
		while (expected < 0.85f) {
			press(cam.findViewById(R.id.btMenu2));
			expected += 0.1f;
			assertEquals(expected, overlay.getAlpha(), 0.001f);
		}
		press(cam.findViewById(R.id.btMenu2));
		assertEquals(0.1f, overlay.getAlpha(), 0.001f);
	}

	@Test
	public void helpOpensTermsStoreFacebookAndExamples() {
		cBeforeAfterCam cam = startCamera();
		press(cam.findViewById(R.id.btMenu5));
		cHelpScreen help = follow(cam, cHelpScreen.class);

		clickText(help, "Terms");
		cAGBScreen terms = follow(help, cAGBScreen.class);
		assertEquals(ctx().getString(R.string.agb1), ((TextView) terms.findViewById(R.id.agbtext)).getText().toString());

		clickText(help, "Rate this app");
		// Rate and Facebook start view intents straight from the help screen, and only their data
		// strings are checked.
		assertEquals(ctx().getString(R.string.google_playstorelink), shadowOf(help).getNextStartedActivity().getDataString());
		clickText(help, "Facebook");
		assertEquals(ctx().getString(R.string.facebooklink), shadowOf(help).getNextStartedActivity().getDataString());

		clickText(help, "Examples");
		cExampleScreen examples = follow(help, cExampleScreen.class);
		WebView web = (WebView) examples.findViewById(R.id.webViewExamples);
		assertEquals("https://www.instagram.com/explore/tags/tt_beforeafter/", shadowOf(web).getLastLoadedUrl());
	}

	@Test
	public void cameraToggleOpensTheFullVersionScreen() {
		cBeforeAfterCam cam = startCamera();
		cam.findViewById(R.id.ivCameraToggle).performClick();
		follow(cam, cPurchase.class);
	}

	@Test
	public void fullVersionScreenOpensTheStorePage() {
		cBeforeAfterCam cam = startCamera();
		// Opens the full version screen by calling the method directly instead of through a
		// button.
		cam.showFullDialog();
		cPurchase purchase = follow(cam, cPurchase.class);
		clickText(purchase, purchase.getString(R.string.purchasebutton));
		Intent store = shadowOf(purchase).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertEquals(ctx().getString(R.string.fullversionlink), store.getDataString());
	}

	@Test
	public void ratingPromptFromTheFifthLaunchUntilRatedOrDeclined() {
		// Robolectric gives each test fresh preferences, so the launch counter starts at zero.
		// Starts one to four show no dialog and the fifth shows it.
		for (int n = 1; n < 5; n++) {
			startCamera();
			assertNull(ShadowAlertDialog.getLatestAlertDialog());
		}
		startCamera();
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(ask.isShowing());
		// Later has no listener, so the flag stays unset and the next start asks again.
		ask.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		// A dialog button click reaches its listener through a posted message, so the main looper
		// is run before anything is checked.
		ShadowLooper.idleMainLooper();

		// reset clears the latest dialog, so a null after the next start means that start showed
		// none.
		ShadowAlertDialog.reset();
		cBeforeAfterCam cam = startCamera();
		ask = ShadowAlertDialog.getLatestAlertDialog();
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		Intent store = shadowOf(cam).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertEquals(ctx().getString(R.string.google_playstorelink), store.getDataString());

		ShadowAlertDialog.reset();
		startCamera();
		// After Rate the flag is set, so this start neither counts nor asks.
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void ratingPromptNoThanksStopsIt() {
		for (int n = 1; n <= 5; n++) startCamera();
		// No thanks sets the same flag as Rate without opening the store.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		ShadowLooper.idleMainLooper();
		ShadowAlertDialog.reset();
		startCamera();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}
}
