/*
 * Holds an application name and key and exposes them to ksoap2 through KvmSerializable, so both
 * travel as string properties of a SOAP object. The index-based methods share one mapping: index 0
 * is the name and index 1 the key. getPropertyCount returns 2 to match that mapping.
 */
package es.selritia.mdtservices;

import java.util.Hashtable;

import org.ksoap2.serialization.KvmSerializable;
import org.ksoap2.serialization.PropertyInfo;

public class AppCredentials implements KvmSerializable {
	
	private String appName;
	private String appKey;
	
	public AppCredentials(){}
	
	public AppCredentials(String appName, String appKey) {
		super();
		this.appName = appName;
		this.appKey = appKey;
	}
	
	public String getAppName() {
		return appName;
	}

	public void setAppName(String appName) {
		this.appName = appName;
	}

	public String getAppKey() {
		return appKey;
	}

	public void setAppKey(String appKey) {
		this.appKey = appKey;
	}
	
	@Override
	public Object getProperty(int index) {
		Object res = null;
		switch(index){
		case 0:
			res = appName;
			break;
		case 1:
			res = appKey;
			break;
		// Any index other than 0 or 1 returns null.
		default:
			break;
		}
		return res;
	}

	@Override
	public int getPropertyCount() {
		return 2;
	}

	@Override
	public void getPropertyInfo(int index, Hashtable properties, PropertyInfo info) {
		switch(index){
		case 0: 
			info.type = PropertyInfo.STRING_CLASS;
			info.name = "AppName";
			break;
		case 1:
			info.type = PropertyInfo.STRING_CLASS;
			info.name = "AppKey";
			break;
		default:
			break;
		}
	}

	@Override
	public void setProperty(int index, Object value) {
		switch(index){
		case 0:
			// value.toString() means a null value throws NullPointerException here and in case 1.
			appName = value.toString();
			break;
		case 1:
			appKey = value.toString();
			break;
		default:
			break;
		}
	}

}
