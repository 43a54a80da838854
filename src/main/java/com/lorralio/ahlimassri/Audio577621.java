/*
 * Lists the current playlist's track titles and, when a row is tapped, shows that track's info in
 * a dialog. onCreate registers a local receiver for the playlist manager's broadcasts and then
 * starts a load. Every received broadcast redraws the list and the loading spinner. A "not loaded"
 * broadcast also installs an empty playlist and starts an expand that saves its result. A tap
 * shows progress dialog 3 and blinks the row, then one of three paths fills the trackInfo fields
 * and shows dialog 2: the item alone, a stream's status page, or a file's tags. The nested
 * listeners and runnables hold the activity and write its fields directly.
 */
package com.lorralio.ahlimassri;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The app's screen: the current playlist's tracks, and a tapped track's info.
 */
public class Audio577621 extends Activity {

	/* package */ static final String PLAYLIST_FILENAME = "playlist.dat";
	private static final String PLAYLIST_ID = "ahlimassri";
	private static final String EXTRA_PREFIX = "com.lorralio.ahlimassri.PlaylistManager.extra.";

	/**
	 * The trackInfo fields are shared state: each result path writes all of them, and
	 * onPrepareDialog reads them when dialog 2 is shown, so they must all be set before
	 * showDialog(2).
	 */
	String trackInfoTitle = "";
	String trackInfoArtist = "";
	String trackInfoAlbum = "";
	String trackInfoYear = "";
	String trackInfoShoutcast = "";
	String trackInfoDescription = "";
	/**
	 * Set true just before dialog 2 is shown, and set false by that dialog's dismiss listener.
	 */
	boolean showingTrackInfo;
	/**
	 * The last Shoutcast page that held no song, or told that the stream is down.
	 */
	String lastBadHtml;

	/**
	 * Holds one title per track of the current playlist, in track order; the click listener relies
	 * on that order.
	 */
	private ArrayAdapter<String> adapter;
	private View refreshProgress;
	/**
	 * The row whose blink animation is running, or null when no row blinks.
	 */
	private View blinkingRow;

	/**
	 * Runs for each of the five registered broadcasts, errors included, so the list and spinner
	 * follow the manager's state.
	 */
	private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Matched by suffix because the full action begins with the manager's action prefix.
			if (intent.getAction().endsWith("PLAYLIST_NOT_LOADED")) {
				// First run: expand the app's own playlist and save it for the next start
				Audio577621_PlaylistManager.setCurrentPlaylist(new Playlist(PLAYLIST_ID, getString(R.string.app_name), null, null, null, null, new ArrayList<>()));
				// The expand Intent passes the app's resource arrays and the playlist file name.
				// SAVE_AFTER_EXPANDING is true so the expanded list is written to
				// PLAYLIST_FILENAME and can be loaded on the next start.
				startService(new Intent(Audio577621_PlaylistManager.getActionPrefix() + "action.EXPAND", null, Audio577621.this, Audio577621_PlaylistManager.class)
						.putExtra(EXTRA_PREFIX + "FILES_RES_ID", R.array.playlist_files)
						.putExtra(EXTRA_PREFIX + "TITLES_RES_ID", R.array.playlist_titles)
						.putExtra(EXTRA_PREFIX + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions)
						.putExtra(EXTRA_PREFIX + "TRACK_TYPES_RES_ID", R.array.playlist_track_types)
						.putExtra(EXTRA_PREFIX + "FILENAME", PLAYLIST_FILENAME)
						.putExtra(EXTRA_PREFIX + "SAVE_AFTER_EXPANDING", true));
			}
			refreshAdapter();
			showRefreshProgress();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		refreshProgress = findViewById(R.id.refresh_progress);
		adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
		final ListView trackList = findViewById(R.id.track_list);
		trackList.setAdapter(adapter);
		// The tapped position indexes the current playlist's tracks directly; this matches because
		// refreshAdapter adds exactly one title per track, in the same order.
		trackList.setOnItemClickListener((parent, view, position, id) -> getTrackInfo(view, Audio577621_PlaylistManager.getCurrentPlaylist().tracks.get(position)));

