/*
 * Holds fixed build settings as static constants: debug logging enabled, a paid build aimed at
 * Google Play, and demo mode off.
 */
package com.telvator.seas1googfull;

public class URSEConf {
    /**
     * Boolean constants like this one are inlined at compile time, so code that reads them needs
     * rebuilding after a change.
     */
    public static final boolean BFGLIB_DEBUG = true;
    public static final BUILDS Build = BUILDS.paid;
    public static final TARGETS Target = TARGETS.GooglePlay;
    public static final boolean TARGET_DEMO_BUILD = false;

    public enum BUILDS {
        freemium,
        paid
    }

    public enum TARGETS {
        Amazon_AppStore,
        GooglePlay
    }
}
