/*
 * Lists ad slots; CONTENT, the only one, is loadBanner's default.
 */
package net.mivorio.dev459376.app646883;

/**
 * Where on a screen an ad goes.
 */
public class AdSettings {
	public enum Slot { CONTENT }
}
