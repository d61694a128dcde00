/*
 * Contract of a connection object: a request body setter, two ways to start, and a cancel.
 */
package com.telvator.bfglib;

public interface bfgURLConnectionInterface
{
    void setHTTPBody(String httpBody);

    void start();

    void startSynchronous();

    void cancelConnection();
}
