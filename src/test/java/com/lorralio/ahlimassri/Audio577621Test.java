/*
 * Drives the Audio577621 screen under Robolectric against a local HTTP server, checking its
 * first-run playlist flow and what tapping a track shows. Each test clears the manager's static
 * playlist and routes AsyncTasks into a paused executor, so background work runs only when a test
 * calls runAll. The tap helper installs a playlist, clicks a row, runs the queued tasks and idles
 * the main looper before the assertions read the latest dialog or toast. The last test calls
 * MetadataFetchTask's parse, doInBackground and onPostExecute directly to pin down its parsing and
 * status reporting.
 */
package com.lorralio.ahlimassri;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class Audio577621Test {
	private final PausedExecutorService executor = new PausedExecutorService();
	private final List<ActivityController<Audio577621>> screens = new ArrayList<>();
	private HttpServer server;
	private String base;

	@Before
	public void setUp() throws Exception {
		// The current playlist is static, so it is cleared to give every test a start with no
		// playlist, which the first-run test depends on.
		Audio577621_PlaylistManager.setCurrentPlaylist(null);
		// Queued AsyncTasks wait in this executor until runAll, which lets tap check for the
		// progress dialog while work is still pending.
		ShadowPausedAsyncTask.overrideExecutor(executor);
		// Port 0 lets the system pick a free port, and base is built from the port actually bound.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			// Paths under /live get a comma-separated status line whose last field, the song
			// title, itself contains commas; every other path gets a page without that list.
			final byte[] page = (exchange.getRequestURI().getPath().startsWith("/live")
					? "<html><body>3,1,10,100,3,128,Singer - Song, Part 2</body></html>" : "<html><body>Not a status page</body></html>").getBytes();
			exchange.sendResponseHeaders(200, page.length);
			exchange.getResponseBody().write(page);
			exchange.close();
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
	}

	@After
	public void tearDown() {
		server.stop(0);
		// The screens' receivers stay with LocalBroadcastManager until they are destroyed
		for (ActivityController<Audio577621> screen : screens)
			screen.destroy();
	}

	/**
	 * Reads each row of the track list as a string, in list order.
	 */
	private static List<String> listed(Audio577621 screen) {
		final ListView list = screen.findViewById(R.id.track_list);
		final List<String> titles = new ArrayList<>();
		for (int i = 0; i < list.getCount(); i++)
			titles.add((String) list.getItemAtPosition(i));
		return titles;
	}

	@Test
	public void firstRunExpandsAndSavesTheAppsPlaylistThenALaterStartLoadsIt() {
		screens.add(StartApp.start());
		final Audio577621 first = screens.get(0).get();
		// A first start with no saved playlist expands the app's track arrays into these titles
		// and writes the playlist file.
		assertEquals(List.of("Live radio", "Track one", "Introduction"), listed(first));
		assertTrue(first.getFileStreamPath(Audio577621.PLAYLIST_FILENAME).exists());
		assertEquals(View.GONE, first.findViewById(R.id.refresh_progress).getVisibility());

		// Dropping the in-memory playlist makes the second start read the file the first one
		// saved, which the manager reports as FRESH.
		Audio577621_PlaylistManager.setCurrentPlaylist(null);
		screens.add(StartApp.start());
		assertEquals(PlaylistStatus.FRESH, Audio577621_PlaylistManager.readStatus(first));
		assertEquals(listed(first), listed(screens.get(1).get()));
	}

	/** Starts the screen on a playlist of these tracks and taps the given one; returns the screen once its work is done. */
	private Audio577621 tap(int position, AudioItem... tracks) {
		Audio577621_PlaylistManager.setCurrentPlaylist(new Playlist("p", "P", null, null, null, null, List.of(tracks)));
		final ActivityController<Audio577621> controller = Robolectric.buildActivity(Audio577621.class).setup();
		screens.add(controller);
		shadowOf((ListView) controller.get().findViewById(R.id.track_list)).performItemClick(position);
		// A progress dialog is expected only when the tap queued background work; a track with no
		// address queues none.
		if (executor.hasQueuedTasks())
			assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
		executor.runAll();
		// Task results are posted back to the main thread, so the looper must idle before the
		// dialog or toast exists.
		shadowOf(Looper.getMainLooper()).idle();
		return controller.get();
	}

	private static String shownInfo() {
		final AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		return shadowOf(dialog).getTitle() + "|" + shadowOf(dialog).getMessage();
	}

	@Test
	public void streamTrackShowsTheSongNowPlaying() {
		final Audio577621 screen = tap(1, new AudioItem("", "Intro", null, "file"), new AudioItem(base + "live", "Radio", "Live", "stream"));
		// The message is the song after a "Now playing: " prefix, then a newline and the track's
		// description.
		assertEquals("Radio|Now playing: Singer - Song, Part 2\nLive", shownInfo());
		// showingTrackInfo stays true while the dialog is up and turns false once the dismissal
		// has been processed on the looper.
		assertTrue(screen.showingTrackInfo);
		ShadowDialog.getLatestDialog().dismiss();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(screen.showingTrackInfo);
	}

	@Test
	public void streamPageWithoutTheListKeepsThePageAndShowsNoSong() {
		final Audio577621 screen = tap(0, new AudioItem(base + "other", "Radio", null, "stream"));
		// A page without the status list is kept verbatim in lastBadHtml, and the dialog then
		// shows only the title with an empty message.
		assertEquals("<html><body>Not a status page</body></html>", screen.lastBadHtml);
		assertEquals("Radio|", shownInfo());
	}

	@Test
	public void fileTrackShowsItsTags() {
		// The shadow retriever answers only for this exact address, with artist, album and year
		// tags.
		ShadowMediaMetadataRetriever.addMetadata("http://localhost/t.mp3", MediaMetadataRetriever.METADATA_KEY_ARTIST, "Singer");
		ShadowMediaMetadataRetriever.addMetadata("http://localhost/t.mp3", MediaMetadataRetriever.METADATA_KEY_ALBUM, "Songs");
		ShadowMediaMetadataRetriever.addMetadata("http://localhost/t.mp3", MediaMetadataRetriever.METADATA_KEY_YEAR, "1970");
		tap(0, new AudioItem("http://localhost/t.mp3", "Track", "Recorded", "file"));
		assertEquals("Track|Artist: Singer\nAlbum: Songs\nYear: 1970\nRecorded", shownInfo());
	}

	@Test
	public void fileWhoseReadFailsShowsAToast() {
		// Making the retriever throw for this source drives the failure path, which shows a toast
		// rather than a dialog.
		ShadowMediaMetadataRetriever.addException(DataSource.toDataSource("http://localhost/bad.mp3"), new IllegalArgumentException());
		final Audio577621 screen = tap(0, new AudioItem("http://localhost/bad.mp3", "Track", null, "file"));
		assertEquals(screen.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void trackWithNoAddressShowsItsTitleAndDescription() {
		// An empty file address starts no fetch, so the dialog is built straight from the title
		// and description.
		tap(0, new AudioItem("", "Intro", "About this app", "file"));
		assertEquals("Intro|About this app", shownInfo());
	}

	@Test
	public void statusPageRules() throws Exception {
		final List<String> statuses = new ArrayList<>();
		final MetadataFetchTask task = new MetadataFetchTask(new MetadataFetchTask.ResultListener() {
			@Override
			public void onResult(TrackMetadata metadata) {
				statuses.add("result " + ((null == metadata) ? null : metadata.songTitle));
			}

			@Override
			public void onStatus(String reason, int status) {
				statuses.add(status + " " + reason);
			}
		});
		// The first six fields are skipped, so the title keeps its own commas and spaces, and the
		// surrounding body tags are dropped.
		assertEquals("A, B,C", task.parse("<body>1,1,1,32,1,64,A, B,C</body>").songTitle);
		// This line yields no metadata; the expected list below records it as status -3 together
		// with the raw line, followed by a null result.
		assertNull(task.parse("0,0,5,32,0,64,Off air"));
		task.onPostExecute(null);
		// With x where a number belongs, parsing gives no metadata and the status recorded is -1.
		assertNull(task.parse("1,1,x,32,1,64,Song"));
		task.onPostExecute(null);
		assertEquals(List.of("-3 0,0,5,32,0,64,Off air", "result null", "-1 1,1,x,32,1,64,Song", "result null"), statuses);

		statuses.clear();
		// With the server stopped the fetch cannot connect, and onPostExecute then reports a
		// status of -2 first.
		server.stop(0);
		task.doInBackground(base + "live");
		task.onPostExecute(null);
		assertTrue(statuses.get(0).startsWith("-2 "));
	}
}
