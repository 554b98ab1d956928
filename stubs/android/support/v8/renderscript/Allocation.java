// Stand-in for the RenderScript support library's runtime: an Allocation holds its data in Java,
// a bitmap's ARGB pixels or the I32 values, one int each.
package android.support.v8.renderscript;

import android.graphics.Bitmap;

public class Allocation {

	public static final int USAGE_SCRIPT = 1;

	public enum MipmapControl { MIPMAP_NONE }

	private final int[] mData;
	private final int mWidth;

	private Allocation(int count, int width) {
		mData = new int[count];
		mWidth = width;
	}

	public static Allocation createFromBitmap(RenderScript rs, Bitmap b, MipmapControl mips, int usage) {
		Allocation a = new Allocation(b.getWidth() * b.getHeight(), b.getWidth());
		b.getPixels(a.mData, 0, a.mWidth, 0, 0, b.getWidth(), b.getHeight());
		return a;
	}

	/**
	 * The Element is ignored: each entry is one int, which matches I32 only.
	 */
	public static Allocation createSized(RenderScript rs, Element e, int count) {
		return new Allocation(count, count);
	}

	public int getBytesSize() {
		return 4 * mData.length;
	}

	public void copyFrom(int[] d) {
		System.arraycopy(d, 0, mData, 0, mData.length);
	}

	public void copy1DRangeFrom(int off, int count, int[] d) {
		System.arraycopy(d, 0, mData, off, count);
	}

	public void copyTo(int[] d) {
		System.arraycopy(mData, 0, d, 0, mData.length);
	}

	public void copyTo(Bitmap b) {
		b.setPixels(mData, 0, mWidth, 0, 0, b.getWidth(), b.getHeight());
	}
}
