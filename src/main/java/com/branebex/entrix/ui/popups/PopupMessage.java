/*
 * Shows a centered box with a title, a message and an OK button over a full-window layer.
 * showPopup keeps the listener and calls createInterface, which builds the views once and asks
 * createContent for the box. It then places this layout in a focusable full-size PopupWindow
 * anchored to the app's base layout. Subclasses change the box by overriding createContent,
 * getPopupWidth and getPopupHeight, and they reuse dispatchCommand.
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
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.branebex.entrix.Entrix;
import com.branebex.entrix.R;
import com.sinergia.pageengine.PageEngine;

public class PopupMessage extends RelativeLayout implements Popup {

	PopupListener listener;
	PopupWindow pw;
	boolean created = false;
	String title;
	String message;
	public int dimColor = 0x00000000;
	/**
	 * When true, a tap on the layer around the box closes the popup with defaultCommandOnClose.
	 * Like dimColor, it is read only in createInterface, so it must be set before the first
	 * showPopup.
	 */
	public boolean closeOnClickOutside=false;
	/**
	 * Both defaults equal CMD_NO because CMD_LAST has the same value. Unlike dimColor, they are
	 * read when the event fires.
	 */
	public int defaultCommandOnBack=PopupListener.CMD_LAST;
	public int defaultCommandOnClose=PopupListener.CMD_LAST;
	
	public PopupMessage(Context context,String title, String message) {
		super(context);
		this.title=title;
		this.message=message;
	}

	protected ViewGroup createContent(){
		LayoutInflater li = (LayoutInflater) this.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		ViewGroup v = (ViewGroup) li.inflate(R.layout.popup_message_new, null);
        
        TextView textView=(TextView) v.findViewById(R.id.popup_message_title);
        textView.setTypeface(Entrix.theApp.Futura_Bold);
        textView.setText(title);
        
        textView=(TextView) v.findViewById(R.id.popup_message_message);
        textView.setTypeface(Entrix.theApp.Futura_Regular);
        textView.setText(message);
        
        Button button=(Button)v.findViewById(R.id.popup_message_ok);
        button.setTypeface(Entrix.theApp.Futura_Bold);
        button.setOnClickListener(new OnClickListener() { @Override public void onClick(View v) {
        	dispatchCommand(defaultCommandOnBack,true);
        }});

        return v;
	}

	/**
	 * The width is 270 dp in pixels and the height follows the content; both are read once, in
	 * createInterface.
	 */
	protected int getPopupWidth(){
		return PageEngine.getPixelsFromDps(270);
	}

	protected int getPopupHeight(){
		return ViewGroup.LayoutParams.WRAP_CONTENT;
	}
	
	public void createInterface(){
		// The created flag makes repeat calls do nothing, so the view tree and its listeners are
		// built only once per instance.
		if(created)
			return;
		else
			created=true;

		this.setPadding(0, 0, 0, 0);

		// The dim layer is added first, so the box added after it is drawn on top of it.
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

        // Only the first back-key event is handled. Repeats of a held key return false, so one
        // press sends defaultCommandOnBack once.
        setOnKeyListener(new OnKeyListener() {
            public boolean onKey(View v, int keyCode, KeyEvent event) {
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
     * Dismisses and clears the window first, then sends onClose before onCommand. With bClosePopup
     * false, only onCommand is sent and the window stays open.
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
