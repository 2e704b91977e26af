/*
 * Shows a full-window dialog with the text from BLELogger.getLogString(-1) and one OK button.
 * showPopup stores the listener, builds the view tree once through createInterface (which calls
 * createContent), then wraps this layout in a focusable PopupWindow. The OK button, the back key
 * and, when enabled, a tap on the dim layer all go through dispatchCommand, which dismisses the
 * window and then tells the listener.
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
import com.branebex.entrix.remote.BLELogger;
import com.sinergia.pageengine.PageEngine;

public class PopupDebug extends RelativeLayout implements Popup {

	/**
	 * Receives close and command callbacks. It is replaced on each showPopup and may be null, in
	 * which case dispatchCommand reports nothing.
	 */
	PopupListener listener;
	/**
	 * Holds the window only while it is shown; dispatchCommand clears it so a second close does
	 * not dismiss again.
	 */
	PopupWindow pw;
	boolean created = false;
	/**
	 * ARGB color of the layer behind the content; the default has alpha zero, so nothing is
	 * dimmed. This and closeOnClickOutside are read only in createInterface, so set them before
	 * the first showPopup.
	 */
	public int dimColor = 0x00000000;
	public boolean closeOnClickOutside=false;
	/**
	 * Both defaults are CMD_LAST, which has the same value as CMD_NO. They are read when the event
	 * fires, so changing them later still takes effect.
	 */
	public int defaultCommandOnBack=PopupListener.CMD_LAST;
	public int defaultCommandOnClose=PopupListener.CMD_LAST;
	
	public PopupDebug(Context context) {
		super(context);
	}

	protected ViewGroup createContent(){
		LayoutInflater li = (LayoutInflater) this.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        ViewGroup v = (ViewGroup) li.inflate(R.layout.popup_debug, null);
        
        TextView textView=(TextView) v.findViewById(R.id.popup_debug_message);
        textView.setTypeface(Entrix.theApp.Futura_Regular);
        // The log text is read once here. Because createInterface builds the views only once,
        // showing the same instance again shows the old text.
        textView.setText(BLELogger.getLogString(-1));
        
        Button button=(Button)v.findViewById(R.id.popup_debug_ok);
        button.setTypeface(Entrix.theApp.Futura_Bold);
        button.setOnClickListener(new OnClickListener() { @Override public void onClick(View v) {
        	dispatchCommand(defaultCommandOnBack,true);
        }});

        return v;
	}

	protected int getPopupWidth(){
		return ViewGroup.LayoutParams.MATCH_PARENT;
	}

	protected int getPopupHeight(){
		return ViewGroup.LayoutParams.MATCH_PARENT;
	}
	
	public void createInterface(){
		if(created)
			return;
		else
			created=true;

		setPadding(0, 0, 0, 0);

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
        addView(content, rparams);

        setBackgroundDrawable(new BitmapDrawable());
        setOnKeyListener(new OnKeyListener() {
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // A held back key repeats with a nonzero count, so one press sends the command
                // only once.
                if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0)) {
                    dispatchCommand(defaultCommandOnBack,true);
                    return true;
                } else
                    return false;
            };
        });
	}
	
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
	
	@Override
	public void showPopup(PopupListener listener) {
		this.listener=listener;
        createInterface();
        pw=new PopupWindow(this,ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT,true);
        pw.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        pw.setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
        pw.setFocusable(true);
        pw.showAtLocation(Entrix.theApp.baseLayout, Gravity.CENTER,0,0);
	}


}
