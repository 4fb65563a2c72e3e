/*
 * Resolves SDK resource ids by "type/name" at run time against the host app's package and caches
 * every answer. initResourceIds has to run first, and until then getResourceId returns 0. The
 * shared singleton holds the current Resources, the package name and the id cache. Lookups on any
 * thread read them through the static getResourceId.
 */
package com.valvobex.general;

import android.content.Context;
import android.content.res.Resources;

import com.valvobex.utils.ValvobexLogger;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Finds the SDK's resources by name, since the library has no R class. The resources live in the
 * app's own package under the names the code spells, e.g. "layout/valvobex_panel".
 */
public class ValvobexResources {
	public static ValvobexResources instance = new ValvobexResources();

	/**
	 * Volatile so that a lookup on another thread sees the values stored by the latest
	 * initResourceIds.
	 */
	private volatile Resources resources;
	private volatile String packageName;
	/**
	 * Ids already looked up, 0 included, keyed by "type/name".
	 */
	private final Map<String, Integer> resourceIds = new ConcurrentHashMap<String, Integer>();

	/**
	 * Keeps the app's resources and package name for getResourceId. Cheap to repeat: the cache
	 * is kept unless the package changes.
	 */
	public void initResourceIds(Context context) {
		Context appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
		String newPackageName = appContext.getPackageName();
		// On the first call packageName is null, so equals is false and the still empty cache is
		// cleared. Later calls keep the cache while the package stays the same.
		if (!newPackageName.equals(packageName)) {
			resourceIds.clear();
		}
		resources = appContext.getResources();
		packageName = newPackageName;
	}

	/**
	 * Resolves "type/name" through Resources.getIdentifier in the app's package. Returns 0 for a
	 * name the app does not have, or before initResourceIds was called.
	 */
	public static int getResourceId(String typeSlashName) {
		Resources res = instance.resources;
		if (res == null || typeSlashName == null) {
			return 0;
		}
		Integer id = instance.resourceIds.get(typeSlashName);
		if (id == null) {
			// The type travels inside the name, so no defType is passed.
			id = res.getIdentifier(typeSlashName, null, instance.packageName);
			if (id == 0) {
				ValvobexLogger.d("Resource not found: " + typeSlashName);
			}
			instance.resourceIds.put(typeSlashName, id);
		}
		return id;
	}
}
