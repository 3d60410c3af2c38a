/*
 * Extends Place with route data bound to JSON keys by Gson, with accessors generated by Lombok.
 * duration, categorizedPlacesRoutes and routeStats are final and are set only through the
 * constructors.
 */
package com.quamefen.quamefen.Domain;

import com.google.gson.annotations.SerializedName;

import java.util.List;

import lombok.Getter;
import lombok.Setter;

public class Route extends Place {
	@Getter
	@SerializedName("duracion")
	private final String duration;
	@Getter
	@SerializedName("lugares_ruta")
	private final List<CategorizedPlacesRoute> categorizedPlacesRoutes;
	@Getter
	@SerializedName("route_stats")
	private final List<RouteStats> routeStats;
	@Getter @Setter
	@SerializedName("ruta")
	private List<LatLong> path;
	@Getter @Setter
	@SerializedName("latLongEnd")
	private LatLong latLongEnd;
	@Getter @SerializedName("municipios")
	private List<Place> towns;
	// Image of the route map
	@Getter @SerializedName("mapa")
	private String map;
	@Getter @Setter @SerializedName("desnivel")
	private String slope;
	@Setter
	@SerializedName("terreno")
	private int idSubfilterGround;
	@Setter
	@SerializedName("categoria")
	private int idSubFilterCategories;
	@SerializedName("ciclismo")
	private int ciclismo;


	/**
	 * Passes id 0, null lists and score 0 to Place, and leaves the three final fields null.
	 */
	public Route() {
		super(0, null, null, 0, null);
		duration = null;
		categorizedPlacesRoutes = null;
		this.routeStats = null;
	}

	public Route(int id, List<String> images, String titleScore, List<String> services, String duration, List<CategorizedPlacesRoute> categorizedPlacesRoutes, List<RouteStats> routeStats) {
		super(id, images, titleScore, 0, services);
		this.duration = duration;
		this.categorizedPlacesRoutes = categorizedPlacesRoutes;
		this.routeStats = routeStats;
	}

	// Check whether it has a route map image that can be displayed
	public boolean hasRouteMapImage() {
		// True only for a non-empty name ending in .png or .jpg, ignoring case. For example
		// "Mapa.PNG" is true, while "map.gif" and "" are false.
		return map != null && map.length() > 0 && (map.toLowerCase().endsWith(".png") || map.toLowerCase().endsWith(".jpg"));
	}

	/**
	 * The JSON key is an int flag: only 1 gives true, and 0 or 2 give false.
	 */
	public boolean getCiclismo(){
		return ciclismo==1;
	}
}
