package com.obravio.common;

/**
 * Constants of this build.
 */
public class BuildFlags {
    public static final boolean android4Testing = false;
    public static final boolean hideLegacyDecoder = false;
}
