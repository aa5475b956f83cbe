/*
 * A stand-in for the store's server, for the start command and tests. It is not the real
 * service: it speaks the protocol the app already speaks (requests HOSTNAME?command=... with the
 * User-Agent, Cookie, HWID and ODPID headers, as data/WebManager.java sends them; XML answers
 * under /odp-api/page/..., as data/Parser.java reads them; 401 for "session expired") and serves
 * the portal pages, all worked out from the small data files in stubs/data.
 *
 * Users log in with number and password; requestODPSerialNo "sends" a one-time code as an SMS
 * would be sent (printed, and appended as "<number> <otp>" to the outbox file), registerODP
 * checks it and answers a serial, login opens a session, and every other command needs a live
 * session cookie. The billing stand-in answers unpaid: a paid app that is not in the user's
 * history is refused; only a test's own call (/stub/buy) marks it bought.
 *
 * Portal pages /portal/more, /portal/support, /portal/manageprofile and /portal/offers (called
 * with ?token=...&userid=...) name the user of a one-time token from getToken; a token works once.
 * /portal/app?aid=<id> is the page of the share links. Banner links lead to /promo/<banner id>.
 * The store's own update (type alfaodp) is a public download at /download/<id>.apk, since the
 * app opens that link in the browser.
 *
 * Control endpoints for tests: /stub/reset (reload the data files, clear sessions, tokens,
 * messages and the outbox), /stub/buy?user=<number>&aid=<id>, /stub/expire[?user=<number>] (drop
 * sessions), /stub/notifications (what sendNotification recorded, one line each).
 *
 * System properties: stubs.port (8642), stubs.data (stubs/data), stubs.outbox
 * (target/stubs/sms-outbox.txt). The server is written on plain sockets rather than
 * com.sun.net.httpserver because that server rewrites header names ("Set-cookie"), while the
 * app only takes a cookie from a header named exactly "Set-Cookie".
 */
package stubs;

import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

public class StoreServer {

	/** Set once a stand-in listens in this JVM; each Robolectric sandbox loads its own copy of this class. */
	static final String RUNNING = "stubs.store.running";
	static final String COOKIE = "ODPSESSIONID";

	private final int port;
	private final File dataDir;
	private final File outbox;
	private final SecureRandom random = new SecureRandom();
	private final ExecutorService pool = Executors.newCachedThreadPool(r -> {
		Thread t = new Thread(r, "stubs-store");
		t.setDaemon(true);
		return t;
	});

	// state, guarded by this
	private Map<String, String[]> users;			// number -> {number, password, name}
	private Map<String, String> categories;			// id -> name
	private List<String[]> banners;					// {id, type, title, description, link}
	private Map<String, App> apps;					// id -> app, in data order
	private Map<String, Map<String, String>> history;	// number -> (aid -> purchase id), in download order
	private Map<String, Integer> ratings;			// number|aid -> the user's own rate
	private List<Msg> messages;
	private List<String> notifications;
	private Map<String, Session> sessions;
	private Map<String, String> tokens;				// one-time token -> number
	private Map<String, String> serials;			// serial -> number|imei
	private int seq;
	private final Map<String, byte[]> files = new HashMap<>();	// generated images and APKs

	static class App {
		String id, type, category, title, price, version, versionCode, pkg, developer, website, support, pubdate, compat, description;
		int downloads, totalRates;
		double rateSum;
		boolean highlighted;

		boolean free() { return price.equalsIgnoreCase("Free"); }
		double rate() { return totalRates == 0 ? 0 : rateSum / totalRates; }
	}

	static class Msg {
		String id, to, from, aid, text;
		boolean read;
	}

	static class Session {
		String number, otp, imei;
		boolean verified;
	}

	static class Response {
		int status;
		String type;
		byte[] body;
		List<String[]> headers = new ArrayList<>();

		Response(int status, String type, String body) {
			this(status, type, body.getBytes(StandardCharsets.UTF_8));
		}

