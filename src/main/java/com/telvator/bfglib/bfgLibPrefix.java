package com.telvator.bfglib;

/**
 * Holds only the library version constant and is never instantiated.
 */
public class bfgLibPrefix
{
    /** Library version, one byte each for major, minor, revision and build (VAR_BFG_VER). */
    public static final int BFGLIB_VERSION_CURRENT = 0x04010000;
}
