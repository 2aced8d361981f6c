package com.tellevel.audioclass.utils;

import android.os.Bundle;

import com.tellevel.audioclass.Application;
import com.tellevel.audioclass.common.UIEvent;
import com.tellevel.audioclass.database.ImageDBUtil;
import com.tellevel.audioclass.entity.ImageEntity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Downloads images into the cache folder one at a time and records where each one went. The end
 * of a download is announced through UIEvent: 8192 with the url in the data bundle, 8193 with the
 * error as obj.
 */
public class ImageDownLoad {
	private static final String TAG = "ImageDownLoad";
	public static final int DOWNLOAD_FINISH = 8192;
	public static final int DOWNLOAD_ERROR = 8193;

	private static ImageDownLoad instance;
	private Set<String> loading = Collections.synchronizedSet(new HashSet<String>());

	public static synchronized ImageDownLoad getInstance() {
		if (instance == null) {
			instance = new ImageDownLoad();
		}
		return instance;
	}

	/**
	 * Fetches url for image, which gets the url and, once saved, the file path. A url already
	 * being fetched is not asked for twice.
	 */
	public void downloadImage(final String url, int width, int height, final ImageEntity image) {
		if (Utils.isNull(url) || !loading.add(url)) {
			return;
		}
		ThreadService.execute(new Runnable() {
			@Override
			public void run() {
				Bundle data = new Bundle();
				data.putString("url", url);
				try {
					File dir = new File(Application.context.getCacheDir(), "images");
					dir.mkdirs();
					File file = new File(dir, Integer.toHexString(url.hashCode()));
					InputStream in = new URL(url).openStream();
					OutputStream out = new FileOutputStream(file);
					byte[] buffer = new byte[4096];
					for (int n; (n = in.read(buffer)) > 0;) {
						out.write(buffer, 0, n);
					}
					out.close();
					in.close();
					image.url = url;
					image.path = file.getPath();
					ImageDBUtil.getDB().insertOrUpdate(image);
					UIEvent.getInstance().notifications(DOWNLOAD_FINISH, 0, 0, null, data);
				} catch (Exception e) {
					LogUtil.e(TAG, "download " + url, e);
					UIEvent.getInstance().notifications(DOWNLOAD_ERROR, 0, 0, e.toString(), data);
				} finally {
					loading.remove(url);
				}
			}
		});
	}

	/**
	 * Stops the download thread; a later download starts a new one.
	 */
	public void exit() {
		ThreadService.stop();
	}
}
