/*
 * Two-button question dialog built on PopupMessage. The button labels come from the caller, and no
 * data is sent with the command.
 */
package com.branebex.entrix.ui.popups;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.branebex.entrix.Entrix;
import com.branebex.entrix.R;

/**
 * Yes sends CMD_YES and no sends CMD_NO. Both close the popup. The back key still sends
 * defaultCommandOnBack, which is CMD_NO by default.
 */
public class PopupQuery extends PopupMessage {

	/**
	 * Labels for the popup_message_ok and popup_message_cancel buttons, in that order.
	 */
	String yes,no;
	
	public PopupQuery(Context context,String title, String message,String yes, String no) {
		super(context,title,message);
		this.yes=yes;
		this.no=no;
	}
	
	@Override 
	protected ViewGroup createContent(){
		LayoutInflater li = (LayoutInflater) this.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Reuses PopupMessage's view ids for the title and message, so only the layout and the
        // extra cancel button differ. The box keeps the inherited 270 dp width and wrapped height.
        ViewGroup v = (ViewGroup) li.inflate(R.layout.popup_query_new, null);
        
        TextView textView=(TextView) v.findViewById(R.id.popup_message_title);
        textView.setTypeface(Entrix.theApp.Futura_Bold);
        textView.setText(title);
        
        textView=(TextView) v.findViewById(R.id.popup_message_message);
        textView.setTypeface(Entrix.theApp.Futura_Regular);
        textView.setText(message);
        
        Button button=(Button)v.findViewById(R.id.popup_message_ok);
        button.setTypeface(Entrix.theApp.Futura_Bold);
        button.setText(this.yes);
        button.setOnClickListener(new OnClickListener() { @Override public void onClick(View v) {
        	// The two-argument dispatchCommand passes null as data, so the listener gets only the
        	// command value: 0 for yes and 1 for no.
        	dispatchCommand(PopupListener.CMD_YES,true);
        }});
        button=(Button)v.findViewById(R.id.popup_message_cancel);
        button.setTypeface(Entrix.theApp.Futura_Bold);
        button.setText(this.no);
        button.setOnClickListener(new OnClickListener() { @Override public void onClick(View v) {
        	dispatchCommand(PopupListener.CMD_NO,true);
        }});

        return v;
	}
}
