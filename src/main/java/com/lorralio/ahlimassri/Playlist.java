package com.lorralio.ahlimassri;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist: its header and its tracks.
 */
public class Playlist {
	public final String id;
	public final String name;
	public final String description;
	public final String category;
	public final String imageUrl;
	public final String language;
	public final List<AudioItem> tracks;

	public Playlist(String id, String name, String description, String category, String imageUrl, String language, List<AudioItem> tracks) {
		this.id = id;
		this.name = name;
		this.description = description;
		this.category = category;
		this.imageUrl = imageUrl;
		this.language = language;
		this.tracks = tracks;
	}

	/**
	 * Takes the playlist that a Serializer has loaded from a file.
	 */
	public Playlist(Serializer loader, Context context) {
		this(loader.playlist.id, loader.playlist.name, loader.playlist.description, loader.playlist.category,
				loader.playlist.imageUrl, loader.playlist.language, loader.playlist.tracks);
	}

	/**
	 * Loads a playlist from, or saves one to, an app-private file: the time it was written, the
	 * header, then every track.
	 */
	public static class Serializer {

		public enum State { PENDING, RUNNING, FINISHED, FAILED, CANCELLED }

		/**
		 * Set to CANCELLED from another thread to stop a load.
		 */
		public volatile State state = State.PENDING;
		/**
		 * When the loaded file was written, in milliseconds.
		 */
		public long timestamp;
		private Playlist playlist;

		public Serializer() {
		}

		public Serializer(Playlist playlist) {
			this.playlist = playlist;
		}

		public boolean isCancelled() {
			return (state == State.CANCELLED);
		}

		/**
		 * Throws FileNotFoundException when there is no such file, and IOException when its data
		 * can't be read. A cancel stops the load and leaves no playlist.
		 */
		public void load(Context context, String filename) throws IOException {
			if (isCancelled())
				return;
			state = State.RUNNING;
			try (DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)))) {
				timestamp = in.readLong();
				final String id = readString(in);
				final String name = readString(in);
				final String description = readString(in);
				final String category = readString(in);
				final String imageUrl = readString(in);
				final String language = readString(in);
				final int count = in.readInt();
				final List<AudioItem> tracks = new ArrayList<>();
				for (int i = 0; (i < count) && (!isCancelled()); i++)
					tracks.add(new AudioItem(readString(in), readString(in), readString(in), readString(in)));
				if (isCancelled())
					return;
				playlist = new Playlist(id, name, description, category, imageUrl, language, tracks);
				state = State.FINISHED;
			} catch (IOException e) {
				if (!isCancelled())
					state = State.FAILED;
				throw e;
			}
		}

		public void write(DataOutputStream out) throws IOException {
			out.writeLong(System.currentTimeMillis());
			writeString(out, playlist.id);
			writeString(out, playlist.name);
			writeString(out, playlist.description);
			writeString(out, playlist.category);
			writeString(out, playlist.imageUrl);
			writeString(out, playlist.language);
			out.writeInt(playlist.tracks.size());
			for (AudioItem item : playlist.tracks) {
				writeString(out, item.file);
				writeString(out, item.title);
				writeString(out, item.description);
				writeString(out, item.trackType);
			}
		}

		private static void writeString(DataOutputStream out, String value) throws IOException {
			out.writeBoolean(null != value);
			if (null != value)
				out.writeUTF(value);
		}

		private static String readString(DataInputStream in) throws IOException {
			return in.readBoolean() ? in.readUTF() : null;
		}
	}

	/**
	 * Builds a playlist from a header and the app's track arrays.
	 */
	public static class Expander {

		public enum State { PENDING, RUNNING, FINISHED, CANCELLED }

		public volatile State state = State.PENDING;
		public String description;
		public String category;
		public String imageUrl;
		public String language;
		private final String id;
		private final String name;
		private final List<AudioItem> tracks = new ArrayList<>();

		public Expander(String id, String name) {
			this.id = id;
			this.name = name;
		}

		public void cancel() {
			state = State.CANCELLED;
		}

		public boolean isCancelled() {
			return (state == State.CANCELLED);
		}

		/**
		 * Adds one track per entry of the parallel arrays.
		 */
		public Expander addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
			if (state == State.PENDING)
				state = State.RUNNING;
			for (int i = 0; (i < files.length) && (!isCancelled()); i++)
				tracks.add(new AudioItem(files[i], titles[i], descriptions[i], trackTypes[i]));
			return this;
		}

		/**
		 * Returns null once cancelled.
		 */
		public Playlist build() {
			if (isCancelled())
				return null;
			state = State.FINISHED;
			return new Playlist(id, name, description, category, imageUrl, language, new ArrayList<>(tracks));
		}
	}
}
