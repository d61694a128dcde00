/*
 * Decodes WebP images into ARGB_8888 Bitmaps through the libwebp JNI bindings, either from a
 * file's bytes or from a byte array, returning null on any failure.
 */
package com.telvator.bfglib;

import android.graphics.Bitmap;
import android.util.Log;

import com.google.webp.libwebpJNI;

import java.nio.ByteBuffer;

public class bfgWebp
{
    private static final String TAG = "bfgWebp";

    public static Bitmap decodeWebPFromFile(String filePath)
    {
        Bitmap result = null;
        byte[] data = bfgUtils.dataWithContentsOfExternalFile(filePath);
        if (data != null)
        {
            // Scale is fixed at 1.0 here.
            result = decodeWebPFromData(data, 1.0f);
        }

        if (result == null)
        {
            Log.d(TAG, "decodeWebPFromFile(): Failed to decode webp image from file " + filePath);
        }
        return result;
    }

    public static Bitmap decodeWebPFromData(byte[] fileData, float scale)
    {
        Bitmap bm = null;
        int [] width = new int[1];
        int [] height = new int[1];
        libwebpJNI webpDecoder = new libwebpJNI();

        try
        {
            // A nonzero result means the header parsed; width and height come back through the
            // one-element arrays.
            int result = webpDecoder.WebPGetInfo(fileData, fileData.length, width, height);
            if (result != 0)
            {
                // decode
                byte[] decoded = webpDecoder.WebPDecodeARGB(fileData, fileData.length, width, height);
                if (decoded != null)
                {
                    int[] pixels = new int[decoded.length / 4];
                    // ByteBuffer is big-endian by default, so each A,R,G,B byte group becomes one
                    // 0xAARRGGBB int, the layout createBitmap expects; a 2x2 image gives 16 bytes
                    // and 4 ints.
                    ByteBuffer.wrap(decoded).asIntBuffer().get(pixels);
                    if (width[0] > 0 && height[0] > 0)
                    {
                        bm = Bitmap.createBitmap(pixels, width[0], height[0], Bitmap.Config.ARGB_8888);
                    }
                }
                else
                {
                    Log.d(TAG, "decodeWebPFromData(): Failed to decode webp image from byte array");
                }
            }
        }
        catch (Exception e)
        {
            // A null array also ends here, since fileData.length throws before any decoding.
            Log.d(TAG, "decodeWebPFromData(): Exception encountered decoding webp image:", e);
        }

        return bm;
    }
}
