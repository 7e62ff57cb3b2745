// Stand-in for the auction site's server, used for runs and tests (the real one can't be had):
// the site's data (read from stubs/data/site.txt), the state kept while it runs, and the answer to each request.
package stubs;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import javax.imageio.ImageIO;

class Site {
	// error codes sent to the client
	static final int WRONG_LOGIN = -107, WRONG_PIN = -108, BID_TOO_LOW = -113, ENDED = -111, NOT_AVAILABLE = -114,
			NOT_FOUND = -20, NO_USER = -20, NOTHING = -120, NO_RESULTS = -121, OLD_VERSION = -142, WATCHED = -143;

	static class Fail extends RuntimeException {
		final int code;
		Fail(int code, String text) { super(text); this.code = code; }
	}

	static class Item {
		String id, cat, title, seller, shipCost, shipsTo, highBidder, text;
		long price, incr, bin, end;
		int bids, pictures;
		boolean sold;
	}

	static class Booking {
		boolean outbid, eoa, beoa, eoaSent, beoaSent;
		int minutes;
	}

	static class User {
		String name, password, payment, shipping, insurance;
		final List<String> watch = new ArrayList<>(), bids = new ArrayList<>();
		final List<String[]> feedback = new ArrayList<>(), alerts = new ArrayList<>(); // alert = {item id, label, "1" once fetched}
		final Map<String, Booking> bookings = new LinkedHashMap<>();
	}

	static class App {
		String id, platform = "-23016", pin;
		User user;
	}

	final Map<String, String> cats = new HashMap<>(), keywords = new LinkedHashMap<>();
	final Map<String, User> users = new HashMap<>();
	final Map<String, Item> items = new LinkedHashMap<>();
	final Map<String, String[]> hot = new LinkedHashMap<>();
	final Map<String, List<String[]>> lists = new HashMap<>();
	final Map<String, App> apps = new HashMap<>();
	final Map<String, byte[]> pngs = new HashMap<>();
	final long start = System.currentTimeMillis();
	long offset;
	long nextApp = 500000001L;
	String version, minVersion;
	boolean forced;

	Site(File dir) throws IOException {
		for (String line : Files.readAllLines(new File(dir, "site.txt").toPath(), StandardCharsets.UTF_8)) {
			if (line.trim().isEmpty() || line.startsWith("#")) continue;
			String[] f = line.split("\\|");
			switch (f[0]) {
			case "cat": cats.put(f[1], f[2]); break;
			case "user":
				User u = new User();
				u.name = f[1]; u.password = f[2]; u.payment = f[3]; u.shipping = f[4]; u.insurance = f[5];
				users.put(u.name, u);
				break;
			case "item":
				Item it = new Item();
				it.id = f[1]; it.cat = f[2]; it.title = f[3]; it.seller = f[4]; it.price = money(f[5]);
				it.bids = Integer.parseInt(f[6]); it.incr = money(f[7]); it.bin = money(f[8]);
				it.end = start + Long.parseLong(f[9]) * 60000L; it.shipCost = f[10]; it.shipsTo = f[11];
				it.pictures = Integer.parseInt(f[12]); it.highBidder = f[13]; it.text = f[14];
				items.put(it.id, it);
				if (it.bids > 0 && users.containsKey(it.highBidder)) users.get(it.highBidder).bids.add(it.id);
				break;
			case "bid": users.get(f[2]).bids.add(f[1]); break;
			case "fb": users.get(f[1]).feedback.add(new String[] { f[2], f[3], f[4] }); break;
			case "hot": hot.put(f[1], f); break;
			case "link": case "find": lists.computeIfAbsent(f[1], k -> new ArrayList<>()).add(f); break;
			case "keyword": keywords.put(f[1], f[2]); break;
			default: throw new IOException("bad line in site.txt: " + line);
			}
		}
	}

	// ---- helpers

	long now() { return System.currentTimeMillis() + offset; }

	boolean ended(Item it) { return it.sold || now() >= it.end; }

	long minutesLeft(Item it) { return Math.max(0, it.end - now()) / 60000L; }

	String left(Item it) {
		long s = ended(it) ? 0 : (it.end - now()) / 1000;
		return String.format("%02d-%02d-%02d-%02d", s / 86400, s / 3600 % 24, s / 60 % 60, s % 60);
	}

