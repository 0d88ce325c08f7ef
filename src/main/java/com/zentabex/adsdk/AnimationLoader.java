/*
 * Fetches an animation description as XML over HTTP, turns each item element into an
 * AnimationFrame, and keeps a copy of the response in a cache folder on external storage, or in
 * the download cache directory when that is not mounted. fetch decodes gzip when the server uses
 * it. It then takes two streams from a StreamBuffer: one goes to parseAnimations and the other to
 * writeToFile. The cache file is named from the animation id and the variant. isCached and
 * loadFromCache later read that same path, so the frames can be rebuilt without the network. Every
 * failure reaches the caller as an AdException.
 */
package com.zentabex.adsdk;

import android.os.Environment;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.zip.GZIPInputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpProtocolParams;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class AnimationLoader {
	private String url;
	private String userAgent;
	public final static String CACHE_DIR_NAME = "iisense_cache";
	/**
	 * With variant, forms the cache file name in getCacheFilePath.
	 */
	int animationId;
	/**
	 * Read only by parseRawStream, which parses whatever stream is stored here.
	 */
	InputStream rawStream;
	/**
	 * Set by fetch to the response body, gunzipped when the server says the content is
	 * gzip-encoded.
	 */
	InputStream decodedStream;
	private String variant;

	// 不加载外部实体
	private static final EntityResolver NO_EXTERNAL_ENTITIES = new EntityResolver() {
		@Override
		public InputSource resolveEntity(String publicId, String systemId) {
			// Every external entity resolves to an empty document, so DTD or entity references in
			// the XML cause no extra file or network reads.
			return new InputSource(new StringReader(""));
		}
	};

	/**
	 * url is the address fetch requests, userAgent becomes the HTTP User-Agent header, and
	 * animationId and variant only name the cache file.
	 */
	public AnimationLoader(String url, int animationId, String variant,
			String userAgent) {
		this.url = url;
		this.userAgent = userAgent;
		this.animationId = animationId;
		this.variant = variant;
	}

	/**
	 * Returns the parsed frames. It writes the cache file only after parsing succeeds, because a
	 * parse exception jumps past writeToFile.
	 */
	public ArrayList fetch() throws AdException {
		org.apache.http.client.methods.HttpGet request;

		DefaultHttpClient httpClient = new DefaultHttpClient();
		// Both socket-read and connect timeouts are 10,000 ms, so a stalled server ends in an
		// IOException that is wrapped as an AdException.
		HttpConnectionParams.setSoTimeout(httpClient.getParams(), 10000);
		HttpConnectionParams.setConnectionTimeout(httpClient.getParams(), 10000);
		HttpProtocolParams.setUserAgent(httpClient.getParams(), this.userAgent);
		request = new org.apache.http.client.methods.HttpGet(url);

		// Asking for gzip is why the content-encoding check below exists. A body is gunzipped only
		// when the server's Content-Encoding value contains "gzip"; otherwise the raw stream is
		// used as is.
		request.addHeader("Accept-Encoding", "gzip");

		try {
			HttpResponse response = httpClient.execute(request);
			int statusCode = response.getStatusLine().getStatusCode();

			// Any status other than 200 fails here, before the body is read.
			if (statusCode != HttpStatus.SC_OK) {
				throw new AdException("Server Error. Response code:" + statusCode);
			}
			HttpEntity entity = response.getEntity();
			if (entity.getContentEncoding() != null
					&& entity.getContentEncoding().getValue() != null
					&& entity.getContentEncoding().getValue().contains("gzip")) {
				decodedStream = new GZIPInputStream(response.getEntity()
						.getContent());
			} else {
				decodedStream = response.getEntity().getContent();
			}

			// Both streams below come from the same buffer: the first is written to the cache file
			// and the second is parsed.
			StreamBuffer streamForCache = new StreamBuffer(decodedStream);
			InputStream inputForCache = streamForCache
					.getInputStream();

			InputStream inputForParsing = streamForCache.getInputStream();
			String cacheDir = getStorageRoot();

			// The cache folder must exist before writeToFile opens a FileOutputStream inside it.
			cacheDir += "/" + CACHE_DIR_NAME;
			File animationCacheDir = new File(cacheDir);
			if (animationCacheDir.exists() == false) {
				animationCacheDir.mkdirs();
			}
			ArrayList animations = parseAnimations(inputForParsing);
			writeToFile(inputForCache, getCacheFilePath());

			return animations;
		} catch (AdException ex) {
			throw ex;
		} catch (ClientProtocolException ex) {
			throw new AdException("Error in HTTP request animation 1:" + ex.toString(), ex);
		} catch (IOException ex) {
			throw new AdException("Error in HTTP request animation 2:" + ex.toString(), ex);
		} catch (Throwable ex) {
			throw new AdException("Error in HTTP request animation 3:" + ex.toString(), ex);
		} finally {
			// Runs on every path, success included, so the client's connections are released after
			// the body has been parsed and copied.
			httpClient.getConnectionManager().shutdown();
		}
	}

	/**
	 * Finds the first element with this tag anywhere in the document and returns the value of its
	 * first child node. For example, an error element holding the text bad id gives "bad id". It
	 * returns null when there is no such element or it is empty.
	 */
	private String getFirstElementText(Document doc, String element) {
		Element errorElement = (Element) doc.getElementsByTagName(element)
				.item(0);
		if (errorElement != null) {
			NodeList textList = errorElement.getChildNodes();
			if (textList.getLength() > 0) {
				return textList.item(0).getNodeValue();
			}
		}
		return null;
	}

	/**
	 * Parse response from Server
	 * 
	 * @param is
	 *            response from Server
	 * @throws AdException
	 */
	ArrayList parseAnimations(InputStream is) throws AdException {
		// Shares the XML walk with loadFromCache. In addition it checks for a root element and for
		// a server error element.
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		ArrayList createdAnimations = new ArrayList();
		try {
			DocumentBuilder builder = factory.newDocumentBuilder();
			builder.setEntityResolver(NO_EXTERNAL_ENTITIES);
			InputSource src = new InputSource(is);
			// The byte stream is declared to the parser as ISO-8859-1.
			src.setEncoding("ISO-8859-1");
			Document doc = builder.parse(src);
			Element docElement = doc.getDocumentElement();
			if (null == docElement) {
				throw new AdException(
						"Cannot parse animation Response, document is not an xml");
			}
			// A single error element anywhere turns the whole response into a failure, even when
			// item elements are also present.
			String error = getFirstElementText(doc, "error");
			if (error != null) {
				throw new AdException("Error Response received: " + error);
			}
			// Every item element at any depth below the root becomes one frame, in document order.
			// No items gives an empty list, not an error.
			NodeList animationList = docElement.getElementsByTagName("item");

			for (int s = 0; s < animationList.getLength(); s++) {
				Node item = animationList.item(s);
				NamedNodeMap attributes = item.getAttributes();

				// Defaults used when an attribute is missing: 0 for the numbers and an empty
				// string for imageData.
				String tempText = "";
				String imageData = "";
				int x = 0;
				int y = 0;
				int durationMillis = 0;

				for (int i = 0; i < attributes.getLength(); i++) {
					Node node = attributes.item(i);

					// Attribute names match exactly and by case ("x", "y", "DurationMillis",
					// "imagedata"), and other attributes are ignored. A non-numeric value throws
					// NumberFormatException, which ends up in the Throwable branch.
					if (node.getNodeName().equals("x")) {
						tempText = node.getNodeValue();
						x = Integer.parseInt(tempText);
					} else if (node.getNodeName().equals("y")) {
						tempText = node.getNodeValue();
						y = Integer.parseInt(tempText);
					} else if (node.getNodeName().equals("DurationMillis")) {
						tempText = node.getNodeValue();
						durationMillis = Integer.parseInt(tempText);
					} else if (node.getNodeName().equals("imagedata")) {
						imageData = node.getNodeValue();
					}
				}

				createdAnimations.add(new AnimationFrame(x, y,
						durationMillis, imageData));
			}
			return createdAnimations;
		} catch (AdException ex) {
			throw ex;
		} catch (ParserConfigurationException ex) {
			throw new AdException("Cannot parse animation Response", ex);
		} catch (SAXException ex) {
			throw new AdException("Cannot parse animation Response", ex);
		} catch (IOException ex) {
			throw new AdException("Cannot read animation Response", ex);
		} catch (Throwable ex) {
			throw new AdException("Cannot read animation Response", ex);
		}

	}

	ArrayList parseRawStream() throws AdException {
		return parseAnimations(rawStream);
	}

	/**
	 * Picks the external storage root when its state is MEDIA_MOUNTED, and otherwise the download
	 * cache directory. Each call reads the current state again.
	 */
	public static String getStorageRoot() {
		String state = Environment.getExternalStorageState();
		String dir;
		if (state.equals(Environment.MEDIA_MOUNTED)) {
			// We can read and write the media
			File externalCache = Environment.getExternalStorageDirectory();
			dir = externalCache.toString();
		} else {
			File internalCache = Environment.getDownloadCacheDirectory();
			dir = internalCache.toString();
		}
		return dir;
	}

	/**
	 * Only checks that the file exists; its contents are not read.
	 */
	public boolean isCached() {
		File cacheFile = new File(getCacheFilePath());
		return cacheFile.exists();
	}

	/**
	 * For example, animationId 12 with variant "large" gives <root>/iisense_cache/12-large.xml,
	 * where <root> comes from getStorageRoot.
	 */
	public String getCacheFilePath() {
		return getStorageRoot() + "/" + CACHE_DIR_NAME + "/" + animationId
				+ "-" + variant + ".xml";
	}

	/**
	 * Creates the webCache subfolder inside the cache folder if it is missing and returns its path
	 * as a string.
	 */
	public static String getWebCacheDir()
	{
		File webCacheDir = new File(getStorageRoot() + "/" + CACHE_DIR_NAME +"/webCache");
		if (webCacheDir.exists() == false)
		{
			webCacheDir.mkdirs();
		}
		return getStorageRoot() + "/" + CACHE_DIR_NAME +"/webCache";
	}
	
	/**
	 * Rebuilds the frames from the cache file of this loader's id and variant, using the same item
	 * and attribute rules as parseAnimations. It sets no encoding and does not look for an error
	 * element.
	 */
	public ArrayList loadFromCache(int adId) throws AdException {
		String cacheFilePath = getCacheFilePath();

		ArrayList createdAnimations = new ArrayList();
		Document doc;
		// 得到DocumentBuilderFactory对象
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		try {
			// 得到DocumentBuilder对象
			DocumentBuilder db = dbf.newDocumentBuilder();
			db.setEntityResolver(NO_EXTERNAL_ENTITIES);
			// 得到Document
			FileInputStream cacheStream = new FileInputStream(cacheFilePath);
			try {
				doc = db.parse(cacheStream);
			} finally {
				cacheStream.close();
			}
			
			
			// 得到顶层元素对象
			Element docElement = doc.getDocumentElement();
			
			NodeList animationList = docElement.getElementsByTagName("item");

			for (int s = 0; s < animationList.getLength(); s++) {
				Node item = animationList.item(s);
				NamedNodeMap attributes = item.getAttributes();

				String tempText = "";
				String imageData = "";
				int x = 0;
				int y = 0;
				int durationMillis = 0;

				for (int i = 0; i < attributes.getLength(); i++) {
					Node node = attributes.item(i);

					if (node.getNodeName().equals("x")) {
						tempText = node.getNodeValue();
						x = Integer.parseInt(tempText);
					} else if (node.getNodeName().equals("y")) {
						tempText = node.getNodeValue();
						y = Integer.parseInt(tempText);
					} else if (node.getNodeName().equals("DurationMillis")) {
						tempText = node.getNodeValue();
						durationMillis = Integer.parseInt(tempText);
					} else if (node.getNodeName().equals("imagedata")) {
						imageData = node.getNodeValue();
					}
				}

				createdAnimations.add(new AnimationFrame(x, y,
						durationMillis, imageData));
			}
			return createdAnimations;
		} catch (FileNotFoundException ex) {
			throw new AdException("Cannot find xml file", ex);
		} catch (ParserConfigurationException ex) {
			throw new AdException("Cannot parse xml", ex);
		} catch (SAXException ex) {
			throw new AdException("Cannot parse xml", ex);
		} catch (IOException ex) {
			throw new AdException("Cannot read xml", ex);
		} catch (Throwable ex) {
			throw new AdException("Cannot read xml", ex);
		}

	}

	/**
	 * Copies the stream to the file at path in 8 KB chunks and closes both the file and the given
	 * input stream, so the caller cannot read that stream afterwards.
	 */
	public static void writeToFile(InputStream inputStream, String path)
			throws AdException {
		BufferedInputStream bis = new BufferedInputStream(inputStream);
		File file;
		FileOutputStream fos = null;
		try {
			file = new File(path);
			fos = new FileOutputStream(file);

			byte[] buffer = new byte[8192];
			int read;
			while ((read = bis.read(buffer)) > 0) {
				fos.write(buffer, 0, read);
			}
			fos.flush();
		} catch (IOException ex) {
			throw new AdException("Cannot wirite to 1 " + path, ex);
		} finally {
			try {
				if (fos != null)
					fos.close();
				inputStream.close();
			} catch (IOException ex) {
				// An exception thrown while closing replaces any exception already leaving the try
				// block.
				throw new AdException("Cannot wirite to " + path, ex);
			}
		}
	}
}
