/*
 * Request body for Gson serialization, holding route definitions as lists of points written under
 * the "RouteDefinitions" key.
 */
package com.brilabex.aura.isocodes;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class IsoCodesApiRequest {
	@SerializedName("RouteDefinitions")
	@Expose
	private ArrayList<ArrayList<IsoCodesApiPoint>> mRouteDefinitions;

	public void setRouteDefinitions(ArrayList<ArrayList<IsoCodesApiPoint>> routeDefinitions) {
		mRouteDefinitions = routeDefinitions;
	}
}
