/*
 * Stand-in for the app's outside HTTP servers (hosts under .example): the effect pack download
 * servers, the key servers and the config servers of the in-house library (more apps, ads window,
 * promotion). It runs in-process on a free loopback port and the JVM's http.proxyHost/proxyPort
 * point every http URL at it, so the request line holds the whole URL and the answer is chosen by
 * its path (see serve).
 */
package dalvitor.scary.movie.maker.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import dalvitor.scary.movie.maker.Consts;
import dalvitor.scary.movie.maker.Effect;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

public class StandInServer {

	/** Hosts ("download1.example") or paths ("/scaryVideoMaker/v100/expl22.zip") that answer 500. */
	public static final Set<String> failing = ConcurrentHashMap.newKeySet();
	/** Bodies served for a path instead of the built-in answer (e.g. a broken archive). */
	public static final Map<String, byte[]> replies = new ConcurrentHashMap<String, byte[]>();
	/** Paths answered with no content length; and how many next answers stall after half the body. */
	public static final Set<String> unsized = ConcurrentHashMap.newKeySet();
	public static final AtomicInteger stalls = new AtomicInteger();

	private static final Pattern EFFECT_PACK = Pattern.compile("/scaryVideoMaker/v100/expl(\\d+)\\.zip");
	private static final Map<Integer, byte[]> packs = new ConcurrentHashMap<Integer, byte[]>();
	private static byte[] sound;
	private static HttpServer server;
	private static ExecutorService executor;

