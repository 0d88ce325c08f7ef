/*
 * Turns an ad server's XML reply into an AdResponse or throws AdException. readCached parses the
 * stream given to the constructor instead of a fetched one.
 */
package com.zentabex.adsdk;

import java.io.InputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * Reads the ad server's reply, for example
 * &lt;ad&gt;&lt;id&gt;7&lt;/id&gt;&lt;clickUrl&gt;..&lt;/clickUrl&gt;&lt;contentUrl&gt;..&lt;/contentUrl&gt;
 * &lt;contentType&gt;anim&lt;/contentType&gt;&lt;cacheKey&gt;7&lt;/cacheKey&gt;&lt;/ad&gt;, or
 * &lt;error&gt;text&lt;/error&gt;.
 */
public class AdParser extends ResponseLoader {

	public AdParser() {
	}

	/**
	 * Reads the given reply instead of asking the server.
	 */
	public AdParser(InputStream inputStream) {
		this.inputStream = inputStream;
	}

	@Override
	Object readCached() throws AdException {
		return parse(inputStream);
	}

	@Override
	Object parse(InputStream stream) throws AdException {
		Document doc;
		try {
			// Any parser or I/O failure, including a malformed reply, becomes an AdException that
			// keeps the cause.
			doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(stream);
		} catch (Exception ex) {
			throw new AdException("Cannot parse ad Response", ex);
		}
		// An error element anywhere wins over any ad fields: <error>No ad</error> throws with the
		// message "Error Response received: No ad".
		String error = getText(doc, "error");
		if (error != null) {
			throw new AdException("Error Response received: " + error);
		}
		AdResponse response = new AdResponse();
		// A missing element leaves its field null; only cacheKey is required.
		response.id = getText(doc, "id");
		response.clickUrl = getText(doc, "clickUrl");
		response.contentUrl = getText(doc, "contentUrl");
		response.contentType = getText(doc, "contentType");
		try {
			// A missing cacheKey passes null to parseInt, which throws NumberFormatException just
			// as a non-number such as "7a" does; both end as AdException.
			response.cacheKey = Integer.parseInt(getText(doc, "cacheKey"));
		} catch (NumberFormatException ex) {
			throw new AdException("Cannot parse ad Response", ex);
		}
		return response;
	}

	private static String getText(Document doc, String element) {
		// Takes the first element of that name anywhere in the document, in document order, so
		// later duplicates are ignored.
		Node node = doc.getElementsByTagName(element).item(0);
		return node == null ? null : node.getTextContent();
	}
}
