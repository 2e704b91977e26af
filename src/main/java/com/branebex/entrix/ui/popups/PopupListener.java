/*
 * Callbacks a popup uses to report closing and the chosen command with optional data.
 */
package com.branebex.entrix.ui.popups;

public interface PopupListener {
	public void onCommand(Popup p,int iCommand, Object userdata);
	public void onClose(Popup p);

	
	static final public int CMD_YES=0;
	static final public int CMD_NO=1;
	static final public int CMD_LAST=1;
}
