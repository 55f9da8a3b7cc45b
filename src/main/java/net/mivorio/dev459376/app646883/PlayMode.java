/*
 * The stored setting is matched to these constants by their exact names.
 */
package net.mivorio.dev459376.app646883;

/**
 * How an episode that is not cached plays: streamed from the network, or downloaded first. The
 * names are the entry values of the DEFAULT_PLAY_MODE setting.
 */
public enum PlayMode {
	STREAM,
	DOWNLOAD
}
