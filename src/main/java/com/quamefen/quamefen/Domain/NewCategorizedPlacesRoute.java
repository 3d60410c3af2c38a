/*
 * Gson model of a named category with an image URL and its list of Punto places; Lombok @Data
 * supplies accessors, equals, hashCode and toString.
 */
package com.quamefen.quamefen.Domain;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

import lombok.Data;

@Data
public class NewCategorizedPlacesRoute implements Serializable {

	@SerializedName("nombre")
	private String name;

	@SerializedName("img_url")
	private String urlImage;

	@SerializedName("lugares_asociados")
	private List<Punto> associatedPlaces;

}
