/*
 * Stores the push registration id in a private shared-preferences file and reads it back. The
 * editor is created once in the constructor and reused by every store call.
 */
package es.selritia.speedmdt;

import android.content.Context;
import android.content.SharedPreferences;

public class FCMManager {

	Context _context;
	SharedPreferences pref;
	
	SharedPreferences.Editor editor;
	
	private static final String PREF_NAME = "speedmdtFCMPref";

	private static final String PROPERTY_REG_ID = "registration_id";
	private static final String PROPERTY_APP_VERSION = "appVersion";
	
	
	public FCMManager(Context context){
		
		_context = context;
		pref = _context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
		editor=pref.edit();
	
	}
	

	public void storeRegistrationId(String regId) {
		
		editor.putString(PROPERTY_REG_ID, regId);
		// commit writes to disk synchronously before returning.
		editor.commit();
	}


	
	public String getRegistrationId() {
		
		// A missing key reads as "", so callers get "" both when no id was ever stored and when an
		// empty id was stored.
		String registrationId=pref.getString(PROPERTY_REG_ID, "");
		if (registrationId.isEmpty())
		{
			return "";
		}
		return registrationId;
	}

}
