package opengl.scenes;

import javax.microedition.khronos.opengles.GL10;

/**
 * An interface for defining the OpenGL ES 1 rendering callbacks and parameters.
 */
public interface XOZRenderer {
	/**
	 * Called when the surface is created or recreated.
	 * <p>
	 * Called when the rendering thread starts and whenever the EGL context is
	 * lost. The EGL context will typically be lost when the Android device
	 * awakes after going to sleep.
	 * <p>
	 * Since this method is called at the beginning of rendering, as well as
	 * every time the EGL context is lost, this method is a convenient place to
	 * put code to create resources that need to be created when the rendering
	 * starts, and that need to be recreated when the EGL context is lost.
	 * Textures are an example of a resource that you might want to create here.
	 * <p>
	 * Note that when the EGL context is lost, all OpenGL resources associated
	 * with that context will be automatically deleted. You do not need to call
	 * the corresponding "glDelete" methods such as glDeleteTextures to manually
	 * delete these lost resources.
	 * 
	 * @param gl
	 *            the GL interface. Use <code>instanceof</code> to test if the
	 *            interface supports GL11 or higher interfaces.
	 */
	void surfaceCreated(GL10 gl);

	/**
	 * Called when a rendering window is created or is resized.
	 * <p>
	 * Called just before the first frame is rendered after a window is
	 * created or resized.
	 * Most applications applications will set their viewport in this method.
	 * 
	 * @param gl
	 *            the GL interface. Use <code>instanceof</code> to test if the
	 *            interface supports GL11 or higher interfaces.
	 * @param width
	 *            the new width, in pixels.
	 * @param height
	 *            the new height, in pixels.
	 * @param windowOffsetWidth
	 *            the horizontal window offset.
	 * @param windowOffsetHeight
	 *            the vertical window offset.
	 */
	void sizeChanged(GL10 gl, int width, int height, int windowOffsetWidth, int windowOffsetHeight);

	/**
	 * Called to draw the current frame.
	 * <p>
	 * This method is responsible for drawing the current frame.
	 * <p>
	 * The implementation of this method typically looks like this:
	 * 
	 * <pre class="prettyprint">
	 * public void drawFrame(GL10 gl) {
	 * 	gl.glClear(GL10.GL_COLOR_BUFFER_BIT);
	 * 	// ... other gl calls to render the scene ...
	 * }
	 * </pre>
	 * 
	 * @param gl
	 *            the GL interface. Use <code>instanceof</code> to test if the
	 *            interface supports GL11 or higher interfaces.
	 */
	void drawFrame(GL10 gl);
	
	/**
	 * Gets the config specs associated with this renderer.
	 * Override this function to return your own config specifications in order to get autmatic fallback steps.
	 * @return null or an array with config specifications
	 */
	public int[] getConfigSpec();
}
