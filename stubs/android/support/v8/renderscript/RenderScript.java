// Stand-in for the RenderScript support library's runtime, which runs only on a phone: the
// project's kernels do their work in Java on the data that an Allocation holds.
package android.support.v8.renderscript;

import android.content.Context;

public class RenderScript {

	public static RenderScript create(Context ctx) {
		return new RenderScript();
	}

	/**
	 * Does nothing here, while the library's destroy releases the context.
	 */
	public void destroy() {
	}
}