		final IntentFilter filter = new IntentFilter();
		// Each name is joined to the manager's prefix, e.g. prefix + "broadcast.PLAYLIST_SAVED".
		for (String broadcast : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"})
			filter.addAction(Audio577621_PlaylistManager.getActionPrefix() + "broadcast." + broadcast);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		// The receiver is registered before the load is started, so the load's result broadcast
		// cannot arrive unheard; onDestroy unregisters it.
		LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);
		startService(Audio577621_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME));
		// Shows any playlist the manager already holds right away, without waiting for a
		// broadcast.
		refreshAdapter();
		showRefreshProgress();
	}

	@Override
	protected void onDestroy() {
		LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
		super.onDestroy();
	}

	/**
	 * Redraws the list from the current playlist.
	 */
	void refreshAdapter() {
		// Clearing first keeps titles from piling up across refreshes; a null playlist leaves the
		// list empty.
		adapter.clear();
		final Playlist playlist = Audio577621_PlaylistManager.getCurrentPlaylist();
		if (null != playlist)
			for (AudioItem item : playlist.tracks)
				adapter.add(item.title);
	}

	void showRefreshProgress() {
		// The spinner is visible only while the manager reports that it is loading or expanding.
		refreshProgress.setVisibility(Audio577621_PlaylistManager.isLoadingOrExpanding(this) ? View.VISIBLE : View.GONE);
	}

	/**
	 * Does nothing when no row blinks, so every result path can call it unconditionally.
	 */
	void stopBlinking() {
		if (null != blinkingRow) {
			blinkingRow.clearAnimation();
			blinkingRow = null;
		}
	}

	/**
	 * Shows dialog 3 and blinks the row while the track's info is read: a stream's song now
	 * playing, a file's tags, or the item alone when there is no address to read.
	 */
	private void getTrackInfo(View row, final AudioItem item) {
		// Dialog 3 stays on screen until one of the result paths calls removeDialog(3).
		showDialog(3);
		// The previous row's animation is stopped first, so quick taps leave only the newest row
		// blinking.
		stopBlinking();
		// Fades from full to 20% opacity over 400 ms and back, repeating forever: one full blink
		// takes 800 ms.
		final Animation blink = new AlphaAnimation(1.0f, 0.2f);
		blink.setDuration(400);
		blink.setRepeatMode(Animation.REVERSE);
		blink.setRepeatCount(Animation.INFINITE);
		blinkingRow = row;
		row.startAnimation(blink);

		// With no address there is nothing to fetch, so the item's own title and description are
		// shown at once.
		if ((null == item.file) || (item.file.length() == 0)) {
			runOnUiThread(new ShowItemInfo(this, item));
		} else if ("stream".equals(item.trackType)) {
			// A stream's song now playing is read from its status page; StreamMetadataListener
			// then shows it, null or not.
			new MetadataFetchTask(new StreamMetadataListener(this, item)).execute(item.file);
		} else {
			// Any other track has its tags read off the UI thread.
			new AsyncTask<Void, Void, TrackInfo>() {
				private boolean failed;

				@Override
				protected TrackInfo doInBackground(Void... unused) {
					final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
					try {
						retriever.setDataSource(item.file, new HashMap<>());
						final String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
						final String album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
						final String year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
						// A file with no artist, album or year yields null, which the listener
						// shows as blank fields rather than as an error.
						if ((null == artist) && (null == album) && (null == year))
							return null;
						return new TrackInfo(artist, album, year);
					} catch (RuntimeException e) {
						failed = true;
						return null;
					} finally {
						// A failure in release is swallowed so it cannot replace the result
						// already returned.
						try {
							retriever.release();
						} catch (Exception e) {
							// Nothing to release
						}
					}
				}

				@Override
				protected void onPostExecute(TrackInfo trackInfo) {
					// onPostExecute already runs on the UI thread, so runOnUiThread runs the error
					// runnable at once.
					if (failed)
						runOnUiThread(new ShowTrackInfoError(Audio577621.this));
					else
						new FileTrackInfoListener(Audio577621.this, item).onTrackInfo(trackInfo);
				}
			}.execute();
		}
	}

	/**
	 * A stream track's info: the song now playing, and blank artist, album and year.
	 */
	void showTrackInfo(AudioItem item, TrackMetadata metadata) {
		// A failed fetch arrives here with null metadata and shows a blank "now playing" line;
		// onStatus has already run by then.
		removeDialog(3);
		stopBlinking();
		trackInfoTitle = item.title;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoShoutcast = (null != metadata) ? metadata.songTitle : "";
		trackInfoDescription = item.description;
		refreshAdapter();
		showingTrackInfo = true;
		showRefreshProgress();
		// Dialog 2 is created once and then reused, and onPrepareDialog rebuilds its text each
		// time it is shown.
		showDialog(2);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// Dialog 3 is an indeterminate spinner; removeDialog(3) discards it, so each tap builds a
		// fresh one.
		if (id == 3) {
			final ProgressDialog progress = new ProgressDialog(this);
			progress.setMessage(getString(R.string.getting_track_info));
			progress.setIndeterminate(true);
			return progress;
		} else if (id == 2) {
			// The single-space title and message are placeholders; onPrepareDialog replaces both
			// each time the dialog is shown.
			final Dialog dialog = new AlertDialog.Builder(this).setTitle(" ").setMessage(" ").setPositiveButton(android.R.string.ok, null).create();
			dialog.setOnDismissListener(d -> showingTrackInfo = false);
			return dialog;
		}
		return super.onCreateDialog(id);
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == 2) {
			// The non-blank fields as they stand now, one a line
			final StringBuilder text = new StringBuilder();
			// lines[i] is the formatted line for values[i]; the description has no label and is
			// shown as it is.
			final String[] lines = {getString(R.string.track_info_artist, trackInfoArtist), getString(R.string.track_info_album, trackInfoAlbum),
					getString(R.string.track_info_year, trackInfoYear), getString(R.string.track_info_now_playing, trackInfoShoutcast), trackInfoDescription};
			final String[] values = {trackInfoArtist, trackInfoAlbum, trackInfoYear, trackInfoShoutcast, trackInfoDescription};
			// Only non-blank values get a line. Example: artist "A", year "1999" and the rest
			// blank gives the artist line, then "\n", then the year line.
			for (int i = 0; i < lines.length; i++)
				if ((null != values[i]) && (values[i].trim().length() > 0))
					text.append((text.length() > 0) ? "\n" : "").append(lines[i]);
			dialog.setTitle(trackInfoTitle);
			((AlertDialog) dialog).setMessage(text);
		}
	}

	/**
	 * MetadataFetchTask calls onStatus before onResult when a status is negative, so lastBadHtml
	 * is set before the dialog is shown.
	 */
	static final class StreamMetadataListener implements MetadataFetchTask.ResultListener {
		final Audio577621 audio;
		final AudioItem item;

		StreamMetadataListener(Audio577621 audio, AudioItem item) {
			super();
			this.audio = audio;
			this.item = item;
		}

		@Override
		public final void onResult(TrackMetadata metadata) {
			this.audio.showTrackInfo(this.item, metadata);
		}

		@Override
		public final void onStatus(String reason, int status) {
			// Only statuses -3 and -1 store the reason in lastBadHtml. Every other status is ignored.
			switch(status) {
				case -3:
				case -1: {
					// For these two statuses the reason is the whole page text; for -2 it is an
					// exception message, which is not stored.
					this.audio.lastBadHtml = reason;
					break;
				}
			}
		}
	}

	/**
	 * Called on the UI thread from the tag-reading task's onPostExecute, with null when the file
	 * had none of the three tags.
	 */
	static final class FileTrackInfoListener implements TrackInfoListener {
		final Audio577621 audio;
		final AudioItem item;

		FileTrackInfoListener(Audio577621 audio, AudioItem item) {
			super();
			this.audio = audio;
			this.item = item;
		}

		@Override
		public final void onTrackInfo(TrackInfo audioInfo) {
			this.audio.removeDialog(3);
			this.audio.stopBlinking();
			this.audio.trackInfoTitle = this.item.title;
			// A null result clears artist, album and year, so values from the previous track are never
			// shown.
			if(audioInfo != null) {
				// Any single tag may still be null; onPrepareDialog skips null values.
				this.audio.trackInfoArtist = audioInfo.artist;
				this.audio.trackInfoAlbum = audioInfo.album;
				this.audio.trackInfoYear = audioInfo.year;
			}
			else {
				this.audio.trackInfoArtist = "";
				this.audio.trackInfoAlbum = "";
				this.audio.trackInfoYear = "";
			}

			// All fields are set and the adapter refreshed before dialog 2 is shown, so the dialog
			// reads the current values.
			this.audio.trackInfoShoutcast = "";
			this.audio.trackInfoDescription = this.item.description;
			this.audio.refreshAdapter();
			this.audio.showingTrackInfo = true;
			this.audio.showRefreshProgress();
			this.audio.showDialog(2);
		}
	}

	/**
	 * Runs for an item with no address, so there is no background work and nothing can fail.
	 */
	static final class ShowItemInfo implements Runnable {
		final Audio577621 audio;
		final AudioItem item;

		ShowItemInfo(Audio577621 audio, AudioItem item) {
			super();
			this.audio = audio;
			this.item = item;
		}

		/**
		 * This is the no-metadata path. Artist, album, year and shoutcast are always blank, and the
		 * title and description come from the item.
		 */
		@Override
		public final void run() {
			this.audio.removeDialog(3);
			this.audio.stopBlinking();
			this.audio.showRefreshProgress();
			this.audio.trackInfoTitle = this.item.title;
			this.audio.trackInfoArtist = "";
			this.audio.trackInfoAlbum = "";
			this.audio.trackInfoYear = "";
			this.audio.trackInfoShoutcast = "";
			this.audio.trackInfoDescription = this.item.description;
			this.audio.refreshAdapter();
			this.audio.showingTrackInfo = true;
			this.audio.showDialog(2);
		}
	}

	/**
	 * Used only when reading a file's tags throws; it leaves the trackInfo fields and dialog 2
	 * unchanged.
	 */
	static final class ShowTrackInfoError implements Runnable {
		final Audio577621 audio;

		ShowTrackInfoError(Audio577621 audio) {
			super();
			this.audio = audio;
		}

		@Override
		public final void run() {
			// Dialog 3 is removed before the toast so it does not stay on screen.
			this.audio.removeDialog(3);
			this.audio.stopBlinking();
			Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
		}
	}
}
