package com.bellalia.mdmlauncher;

import android.content.Context;
import android.graphics.Bitmap;

import com.bellalia.mdmlauncher.model.UrlBasicData;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Fetches, off the caller's thread, the title and icon of the policy's whitelisted sites
 * (UrlBasicData.refresh) and keeps them for the kiosk's bookmarks.
 */
public class URLMetaDataResolver {
	private final ConcurrentHashMap<String, URLMetaData> resolved = new ConcurrentHashMap<String, URLMetaData>();
	private Context context;

	public static class Holder {
		static final URLMetaDataResolver INSTANCE = new URLMetaDataResolver();
	}

	public static URLMetaDataResolver get() {
		return Holder.INSTANCE;
	}

	public void init(Context context) {
		this.context = context;
	}

	public void update(List<String> urls) {
		final List<String> toResolve = new ArrayList<String>(urls);
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				for (String url : toResolve) {
					resolve(url);
				}
			}
		});
		thread.setDaemon(true);
		thread.setName("URLMetaDataResolver");
		thread.start();
	}

	public URLMetaData getUrlMetaData(String url) {
		return resolved.get(url);
	}

	/** Fetches the site now when the background fetch has not got to it yet, and keeps it. */
	public Bitmap getBitmapFromUrl(String url) {
		return resolve(url).getBitmap();
	}

	private URLMetaData resolve(String url) {
		URLMetaData metaData = resolved.get(url);
		if (metaData == null) {
			UrlBasicData data = new UrlBasicData();
			data.setUrl(url);
			data.refresh();
			metaData = new URLMetaData(data.getTitle(), data.getFavIcon());
			resolved.put(url, metaData);
		}
		return metaData;
	}
}
