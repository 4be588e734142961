/*
 * Resolves a stable device id and the raw identifiers it is built from, caching each value in
 * three tiers: a static field, the phone-id store reached through CommonUtils, and a text file in
 * a hidden .ids folder under the public Downloads directory. Each getter checks memory, then the
 * store, then the file. Only when all three miss does it query DeliverUtils or the network
 * interfaces, then it writes the fresh value back to the store and the file. getQyIdV2 sits on
 * top; when no tier holds an id, generateQyIdBySelf joins the IMEI, Android ID and MAC values with
 * underscores and hashes them with md5.
 */
package org.velreren.android.corejar.utils;

import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import org.velreren.android.corejar.debug.DebugLog;
import org.velreren.basecore.storage.StorageCheckor;
import org.velreren.basecore.utils.CommonUtils;
import org.velreren.basecore.utils.FileUtils;

/**
 * 设备号工具类
 */

public class DeviceUtils {
	private static final String TAG = "DEVICE_MD5_QYID";

	/**
	 * Folder and file names for the third cache tier; each identifier has its own file inside the
	 * hidden folder.
	 */
	private static final String HIDEDIR = ".ids";
	private static final String IMEIFILE = "imei.txt";
	private static final String MACFILE = "mac.txt";
	private static final String ANDROIDFILE = "android.txt";
	private static final String MD5QYIDFILE = "md5_qyid.txt";

	/**
	 * Placeholder that is stored and returned when an identifier cannot be read; LINE joins the
	 * three parts of the combined id.
	 */
	private static final String DEFAULT_VALUE = "0";
	private static final String LINE = "_";

	/**
	 * Values that count as a failed MAC read; because DEFAULT_VALUE is in the list, an API result
	 * of "0" also triggers the interface fallback in getMacAddrV2.
	 */
	private static final List<String> FAILMAC = new ArrayList<>();

	static {
		FAILMAC.add("02:00:00:00:00:00");
		FAILMAC.add(DEFAULT_VALUE);
	}

	/**
	 * Process-wide caches filled by the getters below; an empty value means the slower tiers must
	 * be consulted again.
	 */
	private static String mIMEI;
	private static String mMacAddr;
	private static String mAndroidId;
	private static String mQyidV2;

	/**
	 * Stores an id in all three tiers and ignores empty input. Only the in-memory copy is
	 * upper-cased; the store and the file keep the given case, so getQyIdV2 upper-cases again
	 * whenever it loads from them.
	 */
	public static void saveQyIdV2(Context mContext, String md5_qyid) {
		//为空直接返回
		if (TextUtils.isEmpty(md5_qyid)) {
			return;
		}

		DebugLog.i(TAG, "saveQyIdV2:" + md5_qyid);
		mQyidV2 = md5_qyid.toUpperCase();
		CommonUtils.savePhoneId(mContext, "md5_qyid", md5_qyid);
		saveStringToFile(mContext, md5_qyid, MD5QYIDFILE);
	}

	/**
	 * 来源依次为：1.内存；2.sp；3.文件；4.本地生成
	 */
	public static String getQyIdV2(Context mContext) {
		// Every id returned from a cache tier is upper-case, because the memory copy is
		// upper-cased on write and the store and file tiers are upper-cased before returning.
		String md5_qyid = mQyidV2;

		//1.先从内存中获取
		if (!TextUtils.isEmpty(md5_qyid)) {
			DebugLog.i(TAG, "getQyIdV2:from memory...");
			return md5_qyid;
		}

		//2、从保存的sp中获取
		md5_qyid = CommonUtils.getPhoneId(mContext, "md5_qyid");
		if (!TextUtils.isEmpty(md5_qyid)) {
			DebugLog.i(TAG, "getQyIdV2:from sp...");
			mQyidV2 = md5_qyid.toUpperCase();
			md5_qyid = mQyidV2;
			return md5_qyid;
		}

		//3、如果sp中没有，则从文件中取
		md5_qyid = getStringFromFile(mContext, MD5QYIDFILE);
		if (!TextUtils.isEmpty(md5_qyid)) {
			DebugLog.i(TAG, "getQyIdV2:from file...");
			mQyidV2 = md5_qyid.toUpperCase();
			// A hit in the file tier is copied back into the store, so the next cold start stops
			// at step 2; the other getters in this class do not back-fill this way.
			CommonUtils.savePhoneId(mContext, "md5_qyid", md5_qyid);
			md5_qyid = mQyidV2;
			return md5_qyid;
		}

		//兜底方案，本地自己生成一个
		md5_qyid = generateQyIdBySelf(mContext);
		DebugLog.i(TAG, "getQyIdV2:generateQyIdBySelf...");

		md5_qyid = md5_qyid.toUpperCase();
		if (!TextUtils.isEmpty(md5_qyid) && md5_qyid.endsWith("\n")) {
			md5_qyid = md5_qyid.substring(0, md5_qyid.length() - 1);
		}

		DebugLog.i(TAG, "getQyIdV2:" + md5_qyid);
		return md5_qyid;

	}

