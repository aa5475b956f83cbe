/*
 * Tests the library's worker queue and single-run helper, its image cache, file downloads and text
 * files, and the web layer, all under Robolectric. Results that workers post to the main looper
 * are run by the local waitFor, which idles that looper on each poll while the test thread waits.
 * The web tests use JDK HttpServer instances bound to port 0 and stopped in finally, and
 * StoreServer on its default port for the login, cookie and billing answers.
 */
package com.zenretor.android.agilialib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.ixdatia.android.alfa.marketstore.data.WebManagerBase;
import com.sun.net.httpserver.HttpServer;
import com.zenretor.android.agilialib.ImageCacheProvider.CacheTime;
import com.zenretor.android.agilialib.Result.CODE;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import javax.imageio.ImageIO;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.StoreServer;

/** The library's workers, image cache, file downloads and the web layer's answers. */
@RunWith(RobolectricTestRunner.class)
public class AgiliaLibTest {
	/**
	 * The address StoreServer listens on by default; Web.get appends the command to it.
	 */
	private static final String API = "http://localhost:8642/api";
	private Context ctx;

	@Before
	public void setUp() {
		ctx = RuntimeEnvironment.getApplication();
	}

	/**
	 * Polls every 20 ms for up to 15 s, idling the main looper before each check, so callbacks
	 * posted there with a Handler run even though the test thread never loops. A condition that
	 * throws fails at once, and one returning null counts as not met.
	 */
	private static void waitFor(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 15000;
		while (!Boolean.TRUE.equals(condition.call())) {
			shadowOf(Looper.getMainLooper()).idle();
			if (System.currentTimeMillis() > end)
				throw new AssertionError("condition not met in time");
			Thread.sleep(20);
		}
	}

	@Test
	public void funnelRunsAtMostNWorkersInQueueOrderAndDeliversOnTheHandler() throws Exception {
		// Allows at most two concurrent workers. Five are queued, and each blocks on gate until
		// the test releases a permit, so the test decides when each run ends.
		WorkerFunnel funnel = new WorkerFunnel(2);
		Semaphore gate = new Semaphore(0);
		List<Integer> started = Collections.synchronizedList(new ArrayList<Integer>());
		List<Object> done = Collections.synchronizedList(new ArrayList<Object>());
		// most keeps the highest number of runs seen at once: each start raises running and folds
		// it into most with max.
		AtomicInteger running = new AtomicInteger(), most = new AtomicInteger();
		AtomicBoolean offMain = new AtomicBoolean();
		Handler main = new Handler(Looper.getMainLooper());
		for (int i = 0; i < 5; i++) {
			final int n = i;
			funnel.addWorker(new Worker(null, "key" + n, main, () -> {
				started.add(n);
				most.accumulateAndGet(running.incrementAndGet(), Math::max);
				gate.acquireUninterruptibly();
				running.decrementAndGet();
				// Worker 1 throws, yet its UI callback must still fire, with a null result.
				if (n == 1)
					throw new IllegalStateException("image failed");
				return "r" + n;
			}, new Worker.ICallBack() {
				public void onWorkDone(Object ret) {
					// compareAndSet from false means one off-main call keeps the flag true; the
					// final assertion expects every onWorkDone on the main looper.
					offMain.compareAndSet(false, Looper.myLooper() != Looper.getMainLooper());
				}

				public void onUIWorkDone(Object ret, View view, Object key) {
					done.add(key + "=" + ret);
				}
			}));
		}
		// Two start at once. Each release ends one run, after which exactly the next queued worker
		// must start, so k is the start count expected after each release: 3, 4, then 5.
		waitFor(() -> started.size() >= 2);
		for (int k = 3; k <= 5; k++) {
			gate.release();
			final int size = k;
			waitFor(() -> started.size() >= size);
		}
		// The two remaining permits end the last two running workers, so all five callbacks can
		// arrive.
		gate.release(2);
		waitFor(() -> done.size() == 5);
		// The first two may start in either order, hence the set; after that, starts follow queue
		// order 2, 3, 4.
		assertEquals(new HashSet<Integer>(Arrays.asList(0, 1)), new HashSet<Integer>(started.subList(0, 2)));
		assertEquals(Arrays.asList(2, 3, 4), started.subList(2, 5));
		assertEquals(2, most.get());
		assertTrue(done.containsAll(Arrays.asList("key0=r0", "key1=null", "key4=r4")));
		assertTrue(!offMain.get());
	}

