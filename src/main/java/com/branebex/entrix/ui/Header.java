/*
 * Wraps an inflated header layout in a LinearLayout and forwards header commands to one
 * HeaderListener; subclasses reach their controls through the header field and report actions
 * through dispatchCommand.
 */
package com.branebex.entrix.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.branebex.entrix.R;

/**
 * Universal header
 */
public class Header extends LinearLayout {
	public static int HEADER_NORMAL 		= R.layout.header_menu;
	
	protected ViewGroup	header;
	protected HeaderListener		listener;
	
	public Header(Context context, int headerLayout) {
		super(context);
		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflated with no parent, so the XML root's own layout params are dropped; the params
		// below give full width and content height.
		header = (ViewGroup)inflater.inflate(headerLayout, null);
	    LayoutParams layoutParams = new LayoutParams( 
	    	android.view.ViewGroup.LayoutParams.MATCH_PARENT, 
	    	android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
	    addView(header, layoutParams);
	}
	
	public void setHeaderListener(HeaderListener listener) {
		this.listener = listener;
	}

	protected void dispatchCommand(int cmd, String  data) {
		if (listener != null) listener.onCommand(cmd, data);
	}

	protected void dispatchCommand(int cmd) {
		if (listener != null) listener.onCommand(cmd,"");
	}
}
