package es.selritia.speedmdt;

import android.content.Context;
import android.graphics.Typeface;

import java.util.HashMap;

/**
 * Loads each asset font once. Later calls with the same path return the cached Typeface, so
 * every screen shares one instance per font.
 */
public class FontManager {

	private static final HashMap<String, Typeface> cache = new HashMap<String, Typeface>();

	/**
	 * assetPath is relative to the assets folder, for example "fonts/fontawesome-webfont.ttf".
	 * A missing asset throws from Typeface.createFromAsset, and nothing is cached for it.
	 */
	public static Typeface getTypeface(Context context, String assetPath) {
		synchronized (cache) {
			Typeface typeface = cache.get(assetPath);
			if (typeface == null) {
				typeface = Typeface.createFromAsset(context.getAssets(), assetPath);
				cache.put(assetPath, typeface);
			}
			return typeface;
		}
	}

}
