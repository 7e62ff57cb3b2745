// Stand-in for the auction site's server, used for runs and tests (the real one can't be had):
// an HTTP server on 127.0.0.1 that the client reaches through the JVM proxy settings
// (-Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=<port>). It decrypts each request with its own RSA key
// (stubs/data/key.txt) and answers it from Site.
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class StubServer {
	private final HttpServer http;
	private final Site site;
	private final BigInteger modulus, exponent;
	/** Prints one line per request when set (the start command sets it). */
	public boolean verbose;

	private StubServer(int port, File dataDir) throws IOException {
		Map<String, String> key = new HashMap<>();
		for (String line : Files.readAllLines(new File(dataDir, "key.txt").toPath()))
			if (line.contains("=") && !line.startsWith("#")) key.put(line.substring(0, line.indexOf('=')).trim(), line.substring(line.indexOf('=') + 1).trim());
		modulus = new BigInteger(key.get("modulus"));
		exponent = new BigInteger(key.get("exponent"));
		site = new Site(dataDir);
		site.version = System.getProperty("stub.version");
		site.minVersion = System.getProperty("stub.minVersion");
		site.forced = Boolean.getBoolean("stub.forced");
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		http.createContext("/", this::exchange);
	}

	/** Starts the stand-in on 127.0.0.1:port (0 = any free port) with the data in dataDir (stubs/data). */
	public static StubServer start(int port, File dataDir) throws IOException {
		StubServer s = new StubServer(port, dataDir);
		s.http.start();
		return s;
	}

	public void stop() {
		http.stop(0);
	}

	public int getPort() {
		return http.getAddress().getPort();
	}

	/** The modulus (decimal) the client must encrypt with: the value of the JAD property stub-modulus. */
	public String getModulus() {
		return modulus.toString();
	}

	/** The newest client version the update check reports (null = whatever the client has); forced = the update is required. */
	public void setVersion(String latest, boolean forced) {
		synchronized (site) {
			site.version = latest;
			site.forced = forced;
		}
	}

	/** Clients older than this get the "version no longer served" code -142 (null = none). */
	public void setMinimumVersion(String version) {
		synchronized (site) {
			site.minVersion = version;
		}
	}

	/** Moves the site's clock on, e.g. to let auctions end. */
	public void addMinutes(int minutes) {
		synchronized (site) {
			site.offset += minutes * 60000L;
		}
	}

	/** Another member bids (e.g. to outbid the client's user); returns the code placebid.do would answer. */
	public int bid(String user, String itemId, String amount) throws IOException {
		Map<String, String> p = new HashMap<>();
		p.put("itemid", itemId);
		p.put("bid", amount);
		return asMember(user, "placebid.do", p);
	}

	/** The member puts an item on the watch list from another phone; returns the code addtowatchlist.do would answer. */
	public int watch(String user, String itemId) throws IOException {
		Map<String, String> p = new HashMap<>();
		p.put("itemid", itemId);
		return asMember(user, "addtowatchlist.do", p);
	}

	/** Sends the request signed in as the member, as another phone would; returns the answer's code. */
	private int asMember(String user, String request, Map<String, String> p) throws IOException {
		p.put("username", user);
		synchronized (site) {
			Site.User u = site.users.get(user);
			p.put("password", u == null ? "" : u.password);
			String answer = new String(site.answer(request, p), StandardCharsets.UTF_8);
			return Integer.parseInt(answer.split("[|\\]]")[0]);
		}
	}

	/** The item ids on the member's watch list, as the stand-in keeps it. */
	public List<String> watchList(String user) {
		synchronized (site) {
			return new ArrayList<>(site.users.get(user).watch);
		}
	}

	/** The device with this app id as the stand-in knows it: {site code, member name or null, PIN or null}; null if unknown (e.g. reset). */
	public String[] device(String appId) {
		synchronized (site) {
			Site.App a = site.apps.get(appId);
			return a == null ? null : new String[] { a.platform, a.user == null ? null : a.user.name, a.pin };
		}
	}

	private void exchange(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getPath(), name = path.substring(path.lastIndexOf('/') + 1).toLowerCase();
			String raw = ex.getRequestMethod().equals("POST") ? new String(ex.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1)
					: ex.getRequestURI().getRawQuery();
			Map<String, String> p = params(raw, true);
			if (p.containsKey("ep")) p = params(decrypt(p.get("ep")), !name.equals("register.do")); // register.do sends its values unencoded
			byte[] body = site.answer(name, p);
			if (verbose)
				System.out.println(name + " " + p + " -> " + (body == null ? "404" : Site.isBinary(name) ? body.length + " bytes" : new String(body, StandardCharsets.UTF_8)));
			ex.getResponseHeaders().set("Content-Type", Site.isBinary(name) ? "application/octet-stream" : "text/plain; charset=UTF-8");
			ex.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
			if (body != null) try (OutputStream out = ex.getResponseBody()) {
				out.write(body);
			}
		} catch (RuntimeException e) {
			if (verbose) e.printStackTrace();
			ex.sendResponseHeaders(400, -1);
		} finally {
			ex.close();
		}
	}

	/** The query string: blocks of [length byte][RSA block], each decrypted with the private exponent. */
	String decrypt(String base64) {
		byte[] in = Base64.getDecoder().decode(base64.trim());
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (int i = 0; i < in.length;) {
			int len = in[i++] & 0xff;
			byte[] c = new byte[len];
			System.arraycopy(in, i, c, 0, len);
			i += len;
			byte[] m = new BigInteger(1, c).modPow(exponent, modulus).toByteArray();
			int s = 0;
			while (s < m.length && m[s] == 0) s++; // the chunks are text, so they never start with a zero byte
			out.write(m, s, m.length - s);
		}
		return out.toString(StandardCharsets.UTF_8);
	}

	static Map<String, String> params(String query, boolean decode) {
		Map<String, String> p = new HashMap<>();
		if (query != null) for (String pair : query.split("&")) {
			int eq = pair.indexOf('=');
			String k = eq < 0 ? pair : pair.substring(0, eq), v = eq < 0 ? "" : pair.substring(eq + 1);
			try {
				if (decode) v = URLDecoder.decode(v, StandardCharsets.UTF_8);
			} catch (IllegalArgumentException e) {
			}
			if (!k.isEmpty()) p.put(k.toLowerCase(), v);
		}
		return p;
	}

	/** java -cp target/test-classes stubs.StubServer [port, default 8099] [data folder, default stubs/data] */
	public static void main(String[] args) throws IOException {
		System.setProperty("java.awt.headless", "true");
		StubServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8099, new File(args.length > 1 ? args[1] : "stubs/data"));
		s.verbose = true;
		System.out.println("stand-in server on 127.0.0.1:" + s.getPort());
	}
}
