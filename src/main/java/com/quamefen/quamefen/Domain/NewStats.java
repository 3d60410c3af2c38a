/*
 * Numeric form of a user's route statistics: time, distance and speeds are floats and slope is a
 * long, filled from the same JSON keys that NewRouteStats reads as strings. There are no setters,
 * so values come only from deserialization, and missing keys leave 0.
 */
package com.quamefen.quamefen.Domain;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class NewStats implements Serializable {

	@SerializedName("idusuario")
	private String user;
	@SerializedName("tiempo")
	private float time;
	@SerializedName("distancia_recorrida")
	private float distance;
	@SerializedName("velocidad_maxima")
	private float speedMax;
	@SerializedName("velocidad_media")
	private float speedAverage;
	@SerializedName("desnivel")
	private long slope;

	/**
	 * @return the time
	 */
	public float getTime() {
		return this.time;
	}

	/**
	 * @return the distance
	 */
	public float getDistance() {
		return this.distance;
	}

	/**
	 * @return the user
	 */
	public String getUser() {
		return this.user;
	}

	/**
	 * @return the speedAverage
	 */
	public float getSpeedAverage() {
		return this.speedAverage;
	}

	/**
	 * @return the speedMax
	 */
	public float getSpeedMax() {
		return this.speedMax;
	}

	/**
	 * @return the slope
	 */
	public long getSlope() {
		return this.slope;
	}

}
