// Replacement of the outside services that the app reads (Kelkoo's product search API, the
// TrovaPrezzi, Ciao and Dooyoo pages, TinyURL's api-create.php): a small HTTP server on localhost
// over catalog.tsv beside this file. Each answer is computed from the request (words, price range,
// category, page, order) and carries the markup that the app's providers parse. Alone:
//   java stubs/shopserver/ShopServer.java [port] [catalog]
package shopserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

public class ShopServer {

	public static final int PORT = 18765;
	/** Kelkoo partner id and signing key, the kelkooUser and kelkooTrack strings of the app. */
	public static final String PARTNER = "96912345";
	public static final String KEY = "Kp7sR2xQ";

	static class Offer {
		int id;
		String title, category, shop, services;
		double price;
	}

	final List<Offer> catalog = new ArrayList<>();
	final List<String> categories = new ArrayList<>();
	final Map<String, String> shortLinks = new LinkedHashMap<>();
	final String host;

	ShopServer(int port, String catalogFile) throws IOException {
		host = "http://localhost:" + port;
		for (String line : Files.readAllLines(Paths.get(catalogFile), StandardCharsets.UTF_8)) {
			if (line.startsWith("#") || line.isBlank())
				continue;
			String[] f = line.split("\t");
			Offer o = new Offer();
			o.id = catalog.size() + 1;
			o.title = f[0];
			o.category = f[1];
			o.price = Double.parseDouble(f[2]);
			o.shop = f[3];
			o.services = f[4];
			catalog.add(o);
			if (!categories.contains(o.category))
				categories.add(o.category);
		}
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : PORT;
		start(port, args.length > 1 ? args[1] : "stubs/shopserver/catalog.tsv");
		System.out.println("ShopServer on http://localhost:" + port + "/");
	}

	/** Starts the server unless the port already serves one; false when it was already up. */
	public static boolean start(int port, String catalogFile) throws IOException {
		ShopServer shop = new ShopServer(port, catalogFile);
		HttpServer server;
		try {
			server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		} catch (BindException e) {
			return false;
		}
		server.createContext("/", shop::handle);
		server.setExecutor(Executors.newFixedThreadPool(4, r -> {
			Thread t = new Thread(r, "shopserver");
			t.setDaemon(true);
			return t;
		}));
		server.start();
		return true;
	}

