/*
 * Checks cImageTools' helpers directly on small bitmaps: the accumulated grey histogram, histogram
 * matching of a photo to a reference, inversion of a lookup table, the split of a scaling factor,
 * and the daily counter of free saves kept in preferences.
 */
package com.valdetro.beforeaftercam;

import static com.valdetro.beforeaftercam.cAppTest.ctx;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.preference.PreferenceManager;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules that the reference, the shot and saving rest on. */
@RunWith(RobolectricTestRunner.class)
public class cImageToolsTest {

	static Bitmap solid(int w, int h, int color) {
		Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		b.eraseColor(color);
		return b;
	}

	@Test
	public void histogramCountsEachPixelAtItsGreyValue() {
		Bitmap bm = solid(2, 1, Color.WHITE);
		bm.setPixel(0, 0, Color.rgb(10, 20, 30));
		// Grey 3*10 + 6*20 + 30 = 180 holds one pixel, 2550 the other; no mollifier.
		int[] acc = cImageTools.getGlobalAccHistogram(ctx(), bm, 0f);
		// The accumulated histogram is scaled so the last bin is 2550. Each of the two pixels adds
		// 1275: bins below 180 hold 0, bins 180 to 2549 hold 1275, and the white bin holds 2550.
		assertEquals(0, acc[179]);
		assertEquals(1275, acc[180]);
		assertEquals(1275, acc[2549]);
		assertEquals(2550, acc[2550]);
	}

	@Test
	public void matchingMovesThePhotoOntoTheReferenceTones() {
		// Dark photo: greys 200 and 600; bright reference: greys 1500 and 2000. The darker half of
		// the photo takes the darker tone of the reference.
		Bitmap photo = solid(2, 1, Color.rgb(60, 60, 60));
		photo.setPixel(0, 0, Color.rgb(20, 20, 20));
		Bitmap reference = solid(2, 1, Color.rgb(200, 200, 200));
		reference.setPixel(0, 0, Color.rgb(150, 150, 150));
		int[] accNew = cImageTools.getGlobalAccHistogram(ctx(), photo, 0.02f);
		int[] accRefInv = cImageTools.invertLUT(cImageTools.getGlobalAccHistogram(ctx(), reference, 0.02f));
		cImageTools.applyHistogramMatching(ctx(), photo, accNew, accRefInv);
		assertEquals(Color.rgb(150, 150, 150), photo.getPixel(0, 0));

		Bitmap black = solid(2, 2, Color.BLACK);
		cImageTools.applyHistogramMatching(ctx(), black, accNew, accRefInv);
		assertEquals(Color.BLACK, black.getPixel(0, 0));
	}

	@Test
	public void invertLUTInterpolatesBetweenNeighbours() {
		int[] doubling = new int[2551];
		// The table maps j to 2j, capped at 2550. Its inverse gives 52 at 104, and at 103, which
		// lies between 2*51 and 2*52, gives 51.
		for (int j = 0; j < doubling.length; j++) doubling[j] = Math.min(2550, 2 * j);
		int[] inv = cImageTools.invertLUT(doubling);
		assertEquals(0, inv[0]);
		assertEquals(52, inv[104]);
		assertEquals(51, inv[103]);
		assertEquals(2550, inv[2550]);
	}

	@Test
	public void computeScalingSplitsIntoPowerOfTwoAndFineFactor() {
		// The first value divided by the second is the reduction ratio. 3000x2000 into 1000x1000
		// is 3 = 2 / (2/3), 500x500 is 1/2 = 1 / 2, and a target width of 0 leaves the height
		// ratio 2.
		assertArrayEquals(new float[] {4f, 1f}, cImageTools.computeScaling(4000, 3000, 1000, 1000), 1e-4f);
		assertArrayEquals(new float[] {2f, 2f / 3f}, cImageTools.computeScaling(3000, 2000, 1000, 1000), 1e-4f);
		assertArrayEquals(new float[] {1f, 2f}, cImageTools.computeScaling(500, 500, 1000, 1000), 1e-4f);
		assertArrayEquals(new float[] {2f, 1f}, cImageTools.computeScaling(2000, 1000, 0, 500), 1e-4f);
	}

	@Test
	public void updateCounterCountsAndResetsEachDay() {
		// A value of 0 only reads the saves left and -1 uses one, starting from 3 a day. A stored
		// earlier date restores 3 even though SHOTSLEFT was 0.
		assertEquals(3, cImageTools.updateCounter(ctx(), 0));
		assertEquals(2, cImageTools.updateCounter(ctx(), -1));
		assertEquals(2, cImageTools.updateCounter(ctx(), 0));
		PreferenceManager.getDefaultSharedPreferences(ctx()).edit()
				.putString("LASTPICTUREDATE", "2001-01-01").putInt("SHOTSLEFT", 0).commit();
		assertEquals(3, cImageTools.updateCounter(ctx(), 0));
	}
}
