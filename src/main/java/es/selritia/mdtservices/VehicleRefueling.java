/*
 * Records one refueling with liters, amount, a full-tank flag and a time. These are set by the
 * four-argument constructor or through setters.
 */
package es.selritia.mdtservices;

import java.util.Date;

public class VehicleRefueling {
	
	/**
	 * Liters and amount are unchecked doubles; the no-argument constructor leaves them 0, full
	 * false and time null.
	 */
	private double liters;
	private double amount;
	private boolean full;
	private Date time;
	
	public VehicleRefueling(){}
	
	public VehicleRefueling(double liters, 
			double amount, 
			boolean full, 
			Date time) {
		super();
		this.liters = liters;
		this.amount = amount;
		this.full = full;
		this.time = time;
	}


	public double getLiters() {
		return liters;
	}
	
	public void setLiters(double liters) {
		this.liters = liters;
	}
	
	public double getAmount() {
		return amount;
	}
	
	public void setAmount(double amount) {
		this.amount = amount;
	}
	
	public boolean isFull() {
		return full;
	}
	
	public void setFull(boolean full) {
		this.full = full;
	}
	
	public Date getTime() {
		return time;
	}
	
	public void setTime(Date time) {
		this.time = time;
	}	
}
