package com.brilabex.aura.isocodes;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * One point of a route definition in an ISO-codes request, in degrees.
 */
public class IsoCodesApiPoint {
	/**
	 * SerializedName sets the JSON keys, so renaming the fields does not change the request.
	 */
	@SerializedName("Latitude")
	@Expose
	private double mLatitude;
	@SerializedName("Longitude")
	@Expose
	private double mLongitude;

	public IsoCodesApiPoint(double latitude, double longitude) {
		mLatitude = latitude;
		mLongitude = longitude;
	}
}