	static long money(String s) {
		try {
			return new BigDecimal(s.trim().replace(',', '.')).movePointRight(2).longValue();
		} catch (RuntimeException e) {
			return -1;
		}
	}

	static String money(long c) { return c == 0 ? "0" : String.format("%d.%02d", c / 100, c % 100); }

	static int num(String s, int dflt) {
		try {
			return Integer.parseInt(s.trim());
		} catch (RuntimeException e) {
			return dflt;
		}
	}

	/** A field of an answer: never empty, never holding the separators. */
	static String f(String s) {
		return s == null || s.trim().isEmpty() ? "-" : s.replace('|', '/').replace('^', ' ').replace(']', ')');
	}

	static String ship(Item it) { return money(it.shipCost) <= 0 ? "-" : it.shipCost; }

	static boolean given(String s) { return s != null && !s.isEmpty() && !s.equals("0") && !s.equals("-") && !s.equals("null"); }

	String currency(App a) {
		// the client's own table: site code -> LocaleConfig.currencyCodes via AppConfig.getSiteIndex
		return a.platform.equals("-23016") ? "USD" : a.platform.equals("-23014") ? "GBP" : "EUR";
	}

	Item item(Map<String, String> p) {
		Item it = items.get(p.get("itemid"));
		if (it == null) throw new Fail(NOT_FOUND, "no such item");
		return it;
	}

	App app(Map<String, String> p) {
		String id = p.get("appid");
		App a = apps.get(id);
		if (a == null) { // an id handed out before a restart: taken as a new device
			a = new App();
			a.id = id;
			if (id != null) apps.put(id, a);
		}
		return a;
	}

	/** The account a request acts for: username/password if sent, else the device's account (and its PIN if sent). */
	User auth(App a, Map<String, String> p) {
		String name = p.get("username");
		if (given(name)) {
			User u = users.get(name);
			if (u == null || !u.password.equals(p.get("password"))) throw new Fail(WRONG_LOGIN, "wrong username or password");
			return a.user = u;
		}
		if (a.user == null) throw new Fail(WRONG_LOGIN, "not logged in");
		if (given(p.get("pin")) && a.pin != null && !a.pin.equals(p.get("pin"))) throw new Fail(WRONG_PIN, "wrong PIN");
		return a.user;
	}

	int score(User u) {
		int s = 0;
		for (String[] fb : u.feedback) s += fb[0].equals("P") ? 1 : fb[0].equals("N") ? -1 : 0;
		return s;
	}

	/** Time-driven alerts: "ending soon" and "ended" for the bookings that asked for them. */
	void tick() {
		for (User u : users.values())
			for (Map.Entry<String, Booking> e : u.bookings.entrySet()) {
				Item it = items.get(e.getKey());
				Booking b = e.getValue();
				if (it == null) continue;
				if (ended(it) && b.eoa && !b.eoaSent) {
					b.eoaSent = true;
					alert(u, it, u.name.equals(it.highBidder) ? "You won" : "Auction ended");
				} else if (!ended(it) && b.beoa && !b.beoaSent && minutesLeft(it) < b.minutes) {
					b.beoaSent = true;
					alert(u, it, "Ending soon");
				}
			}
	}

	void alert(User u, Item it, String label) { u.alerts.add(new String[] { it.id, label, "0" }); }

	int unread(User u) {
		int n = 0;
		if (u != null) for (String[] al : u.alerts) if (al[2].equals("0")) n++;
		return n;
	}

	String counter(App a) {
		tick();
		return String.valueOf(unread(a.user));
	}

	// ---- pictures: a PNG per item and picture number, made here

