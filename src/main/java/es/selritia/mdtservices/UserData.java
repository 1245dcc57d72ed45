package es.selritia.mdtservices;

import java.util.Hashtable;

import org.ksoap2.serialization.KvmSerializable;
import org.ksoap2.serialization.PropertyInfo;

/**
 * Lets ksoap2 write the user of a call as SOAP properties. Index 0 is UtcTime, 1 is Imei, 2 is
 * Pass and 3 is LicensePlate, and all three switch methods below must keep that order. Pass is
 * the driver for the calls that take vPass, and an empty string for the position, event and
 * status calls.
 */
public class UserData implements KvmSerializable {

	private String utcTime;
	private String imei;
	private String pass;
	private String licensePlate;

	public UserData(String utcTime, String imei, String pass, String licensePlate) {
		super();
		this.utcTime = utcTime;
		this.imei = imei;
		this.pass = pass;
		this.licensePlate = licensePlate;
	}

	@Override
	public Object getProperty(int index) {
		// Indexes outside 0..3 give null.
		Object res = null;
		switch(index){
		case 0:
			res = utcTime;
			break;
		case 1:
			res = imei;
			break;
		case 2:
			res = pass;
			break;
		case 3:
			res = licensePlate;
			break;
		default:
			break;
		}
		return res;
	}

	@Override
	public int getPropertyCount() {
		// Must equal the number of indexes the switches handle.
		return 4;
	}

	@Override
	public void getPropertyInfo(int index, Hashtable properties, PropertyInfo info) {
		switch(index){
		case 0:
			info.type = PropertyInfo.STRING_CLASS;
			info.name = "UtcTime";
			break;
		case 1:
			info.type = PropertyInfo.STRING_CLASS;
			info.name = "Imei";
			break;
		case 2:
			info.type = PropertyInfo.STRING_CLASS;
			info.name = "Pass";
			break;
		case 3:
			info.type = PropertyInfo.STRING_CLASS;
			info.name = "LicensePlate";
			break;
		default:
			break;
		}
	}

	@Override
	public void setProperty(int index, Object value) {
		switch(index){
		case 0:
			utcTime = value.toString();
			break;
		case 1:
			imei = value.toString();
			break;
		case 2:
			pass = value.toString();
			break;
		case 3:
			licensePlate = value.toString();
			break;
		default:
			break;
		}
	}

}
