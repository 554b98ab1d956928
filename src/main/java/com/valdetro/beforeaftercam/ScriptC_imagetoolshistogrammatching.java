package com.valdetro.beforeaftercam;

import android.content.res.Resources;
import android.support.v8.renderscript.Allocation;
import android.support.v8.renderscript.RenderScript;
import android.support.v8.renderscript.ScriptC;

/**
 * Histogram matching kernel: a pixel of gIn with grey g gets the grey
 * gAccHistNewInv[gAccHistRef[g]], its R, G and B scaled by the same factor (black stays black,
 * alpha is kept), and is written to gOut.
 */
public class ScriptC_imagetoolshistogrammatching extends ScriptC {

	private Allocation mAccHistRef;
	private Allocation mAccHistNewInv;
	private Allocation mIn;
	private Allocation mOut;

	public ScriptC_imagetoolshistogrammatching(RenderScript rs, Resources resources, int id) {
		super(rs, resources, id);
	}

	public void bind_gAccHistRef(Allocation v) { mAccHistRef = v; }
	public void bind_gAccHistNewInv(Allocation v) { mAccHistNewInv = v; }
	public void set_gScript(ScriptC v) { }
	public void set_gIn(Allocation v) { mIn = v; }
	public void set_gOut(Allocation v) { mOut = v; }

	public void invoke_filter() {
		int[] pixels = new int[mIn.getBytesSize() / 4];
		// Both tables are indexed by grey 0 .. 2550, the second one by the values the first
		// yields.
		int[] accHistRef = new int[mAccHistRef.getBytesSize() / 4];
		int[] accHistNewInv = new int[mAccHistNewInv.getBytesSize() / 4];
		mIn.copyTo(pixels);
		mAccHistRef.copyTo(accHistRef);
		mAccHistNewInv.copyTo(accHistNewInv);
		for (int i = 0; i < pixels.length; i++) {
			int p = pixels[i];
			int g = ScriptC_imagetoolsglobalacchistogram.grey(p);
			// Grey 0 is pure black; skipping it avoids dividing by zero and leaves the pixel,
			// alpha included, as it is.
			if (g == 0) continue;
			// One factor for all three channels keeps the colour's proportions: grey 200 mapped to
			// 1500 gives 7.5, so a channel of 20 becomes 150.
			float scale = accHistNewInv[accHistRef[g]] / (float) g;
			pixels[i] = (p & 0xFF000000) | (scaled(p >> 16, scale) << 16) | (scaled(p >> 8, scale) << 8) | scaled(p, scale);
		}
		mOut.copyFrom(pixels);
	}

	private static int scaled(int channel, float scale) {
		// Clamped to 255, so a bright channel can clip while the others still grow.
		return Math.min(255, Math.round((channel & 0xFF) * scale));
	}
}
