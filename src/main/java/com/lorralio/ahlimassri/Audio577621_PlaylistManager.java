/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. Every step records a PlaylistStatus both in a
 * field and in private shared preferences, so other components can poll it through the static
 * readStatus helpers without holding the service. A loaded or expanded playlist is kept in a
 * static field that expand and save requests then read, so a load (or setCurrentPlaylist) has to
 * come first. A cancel intent is caught in onStartCommand on the main thread and marks the running
 * Serializer or Expander. onHandleIntent checks those marks after each task to choose between the
 * success and error broadcasts.
 */
package com.lorralio.ahlimassri;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Background task for handling loading, saving, and expanding playlists.
 *
 */
public class Audio577621_PlaylistManager extends IntentService {

	/**
	 * Both the action names and the broadcast names are built on this prefix, which
	 * getActionPrefix exposes to callers.
	 */
	private static final String ACTION_PREFIX = "com.lorralio.ahlimassri.Audio577621.PlaylistManager.";

	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	private static final String EXTRA_FILES_RES_ID = "com.lorralio.ahlimassri.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.lorralio.ahlimassri.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.lorralio.ahlimassri.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.lorralio.ahlimassri.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_FILENAME = "com.lorralio.ahlimassri.PlaylistManager.extra.FILENAME";
	/**
	 * A load intent without this extra gets one day (86400000 ms) in onHandleIntent, while
	 * createLoadIntent puts 0, which turns the age check in loadPlaylist off.
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.lorralio.ahlimassri.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_PLAYLIST_ID = "com.lorralio.ahlimassri.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_STATUS = "com.lorralio.ahlimassri.PlaylistManager.extra.STATUS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.lorralio.ahlimassri.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

	/**
	 * setStatus stores status.name() under this file and key, and readStatus turns it back into a
	 * constant with valueOf.
	 */
	private static final String STATUS_PREFERENCE_FILENAME = "com.lorralio.ahlimassri.Audio577621.PlaylistManager";
	private static final String STATUS_PREFERENCE = "STATUS";

	/**
	 * These are written on the worker thread and read by onStartCommand and onDestroy on the main
	 * thread. The loader field holds the Serializer of the latest load or save.
	 */
	private volatile Playlist.Serializer loader;
	private volatile Playlist.Expander expander;
	private volatile boolean cancelled;
	private volatile PlaylistStatus status;
	private LocalBroadcastManager broadcastManager;

	/**
	 * Static, so it outlives a single service instance; broadcastPlaylistLoaded,
	 * broadcastPlaylistExpanded and setCurrentPlaylist replace it.
	 */
	private static Playlist currentPlaylist;