	@Test
	public void singleWorkerSharesOneRunBetweenCallersAndGivesUpAtTheTimeout() throws Exception {
		AtomicInteger runs = new AtomicInteger();
		CountDownLatch go = new CountDownLatch(1);
		// The run blocks on go until the test opens it, and counts how often it actually executes.
		SingleWorker login = new SingleWorker(arg -> {
			runs.incrementAndGet();
			try { go.await(); } catch (InterruptedException e) { }
			return "done:" + arg;
		}, 10000);
		Object[] got = new Object[2];
		Thread first = new Thread(() -> got[0] = login.StartWork("a"));
		Thread second = new Thread(() -> got[1] = login.StartWork("b"));
		first.start();
		waitFor(() -> runs.get() == 1);
		second.start();
		// The second caller must be in a timed wait, blocked behind the running call, before go is
		// opened; its limit is the 10000 ms given above.
		waitFor(() -> second.getState() == Thread.State.TIMED_WAITING);
		go.countDown();
		first.join();
		second.join();
		// One run served both callers: the second gets done:a, so its own argument b is never
		// used.
		assertEquals(1, runs.get());
		assertEquals("done:a", got[0]);
		assertEquals("done:a", got[1]);

		CountDownLatch never = new CountDownLatch(1);
		SingleWorker slow = new SingleWorker(arg -> {
			try { never.await(); } catch (InterruptedException e) { }
			return "late";
		}, 50);
		// A 50 ms limit against a run that never finishes, so StartWork must give up with null;
		// counting never down afterwards lets that run's thread end.
		assertNull(slow.StartWork(null));
		never.countDown();
	}

	@Test
	public void singleWorkerGivesNullWhenTheRunThrows() {
		AtomicInteger runs = new AtomicInteger();
		SingleWorker worker = new SingleWorker(arg -> {
			if (runs.incrementAndGet() > 1)
				throw new IllegalStateException("no network");
			return "ok";
		}, 10000);
		// The second run throws. StartWork turns that into null instead of rethrowing, and the
		// earlier ok is not handed out again.
		assertEquals("ok", worker.StartWork(null));
		assertNull(worker.StartWork(null));
	}

	@Test
	public void imageCacheKeepsOneEntryPerSourceAndScalesToTheContainer() throws Exception {
		ImageCacheProvider cache = new ImageCacheProvider(ctx);
		Bitmap icon = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
		// Entries are keyed by source name and a number: the same name with 2 misses, and
		// removeAllFromCache empties the memory cache.
		cache.putMemCacheImage(icon, "icon-101.png", 1);
		assertSame(icon, cache.getMemCachedImage("icon-101.png", null, 1));
		assertNull(cache.getMemCachedImage("icon-101.png", null, 2));
		cache.removeAllFromCache();
		assertNull(cache.getMemCachedImage("icon-101.png", null, 1));

		BufferedImage img = new BufferedImage(480, 200, BufferedImage.TYPE_INT_RGB);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(img, "png", png);
		// An ImageIO-encoded 480x200 PNG serves as the incoming stream; with no size given, the
		// bitmap keeps its width of 480.
		Bitmap full = cache.writeCachedImage(ctx, new ByteArrayInputStream(png.toByteArray()), "banner-t1.png", CacheTime.TWODAYS, null, 2);
		assertEquals(480, full.getWidth());
		// The same name and number read back the very same Bitmap, so writing also fills the
		// memory cache.
		assertSame(full, cache.getCachedImage(ctx, "banner-t1.png", CacheTime.TWODAYS, null, 2));
		// A 240x200 box keeps the aspect ratio: 480/240 is 2, so the height of 200 becomes 100.
		Bitmap half = cache.getCachedImage(ctx, "banner-t1.png", CacheTime.TWODAYS, new Size(240, 200), 3);
		assertEquals(240, half.getWidth());
		assertEquals(100, half.getHeight());
		// A 400x200 box leaves the width at 480, so the image is not shrunk to an exact fit; only
		// the 240 box led to a smaller copy.
		assertEquals(480, cache.getCachedImage(ctx, "banner-t1.png", CacheTime.TWODAYS, new Size(400, 200), 4).getWidth());
	}

