// Stand-in for the game's server: a small in-memory HTTP server on this machine that answers the
// app's /myojiSengoku2Web/... and /mapp/... requests in the form the app parses.
package gameserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import javax.imageio.ImageIO;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Runs an in-memory HTTP server on the loopback address: start binds it with a cached thread pool
 * and sends every request to serve, which decodes the query into a Req, reads the body and strips
 * the /myojiSengoku2Web/ or /mapp/ prefix. The first route in insertion order is chosen whose key
 * equals the rest of the path, or is its prefix when the key does not end in .htm, or is
 * purchaseGooglePlay.htm. Handlers run under the server's lock over shared players, presents,
 * market, comments and news, and a player is made on the first request with a new uuid. A null
 * reply gives 404, bytes an image, a String plain text, anything else Gson JSON, and a handler
 * exception "fail".
 */
public class GameServer {

	interface Handler {
		Object handle(Req r) throws Exception;
	}

	/** One request: decoded query parameters, the path after the endpoint name, the body. */
	static class Req {
		Map<String, String> p = new HashMap<String, String>();
		String rest = "";
		String contentType;
		byte[] body;

		String get(String k) {
			String v = p.get(k);
			return v == null ? "" : v;
		}
	}

	static class Player {
		int id;
		String uuid, myoji = "無名", nickname = "名無し", country = "", ownSex = "0", ownKind = "1";
		long points;
		int itemCounts, underControl, alliance;
		List<long[]> history = new ArrayList<long[]>(); // {time, points}
		byte[] image;
	}

	static final long WEEK = 7L * 24 * 60 * 60 * 1000;
	static final int BBS_PAGE = 20, RANKING_PAGE = 100;

	private final Gson gson = new GsonBuilder().disableHtmlEscaping().create();
	private final Map<String, Handler> routes = new LinkedHashMap<String, Handler>();
	private final Map<String, Player> players = new LinkedHashMap<String, Player>();
	private final List<Map<String, Object>> presents = new ArrayList<Map<String, Object>>();
	private final List<Map<String, Object>> market = new ArrayList<Map<String, Object>>();
	private final List<Map<String, String>> comments = new ArrayList<Map<String, String>>();
	private final List<Map<String, Object>> news = new ArrayList<Map<String, Object>>();
	private int nextId = 2, nextPresentId = 1, nextMarketId = 1, nextCommentId = 1; // userId 1 is the admin
	private HttpServer server;
	private ExecutorService executor;