	public Audio577621_PlaylistManager() {
		super("Audio577621_PlaylistManager");
		// Only the field starts as UNKNOWN; the preference may still hold the last status written
		// by an earlier instance until setStatus runs.
		status = PlaylistStatus.UNKNOWN;
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	/* package */ static boolean isLoadingOrExpanding(ContextWrapper context) {
		// These helpers read the persisted status, not the field, so they work from any component
		// that has a context.
		final PlaylistStatus status = Audio577621_PlaylistManager.readStatus(context);
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}

	/* package */ static boolean isExpanding(ContextWrapper context) {
		final PlaylistStatus status = Audio577621_PlaylistManager.readStatus(context);
		return (status == PlaylistStatus.EXPANDING);
	}

	/* package */ static boolean isSavingOrExpanding(ContextWrapper context) {
		final PlaylistStatus status = Audio577621_PlaylistManager.readStatus(context);
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}

	/* package */ static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/* package */ static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/* package */ static PlaylistStatus readStatus(ContextWrapper context) {
		// Read back playlist status
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// If the key is absent, UNKNOWN is returned. valueOf needs an exact constant name, which
		// holds because setStatus is the only writer shown and writes name().
		final SharedPreferences prefs = context.getSharedPreferences(STATUS_PREFERENCE_FILENAME, Context.MODE_PRIVATE);
		if (null != prefs)
			if (prefs.contains(STATUS_PREFERENCE))
				status = PlaylistStatus.valueOf(prefs.getString(STATUS_PREFERENCE, PlaylistStatus.UNKNOWN.name()));
		return status;
	}

	/**
	 * Creates an intent that asks this service to load the playlist from the given file.
	 *
	 * @param context
	 * @param filename
	 * @return Intent
	 */
	/* package */ static Intent createLoadIntent(Context context, String filename) {
		final Intent intent = new Intent(ACTION_LOAD, null, context, Audio577621_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// 0 disables the max-age check, so a file with any timestamp is accepted.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// The broadcast helpers use this manager, so it must be set before the first intent is
		// handled.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A save in progress is not marked cancelled here, so its write can run to the end; a
		// pending or running load or expand is cancelled.
		if (status != PlaylistStatus.SAVING) {
			if (null != loader)
				if ((loader.state == Playlist.Serializer.State.PENDING) || (loader.state == Playlist.Serializer.State.RUNNING))
					loader.state = Playlist.Serializer.State.CANCELLED;
		}
		if ((null != expander)
				&& ((expander.state == Playlist.Expander.State.PENDING) || (expander.state == Playlist.Expander.State.RUNNING)))
			expander.cancel();
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (null != intent) {
			final String action = intent.getAction();
			// onHandleIntent may be busy with an earlier intent, so cancel is handled here to
			// reach the running task at once. The intent still goes to super and gets queued,
			// where onHandleIntent ignores it. The cancelled flag is never reset, so later load
			// and expand intents handled by this instance are reported as cancelled.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (null != loader)
					loader.state = Playlist.Serializer.State.CANCELLED;
				if (null != expander)
					expander.cancel();
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (null != intent) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// No extra means a one-day limit.
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				if ((null == filename) || ("".equals(filename))) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					// Cancellation is tested before the result, so a playlist returned just before
					// a cancel is still reported as CANCELLED_LOADING even though loadPlaylist may
					// already have set FRESH and told AudioService. The expander test can match
					// one left over from an earlier expand. A null result carries the status that
					// loadPlaylist left: STALE, NOT_FOUND, ERROR_LOADING, or LOADING when the
					// serializer failed.
					if (cancelled || ((null != loader) && (loader.isCancelled())) || ((null != expander) && (expander.isCancelled()))) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (null != playlist)
						broadcastPlaylistLoaded(playlist, filename);
					else
						broadcastPlaylistNotLoaded(playlist, filename);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Without a current playlist the request ends as ERROR_EXPANDING with neither
				// filename nor id in the error broadcast.
				final Playlist playlist = Audio577621_PlaylistManager.getCurrentPlaylist();
				Playlist expandedPlaylist = null;
				if (null != playlist) {
					final String playlistId = playlist.id;
					// Have the expander task do it all
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					// A missing resource id extra gives 0, which is passed to getStringArray
					// unchanged.
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename still takes the flag's value; savePlaylist then rejects it
					// and reports ERROR_SAVING.
					final boolean saveAfterExpanding = (("".equals(filename)) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

					// A cancelled service builds nothing; the cancellation is reported once below.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					} else if (null != playlist) {
						final Resources resources = this.getResources();
						if (null != resources) {
							// Kept in the field so that a cancel or onDestroy can reach it while
							// addTracks runs.
							this.expander = new Playlist.Expander(playlist.id, playlist.name);
							if (null != expander) {
								final String[] files = resources.getStringArray(filesResId);
								final String[] titles = resources.getStringArray(titlesResId);
								final String[] descriptions = resources.getStringArray(descriptionsResId);
								final String[] trackTypes = resources.getStringArray(trackTypesResId);
								expander.description = playlist.description;
								expander.category = playlist.category;
								expander.imageUrl = playlist.imageUrl;
								expander.language = playlist.language;
								expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// Checked again after building, because a cancel may arrive while the tracks
					// are being added.
					if (cancelled || ((null != expander) && (expander.isCancelled()))) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (null != expandedPlaylist) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService hears about the new playlist before the broadcast, and
						// broadcastPlaylistExpanded then makes it current. A following save sets
						// SAVING and then SAVED or ERROR_SAVING, so that status is the one left
						// persisted.
						AudioService.onPlaylistExpanded(expandedPlaylist);
						broadcastPlaylistExpanded(expandedPlaylist);
						if (saveAfterExpanding)
							savePlaylist(expandedPlaylist, filename);
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves the static current playlist; a null playlist or filename ends as
				// ERROR_SAVING with an error broadcast.
				savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// Do nothing except terminate service
			}
		}
	}

	/**
	 * Returns a playlist only when the serializer finished and the file age is within the limit.
	 * For example, with the one-day default a file stamped two days earlier has age 172800000 >
	 * 86400000 and gives STALE and null. A negative age (timestamp in the future) is also STALE.
	 * Cancelled or failed loads return null without changing the status.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		loader = new Playlist.Serializer();
		if (null == loader)
			return null;
		try {
			// Taken before loading, so a slow load does not add to the file's age.
			final long now = System.currentTimeMillis();
			loader.load(Audio577621_PlaylistManager.this, filename);
			if ((loader.isCancelled()) || (loader.state == Playlist.Serializer.State.FAILED))
				return null;
			final long ageOfFileMillis = (now - loader.timestamp);
			if ((maxAgeMillis > 0L) && ((ageOfFileMillis < 0L) || (ageOfFileMillis > maxAgeMillis))) {
				// Too old or too new
				setStatus(PlaylistStatus.STALE);
			} else {
				playlist = new Playlist(loader, Audio577621_PlaylistManager.this);
				setStatus(PlaylistStatus.FRESH);
				AudioService.onPlaylistLoaded(playlist);
			}
		} catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return playlist;
	}

	/**
	 * Any failure, including null or empty arguments, ends as ERROR_SAVING plus an error
	 * broadcast; only a complete write, flush and close gives SAVED.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		boolean success = false;
		if ((null != playlist) && (null != filename) && (!"".equals(filename))) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.Serializer(playlist);
			if (null == loader)
				return;
			try {
				loader.state = Playlist.Serializer.State.RUNNING;
				DataOutputStream out = null;
				try {
					// openFileOutput without MODE_APPEND replaces any existing file of that name.
					out = new DataOutputStream(new BufferedOutputStream(openFileOutput(filename, MODE_PRIVATE)));
					loader.write(out);
					loader.state = Playlist.Serializer.State.FINISHED;
				} catch (IOException e) {
					loader.state = Playlist.Serializer.State.FAILED;
					// Rethrown so the outer catch skips success = true.
					throw e;
				} finally {
					// An exception from flush or close goes to the outer catch and leaves success
					// false, even when the write itself finished. The stream is closed either way.
					if (null != out) {
						try {
							out.flush();
						} finally {
							out.close();
						}
					}
				}
				success = true;
			} catch (IOException e) {
				e.printStackTrace();
			}

			if (success) {
				setStatus(PlaylistStatus.SAVED);
				final Intent sent = new Intent();
				sent.setAction(BROADCAST_PLAYLIST_SAVED);
				sent.addCategory(Intent.CATEGORY_DEFAULT);
				sent.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(sent);
			}
		}
		if (!success) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	private void broadcastPlaylistLoaded(Playlist playlist, String filename) {
		if (null != playlist) {
			final Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_LOADED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// currentPlaylist is updated before the broadcast is sent, so a receiver calling
			// getCurrentPlaylist gets this playlist.
			currentPlaylist = playlist;
			intent.putExtra(EXTRA_FILENAME, filename);
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(intent);
		}
	}

	private void broadcastPlaylistNotLoaded(Playlist playlist, String filename) {
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries the status loadPlaylist left, which tells receivers why nothing was loaded.
		intent.putExtra(EXTRA_STATUS, status.name());
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastPlaylistExpanded(Playlist playlist) {
		if (null != playlist) {
			final Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			currentPlaylist = playlist;
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(intent);
		}
	}

	private void broadcastError(String filename, String playlistId) {
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status names the failing step, for example CANCELLED_EXPANDING; filename and id are
		// added only when known.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (null != filename)
			intent.putExtra(EXTRA_FILENAME, filename);
		if (null != playlistId)
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(intent);
	}

	private void setStatus(PlaylistStatus status) {
		this.status = status;
		// Write out playlist status
		final SharedPreferences prefs = getSharedPreferences(STATUS_PREFERENCE_FILENAME, Context.MODE_PRIVATE);
		if (null != prefs) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (null != editor) {
				editor.putString(STATUS_PREFERENCE, status.name());
				// commit writes synchronously, so the status is stored before the next step or
				// broadcast runs.
				editor.commit();
			}
		}
	}

}