	/** Binds a free loopback port and points the JVM's http proxy at it; returns the port. */
	public static synchronized int start() throws IOException {
		stop();
		System.setProperty("java.awt.headless", "true");
		server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
		server.createContext("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				serve(exchange);
			}
		});
		// A stalled answer must not hold up the others.
		executor = Executors.newCachedThreadPool(new ThreadFactory() {
			@Override
			public Thread newThread(Runnable r) {
				Thread t = new Thread(r, "StandInServer");
				t.setDaemon(true);
				return t;
			}
		});
		server.setExecutor(executor);
		server.start();
		int port = server.getAddress().getPort();
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(port));
		return port;
	}

	/** Stops the server, drops the proxy settings and the tests' failing paths and replies. */
	public static synchronized void stop() {
		if (server != null) {
			server.stop(0);
			executor.shutdownNow();
			server = null;
		}
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
		failing.clear();
		replies.clear();
		unsized.clear();
		stalls.set(0);
	}

	private static void serve(HttpExchange exchange) throws IOException {
		String host = exchange.getRequestURI().getHost();
		if (host == null) {
			host = exchange.getRequestHeaders().getFirst("Host");
		}
		String path = exchange.getRequestURI().getPath();
		int status = 200;
		byte[] body;
		try {
			Matcher pack = EFFECT_PACK.matcher(path);
			if (failing.contains(host) || failing.contains(path)) {
				status = 500;
				body = "error".getBytes("UTF-8");
			} else if (replies.containsKey(path)) {
				body = replies.get(path);
			} else if (pack.matches() && Consts.effects.containsKey(Integer.valueOf(pack.group(1)))) {
				body = effectPack(Integer.parseInt(pack.group(1)));
			} else if (path.equals("/KluczeMobile/index.php") || path.equals("/keys/index.php")) {
				// the key servers refuse every key
				body = "nokey".getBytes("UTF-8");
			} else if (path.equals("/moreapps/moreapps.json") || path.equals("/adswindow/adswindow.json")) {
				body = ("[{\"link\": \"http://store.example/app1\", \"banner\": \"http://config.example/moreapps/banner1.png\"},"
						+ " {\"link\": \"http://store.example/app2\", \"banner\": \"http://config.example/moreapps/banner2.png\"}]").getBytes("UTF-8");
			} else if (path.matches("/moreapps/banner\\d+\\.png")) {
				body = image(480, 120, new Color(40, 90, 200), 0, 0, 480, 120);
			} else if (path.equals("/promotion/promotion.json")) {
				body = promotion().getBytes("UTF-8");
			} else {
				status = 404;
				body = "not found".getBytes("UTF-8");
			}
		} catch (IOException e) {
			status = 500;
			body = String.valueOf(e).getBytes("UTF-8");
		}
		exchange.sendResponseHeaders(status, unsized.contains(path) ? 0 : body.length);
		OutputStream out = exchange.getResponseBody();
		try {
			if (stalls.getAndDecrement() > 0) {
				out.write(body, 0, body.length / 2);
				out.flush();
				Thread.sleep(Long.MAX_VALUE);
			}
			out.write(body);
		} catch (InterruptedException e) {
		} finally {
			out.close();
		}
	}

	/**
	 * The pack of an effect in Consts: frames expl_01.png ... (the effect's frame count, named as
	 * Consts.getExplosionFramePattern formats them) and sound.m4a. Built once, then kept.
	 */
	public static synchronized byte[] effectPack(int id) throws IOException {
		byte[] zip = packs.get(id);
		if (zip != null) {
			return zip;
		}
		Effect effect = Consts.effects.get(id);
		int frames = effect.getFrameCount();
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ZipOutputStream out = new ZipOutputStream(bytes);
		for (int i = 1; i <= frames; i++) {
			out.putNextEntry(new ZipEntry(String.format(Locale.US, "expl_%02d.png", i)));
			out.write(frame(i, frames));
			out.closeEntry();
		}
		out.putNextEntry(new ZipEntry("sound.m4a"));
		out.write(sound());
		out.closeEntry();
		out.close();
		zip = bytes.toByteArray();
		packs.put(id, zip);
		return zip;
	}

	// One semi-transparent red disc on a transparent 160x120 frame, growing over the effect.
	private static byte[] frame(int index, int frames) throws IOException {
		int d = 10 + 100 * index / frames;
		return image(160, 120, new Color(200, 30, 30, 160), 80 - d / 2, 60 - d / 2, d, d);
	}

	private static byte[] image(int width, int height, Color color, int x, int y, int w, int h) throws IOException {
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = image.createGraphics();
		g.setColor(color);
		g.fillOval(x, y, w, h);
		g.dispose();
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(image, "png", png);
		return png.toByteArray();
	}

	/**
	 * One promotion of the "all" item, active from a day ago for a week (UTC), with the hash that
	 * PromotionData.isValid computes, and a Polish translation of its text.
	 */
	public static String promotion() {
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
		format.setTimeZone(TimeZone.getTimeZone("GMT"));
		long now = System.currentTimeMillis();
		String start = format.format(new Date(now - 24 * 3600 * 1000L));
		String end = format.format(new Date(now + 7 * 24 * 3600 * 1000L));
		String hash = md5(start + "PROMO_SALT_1" + end + "PROMO_SALT_2" + "utc" + "PROMO_SALT_3" + "all");
		return String.format(Locale.US, "[{\"start\": \"%s\", \"end\": \"%s\", \"timezone\": \"utc\", \"sku\": \"all\","
				+ " \"hash\": \"%s\", \"text\": \"All effects cheaper from %%start to %%end\","
				+ " \"textpl\": \"Wszystkie efekty taniej od %%start do %%end\"}]", start, end, hash);
	}

	private static String md5(String text) {
		try {
			return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"))));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	// A one-second 440 Hz AAC tone, made once with Debian's ffmpeg.
	private static synchronized byte[] sound() throws IOException {
		if (sound == null) {
			File file = File.createTempFile("standin-sound", ".m4a");
			try {
				Process p = new ProcessBuilder("ffmpeg", "-y", "-v", "error", "-f", "lavfi",
						"-i", "sine=frequency=440:duration=1", "-c:a", "aac", file.getAbsolutePath())
						.redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.INHERIT).start();
				if (p.waitFor() != 0) {
					throw new IOException("ffmpeg failed: " + p.exitValue());
				}
				sound = Files.readAllBytes(file.toPath());
			} catch (InterruptedException e) {
				throw new IOException(e);
			} finally {
				file.delete();
			}
		}
		return sound;
	}
}
