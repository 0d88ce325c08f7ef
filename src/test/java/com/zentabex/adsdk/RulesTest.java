/*
 * Robolectric tests of the SDK's rules: AdParser reading a reply and an error, AnimationLoader
 * caching frames on external storage, ApiClient signing a report, and PhoneInfo naming the
 * carrier.
 */
package com.zentabex.adsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Environment;
import android.telephony.TelephonyManager;

import adserver.AdServer;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RulesTest {

	static ByteArrayInputStream xml(String text) {
		// Uses the platform default charset; the replies here are plain ASCII.
		return new ByteArrayInputStream(text.getBytes());
	}

	@Test
	public void adParserReadsTheReplyOrThrowsOnError() throws Exception {
		// Given a stream, load returns the parsed reply without asking any server.
		AdResponse ad = (AdResponse) new AdParser(xml("<ad><id>3</id><clickUrl>http://c</clickUrl>"
				+ "<contentUrl>http://f</contentUrl><contentType>anim</contentType><cacheKey>30</cacheKey></ad>"))
				.load(null);
		assertEquals("3", ad.getId());
		assertEquals("http://c", ad.getClickUrl());
		assertEquals("http://f", ad.getContentUrl());
		assertEquals("anim", ad.getContentType());
		assertEquals(30, ad.getCacheKey());
		try {
			// A reply holding only an error element throws, with its text in the message.
			new AdParser().parse(xml("<error>No ad</error>"));
			fail();
		} catch (AdException e) {
			assertEquals("Error Response received: No ad", e.getMessage());
		}
	}

	@Test
	public void animationLoaderCachesWhatItFetchesAndReadsItBack() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		AdServer server = new AdServer(0);
		AnimationLoader loader = new AnimationLoader(server.url() + "/frames/7.xml", 7, "anim", "agent");
		// Nothing is cached for key 7 before the first fetch.
		assertTrue(!loader.isCached());
		ArrayList fetched = loader.fetch();
		// The server stops before the second loader runs, which shows that cached frames are read
		// from storage, not the network.
		server.stop();

		AnimationLoader again = new AnimationLoader(server.url() + "/frames/7.xml", 7, "anim", "agent");
		assertTrue(again.isCached());
		ArrayList cached = again.loadFromCache(7);
		assertEquals(3, fetched.size());
		assertEquals(3, cached.size());
		for (int i = 0; i < 3; i++) {
			AnimationFrame frame = (AnimationFrame) cached.get(i);
			// The server's three frames lie at x 0, 10 and 20, each lasting 500 ms, and the cached
			// image data must match what was fetched.
			assertEquals(i * 10, frame.getX());
			assertEquals(500, frame.getDurationMillis());
			assertEquals(((AnimationFrame) fetched.get(i)).getImageData(), frame.getImageData());
		}

		AdServer noFill = new AdServer(0);
		// A fresh server asked at its root answers with an error reply, so fetch throws and
		// nothing is cached for key 8.
		AnimationLoader refused = new AnimationLoader(noFill.url() + "/", 8, "anim", "agent");
		try {
			refused.fetch();
			fail();
		} catch (AdException e) {
			assertEquals("Error Response received: No ad available", e.getMessage());
		}
		noFill.stop();
		assertTrue(!refused.isCached());
	}

	@Test
	public void apiClientSignsThePairsInOrderAfterTheTimestamp() throws Exception {
		ApiClient client = new ApiClient();
		// Pins sha1Hex's output, 40 uppercase hex digits, for one fixed input.
		assertEquals("00BFFD9F2DEA3517C221D6C8547B22FBAEF8BCFA", client.sha1Hex("|a=112"));

		AdServer server = new AdServer(0);
		ArrayList<NameValuePair> vars = new ArrayList<NameValuePair>();
		vars.add(new BasicNameValuePair("a", "1"));
		// postSigned appends to the given list: the timestamp pair t at index 1, then the
		// signature at index 2.
		client.postSigned(server.url(), "downloadok", vars);
		server.stop();
		assertEquals("t", vars.get(1).getName());
		// The signed text joins the pairs in order as |name=value: for a=1 and t=T it is |a=1|t=T.
		assertEquals(client.sha1Hex("|a=1|t=" + vars.get(1).getValue()), vars.get(2).getValue());
		// Exactly one report reaches the server.
		assertEquals(1, server.reports.size());
	}

	@Test
	public void phoneInfoNamesTheCarrierByImsiPrefix() {
		Context context = RuntimeEnvironment.getApplication();
		TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		// One PhoneInfo serves every case, so getCarrierName reads the subscriber id afresh on
		// each call.
		PhoneInfo phone = new PhoneInfo(context);
		// A null IMSI gives its own text. The listed IMSIs differ only in the fifth digit and
		// choose different names, two of them sharing one, and an unlisted prefix falls back to a
		// default name.
		String[][] cases = { { null, "unknown IMSI" }, { "460001234", "中国移动" }, { "460021234", "中国移动" },
				{ "460011234", "中国联通" }, { "460031234", "中国电信" }, { "310261234", "未知运营商" } };
		for (String[] c : cases) {
			shadowOf(telephony).setSubscriberId(c[0]);
			assertEquals(c[1], phone.getCarrierName());
		}
	}
}
