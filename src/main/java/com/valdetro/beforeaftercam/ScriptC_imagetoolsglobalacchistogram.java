/*
 * Counts pixels into a grey-value histogram. invoke_filter copies the bound input pixels and the
 * current histogram into Java arrays, adds one count per pixel and writes the array back, so
 * earlier counts are kept.
 */
package com.valdetro.beforeaftercam;

import android.content.res.Resources;
import android.support.v8.renderscript.Allocation;
import android.support.v8.renderscript.RenderScript;
import android.support.v8.renderscript.ScriptC;

/**
 * Histogram kernel: counts each pixel of gIn into gHist at its grey value 3*R + 6*G + B
 * (0 .. 2550).
 */
public class ScriptC_imagetoolsglobalacchistogram extends ScriptC {

	private Allocation mHist;
	private Allocation mIn;

	public ScriptC_imagetoolsglobalacchistogram(RenderScript rs, Resources resources, int id) {
		super(rs, resources, id);
	}

	public void bind_gHist(Allocation v) { mHist = v; }
	public void set_gScript(ScriptC v) { }
	public void set_gIn(Allocation v) { mIn = v; }
	public void set_gOut(Allocation v) { }

	public void invoke_filter() {
		int[] pixels = new int[mIn.getBytesSize() / 4];
		int[] hist = new int[mHist.getBytesSize() / 4];
		mIn.copyTo(pixels);
		mHist.copyTo(hist);
		for (int p : pixels) {
			hist[grey(p)]++;
		}
		mHist.copyFrom(hist);
	}

	/**
	 * The weights 3:6:1 give 0 for black and 3*255 + 6*255 + 255 = 2550 for white, so the
	 * histogram needs 2551 bins.
	 */
	static int grey(int p) {
		return 3 * ((p >> 16) & 0xFF) + 6 * ((p >> 8) & 0xFF) + (p & 0xFF);
	}
}
