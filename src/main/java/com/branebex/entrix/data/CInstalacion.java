/*
 * An installation named by its key, holding a phone and contact.
 */
package com.branebex.entrix.data;

public class CInstalacion
{
	public String nombre;
	public String telefono;
	public String contacto;
	
	public CInstalacion(String nombre)
	{
		this.nombre=nombre;
	}
}
