/*
 * Holds a weekly schedule with up to two time windows per day, built from a JSON array or an XML
 * element, and answers whether a moment falls inside it. Each day sits at index 0 for Sunday
 * through 6 for Saturday, which is Calendar's numbering minus one, so enHorario can index the
 * array directly. Times are compared as integers from getHourFromString. The original strings are
 * kept for toString.
 */
package com.branebex.entrix.data;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.branebex.entrix.EntrixApplication;
import com.branebex.entrix.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class CDias
{
	/**
	 * One day's entry: the day name, up to two start/end pairs as text, and their numeric forms,
	 * where -1 marks an empty time.
	 */
	private class CDia
	{
		String dia;
		String horaInicial;
		String horaFinal;
		String horaInicial2;
		String horaFinal2;
		
		int iHoraInicial;
		int iHoraFinal;
		int iHoraInicial2;
		int iHoraFinal2;
		
		public CDia(Element dom)
		{
			dia = XMLUtils.getXMLChildAsString(dom,"DiaSemana","");
			horaInicial = XMLUtils.getXMLChildAsString(dom,"HoraInicial","");
			horaFinal = XMLUtils.getXMLChildAsString(dom,"HoraFinal","");
			horaInicial2 = XMLUtils.getXMLChildAsString(dom,"HoraInicial2","");
			horaFinal2 = XMLUtils.getXMLChildAsString(dom,"HoraFinal2","");
			
			iHoraInicial = getHourFromString(horaInicial);
			iHoraFinal = getHourFromString(horaFinal);
			iHoraInicial2 = getHourFromString(horaInicial2);
			iHoraFinal2 = getHourFromString(horaFinal2);
		}
		
		public CDia(JsonObject object)
		{
			// DiaSemana counts from Monday, so 0 is Lunes and 6 is Domingo; it must lie in 0–6 to
			// index this array.
			String []dias={"Lunes","Martes","Miercoles","Jueves","Viernes","Sabado","Domingo"};
			int iDia= JsonUtils.getInt(object, "DiaSemana", 0);
			dia=dias[iDia];
			
			horaInicial = JsonUtils.getString(object, "HoraInicial","");
			horaFinal = JsonUtils.getString(object, "HoraFinal","");
			horaInicial2 = JsonUtils.getString(object, "HoraInicial2","");
			horaFinal2 = JsonUtils.getString(object, "HoraFinal2","");
			
			iHoraInicial = getHourFromString(horaInicial);
			iHoraFinal = getHourFromString(horaFinal);
			iHoraInicial2 = getHourFromString(horaInicial2);
			iHoraFinal2 = getHourFromString(horaFinal2);
		}

		/**
		 * Maps the Spanish day name to the slot numbering (Domingo 0, Lunes 1 … Sabado 6); an
		 * unrecognised name also lands in slot 0.
		 */
		int getDayOfWeek()
		{
			if(dia.equalsIgnoreCase("Lunes"))
				return 1;
			else if(dia.equalsIgnoreCase("Martes"))
				return 2;
			else if(dia.equalsIgnoreCase("Miercoles"))
				return 3;
			else if(dia.equalsIgnoreCase("Jueves"))
				return 4;
			else if(dia.equalsIgnoreCase("Viernes"))
				return 5;
			else if(dia.equalsIgnoreCase("Sabado"))
				return 6;
			else if(dia.equalsIgnoreCase("Domingo"))
				return 0;
			return 0;
		}
	}
	
	public static final int OUTOFTIME_MARGIN=0;
	
	public CDia[] dias = new CDia[7];

	//return: devuelve un entero entre 0 y 2400 de la hora en formato HH:mm, o -1 si no hay hora
	public static int getHourFromString(String hour)
	{
		if(hour==null || hour.isEmpty())
			return -1;
	
		// Minutes are scaled to hundredths of an hour, so "08:30" gives 800+50=850 and "14:15:30"
		// gives 1400+25=1425. The hours must be the first two characters and the minutes
		// characters 3–4.
		int r=Integer.parseInt(hour.substring(0,2))*100+Integer.parseInt(hour.substring(3,5))*100/60;
		return r;
	}
	
	public CDias(JsonArray listaDias)
	{
		int count=listaDias.size();
		for(int i=0;i<count;i++)
		{
			JsonObject o=listaDias.get(i).getAsJsonObject();
			CDia dia=new CDia(o);
			// A later entry for the same day replaces an earlier one.
			dias[dia.getDayOfWeek()]=dia;
		}
	}
	
	public CDias(Element dom)
	{
		NodeList nodeList = dom.getElementsByTagName("Dia");
		int count=nodeList.getLength();
		for(int j=0;j<count;j++)
		{
			Node node = nodeList.item(j);
			// getElementsByTagName searches all descendants; nodes that are not elements are
			// skipped.
			if (node.getNodeType() == Node.ELEMENT_NODE)
			{
				Element daynode=(Element)node;
				CDia dia=new CDia(daynode);
				dias[dia.getDayOfWeek()]=dia;
			}
		}
	}
	
	private String formatHour(String h)
	{
		if(h==null)
			return "";
		// Keeps only HH:mm, so "08:30:00" becomes "08:30".
		return h.substring(0,5);
	}
	
	public boolean enHorario(Date date)
	{
		//Obtener la hora actual
		SimpleDateFormat sdf=new SimpleDateFormat("HH:mm:ss");
		
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		
		//Obtener el numero de dia de la semana actual
		int i=cal.get(Calendar.DAY_OF_WEEK)-1;
		// getHourFromString drops the seconds, so 09:00:59 compares as 900.
		int time=getHourFromString(sdf.format(date));

		//Hay registro de ese dia?
		if(dias[i]==null)
			return false;

		//Comprobar si la hora entra en los valores especificados
		if(time>=dias[i].iHoraInicial && time<=dias[i].iHoraFinal)
			return true;

		// A day whose first window has no end time is treated as having no second window either.
		if(dias[i].iHoraFinal==-1)
			return false;
		
		// Both bounds are inclusive. An empty second window has bounds of -1 and cannot match,
		// since time is never negative.
		return time>=dias[i].iHoraInicial2 && time<=dias[i].iHoraFinal2;
	}
	
	@Override
	public String toString()
	{
		// Indexed by getDayOfWeek, so position 0 is Sunday.
		String []arrdias=
		{
				EntrixApplication.context.getString(R.string.horario_domingo),
				EntrixApplication.context.getString(R.string.horario_lunes),
				EntrixApplication.context.getString(R.string.horario_martes),
				EntrixApplication.context.getString(R.string.horario_miercoles),
				EntrixApplication.context.getString(R.string.horario_jueves),
				EntrixApplication.context.getString(R.string.horario_viernes),
				EntrixApplication.context.getString(R.string.horario_sabado),
				EntrixApplication.context.getString(R.string.horario_domingo)
		};		

		StringBuffer horarios=new StringBuffer("");
		// Monday to Saturday are listed first and Sunday is appended after the loop, so the text
		// reads Monday-first.
		for(int i=1;i<dias.length;i++)
		{		
			if(dias[i]==null)
				continue;

			if(horarios.length()>0)
				horarios.append("\n");

			horarios.append(arrdias[dias[i].getDayOfWeek()]+"\t"+formatHour(dias[i].horaInicial)+"-"+formatHour(dias[i].horaFinal));
			if(dias[i].horaInicial2!=null && !dias[i].horaInicial2.isEmpty())
				horarios.append(", "+formatHour(dias[i].horaInicial2)+"-"+formatHour(dias[i].horaFinal2));

			
		}
		if(dias[0]!=null)
		{
			if(horarios.length()>0)
				horarios.append("\n");
			horarios.append(arrdias[dias[0].getDayOfWeek()]+"\t"+formatHour(dias[0].horaInicial)+"-"+formatHour(dias[0].horaFinal));
			if(dias[0].horaInicial2!=null && !dias[0].horaInicial2.isEmpty())
				horarios.append(", "+formatHour(dias[0].horaInicial2)+"-"+formatHour(dias[0].horaFinal2));
		}
		
		return horarios.toString();
	}
}
