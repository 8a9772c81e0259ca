/*
 * Holds one position reading in public mutable fields, most of which start at -1 to mark a value
 * that is not yet known. copyFrom overwrites every field from another fix, and isSameAs compares
 * every field exactly, so callers can move fixes between slots and spot a reading that has not
 * changed.
 */
package com.belmeto.lookntell.location;

// Android Location 또는 NMEA 문장에서 파싱된 위치 정보를 담는다.
public class LocationFix {

	public long timeMillis = 0;  // 해당 정보를 수신한 시각(UNIX 시간)
	/**
	 * A negative value means the time of day is unknown, and LocationInfo rejects or drops fixes
	 * whose value is below zero.
	 */
	public long timeOfDayMillis = -1;  // 하루 기준 시각(밀리초)

	public double latitude = -1;
	public double longitude = -1;
	public int satelliteCount = -1;
	public double hdop = -1; 
	public double speedKmh = -1;
	public double altitude = -1;   // in meters
	public double bearing = -1;
	public boolean valid = false;
	public double geoidHeight = -1.0;
	public int fixQuality = -1;
	public double accuracy = -1;
	public int source = 0;         // 위치 source(1: GPS, 2: 네트워크)

	public LocationFix() {

	}

	public void copyFrom(LocationFix fix) {
		timeMillis = fix.timeMillis;
		timeOfDayMillis = fix.timeOfDayMillis;
		latitude = fix.latitude;
		longitude = fix.longitude;
		satelliteCount = fix.satelliteCount;
		hdop = fix.hdop;
		speedKmh = fix.speedKmh;
		altitude = fix.altitude;
		bearing = fix.bearing;
		valid = fix.valid;
		geoidHeight = fix.geoidHeight;
		fixQuality = fix.fixQuality;
		accuracy = fix.accuracy;
		source = fix.source;
	}

	/**
	 * Returns false for null. Doubles are compared with ==, so two fixes that differ only in
	 * timeMillis are not the same.
	 */
	public Boolean isSameAs(LocationFix fixB) {
		if(fixB == null)
			return false;

		if (this.timeMillis == fixB.timeMillis && 
				this.timeOfDayMillis == fixB.timeOfDayMillis &&
				this.latitude == fixB.latitude &&
				this.longitude == fixB.longitude &&
				this.satelliteCount == fixB.satelliteCount &&
				this.hdop == fixB.hdop &&
				this.speedKmh == fixB.speedKmh &&
				this.altitude == fixB.altitude &&
				this.bearing == fixB.bearing &&
				this.valid == fixB.valid &&
				this.geoidHeight == fixB.geoidHeight &&
				this.fixQuality == fixB.fixQuality &&
				this.accuracy == fixB.accuracy &&
				this.source == fixB.source){

			return true;
		} 

		return false;
	}
}
