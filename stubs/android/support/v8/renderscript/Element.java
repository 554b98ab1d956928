// Stand-in for the RenderScript support library's runtime: only the 32-bit integer element.
package android.support.v8.renderscript;

public class Element {

	public static Element I32(RenderScript rs) {
		return new Element();
	}
}
