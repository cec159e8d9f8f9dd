package com.mivorio.dev842139.app1074727;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.Locale;

// One track of a playlist: an asset file, a remote audio file or a live stream
public class AudioItem implements Parcelable
{
	// What the uri points at; the names are the track types of the *_track_types arrays
	public enum Source
	{
		ASSET, // file in the assets, under the playlist's folder
		REMOTE, // URL of an audio file
		LIVE, // URL of a live stream
		PLAYLIST; // an .m3u or .pls list, expanded into its tracks
		
		public boolean isLive()
		{ return this == LIVE; }
		
		/**
		 * Trims and upper-cases with Locale.US, so " live " gives LIVE; a type that names no
		 * constant throws IllegalArgumentException
		 */
		static Source fromType(String type)
		{ return valueOf(type.trim().toUpperCase(Locale.US)); }
	}
	
	/**
	 * One shared instance: empty() always returns this same object
	 */
	private static final AudioItem EMPTY = new AudioItem("", "", "", Source.ASSET);
	
	public String title;
	public String description;
	public String uri;
	public String album;
	public String artist;
	public String year;
	public Source source;
	
	public AudioItem(String uri, String title, String description, Source source)
	{
		this.uri = uri;
		this.title = title;
		this.description = description;
		this.source = source;
	}
	
	public boolean isAsset()
	{ return source == Source.ASSET; }
	
	// A remote file can be downloaded to the cache
	public boolean isCacheable()
	{ return source == Source.REMOTE; }
	
	// Remote files and streams are shared with their URL
	public boolean showsUri()
	{ return source == Source.REMOTE || source == Source.LIVE; }
	
	/**
	 * Only source, uri and title are compared; description, album, artist and year may differ. Two
	 * null uris or titles count as equal
	 */
	public boolean isSameTrackAs(AudioItem other)
	{
		return other != null && source == other.source && 
				TextUtils.equals(uri, other.uri) && TextUtils.equals(title, other.title);
	}
	
	/**
	 * Two nulls count as the same track
	 */
	public static boolean isSameTrack(AudioItem a, AudioItem b)
	{ return a == b || (a != null && a.isSameTrackAs(b)); }
	
	public static AudioItem empty()
	{ return EMPTY; }
	
	// Parcelable
	@Override
	public int describeContents()
	{ return 0; }
	
	/**
	 * The order of the fields here must match the reads in createFromParcel; source must not be
	 * null
	 */
	@Override
	public void writeToParcel(Parcel out, int flags)
	{
		out.writeString(uri);
		out.writeString(title);
		out.writeString(description);
		out.writeString(source.name());
		out.writeString(album);
		out.writeString(artist);
		out.writeString(year);
	}
	
	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>()
	{
		@Override
		public AudioItem createFromParcel(Parcel in)
		{
			// Arguments are read left to right, so the reads follow the write order: uri, title,
			// description, source
			AudioItem item = new AudioItem(in.readString(), in.readString(), 
					in.readString(), Source.valueOf(in.readString()));
			item.album = in.readString();
			item.artist = in.readString();
			item.year = in.readString();
			return item;
		}
		
		@Override
		public AudioItem[] newArray(int size)
		{ return new AudioItem[size]; }
	};
}
