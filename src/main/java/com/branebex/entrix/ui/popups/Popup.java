/*
 * Contract for dialogs that are shown and report their results to a listener.
 */
package com.branebex.entrix.ui.popups;

public interface Popup {
	public void showPopup(PopupListener listener);
}