	@Test
	public void downloadWritesTheStreamWithProgressAndObeysPauseResumeAndCancel() throws Exception {
		FileProviderBase files = new FileProviderBase();
		// The name is the part after the last slash, and a name with no slash gives null.
		assertEquals("101.apk", files.getFileName("apk/101.apk"));
		assertEquals("icon-101.png", files.getFileName("http://localhost:8642/img/icon-101.png"));
		assertNull(files.getFileName("101.apk"));

		byte[] data = new byte[10240];
		new Random(1).nextBytes(data);
		List<Integer> progress = Collections.synchronizedList(new ArrayList<Integer>());
		files.resumeDownload();
		String path = files.downloadToFileExternal(ctx, "101.apk", new ByteArrayInputStream(data), data.length, progress::add);
		assertArrayEquals(data, Files.readAllBytes(new File(path).toPath()));
		// 10240 bytes report progress once per tenth, 10 up to 100, with no 0 and no repeats.
		assertEquals(Arrays.asList(10, 20, 30, 40, 50, 60, 70, 80, 90, 100), progress);

		// Runs twice on one provider. A paused download that is resumed must complete, and one
		// that is cancelled must give null with no progress; in both cases the input stream is
		// closed.
		for (boolean cancel : new boolean[] { false, true }) {
			progress.clear();
			AtomicBoolean closed = new AtomicBoolean();
			InputStream in = new ByteArrayInputStream(data) {
				public void close() { closed.set(true); }
			};
			AtomicReference<String> out = new AtomicReference<String>("unset");
			// The provider is paused before the thread starts, so the download must sit in a timed
			// wait with no progress reported yet.
			files.pauseDownload();
			Thread t = new Thread(() -> out.set(files.downloadToFileExternal(ctx, "102.apk", in, data.length, progress::add)));
			t.start();
			waitFor(() -> t.getState() == Thread.State.TIMED_WAITING);
			assertTrue(progress.isEmpty());
			if (cancel)
				files.cancelDownload();
			else
				files.resumeDownload();
			t.join();
			assertTrue(closed.get());
			if (cancel) {
				assertNull(out.get());
				assertTrue(progress.isEmpty());
			} else {
				assertArrayEquals(data, Files.readAllBytes(new File(out.get()).toPath()));
				assertEquals(100, (int) progress.get(progress.size() - 1));
			}
		}
	}

	@Test
	public void fileTextKeepsMultibyteCharactersAcrossReadChunks() {
		FileProviderBase files = new FileProviderBase();
		// One ASCII a and 600 two-byte é characters make 1201 UTF-8 bytes. The a puts every é at
		// an odd offset, so any even chunk size, for example 1024, ends in the middle of a
		// character.
		String text = "a" + "\u00e9".repeat(600);
		assertTrue(files.writeToFileExternal(ctx, text, "notes.txt"));
		assertEquals(text, files.fetchFromFileExternal(ctx, "notes.txt"));
		assertTrue(files.writeToFileInternal(ctx, text, "notes.txt"));
		assertEquals(text, files.fetchFromFileInternal(ctx, "notes.txt"));
	}

	@Test
	public void webProviderFollowsARelativeRedirectAndFailsACutBody() throws Exception {
		// Port 0 lets the OS choose a free port, which is read back from getAddress.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		byte[] body = new byte[3000];
		server.createContext("/", ex -> {
			String uri = ex.getRequestURI().toString();
			// A length of 0 makes the JDK server send a chunked body; throwing after a few bytes
			// drops the connection before the body ends, and the client must then report ERROR.
			if (uri.equals("/cut")) {
				ex.sendResponseHeaders(200, 0);
				ex.getResponseBody().write("partial".getBytes());
				ex.getResponseBody().flush();
				throw new IOException("connection dropped");
			}
			// The relative Location resolved against /dl/old.apk gives /dl/files/new.apk?v=2, the
			// only path answered with 200. Success therefore shows the redirect was resolved
			// against the old URL, with the query kept.
			if (uri.equals("/dl/old.apk"))
				ex.getResponseHeaders().add("Location", "files/new.apk?v=2");
			int status = uri.equals("/dl/old.apk") ? 302 : uri.equals("/dl/files/new.apk?v=2") ? 200 : 404;
			ex.sendResponseHeaders(status, status == 200 ? body.length : -1);
			ex.getResponseBody().write(status == 200 ? body : new byte[0]);
			ex.close();
		});
		server.start();
		try {
			String base = "http://127.0.0.1:" + server.getAddress().getPort();
			WebProviderBase web = new WebProviderBase();
			// The callback returns stored only if exactly the announced number of bytes arrives.
			Result moved = web.downloadFileWithRedirects(null, "test", base + "/dl/", "old.apk", (is, len) -> {
				try {
					return is.readAllBytes().length == len ? "stored" : null;
				} catch (Exception e) {
					return null;
				}
			});
			assertEquals(CODE.SUCCESS, moved.getCode());
			assertEquals(CODE.ERROR, web.getHTTPResponse(ctx, base + "/cut").getCode());
		} finally {
			server.stop(0);
		}
	}

