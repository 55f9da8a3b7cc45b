/*
 * A plain mutable holder of three tag strings, filled field by field.
 */
package net.mivorio.dev459376.app646883;

/**
 * The tags of a track that the info dialog shows.
 */
public class TrackInfo {
    public String artist;
    public String album;
    public String year;
}