	/**
	 * 获取原始的imei,macaddr,androidId
	 */
	public static String getOriginIds(Context mContext) {

		// Unlike generateQyIdBySelf, this reads the IMEI tiers on every SDK level and returns the
		// joined string unhashed, in the form getHexString(imei) + "_" + getHexString(androidId) +
		// "_" + getHexString(mac).
		String imei = getImeiV2(mContext);
		String mac = getMacAddrV2(mContext);
		String androidId = getAndroidIdV2(mContext);

		StringBuilder sb = new StringBuilder();

		if (TextUtils.isEmpty(imei)) {
			imei = DEFAULT_VALUE;
		}
		if (TextUtils.isEmpty(mac)) {
			mac = DEFAULT_VALUE;
		}
		if (TextUtils.isEmpty(androidId)) {
			androidId = DEFAULT_VALUE;
		}

		sb.append(DeliverUtils.getHexString(imei)).append(LINE).
				append(DeliverUtils.getHexString(androidId)).
				append(LINE).append(DeliverUtils.getHexString(mac));

		return sb.toString();
	}

	private static String getImeiV2(Context mContext) {
		//1.优先内存
		if (!TextUtils.isEmpty(mIMEI)) {
			DebugLog.i(TAG, "getImeiV2 memory:" + mIMEI);
			return mIMEI;
		}

		//2.sp缓存
		String spImei = CommonUtils.getPhoneId(mContext, "imei");
		if (!TextUtils.isEmpty(spImei)) {
			mIMEI = spImei;
			DebugLog.i(TAG, "getImeiV2 sp:" + mIMEI);
			return mIMEI;
		}
		//3.文件缓存,格式：sd中公共download目录下隐藏文件夹下文件
		String sdImei = getStringFromFile(mContext, IMEIFILE);
		if (!TextUtils.isEmpty(sdImei)) {
			mIMEI = sdImei;
			DebugLog.i(TAG, "getImeiV2 sd:" + mIMEI);
			return mIMEI;
		}

		//4.最后通过api获取
		String apiImei = DeliverUtils.getIMEI(mContext);

		if (TextUtils.isEmpty(apiImei)) {
			apiImei = DEFAULT_VALUE;
		}
		mIMEI = apiImei;

		CommonUtils.savePhoneId(mContext, "imei", apiImei);
		saveStringToFile(mContext, apiImei, IMEIFILE);

		DebugLog.i(TAG, "getImeiV2 api:" + mIMEI);
		return mIMEI;
	}

	/**
	 * 获取macaddr
	 */
	private static String getMacAddrV2(Context mContext) {
		//1.优先内存
		if (!TextUtils.isEmpty(mMacAddr)) {
			DebugLog.i(TAG, "getMacAddrV2 memory:" + mMacAddr);
			return mMacAddr;
		}

		//2.sp缓存
		String spMacAddr = CommonUtils.getPhoneId(mContext, "macaddr");
		if (!TextUtils.isEmpty(spMacAddr)) {
			mMacAddr = spMacAddr;
			DebugLog.i(TAG, "getMacAddrV2 sp:" + mMacAddr);
			return mMacAddr;
		}
		//3.文件缓存,格式：sd中公共download目录下隐藏文件夹下文件
		String sdMacAddr = getStringFromFile(mContext, MACFILE);
		if (!TextUtils.isEmpty(sdMacAddr)) {
			mMacAddr = sdMacAddr;
			DebugLog.i(TAG, "getMacAddrV2 sd:" + mMacAddr);
			return mMacAddr;
		}

		//4.所有缓存中都不存在，则通过api获取
		String apiMacAddr = DeliverUtils.getMacAddress(mContext);

		DebugLog.i(TAG, "apiMacAddr first:" + apiMacAddr);
		//api获取失败，则通过网卡接口进行获取
		if (TextUtils.isEmpty(apiMacAddr) || FAILMAC.contains(apiMacAddr)) {
			apiMacAddr = getMacByConfig();

			DebugLog.i(TAG, "apiMacAddr second:" + apiMacAddr);

			//仍获取失败，则返回默认值0
			if (TextUtils.isEmpty(apiMacAddr) || FAILMAC.contains(apiMacAddr)) {
				apiMacAddr = DEFAULT_VALUE;
				mMacAddr = apiMacAddr;
			}
		}

		mMacAddr = apiMacAddr;
		DebugLog.i(TAG, "getMacAddrV2 api:" + mMacAddr);
		// The final value, including the "0" fallback, is persisted, so a failed lookup is
		// remembered and is not retried while the store keeps it.
		CommonUtils.savePhoneId(mContext, "macaddr", mMacAddr);
		saveStringToFile(mContext, apiMacAddr, MACFILE);
		return mMacAddr;
	}