	byte[] picture(Item it, int index, int w, int h) {
		return pngs.computeIfAbsent(it.id + "/" + index + "/" + w + "x" + h, k -> {
			float hue = (it.id.hashCode() & 0xffff) / 65536f;
			int back = Color.HSBtoRGB(hue, 0.45f, 0.95f), front = Color.HSBtoRGB(hue, 0.8f, 0.55f);
			BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
			int m = Math.max(2, Math.min(w, h) / 6), pip = Math.max(2, m / 2);
			for (int y = 0; y < h; y++)
				for (int x = 0; x < w; x++) {
					boolean inner = x >= m && y >= m && x < w - m && y < h - m;
					int k2 = (x - m) / (2 * pip);
					boolean mark = y >= h - m - 2 * pip && y < h - m - pip && x >= m + pip && (x - m) % (2 * pip) >= pip && k2 <= index;
					img.setRGB(x, y, mark ? 0xffffff : inner ? front : back);
				}
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			try {
				ImageIO.write(img, "png", out);
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
			return out.toByteArray();
		});
	}

	byte[] thumbnail(Item it, int width) {
		int s = Math.max(16, Math.min(64, width * 15 / 100));
		return it.pictures > 0 ? picture(it, 0, s, s) : new byte[0];
	}

	// ---- answers

	static byte[] text(int code, List<String> parts) {
		StringBuilder sb = new StringBuilder().append(code);
		for (String s : parts) sb.append('^').append(s);
		return sb.append(']').toString().getBytes(StandardCharsets.UTF_8);
	}

	static byte[] binary(boolean status, List<byte[]> blocks, List<String> lines) throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		DataOutputStream d = new DataOutputStream(b);
		if (status) d.writeInt(0);
		d.writeInt(blocks.size());
		for (byte[] x : blocks) d.writeInt(x.length);
		for (byte[] x : blocks) d.write(x);
		if (lines != null) d.write(text(0, lines));
		return b.toByteArray();
	}

	static boolean isBinary(String name) {
		return name.equals("gethotitems.do") || name.equals("searchitem.do") || name.equals("getmyebay.do") || name.equals("getitempictures.do");
	}

	synchronized byte[] answer(String name, Map<String, String> p) throws IOException {
		try {
			return handle(name, p);
		} catch (Fail e) {
			if (!isBinary(name)) return (e.code + "|" + e.getMessage() + "]").getBytes(StandardCharsets.UTF_8);
			ByteArrayOutputStream b = new ByteArrayOutputStream();
			new DataOutputStream(b).writeInt(name.equals("getitempictures.do") ? NOTHING : e.code);
			return b.toByteArray();
		}
	}

