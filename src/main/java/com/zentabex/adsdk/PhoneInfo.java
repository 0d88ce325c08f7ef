/*
 * Reads telephony details through the context's TelephonyManager: the line number, the subscriber
 * ID, the phone type as a short name, and a carrier label taken from the subscriber ID.
 */
package com.zentabex.adsdk;

import android.content.Context;
import android.telephony.TelephonyManager;

public class PhoneInfo {
	private TelephonyManager telephony;
	private String imsi;

	public PhoneInfo(Context context) {
		telephony = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
	}

	public String getPhoneNumber() {
		return telephony.getLine1Number();
	}

	public String getCarrierName() {
		String carrierName = null;
		imsi = telephony.getSubscriberId();
		// A null subscriber ID gives "unknown IMSI"; the listed prefixes map to fixed carrier
		// names, 46000 and 46002 share one, and any other prefix gets a generic unknown-carrier
		// label.
		if (imsi == null)
			carrierName = "unknown IMSI";
		else if (imsi.startsWith("46000") || imsi.startsWith("46002"))
			carrierName = "中国移动";
		else if (imsi.startsWith("46001"))
			carrierName = "中国联通";
		else if (imsi.startsWith("46003"))
			carrierName = "中国电信";
		else
			carrierName = "未知运营商";
		return carrierName;
	}

	public String getPhoneTypeName() {
		String phoneTypeName = null;

		if (telephony.getPhoneType() == TelephonyManager.PHONE_TYPE_CDMA) {
			phoneTypeName = "CDMA";
		} else if (telephony.getPhoneType() == TelephonyManager.PHONE_TYPE_GSM) {
			phoneTypeName = "GSM";
		} else if (telephony.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
			phoneTypeName = "NONE";
		} else {
			phoneTypeName = "unknown";
		}
		return phoneTypeName;
	}

	public String getImsi() {
		imsi = telephony.getSubscriberId();
		return imsi;
	}

}
