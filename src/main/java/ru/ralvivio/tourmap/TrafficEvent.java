/*
 * A traffic event with time, name, code, details and position, plus a constructor for copying one.
 */
package ru.ralvivio.tourmap;

import java.util.Date;

class TrafficEvent {

    public Date time;
    public String name;
    public String code;
	public String details;
	public double latitude;
	public double longitude;

	/**
	 * Builds new String objects from each argument but keeps the given Date itself.
	 */
	public TrafficEvent(Date time, String name, String code, String details, double latitude, double longitude)
	{
	    this.time = time;
		this.name = new String(name);
		this.code = new String(code);
		this.details = new String(details);
		this.latitude = latitude;
		this.longitude = longitude;
	}
	
	public TrafficEvent(TrafficEvent other)
	{
	    // The Date is shared with other rather than cloned, so changing it in either object
	    // changes both.
	    this.time = other.time;
		this.name = new String(other.name);
		this.code = new String(other.code);
		this.details = new String(other.details);
		this.latitude = other.latitude;
		this.longitude = other.longitude;
	}
}