	private static String getAndroidIdV2(Context mContext) {

		//1.优先内存
		if (!TextUtils.isEmpty(mAndroidId)) {
			DebugLog.i(TAG, "getAndroidIdV2 memory:" + mAndroidId);
			return mAndroidId;
		}

		//2.sp缓存
		String spAndroidId = CommonUtils.getPhoneId(mContext, "android_id");
		if (!TextUtils.isEmpty(spAndroidId)) {
			mAndroidId = spAndroidId;
			DebugLog.i(TAG, "getAndroidIdV2 sp:" + mAndroidId);
			return mAndroidId;
		}
		//3.文件缓存,格式：sd中公共download目录下隐藏文件夹下文件
		String sdAndroidId = getStringFromFile(mContext, ANDROIDFILE);
		if (!TextUtils.isEmpty(sdAndroidId)) {
			mAndroidId = sdAndroidId;
			DebugLog.i(TAG, "getAndroidIdV2 sd:" + mAndroidId);
			return mAndroidId;
		}

		//4.所有缓存中都不存在，则通过api获取
		String apiAndroidId = DeliverUtils.getAndroidId(mContext);
		if (TextUtils.isEmpty(apiAndroidId)) {
			apiAndroidId = DEFAULT_VALUE;
		}
		mAndroidId = apiAndroidId;
		CommonUtils.savePhoneId(mContext, "android_id", mAndroidId);
		saveStringToFile(mContext, mAndroidId, ANDROIDFILE);
		DebugLog.i(TAG, "getAndroidIdV2 api:" + mAndroidId);
		return mAndroidId;
	}