	byte[] handle(String name, Map<String, String> p) throws IOException {
		List<String> out = new ArrayList<>();
		App a = app(p);
		switch (name) {
		case "startup.do": {
			App n = new App();
			n.id = String.valueOf(nextApp++);
			if (given(p.get("platform"))) n.platform = p.get("platform");
			apps.put(n.id, n);
			return text(0, List.of(n.id, String.valueOf(apps.size())));
		}
		case "register.do": {
			User u = users.get(p.get("username"));
			if (u == null || !u.password.equals(p.get("password"))) throw new Fail(WRONG_LOGIN, "wrong username or password");
			String pin = p.getOrDefault("pin", "");
			if (!pin.matches("[0-9]{4,10}")) throw new Fail(WRONG_PIN, "a PIN has 4 to 10 digits");
			a.user = u;
			a.pin = pin;
			break;
		}
		case "changesettings.do": {
			String cur = p.get("currentpin"), pin = p.get("newpin");
			if (a.pin != null && given(cur) && !a.pin.equals(cur)) throw new Fail(WRONG_PIN, "wrong PIN");
			if (given(pin)) {
				if (!pin.matches("[0-9]{4,10}")) throw new Fail(WRONG_PIN, "a PIN has 4 to 10 digits");
				a.pin = pin;
			}
			if (given(p.get("platform"))) a.platform = p.get("platform");
			break;
		}
		case "reset.do":
			apps.remove(a.id);
			break;
		case "gethotitems.do": {
			int limit = Math.min(100, num(p.get("limit"), 100)), width = num(p.get("width"), 176);
			List<byte[]> blocks = new ArrayList<>();
			for (String[] h : hot.values()) {
				if (blocks.size() >= Math.max(1, limit)) break;
				List<String[]> entries = lists.getOrDefault(h[1], List.of());
				Item first = entries.isEmpty() || !entries.get(0)[0].equals("link") ? null : items.get(entries.get(0)[2]);
				blocks.add(first == null ? new byte[0] : thumbnail(first, width));
				out.add(f(h[1]) + "|" + f(h[2])  + "|00" + h[3] + "|00" + h[4] + "|" + entries.size() + " offers");
			}
			out.add(counter(a));
			return binary(true, blocks, out);
		}
		case "getmerchlist.do": {
			String id = p.getOrDefault("listid", "");
			if (id.equals("-3")) {
				for (String k : popular(10)) out.add("2|" + f(k) + "|-|" + URLEncoder.encode(k, StandardCharsets.UTF_8) + "|-|-|-|-");
			} else {
				for (String[] e : lists.getOrDefault(id, List.of())) {
					Item it = e[0].equals("link") ? items.get(e[2]) : null;
					if (it != null) out.add("1|" + f(it.title) + "|" + it.cat + "|" + it.id + "|" + it.cat + "|-|-|-");
					else if (e[0].equals("find")) out.add("2|" + f(e[2]) + "|" + f(e[4]) + "|" + f(e[3]) + "|" + f(e[4]) + "|" + f(e[5]) + "|" + f(e[6]) + "|-");
				}
			}
			if (out.isEmpty()) throw new Fail(NOT_FOUND, "no such list");
			out.add(counter(a));
			break;
		}
		case "getpopularkeywords.do":
			out.add(String.join("|", popular(num(p.get("limit"), 10))));
			out.add(counter(a));
			break;
		case "searchitem.do":
			return search(a, p);
		case "itemdetails.do": {
			Item it = item(p);
			User s = users.get(it.seller);
			out.add(f(it.title) + "|" + f(it.bids > 0 ? it.highBidder : "-") + "|" + money(it.price) + "|" + money(it.bin) + "|" + currency(a)
					+ "|" + it.bids + "|" + ship(it) + "|" + f(it.shipsTo) + "|" + f(it.seller)
					+ "|" + (s == null ? 0 : score(s)) + "|" + money(it.incr) + "|" + it.pictures + "|" + left(it)
					+ "|" + f(s == null ? "-" : s.shipping) + "|" + f(s == null ? "-" : s.insurance) + "|" + f(s == null ? "-" : s.payment) + "|" + f(it.text));
			out.add("1");
			out.add(counter(a));
			break;
		}
		case "getitempictures.do": {
			Item it = item(p);
			if (it.pictures == 0) throw new Fail(NOTHING, "no pictures");
			int w = Math.max(32, Math.min(320, num(p.get("width"), 160))), h = w * 3 / 4;
			int at = Math.max(0, Math.min(it.pictures - 1, num(p.get("picoffset"), 0)));
			boolean up = !"0".equals(p.get("ascending"));
			// maxpics 0: as many as the phone's free memory holds
			long n = Math.min(num(p.get("maxpics"), 0) > 0 ? num(p.get("maxpics"), 0) : 100, up ? it.pictures - at : at + 1);
			try {
				n = Math.max(1, Math.min(n, Long.parseLong(p.get("freemem")) / picture(it, at, w, h).length));
			} catch (RuntimeException e) {
			}
			List<byte[]> blocks = new ArrayList<>();
			for (long i = up ? at : at - n + 1; blocks.size() < n; i++) blocks.add(picture(it, (int) i, w, h));
			return binary(false, blocks, null);
		}
		case "placebid.do": {
			User u = auth(a, p);
			Item it = item(p);
			long bid = money(p.getOrDefault("bid", ""));
			if (ended(it)) throw new Fail(ENDED, "the auction has ended");
			if ("1".equals(p.get("buyitnow"))) {
				if (it.bin == 0) throw new Fail(NOT_AVAILABLE, "no buy it now");
				it.sold = true;
				it.end = now();
				it.highBidder = u.name;
				if (it.price > 0) it.price = it.bin;
				if (!u.bids.contains(it.id)) u.bids.add(it.id);
				break;
			}
			if (it.price == 0 && it.bids == 0) throw new Fail(NOT_AVAILABLE, "buy it now only");
			if (bid < (it.bids == 0 ? it.price : it.price + it.incr)) throw new Fail(BID_TOO_LOW, "bid too low");
			User before = it.bids > 0 ? users.get(it.highBidder) : null;
			it.price = bid;
			it.bids++;
			it.highBidder = u.name;
			if (!u.bids.contains(it.id)) u.bids.add(it.id);
			Booking b = before == null || before == u ? null : before.bookings.get(it.id);
			if (b != null && b.outbid) alert(before, it, "Outbid");
			break;
		}
		case "addtowatchlist.do": {
			User u = auth(a, p);
			Item it = item(p);
			if (u.watch.contains(it.id)) throw new Fail(WATCHED, "already on the watch list");
			u.watch.add(it.id);
			break;
		}
		case "removefromwatchlist.do":
			auth(a, p).watch.remove(p.get("itemid"));
			break;
		case "alertsubscribe.do":
		case "alertchange.do": {
			User u = auth(a, p);
			Item it = item(p);
			Booking b = new Booking();
			b.outbid = "1".equals(p.get("outbidbooked"));
			b.eoa = "1".equals(p.get("eoabooked"));
			b.beoa = "1".equals(p.get("beoabooked"));
			b.minutes = num(p.get("beoalimit"), 0);
			u.bookings.put(it.id, b);
			if (!u.watch.contains(it.id)) u.watch.add(it.id); // the client files a booked item under its watch list too
			break;
		}
		case "alertunsubscribe.do":
			auth(a, p).bookings.remove(p.get("itemid"));
			break;
		case "getalerts.do": {
			User u = auth(a, p);
			tick();
			int limit = num(p.get("alertlimit"), 0);
			for (String[] al : u.alerts) {
				Item it = items.get(al[0]);
				if (!al[2].equals("0") || (limit > 0 && out.size() >= limit)) continue;
				al[2] = "1";
				out.add(it.id + "|" + f(al[1]) + "|" + f(it.title) + "|" + money(it.price > 0 ? it.price : it.bin) + "|" + currency(a) + "|" + ship(it) + "|" + left(it));
			}
			out.add(String.valueOf(u.alerts.size()));
			break;
		}
		case "getalertcount.do": {
			String mine = p.getOrDefault("version", "0");
			if (minVersion != null && compare(mine, minVersion) < 0) throw new Fail(OLD_VERSION, "this version is no longer served");
			String latest = version == null ? mine : version;
			boolean newer = compare(latest, mine) > 0;
			out.add(counter(a) + "|" + f(latest) + "|" + (newer ? 1 : 0) + "|" + (newer && forced ? 1 : 0) + "|0|http://vendor.example/shopnow/");
			break;
		}
		case "getmyebaystatus.do": {
			User u = auth(a, p);
			tick();
			for (Map.Entry<String, Booking> e : u.bookings.entrySet()) {
				Booking b = e.getValue();
				out.add(e.getKey() + "|" + (b.outbid ? 1 : 0) + "|" + (b.eoa ? 1 : 0) + "|" + (b.beoa ? 1 : 0) + "|" + b.minutes);
			}
			if (out.isEmpty()) out.add("0");
			for (List<Item> l : myLists(u)) {
				List<String> ids = new ArrayList<>();
				for (Item it : l) ids.add(it.id);
				out.add(ids.isEmpty() ? "0" : String.join("|", ids));
			}
			out.add(counter(a));
			break;
		}
		case "getmyebay.do": {
			User u = auth(a, p);
			int from = Math.max(0, num(p.get("offset"), 0)), length = Math.min(100, num(p.get("length"), 20)), pos = 0, grade = 0;
			List<byte[]> blocks = new ArrayList<>();
			for (List<Item> l : myLists(u)) {
				for (Item it : l)
					if (pos++ >= from && blocks.size() < length) {
						blocks.add(thumbnail(it, num(p.get("width"), 176)));
						out.add(it.id + "|" + grade + "|" + f(it.title) + "|" + money(it.price) + "|" + money(it.bin) + "|" + currency(a) + "|" + left(it) + "|" + ship(it));
					}
				grade++;
			}
			if (blocks.isEmpty()) throw new Fail(NOT_FOUND, "no items in this range");
			out.add(counter(a));
			return binary(true, blocks, out);
		}
		case "getuserfeedback.do": {
			User u = users.get(p.get("username"));
			if (u == null) throw new Fail(NO_USER, "no such member");
			int filter = num(p.get("filter"), 0), page = Math.max(1, num(p.get("page"), 1)), limit = Math.max(1, num(p.get("limit"), 50));
			int pos = 0, neg = 0;
			List<String> lines = new ArrayList<>();
			for (String[] fb : u.feedback) {
				boolean good = fb[0].equals("P");
				if (good) pos++;
				if (fb[0].equals("N")) neg++;
				if ((good || fb[0].equals("N")) && (filter == 0 || (filter == 2) == good)) lines.add((good ? 1 : 0) + "|" + f(fb[1]) + "|" + f(fb[2]));
			}
			out.add(score(u) + "|" + (pos + neg == 0 ? "-" : (pos * 1000 / (pos + neg)) / 10.0 + "%") + "|" + pos + "|" + neg + "|" + pos + "|" + neg);
			out.addAll(lines.subList(Math.min(lines.size(), (page - 1) * limit), Math.min(lines.size(), page * limit)));
			out.add(counter(a));
			break;
		}
		default:
			return null;
		}
		return text(0, out);
	}

