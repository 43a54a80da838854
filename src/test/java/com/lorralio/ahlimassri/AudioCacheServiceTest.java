/*
 * Exercises AudioCacheService, its helper services and AudioCacheMap under Robolectric. The tests
 * cover downloads from a local HTTP server, deletes, saving and loading cache files, merging, the
 * bound API and file naming. The server answers /page with HTML, /missing with a 404 and any other
 * path with 20000 zero bytes typed as audio. Robolectric does not run started helper services, so
 * runNext takes each started intent and calls its onHandleIntent by reflection. idle and drain
 * interleave that with the main looper and the paused AsyncTask executor. Every cache broadcast is
 * recorded, and broadcasts() returns the recorded ones and clears them.
 */
package com.lorralio.ahlimassri;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
	/**
	 * The extra and broadcast keys are spelled out here, so these strings have to match the
	 * prefixes the service uses.
	 */
	static final String EXTRA = "com.sampledev.ahlimassri.extra.";
	static final String BROADCAST = "com.sampledev.ahlimassri.AudioCache.broadcast.";

	private final Application app = RuntimeEnvironment.getApplication();
	private final List<Intent> received = new ArrayList<>();
	private final PausedExecutorService executor = new PausedExecutorService();
	private final List<ServiceController<AudioCacheService>> services = new ArrayList<>();
	private HttpServer server;
	private String base;

	@Before
	public void setUp() throws Exception {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			final String path = exchange.getRequestURI().getPath();
			exchange.getResponseHeaders().add("Content-Type", path.startsWith("/page") ? "text/html; charset=utf-8" : "audio/mpeg");
			// A length of -1 sends the 404 with no body; every other path declares exactly the
			// 20000 bytes written below.
			exchange.sendResponseHeaders(path.startsWith("/missing") ? 404 : 200, path.startsWith("/missing") ? -1 : 20000);
			if (!path.startsWith("/missing"))
				exchange.getResponseBody().write(new byte[20000]);
			exchange.close();
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
		ShadowPausedAsyncTask.overrideExecutor(executor);
		final IntentFilter filter = new IntentFilter();
		for (String name : new String[] {"DOWNLOADED", "ALREADY_IN_CACHE", "ERROR", "DELETED", "SAVED", "LOADED", "STATUS_CHANGE"})
			filter.addAction(BROADCAST + name);
		// An intent that carries categories matches only a filter holding all of them, so the
		// default category is added here too.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				received.add(intent);
			}
		}, filter);
	}

	@After
	public void tearDown() {
		server.stop(0);
		// LocalBroadcastManager outlives a test: destroying unregisters each service's receivers
		for (ServiceController<AudioCacheService> service : services)
			service.destroy();
	}

	/** The broadcasts received since the last call, by the end of their action. */
	private List<String> broadcasts() {
		final List<String> names = new ArrayList<>();
		for (Intent intent : received)
			names.add(intent.getAction().substring(BROADCAST.length()));
		received.clear();
		return names;
	}

	/** Runs the next started helper service on its intent, as Android would, and delivers what it broadcast. */
	@SuppressWarnings("unchecked")
	private boolean runNext() throws Exception {
		// Robolectric records startService calls without running them; this takes the next one off
		// that queue, and null means none is left.
		final Intent intent = shadowOf(app).getNextStartedService();
		if (null == intent)
			return false;
		// The helper class comes from the intent's component, and onHandleIntent is protected,
		// hence the reflective call on a freshly created instance.
		final Class<? extends Service> helper = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
		final Method handle = helper.getDeclaredMethod("onHandleIntent", Intent.class);
		handle.setAccessible(true);
		handle.invoke(Robolectric.buildService(helper, intent).create().get(), intent);
		// Idling afterwards delivers the broadcasts and main-thread work that the helper queued.
		idle();
		return true;
	}

	private void drain() throws Exception {
		idle();
		// Repeats until the started-service queue is empty, so helpers started by other helpers
		// also run.
		while (runNext())
			;
	}

	private void idle() {
		// The looper is idled on both sides of the executor: first so that posted work can queue
		// its AsyncTasks, then to deliver their onPostExecute results.
		shadowOf(Looper.getMainLooper()).idle();
		executor.runAll();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static Intent action(String name, String from) {
		// Builds a cache action intent that carries the source address in the FROM_URI extra.
		return new Intent("com.sampledev.ahlimassri.AudioCache.action." + name).putExtra(EXTRA + "FROM_URI", from);
	}

	private AudioCacheService start(Intent intent) {
		final ServiceController<AudioCacheService> controller = Robolectric.buildService(AudioCacheService.class, intent);
		services.add(controller);
		// create followed by startCommand runs the real onStartCommand on the given intent with
		// start id 1.
		return controller.create().startCommand(0, 1).get();
	}

	@Test
	public void downloadStoresTheFileShowsProgressAndSendsAutoplay() throws Exception {
		final PendingIntent autoplay = PendingIntent.getBroadcast(app, 0, new Intent("autoplay"), PendingIntent.FLAG_IMMUTABLE);
		final AudioCacheService service = start(action("DOWNLOAD", base + "a.mp3").putExtra(EXTRA + "AUTOPLAY", true).putExtra(EXTRA + "AUTOPLAY_INTENT", autoplay));
		// A second download is queued while the first intent has not yet been handled.
		service.downloadDefault(base + "b.mp3");
		// Only one helper runs here, so the other download is left unprocessed.
		runNext();

		final File file = new File(service.getFilePath(base + "a.mp3"));
		// All 20000 bytes the server sends end up in the cache file.
		assertEquals(20000, file.length());
		assertTrue(service.isInCache(base + "a.mp3"));
		assertEquals(CacheItem.State.DOWNLOADED, service.getItem(base + "a.mp3").state);
		assertTrue(broadcasts().contains("DOWNLOADED"));
		// The AUTOPLAY pending intent is fired as an ordinary broadcast once the download
		// completes.
		assertEquals("autoplay", shadowOf(app).getBroadcastIntents().get(0).getAction());
		// b.mp3 still holds the foreground notification, which shows a.mp3's progress
		final NotificationManager notifications = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
		assertEquals(20000, shadowOf(notifications).getNotification(R.id.audio_download_notification).extras.getInt("android.progress"));
	}

	@Test
	public void downloadRulesForCachedUnacceptableMissingAndOffline() throws Exception {
		final AudioCacheService service = start(action("DOWNLOAD", base + "a.mp3"));
		// drain finishes the first download, so the later call finds it already cached.
		drain();
		// Discards the broadcasts from that first download.
		broadcasts();
		// An address already in the cache returns true and answers with a status change and
		// ALREADY_IN_CACHE instead of downloading again.
		assertTrue(service.downloadDefault(base + "a.mp3"));
		idle();
		assertEquals(List.of("STATUS_CHANGE", "ALREADY_IN_CACHE"), broadcasts().subList(0, 2));
		// Nothing was started, so nothing holds the foreground
		assertTrue(shadowOf(service).isForegroundStopped());

		service.downloadDefault(base + "page.mp3");
		service.downloadDefault(base + "missing.mp3");
		drain();
		for (String from : new String[] {base + "page.mp3", base + "missing.mp3"}) {
			// An HTML content type and a 404 both end in the ERROR state and leave no partial file
			// behind.
			assertEquals(CacheItem.State.ERROR, service.getItem(from).state);
			assertFalse(new File(service.getFilePath(from)).exists());
		}
		final List<String> messages = new ArrayList<>();
		for (Intent intent : received)
			if (intent.getAction().endsWith("ERROR"))
				messages.add(intent.getStringExtra(EXTRA + "FILE") + " " + intent.getStringExtra(EXTRA + "ERROR_MESSAGE"));
		// The error message names the rejected type without its charset, or gives the HTTP code
		// and reason phrase.
		assertEquals(List.of(base + "page.mp3 Unacceptable type text/html", base + "missing.mp3 HTTP 404 Not Found"), messages);

		// With no active network, downloadDefault and deleteCached both refuse and return false.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		assertFalse(service.downloadDefault(base + "b.mp3"));
		assertFalse(service.deleteCached(base + "a.mp3"));
	}

	@Test
	public void deleteRemovesTheCachedFile() throws Exception {
		final AudioCacheService service = start(action("DOWNLOAD", base + "a.mp3"));
		drain();
		final File file = new File(service.getFilePath(base + "a.mp3"));
		broadcasts();
		// A DELETE handed straight to onStartCommand with a new start id runs on the service that
		// is already created.
		service.onStartCommand(action("DELETE", base + "a.mp3"), 0, 2);
		idle();
		assertFalse(file.exists());
		assertTrue(broadcasts().contains("DELETED"));
		assertFalse(service.isInCache(base + "a.mp3"));

		// A delete still running when the service is destroyed ends in the map it began with
		service.downloadDefault(base + "b.mp3");
		drain();
		// Keeping a reference to the map lets the test inspect it after the service is gone.
		final AudioCacheMap map = service.cache;
		service.deleteCached(base + "b.mp3");
		// The service is destroyed before the delete's background work runs, because idle is only
		// called afterwards.
		services.remove(0).destroy();
		idle();
		assertFalse(map.isCached(base + "b.mp3"));
	}

	@Test
	public void savedCacheLoadsBackInAFreshService() throws Exception {
		final AudioCacheService first = start(new Intent("com.sampledev.ahlimassri.AudioCache.action.START"));
		first.setKeepFlag("http://localhost/x.mp3", true);
		final Intent save = new Intent("com.sampledev.ahlimassri.AudioCache.action.SAVE_CACHE").putExtra(EXTRA + "FILENAME", "saved.dat");
		// The first SAVE_CACHE starts writing saved.dat before the status change below is made.
		first.onStartCommand(save, 0, 2);
		// A change while the save is in flight leaves the cache dirty
		Thread.sleep(2);
		first.setStatus("http://localhost/x.mp3", CacheItem.State.READY);
		drain();
		// ONLY_IF_CHANGED still writes the file because the cache stayed dirty, which produces the
		// second SAVED.
		first.onStartCommand(save.putExtra(EXTRA + "ONLY_IF_CHANGED", true), 0, 3);
		drain();
		// STATUS_CHANGE comes from setStatus, and each of the two saves sends its own SAVED.
		assertEquals(List.of("STATUS_CHANGE", "SAVED", "SAVED"), broadcasts());

		// Clearing the registered map for this name makes the next switch read the file instead of
		// reusing the map held in memory.
		AudioCacheService.registerMap("saved.dat", null); // as in a new process
		final AudioCacheService second = start(new Intent("com.sampledev.ahlimassri.AudioCache.action.START"));
		second.switchToFile("saved.dat", false);
		drain();
		assertEquals(List.of("LOADED"), broadcasts());
		assertTrue(second.isInCache("http://localhost/x.mp3"));

		// Switching to a file that was never written ends in an ERROR broadcast rather than
		// LOADED.
		second.switchToFile("none.dat", false);
		drain();
		assertEquals(List.of("ERROR"), broadcasts());
	}

	@Test
	public void mergeAndDeleteFoldsAnotherFileIntoTheCurrentMap() throws Exception {
		// A separate map holding one kept entry is written to old.dat for the loader to merge.
		final AudioCacheMap other = new AudioCacheMap(null);
		other.setKeep("http://localhost/old.mp3", true);
		AudioCacheSaver.writeMap(app, "old.dat", other);
		final AudioCacheService service = start(new Intent("com.sampledev.ahlimassri.AudioCache.action.START"));
		service.switchToFile("current.dat", false);
		service.setKeepFlag("http://localhost/new.mp3", true);

		// AudioCacheLoader runs as a started helper with MERGE_AND_DELETE, folding the entries of
		// old.dat into the service's current map.
		app.startService(new Intent(app, AudioCacheLoader.class).putExtra(EXTRA + "FILENAME", "old.dat").putExtra(EXTRA + "MERGE_AND_DELETE", true));
		drain();
		assertTrue(service.isInCache("http://localhost/old.mp3"));
		assertTrue(service.isInCache("http://localhost/new.mp3"));
		// After the merge, old.dat is removed and a not-found marker is recorded under its name.
		assertFalse(app.getFileStreamPath("old.dat").exists());
		assertTrue(AudioCacheService.hasNotFoundMarker(app, "old.dat"));
	}

	@Test
	public void downloadForAnotherCacheFileIsRecordedInThatFile() throws Exception {
		final AudioCacheService service = start(new Intent("com.sampledev.ahlimassri.AudioCache.action.START"));
		service.switchToFile("first.dat", false);
		drain();
		// The download is queued while first.dat is current, and the service switches away before
		// the download runs.
		service.downloadDefault(base + "a.mp3");
		service.switchToFile("second.dat", false);
		drain();
		assertTrue(broadcasts().contains("DOWNLOADED"));
		// The finished download is not added to the map for second.dat.
		assertFalse(service.containsEntry(base + "a.mp3"));

		// Dropping the in-memory map for first.dat forces it to be read back from disk, where the
		// download was recorded.
		AudioCacheService.registerMap("first.dat", null);
		service.switchToFile("first.dat", false);
		drain();
		assertTrue(service.isInCache(base + "a.mp3"));
	}

	@Test
	@SuppressWarnings("unchecked")
	public void boundApiAnswersFromTheMap() {
		final AudioCacheService service = start(new Intent("com.sampledev.ahlimassri.AudioCache.action.START"));
		// onBind returns a ServiceBinder whose getService gives the AudioCacheApi view of this
		// service.
		final AudioCacheApi api = ((ServiceBinder<AudioCacheApi>) service.onBind(new Intent())).getService();
		assertFalse(api.containsEntry("k"));
		// An unknown key gives an empty path, not null.
		assertEquals("", api.getFilePath("k"));
		api.setKeepFlag("k", true);
		// These three calls create and update the same entry, and idling then delivers the status
		// broadcast.
		api.setProgress("k", 40);
		api.setStatus("k", CacheItem.State.QUEUED);
		idle();
		assertTrue(api.isInCache("k") && api.containsEntry("k"));
		assertEquals(40, api.getItem("k").progress);
		// The broadcast carries the state as its enum name in the STATUS extra.
		assertEquals("QUEUED", received.get(0).getStringExtra(EXTRA + "STATUS"));
	}

	@Test
	public void mapNumbersTakenNamesAndMergeDeletesTheOtherCopy() throws Exception {
		final List<String> deleted = new ArrayList<>();
		// The listener records, for each file deleted during a merge, whether the delete
		// succeeded.
		final AudioCacheMap map = new AudioCacheMap((file, path, ok) -> deleted.add(file + " " + ok));
		// The name is the last path segment without its query, placed in the map's cache
		// directory.
		final String path = map.generatePath("http://localhost/dir/a.mp3?x=1");
		assertEquals(new File(map.getCacheDir(), "a.mp3").getPath(), path);
		new File(map.getCacheDir()).mkdirs();
		assertTrue(new File(path).createNewFile());
		// Because a.mp3 already exists on disk, the same name gets -1 inserted before its
		// extension.
		final String second = map.generatePath("http://localhost/a.mp3");
		assertEquals(new File(map.getCacheDir(), "a-1.mp3").getPath(), second);
		assertTrue(new File(second).createNewFile());

		map.setPath("a", path);
		final AudioCacheMap other = new AudioCacheMap(null);
		other.setPath("a", second);
		other.setPath("b", "");
		// Key a is in both maps with different files, so this map keeps its own path and the other
		// copy is deleted and reported with true. Key b, absent here, is added even though its
		// path is empty.
		map.mergeFrom(other);
		assertEquals(List.of("a true"), deleted);
		assertFalse(new File(second).exists());
		assertEquals(path, map.getFilePath("a"));
		assertTrue(map.hasEntry("b"));
	}
}
