/*
 * Represents one feed entry loaded from JSON by Gson, with each field bound to a JSON key through
 * @SerializedName. Reads go through hand-written getters or Lombok @Getter. The author is a nested
 * NewUser, which getUsername turns into a display name. Like and unlike counts and the viewer's
 * own action are the only values with setters. The action is stored as the integer userAccion and
 * exposed as the Interaccion enum by a matching getUserAction/setUserAction pair.
 */
package com.quamefen.quamefen.Domain;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

import lombok.Getter;

public class New implements Serializable {

	@SerializedName("id")
	private String id;
	@SerializedName("webslug")
	@Getter
	private String webslug;
	@SerializedName("slug")
	@Getter
	private String slug;
	@SerializedName("iditem")
	private String iditem;
	@SerializedName("idclon")
	private String idclon;
	@SerializedName("titulo")
	private String titulo;
	@SerializedName("fecha")
	private String fecha;
	@SerializedName("descripcion")
	private String descripcion;
	@SerializedName("comentario")
	private String comentario;
	@SerializedName("type")
	private String type;
	@SerializedName("usuario")
	private NewUser usuario;
	@SerializedName("shared")
	private String shared;
	@SerializedName("imagen")
	private String imagen;
	/**
	 * Starts at 0 when the JSON has no "likes" key; setLikes overwrites it without any range
	 * check.
	 */
	@SerializedName("likes")
	private int likes = 0;
	@SerializedName("unlikes")
	private int unlikes = 0;
	@SerializedName("numComments")
	private String numComments;
	/**
	 * Raw action code read by getUserAction: 0 means none, 1 means like, and any other value means
	 * unlike.
	 */
	@SerializedName("userAccion")
	private int userAccion;

	@SerializedName("userStats")
	private NewStats userStats;

	/**
	 * Stays 0 when the JSON omits "timestamp", so a zero means the value was absent or explicitly
	 * zero.
	 */
	@SerializedName("timestamp")
	@Getter
	private long timestamp = 0;

	/**
	 * Because the boolean field name starts with "is", Lombok names the generated getter
	 * isVideo().
	 */
	@SerializedName("isVideo")
	@Getter
	private boolean isVideo;

	/**
	 * Read through the hand-written hasPlaceholder() below rather than a Lombok getter.
	 */
	@SerializedName("hasPlaceholder")
	private boolean hasPlaceholder;

	public boolean hasPlaceholder() {
		return this.hasPlaceholder;
	}

	/**
	 * @return the id
	 */
	public String getId() {
		return this.id;
	}

	public String getNumComments() {
		return this.numComments;
	}

	public String getIdclon() {
		return this.idclon;
	}

	/**
     * @return the iditem
     */
	public String getIdItem() {
		return this.iditem;
	}

	/**
	 * @return the titulo
	 */
	public String getTitulo() {
		return this.titulo;
	}

	/**
	 * @return the fecha
	 */
	public String getFecha() {
		return this.fecha;
	}

	/**
	 * @return the descripcion
	 */
	public String getDescripcion() {
		return this.descripcion;
	}

	/**
	 * @return the comentario
	 */
	public String getComentario() {
		return this.comentario;
	}

	/**
	 * This is a non-static inner class, so building one in code needs an enclosing New instance.
	 */
	public class Comment implements Serializable{

		@SerializedName("id")
		private String id;
		@SerializedName("comentario")
		private String comentario;
		@SerializedName("fecha")
		private String fecha;
		@SerializedName("usuario")
		private NewUser usuario;


		/**
		 * @return the id
		 */
		public String getId() {
			return this.id;
		}

		/**
		 * @return the comentario
		 */
		public String getComentario() {
			return this.comentario;
		}

		/**
		 * @return the fecha
		 */
		public String getFecha() {
			return this.fecha;
		}

		/**
		 * @return the usuario
		 */
		public NewUser getUsuario() {
			return this.usuario;
		}

	}

	/**
	 * Joins nombre and apellidos with a space and skips any null part; returns "" when there is no
	 * user. For example, nombre "A" and apellidos "B" gives "A B", nombre "A" alone gives "A", and
	 * apellidos "B" alone gives " B" with a leading space.
	 */
	public String getUsername() {
		String usuario = "";

		if(this.usuario != null) {
			if (this.usuario.getNombre() != null) {
				usuario += this.usuario.getNombre();
			}
			if(this.usuario.getApellidos() != null) {
				usuario += " " + this.usuario.getApellidos();
			}

		}

		return usuario;
	}

	/**
	 * Both branches give the same result: the nested user, or null when the JSON had no "usuario".
	 */
	public NewUser getUser() {
		if(this.usuario != null){
			return this.usuario;
		}
		else return null;
	}

	public String getShared() {
		return this.shared;
	}

	public String getImagen() {
		return this.imagen;
	}

	public String getType() {
		return this.type;
	}

	public int getLikes() {
		return likes;
	}

	public void setLikes(int likes) {
		this.likes = likes;
	}

	public int getUnlikes() {
		return unlikes;
	}

	public void setUnlikes(int unlikes) {
		this.unlikes = unlikes;
	}

	/**
	 * The codes come from explicit comparisons, not from ordinal(), so reordering these constants
	 * does not change the stored numbers.
	 */
	public enum Interaccion{
		none,
		like,
		unlike
	}

	/**
	 * Returns the object read from the "userStats" key, or null when that key is missing.
	 */
	public NewStats getRouteStats() {
		return userStats;
	}

	/**
	 * Example: a code of 1 gives like, while 2, -1 or 5 all give unlike.
	 */
	public Interaccion getUserAction() {

		if(userAccion == 0){
			return Interaccion.none;
		}
		else{
			if(userAccion == 1){
				return Interaccion.like;
			}
			else{
				return Interaccion.unlike;
			}
		}

	}

	/**
	 * Any input other than none or like, including null, stores 2, so it reads back as unlike.
	 */
	public void setUserAction(Interaccion userAction) {

		if(userAction == Interaccion.none){
			this.userAccion = 0;
		}
		else{
			if(userAction == Interaccion.like){
				this.userAccion = 1;
			}
			else{
				this.userAccion = 2;
			}
		}

	}

}
