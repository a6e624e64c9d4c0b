/*
 * Fetches the advertisement list and makes sure each banner icon is on local storage before
 * reporting. run() creates a cache folder under the app cache directory, requests and parses the
 * list, then calls requestIcon() for every entry and stores the local file path on it.
 * requestIcon() names each icon by the MD5 of its URL and reuses a non-empty cached file.
 * Otherwise it downloads the icon, unless the device is on mobile data with save-traffic mode on.
 * Every outcome reaches the Handler as MESSAGE_ADVERTISEMENT with a status code.
 */
package com.torvatix.core.data.request;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.torvatix.core.DataRequestManager;
import com.torvatix.core.HttpRequestManager;
import com.torvatix.core.model.Advertisement;
import com.torvatix.utils.Constant;
import com.torvatix.utils.JsonParser;
import com.torvatix.utils.MD5;
import com.torvatix.utils.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.util.ArrayList;

public class AdvertisementThread extends Thread {

	public static final String TAG = "AppStore";
	public static final String TAG_ADDITION = "AdvertisementThread";
	private static final String BANNER_ICON_TAG = "ad_";
	/**
	 * Upper bound on download attempts per icon, read from Constant.AD_RETRY_TIMES.
	 */
	private int retryTimes = Constant.AD_RETRY_TIMES;

	private Context mContext;
	private Handler mHandler;
	private String mUrl;
	private int mHttpResult;
	private int mJsonPaserResult;
	/**
	 * Set at the start of run(); requestIcon() builds file paths from it, so it needs run() to
	 * have set it first.
	 */
	private String mCacheDir;

	public AdvertisementThread(Context context, Handler handler, String url) {
		this.mContext = context;
		this.mHandler = handler;
		this.mUrl = url;
	}

	@Override
	public void run() {

		mCacheDir = mContext.getCacheDir().getAbsolutePath() + File.separator + "network_file_cache";
		File file = new File(mCacheDir);
		// mkdirs() also creates any missing parent folders, so the cache path exists before any
		// icon is written.
		if (!file.exists()) {
			file.mkdirs();
		}

		ArrayList<Advertisement> advertisementLsList = new ArrayList<Advertisement>();

		StringBuffer sb = new StringBuffer();
		HttpRequestManager httprequest = new HttpRequestManager();
		mHttpResult = httprequest.request(mUrl, sb, null);
		if (mHttpResult == 0) {
			JsonParser jsonPaser = new JsonParser(mContext);
			mJsonPaserResult = jsonPaser.parseAdvertisementList(
					sb.toString(), advertisementLsList);
			if (mJsonPaserResult == 0) {

				for (int i = 0; i < advertisementLsList.size(); i++) {
					Advertisement advertisement = advertisementLsList.get(i);
					// Returns null for an empty URL, when save-traffic mode skips the download, or
					// when the download fails.
					File featuredIcon = requestIcon(advertisement);
					if (featuredIcon != null) {
						advertisement.setFeaturedIconPath(featuredIcon.getAbsolutePath());
					} else {
						// A missing icon sends an extra message with FAILURE_BANNER_ICON and no
						// list, then the loop continues. The full list is still sent afterwards,
						// so one run can post several messages. Entries without an icon get no
						// path set here.
						sendMessgae(Constant.IconRequestException.FAILURE_BANNER_ICON, null);
					}
				}
				sendMessgae(mJsonPaserResult, advertisementLsList);
			} else {
				sendMessgae(mJsonPaserResult, null);
			}
		} else {
			sendMessgae(mHttpResult, null);
		}
	}

	public void sendMessgae(int status, ArrayList<Advertisement> advertisementList) {
		Message msg = Message.obtain();
		msg.what = DataRequestManager.MESSAGE_ADVERTISEMENT;
		Bundle bundle = new Bundle();
		bundle.putInt("status", status);
		if (advertisementList != null) {
			bundle.putSerializable("advertisementList", advertisementList);
		}

		msg.setData(bundle);
		mHandler.sendMessage(msg);
	}

	public File requestIcon(Advertisement advertisement) {
		File networkFile = null;
		String url = advertisement.getFeaturedIcon();
		if (TextUtils.isEmpty(url)) {
			return null;
		}

		// The cache name is "ad_" followed by the MD5 of the URL, so the same URL always maps to
		// the same file across runs.
		String fileName = mCacheDir + File.separator + BANNER_ICON_TAG
				+ new MD5().getMD5ofStr(url);

		networkFile = new File(fileName);
		// a cached, non-empty icon is reused; otherwise it is downloaded once
		if (!networkFile.exists() || networkFile.length() == 0) {

			// On mobile data with save-traffic mode on, an uncached icon is not fetched and null
			// is returned. A cached icon is still used, because this check runs only on a cache
			// miss.
			if (Utils.isMobileConnected(mContext) && Utils.getSaveTrafficMode(mContext)) {
				networkFile = null;
				return null;
			}

			for (int i = 0; i < retryTimes; i++) {

				InputStream in = null;
				FileOutputStream out = null;
				byte[] buffer = new byte[10240];
				int realReadSize = -1;
				try {

					HttpURLConnection urlconn = (HttpURLConnection) new URL(url)
							.openConnection();
					urlconn.setRequestMethod("GET");
					// The shared UA string is sent when it is set; otherwise a fixed "appstore"
					// agent is used.
					if (!TextUtils.isEmpty(DataRequestManager.UA)) {
						urlconn.addRequestProperty("User-Agent", DataRequestManager.UA);
					} else {
						urlconn.addRequestProperty("User-Agent", "appstore");
					}

					urlconn.setConnectTimeout(5000);
					in = urlconn.getInputStream();
					out = new FileOutputStream(networkFile);
					// Copies the body in 10240-byte chunks until read returns -1 at the end of the
					// stream.
					while ((realReadSize = in.read(buffer)) != -1) {
						out.write(buffer, 0, realReadSize);
					}
					out.flush();
					break;
				} catch (MalformedURLException e) {
					Log.e(TAG, e.toString(), e);
					networkFile = null;
					break;
				} catch (ProtocolException e) {
					Log.e(TAG, e.toString(), e);
					networkFile = null;
					break;
				} catch (Exception e) {
					Log.e(TAG, e.toString(), e);
					// A partly written icon is not kept for later runs to reuse.
					networkFile.delete();
					networkFile = null;
					break;
				} finally {
					// Both streams are closed on every path, including after break; a failure
					// while closing is only logged.
					try {
						if (in != null) {
							in.close();
						}
						if (out != null) {
							out.close();
						}

					} catch (IOException e) {
						Log.e(TAG, e.toString(), e);
					}

				}
			}

		}
		return networkFile;

	}
}
