package es.selritia.speedmdt;

import android.content.Context;
import android.content.SharedPreferences;

import es.selritia.services.TrackingService;

/**
 * Keeps the login session in a private preferences file, so it survives a restart of the app.
 * Every instance built on the same context reads and writes the same file, and each setter
 * commits at once, using one editor made in the constructor.
 */
public class SessionManager {

	/**
	 * Pantalla de la App que está abierta en primer plano. NONE_ACTIVITY cuando la App está
	 * minimizada o en segundo plano.
	 */
	public enum ActividadesApps {
		LOGIN_ACTIVITY,
		MAIN_ACTIVITY,
		MESSAGES_ACTIVITY,
		SERVICE_ACTIVITY,
		SERVICE_DETAIL_ACTIVITY,
		REFUELINGS_ACTIVITY,
		SIGNATURE_ACTIVITY,
		NONE_ACTIVITY
	}

	Context _context;
	SharedPreferences pref;

	SharedPreferences.Editor editor;

	private static final String PREF_NAME = "speedmdtPref";

	// Datos del login
	private static final String IS_LOGIN = "IsLoggedIn";
	private static final String KEY_VEHICLE = "vehicle";
	private static final String KEY_DRIVER = "driver";
	private static final String KEY_IMEI = "imei";
	private static final String KEY_CREDENTIALS_KEY = "key";
	private static final String KEY_VEHICLE_NAME = "vehicleName";
	private static final String KEY_DRIVER_NAME = "driverName";
	private static final String KEY_TELEPHONE = "telephone";

	// Estado del vehículo y del tracking
	private static final String KEY_AVAILABLE = "available";
	private static final String KEY_HAY_QUE_HACER_TRACKING = "hayQueHacerTracking";

	// Configuración GPS y de envíos al WS
	private static final String KEY_INTERVAL_GPS = "interval_gps";
	private static final String KEY_FASTEST_INTERVAL_GPS = "fastest_interval_gps";
	private static final String KEY_TIMER_ENVIOS_WS_PERIODO = "timerEnviosWsPeriodo";
	private static final String KEY_ACCURACY_GPS = "accuracyGPS";

	// Flota
	private static final String KEY_FLEET_ID = "fleetId";
	private static final String KEY_FLEET_NAME = "fleetName";

	// Mensajes predefinidos
	private static final String KEY_PREDEFINED_MESSAGES = "predefinedMessages";
	private static final String KEY_PREDEFINED_MESSAGES_INDEXES = "predefinedMessagesIndexes";

	// Pantallas
	private static final String KEY_SERVICE_ID = "serviceId";
	private static final String KEY_VISIBLE_SERVICES = "visibleServices";
	private static final String KEY_VISIBLE_MESSAGES = "visibleMessages";
	private static final String KEY_ACTIVIDAD_ACTUAL_ABIERTA = "actividadActualAbierta";

	/**
	 * Fleet id stored until the login gives one. It is no fleet the code names, so no fleet-only
	 * branch runs before the login.
	 */
	private static final int DEFAULT_FLEET_ID = -1;


	public SessionManager(Context context){

		_context = context;
		pref = _context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
		editor = pref.edit();

	}


	/**
	 * Stores the login data and marks the session as logged in. The values are kept as given,
	 * nulls included.
	 */
	public void createLoginSession(String vehicle, String driver, String imei, String key,
			String vehicleName, String driverName, String telephone) {

		editor.putBoolean(IS_LOGIN, true);
		editor.putString(KEY_VEHICLE, vehicle);
		editor.putString(KEY_DRIVER, driver);
		editor.putString(KEY_IMEI, imei);
		editor.putString(KEY_CREDENTIALS_KEY, key);
		editor.putString(KEY_VEHICLE_NAME, vehicleName);
		editor.putString(KEY_DRIVER_NAME, driverName);
		editor.putString(KEY_TELEPHONE, telephone);
		editor.commit();
	}

	public boolean isLoggedIn() {
		return pref.getBoolean(IS_LOGIN, false);
	}

	/**
	 * Borra todos los datos de la sesión, no solo los del login: tras el logout isLoggedIn()
	 * devuelve false y cada getter vuelve a su valor por defecto.
	 */
	public void logoutSession() {

		editor.clear();
		editor.commit();
	}


	/**
	 * The login getters return null when no login was stored.
	 */
	public String getVehicleLogin() {
		return pref.getString(KEY_VEHICLE, null);
	}

	public String getDriverLogin() {
		return pref.getString(KEY_DRIVER, null);
	}

	public String getDeviceIMEI() {
		return pref.getString(KEY_IMEI, null);
	}

	public String getCredentialsKey() {
		return pref.getString(KEY_CREDENTIALS_KEY, null);
	}

	public String getVehicleNameLogin() {
		return pref.getString(KEY_VEHICLE_NAME, null);
	}

	public String getDriverNameLogin() {
		return pref.getString(KEY_DRIVER_NAME, null);
	}

	public String getTelephoneNumberLogin() {
		return pref.getString(KEY_TELEPHONE, null);
	}


	/**
	 * Never null: false when nothing is stored.
	 */
	public Boolean getAvailableStatus() {
		return pref.getBoolean(KEY_AVAILABLE, false);
	}

	public void setAvailableStatus(boolean available) {

		editor.putBoolean(KEY_AVAILABLE, available);
		editor.commit();
	}

	/**
	 * False when nothing is stored.
	 */
	public boolean getHayQueHacerTracking() {
		return pref.getBoolean(KEY_HAY_QUE_HACER_TRACKING, false);
	}

