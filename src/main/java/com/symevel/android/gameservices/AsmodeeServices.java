/*
 * Downloads an image from a URL and falls back to a plain white 256x192 bitmap when loading fails
 * or the image is too large. It then mirrors the image vertically, pads it into a power-of-two
 * sized ARGB bitmap and hands that bitmap, with the unpadded size, to native code.
 * generateJNIBitmapFromWebImage drives the whole path. loadImageFromWebOperations and
 * createFallbackImage always return a non-null bitmap, so the caller never checks for null.
 */
package com.symevel.android.gameservices;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.util.Log;

import com.symevel.android.tools.FontUtils;

import java.io.InputStream;
import java.net.URL;

public class AsmodeeServices
{
    /**
     * Builds an opaque white 256x192 image, used whenever no usable downloaded image exists.
     */
    private static Bitmap createFallbackImage()
    {
        Bitmap stfiFallbackImage = Bitmap.createBitmap(256, 192, Bitmap.Config.ARGB_8888);
        Canvas stCanvas = new Canvas(stfiFallbackImage);

        Paint stPaint = new Paint();
        stPaint.setColor(0xFFFFFFFF);
        stCanvas.drawRect(0, 0, 256, 192, stPaint);

        return stfiFallbackImage;
    }

    public static void generateJNIBitmapFromWebImage(final String sURL)
    {
        // Find max texture size
        FontUtils.determineMaxTexSize();

        final Bitmap stfiAvatar = loadImageFromWebOperations(sURL);
        int nNativeWidth = stfiAvatar.getWidth();
        int nNativeHeight = stfiAvatar.getHeight();
        int nPowerOfTwoWidth = FontUtils.getNextPOTValue(nNativeWidth);
        int nPowerOfTwoHeight = FontUtils.getNextPOTValue(nNativeHeight);

        // When we don't have a texture big enough to work with, generate a standard image.
        Bitmap stfiFinalImage;
        // If either power-of-two side is over 2048, the download is discarded. The size variables
        // are then recomputed from the fallback, so the flip and padding below use its 256x192
        // dimensions instead of the rejected image's.
        if (nPowerOfTwoWidth > 2048 || nPowerOfTwoHeight > 2048)
        {
            stfiFinalImage = createFallbackImage();

            nNativeWidth = stfiFinalImage.getWidth();
            nNativeHeight = stfiFinalImage.getHeight();
            nPowerOfTwoWidth = FontUtils.getNextPOTValue(nNativeWidth);
            nPowerOfTwoHeight = FontUtils.getNextPOTValue(nNativeHeight);
        }
        else
        {
            stfiFinalImage = stfiAvatar;
        }

        // Flip the image vertically and copy it into a power-of-two sized bitmap
        Matrix stFlip = new Matrix();
        stFlip.preScale(1.0F,- 1.0F);
        final Bitmap stfiAvatarFlipped = Bitmap.createBitmap(stfiFinalImage, 0, 0, nNativeWidth, nNativeHeight, stFlip, false);
        // The flipped copy is drawn at the top-left of a new ARGB_8888 bitmap whose pixels start
        // transparent, so the area beyond the native width and height stays transparent padding.
        final Bitmap stfiAvatarFinal = Bitmap.createBitmap(nPowerOfTwoWidth, nPowerOfTwoHeight, Bitmap.Config.ARGB_8888);

        Canvas stCanvas = new Canvas(stfiAvatarFinal);
        stCanvas.drawBitmap(stfiAvatarFlipped, 0.f, 0.f, new Paint());

        // Native code gets the padded bitmap plus the unpadded width and height, which are the
        // only record of where the image ends inside it.
        FontUtils.initNativeObject(stfiAvatarFinal, nNativeWidth, nNativeHeight);
    }

    // Load image from web
    private static Bitmap loadImageFromWebOperations(final String sURL)
    {
        Bitmap stfiReturn = null;
        // Try-with-resources closes the stream. Any exception, including a malformed URL or a
        // network failure, yields the fallback image instead of propagating to the caller.
        try (InputStream is = new URL(sURL).openConnection().getInputStream())
        {
            stfiReturn = BitmapFactory.decodeStream(is);
        }
        catch (Exception e)
        {
            Log.e("AsmodeeServices", "Failed loading image url for " + sURL + " - " + e);
            stfiReturn = createFallbackImage();
        }

        // Data that could not be decoded as an image
        if (stfiReturn == null)
        {
            stfiReturn = createFallbackImage();
        }

        return stfiReturn;
    }
}
