/*
 * Static readers for device identifiers, plus a hex encoder. Each reader returns an empty string
 * when the system service is missing, the value is null or any exception is thrown, such as a
 * refused permission.
 */
package org.velreren.android.corejar.utils;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import java.nio.charset.Charset;

/**
 * 读取设备原始标识；平台拒绝时返回空串
 */
public class DeliverUtils {

	/**
	 * 字符串 UTF-8 字节的十六进制表示
	 */
	public static String getHexString(String str) {
		StringBuilder sb = new StringBuilder();
		for (byte b : str.getBytes(Charset.forName("UTF-8"))) {
			// %02x prints two lowercase hex digits for every byte, negative ones included; "é"
			// encodes as the bytes c3 a9, giving "c3a9".
			sb.append(String.format("%02x", b));
		}
		return sb.toString();
	}

	public static String getIMEI(Context context) {
		try {
			TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			String imei = tm == null ? null : tm.getDeviceId();
			return imei == null ? "" : imei;
		} catch (Exception e) {
			return "";
		}
	}

	public static String getMacAddress(Context context) {
		try {
			// The WiFi service is looked up on the application context, not on the context passed
			// in.
			WifiManager wm = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
			WifiInfo info = wm == null ? null : wm.getConnectionInfo();
			String mac = info == null ? null : info.getMacAddress();
			return mac == null ? "" : mac;
		} catch (Exception e) {
			return "";
		}
	}

	public static String getAndroidId(Context context) {
		try {
			String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
			return id == null ? "" : id;
		} catch (Exception e) {
			return "";
		}
	}
}
