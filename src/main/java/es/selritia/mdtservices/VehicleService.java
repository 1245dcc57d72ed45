package es.selritia.mdtservices;

import java.util.Date;

/**
 * One service of the vehicle's list. The no-argument constructor leaves the strings, the time and
 * the status null and both flags false; Call fills them in through the setters. The Date is
 * stored without copying. The fields are protected for VehicleServiceDetail's Parcel.
 */
public class VehicleService {

	protected String reference;
	protected String id;
	protected String type;
	protected String placeName;
	protected Date time;
	protected boolean modified;
	protected boolean cancelled;
	protected ServiceStatus status;

	public VehicleService(){}

	public String getReference() {
		return reference;
	}

	public void setReference(String reference) {
		this.reference = reference;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getPlaceName() {
		return placeName;
	}

	public void setPlaceName(String placeName) {
		this.placeName = placeName;
	}

	public Date getTime() {
		return time;
	}

	public void setTime(Date time) {
		this.time = time;
	}

	public void setModified(boolean modified) {
		this.modified = modified;
	}

	public void setCancelled(boolean cancelled) {
		this.cancelled = cancelled;
	}

	/**
	 * Call stores the instance ServiceStatus.fromString returns, so callers compare it with ==.
	 */
	public ServiceStatus getStatus() {
		return status;
	}

	public void setStatus(ServiceStatus status) {
		this.status = status;
	}
}
