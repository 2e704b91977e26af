/*
 * Describes one device entry, read from either the JSON or the XML form of the same fields, and
 * decides whether a moment is allowed. enHorario checks the validity dates first and lets basic
 * devices through at that point. For other devices it then rejects holidays and finally defers to
 * the weekly schedule in CDias. The fields also give display text for the schedule and validity.
 * Two hour thresholds grade how long ago the phone info was saved, using the stamp kept by
 * AppSession.
 */
package com.branebex.entrix.data;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.branebex.entrix.EntrixApplication;
import com.branebex.entrix.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class CDispositivo
{
	public static int ENTRIX_TYPE_BASIC=0;
	public static int ENTRIX_TYPE_PREMIUM=1;
	/**
	 * Results of enHorario; the numbers do not follow check order, since holiday is 2 and outside
	 * hours is 3.
	 */
	public static int HORARIO_OK=0;
	public static int HORARIO_FUERADEFECHAS=1;
	public static int HORARIO_FUERADEHORAS=3;
	public static int HORARIO_FESTIVO=2;
	
	/**
	 * Results of getLastUpdate, from recent to overdue.
	 */
	public static int NEEDUPDATE_OK=0;
	public static int NEEDUPDATE_WARNING=1;
	public static int NEEDUPDATE_ERROR=2;
	
	public static int LOG_NONE=0;
	public static int LOG_ERRORS=1;
	public static int LOG_ALL=2;
	
	public String codigo;
	public String codigoNfc;
	public String nombre;
	public String instalacion;
	public String telInstalacion;
	public String contacto;
	public String tipoDispositivo;
	public String versionHardware;
	public String versionFirmware;
	/**
	 * Hours since the last phone info save after which getLastUpdate warns (Aviso1) or errors
	 * (Aviso2); a 0 in either disables both.
	 */
	public long Aviso1ActualizarPermisos;
	public long Aviso2ActualizarPermisos;
	public int entrixType;
	
	public Date fechaInicio;
	public Date fechaFin;
	
	public CDias dias;
	
	public boolean noEntrarFestivos;
	
	public CFestivo[] festivos;
	
	public CDispositivo(JsonObject dispositivo)
	{
		codigo= JsonUtils.getString(dispositivo,"Codigo","");
		codigoNfc= JsonUtils.getString(dispositivo,"CodigoNfc","");
		nombre= JsonUtils.getString(dispositivo,"Nombre","");
		instalacion= JsonUtils.getString(dispositivo,"Instalacion","");
		telInstalacion= JsonUtils.getString(dispositivo,"TelInstalacion","");
		contacto= JsonUtils.getString(dispositivo,"NombreContactoInstalacion","");
		tipoDispositivo= JsonUtils.getString(dispositivo,"TipoDispositivo","");
		versionHardware= JsonUtils.getString(dispositivo,"VersionHardware","");
		versionFirmware= JsonUtils.getString(dispositivo,"VersionFirmware","");
		
		// The value is read as text and then parsed, so a non-numeric string throws
		// NumberFormatException.
		Aviso1ActualizarPermisos=Integer.parseInt(JsonUtils.getString(dispositivo,"Aviso1ActualizarPermisos","0"));
		Aviso2ActualizarPermisos=Integer.parseInt(JsonUtils.getString(dispositivo,"Aviso2ActualizarPermisos","0"));
		
		// Only "1" means basic; any other value, including the empty default, means premium.
		if(tipoDispositivo.equals("1"))
			entrixType=ENTRIX_TYPE_BASIC;
		else
			entrixType=ENTRIX_TYPE_PREMIUM;
		
		// An empty FechaInicio falls back to new Date(0), the epoch, so every later moment passes
		// the start check in enFechas.
		String sFechaEnt= JsonUtils.getString(dispositivo,"FechaInicio","");
		String sFechaSal= JsonUtils.getString(dispositivo,"FechaFin","");
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
		// A date that does not parse is read as no bound (parseDate), and a holiday without a
		// date never matches; the rest of the device is still read.
		fechaInicio= parseDate(format, sFechaEnt, new Date(0));
		if(sFechaSal.equals("0001-01-01T00:00:00")) //Fecha nula de C#
			fechaFin=null;
		else
			fechaFin = parseDate(format, sFechaSal, null);
		
		JsonArray listaDias= JsonUtils.getArray(dispositivo,"ListaDias");
		dias = new CDias(listaDias);
		
		noEntrarFestivos= JsonUtils.getBoolean(dispositivo, "NoEntrarFestivos", false);
		
		JsonArray juListaFestivos= JsonUtils.getArray(dispositivo, "ListaDiasFestivos");
		// Without the list festivos stays null, which esHoyFestivo treats as having no holidays.
		if(juListaFestivos!=null)
		{
			int count=juListaFestivos.size();
			festivos=new CFestivo[count];
			for(int i=0;i<count;i++)
			{
				JsonObject juFestivo=juListaFestivos.get(i).getAsJsonObject();
				CFestivo f=new CFestivo();
				f.fecha = parseDate(format, JsonUtils.getString(juFestivo, "FechaFestivo", ""), null);
				f.nombre = JsonUtils.getString(juFestivo,"NombreFestivo","");
				festivos[i]=f;
			}
		}

	}
	
	/**
	 * Reads the same fields as the JSON constructor with the same fallbacks; holidays come from
	 * CDiaFestivo elements.
	 */
	public CDispositivo(Node dispositivo)
	{
		codigo= XMLUtils.getXMLChildAsString(dispositivo,"Codigo","");
		codigoNfc= XMLUtils.getXMLChildAsString(dispositivo,"CodigoNfc","");
		nombre= XMLUtils.getXMLChildAsString(dispositivo,"Nombre","");
		instalacion= XMLUtils.getXMLChildAsString(dispositivo,"Instalacion","");
		telInstalacion= XMLUtils.getXMLChildAsString(dispositivo,"TelInstalacion","");
		contacto= XMLUtils.getXMLChildAsString(dispositivo,"NombreContactoInstalacion","");
		tipoDispositivo= XMLUtils.getXMLChildAsString(dispositivo,"TipoDispositivo","");
		versionHardware= XMLUtils.getXMLChildAsString(dispositivo,"VersionHardware","");
		versionFirmware= XMLUtils.getXMLChildAsString(dispositivo,"VersionFirmware","");
		
		Aviso1ActualizarPermisos=XMLUtils.getXMLChildAsInt(dispositivo,"Aviso1ActualizarPermisos",0);
		Aviso2ActualizarPermisos=XMLUtils.getXMLChildAsInt(dispositivo,"Aviso2ActualizarPermisos",0);
		
		if(tipoDispositivo.equals("1"))
			entrixType=ENTRIX_TYPE_BASIC;
		else
			entrixType=ENTRIX_TYPE_PREMIUM;
		
		String sFechaEnt=XMLUtils.getXMLChildAsString(dispositivo,"FechaInicio","");
		String sFechaSal=XMLUtils.getXMLChildAsString(dispositivo,"FechaFin","");
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
		fechaInicio = parseDate(format, sFechaEnt, new Date(0));
		if(sFechaSal.equals("0001-01-01T00:00:00"))
			fechaFin=null;
		else
			fechaFin = parseDate(format, sFechaSal, null);
		
		Element listaDias = XMLUtils.getXMLChildAsElement(dispositivo,"ListaDias");
		dias = new CDias(listaDias);
		
		noEntrarFestivos = XMLUtils.getXMLChildAsBoolean(dispositivo,"NoEntrarFestivos",false);
		
		Element listaFestivos = XMLUtils.getXMLChildAsElement(dispositivo,"ListaDiasFestivos");
		if(listaFestivos!=null)
		{
			NodeList listaNodosFestivos=listaFestivos.getElementsByTagName("CDiaFestivo");
			int count=listaNodosFestivos.getLength();
			festivos=new CFestivo[count];
			for(int i=0;i<count;i++)
			{
				CFestivo f=new CFestivo();
				f.fecha = parseDate(format, XMLUtils.getXMLChildAsString(listaNodosFestivos.item(i),"FechaFestivo",""), null);
				f.nombre = XMLUtils.getXMLChildAsString(listaNodosFestivos.item(i),"NombreFestivo","");
				festivos[i]=f;
			}
		}
	}
	
	/**
	 * An empty or malformed date is printed and read as the given default: the start of time for a
	 * start date, no end date, no holiday.
	 */
	private static Date parseDate(SimpleDateFormat format, String fecha, Date otherwise)
	{
		try
		{
			return format.parse(fecha);
		}
		catch (ParseException e)
		{
			e.printStackTrace();
			return otherwise;
		}
	}
	
	/**
	 * "3.2.1" gives 3; a first part that is not all digits, such as "v3" or an empty version,
	 * gives 0.
	 */
	public int getMajorFirmwareVersion()
	{
		String splf[]=versionFirmware.split("\\.");
		if(splf[0].matches("\\d+"))
			return Integer.parseInt(splf[0]);
		return 0;
	}
	
	public int getMajorHardwareVersion()
	{
		String splf[]=versionHardware.split("\\.");
		if(splf[0].matches("\\d+"))
			return Integer.parseInt(splf[0]);
		return 0;
	}
	
	private String formatDate(Date fecha)
	{
		// Day and month without leading zeros, in the default time zone.
		SimpleDateFormat df=new SimpleDateFormat("d-M-yyyy");

		return df.format(fecha);
	}
	
	/**
	 * Basic devices have no weekly schedule to show, so a fixed resource string stands in.
	 */
	public String getHorarios()
	{
		if(entrixType==ENTRIX_TYPE_BASIC)
		{
			String horarios=EntrixApplication.context.getString(R.string.horario_basic);
			return horarios;
		}
		
		return dias.toString();
	}
	
	/**
	 * Builds a line with the validity range, or only the start date when there is no end date, and
	 * adds a line when noEntrarFestivos is set. Basic devices get an empty string.
	 */
	public String getValid()
	{
		if(entrixType==ENTRIX_TYPE_BASIC)
		{
			return "";
		}
		StringBuilder valido=new StringBuilder("");
		if(fechaFin!=null)
		{
			if(valido.length()>0)
				valido.append("\n");
			valido.append(EntrixApplication.context.getString(R.string.horario_valido_de)+" "+formatDate(fechaInicio)+" "+EntrixApplication.context.getString(R.string.horario_valido_a)+" "+formatDate(fechaFin)+".");
		}
		else
		{
			if(valido.length()>0)
				valido.append("\n");
			valido.append(EntrixApplication.context.getString(R.string.horario_valido_desde)+" "+formatDate(fechaInicio)+".");
		}

		if(noEntrarFestivos)
		{
			if(valido.length()>0)
				valido.append("\n");
			valido.append(EntrixApplication.context.getString(R.string.horario_nofestivos)+".");
		}

		return valido.toString();
	}

	/**
	 * Compares calendar days as yyyy-MM-dd strings in the default time zone, so the time of day is
	 * ignored; holidays without a parsed date are skipped.
	 */
	private boolean esHoyFestivo(Date fecha)
	{
		if(festivos==null)
			return false;
		
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		String sFechaActual = sdf.format(fecha);
		for(int i=0;i<festivos.length;i++)
		{
			if(festivos[i].fecha!=null && sdf.format(festivos[i].fecha).equals(sFechaActual))
				return true;
		}
		return false;
	}
	
	/**
	 * Both bounds are inclusive to the millisecond, so an end given as T00:00:00 leaves the rest
	 * of that day outside.
	 */
	private boolean enFechas(Date date)
	{
		if(date.getTime()<fechaInicio.getTime())
			return false;
		if(fechaFin==null)
			return true;
		
		if(date.getTime()>fechaFin.getTime())
			return false;
		
		return true;
	}
	
	/**
	 * A basic device outside its dates is still rejected, but only premium devices get the holiday
	 * and hours checks.
	 */
	public int enHorario(Date date)
	{
		if(!enFechas(date))
			return HORARIO_FUERADEFECHAS;
		
		if(entrixType==ENTRIX_TYPE_BASIC)
			return HORARIO_OK;
		
		if(esHoyFestivo(date))
			return HORARIO_FESTIVO;
		
		if(!dias.enHorario(date))
			return HORARIO_FUERADEHORAS;
		
		return HORARIO_OK;
	}

	/**
	 * Uses the device's current clock.
	 */
	public int enHorario()
	{
		return enHorario(new Date());
	}
	
	
	/**
	 * Example with Aviso1=24 and Aviso2=48: 30 hours since the last save is 108,000,000 ms, above
	 * 86,400,000 but not above 172,800,000, so the result is WARNING. With no save at all the
	 * stamp is 0, the gap is the whole epoch time, and the result is ERROR.
	 */
	public int getLastUpdate()
	{
		if(Aviso1ActualizarPermisos==0 || Aviso2ActualizarPermisos==0)
			return NEEDUPDATE_OK;

		long ultimaActualizacion=AppSession.getLastUpdate();
	    long ahora=System.currentTimeMillis();

	    long diferencia=ahora-ultimaActualizacion;

	    //Los avisos vienen en horas
	    if(diferencia>Aviso2ActualizarPermisos*1*60*60*1000)
	    	return NEEDUPDATE_ERROR;
	    // Reached only when the error threshold was not passed, so ERROR wins when both thresholds
	    // are exceeded.
	    if(diferencia>Aviso1ActualizarPermisos*1*60*60*1000)
	    	return NEEDUPDATE_WARNING;
	    return NEEDUPDATE_OK;
	}
}
