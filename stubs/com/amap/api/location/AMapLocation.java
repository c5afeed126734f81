// Stand-in for the AMap location SDK (com.amap.api.location.AMapLocation): an android.location.Location with an error code (0 = fix) and address fields from Geocoder.
package com.amap.api.location;

import android.location.Location;

public class AMapLocation extends Location {
	int errorCode;
	String errorInfo = "";
	String province = "";
	String city = "";
	String district = "";
	String street = "";
	String streetNum = "";
	String address = "";

	/**
	 * Package-private here, so only code in this package can build one, unlike the AMap SDK, whose
	 * AMapLocation constructors are public.
	 */
	AMapLocation(Location location) {
		super(location);
	}

	AMapLocation(int errorCode, String errorInfo) {
		super("");
		this.errorCode = errorCode;
		this.errorInfo = errorInfo;
	}

	public int getErrorCode() {
		return errorCode;
	}

	public String getErrorInfo() {
		return errorInfo;
	}

	public String getProvince() {
		return province;
	}

	public String getCity() {
		return city;
	}

	public String getDistrict() {
		return district;
	}

	public String getStreet() {
		return street;
	}

	public String getStreetNum() {
		return streetNum;
	}

	public String getAddress() {
		return address;
	}
}
