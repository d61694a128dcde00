package com.telvator.bfglib;

/**
 * Callbacks of bfgURLConnection: the response code from the background thread, then on the main
 * thread either the error or the data followed by connectionDidFinishLoading.
 */
public interface bfgURLConnectionListener
{
    /**
     * Arrives on the background thread, so views must not be touched here.
     */
    void connection(bfgURLConnectionInterface connection, int responseCode);

    void connection(bfgURLConnectionInterface connection, byte[] data);

    void connection(bfgURLConnectionInterface connection, String error);

    void connectionDidFinishLoading(bfgURLConnectionInterface connection);
}
