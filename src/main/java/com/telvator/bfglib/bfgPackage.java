/*
 * Holds one queued download: the URL, the consumer that receives the unpacked files, the local zip
 * path, the output stream open during a download, and the attempt count that bfgPackageManager
 * uses to decide when to give up.
 */
package com.telvator.bfglib;

import java.io.OutputStream;

public class bfgPackage
{
    // Attributes
    private int                 retryCount = 0;
    private String              url;
    private bfgPackageConsumer  consumer;
    private String              filename;
    private OutputStream        outputStream;

    // Accessors for the Attributes
    public int                  getretryCount() { return retryCount; }
    public void                 setretryCount(int _retryCount) { retryCount = _retryCount; }

    public String               geturl() { return url; }
    public void                 seturl(String _url) { url = _url; }

    public bfgPackageConsumer   getconsumer() { return consumer; }
    public void                 setconsumer(bfgPackageConsumer _consumer) { consumer = _consumer; }

    public String               getfilename() { return filename; }
    public void                 setfilename(String _filename) { filename = _filename; }

    public OutputStream         getoutputStream() { return outputStream; }
    public void                 setoutputStream(OutputStream _outputStream) { outputStream = _outputStream; }

    /**
     * The zip always lands as package.zip in the consumer's package directory, the same directory
     * it is unpacked into; consumer must not be null.
     */
    public bfgPackage(String theURL, bfgPackageConsumer theConsumer)
    {
        url = theURL;
        consumer = theConsumer;

        filename = consumer.getPackagePath() + "/" + "package.zip";
    }
}
