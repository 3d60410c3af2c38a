/*
 * Profile of a user read from JSON by Gson, including personal data, the municipality, a Garmin
 * account link, follow and friend flags, a nested Solicitud and passport status. Accessors mix
 * Lombok @Getter/@Setter with hand-written methods. String flags such as isFollowed and isFriend
 * become booleans only when they are exactly "1".
 */
package com.quamefen.quamefen.Domain;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

import lombok.Getter;
import lombok.Setter;

public class NewUser implements Serializable {

	@SerializedName("id")
	private String id;
	@SerializedName("login")
	private String login;
	@SerializedName("clave")
	private String password;
	@SerializedName("nombre")
	private String nombre;
	@SerializedName("apellidos")
	private String apellidos;
	@SerializedName("descripcion")
	private String descripcion;
	@SerializedName("fechanac")
	private String fechanac;
	@SerializedName("idmunicipio")
	private String idmunicipio;
	/**
	 * The JSON key is "municipioName"; Lombok generates getNombremunicipio, and setNombremunicipio
	 * is written by hand below.
	 */
	@SerializedName("municipioName")
	@Getter
	private String nombremunicipio;
	@SerializedName("imagen")
	private String imagen;
	@SerializedName("deportefavorito")
	private String deportefavorito;
	@SerializedName("privado")
	private String privado;
	/**
	 * The three Garmin fields get Lombok getters but hand-written setters, so all three can be
	 * replaced after loading.
	 */
	@SerializedName("idusuario_garmin")
	@Getter
	private String idusuario_garmin;
	@SerializedName("garmin_oauth_token")
	@Getter
	private String garmin_oauth_token;
	@SerializedName("garmin_oauth_token_secret")
	@Getter
	private String garmin_oauth_token_secret;
	@SerializedName("solicitud")
	@Getter
	private Solicitud solicitud;
	@SerializedName("followers")
	@Getter
	private String followers;
	@SerializedName("isFollowed")
	private String isFollowed;
	@SerializedName("isFriend")
	private String isFriend;
	@SerializedName("emergencias")
	@Getter
	private String emergencias;
	/**
	 * Defaults to false when the JSON omits it; both this field and the two passport fields below
	 * have Lombok getters and setters.
	 */
	@SerializedName("passportActive")
	@Getter @Setter
	private boolean passportActive = false;
	@SerializedName("passportDateFinish")
	@Getter @Setter
	private String passportDateFinish;
	@SerializedName("passportCode")
	@Getter @Setter
	private String passportCode;
	@SerializedName("genero")
	private String genero;

	/**
	 * Only the exact string "1" gives true; null, "0", "true" or " 1" all give false.
	 */
	public boolean getIsFollowed() {

		if(this.isFollowed == null) return false;
		else{
			return this.isFollowed.equals("1");
		}

	}

	/**
	 * Follows the same rule as getIsFollowed: true only when the stored string equals "1".
	 */
	public boolean getIsFriend() {

		if(this.isFriend == null) return false;
		else{
			return this.isFriend.equals("1");
		}

	}

	// Setters:

	public void setGarmin_oauth_token(String oauth_token) {
		this.garmin_oauth_token = oauth_token;
	}

	public void setGarmin_oauth_token_secret(String oauth_token_secret) {
		this.garmin_oauth_token_secret = oauth_token_secret;
	}

	public void setIdusuario_garmin(String user) {
		this.idusuario_garmin = user;
	}

	/**
	 * Unlike the follow and friend flags, privado is stored and returned as raw text with no
	 * conversion.
	 */
	public void setPrivado(String privado){
		this.privado = privado;
	}

	// Getters:

	/**
	 * @return the privado
	 */
	public String getPrivado() {
		return this.privado;
	}



	/**
	 * @return the id
	 */
	public String getId() {
		return this.id;
	}

	/**
	 * @return the apellidos
	 */
	public String getApellidos() {
		return this.apellidos;
	}

	/**
	 * @return the deportefavorito
	 */
	public String getDeportefavorito() {
		return this.deportefavorito;
	}

	/**
	 * @return the descripcion
	 */
	public String getDescripcion() {
		return this.descripcion;
	}

	/**
	 * @return the fechanac
	 */
	public String getFechanac() {
		return this.fechanac;
	}

	/**
	 * @return the genero
	 */
	public String getGenero() {
		return this.genero;
	}

	/**
	 * @return the idmunicipio
	 */
	public String getIdmunicipio() {
		return this.idmunicipio;
	}

	/**
	 * @return the imagen
	 */
	public String getImagen() {
		return this.imagen;
	}

	/**
	 * @return the login
	 */
	public String getLogin() {
		return this.login;
	}

	/**
	 * @return the nombre
	 */
	public String getNombre() {
		return this.nombre;
	}

	// Setters:
	public void setApellidos(String apellidos) {
		this.apellidos = apellidos;
	}

	public void setDeportefavorito(String deportefavorito) {
		this.deportefavorito = deportefavorito;
	}

	public void setFechanac(String fechanac) {
		this.fechanac = fechanac;
	}

	public void setDescripcion(String descripcion) {
		this.descripcion = descripcion;
	}

	public void setId(String id) {
		this.id = id;
	}

	public void setGenero(String genero) {
		this.genero = genero;
	}

	public void setIdmunicipio(String idmunicipio) {
		this.idmunicipio = idmunicipio;
	}

	public void setNombremunicipio(String nombremunicipio) {
		this.nombremunicipio = nombremunicipio;
	}

	public void setImagen(String imagen) {
		this.imagen = imagen;
	}

	public void setLogin(String login) {
		this.login = login;
	}

	public void setNombre(String nombre) {
		this.nombre = nombre;
	}


}
