package adserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.Executors;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

/**
 * A plain stand-in for the ad service, not the service itself: an HTTP server on loopback that
 * answers what the SDK asks, so that its code can run. Start it with
 * {@code java stubs/adserver/AdServer.java PORT}; the SDK's AdView.serverURL is then
 * http://127.0.0.1:PORT.
 * <ul>
 * <li>GET /?uid=..: the ad's XML, or an &lt;error&gt; when no uid is given or noFill is set</li>
 * <li>GET /frames/ID.xml: the animation, FRAMES items, each a solid PNG of its own colour
 * (gzip when asked)</li>
 * <li>GET /page/ID: a page with a link to the ad's APK</li>
 * <li>GET /apk/ad7.apk: the APK's bytes with their Content-Length; another name is not found</li>
 * <li>POST /downloadok: checks sign as the SDK's ApiClient makes it and records the report</li>
 * </ul>
 */
public class AdServer implements HttpHandler {
	public static final Color[] FRAMES = { Color.RED, Color.GREEN, Color.BLUE };
	public static final int AD_ID = 7;
	public final List<String> adRequests = Collections.synchronizedList(new ArrayList<String>());
	public final List<Map<String, String>> reports = Collections
			.synchronizedList(new ArrayList<Map<String, String>>());
	public volatile boolean noFill;
	private final HttpServer server;

	public AdServer(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", this);
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
	}

	public static void main(String[] args) throws IOException {
		System.out.println("ad server stand-in at " + new AdServer(Integer.parseInt(args[0])).url());
	}

	public String url() {
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		try {
			String path = exchange.getRequestURI().getPath();
			String base = "http://" + exchange.getRequestHeaders().getFirst("Host");
			if (path.startsWith("/frames/")) {
				send(exchange, 200, "text/xml", frames(), true);
			} else if (path.startsWith("/page/")) {
				send(exchange, 200, "text/html", ("<html><body><a href=\"" + base
						+ "/apk/ad" + AD_ID + ".apk\">Download</a></body></html>").getBytes("UTF-8"), false);
			} else if (path.equals("/apk/ad" + AD_ID + ".apk")) {
				send(exchange, 200, "application/vnd.android.package-archive", apk(), false);
			} else if (path.startsWith("/apk/")) {
				send(exchange, 404, "text/plain", "no such APK".getBytes(), false);
			} else if (path.endsWith("/downloadok")) {
				Map<String, String> report = form(new String(exchange.getRequestBody().readAllBytes(), "UTF-8"));
				boolean signed = report.containsKey("sign") && report.get("sign").equals(sign(report));
				if (signed)
					reports.add(report);
				send(exchange, signed ? 200 : 403, "text/plain", (signed ? "ok" : "bad sign").getBytes(), false);
			} else {
				String query = exchange.getRequestURI().getRawQuery();
				adRequests.add(query);
				Map<String, String> params = form(query == null ? "" : query);
				String xml = noFill || params.get("uid") == null ? "<error>No ad available</error>"
						: "<ad><id>" + AD_ID + "</id><clickUrl>" + base + "/page/" + AD_ID
								+ "</clickUrl><contentUrl>" + base + "/frames/" + AD_ID
								+ ".xml</contentUrl><contentType>anim</contentType><cacheKey>" + AD_ID
								+ "</cacheKey></ad>";
				send(exchange, 200, "text/xml", xml.getBytes("UTF-8"), false);
			}
		} catch (Exception e) {
			send(exchange, 500, "text/plain", e.toString().getBytes(), false);
		}
	}

	/** Each frame a 32x8 PNG of one colour, 10 px further right, shown for 500 ms. */
	private static byte[] frames() throws IOException {
		StringBuilder xml = new StringBuilder("<animation>");
		for (int i = 0; i < FRAMES.length; i++) {
			BufferedImage image = new BufferedImage(32, 8, BufferedImage.TYPE_INT_RGB);
			for (int x = 0; x < 32; x++)
				for (int y = 0; y < 8; y++)
					image.setRGB(x, y, FRAMES[i].getRGB());
			ByteArrayOutputStream png = new ByteArrayOutputStream();
			ImageIO.write(image, "png", png);
			xml.append("<item x=\"").append(i * 10).append("\" y=\"0\" DurationMillis=\"500\" imagedata=\"")
					.append(Base64.getEncoder().encodeToString(png.toByteArray())).append("\"/>");
		}
		return xml.append("</animation>").toString().getBytes("ISO-8859-1");
	}

	/** A zip, as an APK is, of 20000 random bytes. */
	private static byte[] apk() throws IOException {
		byte[] content = new byte[20000];
		new Random(AD_ID).nextBytes(content);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ZipOutputStream zip = new ZipOutputStream(bytes);
		zip.putNextEntry(new ZipEntry("classes.dex"));
		zip.write(content);
		zip.close();
		return bytes.toByteArray();
	}

	/** Pairs in their order; a name with no '=' has the value "". */
	private static Map<String, String> form(String body) throws IOException {
		Map<String, String> pairs = new LinkedHashMap<String, String>();
		for (String pair : body.split("&")) {
			if (pair.isEmpty())
				continue;
			int eq = pair.indexOf('=');
			String name = eq < 0 ? pair : pair.substring(0, eq);
			pairs.put(URLDecoder.decode(name, "UTF-8"), eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
		}
		return pairs;
	}

	/** SHA-1, 40 upper-case hex digits, of "|name=value" for each pair before sign, in order. */
	static String sign(Map<String, String> report) throws Exception {
		StringBuilder toSign = new StringBuilder();
		for (Map.Entry<String, String> pair : report.entrySet())
			if (!pair.getKey().equals("sign"))
				toSign.append('|').append(pair.getKey()).append('=').append(pair.getValue());
		StringBuilder hex = new StringBuilder();
		for (byte b : MessageDigest.getInstance("SHA-1").digest(toSign.toString().getBytes(StandardCharsets.UTF_8)))
			hex.append(String.format("%02X", b));
		return hex.toString();
	}

	private static void send(HttpExchange exchange, int status, String type, byte[] body, boolean gzipIfAsked)
			throws IOException {
		String accept = exchange.getRequestHeaders().getFirst("Accept-Encoding");
		if (gzipIfAsked && accept != null && accept.contains("gzip")) {
			ByteArrayOutputStream zipped = new ByteArrayOutputStream();
			GZIPOutputStream gzip = new GZIPOutputStream(zipped);
			gzip.write(body);
			gzip.close();
			body = zipped.toByteArray();
			exchange.getResponseHeaders().set("Content-Encoding", "gzip");
		}
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}
}
