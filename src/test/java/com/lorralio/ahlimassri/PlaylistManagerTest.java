/*
 * Tests Audio577621_PlaylistManager's save, load, expand and cancel handling, and its status
 * queries, under Robolectric. Each test clears the static current playlist, builds a fresh manager
 * service and records every manager broadcast. handle calls onHandleIntent directly, idles the
 * main looper, then reports each broadcast as its action name and STATUS extra. The last test
 * drives Playlist.Serializer and Playlist.Expander directly to check that cancelling leaves no
 * result.
 */
package com.lorralio.ahlimassri;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
	/**
	 * Action names come from the manager's prefix, while the extra keys are spelled out here.
	 */
	static final String PREFIX = Audio577621_PlaylistManager.getActionPrefix();
	static final String EXTRA = "com.lorralio.ahlimassri.PlaylistManager.extra.";

	private final List<Intent> received = new ArrayList<>();
	private Audio577621_PlaylistManager manager;

	@Before
	public void setUp() {
		// The current playlist is static, so it is cleared before each test.
		Audio577621_PlaylistManager.setCurrentPlaylist(null);
		manager = Robolectric.buildService(Audio577621_PlaylistManager.class).create().get();
		final IntentFilter filter = new IntentFilter();
		for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_SAVED", "PLAYLIST_EXPANDED", "ERROR"})
			filter.addAction(PREFIX + "broadcast." + name);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				received.add(intent);
			}
		}, filter);
	}

	/** Handles the intent and returns the broadcasts it sent, as "ACTION STATUS". */
	private List<String> handle(Audio577621_PlaylistManager service, Intent intent) {
		// Clearing first keeps only the broadcasts sent for this intent.
		received.clear();
		service.onHandleIntent(intent);
		// Idling delivers the local broadcasts that onHandleIntent queued.
		shadowOf(Looper.getMainLooper()).idle();
		final List<String> sent = new ArrayList<>();
		// A broadcast without a STATUS extra shows up as "null" through string concatenation.
		for (Intent i : received)
			sent.add(i.getAction().substring(PREFIX.length() + "broadcast.".length()) + " " + i.getStringExtra(EXTRA + "STATUS"));
		return sent;
	}

	private static Playlist header() {
		// The track list is a mutable ArrayList so that tests can add tracks to it before saving.
		return new Playlist("p1", "Main", "All tracks", "talk", null, "ar", new ArrayList<>());
	}

	static Intent save(String filename) {
		return new Intent(PREFIX + "action.SAVE").putExtra(EXTRA + "FILENAME", filename);
	}

	static Intent expand(String filename) {
		// EXPAND names the four resource arrays for files, titles, descriptions and track types,
		// plus a file to save the result to afterwards.
		return new Intent(PREFIX + "action.EXPAND").putExtra(EXTRA + "FILES_RES_ID", R.array.playlist_files)
				.putExtra(EXTRA + "TITLES_RES_ID", R.array.playlist_titles).putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions)
				.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.playlist_track_types)
				.putExtra(EXTRA + "FILENAME", filename).putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
	}

	@Test
	public void saveWritesTheCurrentPlaylistOrReportsErrorSaving() {
		Audio577621_PlaylistManager.setCurrentPlaylist(header());
		// A successful save sends PLAYLIST_SAVED with no status.
		assertEquals(Arrays.asList("PLAYLIST_SAVED null"), handle(manager, save("list.dat")));
		assertTrue(manager.getFileStreamPath("list.dat").exists());
		// A null filename makes the save fail, which is reported as ERROR with ERROR_SAVING.
		assertEquals(Arrays.asList("ERROR ERROR_SAVING"), handle(manager, save(null)));
	}

	@Test
	public void loadMakesTheSavedPlaylistCurrent() {
		final Playlist saved = header();
		// A track is appended to the header's list before saving, so that one comes back on load.
		saved.tracks.add(new AudioItem("http://localhost/a.mp3", "A", null, "file"));
		Audio577621_PlaylistManager.setCurrentPlaylist(saved);
		handle(manager, save("list.dat"));
		Audio577621_PlaylistManager.setCurrentPlaylist(null);

		assertEquals(Arrays.asList("PLAYLIST_LOADED null"), handle(manager, Audio577621_PlaylistManager.createLoadIntent(manager, "list.dat")));
		assertEquals("list.dat", received.get(0).getStringExtra(EXTRA + "FILENAME"));
		assertEquals("p1", received.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
		final Playlist loaded = Audio577621_PlaylistManager.getCurrentPlaylist();
		assertEquals("Main", loaded.name);
		// A null image URL comes back as null because the serializer writes a presence flag before
		// each string.
		assertNull(loaded.imageUrl);
		assertEquals("http://localhost/a.mp3", loaded.tracks.get(0).file);
		// Loading also hands the very same playlist object to AudioService.
		assertSame(loaded, AudioService.playlist);
		// After the load, the persisted status is FRESH.
		assertEquals(PlaylistStatus.FRESH, Audio577621_PlaylistManager.readStatus(manager));
	}

	@Test
	public void loadReportsMissingEmptyStaleAndUnreadableFiles() throws Exception {
		// A missing file gives PLAYLIST_NOT_LOADED with NOT_FOUND, whereas an empty name gives an
		// ERROR broadcast.
		assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED NOT_FOUND"), handle(manager, Audio577621_PlaylistManager.createLoadIntent(manager, "none.dat")));
		assertEquals(Arrays.asList("ERROR ERROR_LOADING"), handle(manager, Audio577621_PlaylistManager.createLoadIntent(manager, "")));

		Audio577621_PlaylistManager.setCurrentPlaylist(header());
		handle(manager, save("old.dat"));
		// 20 ms after the save, a 10 ms maximum age makes the timestamp stored in the file too
		// old, so the load reports STALE.
		Thread.sleep(20);
		final Intent stale = Audio577621_PlaylistManager.createLoadIntent(manager, "old.dat").putExtra(EXTRA + "MAX_AGE_MILLISECS", 10L);
		assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED STALE"), handle(manager, stale));

		// Three bytes cannot hold the leading 8-byte timestamp, so the read fails and the load
		// reports ERROR_LOADING.
		try (FileOutputStream out = manager.openFileOutput("bad.dat", Context.MODE_PRIVATE)) {
			out.write("bad".getBytes());
		}
		assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED ERROR_LOADING"), handle(manager, Audio577621_PlaylistManager.createLoadIntent(manager, "bad.dat")));
	}

	@Test
	public void expandFillsTheCurrentPlaylistFromTheArraysAndSavesIt() {
		// With no current playlist to fill, expanding reports ERROR_EXPANDING.
		assertEquals(Arrays.asList("ERROR ERROR_EXPANDING"), handle(manager, expand("list.dat")));

		Audio577621_PlaylistManager.setCurrentPlaylist(header());
		// Expanding sends PLAYLIST_EXPANDED, then SAVE_AFTER_EXPANDING saves the playlist and
		// sends PLAYLIST_SAVED.
		assertEquals(Arrays.asList("PLAYLIST_EXPANDED null", "PLAYLIST_SAVED null"), handle(manager, expand("list.dat")));
		final Playlist expanded = Audio577621_PlaylistManager.getCurrentPlaylist();
		// The header fields survive the expansion, and the tracks follow the titles array in
		// order.
		assertEquals("All tracks", expanded.description);
		assertEquals(Arrays.asList(RuntimeEnvironment.getApplication().getResources().getStringArray(R.array.playlist_titles)).toString(),
				expanded.tracks.stream().map(t -> t.title).toList().toString());
		assertSame(expanded, AudioService.playlist);
		Audio577621_PlaylistManager.setCurrentPlaylist(null);
		handle(manager, Audio577621_PlaylistManager.createLoadIntent(manager, "list.dat"));
		// Reloading list.dat gives back the three tracks that came from the resource arrays.
		assertEquals(3, Audio577621_PlaylistManager.getCurrentPlaylist().tracks.size());
	}

	@Test
	public void afterCancelLoadAndExpandReportCancellation() {
		// A CANCEL action passed through onStartCommand puts the manager into its cancelled state
		// before any intent is handled.
		final Audio577621_PlaylistManager cancelled = Robolectric.buildService(Audio577621_PlaylistManager.class,
				new Intent(PREFIX + "action.CANCEL")).create().startCommand(0, 1).get();
		// After a cancel, even a missing file reports CANCELLED_LOADING rather than NOT_FOUND.
		assertEquals(Arrays.asList("ERROR CANCELLED_LOADING"), handle(cancelled, Audio577621_PlaylistManager.createLoadIntent(cancelled, "none.dat")));
		Audio577621_PlaylistManager.setCurrentPlaylist(header());
		assertEquals(Arrays.asList("ERROR CANCELLED_EXPANDING"), handle(cancelled, expand("list.dat")));
	}

	@Test
	public void statusQueriesAnswerFromThePersistedStatus() {
		// Each row is a status name, then the expected results of isLoadingOrExpanding,
		// isExpanding and isSavingOrExpanding.
		final String[][] cases = {{"LOADING", "true", "false", "false"}, {"EXPANDING", "true", "true", "true"},
				{"SAVING", "false", "false", "true"}, {"SAVED", "false", "false", "false"}};
		for (String[] c : cases) {
			// Writes the status straight into the preferences the manager reads, by enum name
			// under STATUS; commit makes the write synchronous.
			manager.getSharedPreferences("com.lorralio.ahlimassri.Audio577621.PlaylistManager", Context.MODE_PRIVATE).edit().putString("STATUS", c[0]).commit();
			assertEquals(PlaylistStatus.valueOf(c[0]), Audio577621_PlaylistManager.readStatus(manager));
			// The status name is the assertion message, so a failure names its row.
			assertEquals(c[0], c[1], "" + Audio577621_PlaylistManager.isLoadingOrExpanding(manager));
			assertEquals(c[0], c[2], "" + Audio577621_PlaylistManager.isExpanding(manager));
			assertEquals(c[0], c[3], "" + Audio577621_PlaylistManager.isSavingOrExpanding(manager));
		}
	}

	@Test
	public void cancelledSerializerAndExpanderProduceNothing() throws Exception {
		final Playlist.Serializer loader = new Playlist.Serializer();
		// With CANCELLED set, load returns at once, so none.dat is never opened, no exception is
		// thrown and no playlist is made.
		loader.state = Playlist.Serializer.State.CANCELLED;
		loader.load(manager, "none.dat");
		assertTrue(loader.isCancelled());

		final Playlist.Expander expander = new Playlist.Expander("p1", "Main");
		expander.addTracks(new String[] {"f"}, new String[] {"t"}, new String[] {"d"}, new String[] {"file"});
		// Before the cancel, build returns a playlist holding the one added track.
		assertEquals(1, expander.build().tracks.size());
		expander.cancel();
		// Once cancelled, build returns null.
		assertNull(expander.build());
	}
}