		Response(int status, String type, byte[] body) {
			this.status = status;
			this.type = type;
			this.body = body;
		}
	}

	StoreServer(int port, File dataDir, File outbox) {
		this.port = port;
		this.dataDir = dataDir;
		this.outbox = outbox;
	}

	/** Starts the stand-in on stubs.port (8642) unless one already runs in this JVM. */
	public static synchronized void start() {
		if (System.getProperty(RUNNING) != null)
			return;
		StoreServer s = new StoreServer(Integer.getInteger("stubs.port", 8642),
				new File(System.getProperty("stubs.data", "stubs/data")),
				new File(System.getProperty("stubs.outbox", "target/stubs/sms-outbox.txt")));
		try {
			s.reset();
			s.listen();
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		System.setProperty(RUNNING, String.valueOf(s.port));
		System.out.println("Store stand-in listening on http://localhost:" + s.port + "/api (data " + s.dataDir + ")");
	}

	public static void main(String[] args) throws InterruptedException {
		start();
		new CountDownLatch(1).await();
	}

	// ---- HTTP ----

	private void listen() throws IOException {
		ServerSocket socket = new ServerSocket();
		socket.setReuseAddress(true);
		socket.bind(new InetSocketAddress(port));
		Thread acceptor = new Thread(() -> {
			while (true) {
				try {
					Socket c = socket.accept();
					pool.execute(() -> serve(c));
				} catch (IOException e) {
					return;
				}
			}
		}, "stubs-store-accept");
		acceptor.setDaemon(true);
		acceptor.start();
	}

	private void serve(Socket c) {
		try (Socket s = c) {
			s.setSoTimeout(30000);
			InputStream in = new BufferedInputStream(s.getInputStream());
			String[] line = readLine(in).split(" ");
			if (line.length < 2)
				return;
			Map<String, String> headers = new HashMap<>();
			for (String h = readLine(in); !h.isEmpty(); h = readLine(in)) {
				int i = h.indexOf(':');
				if (i > 0)
					headers.put(h.substring(0, i).trim().toLowerCase(Locale.ROOT), h.substring(i + 1).trim());
			}
			String target = line[1];
			int q = target.indexOf('?');
			String path = q < 0 ? target : target.substring(0, q);
			Map<String, String> params = query(q < 0 ? "" : target.substring(q + 1));
			int len = headers.containsKey("content-length") ? Integer.parseInt(headers.get("content-length")) : 0;
			if (len > 0) {
				String body = new String(in.readNBytes(len), StandardCharsets.UTF_8);
				if (headers.getOrDefault("content-type", "").startsWith("application/x-www-form-urlencoded"))
					params.putAll(query(body));
			}
			Response r;
			try {
				r = route(path, params, headers);
			} catch (Exception e) {
				e.printStackTrace();
				r = new Response(500, "text/plain", e.toString());
			}
			write(s.getOutputStream(), r);
		} catch (IOException e) {
			// the client went away
		}
	}

	private static String readLine(InputStream in) throws IOException {
		StringBuilder sb = new StringBuilder();
		for (int b = in.read(); b != -1 && b != '\n'; b = in.read())
			if (b != '\r')
				sb.append((char) b);
		return sb.toString();
	}

	private static Map<String, String> query(String q) {
		Map<String, String> m = new HashMap<>();
		for (String pair : q.split("&")) {
			if (pair.isEmpty())
				continue;
			int i = pair.indexOf('=');
			String k = i < 0 ? pair : pair.substring(0, i);
			String v = i < 0 ? "" : pair.substring(i + 1);
			m.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
		}
		return m;
	}

	private static void write(OutputStream out, Response r) throws IOException {
		StringBuilder sb = new StringBuilder();
		sb.append("HTTP/1.1 ").append(r.status).append(' ').append(reason(r.status)).append("\r\n");
		sb.append("Content-Type: ").append(r.type).append("\r\n");
		sb.append("Content-Length: ").append(r.body.length).append("\r\n");
		for (String[] h : r.headers)
			sb.append(h[0]).append(": ").append(h[1]).append("\r\n");
		sb.append("Connection: close\r\n\r\n");
		out.write(sb.toString().getBytes(StandardCharsets.ISO_8859_1));
		out.write(r.body);
		out.flush();
	}

	private static String reason(int status) {
		switch (status) {
			case 200: return "OK";
			case 400: return "Bad Request";
			case 401: return "Unauthorized";
			case 403: return "Forbidden";
			case 404: return "Not Found";
			default: return "Internal Server Error";
		}
	}

	private Response route(String path, Map<String, String> p, Map<String, String> headers) throws IOException {
		synchronized (this) {
			if (path.equals("/api"))
				return api(p, headers);
			if (path.startsWith("/portal/"))
				return portal(path.substring("/portal/".length()), p);
			if (path.startsWith("/promo/"))
				return promo(path.substring("/promo/".length()));
			if (path.startsWith("/download/") && path.endsWith(".apk")) {
				App a = apps.get(path.substring("/download/".length(), path.length() - 4));
				return a != null && a.type.equals("alfaodp") ? new Response(200, "application/vnd.android.package-archive", apk(a))
						: text(404, "not found");
			}
			switch (path) {
				case "/stub/reset":
					reset();
					return text(200, "reset");
				case "/stub/buy":
					return buy(msisdn(p.get("user")), p.get("aid"));
				case "/stub/expire":
					String user = p.get("user");
					sessions.values().removeIf(s -> user == null || s.number.equals(msisdn(user)));
					return text(200, "expired");
				case "/stub/notifications":
					return text(200, String.join("\n", notifications) + (notifications.isEmpty() ? "" : "\n"));
				default:
					return text(404, "not found: " + path);
			}
		}
	}

	// ---- data ----

	/** Reloads everything from the data files and forgets sessions, tokens, messages and the outbox. */
	private synchronized void reset() throws IOException {
		users = new LinkedHashMap<>();
		for (String[] r : rows("users.txt"))
			users.put(msisdn(r[0]), new String[] { msisdn(r[0]), r[1], r[2] });
		categories = new LinkedHashMap<>();
		for (String[] r : rows("categories.txt"))
			categories.put(r[0], r[1]);
		banners = rows("banners.txt");
		apps = new LinkedHashMap<>();
		for (String[] r : rows("apps.txt")) {
			App a = new App();
			a.id = r[0]; a.type = r[1]; a.category = r[2]; a.title = r[3]; a.price = r[4]; a.version = r[5];
			a.versionCode = r[6]; a.pkg = r[7]; a.developer = r[8]; a.website = r[9]; a.support = r[10];
			a.pubdate = r[11]; a.downloads = Integer.parseInt(r[12]); a.totalRates = Integer.parseInt(r[14]);
			a.rateSum = Double.parseDouble(r[13]) * a.totalRates; a.highlighted = r[15].equals("yes");
			a.compat = r[16]; a.description = r[17];
			apps.put(a.id, a);
		}
		history = new HashMap<>();
		for (String[] r : rows("history.txt"))
			history.computeIfAbsent(msisdn(r[0]), k -> new LinkedHashMap<>()).put(r[1], r[2]);
		ratings = new HashMap<>();
		messages = new ArrayList<>();
		notifications = new ArrayList<>();
		sessions = new HashMap<>();
		tokens = new HashMap<>();
		serials = new HashMap<>();
		seq = 2000;
		if (outbox.getParentFile() != null)
			outbox.getParentFile().mkdirs();
		Files.write(outbox.toPath(), new byte[0]);
	}

	private List<String[]> rows(String name) throws IOException {
		List<String[]> out = new ArrayList<>();
		for (String line : Files.readAllLines(new File(dataDir, name).toPath(), StandardCharsets.UTF_8))
			if (!line.isBlank() && !line.startsWith("#"))
				out.add(line.split("\\|", -1));
		return out;
	}

	/** A number as the store keeps it: 961 followed by the local number without its leading 0. */
	static String msisdn(String n) {
		String d = n == null ? "" : n.replaceAll("[^0-9]", "");
		if (d.startsWith("00"))
			d = d.substring(2);
		if (!d.startsWith("961"))
			d = "961" + (d.startsWith("0") ? d.substring(1) : d);
		return d;
	}

	private String newId(int bytes) {
		byte[] b = new byte[bytes];
		random.nextBytes(b);
		StringBuilder sb = new StringBuilder();
		for (byte x : b)
			sb.append(String.format("%02x", x));
		return sb.toString();
	}

	// ---- the API ----

	private Response api(Map<String, String> p, Map<String, String> headers) throws IOException {
		String cmd = p.getOrDefault("command", "");
		if (cmd.equals("requestODPSerialNo"))
			return requestSerial(p, headers);
		if (cmd.equals("login"))
			return login(p);
		Session s = session(headers.get("cookie"));
		if (cmd.equals("registerODP"))
			return s == null ? unauthorized() : register(s, p.get("otp"), headers.get("hwid"));
		if (s == null || !s.verified)
			return unauthorized();
		String user = s.number;
		switch (cmd) {
			case "searchAsset": return searchAsset(p);
			case "getCategories": return getCategories();
			case "getBanner": return getBanner(p.get("type"));
			case "GetAssetDetail": return assets(p.containsKey("aid") && apps.containsKey(p.get("aid"))
					? List.of(apps.get(p.get("aid"))) : List.of(), true);
			case "getAppList": return getAppList(user, p);
			case "getResource": return getResource(user, p.getOrDefault("resId", ""));
			case "sendRateApp": return rate(user, p);
			case "tafSend": return tafSend(user, p);
			case "tafInbox": return tafInbox(user, p);
			case "tafUnreadCount": return xml("<unreadMessageCount>"
					+ messages.stream().filter(m -> m.to.equals(user) && !m.read).count() + "</unreadMessageCount>");
			case "tafGetMsg": return tafGetMsg(user, p.get("messageId"));
			case "synchronizeInstalledApp": return sync(p);
			case "sendNotification": return notification(user, p);
			case "getToken":
				String token = newId(12);
				tokens.put(token, user);
				return xml("<token>" + token + "</token>");
			default:
				return new Response(400, "text/xml; charset=utf-8", page(result(false, "Unknown command: " + cmd)));
		}
	}

	private Session session(String cookieHeader) {
		if (cookieHeader == null)
			return null;
		for (String part : cookieHeader.split("[;,]")) {
			part = part.trim();
			if (part.startsWith(COOKIE + "="))
				return sessions.get(part.substring(COOKIE.length() + 1));
		}
		return null;
	}

	private Response openSession(Session s, String body) {
		String id = newId(16);
		sessions.put(id, s);
		Response r = xml(body);
		r.headers.add(new String[] { "Set-Cookie", COOKIE + "=" + id });
		return r;
	}

	private String[] checkUser(Map<String, String> p) {
		String[] u = users.get(msisdn(p.get("user")));
		return u != null && u[1].equals(p.get("pass")) ? u : null;
	}

	private Response requestSerial(Map<String, String> p, Map<String, String> headers) throws IOException {
		String[] u = checkUser(p);
		if (u == null)
			return unauthorized();
		Session s = new Session();
		s.number = u[0];
		s.imei = headers.get("hwid");
		s.otp = String.format("%06d", random.nextInt(1000000));
		System.out.println("SMS to " + s.number + ": your store code is " + s.otp);
		Files.write(outbox.toPath(), (s.number + " " + s.otp + "\n").getBytes(StandardCharsets.UTF_8),
				StandardOpenOption.CREATE, StandardOpenOption.APPEND);
		return openSession(s, "<msisdn>" + s.number + "</msisdn>" + result(true, "A code was sent by SMS to " + s.number));
	}

	private Response register(Session s, String otp, String imei) {
		if (s.otp == null || !s.otp.equals(otp))
			return xml(result(false, "Wrong code"));
		s.otp = null;
		s.verified = true;
		String serial = newId(8).toUpperCase(Locale.ROOT);
		serials.put(serial, s.number + "|" + imei);
		return xml("<odpserialno>" + serial + "</odpserialno>");
	}

	private Response login(Map<String, String> p) {
		String[] u = checkUser(p);
		if (u == null)
			return unauthorized();
		Session s = new Session();
		s.number = u[0];
		s.verified = true;
		return openSession(s, result(true, "Logged in"));
	}

	private Response searchAsset(Map<String, String> p) {
		List<App> list = new ArrayList<>();
		String filter = p.get("filter"), category = p.get("category"), search = p.get("search");
		for (App a : apps.values()) {
			if (a.type.equals("alfaodp"))
				continue;
			if ("free".equals(filter) && !a.free() || "premium".equals(filter) && a.free())
				continue;
			if (category != null && !category.isEmpty() && !category.equals(a.category))
				continue;
			if (search != null && !(a.title + " " + a.description).toLowerCase(Locale.ROOT).contains(search.trim().toLowerCase(Locale.ROOT)))
				continue;
			list.add(a);
		}
		String sort = p.getOrDefault("sort", "");
		Comparator<App> byId = Comparator.comparing(a -> a.id);
		if (sort.equals("topdownloaded"))
			list.sort(Comparator.comparingInt((App a) -> -a.downloads).thenComparing(byId));
		else if (sort.equals("toprated"))
			list.sort(Comparator.comparingDouble((App a) -> -a.rate()).thenComparingInt(a -> -a.totalRates).thenComparing(byId));
		else if (sort.equals("latest"))
			list.sort(Comparator.comparing((App a) -> a.pubdate).reversed().thenComparing(byId));
		else
			list.sort(Comparator.comparing((App a) -> a.title));
		return assets(page(list, p.get("startix"), p.get("limit")), false);
	}

	/** startix counts from 1 (0 reads as 1); no limit, or 0, means to the end. */
	private static <T> List<T> page(List<T> list, String startix, String limit) {
		int from = Math.max(number(startix, 1), 1) - 1;
		int n = number(limit, 0);
		int to = n <= 0 ? list.size() : Math.min(list.size(), from + n);
		return from >= to ? List.of() : list.subList(from, to);
	}

	private static int number(String s, int dflt) {
		try {
			return Integer.parseInt(s.trim());
		} catch (Exception e) {
			return dflt;
		}
	}

	private Response getCategories() {
		StringBuilder sb = new StringBuilder("<Categories>");
		for (Map.Entry<String, String> c : categories.entrySet())
			sb.append("<Category id=\"").append(esc(c.getKey())).append("\">").append(esc(c.getValue())).append("</Category>");
		return xml(sb.append("</Categories>").toString());
	}

	private Response getBanner(String type) {
		StringBuilder sb = new StringBuilder("<links>");
		for (String[] b : banners) {
			if (!b[1].equals(type))
				continue;
			String link = b[4].startsWith("/") ? "http://localhost:" + port + b[4] : b[4];
			sb.append("<link type=\"").append(esc(b[1])).append("\" href=\"").append(esc(link)).append("\">")
					.append("<img id=\"").append(esc(b[0])).append("\" src=\"img/banner-").append(esc(b[0])).append(".png\"/>")
					.append("<title>").append(esc(b[2])).append("</title><description>").append(esc(b[3])).append("</description></link>");
		}
		return xml(sb.append("</links>").toString());
	}

	private Response getAppList(String user, Map<String, String> p) {
		String type = p.getOrDefault("listtype", "");
		List<App> list = new ArrayList<>();
		if (type.equals("history")) {
			StringBuilder sb = new StringBuilder("<Assets>");
			for (Map.Entry<String, String> h : history.getOrDefault(user, Map.of()).entrySet())
				if (apps.containsKey(h.getKey()))
					asset(sb, apps.get(h.getKey()), "", false, h.getValue());
			return xml(sb.append("</Assets>").toString());
		} else if (type.equals("recommendation")) {
			App of = apps.get(p.get("aid"));
			for (App a : apps.values())
				if (of != null && a != of && a.category.equals(of.category) && !a.type.equals("alfaodp"))
					list.add(a);
			list.sort(Comparator.comparingInt((App a) -> -a.downloads));
			list = page(list, "1", p.getOrDefault("filterCount", "6"));
		} else if (type.equals("highlighted")) {
			for (App a : apps.values())
				if (a.highlighted)
					list.add(a);
			list = page(list, "1", p.get("filterCount"));
		}
		return assets(list, false);
	}

	/** Placeholder PNGs for image ids, APK bytes (after the billing check) for download ids. */
	private Response getResource(String user, String resId) throws IOException {
		if (resId.startsWith("apk/") && resId.endsWith(".apk")) {
			App a = apps.get(resId.substring(4, resId.length() - 4));
			if (a == null)
				return text(404, "no such file");
			Map<String, String> mine = history.computeIfAbsent(user, k -> new LinkedHashMap<>());
			if (!a.type.equals("alfaodp") && !mine.containsKey(a.id)) {
				if (!a.free())
					return xml(result(false, "Your purchase of " + a.title + " (" + a.price
							+ ") could not be completed: the payment was not accepted. You have not been charged."));
				mine.put(a.id, "P" + (++seq));
				a.downloads++;
			}
			return new Response(200, "application/vnd.android.package-archive", apk(a));
		}
		int w, h;
		if (resId.startsWith("img/icon-")) { w = 96; h = 96; }
		else if (resId.startsWith("img/shot-")) { w = 240; h = 400; }
		else if (resId.startsWith("img/banner-t")) { w = 480; h = 200; }
		else if (resId.startsWith("img/banner-")) { w = 480; h = 80; }
		else return text(404, "no such file");
		byte[] png = files.get(resId);
		if (png == null) {
			png = png(resId.hashCode(), w, h);
			files.put(resId, png);
		}
		return new Response(200, "image/png", png);
	}

	private static byte[] png(int seed, int w, int h) throws IOException {
		Random r = new Random(seed);
		int back = 0x404040 + r.nextInt(0x808080), front = 0xffffff - back;
		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		for (int y = 0; y < h; y++)
			for (int x = 0; x < w; x++)
				img.setRGB(x, y, x > w / 4 && x < w * 3 / 4 && y > h / 4 && y < h * 3 / 4 ? front : back);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, "png", out);
		return out.toByteArray();
	}

