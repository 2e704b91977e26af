/*
 * Collects the admin flag and the listed devices for one phone number, from either an XML element
 * or a JSON object, with each device parsed by CDispositivo. While reading it groups devices by
 * installation name into instalaciones. Each name keeps the phone and contact of the first device
 * seen with it. Only the XML constructor sorts the devices, by name ignoring case, while the JSON
 * one keeps the received order.
 */
package com.branebex.entrix.data;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class CPhoneInfo
{
	public String telephone;
	public boolean esAdmin;
	public CDispositivo[] dispositivos;
	public HashMap<String, CInstalacion> instalaciones=new HashMap<String, CInstalacion>();

	public CPhoneInfo(String telephone,Element dom)
	{
		this.telephone=telephone;
		
		esAdmin=XMLUtils.getXMLChildAsBoolean(dom, "EsAdmin", false);

		// getElementsByTagName also finds nested CDispositivo elements, and each match is cast to
		// Element.
		NodeList listaNodosDispositivos=dom.getElementsByTagName("CDispositivo");
		int count=listaNodosDispositivos.getLength();
		dispositivos=new CDispositivo[count];
		for(int j=0;j<count;j++)
		{
			Element dispositivo = (Element)listaNodosDispositivos.item(j);
			dispositivos[j]=new CDispositivo(dispositivo);
			
			String instalacion=dispositivos[j].instalacion;
			
			if(!this.instalaciones.containsKey(instalacion))
			{
				CInstalacion i=new CInstalacion(instalacion);
				i.telefono=dispositivos[j].telInstalacion;
				i.contacto=dispositivos[j].contacto;
				this.instalaciones.put(instalacion,i);
			}
		}
		// The sort runs after the map is filled, so the first-seen installation data follows
		// document order, not name order.
		Arrays.sort(dispositivos,new Comparator<CDispositivo>()
		{
			@Override
			public int compare(CDispositivo dispositivo1, CDispositivo dispositivo2) {
				return dispositivo1.nombre.compareToIgnoreCase(dispositivo2.nombre);
			}
		});
	}

	public CPhoneInfo(String telephone,JsonObject jo)
	{
		this.telephone=telephone;
		
		esAdmin=JsonUtils.getBoolean(jo, "EsAdmin", false);
		JsonArray listaDispositivos=JsonUtils.getArray(jo, "ListaDispositivos");
		if(listaDispositivos==null) listaDispositivos=new JsonArray();	// no list: no devices
		dispositivos=new CDispositivo[listaDispositivos.size()];
		for(int i=0;i<listaDispositivos.size();i++)
		{
			JsonObject jdispositivo=listaDispositivos.get(i).getAsJsonObject();
			dispositivos[i]=new CDispositivo(jdispositivo);
			String instalacion=dispositivos[i].instalacion;
			
			if(!this.instalaciones.containsKey(instalacion))
			{
				CInstalacion ins=new CInstalacion(instalacion);
				ins.telefono=dispositivos[i].telInstalacion;
				ins.contacto=dispositivos[i].contacto;
				this.instalaciones.put(instalacion,ins);
			}
		}
	}
}
