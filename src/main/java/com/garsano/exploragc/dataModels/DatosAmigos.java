package com.garsano.exploragc.dataModels;

/**
 * A friend, a pending request or a contact that can be added: the id the server gives it, the
 * name shown and the URL of the profile photo. foto starts empty, because pending requests are
 * built without one and the lists call length() on it.
 */
public class DatosAmigos {
	public int id;
	public String nombre;
	public String foto = "";
	
	public DatosAmigos() {
		super();
	}
	
	public int getId() {
		return id;
	}
	public void setId(int id) {
		this.id = id;
	}
	public String getNombre() {
		return nombre;
	}
	public void setNombre(String nombre) {
		this.nombre = nombre;
	}
	public String getFoto() {
		return foto;
	}
	public void setFoto(String foto) {
		this.foto = foto;
	}
}
