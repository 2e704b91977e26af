/*
 * Shows a dialog whose message is either one plain text or a two-column table of rows. The
 * constructor splits the message into lines and tab-separated columns up front. createContent then
 * fills either a single text view or one inflated row per line, and adds the header and footer
 * text. showPopup builds the views once and wraps them in a focusable PopupWindow, and
 * dispatchCommand closes it before notifying the listener.
 */
package com.branebex.entrix.ui.popups;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.branebex.entrix.Entrix;
import com.branebex.entrix.R;
import com.sinergia.pageengine.PageEngine;

public class PopupSchedule extends RelativeLayout implements Popup {

	PopupListener listener;
	PopupWindow pw;
	boolean created = false;
	String title;
	String message;
	/**
	 * Left and right cells for each line. Both are null when the message has a single line, which
	 * tells createContent to show plain text instead of rows.
	 */
	String []left;
	String []right;
	String header;
	String footer;
	
	public int dimColor = 0x00000000;
	public boolean closeOnClickOutside=false;
	public int defaultCommandOnBack=PopupListener.CMD_LAST;
	public int defaultCommandOnClose=PopupListener.CMD_LAST;
	
	public PopupSchedule(Context context,String title, String message,String header,String footer) {
		super(context);
		this.title=title;
		this.header=header;
		this.footer=footer;
		// Spaces become no-break spaces so a line does not wrap between words, while tabs and
		// newlines stay for the splits below. message must not be null, or replace throws
		// NullPointerException.
		this.message=message.replace(" ", "\u00A0");
		// String.split drops trailing empty strings, so "Mon\t9-18\n" gives one line and is shown
		// as plain text, while "Mon\t9-18\nTue\t9-13" gives two rows.
		String lines[] = this.message.split("\n");
		if(lines.length==1){
			this.left=null;
			this.right=null;
		}
		else{
			this.left=new String[lines.length];
			this.right=new String[lines.length];
			for(int i=0;i<lines.length;i++){
				// A line without a tab, or with nothing after it, gets an empty right column. Text
				// after a second tab is dropped. For example, "Mon\t9-18" gives left "Mon" and
				// right "9-18".
				String col[]=lines[i].split("\t");
				this.left[i]=col[0];
				this.right[i]=col.length>1?col[1]:"";
			}
		}		
	}

	protected ViewGroup createContent(){
		LayoutInflater li = (LayoutInflater) this.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        ViewGroup v = (ViewGroup) li.inflate(R.layout.popup_schedule, null);
        
        TextView textView=(TextView) v.findViewById(R.id.popup_message_title);
        textView.setTypeface(Entrix.theApp.Futura_Bold);
        textView.setText(title);
        
        LinearLayout linLayout=(LinearLayout) v.findViewById(R.id.popup_message_message_container);
        // With null columns the table container is hidden; otherwise the plain text view is
        // hidden, so only one of them takes space.
        if(left==null){
            textView=(TextView) v.findViewById(R.id.popup_message_message);
            textView.setTypeface(Entrix.theApp.Futura_Regular);
            textView.setText(message);
            linLayout.setVisibility(View.GONE);
        }else{
        	textView=(TextView) v.findViewById(R.id.popup_message_message);
        	textView.setVisibility(View.GONE);
        	for(int i=0;i<left.length;i++){
        		// Rows are added in message order and only once, because createInterface does not
        		// rebuild.
        		LinearLayout newLine = (LinearLayout) li.inflate(R.layout.popup_schedule_line, null);
        		((TextView)newLine.findViewById(R.id.popup_schedule_left)).setText(left[i]);
        		((TextView)newLine.findViewById(R.id.popup_schedule_right)).setText(right[i]);
        		linLayout.addView(newLine);
        	}
        }

        // The header and footer are set in both the plain and the table case.
        textView=(TextView) v.findViewById(R.id.popup_message_header);
        textView.setTypeface(Entrix.theApp.Futura_Regular);
        textView.setText(header);
        
        textView=(TextView) v.findViewById(R.id.popup_message_footer);
        textView.setTypeface(Entrix.theApp.Futura_Regular);
        textView.setText(footer);
        
        Button button=(Button)v.findViewById(R.id.popup_message_ok);
        button.setTypeface(Entrix.theApp.Futura_Bold);
        button.setOnClickListener(new OnClickListener() { @Override public void onClick(View v) {
        	// OK uses defaultCommandOnBack, which is CMD_NO unless changed.
        	dispatchCommand(defaultCommandOnBack,true);
        }});

        return v;
	}

	/**
	 * The width comes from PageEngine.getPercentSizeX(80.0) and the height follows the content, so
	 * more rows make the box taller.
	 */
	protected int getPopupWidth(){
		return PageEngine.getPercentSizeX(80.0);
	}

	protected int getPopupHeight(){
		return ViewGroup.LayoutParams.WRAP_CONTENT;
	}
	
	public void createInterface(){
		// Runs only once per instance, so dimColor and closeOnClickOutside must be set before the
		// first showPopup to have any effect.
		if(created)
			return;
		else
			created=true;

		this.setPadding(0, 0, 0, 0);

		View view=new View(this.getContext());
        view.setBackgroundColor(dimColor);
        if(closeOnClickOutside)
        	view.setOnClickListener(new OnClickListener() { @Override public void onClick(View v) {
        		dispatchCommand(defaultCommandOnClose,true);
        	}});
        addView(view,new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        
        ViewGroup content=createContent();
        content.setElevation(PageEngine.getPixelsFromDps(6));

        RelativeLayout.LayoutParams rparams=new RelativeLayout.LayoutParams(getPopupWidth(), getPopupHeight());
        rparams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        rparams.addRule(RelativeLayout.CENTER_VERTICAL);
        addView(content,rparams);
        
        this.setBackgroundDrawable(new BitmapDrawable());

        setOnKeyListener(new OnKeyListener() {
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // A held back key sends the command only on its first event.
                if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0)) {
                	dispatchCommand(defaultCommandOnBack,true);
                    return true;
                } else
                    return false;
            };
        });
	}
	
	public void showPopup(PopupListener listener) {
		this.listener=listener;
        createInterface();
        pw=new PopupWindow(this,ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT,true);
        pw.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        pw.setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
        pw.setFocusable(true);
        pw.showAtLocation(Entrix.theApp.baseLayout, Gravity.CENTER,0,0);
	}
    
    /**
     * Dismisses and clears the window first, then sends onClose before onCommand. Nothing is
     * reported when no listener was given.
     */
    protected void dispatchCommand(int iCommand, boolean bClosePopup) {
		if(bClosePopup==true && pw!=null){
			pw.dismiss();
			pw=null;
		}
		if(listener!=null){
			if(bClosePopup==true)
				listener.onClose(this);
			listener.onCommand(this, iCommand, null);
		}
	}
    
    protected void dispatchCommand(int iCommand, boolean bClosePopup, Object data) {
		if(bClosePopup==true && pw!=null){
			pw.dismiss();
			pw=null;
		}
		if(listener!=null){
			if(bClosePopup==true)
				listener.onClose(this);
			listener.onCommand(this, iCommand, data);
		}
	}
}