	/** A small zip standing in for the app's package: a note naming it, and some filler. */
	private byte[] apk(App a) throws IOException {
		byte[] apk = files.get(a.id);
		if (apk == null) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			try (ZipOutputStream zip = new ZipOutputStream(out)) {
				zip.putNextEntry(new ZipEntry("stub.txt"));
				zip.write(("package=" + a.pkg + "\nversionCode=" + a.versionCode + "\nversionName=" + a.version
						+ "\ntitle=" + a.title + "\n").getBytes(StandardCharsets.UTF_8));
				zip.putNextEntry(new ZipEntry("assets/filler.bin"));
				byte[] filler = new byte[48 * 1024];
				new Random(a.id.hashCode()).nextBytes(filler);
				zip.write(filler);
			}
			apk = out.toByteArray();
			files.put(a.id, apk);
		}
		return apk;
	}

	private Response rate(String user, Map<String, String> p) {
		App a = apps.get(p.get("aid"));
		int rate = number(p.get("rate"), 0);
		String purchase = a == null ? null : history.getOrDefault(user, Map.of()).get(a.id);
		if (purchase == null || !purchase.equals(p.get("purchaseid")) || rate < 1 || rate > 5)
			return new Response(403, "text/xml; charset=utf-8", page(result(false, "Only a downloaded app can be rated, with 1 to 5 stars")));
		Integer old = ratings.put(user + "|" + a.id, rate);
		if (old == null) {
			a.rateSum += rate;
			a.totalRates++;
		} else
			a.rateSum += rate - old;
		return xml(result(true, "Thank you for rating " + a.title));
	}

	private Response tafSend(String user, Map<String, String> p) {
		App a = apps.get(p.get("aid"));
		String to = msisdn(p.get("to"));
		if (a == null)
			return xml(result(false, "Unknown application"));
		if (!users.containsKey(to))
			return xml(result(false, "The number " + p.get("to") + " is not a store subscriber"));
		Msg m = new Msg();
		m.id = "M" + (++seq);
		m.to = to;
		m.from = user;
		m.aid = a.id;
		m.text = p.getOrDefault("message", "");
		messages.add(0, m);
		return xml(result(true, "Recommendation sent"));
	}

	private Response tafInbox(String user, Map<String, String> p) {
		List<Msg> mine = new ArrayList<>();
		for (Msg m : messages)
			if (m.to.equals(user) && apps.containsKey(m.aid))
				mine.add(m);
		StringBuilder sb = new StringBuilder("<Assets>");
		for (Msg m : page(mine, p.get("from"), p.get("maxnrmessages")))
			asset(sb, apps.get(m.aid), " recId=\"" + m.id + "\" new=\"" + !m.read + "\" sender=\"" + m.from + "\"", false, null);
		return xml(sb.append("</Assets>").toString());
	}

	private Response tafGetMsg(String user, String id) {
		for (Msg m : messages) {
			if (m.to.equals(user) && m.id.equals(id) && apps.containsKey(m.aid)) {
				m.read = true;
				StringBuilder sb = new StringBuilder("<Assets>");
				asset(sb, apps.get(m.aid), " recId=\"" + m.id + "\" new=\"false\" sender=\"" + m.from + "\"", false, null);
				return xml(sb.append("</Assets>").toString());
			}
		}
		return xml(result(false, "No such message"));
	}

	/** installedlist is "aid:versionName|..." (empty entries are skipped); odp is the store's own versionName. */
	private Response sync(Map<String, String> p) {
		List<App> newer = new ArrayList<>();
		for (String item : p.getOrDefault("installedlist", "").split("\\|")) {
			int i = item.lastIndexOf(':');
			App a = i < 0 ? null : apps.get(item.substring(0, i));
			if (a != null && !a.type.equals("alfaodp") && compareVersions(a.version, item.substring(i + 1)) > 0)
				newer.add(a);
		}
		String odp = p.get("odp");
		for (App a : apps.values())
			if (a.type.equals("alfaodp") && odp != null && compareVersions(a.version, odp) > 0)
				newer.add(a);
		return assets(newer, false);
	}

	static int compareVersions(String a, String b) {
		String[] x = a.split("[^0-9]+"), y = b.split("[^0-9]+");
		for (int i = 0; i < Math.max(x.length, y.length); i++) {
			int d = number(i < x.length ? x[i] : "", 0) - number(i < y.length ? y[i] : "", 0);
			if (d != 0)
				return d;
		}
		return 0;
	}

	private Response notification(String user, Map<String, String> p) {
		String line = user + " " + p.get("type") + " " + p.get("aid") + " " + p.get("version") + " " + p.get("title");
		notifications.add(line);
		System.out.println("Notification: " + line);
		return xml(result(true, "Recorded"));
	}

	private Response buy(String user, String aid) {
		if (!users.containsKey(user) || !apps.containsKey(aid))
			return text(404, "no such user or app");
		Map<String, String> mine = history.computeIfAbsent(user, k -> new LinkedHashMap<>());
		if (!mine.containsKey(aid))
			mine.put(aid, "P" + (++seq));
		return text(200, mine.get(aid));
	}

	// ---- pages ----

	private Response portal(String name, Map<String, String> p) {
		String title;
		switch (name) {
			case "app":
				App a = apps.get(p.get("aid"));
				if (a == null || a.type.equals("alfaodp"))
					return text(404, "not found");
				return html(200, a.title, "<p>" + esc(a.developer) + " - " + esc(a.price) + "</p><p>" + esc(a.description) + "</p>");
			case "more": title = "More"; break;
			case "support": title = "Support"; break;
			case "manageprofile": title = "Manage profile"; break;
			case "offers": title = "Offers"; break;
			default: return text(404, "not found");
		}
		String user = p.get("token") == null ? null : tokens.remove(p.get("token"));
		if (user == null)
			return html(403, title, "<p>This link has expired. Please open the page again from the store.</p>");
		String[] u = users.get(user);
		return html(200, title, "<p>Signed in as " + esc(u == null ? user : u[2]) + " (" + esc(user) + ")</p>");
	}

	private Response promo(String id) {
		for (String[] b : banners)
			if (b[0].equals(id))
				return html(200, b[2], "<p>" + esc(b[3]) + "</p>");
		return text(404, "not found");
	}

	// ---- answers ----

	private Response assets(List<App> list, boolean details) {
		StringBuilder sb = new StringBuilder("<Assets>");
		for (App a : list)
			asset(sb, a, "", details, null);
		return xml(sb.append("</Assets>").toString());
	}

	private void asset(StringBuilder sb, App a, String extra, boolean details, String purchaseId) {
		sb.append("<Asset id=\"").append(esc(a.id)).append("\" price=\"").append(esc(a.price)).append("\" type=\"")
				.append(esc(a.type)).append('"').append(extra).append("><images><img id=\"icon\" src=\"img/icon-")
				.append(esc(a.id)).append(".png\"/>");
		if (details)
			for (int i = 1; i <= 3; i++)
				sb.append("<img id=\"screenshot").append(i).append("\" src=\"img/shot-").append(esc(a.id)).append('-').append(i).append(".png\"/>");
		sb.append("</images><attributes>");
		attr(sb, "title", a.title);
		attr(sb, "description", a.description);
		attr(sb, "version", a.version);
		attr(sb, "bundleid", a.pkg);
		attr(sb, "developer", a.developer);
		attr(sb, "author", a.developer);
		attr(sb, "website", a.website);
		attr(sb, "supportcontact", a.support);
		attr(sb, "pubdate", a.pubdate);
		attr(sb, "category", categories.getOrDefault(a.category, ""));
		attr(sb, "pricecategory", a.free() ? "free" : "premium");
		attr(sb, "rate", String.format(Locale.US, "%.1f", a.rate()));
		attr(sb, "totalrates", String.valueOf(a.totalRates));
		attr(sb, "compatibility", a.compat);
		try {
			attr(sb, "filesize", String.format(Locale.US, "%.2f MB", apk(a).length / 1000000.0));
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		if (purchaseId != null)
			attr(sb, "purchaseid", purchaseId);
		sb.append("</attributes><downloadurl href=\"").append(a.type.equals("alfaodp") ? "http://localhost:" + port + "/download/" : "apk/")
				.append(esc(a.id)).append(".apk\"/></Asset>");
	}

	private static void attr(StringBuilder sb, String id, String value) {
		sb.append("<attribute id=\"").append(id).append("\">").append(esc(value)).append("</attribute>");
	}

	private static String result(boolean success, String message) {
		return "<result><success>" + success + "</success><message>" + esc(message) + "</message></result>";
	}

	private static String page(String inner) {
		return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<odp-api><page>" + inner + "</page></odp-api>\n";
	}

	private static Response xml(String inner) {
		return new Response(200, "text/xml; charset=utf-8", page(inner));
	}

	private static Response unauthorized() {
		return new Response(401, "text/xml; charset=utf-8", page(result(false, "Not logged in")));
	}

	private static Response text(int status, String body) {
		return new Response(status, "text/plain; charset=utf-8", body);
	}

	private static Response html(int status, String title, String body) {
		return new Response(status, "text/html; charset=utf-8", "<!DOCTYPE html>\n<html><head><title>" + esc(title)
				+ "</title></head><body><h1>" + esc(title) + "</h1>" + body + "</body></html>\n");
	}

	static String esc(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
