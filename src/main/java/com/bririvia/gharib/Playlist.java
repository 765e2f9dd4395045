package com.bririvia.gharib;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A page's playlist: its tracks in order, and the same tracks by location. The file a
 * PlaylistLoader writes holds it as JSON in the app's files.
 */
public class Playlist
{
	final String id;
	final String path;
	String tag;
	String source;
	List<AudioItem> tracks = new ArrayList<AudioItem>();
	Map<String, AudioItem> items = new LinkedHashMap<String, AudioItem>();

	public Playlist(String id, String path)
	{
		this.id = id;
		this.path = path;
	}

	/**
	 * Reads and writes a playlist file. prepare reads the file and its time, load turns what was
	 * read into a Playlist; state moves to CANCELLED from another thread to stop a load.
	 */
	public static class PlaylistLoader
	{
		enum State { IDLE, READING, WRITING, FINISHED, CANCELLED }

		volatile State state = State.IDLE;
		long lastModified;
		private final Playlist playlist;
		private String text;

		public PlaylistLoader()
		{
			this(null);
		}

		public PlaylistLoader(Playlist playlist)
		{
			this.playlist = playlist;
		}

		boolean isBusy() { return state == State.READING; }
		boolean isActive() { return state == State.WRITING; }
		boolean isCancelled() { return state == State.CANCELLED; }
		boolean isFinished() { return state == State.FINISHED; }

		/**
		 * Throws FileNotFoundException for a missing file. An empty file holds no playlist, so
		 * the loader finishes with nothing to load.
		 */
		void prepare(Context context, String fileName) throws IOException
		{
			File file = context.getFileStreamPath(fileName);
			if (!file.exists())
				throw new FileNotFoundException(file.getPath());
			setState(State.READING);
			lastModified = file.lastModified();
			byte[] data = new byte[(int) file.length()];
			FileInputStream in = new FileInputStream(file);
			try
			{
				int read = 0;
				while (read < data.length && !isCancelled())
				{
					int n = in.read(data, read, data.length - read);
					if (n < 0)
						break;
					read += n;
				}
			}
			finally
			{
				in.close();
			}
			text = new String(data, "UTF-8");
			if (data.length == 0)
				setState(State.FINISHED);
		}

		/**
		 * Returns null once cancelled; a file that is not a playlist is an IOException.
		 */
		Playlist load(Context context) throws IOException
		{
			try
			{
				JSONObject json = new JSONObject(text);
				Playlist result = new Playlist(json.optString("id", null), json.optString("path", null));
				result.tag = json.optString("tag", null);
				result.source = json.optString("source", null);
				JSONArray tracks = json.getJSONArray("tracks");
				for (int i = 0; i < tracks.length(); i++)
				{
					if (isCancelled())
						return null;
					JSONObject track = tracks.getJSONObject(i);
					result.add(new AudioItem(track.optString("location"), track.optString("title"),
							track.optString("description"), track.optString("type")));
				}
				setState(State.FINISHED);
				return result;
			}
			catch (JSONException e)
			{
				throw new IOException(e);
			}
		}

		void save(Context context, String fileName) throws IOException
		{
			setState(State.WRITING);
			try
			{
				JSONObject json = new JSONObject();
				json.put("id", playlist.id);
				json.put("path", playlist.path);
				json.put("tag", playlist.tag);
				json.put("source", playlist.source);
				JSONArray tracks = new JSONArray();
				for (AudioItem item : playlist.tracks)
				{
					JSONObject track = new JSONObject();
					track.put("location", item.location);
					track.put("title", item.title);
					track.put("description", item.description);
					track.put("type", item.type);
					tracks.put(track);
				}
				json.put("tracks", tracks);
				OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE);
				try
				{
					out.write(json.toString().getBytes("UTF-8"));
				}
				finally
				{
					out.close();
				}
				setState(State.FINISHED);
			}
			catch (JSONException e)
			{
				throw new IOException(e);
			}
		}

		/**
		 * A cancel set from another thread is kept.
		 */
		private synchronized void setState(State newState)
		{
			if (state != State.CANCELLED)
				state = newState;
		}
	}

	/**
	 * Builds a playlist from the four string arrays a page names, added to the tracks it is
	 * given. A location already among the items is not added again.
	 */
	public static class PlaylistExpander
	{
		private enum State { PENDING, RUNNING, DONE, CANCELLED }

		private volatile State state = State.PENDING;
		private final String id;
		private final String path;
		List<AudioItem> tracks = new ArrayList<AudioItem>();
		Map<String, AudioItem> items = new LinkedHashMap<String, AudioItem>();
		String tag;
		String source;

		public PlaylistExpander(String id, String path)
		{
			this.id = id;
			this.path = path;
		}

		boolean isPending() { return state == State.PENDING; }
		boolean isRunning() { return state == State.RUNNING; }
		boolean isCancelled() { return state == State.CANCELLED; }

		synchronized void cancel()
		{
			state = State.CANCELLED;
		}

		PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes)
		{
			synchronized (this)
			{
				if (state == State.CANCELLED)
					return this;
				state = State.RUNNING;
			}
			for (int i = 0; i < files.length && !isCancelled(); i++)
			{
				if (items.containsKey(files[i]))
					continue;
				AudioItem item = new AudioItem(files[i], titles[i], descriptions[i], trackTypes[i]);
				tracks.add(item);
				items.put(item.location, item);
			}
			synchronized (this)
			{
				if (state == State.RUNNING)
					state = State.DONE;
			}
			return this;
		}

		Playlist build()
		{
			Playlist playlist = new Playlist(id, path);
			playlist.tag = tag;
			playlist.source = source;
			playlist.tracks = tracks;
			playlist.items = items;
			return playlist;
		}
	}

	private void add(AudioItem item)
	{
		tracks.add(item);
		items.put(item.location, item);
	}
}
