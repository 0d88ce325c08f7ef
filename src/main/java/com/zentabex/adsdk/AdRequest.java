/*
 * Describes one ad request and renders it as the server URL with query parameters. The app builds
 * it with uid and the animation user agent, and AdView.createRequestUrl copies it with the phone's
 * details, which toString appends only when they are non-null.
 */
package com.zentabex.adsdk;

import android.net.Uri;

import com.zentabex.adsdk.banner.AdView;

/**
 * An ad request, built by the app; toString() is its URL on AdView.serverURL.
 */
public class AdRequest {
	private final String uid;
	private final String animationUserAgent;
	private String carrier;
	private String phoneType;
	private String imsi;

	/**
	 * @param uid
	 *            the app's id, sent as the ad request's user agent
	 * @param animationUserAgent
	 *            the user agent of the animation's download
	 */
	public AdRequest(String uid, String animationUserAgent) {
		this.uid = uid;
		this.animationUserAgent = animationUserAgent;
	}

	/**
	 * The app's request with the phone's carrier, phone type and IMSI.
	 */
	public AdRequest(AdRequest request, PhoneInfo phone) {
		// Copies only uid and user agent; carrier, phone type and IMSI are read from PhoneInfo at
		// copy time.
		this(request.uid, request.animationUserAgent);
		carrier = phone.getCarrierName();
		phoneType = phone.getPhoneTypeName();
		imsi = phone.getImsi();
	}

	public String getUid() {
		return uid;
	}

	public String getAnimationUserAgent() {
		return animationUserAgent;
	}

	@Override
	public String toString() {
		Uri.Builder url = Uri.parse(AdView.serverURL).buildUpon();
		url.appendQueryParameter("uid", uid);
		if (carrier != null)
			url.appendQueryParameter("carrier", carrier);
		if (phoneType != null)
			url.appendQueryParameter("phoneType", phoneType);
		if (imsi != null)
			url.appendQueryParameter("imsi", imsi);
		return url.toString();
	}
}