	public static GameServer start(int port) {
		try {
			GameServer gs = new GameServer();
			gs.executor = Executors.newCachedThreadPool();
			gs.server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
			gs.server.createContext("/", gs::serve);
			gs.server.setExecutor(gs.executor);
			gs.server.start();
			return gs;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	public void stop() {
		server.stop(0);
		executor.shutdownNow();
	}

	public int port() {
		return server.getAddress().getPort();
	}

	public static void main(String[] args) {
		GameServer gs = start(args.length > 0 ? Integer.parseInt(args[0]) : 18080);
		System.out.println("game server stand-in on localhost:" + gs.port());
	}

	public synchronized void addPresent(String uuid, int points, String message) {
		Map<String, Object> m = new LinkedHashMap<String, Object>();
		m.put("presentId", nextPresentId++);
		m.put("message", message);
		m.put("points", points);
		m.put("uuid", uuid);
		presents.add(m);
	}

	/** The village image the player with this uuid last posted (postVillageImage.htm), or null. */
	public synchronized byte[] villageImage(String uuid) {
		Player pl = players.get(uuid);
		return pl == null ? null : pl.image;
	}

	GameServer() {
		long now = System.currentTimeMillis();
		addNews(1, "村づくりを始めましょう", "<p>田を耕し、村人を増やし、官位を目指しましょう。</p>", now - 86400000L);
		addNews(2, "掲示板のお知らせ", "<p>掲示板では他の村の様子を見ることができます。</p>", now - 2 * 86400000L);
		addComment(1, "運営", "掲示板へようこそ。他の村の方の投稿をタップすると村の様子を見られます。", "", "", now - 86400000L);

		routes.put("userRegist.htm", r -> {
			if (r.get("uuid").isEmpty() || r.get("myoji").isEmpty() || r.get("nickname").isEmpty()) return "fail";
			Player pl = player(r.get("uuid"));
			pl.myoji = r.get("myoji");
			pl.nickname = r.get("nickname");
			pl.country = r.get("country");
			pl.ownSex = r.get("ownSex");
			pl.ownKind = r.get("ownKind");
			setPoints(pl, 800); // the app starts a new village with 800 ine
			return "success";
		});
		routes.put("userMyPage.htm", r -> {
			if (r.get("uuid").isEmpty() || r.get("nickname").isEmpty()) return "fail";
			player(r.get("uuid")).nickname = r.get("nickname");
			return "success";
		});
		routes.put("isPremiumJSON.htm", r -> obj("isPremium", "0"));
		routes.put("purchaseGooglePlay.htm", r -> obj("result", "fail")); // unpaid; also matches "...htmuuid=..."
		routes.put("pointRecordsInsert.htm", r -> {
			if (r.get("uuid").isEmpty()) return "fail";
			Player pl = player(r.get("uuid"));
			setPoints(pl, Long.parseLong(r.get("points")));
			long change = Long.parseLong(r.get("change"));
			String kind = r.get("kind");
			if (kind.equals("20") && change < 0) pl.underControl++;
			if (kind.equals("21")) pl.alliance++;
			if (kind.equals("01") && !r.get("item_id").equals("0")) pl.itemCounts++;
			return "success";
		});
		routes.put("postVillageImage.htm", r -> {
			Map<String, byte[]> parts = multipart(r);
			byte[] uuid = parts.get("uuid"), image = parts.get("inputFile1");
			if (uuid == null || uuid.length == 0 || image == null) return "fail";
			player(new String(uuid, StandardCharsets.UTF_8)).image = image;
			return "success";
		});
		routes.put("images/userMaps/", r -> {
			Player pl = byId(r.rest.replaceAll("\\.jpg$", ""));
			return pl == null ? null : pl.image;
		});
		routes.put("presentJSON.htm", r -> {
			List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
			for (Map<String, Object> m : presents) {
				if (m.get("uuid").equals(r.get("uuid"))) {
					Map<String, Object> c = new LinkedHashMap<String, Object>(m);
					c.remove("uuid");
					list.add(c);
				}
			}
			return list;
		});
		routes.put("applyPresent.htm", r -> {
			for (Iterator<Map<String, Object>> it = presents.iterator(); it.hasNext();) {
				Map<String, Object> m = it.next();
				if (m.get("uuid").equals(r.get("uuid")) && m.get("presentId").toString().equals(r.get("presentId"))) {
					it.remove();
					return "success";
				}
			}
			return "fail";
		});
		routes.put("informationListJSON.htm", r -> {
			List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
			for (Map<String, Object> m : news) {
				Map<String, Object> c = new LinkedHashMap<String, Object>(m);
				c.remove("contents");
				list.add(c);
			}
			return list;
		});
		routes.put("informationJSON.htm", r -> {
			for (Map<String, Object> m : news) {
				if (m.get("informationId").toString().equals(r.get("informationId"))) return m;
			}
			return "fail";
		});
		routes.put("informationImages/", r -> {
			int id = Integer.parseInt(r.rest.replaceAll("\\.png$", ""));
			return id >= 1 && id <= news.size() ? png(id == 1 ? new Color(0x2E7D32) : new Color(0x1565C0)) : null;
		});
		routes.put("itemMarketJSON.htm", r -> {
			String kind = r.get("itemKind"), uuid = r.get("uuid"), sort = r.get("sortKind");
			List<Map<String, Object>> sorted = new ArrayList<Map<String, Object>>(market);
			Collections.reverse(sorted); // newest first
			if (sort.equals("1")) Collections.sort(sorted, Comparator.comparingLong(m -> (Long) m.get("price")));
			if (sort.equals("2")) Collections.sort(sorted, Comparator.comparing(m -> m.get("itemKind").toString()));
			List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
			for (Map<String, Object> m : sorted) {
				String k = m.get("itemKind").toString();
				boolean mine = m.get("uuid").equals(uuid);
				// the weapon tab sends "2" only; armour (kind 3) listings show there too
				if (!(kind.equals("0") || kind.isEmpty() || k.equals(kind) || (kind.equals("2") && k.equals("3")))) continue;
				if (r.get("isOwn").equals("true") && !mine) continue;
				Map<String, Object> c = new LinkedHashMap<String, Object>(m);
				c.remove("uuid");
				c.remove("itemKind");
				c.put("ownItem", mine ? "1" : "0");
				list.add(c);
			}
			return list;
		});
		routes.put("itemMarketPut.htm", r -> {
			long price = Long.parseLong(r.get("price").trim());
			if (r.get("uuid").isEmpty() || price < 1) return "fail";
			Player pl = player(r.get("uuid"));
			Map<String, Object> m = new LinkedHashMap<String, Object>();
			m.put("marketId", nextMarketId++);
			m.put("itemId", Integer.parseInt(r.get("itemId")));
			m.put("itemName", r.get("itemName"));
			m.put("itemText", r.get("itemText"));
			m.put("price", price);
			m.put("myoji", pl.myoji);
			m.put("nickname", pl.nickname);
			m.put("itemKind", r.get("itemKind"));
			m.put("uuid", pl.uuid);
			market.add(m);
			return "success";
		});
		routes.put("itemMarketBuy.htm", r -> {
			for (Iterator<Map<String, Object>> it = market.iterator(); it.hasNext();) {
				Map<String, Object> m = it.next();
				if (m.get("marketId").toString().equals(r.get("marketId"))) {
					it.remove();
					// the seller is paid through a present, the only way the app credits ine from the server
					addPresent((String) m.get("uuid"), (int) (long) (Long) m.get("price"), m.get("itemName") + "の売上");
					return "success";
				}
			}
			return "fail";
		});
		routes.put("threadCommentJSON.htm", r -> {
			String word = r.get("searchWord");
			int page = r.get("page").isEmpty() ? 1 : Math.max(1, Integer.parseInt(r.get("page")));
			List<Map<String, String>> hits = new ArrayList<Map<String, String>>();
			for (int i = comments.size() - 1; i >= 0; i--) { // newest first
				Map<String, String> c = comments.get(i);
				if (word.isEmpty() || c.get("threadComments").contains(word) || c.get("nickname").contains(word)) {
					Map<String, String> out = new LinkedHashMap<String, String>(c);
					out.remove("uuid");
					hits.add(out);
				}
			}
			return hits.subList(Math.min(hits.size(), (page - 1) * BBS_PAGE), Math.min(hits.size(), page * BBS_PAGE));
		});
		routes.put("threadCommentCreate.htm", r -> {
			if (r.get("uuid").isEmpty() || r.get("threadComments").isEmpty()) return "fail";
			Player pl = player(r.get("uuid"));
			addComment(pl.id, pl.nickname, r.get("threadComments"), r.get("os"), pl.uuid, System.currentTimeMillis());
			return "success";
		});
		routes.put("threadCommentDelete.htm", r -> {
			if (r.get("uuid").isEmpty()) return "fail"; // the admin's comments carry no uuid
			for (Iterator<Map<String, String>> it = comments.iterator(); it.hasNext();) {
				Map<String, String> c = it.next();
				if (c.get("commentId").equals(r.get("threadCommentId")) && c.get("uuid").equals(r.get("uuid"))) {
					it.remove();
					return "success";
				}
			}
			return "fail";
		});
		routes.put("villageInfoJSON.htm", r -> {
			Player pl = byId(r.get("userId"));
			return pl == null ? "fail" : row(pl);
		});
		routes.put("rankingListJSON.htm", r -> {
			final int kind = r.get("kind").isEmpty() ? 1 : Integer.parseInt(r.get("kind"));
			int page = r.get("page").isEmpty() ? 1 : Math.max(1, Integer.parseInt(r.get("page")));
			List<Player> list = new ArrayList<Player>(players.values());
			Collections.sort(list, Comparator.comparingLong((Player pl) -> -score(pl, kind)).thenComparingInt(pl -> pl.id));
			List<Map<String, String>> out = new ArrayList<Map<String, String>>();
			for (int i = (page - 1) * RANKING_PAGE; i < Math.min(list.size(), page * RANKING_PAGE); i++) out.add(row(list.get(i)));
			return out;
		});
		routes.put("searchResultJSON.htm", r -> {
			long[] v = myoji(r.get("myojiKanji"));
			Map<String, String> m = new LinkedHashMap<String, String>();
			m.put("MYOJI", r.get("myojiKanji"));
			m.put("RANK", v == null ? "" : Long.toString(v[0]));
			m.put("COUNT", v == null ? "" : Long.toString(v[1]));
			return m;
		});
	}

	private void addNews(int id, String title, String contents, long validFrom) {
		Map<String, Object> m = new LinkedHashMap<String, Object>();
		m.put("informationId", id);
		m.put("title", title);
		m.put("contents", contents);
		m.put("validFrom", Long.toString(validFrom));
		news.add(m);
	}

	/** A board comment; userId 1 is the admin, whose rows the app draws apart. */
	private void addComment(int userId, String nickname, String text, String os, String uuid, long createdDate) {
		Map<String, String> c = new LinkedHashMap<String, String>();
		c.put("commentId", Integer.toString(nextCommentId++));
		c.put("createdDate", Long.toString(createdDate));
		c.put("nickname", nickname);
		c.put("createdUserId", Integer.toString(userId));
		c.put("threadComments", text);
		c.put("os", os);
		c.put("uuid", uuid);
		comments.add(c);
	}

	private Player player(String uuid) {
		Player pl = players.get(uuid);
		if (pl == null) {
			pl = new Player();
			pl.id = nextId++;
			pl.uuid = uuid;
			players.put(uuid, pl);
		}
		return pl;
	}

	private Player byId(String id) {
		for (Player pl : players.values()) {
			if (Integer.toString(pl.id).equals(id)) return pl;
		}
		return null;
	}

	private static void setPoints(Player pl, long points) {
		pl.points = points;
		pl.history.add(new long[] { System.currentTimeMillis(), points });
	}

	private static long pointsRise(Player pl) {
		if (pl.history.isEmpty()) return 0;
		long base = pl.history.get(0)[1], weekAgo = System.currentTimeMillis() - WEEK;
		for (long[] h : pl.history) {
			if (h[0] <= weekAgo) base = h[1];
		}
		return pl.points - base;
	}

	private static long score(Player pl, int kind) {
		switch (kind) {
		case 1: return 2; // population: the app never sends it; a new village has 2
		case 2: return 1;
		case 4: return pl.itemCounts;
		case 5: return pl.points;
		case 7: return pl.underControl;
		case 8: return pl.alliance;
		case 10: return pointsRise(pl);
		default: return 0; // officeRank, satisfaction, populationRise, satisfactionRise are never sent
		}
	}

	/** Every field RankingActivity / RankingDetailActivity / BbsVillageDetailActivity read, as strings. */
	private static Map<String, String> row(Player pl) {
		Map<String, String> m = new LinkedHashMap<String, String>();
		m.put("userId", Integer.toString(pl.id));
		m.put("myojiKanji", pl.myoji);
		m.put("nickname", pl.nickname);
		m.put("ownSex", pl.ownSex);
		m.put("ownKind", pl.ownKind);
		m.put("population", Long.toString(score(pl, 1)));
		m.put("myojiKinds", Long.toString(score(pl, 2)));
		m.put("officeRank", "0");
		m.put("itemCounts", Integer.toString(pl.itemCounts));
		m.put("points", Long.toString(Math.min(Integer.MAX_VALUE, pl.points))); // the app parses it as int
		m.put("satisfaction", "0");
		m.put("underControl", Integer.toString(pl.underControl));
		m.put("alliance", Integer.toString(pl.alliance));
		m.put("populationRise", "0");
		m.put("pointsRise", Long.toString(Math.max(Integer.MIN_VALUE, Math.min(Integer.MAX_VALUE, pointsRise(pl)))));
		m.put("satisfactionRise", "0");
		return m;
	}

	private static Map<String, String> obj(String k, String v) {
		Map<String, String> m = new LinkedHashMap<String, String>();
		m.put(k, v);
		return m;
	}

	/** A surname's {rank, count} in the built game data, or null (also while the file is absent). */
	private static long[] myoji(String kanji) {
		File f = new File(System.getProperty("gameserver.data", "src/main/assets/myojiSengoku2.db"));
		if (!f.isFile()) return null;
		try (Connection c = new org.sqlite.JDBC().connect("jdbc:sqlite:" + f.getPath(), new Properties());
				PreparedStatement st = c.prepareStatement("SELECT rank, count FROM myoji WHERE myoji_kanji = ?")) {
			st.setString(1, kanji);
			ResultSet rs = st.executeQuery();
			return rs.next() ? new long[] { rs.getLong(1), rs.getLong(2) } : null;
		} catch (Exception e) {
			return null;
		}
	}

	private static byte[] png(Color color) throws Exception {
		BufferedImage img = new BufferedImage(260, 100, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.setColor(color);
		g.fillRect(0, 0, 260, 100);
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, "png", out);
		return out.toByteArray();
	}

	/** multipart/form-data parts by name (bytes kept as sent). */
	private static Map<String, byte[]> multipart(Req r) {
		Map<String, byte[]> parts = new HashMap<String, byte[]>();
		Matcher b = Pattern.compile("boundary=\"?([^\";]+)").matcher(r.contentType == null ? "" : r.contentType);
		if (!b.find()) return parts;
		String body = new String(r.body, StandardCharsets.ISO_8859_1);
		for (String part : body.split(Pattern.quote("--" + b.group(1)))) {
			int sep = part.indexOf("\r\n\r\n");
			Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(sep < 0 ? "" : part.substring(0, sep));
			if (!name.find()) continue;
			String content = part.substring(sep + 4);
			if (content.endsWith("\r\n")) content = content.substring(0, content.length() - 2);
			parts.put(name.group(1), content.getBytes(StandardCharsets.ISO_8859_1));
		}
		return parts;
	}

	private void serve(HttpExchange ex) {
		try {
			Req r = new Req();
			String query = ex.getRequestURI().getRawQuery();
			if (query != null) {
				for (String kv : query.split("&")) {
					int eq = kv.indexOf('=');
					if (kv.isEmpty()) continue;
					r.p.put(URLDecoder.decode(eq < 0 ? kv : kv.substring(0, eq), "UTF-8"),
							eq < 0 ? "" : URLDecoder.decode(kv.substring(eq + 1), "UTF-8"));
				}
			}
			r.contentType = ex.getRequestHeaders().getFirst("Content-Type");
			InputStream in = ex.getRequestBody();
			ByteArrayOutputStream buf = new ByteArrayOutputStream();
			byte[] chunk = new byte[8192];
			for (int n; (n = in.read(chunk)) > 0;) buf.write(chunk, 0, n);
			r.body = buf.toByteArray();

			String path = ex.getRequestURI().getPath();
			String name = path.replaceFirst("^/(myojiSengoku2Web|mapp)/", "");
			Object reply = "fail";
			if (!name.equals(path)) {
				for (Map.Entry<String, Handler> e : routes.entrySet()) {
					if (name.equals(e.getKey()) || (name.startsWith(e.getKey()) && !e.getKey().endsWith(".htm"))
							|| (e.getKey().equals("purchaseGooglePlay.htm") && name.startsWith(e.getKey()))) {
						r.rest = name.substring(e.getKey().length());
						try {
							synchronized (this) {
								reply = e.getValue().handle(r);
							}
						} catch (Exception bad) { // unparsable parameters
							reply = "fail";
						}
						break;
					}
				}
			}
			byte[] out;
			String type = "text/plain; charset=UTF-8";
			int status = 200;
			if (reply == null) {
				out = "fail".getBytes(StandardCharsets.UTF_8);
				status = 404;
			} else if (reply instanceof byte[]) {
				out = (byte[]) reply;
				type = name.endsWith(".png") ? "image/png" : "image/jpeg";
			} else if (reply instanceof String) {
				out = ((String) reply).getBytes(StandardCharsets.UTF_8);
			} else {
				out = gson.toJson(reply).getBytes(StandardCharsets.UTF_8);
				type = "application/json; charset=UTF-8";
			}
			ex.getResponseHeaders().set("Content-Type", type);
			ex.sendResponseHeaders(status, out.length);
			OutputStream os = ex.getResponseBody();
			os.write(out);
			os.close();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			ex.close();
		}
	}
}
