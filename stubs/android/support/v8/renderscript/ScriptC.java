// Stand-in for the RenderScript support library's runtime: the base of the generated kernel
// classes. The compiled kernel named by the resource id is not read.
package android.support.v8.renderscript;

import android.content.res.Resources;

public class ScriptC {

	protected ScriptC(RenderScript rs, Resources resources, int resourceID) {
	}

	/**
	 * Does nothing here, while the library's destroy releases the script.
	 */
	public void destroy() {
	}
}
