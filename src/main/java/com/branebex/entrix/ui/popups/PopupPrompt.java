/*
 * Dialog with a title, a message, a text field and two labeled buttons, which returns the typed
 * text as command data. OK sends CMD_YES only for non-blank text; Cancel sends CMD_NO. Both close
 * through the inherited dispatchCommand.
 */
package com.branebex.entrix.ui.popups;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.branebex.entrix.Entrix;
import com.branebex.entrix.R;

public class PopupPrompt extends PopupMessage {

	String yes,no;
	/**
	 * Public so callers can read or preset the field. It is set inside createContent, so it is
	 * null until the interface is built.
	 */
	public EditText edit;
	
	public PopupPrompt(Context context,String title, String message,String yes, String no) {
		super(context,title,message);
		this.yes=yes;
		this.no=no;
	}
	
	@Override 
	protected ViewGroup createContent(){

		LayoutInflater li = (LayoutInflater) this.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Final so the OK listener can look the field up again in this inflated tree.
        final ViewGroup v = (ViewGroup) li.inflate(R.layout.popup_prompt_new, null);
        
        TextView textView=(TextView) v.findViewById(R.id.popup_message_title);
        textView.setTypeface(Entrix.theApp.Futura_Bold);
        textView.setText(title);
        
        textView=(TextView) v.findViewById(R.id.popup_message_message);
        textView.setTypeface(Entrix.theApp.Futura_Regular);
        textView.setText(message);
        
        Button button=(Button)v.findViewById(R.id.popup_message_ok);
        button.setTypeface(Entrix.theApp.Futura_Bold);
        button.setText(this.yes);
        button.setOnClickListener(new OnClickListener() { @Override public void onClick(View view) {
        	// only accept non-blank input
        	EditText edit=(EditText)v.findViewById(R.id.popup_message_edit);
        	// trim() makes whitespace-only input count as blank, so "  " leaves the popup open and
        	// sends nothing. Accepted text is sent untrimmed: input " abc " is sent as " abc ".
        	if(edit!=null && !edit.getText().toString().trim().equals(""))
        		dispatchCommand(PopupListener.CMD_YES,true,edit.getText().toString());
        }});

        button=(Button)v.findViewById(R.id.popup_message_cancel);
        button.setTypeface(Entrix.theApp.Futura_Bold);
        button.setText(this.no);
        button.setOnClickListener(new OnClickListener() { @Override public void onClick(View v) {
        	// Cancel sends CMD_NO with the current text, even if it is empty. It reads the edit
        	// field, which is assigned below before the view can be shown.
        	dispatchCommand(PopupListener.CMD_NO,true,edit.getText().toString());
        }});

        edit=(EditText)v.findViewById(R.id.popup_message_edit);
        edit.setTypeface(Entrix.theApp.Futura_Regular);
        
        return v;
	}
}
