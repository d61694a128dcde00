/*
 * Stand-in for libwebp's JNI binding (native code, not here): the two members bfgWebp calls, with
 * the decoding handed to the pure-Java WebP reader (com.twelvemonkeys.imageio:imageio-webp)
 * through javax.imageio.
 */
package com.google.webp;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.util.Iterator;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

public class libwebpJNI
{
    /** Fills width[0] and height[0] from the header; non-zero on success. */
    public int WebPGetInfo(byte[] data, long dataSize, int[] width, int[] height)
    {
        ImageReader reader = reader(data, dataSize);
        try
        {
            width[0] = reader.getWidth(0);
            height[0] = reader.getHeight(0);
            return 1;
        }
        catch (Exception e)
        {
            return 0;
        }
        finally
        {
            if (reader != null)
                reader.dispose();
        }
    }

    /** The pixels as bytes A,R,G,B, row by row; null when the data does not decode. */
    public byte[] WebPDecodeARGB(byte[] data, long dataSize, int[] width, int[] height)
    {
        ImageReader reader = reader(data, dataSize);
        try
        {
            BufferedImage image = reader.read(0);
            width[0] = image.getWidth();
            height[0] = image.getHeight();
            int[] pixels = image.getRGB(0, 0, width[0], height[0], null, 0, width[0]);
            byte[] argb = new byte[pixels.length * 4];
            for (int i = 0; i < pixels.length; i++)
            {
                argb[i * 4] = (byte)(pixels[i] >>> 24);
                argb[i * 4 + 1] = (byte)(pixels[i] >>> 16);
                argb[i * 4 + 2] = (byte)(pixels[i] >>> 8);
                argb[i * 4 + 3] = (byte)pixels[i];
            }
            return argb;
        }
        catch (Exception e)
        {
            return null;
        }
        finally
        {
            if (reader != null)
                reader.dispose();
        }
    }

    private static ImageReader reader(byte[] data, long dataSize)
    {
        try
        {
            ImageInputStream in = ImageIO.createImageInputStream(new ByteArrayInputStream(data, 0, (int)dataSize));
            Iterator<ImageReader> readers = ImageIO.getImageReadersByFormatName("webp");
            if (in == null || !readers.hasNext())
                return null;
            ImageReader reader = readers.next();
            reader.setInput(in);
            return reader;
        }
        catch (Exception e)
        {
            return null;
        }
    }
}
