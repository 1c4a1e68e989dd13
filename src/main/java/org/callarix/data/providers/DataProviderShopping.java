/*
 * Queries a JSON-free Atom shopping search for one page of products and maps each entry to a
 * Product tagged "g". getResultsInCategory builds the request URL from country, query, page, sort
 * key and optional price bounds. It then reads the body in full and parses it with
 * newDocumentBuilder, which turns off external entities. It writes the total hit count to
 * numberofItem[0] and returns null instead of an empty list.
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
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.callarix.data.Product;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class DataProviderShopping {

	// Google Shop
		public List<Product> getResultsInCategory(String country,
				String query, String page, String sortBase, String dir,
				int[] numberofItem, String minP, String maxP) {
			List<Product> result = new ArrayList<Product>();
			String url = "https://www.googleapis.com/shopping/search/v1/public/products?key=YOUR_API_KEY&maxResults=20&alt=atom";
			url+="&country="+country;
			url += "&q=" + Uri.encode(query);
			// Here page is 0-based: page "0" starts at index 0 and page "2" at 40, unlike the
			// 1-based start in DataProviderKelkoo.
			int startItem = (Integer.parseInt(page)) * 20;
			url += "&startIndex=" + String.valueOf(startItem);
			// Any sortBase other than the two price keys keeps relevancy:descending.
			String sort = "relevancy";
			String s = "descending";
			if (sortBase.equals("ordprup"))
			{
				sort="price";
				s="ascending";
			}
			if (sortBase.equals("ordprdown"))
			{
				sort="price";
				s="descending";
			}
			url += "&rankBy=" + sort+":"+s;
			URL shoppingUrl = null;
			// A missing bound is filled in, so only max "100" gives price=[0,100] and only min
			// "50" gives price=[50,*].
			if (!maxP.equals("") || !minP.equals(""))
			{
				String minPr=minP.equals("")?"0":minP;
				String maxPr=maxP.equals("")?"*":maxP;
				url += "&restrictBy=price=["+minPr+","+maxPr+"]";
				
			}

			System.out.println(url);
			try {
				shoppingUrl = new URL(url);
			} catch (MalformedURLException e) {
				e.printStackTrace();
			}
			HttpURLConnection connection = null;
			try {
				connection = (HttpURLConnection) shoppingUrl.openConnection();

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
				// Runs even if reading failed; connection is dereferenced without a null check.
				connection.disconnect();
			}

			Document doc;
			DocumentBuilder db;
			try {
				db = newDocumentBuilder();
				doc = db.parse(new InputSource(new ByteArrayInputStream(sb
						.toString().getBytes("utf-8"))));

				// Prefixed tag names such as "openSearch:totalResults" are matched as literal
				// qualified names, since the factory is left namespace-unaware by default.
				Element fstNmElmt = (Element) doc.getElementsByTagName(
						"openSearch:totalResults").item(0);

				String totalResultsAvailable = fstNmElmt.getFirstChild()
						.getNodeValue();
				numberofItem[0] = Integer.parseInt(totalResultsAvailable);

				NodeList nodeLst = doc.getElementsByTagName("entry");

				for (int s2 = 0; s2 < nodeLst.getLength(); s2++) {

					Node fstNode = nodeLst.item(s2);

					if (fstNode.getNodeType() == Node.ELEMENT_NODE) {
						Element fstElmnt = (Element) fstNode;

						// A missing title, price, link, image or author name throws, which ends
						// the loop but keeps the entries already added.
						String name = fstElmnt.getElementsByTagName("s:title")
								.item(0).getFirstChild().getNodeValue();
						String des = "";

						String prezzo = fstElmnt.getElementsByTagName("s:price")
								.item(0).getFirstChild().getNodeValue();

						String link = fstElmnt.getElementsByTagName("s:link")
								.item(0).getFirstChild().getNodeValue();

						// The image comes from the link attribute of the first s:image element,
						// not from its text.
						String image = fstElmnt.getElementsByTagName("s:image")
								.item(0).getAttributes().getNamedItem("link")
								.getNodeValue();

						Node fstNmElmnt = fstElmnt.getElementsByTagName(
								"s:author").item(0);
						Element fstNmElmt2 = (Element) fstNmElmnt;
						// The seller name is the text of s:name inside the first s:author.
						Node firstChild = fstNmElmt2.getElementsByTagName("s:name")
								.item(0).getFirstChild();
						String neg = firstChild.getNodeValue();
						result.add(new Product(image, name, "", des, prezzo,
								link, neg, "g"));

					}

				}

			} catch (Exception e) {
				e.printStackTrace();
			}

			if (result.size() <= 0)
				return null;

			return result;
		}

		// builder that does not resolve external entities
		private static DocumentBuilder newDocumentBuilder() throws ParserConfigurationException {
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
}
