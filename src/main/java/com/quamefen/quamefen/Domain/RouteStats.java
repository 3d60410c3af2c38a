package com.quamefen.quamefen.Domain;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

import lombok.Data;
import lombok.ToString;

@Data@ToString
public class RouteStats implements Serializable {
	/**
	 * Name of the user.
	 */
	@SerializedName("user")
	private String user;

	/**
	 * Total time of the route.
	 */
	@SerializedName("time")
	private long time;

	/*
	* Total distance of the route.
	* */
	@SerializedName("distance")
	private long distance;

	/**
	 *Maximum speed of the route.
	 */
	@SerializedName("speedMax")
	private float speedMax;
	/**
	 * Minimum speed of the route.
	 */
	@SerializedName("speedMin")
	private float speedMin;
	/**
	 * Average route speed.
	 */
	@SerializedName("speedAverage")
	private float speedAverage;
	/**
	 * Route slope.
	 */
	@SerializedName("desnivel")
	private float slope;
	/*
	* Current speed.
	*/
	private float speed;
	/**
	 * Transient fields are skipped by both Java serialization and Gson. After a round trip,
	 * currentLocation is null and stageDistanceReached is false. The speed field is not transient,
	 * so it is kept under its own field name.
	 */
	private transient LatLong currentLocation;

	private transient boolean stageDistanceReached;

	public RouteStats(){

	}

	/**
	 * The user and slope fields are not set here, so they keep null and 0.
	 */
	public RouteStats(long time, long distance, float speedMax, float speedMin, float speedAverage, float speed, LatLong currentLocation, boolean stageDistanceReached){
		this.time=time;
		this.distance=distance;
		this.speedMax=speedMax;
		this.speedMin=speedMin;
		this.speedAverage=speedAverage;
		this.speed=speed;
		this.currentLocation=currentLocation;
		this.stageDistanceReached=stageDistanceReached;
	}
}
