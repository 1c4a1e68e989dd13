/*
 * Searches a product feed over HTTP and turns the XML replies into lists of categories and
 * products. Each public search builds a query path, has ySignUrl add the partner id, a millisecond
 * timestamp and an MD5 hash, fetches the signed URL, and parses the body with newDocumentBuilder.
 * getResultsByCategory asks only for subcategories. getResultsInCategory asks getProd for one
 * 20-item page of products and reports the total hit count through numberofItem[0]. Network and
 * parse errors are printed rather than thrown, so callers see a "nocat" list or a null result
 * instead.
 */
package org.callarix.data.providers;

import android.net.Uri;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.DigestException;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.callarix.data.Category;
import org.callarix.data.Product;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class DataProviderKelkoo {

	// Kelkoo
		public  List<Category> getResultsByCategory(String baseUrl,
				String prod,String pmin,String pmax,String kelkooUs,String kelkooTr) {
			
			// Only an exact "asus" or "asus " (any case) is rewritten, so "Asus" becomes "asus a"
			// while "asus x" is left alone.
			if (prod.toLowerCase().equals("asus")||prod.toLowerCase().equals("asus "))
				prod="asus a";

			List<Category> result = new ArrayList<Category>();
			String urll = "/V3/productSearch?";
			// The query is percent-encoded as UTF-8, spaces as %20.
			urll += "query=" + Uri.encode(prod);
			urll += "&sort=default_ranking";
			urll += "&logicalType=and";
			// Always the first 20 hits; with show_products=0 and show_subcategories=1 below, the
			// reply carries only the SubCategory nodes this method reads.
			urll += "&start=" + 1 + "&results=" + 20;
			if (!pmin.equals(""))
				urll+="&price_min="+pmin;
			if (!pmax.equals(""))
				urll+="&price_max="+pmax;
			urll += "&show_products=0&show_subcategories=1&show_refinements=0";

			String url1 = null;
			try {
				// If signing throws, url1 stays null and the error is only printed.
				url1 = ySignUrl(baseUrl, urll,kelkooUs,kelkooTr);
			} catch (Exception e) {
				e.printStackTrace();
			}
			System.out.println(url1);
			URL url = null;

			try {
				url = new URL(url1);
			} catch (MalformedURLException e) {
				e.printStackTrace();
			}
			HttpURLConnection connection = null;
			try {
				connection = (HttpURLConnection) url.openConnection();

				if (connection != null) {
					connection.connect();
				}

			} catch (IOException e) {
				e.printStackTrace();
			}

			InputStream is;
			// Reads the whole body into sb in 2048-char chunks until read returns -1 at end of
			// stream.
			StringBuffer sb = new StringBuffer();
			try {
				is = connection.getInputStream();

				Reader reader = new InputStreamReader(is, "UTF-8");
				char[] buf = new char[2048];
				int read;
				while ((read = reader.read(buf)) > 0)

				{
					sb.append(buf, 0, read);
				}
			}

			catch (IOException e) {
				e.printStackTrace();
			} finally {

				// Runs in finally so the connection is released even when reading fails.
				if (connection != null) {

					connection.disconnect();
				}
			}
			Document doc;
			DocumentBuilder db;
			try {
				db = newDocumentBuilder();
				// The collected text is turned back into UTF-8 bytes so the parser sees the same
				// characters the reader decoded.
				doc = db.parse(new InputSource(new ByteArrayInputStream(sb
						.toString().getBytes("utf-8"))));

				NodeList nodeLst = doc.getElementsByTagName("SubCategory");

				for (int s = 0; s < nodeLst.getLength(); s++) {

					Node fstNode = nodeLst.item(s);

					// Each field is the text of the first matching descendant; a SubCategory
					// missing Title, NumberOfProducts or Value throws, which ends the loop but
					// keeps the categories already added.
					if (fstNode.getNodeType() == Node.ELEMENT_NODE) {

						Element fstElmnt = (Element) fstNode;
						NodeList name = fstElmnt.getElementsByTagName("Title");
						Element fstNmElmt = (Element) name.item(0);
						Node firstChild = fstNmElmt.getFirstChild();
						String catname = firstChild.getNodeValue();

						String match = fstElmnt.getElementsByTagName(
								"NumberOfProducts").item(0)
								.getFirstChild().getNodeValue();

						String ref = fstElmnt.getElementsByTagName("Value").item(0).getFirstChild().getNodeValue();
						
						result.add(new Category(catname, ref, match));

					}
				}
			} catch (Exception e1) {
				e1.printStackTrace();
			}

			// A single "nocat" entry stands for no categories; getProd treats "nocat" like an
			// empty category and sends no category filter.
			if (result.size() == 0)
				result.add(new Category("nocat","nocat","nocat"));
			

			return result;
		}

		/**
		 * Returns the raw reply body unparsed, so getResultsInCategory can parse it and call again
		 * for a retry; dir is not used here.
		 */
		public  StringBuffer getProd(String baseUrl,
				String search, String category, int page, String sortBase,
				String dir, int[] numberofItem,String pmin,String pmax,String kelkooUs,String kelkooTr) {
			String urlk = "/V3/productSearch?";
			
			urlk+="query=" + Uri.encode(search);

			if (!category.equals("") && !category.equals("nocat"))
				urlk += "&category=" + Uri.encode(category);
			// The caller's sortBase is mapped to the feed's sort names; other values go as they are.
			if (sortBase.equals("ordpr"))
				sortBase = "price_ascending";
			if (sortBase == "relevance")
				sortBase = "relevance";
			if (sortBase.equals("ordrt"))
				sortBase = "title_ascending";
			if (sortBase.equals("ordprup"))
				sortBase = "price_ascending";
			if (sortBase.equals("ordprdown"))
				sortBase = "price_descending";
			// This is a reference comparison, so the sort parameter is dropped only when sortBase
			// is the same interned "relevance" literal; "ordpr" and "ordprup" both end up as
			// price_ascending.
			if (sortBase != "relevance") {
				urlk += "&sort=" + sortBase;
			}
			urlk += "&logicalType=and";
			// Pages are 1-based and 20 long: page 3 gives start=41.
			urlk += "&start=" + ((page - 1) * 20 + 1) + "&results=" + 20;
			if (!pmin.equals(""))
				urlk+="&price_min="+pmin;
			if (!pmax.equals(""))
				urlk+="&price_max="+pmax;
			urlk += "&show_products=1&show_subcategories=0&show_refinements=0";
			String url1 = null;
			try {
				url1 = ySignUrl(baseUrl, urlk,kelkooUs,kelkooTr);
			} catch (Exception e) {
				e.printStackTrace();
			}
			System.out.println(url1);

			URL url = null;
			try {
				url = new URL(url1);
			} catch (MalformedURLException e2) {
				e2.printStackTrace();
			}
			HttpURLConnection connection = null;
			try {
				connection = (HttpURLConnection) url.openConnection();

				connection.connect();
			} catch (IOException e1) {
				e1.printStackTrace();
			}

			InputStream is;
			StringBuffer sb = new StringBuffer();
			try {
				is = connection.getInputStream();

				Reader reader = new InputStreamReader(is, "UTF-8");
				char[] buf = new char[2048];
				int read;
				while ((read = reader.read(buf)) > 0)

				{
					sb.append(buf, 0, read);
				}
			}

			catch (IOException e) {
				e.printStackTrace();
			} finally {
				// Unlike getResultsByCategory, connection is not null-checked here.
				connection.disconnect();
			}

			return sb;
		}

		public  List<Product> getResultsInCategory(String baseUrl,
				String search, String category, int page, String sortBase,
				String dir, int[] numberofItem,String pmin,String pmax,String kelkooUs,String kelkooTr) {
			List<Product> result = new ArrayList<Product>();
			StringBuffer sb = this
					.getProd(baseUrl, search, category, page, sortBase, dir, numberofItem,pmin,pmax,kelkooUs,kelkooTr);

			Document doc;
			DocumentBuilder db;
			try {
				db = newDocumentBuilder();
				doc = db.parse(new InputSource(new ByteArrayInputStream(sb
						.toString().getBytes("utf-8"))));

				// The total from the totalResultsAvailable attribute of the first Products element
				// goes back to the caller through numberofItem[0].
				Node tot = doc.getElementsByTagName("Products").item(0);
				String totalResultsAvailable = tot.getAttributes()
						.getNamedItem("totalResultsAvailable").getNodeValue();
				numberofItem[0] = Integer.parseInt(totalResultsAvailable);
				NodeList nodeLst = doc.getElementsByTagName("Product");
				if (nodeLst.getLength() == 0)
				{
					// retry with " a" appended to the search
					sb = this.getProd(baseUrl, search+" a", category, page, sortBase, dir, numberofItem,pmin,pmax,kelkooUs,kelkooTr);
					// The retry replaces doc, the total and nodeLst entirely, so the results come
					// from the second reply only.
					db = newDocumentBuilder();
					doc = db.parse(new InputSource(new ByteArrayInputStream(sb
							.toString().getBytes("utf-8"))));
					tot = doc.getElementsByTagName("Products").item(0);
					totalResultsAvailable = tot.getAttributes()
							.getNamedItem("totalResultsAvailable").getNodeValue();
					numberofItem[0] = Integer.parseInt(totalResultsAvailable);
					nodeLst = doc.getElementsByTagName("Product");
				}

				for (int s = 0; s < nodeLst.getLength(); s++) {

					Node fstNode = nodeLst.item(s);

					if (fstNode.getNodeType() == Node.ELEMENT_NODE) {

						Element fstElmnt = (Element) fstNode;
						NodeList nameList = fstElmnt
								.getElementsByTagName("Title");
						Element nameElement = (Element) nameList.item(0);
						nameList = nameElement.getChildNodes();
						String name = nameList.item(0).getNodeValue();

						String des = name;

						// Price is the text inside the second child node of the first Price
						// element, with " €" appended.
						String prezzo = fstElmnt.getElementsByTagName("Price")
								.item(0).getChildNodes().item(1)
								.getChildNodes().item(0).getNodeValue()
								+ " €";
						String image = "";
						String link = "";
						String neg = "";
						NodeList nodeurl = fstElmnt.getElementsByTagName("Url");

						// A failure while reading the Url nodes only stops this loop; the product
						// is still added with the image, link and logo values found so far.
						try {
							for (int i = 0; i < nodeurl.getLength(); i++) {
								if (nodeurl.item(i).getParentNode()
										.getNodeName().equals("Image")) {
									image = nodeurl.item(i).getFirstChild()
											.getNodeValue();
								}
								if (nodeurl.item(i).getParentNode()
										.getNodeName().equals("Offer")) {

									// The Offer link is built from the values of all its child
									// nodes, since the text can be split across several nodes.
									for (int n = 0; n < nodeurl.item(i)
											.getChildNodes().getLength(); n++)
										link += nodeurl.item(i).getChildNodes()
												.item(n).getNodeValue();

								}
								if (nodeurl.item(i).getParentNode()
										.getNodeName().equals("Logo")) {
									neg = nodeurl.item(i).getFirstChild()
											.getNodeValue();
								}

							}
						} catch (Exception e) {
							System.out.println("IMG Error");
						}

						result.add(new Product(image, name, "", des, prezzo,
								link, neg, "k"));

					}
				}
			} catch (Exception e1) {
				e1.printStackTrace();
			}

			// An empty product list is returned as null, not as an empty list.
			if (result.size() <= 0)
				return null;

			return result;
		}

		// builder that does not resolve external entities
		private static DocumentBuilder newDocumentBuilder() throws ParserConfigurationException {
			// A parser that rejects these features is used anyway, with only entity expansion
			// turned off.
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			try {
				dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
				dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			} catch (ParserConfigurationException e) {
				// parser does not support these features
			}
			dbf.setExpandEntityReferences(false);
			return dbf.newDocumentBuilder();
		}

		/**
		 * Appends aid and timestamp to urlPath, hashes that string followed by key with MD5,
		 * encodes the digest with binl2b64, and returns urlDomain + path + "&hash=" + token; any
		 * digest failure is thrown as DigestException.
		 */
		public static String ySignUrl(String urlDomain, String urlPath,String partner,String key) throws Exception {

			final String URL_sig = "hash";
			final String URL_ts = "timestamp";
			final String URL_partner = "aid";
			Calendar cal = Calendar.getInstance();
			// The timestamp is in milliseconds, so two calls give different hashes.
			long time = cal.getTimeInMillis();

			String URLtmp = urlPath

			+ "&"

			+ URL_partner + "=" + partner

			+ "&"

			+ URL_ts

			+ "=" + time;
			String token;
			String md5Digest;
			MessageDigest md5;
			try {

				md5 = MessageDigest.getInstance("MD5");

				// The hash covers the path, query, aid and timestamp plus the key, but the key
				// itself is never put in the URL and the domain is not hashed.
				String s = URLtmp + key;

				// getBytes() uses the platform default charset.
				byte[] digest = md5.digest(s.getBytes());

				md5Digest = binl2b64(digest);

				// The 16-byte MD5 digest encodes to 22 characters, and "==" pads it to 24, the
				// usual padded Base64 length.
				md5Digest += "==";

				// Maps '+' to '.', '/' to '_' and '=' to '-', so the padding becomes "--".
				md5Digest = md5Digest.replace('+', '.').replace('/', '_').replace('=', '-');

				token = md5Digest;

			} catch (Exception e) {

				throw new java.security.DigestException(
						"couldn't make digest of partial content");

			}

			URLtmp = urlDomain

			+ URLtmp

			+ "&"

			+ URL_sig

			+ "="

			+ token;
			return URLtmp;
		}

		/**
		 * Base64-encodes bytes three at a time with the standard alphabet in tab and emits no
		 * padding; each step is also printed.
		 */
		public static String binl2b64(byte[] aBinarray) {
			String str = "";
			int i = 0;
			String tab = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";
			while (i < aBinarray.length) {
				System.out.println(i);
				// Each group packs up to three bytes into the low 24 bits; bytes past the end stay
				// zero.
				int triplet = (aBinarray[i] & 0xFF) << 16;

				if (i + 1 < aBinarray.length) {
					triplet |= (aBinarray[i + 1] & 0xFF) << 8;
				}

				if (i + 2 < aBinarray.length) {
					triplet |= aBinarray[i + 2] & 0xFF;
				}

				int j = 0;
				while (j < 4) {
					// Emits only the characters whose bits start within the data: for the 16th
					// byte of an MD5 digest (i=15), j=0 gives 120 and j=1 gives 126, both within
					// 128, but j=2 gives 132, so only 2 characters are emitted.
					if (((i * 8) + (j * 6)) <= (aBinarray.length * 8)) {
						str += tab.charAt((triplet >> 6 * (3 - j)) & 0x3F);
					}

					j++;
				}

				i += 3;
			}

			System.out.println(str);
			return str;
		}
}
