/*
 * Static fields that other classes write and read directly, with no accessors.
 */
package net.mivorio.dev459376.app646883;

/**
 * Largest bitmap size the hardware canvas accepts, written by MaxTextureSizeLinearLayout on its
 * first hardware-accelerated draw; 0 until then.
 */
public class TextureLimits {
    public static int maxTextureWidth;
    public static int maxTextureHeight;
}