	/**
	 * 通过网卡接口名读取macaddr，先wlan0后eth0
	 */
	private static String getMacByConfig() {
		// Any exception from either lookup is swallowed and yields an empty string, which
		// getMacAddrV2 treats the same as a failed read.
		try {
			String ss = getMacAddrByInterfaceName("wlan0");
			DebugLog.i(TAG, "getMacByConfig:" + ss);
			if (TextUtils.isEmpty(ss)) {
				ss = getMacAddrByInterfaceName("eth0");
				DebugLog.i(TAG, "getMacByConfig2:" + ss);
			}

			return ss;
		} catch (IOException ex) {
			ex.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return "";
	}

	/**
	 * 根据网卡接口名获取硬件地址，格式为XX:XX:XX:XX:XX:XX
	 */
	private static String getMacAddrByInterfaceName(String interfaceName) throws SocketException {
		if (TextUtils.isEmpty(interfaceName)) {
			return "";
		}

		// Scans every interface for an exact name match; a matching interface with a null or empty
		// hardware address is skipped and the scan goes on.
		Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
		while (interfaces.hasMoreElements()) {
			NetworkInterface networkInterface = interfaces.nextElement();
			String name = networkInterface.getName();
			if (!TextUtils.isEmpty(name) && name.equals(interfaceName)) {
				byte[] addr = networkInterface.getHardwareAddress();
				if (addr != null && addr.length != 0) {
					StringBuilder buf = new StringBuilder();
					for (byte b : addr) {
						// Each byte becomes two upper-case hex digits plus a colon, so a six-byte
						// address gives 18 characters; removing the trailing colon leaves 17.
						buf.append(String.format("%02X:", b));
					}
					if (buf.length() > 0) {
						buf.deleteCharAt(buf.length() - 1);
					}
					return buf.toString();
				}
			}
		}
		return "";
	}

	/**
	 * 本地生成qyid并保存
	 */
	private static String generateQyIdBySelf(Context mContext) {


		String md5_qyid = "";

		//SDK 23及以上不读取imei，直接使用默认值
		final boolean isOsAbove23 = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;

		String imei = isOsAbove23 ? DEFAULT_VALUE : getImeiV2(mContext);
		String mac = getMacAddrV2(mContext);
		String androidId = getAndroidIdV2(mContext);

		StringBuilder sb = new StringBuilder();

		if (TextUtils.isEmpty(imei)) {
			imei = DEFAULT_VALUE;
		}
		if (TextUtils.isEmpty(mac)) {
			mac = DEFAULT_VALUE;
		}
		if (TextUtils.isEmpty(androidId)) {
			androidId = DEFAULT_VALUE;
		}

		// The order imei, androidId, mac and the separator must stay fixed; changing either
		// changes the digest, and with it the id of any device that regenerates it.
		sb.append(DeliverUtils.getHexString(imei)).append(LINE).
				append(DeliverUtils.getHexString(androidId)).
				append(LINE).append(DeliverUtils.getHexString(mac));

		// The digest is saved in its lowercase form before it is returned, so the caller's
		// upper-casing affects only its own copy.
		md5_qyid = md5(sb.toString());
		saveQyIdV2(mContext, md5_qyid);

		return md5_qyid;
	}

	/**
	 * md5处理
	 */
	public static String md5(String str) {
		// Returns 32 lowercase hex characters; on any exception the input is returned unchanged,
		// so callers can receive the unhashed string.
		try {
			MessageDigest digest = MessageDigest.getInstance("MD5");
			digest.reset();
			digest.update(str.getBytes("UTF-8"));
			byte bs[] = digest.digest();
			StringBuilder strBuf = new StringBuilder();
			for (int i = 0; i < bs.length; i++) {
				// Masking with 0xFF makes the byte unsigned, and a single-digit result gets a
				// leading zero; for example, byte 10 becomes "0a" and byte -1 becomes "ff".
				if (Integer.toHexString(0xFF & bs[i]).length() == 1) {
					strBuf.append("0").append(Integer.toHexString(0xFF & bs[i]));
				} else {
					strBuf.append(Integer.toHexString(0xFF & bs[i]));
				}
			}
			return strBuf.toString();
		} catch (Exception e) {
			DebugLog.e(TAG, e.getMessage());
		}
		return str;
	}

	private static void saveStringToFile(Context context, String content, String fileName) {
		try {
			// Errors, including an unwritable directory, are only printed, so callers cannot tell
			// whether the file tier was written.
			File root_dir = StorageCheckor.getStoragePublicDir(context,
					Environment.DIRECTORY_DOWNLOADS);
			File file_dir = new File(root_dir, HIDEDIR);
			if (file_dir != null && !file_dir.exists()) {
				file_dir.mkdirs();
			}

			File desFile = new File(file_dir, fileName);
			DebugLog.i(TAG, "saveStringToFile:" + desFile.toString());
			FileUtils.string2File(content, desFile.toString());

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private static String getStringFromFile(Context context, String fileName) {
		String id = "";
		try {
			File root_dir = StorageCheckor.getStoragePublicDir(context,
					Environment.DIRECTORY_DOWNLOADS);
			File file_dir = new File(root_dir, HIDEDIR);
			// A missing folder or file yields "", which every caller reads as a cache miss.
			if (null == file_dir || !file_dir.exists()) {
				return id;
			}

			File destFile = new File(file_dir, fileName);
			if (null == destFile || !destFile.exists()) {
				return id;
			}

			id = fileToString(destFile.getAbsolutePath());

		} catch (Exception e) {
			e.printStackTrace();
		}

		return id;

	}

	/**
	 * 按行读取txt文件，各行直接拼接
	 */
	private static String fileToString(String strFilePath) {
		// Lines are appended with no separator, so a trailing newline is dropped and a multi-line
		// file becomes one string; on a read error, the text read so far is returned.
		StringBuffer content = new StringBuffer();
		InputStream instream = null;
		InputStreamReader inputreader = null;
		BufferedReader buffreader = null;
		String line;

		try {
			File file = new File(strFilePath);
			if (file != null && file.exists()) {
				instream = new FileInputStream(file);
				inputreader = new InputStreamReader(instream);
				buffreader = new BufferedReader(inputreader);

				line = "";
				while ((line = buffreader.readLine()) != null) {
					content.append(line);
				}
			} else {
				return "";
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Readers are closed from the outermost wrapper inward, and each close is skipped when
			// its stream was never opened.
			try {
				if (buffreader != null) {
					buffreader.close();
				}
				if (inputreader != null) {
					inputreader.close();
				}
				if (instream != null) {
					instream.close();
				}

			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		return content.toString();
	}

}