	/** The four My page lists: bidding, watching, won, didn't win. */
	List<List<Item>> myLists(User u) {
		List<List<Item>> l = List.of(new ArrayList<>(), new ArrayList<>(), new ArrayList<>(), new ArrayList<>());
		for (String id : u.bids) {
			Item it = items.get(id);
			l.get(!ended(it) ? 0 : u.name.equals(it.highBidder) ? 2 : 3).add(it);
		}
		for (String id : u.watch) if (!u.bids.contains(id)) l.get(1).add(items.get(id));
		return l;
	}

	List<String> popular(int limit) {
		List<String> k = new ArrayList<>(keywords.keySet());
		k.sort(Comparator.comparingInt((String s) -> -num(keywords.get(s), 0)));
		k = k.subList(0, Math.min(limit <= 0 ? k.size() : limit, k.size()));
		k.replaceAll(Site::f);
		return k;
	}

	byte[] search(App a, Map<String, String> p) throws IOException {
		String q = p.getOrDefault("query", "").toLowerCase().trim(), cat = p.get("categoryid");
		String[] words = q.isEmpty() ? new String[0] : q.split("\\s+");
		long min = given(p.get("minprice")) ? money(p.get("minprice")) : 0, max = given(p.get("maxprice")) ? money(p.get("maxprice")) : 0;
		double hours = given(p.get("endsin")) ? money(p.get("endsin")) / 100.0 : 0;
		int sort = num(p.get("sortby"), 0), only = num(p.get("showonly"), 2), page = Math.max(1, num(p.get("page"), 1));
		int limit = Math.max(1, Math.min(100, num(p.get("limit"), 20)));
		List<Item> hits = new ArrayList<>();
		for (Item it : items.values()) {
			String hay = (it.id + " " + it.title + " " + cats.get(it.cat)).toLowerCase();
			boolean ok = !ended(it) && (!given(cat) || cat.equals(it.cat));
			for (String w : words) ok &= hay.contains(w);
			long price = it.price > 0 ? it.price : it.bin;
			ok &= (min <= 0 || price >= min) && (max <= 0 || price <= max) && (hours <= 0 || it.end - now() <= hours * 3600000L);
			ok &= !(only == 1 && it.bin == 0) && !(only == 0 && it.price == 0);
			if (ok) hits.add(it);
		}
		if (!q.isEmpty() && page == 1) keywords.put(q, String.valueOf(num(keywords.get(q), 0) + 1));
		Comparator<Item> ending = Comparator.comparingLong((Item it) -> it.end);
		Comparator<Item> byPrice = Comparator.comparingLong((Item it) -> it.price > 0 ? it.price : it.bin);
		hits.sort(sort == 1 ? ending.reversed() : sort == 2 ? byPrice : sort == 3 ? byPrice.reversed()
				: sort == 4 ? Comparator.comparingInt((Item it) -> -inTitle(it, words)).thenComparing(ending) : ending);
		int from = (page - 1) * limit;
		if (from >= hits.size()) throw new Fail(NO_RESULTS, "no items found");
		List<byte[]> blocks = new ArrayList<>();
		List<String> out = new ArrayList<>();
		for (Item it : hits.subList(from, Math.min(hits.size(), from + limit))) {
			blocks.add(thumbnail(it, num(p.get("width"), 176)));
			out.add(it.id + "|" + f(it.title) + "|" + money(it.price) + "|" + money(it.bin) + "|" + currency(a) + "|" + left(it) + "|" + it.cat + "|" + ship(it));
		}
		out.add(counter(a));
		return binary(true, blocks, out);
	}

	static int inTitle(Item it, String[] words) {
		int n = 0;
		for (String w : words) if (it.title.toLowerCase().contains(w)) n++;
		return n;
	}

	static int compare(String x, String y) {
		String[] a = x.split("\\."), b = y.split("\\.");
		for (int i = 0; i < Math.max(a.length, b.length); i++) {
			int c = Integer.compare(i < a.length ? num(a[i], 0) : 0, i < b.length ? num(b[i], 0) : 0);
			if (c != 0) return c;
		}
		return 0;
	}
}
