/*
 * Holds a comment's text, date, author id, title and rating, all as strings bound to JSON keys.
 * Setters fill it in field by field and getters read it back.
 */
package com.quamefen.quamefen.Domain;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class NewComment implements Serializable {

	@SerializedName("comentario")
	private String comentario;
	@SerializedName("fecha")
	private String fecha;
	@SerializedName("idusuario")
	private String idusuario;
	@SerializedName("titulo")
	private String titulo;
	/**
	 * The rating is kept as a string and is not checked or parsed, so any text or null can be
	 * stored.
	 */
	@SerializedName("valoracion")
	private String valoracion;

	public void setComentario(String comentario){
		this.comentario = comentario;
	}

	public void setFecha(String fecha){
		this.fecha = fecha;
	}

	public void setTitulo(String titulo){
		this.titulo = titulo;
	}

	public void setIdusuario(String idusuario){
		this.idusuario = idusuario;
	}

	public void setValoracion(String valoracion){
		this.valoracion = valoracion;
	}

	public String getFecha(){
		return this.fecha;
	}

	public String getComentario(){
		return this.comentario;
	}

	public String getIdusuario(){
		return this.idusuario;
	}

	public String getTitulo(){
		return this.titulo;
	}

	public String getValoracion(){
		return this.valoracion;
	}

}
