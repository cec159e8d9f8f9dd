/*
 * Keeps a player screen's tracks, the index of the current track, and a parallel play-order array
 * that is used only in shuffle mode. advance and previous turn the current index into a play-order
 * position with positionOf, move that position, then turn it back into a track index with trackAt.
 * PlaylistBuilder collects tracks from a screen's string arrays and puts the tracks of any .m3u or
 * .pls list it meets in that list's place. build copies those tracks into a new Playlist.
 * PlaylistLoader writes a playlist to a private file as JSON through toJson, and reads it back
 * with open followed by read, which calls fromJson. Both helpers keep a volatile LoaderState that
 * cancelling or a failure sets.
 */
package com.mivorio.dev842139.app1074727;

import android.content.Context;
import android.content.res.Resources;
import android.os.Looper;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.TreeMap;

// The tracks of a player screen, the one being played and how to go on from it
public class Playlist
{
	public enum PlaylistSource { AUTOMATIC }
	public enum ShuffleMode { SEQUENTIAL, SHUFFLE }
	public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }
	/**
	 * MANUAL moves on whatever the repeat mode is and wraps to the start at the end of the list,
	 * while TRACK_ENDED keeps to the repeat mode.
	 */
	public enum AdvanceReason { MANUAL, TRACK_ENDED }
	
	// Track type of an entry that lists other tracks (.m3u or .pls)
	private static final String TYPE_PLAYLIST = "playlist";
	
	// Lets an expander read lists in the assets; set by the screens' PlaylistBuilder
	private static Context appContext;
	
	public String playlistId;
	public String title;
	public String folder; // folder of the asset tracks in the assets
	public PlaylistSource source;
	public String sourceUrl;
	public String sourceType;
	public String sourcePath;
	public String sourceExtra;
	public String description;
	public String author;
	public String imageUrl;
	public RepeatMode repeatMode = RepeatMode.OFF;
	public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
	public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;
	
	private final List<AudioItem> items;
	/**
	 * A permutation of 0..size-1 whose positions are play steps and whose values are item indices;
	 * advance and previous read it only when shuffleMode is SHUFFLE.
	 */
	private int[] order; // the order of the tracks when shuffled
	/**
	 * An index into items, not a play-order position; -1 means no track is current.
	 */
	private int current = -1;
	
	/**
	 * The order starts as the identity, so switching to SHUFFLE without calling shuffle still
	 * plays the tracks in list order.
	 */
	private Playlist(List<AudioItem> items)
	{
		this.items = items;
		order = new int[items.size()];
		for (int i = 0; i < order.length; i++) { order[i] = i; }
	}
	
	public int size()
	{ return items.size(); }
	
	public AudioItem getItem(int index)
	{ return isValidIndex(index) ? items.get(index) : null; }
	
	public boolean isValidIndex(int index)
	{ return index >= 0 && index < items.size(); }
	
	public int currentIndex()
	{ return current; }
	
	public AudioItem currentItem()
	{ return getItem(current); }
	
	/**
	 * The -1 check keeps isCurrent(-1) false while no track is current.
	 */
	public boolean isCurrent(int index)
	{ return index != -1 && index == current; }
	
	/**
	 * An out-of-range index is ignored and the current track stays as it was.
	 */
	public void selectTrack(int index)
	{ if (isValidIndex(index)) { current = index; } }
	
	public String getTrackUri(int index)
	{
		AudioItem item = getItem(index);
		return item != null ? item.uri : null;
	}
	
	public int indexOf(AudioItem item)
	{
		for (int i = 0; i < items.size(); i++)
		{ if (items.get(i).isSameTrackAs(item)) { return i; } }
		return -1;
	}
	
	public int indexOfUri(String uri)
	{
		for (int i = 0; i < items.size(); i++)
		{ if (TextUtils.equals(items.get(i).uri, uri)) { return i; } }
		return -1;
	}
	
	// Same playlist, maybe another version of it
	public boolean isSamePlaylist(Playlist other)
	{ return other != null && TextUtils.equals(playlistId, other.playlistId); }
	
	// Same tracks in the same order
	public boolean isSameTracks(Playlist other)
	{
		// The play order is compared as well, so two copies of one list that were shuffled
		// differently do not count as the same tracks.
		if (other == null || other.size() != size() || !Arrays.equals(order, other.order))
		{ return false; }
		for (int i = 0; i < items.size(); i++)
		{ if (!items.get(i).isSameTrackAs(other.items.get(i))) { return false; } }
		return true;
	}
	
	// Equal in everything that is saved
	public boolean isEqualTo(Playlist other)
	{
		// playbackState is neither saved nor compared here. Arrays.equals counts two null strings
		// as equal.
		if (other == null || !isSameTracks(other) || current != other.current || 
				source != other.source || repeatMode != other.repeatMode || 
				shuffleMode != other.shuffleMode)
		{ return false; }
		for (int i = 0; i < items.size(); i++)
		{
			AudioItem item = items.get(i), otherItem = other.items.get(i);
			if (!TextUtils.equals(item.description, otherItem.description) || !TextUtils.equals(item.album, otherItem.album) || 
					!TextUtils.equals(item.artist, otherItem.artist) || !TextUtils.equals(item.year, otherItem.year))
			{ return false; }
		}
		return Arrays.equals(new String[] { playlistId, title, folder, sourceUrl, sourceType, 
				sourcePath, sourceExtra, description, author, imageUrl }, 
				new String[] { other.playlistId, other.title, other.folder, other.sourceUrl, 
				other.sourceType, other.sourcePath, other.sourceExtra, other.description, 
				other.author, other.imageUrl });
	}
	
	// Make a new play order; the current track leads it
	public void shuffle()
	{
		// Fisher-Yates shuffle, followed by a swap that moves the current track to the front. For
		// example, order [2,0,1] with current 1 becomes [1,0,2]. When current is -1 no entry
		// matches, so the order stays fully random.
		Random random = new Random();
		for (int i = order.length - 1; i > 0; i--)
		{
			int j = random.nextInt(i + 1);
			int swap = order[i]; order[i] = order[j]; order[j] = swap;
		}
		for (int i = 0; i < order.length; i++)
		{
			if (order[i] == current)
			{ order[i] = order[0]; order[0] = current; break; }
		}
	}
	
	// Go to the track before the current one in play order
	public void previous()
	{
		// For example, in sequential mode with 3 tracks and current 0, ALL_TRACKS wraps to track
		// 2, while any other mode stays on 0. With no current track, positionOf gives -1, which
		// takes the same branch.
		if (items.isEmpty()) { return; }
		int position = positionOf(current);
		if (position > 0) { position--; }
		else { position = (repeatMode == RepeatMode.ALL_TRACKS) ? items.size() - 1 : 0; }
		current = trackAt(position);
	}
	
	// Go to the next track in play order; at a track's end keep to the repeat mode.
	//  No track is current when the last one ended and repeat is off
	public void advance(AdvanceReason reason)
	{
		if (items.isEmpty()) { return; }
		// With ONE_TRACK, a track's end leaves current unchanged so the same track plays again.
		// The -1 check still lets playback begin when no track is current.
		if (reason != AdvanceReason.MANUAL && repeatMode == RepeatMode.ONE_TRACK && current != -1)
		{ return; }
		// positionOf(-1) is -1, so with no current track the position becomes 0, the first track
		// in play order. For example, with 3 tracks, current 2 and repeat OFF, TRACK_ENDED gives
		// position 3, then -1, so no track is current; MANUAL gives 0.
		int position = positionOf(current) + 1;
		if (position >= items.size())
		{
			position = (reason == AdvanceReason.MANUAL || 
					repeatMode == RepeatMode.ALL_TRACKS) ? 0 : -1;
		}
		current = (position == -1) ? -1 : trackAt(position);
	}
	
	/**
	 * In sequential mode the position is the track index itself. In shuffle mode this searches the
	 * order array and returns -1 for an index that is not in it.
	 */
	private int positionOf(int index)
	{
		if (shuffleMode != ShuffleMode.SHUFFLE) { return index; }
		for (int i = 0; i < order.length; i++)
		{ if (order[i] == index) { return i; } }
		return -1;
	}
	
	/**
	 * The position must lie in 0..size-1, which both callers make sure of before calling.
	 */
	private int trackAt(int position)
	{ return (shuffleMode == ShuffleMode.SHUFFLE) ? order[position] : position; }
	
	// Playlists are shared with AudioService: compare and change them on the main thread
	public static void checkState()
	{
		if (Looper.myLooper() != Looper.getMainLooper())
		{ throw new IllegalStateException("Playlist used off the main thread"); }
	}
	
	// Whether a screen's tracks hold a list that must be expanded first
	public static boolean isExpandable(Context context, int trackTypesId, int trackFilesId)
	{
		// Only the types are checked; the files array just bounds the loop, so only entries that
		// have both a type and a file count.
		Resources resources = context.getResources();
		String[] types = resources.getStringArray(trackTypesId);
		String[] files = resources.getStringArray(trackFilesId);
		for (int i = 0; i < types.length && i < files.length; i++)
		{ if (TYPE_PLAYLIST.equals(types[i])) { return true; } }
		return false;
	}
	
	/**
	 * A null or empty folder gives the bare file name.
	 */
	private static String assetPath(String folder, String fileName)
	{ return (folder == null || "".equals(folder)) ? fileName : folder + "/" + fileName; }
	
	// Saved form
	private JSONObject toJson() throws JSONException
	{
		// org.json's put with a null value stores no key, so null fields are left out, and
		// fromJson's optString(key, null) turns them back into null. Every item needs a non-null
		// source, because source.name() is called on it.
		JSONObject json = new JSONObject();
		json.put("playlistId", playlistId).put("title", title).put("folder", folder)
				.put("sourceUrl", sourceUrl).put("sourceType", sourceType)
				.put("sourcePath", sourcePath).put("sourceExtra", sourceExtra)
				.put("description", description).put("author", author).put("imageUrl", imageUrl)
				.put("repeatMode", repeatMode.name()).put("shuffleMode", shuffleMode.name())
				.put("current", current);
		if (source != null) { json.put("source", source.name()); }
		JSONArray tracks = new JSONArray();
		for (AudioItem item : items)
		{
			tracks.put(new JSONObject().put("uri", item.uri).put("title", item.title)
					.put("description", item.description).put("source", item.source.name())
					.put("album", item.album).put("artist", item.artist).put("year", item.year));
		}
		JSONArray playOrder = new JSONArray();
		// Saving the order lets a restored shuffled playlist keep its sequence.
		for (int index : order) { playOrder.put(index); }
		return json.put("tracks", tracks).put("order", playOrder);
	}
	
	private static Playlist fromJson(JSONObject json) throws JSONException
	{
		// The tracks, repeatMode, shuffleMode, order and current keys are required, and a missing
		// one throws JSONException. An unknown enum name makes valueOf throw
		// IllegalArgumentException instead.
		JSONArray tracks = json.getJSONArray("tracks");
		List<AudioItem> items = new ArrayList<>();
		for (int i = 0; i < tracks.length(); i++)
		{
			JSONObject track = tracks.getJSONObject(i);
			AudioItem item = new AudioItem(track.optString("uri", null), track.optString("title", null), 
					track.optString("description", null), AudioItem.Source.valueOf(track.getString("source")));
			item.album = track.optString("album", null);
			item.artist = track.optString("artist", null);
			item.year = track.optString("year", null);
			items.add(item);
		}
		Playlist playlist = new Playlist(items);
		playlist.playlistId = json.optString("playlistId", null);
		playlist.title = json.optString("title", null);
		playlist.folder = json.optString("folder", null);
		playlist.sourceUrl = json.optString("sourceUrl", null);
		playlist.sourceType = json.optString("sourceType", null);
		playlist.sourcePath = json.optString("sourcePath", null);
		playlist.sourceExtra = json.optString("sourceExtra", null);
		playlist.description = json.optString("description", null);
		playlist.author = json.optString("author", null);
		playlist.imageUrl = json.optString("imageUrl", null);
		playlist.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
		playlist.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
		if (json.has("source")) { playlist.source = PlaylistSource.valueOf(json.getString("source")); }
		JSONArray playOrder = json.getJSONArray("order");
		// The order array's length comes from the number of tracks, so a saved order that is
		// shorter throws JSONException.
		for (int i = 0; i < playlist.order.length; i++) { playlist.order[i] = playOrder.getInt(i); }
		playlist.current = json.getInt("current");
		return playlist;
	}
	
	// Builds a playlist from a screen's track arrays, on the screen (withTracks) or 
	//  in a playlist manager (addResources, which also expands the lists among them)
	public static class PlaylistBuilder
	{
		/**
		 * build uses this as the playlist's title and folder, and addList opens asset lists under
		 * it.
		 */
		public String name; // also the playlist's title and folder
		public PlaylistSource source;
		public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
		public RepeatMode repeatMode = RepeatMode.OFF;
		public String playlistId;
		public String sourceUrl;
		public String sourceType;
		public String sourcePath;
		public String sourceExtra;
		public String description;
		public String author;
		public String imageUrl;
		
		private final List<AudioItem> items = new ArrayList<>();
		/**
		 * Volatile, so a cancel from another thread is seen by the loop in addResources, which
		 * checks it before each entry.
		 */
		private volatile PlaylistLoader.LoaderState state = PlaylistLoader.LoaderState.STARTED;
		
		public PlaylistBuilder(Context context)
		{ appContext = context.getApplicationContext(); }
		
		public PlaylistBuilder(String playlistId, String title)
		{
			this.playlistId = playlistId;
			this.name = title;
		}
		
		/**
		 * addResources indexes titles, descriptions and types by the files index, so those arrays
		 * must be at least as long as files.
		 */
		public PlaylistBuilder withTracks(Context context, int filesId, int titlesId, 
				int descriptionsId, int trackTypesId)
		{
			Resources resources = context.getResources();
			return addResources(resources.getStringArray(filesId), resources.getStringArray(titlesId), 
					resources.getStringArray(descriptionsId), resources.getStringArray(trackTypesId));
		}
		
		public PlaylistBuilder addResources(String[] files, String[] titles, 
				String[] descriptions, String[] types)
		{
			// A cancelled builder stays cancelled and adds nothing more.
			if (isCancelled()) { return this; }
			state = PlaylistLoader.LoaderState.RUNNING;
			for (int i = 0; i < files.length && !isCancelled(); i++)
			{
				// An ordinary entry becomes one AudioItem, while a playlist entry is replaced in
				// place by the tracks it lists, so the order of the list is kept.
				if (!TYPE_PLAYLIST.equals(types[i]))
				{
					items.add(new AudioItem(files[i], titles[i], descriptions[i], 
							AudioItem.Source.fromType(types[i])));
					continue;
				}
				try { addList(files[i], descriptions[i]); }
				catch (IOException e)
				{
					e.printStackTrace();
					// Items added before the failure stay in the builder, but build returns null
					// once the state is FAILED.
					state = PlaylistLoader.LoaderState.FAILED;
					return this;
				}
			}
			// A cancel during the loop is not overwritten by FINISHED.
			if (!isCancelled()) { state = PlaylistLoader.LoaderState.FINISHED; }
			return this;
		}
		
		// Put the tracks of an .m3u or .pls list (in the assets under the folder, or at a URL)
		//  in place of the list. A length of -1 marks a live stream
		private void addList(String file, String listDescription) throws IOException
		{
			// Whether the file name contains "://" decides between opening a URL and reading from
			// the assets under the builder's name.
			boolean remote = file.contains("://");
			InputStream in = remote ? new URL(file).openStream() : 
					appContext.getAssets().open(assetPath(name, file));
			BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
			try
			{
				// The TreeMap hands entries back in numeric order. A .pls file takes the number
				// from its keys, such as File3, and an .m3u file numbers its entries 1, 2, 3 in
				// the order they are read.
				TreeMap<Integer, String[]> entries = new TreeMap<>(); // file, title, length
				String[] entry = new String[3];
				boolean pls = file.toLowerCase(Locale.US).endsWith(".pls");
				String line;
				while ((line = reader.readLine()) != null)
				{
					line = line.trim();
					if (pls)
					{
						int equals = line.indexOf('=');
						int field = line.startsWith("File") ? 0 : line.startsWith("Title") ? 1 : 
								line.startsWith("Length") ? 2 : -1;
						if (field == -1 || equals == -1) { continue; }
						// For example, "Title2=Song" gives field 1, the number from substring(5,
						// equals) is 2, and entries[2][1] becomes "Song". Lines such as [playlist]
						// or NumberOfEntries match no field and are skipped. A number that is not
						// an integer throws NumberFormatException, which the IOException catch in
						// addResources does not catch.
						int number = Integer.parseInt(line.substring(field == 0 ? 4 : 
								field == 1 ? 5 : 6, equals).trim());
						if (!entries.containsKey(number)) { entries.put(number, new String[3]); }
						entries.get(number)[field] = line.substring(equals + 1).trim();
					}
					else if (line.startsWith("#EXTINF:"))
					{
						int comma = line.indexOf(',');
						// For example, "#EXTINF:-1,Radio" stores the length "-1" and the title
						// "Radio" for the next URI line.
						entry[2] = line.substring(8, comma == -1 ? line.length() : comma).trim();
						entry[1] = comma == -1 ? null : line.substring(comma + 1).trim();
					}
					else if (line.length() > 0 && !line.startsWith("#"))
					{
						entry[0] = line;
						// Each URI line closes the pending entry, and the new array stops the next
						// #EXTINF line from overwriting the entry just stored.
						entries.put(entries.size() + 1, entry);
						entry = new String[3];
					}
				}
				for (String[] track : entries.values())
				{
					// A .pls entry with a Title or Length but no File line is skipped.
					if (track[0] != null) { addListedTrack(file, remote, track, listDescription); }
				}
			}
			finally { reader.close(); }
		}
		
		private void addListedTrack(String listFile, boolean remoteList, String[] track, 
				String listDescription) throws IOException
		{
			String uri = track[0];
			AudioItem.Source source = "-1".equals(track[2]) ? 
					AudioItem.Source.LIVE : AudioItem.Source.REMOTE;
			// Relative entries in a remote list are resolved against the list's URL, while
			// absolute ones pass through unchanged and keep REMOTE or LIVE.
			if (remoteList) { uri = new URL(new URL(listFile), uri).toString(); }
			else if (!uri.contains("://"))
			{ // Asset, relative to the list
				// For example, entry "b.mp3" in the list "lists/a.m3u" becomes "lists/b.mp3".
				uri = listFile.substring(0, listFile.lastIndexOf('/') + 1) + uri;
				source = AudioItem.Source.ASSET;
			}
			// With no title, the last path segment is used; for example, ".../x/song.mp3" gives
			// "song.mp3".
			String title = (track[1] != null && track[1].length() > 0) ? track[1] : 
					uri.substring(uri.lastIndexOf('/') + 1);
			items.add(new AudioItem(uri, title, listDescription, source));
		}
		
		public boolean isStarted()
		{ return state == PlaylistLoader.LoaderState.STARTED; }
		public boolean isRunning()
		{ return state == PlaylistLoader.LoaderState.RUNNING; }
		public boolean isCancelled()
		{ return state == PlaylistLoader.LoaderState.CANCELLED; }
		public void cancel()
		{ state = PlaylistLoader.LoaderState.CANCELLED; }
		
		// The playlist, or null when a list could not be read or building was cancelled
		public Playlist build()
		{
			if (isCancelled() || state == PlaylistLoader.LoaderState.FAILED) { return null; }
			// The items are copied, so later addResources calls do not change a playlist that has
			// already been built. Shuffling happens while current is still -1, so no track is
			// moved to the front.
			Playlist playlist = new Playlist(new ArrayList<>(items));
			playlist.playlistId = playlistId;
			playlist.title = name;
			playlist.folder = name;
			playlist.source = source;
			playlist.shuffleMode = shuffleMode;
			playlist.repeatMode = repeatMode;
			playlist.sourceUrl = sourceUrl;
			playlist.sourceType = sourceType;
			playlist.sourcePath = sourcePath;
			playlist.sourceExtra = sourceExtra;
			playlist.description = description;
			playlist.author = author;
			playlist.imageUrl = imageUrl;
			if (shuffleMode == ShuffleMode.SHUFFLE) { playlist.shuffle(); }
			return playlist;
		}
	}
	
	// Saves a playlist to the app's private file (JSON) and reads it back
	public static class PlaylistLoader
	{
		public enum LoaderState { STARTED, RUNNING, FINISHED, FAILED, CANCELLED }
		
		/**
		 * Nothing in the loader sets CANCELLED, but open and read check for it.
		 */
		public volatile LoaderState state = LoaderState.STARTED;
		public long lastModified; // when the file was saved, valid after open()
		
		/**
		 * Only save uses this, so a loader made with the no-argument constructor can only open and
		 * read.
		 */
		private final Playlist playlist;
		/**
		 * The text that open read and read parses; read returns null until open has filled it.
		 */
		private String saved;
		
		public PlaylistLoader()
		{ this(null); }
		
		public PlaylistLoader(Playlist playlist)
		{ this.playlist = playlist; }
		
		// Open a saved playlist and find out when it was saved
		public void open(Context context, String fileName) throws IOException
		{
			// A missing file throws FileNotFoundException here, before state changes, so the state
			// stays STARTED.
			InputStream in = context.openFileInput(fileName);
			if (!isCancelled()) { state = LoaderState.RUNNING; }
			lastModified = new File(context.getFilesDir(), fileName).lastModified();
			try
			{
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				byte[] buffer = new byte[8192];
				int count;
				// A cancel stops the copy early; the partial text is never parsed, because read
				// returns null once the loader is cancelled.
				while ((count = in.read(buffer)) != -1 && !isCancelled())
				{ bytes.write(buffer, 0, count); }
				// The text is decoded only after all the bytes are in, so a multibyte character
				// that falls across a buffer boundary is not split.
				saved = bytes.toString("UTF-8");
			}
			catch (IOException e) { state = LoaderState.FAILED; throw e; }
			finally { in.close(); }
		}
		
		// The opened playlist, or null when cancelled
		public Playlist read(Context context) throws IOException
		{
			if (isCancelled() || saved == null) { return null; }
			try
			{
				// JSONException is wrapped in an IOException, so callers deal with one checked
				// exception type.
				Playlist result = fromJson(new JSONObject(saved));
				state = LoaderState.FINISHED;
				return result;
			}
			catch (JSONException e)
			{
				state = LoaderState.FAILED;
				throw new IOException(e);
			}
		}
		
		public void save(Context context, String fileName) throws IOException
		{
			state = LoaderState.RUNNING;
			try
			{
				// The JSON is built before the file is opened, so a toJson failure leaves the
				// saved file as it was. MODE_PRIVATE replaces the file's contents rather than
				// appending to them.
				byte[] json = playlist.toJson().toString().getBytes("UTF-8");
				OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE);
				try { out.write(json); }
				finally { out.close(); }
				state = LoaderState.FINISHED;
			}
			catch (JSONException e)
			{
				state = LoaderState.FAILED;
				throw new IOException(e);
			}
			catch (IOException e) { state = LoaderState.FAILED; throw e; }
		}
		
		public boolean isStarted()
		{ return state == LoaderState.STARTED; }
		public boolean isRunning()
		{ return state == LoaderState.RUNNING; }
		public boolean isCancelled()
		{ return state == LoaderState.CANCELLED; }
		public boolean isFailed()
		{ return state == LoaderState.FAILED; }
	}
}
