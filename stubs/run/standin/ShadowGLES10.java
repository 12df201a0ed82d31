/*
 * Stand-in for the GPU's answers to GLES10 queries under Robolectric, where glGetIntegerv fills
 * nothing: it reports a maximum texture size that a run may change.
 */
package standin;

import android.opengl.GLES10;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(GLES10.class)
public class ShadowGLES10 {

	public static int maxTextureSize = 2048;

	@Implementation
	protected static void glGetIntegerv(int pname, int[] params, int offset) {
		// Other pnames leave params unwritten; real GL fills them.
		if (pname == GLES10.GL_MAX_TEXTURE_SIZE) {
			params[offset] = maxTextureSize;
		}
	}
}
