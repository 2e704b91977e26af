/*
 * Adds a menu icon to the base header that alternates between sending open and close menu
 * commands, keeping the state in menuOpen. It can also send a back command and, once
 * activateEasternEgg is called, watches the logo for a burst of taps. onRecycle resets the state
 * so the next icon tap sends open again.
 */
package com.branebex.entrix.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;

import com.branebex.entrix.Entrix;
import com.branebex.entrix.R;
import com.branebex.entrix.data.ErrorLog;
import com.sinergia.pageengine.PageEngine;

/**
 * Header with left menu and back button
 */
public class HeaderMenu extends Header {
	/**
	 * Command codes passed as cmd to HeaderListener.onCommand; data is an empty string for all
	 * three.
	 */
	public static int HEADER_CMD_BACK			= 1005;
	public static int HEADER_CMD_OPENMENU 		= 1000;
	public static int HEADER_CMD_CLOSEMENU 		= 1001;
		
	ImageView		menuIcon;
	boolean			menuOpen;
	boolean			hasBack;
	
	public HeaderMenu(Context context, boolean showBack) {
		super(context, R.layout.header_menu);
		menuIcon = (ImageView)header.findViewById(R.id.header_btn_menu);
		menuOpen = false;
		hasBack = showBack;
		
		menuIcon.setOnClickListener( new OnClickListener() {
			public void onClick(View view) {
				onMenuClicked();
			}
		});		
	}
	
	// when menu icon clicked
	protected void onMenuClicked() {
		Entrix.theApp.hideKeyboard();
		if (!menuOpen) {
			dispatchCommand(HEADER_CMD_OPENMENU);
		} else {
			dispatchCommand(HEADER_CMD_CLOSEMENU);
		}
		// Flipped after dispatch, so the command sent reflects the state before the tap.
		menuOpen = !menuOpen;	
	}
	
	// when back button clicked
	protected void onBackClicked() {
		dispatchCommand(HEADER_CMD_BACK);
	}
	
	// five taps on the logo within five seconds open the debug box or the error log
	public void activateEasternEgg() {
		final ImageView view = (ImageView) header.findViewById(R.id.header_logo);
		view.setOnClickListener(new OnClickListener() {
			private int count = 0;
			private long startMillis = 0;
			public void onClick(View v) { 
				count++;
				long curMillis = System.currentTimeMillis();
				if (startMillis == 0) {
					startMillis = curMillis;
				}
				// A gap of over 5000 ms since the window began starts a new window that counts
				// this tap as 1. Taps at 0, 1, 2, 3 and 4 s reach 5 and fire; a sixth tap in the
				// same window gives 6 and does nothing.
				if (curMillis - startMillis  > 5000) {
					startMillis = curMillis;
					count = 1;
				}
				if (count == 5) {
					if (Entrix.DEBUG_MODE) {
						Entrix.theApp.DebugBox();
					} else {
						Entrix.theApp.LongMessageBox(ErrorLog.getErrorLog());
					}
				}
			}
		});
	}	
	
	public void showBackButton() {
		hasBack = true;
	}
	
	public void hideBackButton() {
		hasBack = false;
	}
	
	
	public void onRecycle() {
		Entrix.theApp.hideKeyboard();
		if (menuOpen) menuOpen = false;
	}
	
	Bitmap img_menu_on = PageEngine.loadBitmapFromResource(R.drawable.entrix_menu);
	Bitmap img_menu_off = PageEngine.loadBitmapFromResource(R.drawable.entrix_menu);
}
