package es.selritia.mdtservices;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

/**
 * The full record of one service: the eight fields of the VehicleService it extends, then the detail
 * fields, in the order Call reads them. The no-argument constructor leaves the strings, the time
 * and the status null, the numbers 0 and the flags false. The Date is stored without copying.
 *
 * Parcelable so that ServiceDetailActivity can keep it in its saved state. Every field is written
 * and read back in the same order; the time goes as milliseconds (-1 for null) and the status as
 * its value (null for null).
 */
public class VehicleServiceDetail extends VehicleService implements Parcelable {

	private String description;
	private String customerName;
	private String customerPhone;
	private String street;
	private String streetNumber;
	private String city;
	private String postalCode;
	private String country;
	private double longitude;
	private double latitude;
	private String placeExtraInfo;
	private int numPhotos;
	private boolean hasSignature;
	private boolean hasBarCode;

	public VehicleServiceDetail(){}

	private VehicleServiceDetail(Parcel in) {
		reference = in.readString();
		id = in.readString();
		type = in.readString();
		placeName = in.readString();
		long timeMillis = in.readLong();
		time = (timeMillis != -1) ? new Date(timeMillis) : null;
		modified = in.readByte() != 0;
		cancelled = in.readByte() != 0;
		// fromValue gives back the registered instance, so == comparisons keep working after a
		// restore.
		String statusValue = in.readString();
		status = (statusValue != null) ? ServiceStatus.fromValue(statusValue) : null;
		description = in.readString();
		customerName = in.readString();
		customerPhone = in.readString();
		street = in.readString();
		streetNumber = in.readString();
		city = in.readString();
		postalCode = in.readString();
		country = in.readString();
		longitude = in.readDouble();
		latitude = in.readDouble();
		placeExtraInfo = in.readString();
		numPhotos = in.readInt();
		hasSignature = in.readByte() != 0;
		hasBarCode = in.readByte() != 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Same order as the Parcel constructor above.
		dest.writeString(reference);
		dest.writeString(id);
		dest.writeString(type);
		dest.writeString(placeName);
		dest.writeLong((time != null) ? time.getTime() : -1);
		dest.writeByte((byte) (modified ? 1 : 0));
		dest.writeByte((byte) (cancelled ? 1 : 0));
		dest.writeString((status != null) ? status.getValue() : null);
		dest.writeString(description);
		dest.writeString(customerName);
		dest.writeString(customerPhone);
		dest.writeString(street);
		dest.writeString(streetNumber);
		dest.writeString(city);
		dest.writeString(postalCode);
		dest.writeString(country);
		dest.writeDouble(longitude);
		dest.writeDouble(latitude);
		dest.writeString(placeExtraInfo);
		dest.writeInt(numPhotos);
		dest.writeByte((byte) (hasSignature ? 1 : 0));
		dest.writeByte((byte) (hasBarCode ? 1 : 0));
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public static final Parcelable.Creator<VehicleServiceDetail> CREATOR = new Parcelable.Creator<VehicleServiceDetail>() {
		@Override
		public VehicleServiceDetail createFromParcel(Parcel in) {
			return new VehicleServiceDetail(in);
		}

		@Override
		public VehicleServiceDetail[] newArray(int size) {
			return new VehicleServiceDetail[size];
		}
	};

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getCustomerName() {
		return customerName;
	}

	public void setCustomerName(String customerName) {
		this.customerName = customerName;
	}

	public String getCustomerPhone() {
		return customerPhone;
	}

	public void setCustomerPhone(String customerPhone) {
		this.customerPhone = customerPhone;
	}

	public String getStreet() {
		return street;
	}

	public void setStreet(String street) {
		this.street = street;
	}

	public String getStreetNumber() {
		return streetNumber;
	}

	public void setStreetNumber(String streetNumber) {
		this.streetNumber = streetNumber;
	}

	public String getCity() {
		return city;
	}

	public void setCity(String city) {
		this.city = city;
	}

	public String getPostalCode() {
		return postalCode;
	}

	public void setPostalCode(String postalCode) {
		this.postalCode = postalCode;
	}

	public void setCountry(String country) {
		this.country = country;
	}

	public double getLongitude() {
		return longitude;
	}

	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}

	public double getLatitude() {
		return latitude;
	}

	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}

	public String getPlaceExtraInfo() {
		return placeExtraInfo;
	}

	public void setPlaceExtraInfo(String placeExtraInfo) {
		this.placeExtraInfo = placeExtraInfo;
	}

	public int getNumPhotos() {
		return numPhotos;
	}

	public void setNumPhotos(int numPhotos) {
		this.numPhotos = numPhotos;
	}

	public void setHasSignature(boolean hasSignature) {
		this.hasSignature = hasSignature;
	}

	public boolean isHasBarCode() {
		return hasBarCode;
	}

	public void setHasBarCode(boolean hasBarCode) {
		this.hasBarCode = hasBarCode;
	}
}
