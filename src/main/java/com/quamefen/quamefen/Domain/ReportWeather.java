/*
 * Bundles a place, a date and five consecutive Weather entries, with accessors generated by
 * Lombok.
 */
package com.quamefen.quamefen.Domain;

import lombok.Data;
import lombok.ToString;

@Data
@ToString
public class ReportWeather {
	private String place;
	private String date;
	private Weather weatherDay1;
	private Weather weatherDay2;
	private Weather weatherDay3;
	private Weather weatherDay4;
	private Weather weatherDay5;
}