	void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		Map<String, String> q = query(ex.getRequestURI().getRawQuery());
		try {
			if (path.startsWith("/kelkoo/V3/productSearch"))
				kelkoo(ex, q);
			else if (path.startsWith("/trova/"))
				trova(ex, path.substring(7), q);
			else if (path.startsWith("/ciao/"))
				ciao(ex, path.substring(6));
			else if (path.startsWith("/dooyoo/"))
				dooyoo(ex, path.substring(8));
			else if (path.equals("/api-create.php"))
				send(ex, 200, "text/plain", shorten(q.get("url")));
			else if (path.startsWith("/tiny/") && shortLinks.containsKey(path.substring(6))) {
				ex.getResponseHeaders().set("Location", shortLinks.get(path.substring(6)));
				send(ex, 301, "text/plain", "");
			} else if (path.startsWith("/img/"))
				image(ex, path.substring(5));
			else if (path.startsWith("/shop/"))
				offerPage(ex, offer(path.substring(6)));
			else
				send(ex, 404, "text/plain", "not found");
		} catch (RuntimeException e) {
			send(ex, 400, "text/plain", "bad request: " + e);
		}
	}

	// ---------- Kelkoo: signed XML search ----------

	void kelkoo(HttpExchange ex, Map<String, String> q) throws IOException {
		String raw = ex.getRequestURI().getRawPath() + "?" + ex.getRequestURI().getRawQuery();
		int hashAt = raw.lastIndexOf("&hash=");
		if (hashAt < 0 || !PARTNER.equals(q.get("aid"))
				|| !sign(raw.substring(raw.indexOf("/V3/"), hashAt) + KEY).equals(raw.substring(hashAt + 6))) {
			send(ex, 403, "text/xml", "<?xml version=\"1.0\"?><Error>invalid signature</Error>");
			return;
		}
		List<Offer> found = search(q.get("query"), 'k', q.get("price_min"), q.get("price_max"));
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><ProductSearch>");
		if ("1".equals(q.get("show_subcategories"))) {
			xml.append("<Categories>");
			for (Map.Entry<String, Integer> c : countByCategory(found).entrySet())
				xml.append("<SubCategory><Title>").append(esc(c.getKey())).append("</Title><NumberOfProducts>")
						.append(c.getValue()).append("</NumberOfProducts><Value>").append(categoryId(c.getKey()))
						.append("</Value></SubCategory>");
			xml.append("</Categories>");
		}
		if ("1".equals(q.get("show_products"))) {
			String cat = q.get("category");
			if (cat != null)
				found.removeIf(o -> !String.valueOf(categoryId(o.category)).equals(cat));
			String sort = q.getOrDefault("sort", "default_ranking");
			if (sort.equals("price_ascending"))
				found.sort(Comparator.comparingDouble((Offer o) -> o.price));
			if (sort.equals("price_descending"))
				found.sort(Comparator.comparingDouble((Offer o) -> -o.price));
			if (sort.equals("title_ascending"))
				found.sort(Comparator.comparing((Offer o) -> o.title));
			int start = Integer.parseInt(q.getOrDefault("start", "1"));
			int results = Integer.parseInt(q.getOrDefault("results", "20"));
			xml.append("<Products totalResultsAvailable=\"").append(found.size()).append("\">");
			for (Offer o : page(found, start - 1, results))
				xml.append("<Product><Title>").append(esc(o.title)).append("</Title><Price><Currency>EUR</Currency><Amount>")
						.append(String.format(Locale.ROOT, "%.2f", o.price)).append("</Amount></Price><Image><Url>")
						.append(host).append("/img/p").append(o.id).append(".png</Url></Image><Offer><Url>")
						.append(host).append("/shop/").append(o.id).append("?aid=").append(PARTNER).append("&amp;offer=")
						.append(o.id).append("</Url></Offer><Logo><Url>")
						.append(shopLogo(o)).append("</Url></Logo></Product>");
			xml.append("</Products>");
		}
		send(ex, 200, "text/xml", xml.append("</ProductSearch>").toString());
	}

	/** The hash that DataProviderKelkoo.ySignUrl appends: MD5 in Base64, made fit for a URL. */
	static String sign(String s) {
		try {
			byte[] md5 = MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8));
			return Base64.getEncoder().encodeToString(md5).replace('+', '.').replace('/', '_').replace('=', '-');
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	// ---------- TrovaPrezzi: HTML pages ----------

	void trova(HttpExchange ex, String page, Map<String, String> q) throws IOException {
		String term = q.get("libera");
		String cat = null;
		if (page.startsWith("prezzo_") && page.endsWith(".aspx")) {
			// prezzo_<category>_<term with _ for spaces>.aspx, the form the app builds from a
			// breadcrumb
			String rest = page.substring(7, page.length() - 5);
			for (String c : categories)
				if (rest.startsWith(slug(c) + "_")) {
					cat = c;
					term = rest.substring(slug(c).length() + 1).replace('_', ' ');
				}
		} else if (page.equals("categoria.aspx") && q.containsKey("id")) {
			cat = categories.get(Integer.parseInt(q.get("id")) - 101);
		} else if (page.equals("categoria.aspx")) {
			trovaCategories(ex, term, q);
			return;
		} else if (page.equals("categorie.aspx")) {
			StringBuilder html = new StringBuilder("<html><body>");
			for (String c : categories)
				html.append("<div class=\"HPCat\"><a href=\"categoria.aspx?id=").append(categoryId(c)).append("\">")
						.append(esc(c)).append("</a></div>");
			send(ex, 200, "text/html", html.append("</body></html>").toString());
			return;
		} else if (page.equals("go.aspx")) {
			offerPage(ex, offer(q.get("id")));
			return;
		}
		if (cat == null || term == null) {
			send(ex, 404, "text/html", "<html><body>Pagina non trovata</body></html>");
			return;
		}
		final String category = cat;
		List<Offer> found = search(term, 't', q.get("prezzoMin"), q.get("prezzoMax"));
		found.removeIf(o -> !o.category.equals(category));
		if ("Prezzo".equals(q.get("sort")))
			found.sort(Comparator.comparingDouble((Offer o) -> "1".equals(q.get("sortdir")) ? -o.price : o.price));
		int pageNo = Integer.parseInt(q.getOrDefault("page", "1"));
		StringBuilder html = new StringBuilder("<html><body><span id=\"NumberOfResults\">").append(found.size())
				.append("</span><div class=\"testoPiccolo\"><a href=\"categoria.aspx?id=").append(categoryId(cat))
				.append("&amp;libera=").append(term.replace(' ', '+'))
				.append("&amp;vista=lista\">Tutte le offerte</a></div><table id=\"productlist-table\">")
				.append("<tr><th>Foto</th><th>Prodotto</th><th>Negozio</th><th>Prezzo</th></tr>");
		for (Offer o : page(found, (pageNo - 1) * 20, 20))
			html.append("<tr><td><a class=\"prodListProdotto\" href=\"go.aspx?id=").append(o.id).append("\"><img src=\"")
					.append(host).append("/img/p").append(o.id).append(".png\"></a></td><td><b>").append(esc(o.title))
					.append("</b><span class=\"prodListDescrizione\">").append(esc(o.category)).append(", da ")
					.append(esc(o.shop)).append("</span></td><td><img src=\"").append(shopLogo(o))
					.append("\"></td><td>").append(euro(o.price)).append(" spedizione inclusa</td></tr>");
		send(ex, 200, "text/html", html.append("</table></body></html>").toString());
	}

	void trovaCategories(HttpExchange ex, String term, Map<String, String> q) throws IOException {
		Map<String, Integer> counts = countByCategory(search(term, 't', q.get("prezzoMin"), q.get("prezzoMax")));
		StringBuilder html = new StringBuilder("<html><body>");
		if (counts.size() == 1) {
			String c = counts.keySet().iterator().next();
			html.append("<div id=\"breadCrumbs\"><a href=\"index.aspx\">Home</a> &gt; <a href=\"prezzi_").append(slug(c))
					.append(".aspx\">").append(esc(c)).append("</a></div>");
		} else if (counts.size() > 1) {
			html.append("<div class=\"catsMI\">");
			for (Map.Entry<String, Integer> c : counts.entrySet())
				html.append("<div><a href=\"categoria.aspx?id=").append(categoryId(c.getKey())).append("&amp;libera=")
						.append(term.replace(' ', '+')).append("\">").append(esc(c.getKey())).append("</a> ")
						.append(c.getValue()).append(" prezzi</div>");
			html.append("</div>");
		} else
			html.append("<p>Nessun risultato per ").append(esc(term)).append("</p>");
		send(ex, 200, "text/html", html.append("</body></html>").toString());
	}

	// ---------- Ciao: products by term, then their offers ----------

	void ciao(HttpExchange ex, String path) throws IOException {
		if (path.startsWith("sr/q-")) {
			String[] parts = path.substring(5).split(",p-");
			int pageNo = parts.length > 1 ? Integer.parseInt(parts[1]) : 1;
			List<Offer> products = distinctTitles(search(parts[0], 'c', null, null));
			StringBuilder html = new StringBuilder("<html><body>");
			if (products.isEmpty()) {
				send(ex, 200, "text/html", html.append("<p>Nessun prodotto trovato</p></body></html>").toString());
				return;
			}
			html.append("<div id=\"paginationInfo\">Prodotti ").append((pageNo - 1) * 10 + 1).append(" - ")
					.append(Math.min(pageNo * 10, products.size())).append(" di ").append(products.size()).append("</div><ul>");
			for (Offer p : page(products, (pageNo - 1) * 10, 10)) {
				double[] range = priceRange(p.title, 'c');
				html.append("<li><a href=\"").append(slug(p.title)).append("\"><img src=\"").append(host).append("/img/p")
						.append(p.id).append(".png\"><span class=\"productName\">").append(esc(p.title))
						.append("</span></a><span class=\"priceRange\">da ").append(euro(range[0])).append(" a ")
						.append(euro(range[1])).append("</span></li>");
			}
			send(ex, 200, "text/html", html.append("</ul></body></html>").toString());
			return;
		}
		// <compara>/<product link>/s-<first index>
		String[] parts = path.split("/");
		if (parts.length != 3 || !parts[2].startsWith("s-")) {
			send(ex, 404, "text/html", "<html><body>Pagina non trovata</body></html>");
			return;
		}
		List<Offer> offers = new ArrayList<>();
		for (Offer o : catalog)
			if (o.services.indexOf('c') >= 0 && slug(o.title).equals(parts[1]))
				offers.add(o);
		offers.sort(Comparator.comparingDouble((Offer o) -> o.price));
		int first = Integer.parseInt(parts[2].substring(2));
		StringBuilder html = new StringBuilder("<html><body><div id=\"paginationInfo\">Offerte ").append(first)
				.append(" - ").append(Math.min(first + 9, offers.size())).append(" di ").append(offers.size())
				.append("</div><ul class=\"CWCiaoMobileBigElementListOfferView\">");
		for (Offer o : page(offers, first - 1, 10))
			html.append("<li><a href=\"").append(host).append("/shop/").append(o.id).append("\"><img src=\"").append(host)
					.append("/img/p").append(o.id).append(".png\"><span class=\"productOfferName\">").append(esc(o.title))
					.append("</span></a><strong>").append(euro(o.price)).append("</strong><img class=\"shopLogo\" src=\"")
					.append(shopLogo(o)).append("\"></li>");
		send(ex, 200, "text/html", html.append("</ul></body></html>").toString());
	}

	// ---------- Dooyoo: products by term, then a product page with its offers ----------

	void dooyoo(HttpExchange ex, String path) throws IOException {
		String[] parts = path.split("/");
		if (parts.length == 2 && parts[0].equals("prodotto")) {
			List<Offer> offers = new ArrayList<>();
			for (Offer o : catalog)
				if (o.services.indexOf('d') >= 0 && slug(o.title).equals(parts[1]))
					offers.add(o);
			if (offers.isEmpty()) {
				send(ex, 404, "text/html", "<html><body>Prodotto non trovato</body></html>");
				return;
			}
			Offer p = offers.get(0);
			StringBuilder html = new StringBuilder("<html><body><div id=\"prdHead\"><h1 class=\"i7_headline\">")
					.append(esc(p.title)).append("</h1><p>").append(esc(p.category)).append("</p><p>")
					.append(esc(p.title)).append(" nella categoria ").append(esc(p.category))
					.append("...</p></div><div id=\"prodPic\"><img src=\"").append(host).append("/img/p").append(p.id)
					.append(".png\"></div><div id=\"item_shortdesc_box\"> ").append(offers.size())
					.append(" offerte </div><table class=\"i7pricecomp2\">");
			for (Offer o : offers)
				html.append("<tr><td></td><td><a class=\"price_desc\" href=\"").append(host).append("/shop/").append(o.id)
						.append("\"><b>").append(esc(o.title)).append("</b></a></td><td><b>").append(euro(o.price))
						.append("</b></td><td>").append(esc(o.shop)).append("</td><td><img src=\"").append(shopLogo(o))
						.append("\"></td></tr>");
			send(ex, 200, "text/html", html.append("</table></body></html>").toString());
			return;
		}
		// <term with + for spaces>/<page * 10>/
		int pageNo = parts.length > 1 ? Math.max(1, Integer.parseInt(parts[1]) / 10) : 1;
		List<Offer> products = distinctTitles(search(parts[0].replace('+', ' '), 'd', null, null));
		int pages = Math.max(1, (products.size() + 9) / 10);
		StringBuilder html = new StringBuilder("<html><body>\n<div class=\"HeadBlockPT\"><h2>Pagina ").append(pageNo)
				.append(" di ").append(pages).append("</h2></div>\n<table class=\"searchResults\">\n");
		for (Offer p : page(products, (pageNo - 1) * 10, 10))
			html.append("<tr><td><img src=\"").append(host).append("/img/p").append(p.id)
					.append(".png\"></td><td><a class=\"phLink\" href=\"").append(host).append("/dooyoo/prodotto/")
					.append(slug(p.title)).append("/\">").append(esc(p.title)).append("</a> da ")
					.append(euro(priceRange(p.title, 'd')[0])).append("</td></tr>\n");
		html.append("</table>\n<a name=\"shopList\" class=\"pclink_off\"></a>\n<div>Negozi</div>\n</body></html>\n");
		send(ex, 200, "text/html", html.toString());
	}

	// ---------- TinyURL, images, offer pages ----------

	synchronized String shorten(String url) {
		for (Map.Entry<String, String> e : shortLinks.entrySet())
			if (e.getValue().equals(url))
				return host + "/tiny/" + e.getKey();
		String code = Integer.toString(1000 + shortLinks.size(), 36);
		// Short links live only in this map, so they last only as long as the server process,
		// unlike TinyURL, whose links keep working after the request that made them.
		shortLinks.put(code, url);
		return host + "/tiny/" + code;
	}

	void image(HttpExchange ex, String name) throws IOException {
		BufferedImage img = new BufferedImage(40, 40, BufferedImage.TYPE_INT_RGB);
		int rgb = Color.HSBtoRGB((name.hashCode() & 0xff) / 255f, 0.6f, 0.8f);
		for (int x = 0; x < 40; x++)
			for (int y = 0; y < 40; y++)
				img.setRGB(x, y, rgb);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(img, "png", png);
		send(ex, 200, "image/png", png.toByteArray());
	}

	void offerPage(HttpExchange ex, Offer o) throws IOException {
		if (o == null)
			send(ex, 404, "text/html", "<html><body>Offerta non trovata</body></html>");
		else
			send(ex, 200, "text/html", "<html><head><title>" + esc(o.title) + "</title></head><body><h1>" + esc(o.title)
					+ "</h1><p>" + euro(o.price) + " da " + esc(o.shop) + "</p></body></html>");
	}

	Offer offer(String id) {
		try {
			return catalog.get(Integer.parseInt(id) - 1);
		} catch (RuntimeException e) {
			return null;
		}
	}

	// ---------- catalog queries ----------

	/** Offers of one service whose title has every word of the term, within the price range. */
	List<Offer> search(String term, char service, String min, String max) {
		List<Offer> found = new ArrayList<>();
		if (term == null)
			return found;
		String[] words = term.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]+", " ").trim().split(" ");
		for (Offer o : catalog) {
			if (o.services.indexOf(service) < 0 || (min != null && !min.isEmpty() && o.price < Double.parseDouble(min))
					|| (max != null && !max.isEmpty() && o.price > Double.parseDouble(max)))
				continue;
			String[] tokens = o.title.toLowerCase(Locale.ROOT).split("[^a-z0-9]+");
			boolean all = true;
			for (String w : words) {
				boolean hit = false;
				for (String t : tokens)
					hit |= !w.isEmpty() && t.startsWith(w);
				all &= hit;
			}
			if (all)
				found.add(o);
		}
		return found;
	}

	Map<String, Integer> countByCategory(List<Offer> offers) {
		Map<String, Integer> counts = new LinkedHashMap<>();
		for (Offer o : offers)
			counts.merge(o.category, 1, Integer::sum);
		return counts;
	}

	static List<Offer> distinctTitles(List<Offer> offers) {
		Map<String, Offer> byTitle = new LinkedHashMap<>();
		for (Offer o : offers)
			byTitle.putIfAbsent(o.title, o);
		return new ArrayList<>(byTitle.values());
	}

	double[] priceRange(String title, char service) {
		double[] range = { Double.MAX_VALUE, 0 };
		for (Offer o : catalog)
			if (o.title.equals(title) && o.services.indexOf(service) >= 0) {
				range[0] = Math.min(range[0], o.price);
				range[1] = Math.max(range[1], o.price);
			}
		return range;
	}

	int categoryId(String category) {
		return 101 + categories.indexOf(category);
	}

	String shopLogo(Offer o) {
		return host + "/img/shop-" + slug(o.shop) + ".png";
	}

	static <T> List<T> page(List<T> list, int from, int size) {
		return list.subList(Math.min(Math.max(from, 0), list.size()), Math.min(Math.max(from, 0) + size, list.size()));
	}

	static String slug(String s) {
		return s.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]+", "-").replaceAll("^-|-$", "");
	}

	static String euro(double price) {
		return String.format(Locale.ITALY, "%.2f €", price);
	}

	static String esc(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	static Map<String, String> query(String raw) {
		Map<String, String> q = new HashMap<>();
		if (raw != null)
			for (String pair : raw.split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0)
					q.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		return q;
	}

	static void send(HttpExchange ex, int status, String type, String body) throws IOException {
		send(ex, status, type + "; charset=utf-8", body.getBytes(StandardCharsets.UTF_8));
	}

	static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}
}