	/**
	 * Calls WebManagerBase's methods with fixed arguments: two nulls, the test context, the tag
	 * test and the command appended to API.
	 */
	private class Web extends WebManagerBase {
		Result get(String cookie, String query) {
			return getHTTPResponse(null, null, ctx, cookie, "test", API + "?command=" + query);
		}

		/**
		 * length[0] hands back to the test the length the callback was given.
		 */
		Result download(String cookie, String base, String res, int[] length) {
			return downloadFileWithRedirects(cookie, "test", base, res, (is, len) -> {
				length[0] = len;
				try {
					return is.readAllBytes().length == len ? "stored" : null;
				} catch (Exception e) {
					return null;
				}
			});
		}
	}

	@Test
	public void webLayerReadsTheCookieReportsExpiryAndFollowsDownloads() throws Exception {
		// StartsStoreServer at most once per JVM, and /stub/reset clears sessions and purchases
		// that other tests may have left.
		StoreServer.start();
		new URL("http://localhost:8642/stub/reset").openStream().close();
		Web web = new Web();
		// A wrong password gets a 401 from StoreServer, which the web layer reports as
		// SESSIONEXPIRED, the same code as a lost session.
		assertEquals(CODE.SESSIONEXPIRED, web.get(null, "login&user=96170000001&pass=wrong").getCode());
		Result login = web.get(null, "login&user=96170000001&pass=pass1111");
		assertEquals(CODE.SUCCESS, login.getCode());
		String cookie = login.getCookie();
		// The cookie comes from the Set-Cookie header in name=value form.
		assertTrue(cookie, cookie.startsWith("ODPSESSIONID="));
		Result cats = web.get(cookie, "getCategories");
		assertEquals(CODE.SUCCESS, cats.getCode());
		assertTrue(cats.getResponse().contains("<Categories>"));

		String res = API + "?command=getResource&resId=";
		int[] length = new int[1];
		Result apk = web.download(cookie, res, "apk/101.apk", length);
		assertEquals(CODE.SUCCESS, apk.getCode());
		assertEquals("stored", apk.getRet());
		assertTrue(length[0] > 0);
		// The refused paid download arrives as a 200 XML page; the web layer must turn it into
		// ERROR carrying the server's message.
		Result paid = web.download(cookie, res, "apk/102.apk", length);
		assertEquals(CODE.ERROR, paid.getCode());
		assertTrue(paid.getResponse().contains("could not be completed"));

		// /stub/expire without a user drops every session, so the same cookie now fails both a
		// command and a download.
		new URL("http://localhost:8642/stub/expire").openStream().close();
		assertEquals(CODE.SESSIONEXPIRED, web.get(cookie, "getCategories").getCode());
		assertEquals(CODE.SESSIONEXPIRED, web.download(cookie, res, "apk/101.apk", length).getCode());

		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		byte[] body = new byte[3000];
		// old.apk answers 302 with an absolute-path Location; the 3000 bytes the callback reports
		// must come from new.apk after the redirect is followed.
		server.createContext("/dl/", ex -> {
			boolean moved = ex.getRequestURI().getPath().endsWith("/old.apk");
			if (moved)
				ex.getResponseHeaders().add("Location", "/dl/new.apk");
			ex.getResponseHeaders().add("Content-Type", "application/vnd.android.package-archive");
			ex.sendResponseHeaders(moved ? 302 : 200, moved ? -1 : body.length);
			ex.getResponseBody().write(moved ? new byte[0] : body);
			ex.close();
		});
		server.start();
		try {
			Result moved = web.download(null, "http://127.0.0.1:" + server.getAddress().getPort() + "/dl/", "old.apk", length);
			assertEquals(CODE.SUCCESS, moved.getCode());
			assertEquals(3000, length[0]);
		} finally {
			server.stop(0);
		}
	}
}
