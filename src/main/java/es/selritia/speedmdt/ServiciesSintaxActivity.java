package es.selritia.speedmdt;

import android.webkit.CookieManager;
import android.webkit.WebStorage;

/**
 * Pantalla de servicios de la flota 652. MainActivity la abre en lugar de ServicesActivity, y
 * todo su comportamiento es el de ServicesActivity.
 */
public class ServiciesSintaxActivity extends ServicesActivity {

	/**
	 * Borra los datos web de la App: todas las cookies y el almacenamiento web. Every step is
	 * best effort: a device without a usable WebView throws here, and that is swallowed, so the
	 * caller goes on.
	 */
	public static void limpiaDatosWeb() {
		try {
			CookieManager cookieManager = CookieManager.getInstance();
			cookieManager.removeAllCookies(null);
			// Writes the removal to disk now instead of on the next periodic sync.
			cookieManager.flush();
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			WebStorage.getInstance().deleteAllData();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
