/*
 * Message dialog with a taller, fixed-height box from the popup_longmessage layout; the window,
 * dim layer, back key and dispatch handling all come from PopupMessage.
 */
package com.branebex.entrix.ui.popups;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.branebex.entrix.Entrix;
import com.branebex.entrix.R;
import com.sinergia.pageengine.PageEngine;

public class PopupLongMessage extends PopupMessage {
	
	public PopupLongMessage(Context context,String title, String message) {
		super(context,title,message);
	}
	
	/**
	 * Replaces the parent's content with a title, message and OK button from popup_longmessage.
	 * The cast requires that layout's root to be a RelativeLayout.
	 */
	@Override 
	protected RelativeLayout createContent(){

		LayoutInflater li = (LayoutInflater) this.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        RelativeLayout v = (RelativeLayout) li.inflate(R.layout.popup_longmessage, null);
        
        TextView textView=(TextView) v.findViewById(R.id.popup_message_title);
        textView.setTypeface(Entrix.theApp.Futura_Bold);
        textView.setText(title);
        
        textView=(TextView) v.findViewById(R.id.popup_message_message);
        textView.setTypeface(Entrix.theApp.Futura_Regular);
        textView.setText(message);
        
        Button button=(Button)v.findViewById(R.id.popup_message_ok);
        button.setTypeface(Entrix.theApp.Futura_Bold);
        button.setOnClickListener(new OnClickListener() { @Override public void onClick(View v) {
        	// OK sends CMD_YES directly, not defaultCommandOnBack as PopupMessage does.
        	dispatchCommand(PopupListener.CMD_YES,true);
        }});

        return v;
	}

	/**
	 * Fixes the height at 400 dp converted to pixels. The width stays the parent's 270 dp, so the
	 * box is 270 by 400 dp whatever the text length.
	 */
	@Override
	protected int getPopupHeight(){
		return PageEngine.getPixelsFromDps(400);
	}
}
