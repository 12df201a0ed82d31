/*
 * Renders a string into a power-of-two RGBA bitmap through an Android TextView and hands its
 * pixels, together with the text's real size, to native code. createTextBitmap reads the GL
 * maximum texture size once, measures the text with one TextView and rounds the clamped size up to
 * powers of two. It then draws a second TextView laid out at the text size, flips the bitmap
 * vertically and passes it to initNativeObject. The first GL query needs a current GL context on
 * the calling thread.
 */
package com.symevel.android.tools;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.opengl.GLES10;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.TextView;

import com.symevel.android.catan.CatanMain;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import opengl.scenes.NativeInterface;

public class FontUtils {

    private static final int ALIGNLEFT = 49;

    private static final int ALIGNRIGHT = 50;

    private static final int ALIGNCENTER = 51;

    /**
     * Set by determineMaxTexSize; until then MAX_TEX_SIZE stays 0.
     */
    private static boolean checkedMaxTextureSize = false;

    public static int MAX_TEX_SIZE = 0;


    public static void createTextBitmap(String text, int dpsize, int alignment, int width, int height, int r, int g, int b, boolean maxWidth) {

        if (!checkedMaxTextureSize) {
            determineMaxTexSize();
        }

        // A backslash in the input marks a line break.
        String displayText = text.replace("\\", "\n");
        // Width is capped at half the maximum texture size, and height at the full size.
        int textWidth = Math.min(width, MAX_TEX_SIZE / 2);
        int textHeight = Math.min(height, MAX_TEX_SIZE);

        TextView tv = createTextView(displayText, dpsize, alignment, textWidth, textHeight, r, g, b, maxWidth);

        // The measured size, not the requested one, decides the texture size; for example, a
        // measured 150x40 with a limit of 2048 gives a 256x64 texture.
        textWidth = Math.min(tv.getMeasuredWidth(), MAX_TEX_SIZE / 2);
        textHeight = Math.min(tv.getMeasuredHeight(), MAX_TEX_SIZE);

        int texWidth = getNextPOTValue(textWidth);
        int texHeight = getNextPOTValue(textHeight);

        textWidth = textWidth > texWidth ? texWidth : textWidth;
        textHeight = textHeight > texHeight ? texHeight : textHeight;

        // vertical offset of the text inside the texture
        int yDiff = texHeight - textHeight;

        Bitmap imageSized = Bitmap.createBitmap(texWidth, texHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(imageSized);

        TextView tv1 = createTextView(displayText, dpsize, alignment, textWidth, textHeight, r, g, b, maxWidth);
        // Example: texHeight 64, textHeight 40 gives yDiff 24, so the text fills the bottom 40 rows
        // before the flip.
        canvas.translate(0, yDiff);
        tv1.draw(canvas);

        Matrix flip = new Matrix();
        flip.postScale(1, -1);
        // After the flip the text occupies the top rows, upside down; in the 64-row example it
        // ends up in rows 0 to 39.
        imageSized = Bitmap.createBitmap(imageSized, 0, 0, texWidth, texHeight, flip, false);

        // The native side receives both the full bitmap size and the smaller text size.
        initNativeObject(imageSized, textWidth, textHeight);

    }

    private static TextView createTextView(String displayText, int dpsize, int alignment, int width, int height, int r, int g, int b, boolean maxWidth) {
        TextView tv = new TextView(CatanMain.mContext);

        tv.setText(displayText);
        tv.setTextColor(Color.rgb(r, g, b));
        // The size argument is applied as raw pixels, not as density-independent units.
        tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, dpsize);
        if (maxWidth)
            tv.setMaxWidth(width);
        // Alignment codes 49, 50 and 51 select left, right and centered text, and any other value
        // centers it; text is always centered vertically.
        switch (alignment) {
            case ALIGNCENTER:
                tv.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
                break;

            case ALIGNLEFT:
                tv.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
                break;

            case ALIGNRIGHT:
                tv.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
                break;

            default:
                tv.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
                break;
        }
        // Zero specs are MeasureSpec UNSPECIFIED, so the view reports its natural size, limited
        // only by setMaxWidth; layout then fixes its bounds to the given box.
        tv.measure(0, 0);
        tv.layout(0, 0, width, height);

        return tv;
    }

    public static void determineMaxTexSize() {
        int[] maxTextureSize = new int[1];
        GLES10.glGetIntegerv(GLES10.GL_MAX_TEXTURE_SIZE, maxTextureSize, 0);
        MAX_TEX_SIZE = maxTextureSize[0];
        checkedMaxTextureSize = true;
    }

    private static byte[] getEmptyPixels(int width, int height) {
        return new byte[width * height * 4];
    }

    private static byte[] getPixels(Bitmap bitmap) {
        byte[] pixels = null;
        if (bitmap != null) {
            // Assumes four bytes per pixel, as with ARGB_8888, and copies them in native byte
            // order; a null bitmap yields null.
            pixels = new byte[bitmap.getWidth() * bitmap.getHeight() * 4];
            ByteBuffer pixelBuffer = ByteBuffer.wrap(pixels);
            pixelBuffer.order(ByteOrder.nativeOrder());
            bitmap.copyPixelsToBuffer(pixelBuffer);
        }
        return pixels;
    }

    /**
     * Returns the smallest power of two that is not less than the given value.
     */
    public static final int getNextPOTValue(int value) {
        // For example, 40 gives 64, 64 stays 64, and 0 or any negative value gives 1.
        int x = 1;
        while (x < value) {
            x *= 2;
        }
        return x;
    }

    public static void initNativeObject(Bitmap bitmap, int width, int height) {

        if (bitmap != null) {
            byte[] pixels = getPixels(bitmap);
            NativeInterface.NativeInitBitmapDC(bitmap.getWidth(), bitmap.getHeight(), pixels, width, height);
        } else {
            // With no bitmap, a zero-filled buffer of width by height pixels is sent, and the
            // texture size equals the given size.
            byte[] pixels = getEmptyPixels(width, height);
            NativeInterface.NativeInitBitmapDC(width, height, pixels, width, height);
        }
    }

}
