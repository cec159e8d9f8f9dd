/*
 * Holds a stream's listener counts, bitrate and current song; empty() returns one shared instance.
 */
package com.mivorio.dev842139.app1074727;

// Statistics of a shoutcast stream
public class PlaylistResult
{
	private static final PlaylistResult EMPTY = new PlaylistResult("");
	
	public int streamStatus; // not 0: online
	public int currentListeners;
	public int uniqueListeners;
	public int peakListeners;
	public int maxListeners;
	public int bitrate;
	private final String description; // the song now playing
	
	/**
	 * A null description is stored as an empty string, so getDescription never returns null.
	 */
	public PlaylistResult(String description)
	{ this.description = description != null ? description : ""; }
	
	public String getDescription()
	{ return description; }
	
	public static PlaylistResult empty()
	{ return EMPTY; }
}