	public void setHayQueHacerTracking(boolean hayQueHacerTracking) {

		editor.putBoolean(KEY_HAY_QUE_HACER_TRACKING, hayQueHacerTracking);
		editor.commit();
	}


	/**
	 * Milliseconds. 30000 when nothing is stored, TrackingService's default.
	 */
	public long getInterval_gps() {
		return pref.getLong(KEY_INTERVAL_GPS, TrackingService.DEFAULT_INTERVALO_REFRESCO_UBICACIONES);
	}

	public void setInterval_gps(long interval_gps) {

		editor.putLong(KEY_INTERVAL_GPS, interval_gps);
		editor.commit();
	}

	/**
	 * Milliseconds. 27000 when nothing is stored, TrackingService's default.
	 */
	public long getFastest_interval_gps() {
		return pref.getLong(KEY_FASTEST_INTERVAL_GPS, TrackingService.DEFAULT_MAXIMO_INTERVALO_REFRESCO_UBICACIONES);
	}

	public void setFastest_interval_gps(long fastest_interval_gps) {

		editor.putLong(KEY_FASTEST_INTERVAL_GPS, fastest_interval_gps);
		editor.commit();
	}

	/**
	 * Milliseconds between sends to the WS. 120000 when nothing is stored, TrackingService's
	 * default. The value is kept as given, so a zero or negative period reaches the caller.
	 */
	public long getTimerEnviosWsPeriodo() {
		return pref.getLong(KEY_TIMER_ENVIOS_WS_PERIODO, TrackingService.DEFAULT_TIMER_ENVIOS_WS_PERIODO);
	}

	public void setTimerEnviosWsPeriodo(long timerEnviosWsPeriodo) {

		editor.putLong(KEY_TIMER_ENVIOS_WS_PERIODO, timerEnviosWsPeriodo);
		editor.commit();
	}

	/**
	 * Largest accepted GPS accuracy, in metres. 85 when nothing is stored, TrackingService's
	 * default.
	 */
	public int getAccurarcyGPS() {
		return pref.getInt(KEY_ACCURACY_GPS, TrackingService.DEFAULT_VALOR_ACCURACY_GPS);
	}

	public void setAccurarcyGPS(int accuracyGPS) {

		editor.putInt(KEY_ACCURACY_GPS, accuracyGPS);
		editor.commit();
	}


	/**
	 * -1 when nothing is stored.
	 */
	public int getFleetId() {
		return pref.getInt(KEY_FLEET_ID, DEFAULT_FLEET_ID);
	}

	public void setFleetId(int fleetId) {

		editor.putInt(KEY_FLEET_ID, fleetId);
		editor.commit();
	}

	public void setFleetName(String fleetName) {

		editor.putString(KEY_FLEET_NAME, fleetName);
		editor.commit();
	}


	/**
	 * Textos de los mensajes predefinidos unidos por '|'. Returns "" when nothing is stored,
	 * never null, so split gives a single empty entry.
	 */
	public String getPredefinedMessages() {
		return pref.getString(KEY_PREDEFINED_MESSAGES, "");
	}

	public void setPredefinedMessages(String predefinedMessages) {

		editor.putString(KEY_PREDEFINED_MESSAGES, predefinedMessages);
		editor.commit();
	}

	/**
	 * Índices (tipos) de los mensajes predefinidos unidos por '|', en el mismo orden que los
	 * textos. Returns "" when nothing is stored, never null.
	 */
	public String getPredefinedMessagesIndexes() {
		return pref.getString(KEY_PREDEFINED_MESSAGES_INDEXES, "");
	}

	public void setPredefinedMessagesIndexes(String predefinedMessagesIndexes) {

		editor.putString(KEY_PREDEFINED_MESSAGES_INDEXES, predefinedMessagesIndexes);
		editor.commit();
	}


	/**
	 * Id del servicio elegido en la lista de servicios. Null when nothing is stored.
	 */
	public String getServiceId() {
		return pref.getString(KEY_SERVICE_ID, null);
	}

	public void setServiceId(String serviceId) {

		editor.putString(KEY_SERVICE_ID, serviceId);
		editor.commit();
	}

	public void setVisibleServices(boolean visibleServices) {

		editor.putBoolean(KEY_VISIBLE_SERVICES, visibleServices);
		editor.commit();
	}

	public void setVisibleMessages(boolean visibleMessages) {

		editor.putBoolean(KEY_VISIBLE_MESSAGES, visibleMessages);
		editor.commit();
	}


	/**
	 * NONE_ACTIVITY when nothing is stored, or when the stored name is no value of the enum.
	 */
	public ActividadesApps getActividadActualAbierta() {

		String actividad = pref.getString(KEY_ACTIVIDAD_ACTUAL_ABIERTA, null);
		if (actividad == null)
		{
			return ActividadesApps.NONE_ACTIVITY;
		}
		try {
			return ActividadesApps.valueOf(actividad);
		} catch (IllegalArgumentException e) {
			return ActividadesApps.NONE_ACTIVITY;
		}
	}

	/**
	 * Stored by name. A null value counts as NONE_ACTIVITY.
	 */
	public void setActividadActualAbierta(ActividadesApps actividad) {

		editor.putString(KEY_ACTIVIDAD_ACTUAL_ABIERTA, (actividad != null) ? actividad.name() : ActividadesApps.NONE_ACTIVITY.name());
		editor.commit();
	}

}
