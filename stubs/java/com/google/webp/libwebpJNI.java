package com.google.webp;

public class libwebpJNI
{
    public int WebPGetInfo(byte[] data, long dataSize, int[] width, int[] height)
    {
        throw new UnsupportedOperationException("issue 3");
    }

    public byte[] WebPDecodeARGB(byte[] data, long dataSize, int[] width, int[] height)
    {
        throw new UnsupportedOperationException("issue 3");
    }
}
