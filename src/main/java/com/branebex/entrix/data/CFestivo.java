/*
 * Holds one holiday: its date, null when it did not parse, and its name.
 */
package com.branebex.entrix.data;

import java.util.Date;

public class CFestivo
{
	public Date		fecha;
	public String	nombre;
}
