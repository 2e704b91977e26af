/*
 * Static helpers that find a child view by id under a parent and set it up: fonts, background
 * colors, click handlers, a press tint, plain or HTML text, and tap-to-pick fields for dates,
 * times and options. Each picker setter stores its value in the EditText's tag, a Date for date
 * and time fields or an "index;value" string for options, and the matching getter reads that tag
 * back, so a field must be filled by its setter before its getter is used. Dialogs use theApp as
 * their context.
 */
package com.branebex.entrix.ui;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.text.Editable;
import android.text.Html;
import android.text.InputType;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.TimePicker;

import com.branebex.entrix.Entrix;
import com.branebex.entrix.data.StringUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import org.xml.sax.XMLReader;

public class UIUtils {
	
	/**
	 * Set font type for some View object
	 * @param view
	 * @param typeFace
	 */
	public static void setFont(View view, Typeface typeFace) {
		// Sets the typeface only on text views; any other view is left unchanged.
		if (view instanceof TextView) {
			TextView tv = (TextView)view;
			tv.setTypeface(typeFace);
		} else if (view instanceof Button) {
			Button tv = (Button)view;
			tv.setTypeface(typeFace);
		} else if (view instanceof EditText) {
			EditText tv = (EditText)view;
			tv.setTypeface(typeFace);
		}
	}
	
	/**
	 * Set font type for some view with id=viewId of parent view
	 * @param parent
	 * @param viewId
	 * @param typeFace
	 */
	public static void setFont(View parent, int viewId, Typeface typeFace) {
		// An id with no match under parent is skipped, so one id list can serve layouts that lack
		// some of the views.
		View view = parent.findViewById(viewId);
		if (view != null) setFont(view, typeFace);
	}
	
	/**
	 * set font type for array of views with their ids (viewIds) of parent view
	 * @param parent
	 * @param viewIds
	 * @param typeFace
	 */
	public static void setFont(View parent, int [] viewIds, Typeface typeFace) {
		// Applies the typeface id by id; an empty array does nothing and a null array throws
		// NullPointerException.
		for(int i=0; i<viewIds.length; i++)
			setFont(parent, viewIds[i], typeFace);
	}
	
	/**
	 * Set View with their ids of parent view to some background color 
	 * @param parent
	 * @param viewId
	 * @param color
	 */
	public static void setBackgroundColor(View parent, int viewId, int color) {
		View view = parent.findViewById(viewId);
		if (view != null) view.setBackgroundColor(color);
	}
	
	/**
	 * Set click listener to view with id=viewId in parent view.
	 * @param parent
	 * @param viewId
	 * @param listener
	 */
	public static void setOnClickListener(View parent, int viewId, View.OnClickListener listener) {
		View view = parent.findViewById(viewId); 
		if (view != null) view.setOnClickListener(listener);
	}
	
	/**
	 * A click paints control2 with background. After 300 ms it restores the background it had
	 * before the tap, then calls listener with control. The listener therefore runs late,
	 * not during the click.
	 */
	public static void makeButton(final View control, final View control2, final int background, final UIClickListener listener) {
		control.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {		
				// Read at each tap rather than at setup, so the restore step puts back whatever
				// background the view had at that moment.
				final Drawable orgBackground = control2.getBackground();
				control2.setBackground(new ColorDrawable(background));
				// A Handler built here uses the looper of the thread running onClick, so the
				// delayed restore and the listener call run on that same UI thread.
				Handler handler = new Handler();
				handler.postDelayed(new Runnable() {
				    public void run() {
						control2.setBackground(orgBackground);
						listener.onClick(control);
				    }
				}, 300);
			}
		});		
	}

	public static void makeButton(View control, final UIClickListener listener) {
		// Uses the tapped view itself as the highlight target, with the fixed color 0xffececec.
		makeButton(control, control, 0xffececec, listener);
	}
	
	public static void makeButton(View control, View control2, final UIClickListener listener) {
		makeButton(control, control2, 0xffececec, listener);
	}	
	
	public static void buttonEffect(View button) {
    	if (button != null)
    	{
	        button.setOnTouchListener(new View.OnTouchListener() {
	
	            @Override
	            public boolean onTouch(View v, MotionEvent event) {
	                switch (event.getAction()) {
	                case MotionEvent.ACTION_DOWN: {
	                	if (v.getBackground() != null)
	                	{
		                    // Overlays black at alpha 0x10 on top of the drawable. It is removed
		                    // on ACTION_UP or ACTION_CANCEL.
		                    v.getBackground().setColorFilter(0x10000000, PorterDuff.Mode.SRC_ATOP);
		                    v.invalidate();
	                	}
	                    break;
	                }
	                case MotionEvent.ACTION_CANCEL:
	                case MotionEvent.ACTION_UP: {
	                	if (v.getBackground() != null)
	                	{
		                    // A cancelled gesture also reaches this branch, so the tint is cleared
		                    // either way.
		                    v.getBackground().clearColorFilter();
		                    v.invalidate();
	                	}
	                    break;
	                }
	                }
	                // Returning false leaves the event unconsumed, so the view's own press
	                // handling and click listener still run.
	                return false;
	            }
	        });
    	}
    }	
	
	public static void buttonEffect(View parent, int viewId) {
		View view = parent.findViewById(viewId);
		if (view == null) return;
		buttonEffect(view);
	}
	
	public static void setText(View parent, int viewId, String text) {
		View view = parent.findViewById(viewId);
		// Views that are not TextViews are ignored; instanceof is also false for null.
		if (view != null && view instanceof TextView) {
			TextView tv = (TextView)view;
			tv.setText(text);
		}
	}
	
	public static void setHtmlText(View parent, int viewId, String htmlText) {
		View view = parent.findViewById(viewId);
		if (view != null && view instanceof TextView) {
			TextView tv = (TextView)view;
			// Markup is rendered by Html.fromHtml without the list tag handler used by
			// updateTextToHtml with an id.
			tv.setText(Html.fromHtml(htmlText));
		}
	}	
	
	public static String getText(View parent, int viewId) {
		// The found view must be an EditText or the cast throws; a missing view gives an empty
		// string, otherwise the text is trimmed, so "  ab " returns "ab".
		EditText control = (EditText)parent.findViewById(viewId);
		if (control == null) return "";
		return control.getText().toString().trim(); 
	}
	
	public static void updateTextToHtml(View root) {
		if (root == null) return;
		TextView view = (TextView)root;
		if (view != null) {
			// Re-parses the view's current text as HTML; getText().toString() drops any spans
			// already on it.
			view.setText(Html.fromHtml(view.getText().toString()));
		}
	}
	
	public interface DataChangeListener {
		/**
		 * Called after a picker has written both the new text and the new tag, so the listener can
		 * read either.
		 */
		void onChanged(TextView view);
	}
	
	public static void setDatePicker(View parent, int viewId, long secs, final DataChangeListener listener) {
    	final EditText tf = (EditText) parent.findViewById(viewId);
    	if (tf == null) return;    	
    	// secs counts seconds since the epoch and 0 means no date; for example secs 90 becomes a
    	// Date of 90000 ms.
    	Date date = secs == 0 ? null : new Date(secs * 1000);
    	
    	// The text is cleared each time, but the tag is written only when a date exists, so secs 0
    	// leaves any earlier tag in place.
    	tf.setText("");
    	if (date != null) {
        	tf.setTag(date);
    		tf.setText(StringUtils.formatDate(date));
    	}
    	
    	tf.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
		tf.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Calendar c = Calendar.getInstance();
				// The dialog opens on the stored date, or on today when no tag is set.
				if (tf.getTag() != null) {
					c.setTime((Date)tf.getTag());
				}
				DatePickerDialog dlg = new DatePickerDialog(Entrix.theApp, android.R.style.Theme_Holo_Dialog, 
					new DatePickerDialog.OnDateSetListener() {
				        public void onDateSet(DatePicker datePicker, int selectedYear, int selectedMonth, int selectedDay) {
				        	// A new calendar holds the current time; set(year, month, day) changes
				        	// only the date fields, so the stored Date keeps the present time of
				        	// day. month is zero-based as the picker supplies it.
				        	Calendar cal = new GregorianCalendar();
				        	cal.set(selectedYear,  selectedMonth, selectedDay);
				        	Date chosenDate = cal.getTime();
				        	tf.setText(StringUtils.formatDate(chosenDate));
				        	tf.setTag(chosenDate);
				        	if (listener != null) listener.onChanged(tf);
				        }
				}, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
				final Calendar currentDate = Calendar.getInstance();
				// Caps the picker at the present moment so days after today cannot be chosen.
				dlg.getDatePicker().setMaxDate(currentDate.getTimeInMillis());
				dlg.show();
			}
		});
    }
	
    public static void setDateTimePicker(View parent, int viewId, long secs, final DataChangeListener listener) {
    	final EditText tf = (EditText) parent.findViewById(viewId);
    	if (tf == null) return;    	
    	
    	Date date = secs == 0 ? null : new Date(secs * 1000);
    	
    	tf.setText("");
    	if (date != null) {
        	tf.setTag(date);
    		tf.setText(StringUtils.formatDateTime(date));
    	}    	
    	tf.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
		tf.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				final Calendar c = Calendar.getInstance();
				if (tf.getTag() != null) {
					c.setTime((Date)tf.getTag());
				}
				DatePickerDialog datePickerDialog = new DatePickerDialog(
					Entrix.theApp, android.R.style.Theme_Holo_Dialog,
				    new DatePickerDialog.OnDateSetListener() {
				        public void onDateSet(DatePicker view, final int year, final int month, final int day) {
							// The time dialog opens only after a date is set, preset to the stored
							// or current hour and minute; closing it without choosing leaves the
							// field untouched.
							TimePickerDialog timePickerDialog = new TimePickerDialog(
						    	Entrix.theApp, android.R.style.Theme_Holo_Light_Dialog,
								new TimePickerDialog.OnTimeSetListener() {
									@Override
									public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
										Calendar cal = new GregorianCalendar();
										// Seconds are zeroed; milliseconds are not reset by this
										// call, and getDate drops them anyway by dividing by 1000.
										cal.set(year, month, day, hourOfDay, minute, 0);
										Date chosenDate = cal.getTime();
										tf.setText(StringUtils.formatDateTime(chosenDate));
										tf.setTag(chosenDate);
										if (listener != null) listener.onChanged(tf);
									}
								}, c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), true);
								timePickerDialog.show();
				        	}
				    	}, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
				datePickerDialog.show();
			}
		});
    }
    
    public static void setTimePicker(View parent, int viewId, long secs, final DataChangeListener listener) {
    	final EditText tf = (EditText) parent.findViewById(viewId);
    	if (tf == null) return;    	
    	
    	Date date = secs == 0 ? null : new Date(secs * 1000);
    	
    	tf.setText("");
    	if (date != null) {
        	tf.setTag(date);
    		tf.setText(StringUtils.formatHour(date));
    	}    	
    	
    	tf.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
		tf.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				final Calendar c = Calendar.getInstance();
				if (tf.getTag() != null) {
					c.setTime((Date)tf.getTag());
				}
				TimePickerDialog timePickerDialog = new TimePickerDialog(
					    	Entrix.theApp, android.R.style.Theme_Holo_Dialog,
							new TimePickerDialog.OnTimeSetListener() {
								@Override
								public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
									Calendar cal = new GregorianCalendar();
									// Only hour and minute come from the user; year, month and day
									// are fixed in the code, so getDate on this field returns
									// seconds on that fixed day.
									cal.set(1971, 0, 1, hourOfDay, minute, 0);
									Date date = cal.getTime();
									tf.setText(StringUtils.formatHour(date));
									tf.setTag(date);
									if (listener != null) listener.onChanged(tf);									
								}
							}, c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), true);
							timePickerDialog.show();
			}
		});    	
    }
    
    public static Long getDate(View parent, int viewId, long defaultValue) {
    	EditText tf = (EditText) parent.findViewById(viewId);
    	Date date = null;
    	// A missing field or a null tag returns defaultValue.
    	if (tf == null || tf.getTag() == null) return defaultValue;
    	
    	date = (Date)tf.getTag();
    	
    	if (date == null) return defaultValue;
    	// Converts milliseconds to whole seconds, dropping the remainder: a Date of 90500 ms gives
    	// 90.
    	return date.getTime() / 1000;
    }    
    
    public static Long getDate(View parent, int viewId) {
    	// Default 0 matches the secs value the setters treat as no date.
    	return getDate(parent, viewId, 0);
    }
    
    
    
    /**
	 * Picker option: stored value and displayed title
	 */
	public static class Option {
		/**
		 * value is what getOption returns; title is what the field and the dialog show.
		 */
		String value;
		String title;
		public Option(String value, String title) {
			this.value = value;
			this.title = title;
		}
	}			
    
	public static void setOptionsPicker(View parent, int viewId, final ArrayList<Option> values, String value, final DataChangeListener listener) {
		final EditText tf = (EditText) parent.findViewById(viewId);
    	if (tf == null) return;
		
    	// Titles are copied in list order, so an index into ops is also an index into values.
    	final String[] ops = new String[values.size()];
		int i, position;				
    	for (i=0; i<values.size(); i++) ops[i] = values.get(i).title;
    	
    	tf.setText("");
    	// A null value clears the text but leaves the tag as it was.
    	if (value != null) {
        	// Linear search for the first option whose value equals the given one; if none matches
        	// the loop ends at size and position becomes -1.
        	for (position = 0; position<values.size(); position++) if (values.get(position).value.equals(value)) break;
        	if (position == values.size()) position = -1;
        	if (position != -1) {        			
        		tf.setText(ops[position]); // set intial item
        		// The tag keeps index and value together, e.g. value "B" at index 2 gives "2;B".
        		tf.setTag( (new Integer(position)).toString() + ";" + value);
        	} else {
            	tf.setText(""); // default selection
            	tf.setTag(null);
        	}			
    	}		
    	tf.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
		tf.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				AlertDialog.Builder b = new AlertDialog.Builder(Entrix.theApp);
				b.setTitle("Selecciona una opción");
				
		        /* click event for item selection */
				int checkedItem = -1;
				String tagValue = (String)tf.getTag();
				// The index before the semicolon pre-checks that row; -1 means no row is checked.
				if (tagValue != null) checkedItem = Integer.parseInt(tagValue.split(";")[0]); 
			    b.setSingleChoiceItems(ops, checkedItem, new DialogInterface.OnClickListener() {
			    	public void onClick(DialogInterface dialog, int which) {
			    		String selectedText = ops[which];
		    			tf.setText(selectedText);
			    		Option op = values.get(which);
			    		// The tag is rewritten in the same "index;value" form before the listener
			    		// runs.
			    		tf.setTag((new Integer(which)).toString() + ";" + op.value);
			    		// Closes on a single tap; the builder adds no confirm button.
			    		dialog.dismiss();
			    		if (listener != null) listener.onChanged(tf);
			    	}
			    });
			    
			    // show the dialog
			    b.show();
			}
		});		
	}
	
	public static String getOption(View parent, int viewId, String defaultValue) {
		EditText tf = (EditText) parent.findViewById(viewId);
    	if (tf == null) return defaultValue;
    	String tag = (String)tf.getTag();
    	if (tag == null) return defaultValue;
    	// A limit of -1 keeps trailing empty parts, so a tag "0;" for an empty value yields ""
    	// rather than a missing element.
    	String [] params = tag.split(";", -1);
    	if (params == null) return defaultValue;
    	return params[1];
	}
    
	/**
	 * HTML Link click listener
	 */
	public interface HtmlLinkClickListener {
		void onLinkClicked(String url);
	}
	
	protected static void makeLinkClickable(
			SpannableStringBuilder strBuilder, 
			final URLSpan span,
			final HtmlLinkClickListener listener
	) {
		// Start, end and flags are read before the URLSpan is removed; once detached its positions
		// would read -1.
		int start    = strBuilder.getSpanStart(span);
		int end      = strBuilder.getSpanEnd(span);
        int flags    = strBuilder.getSpanFlags(span);
        ClickableSpan clickable = new ClickableSpan() {
                        public void onClick(View view) {
                        	// The URL goes to the listener; the original URLSpan is removed below,
                        	// so only this handler reacts to the tap.
                        	if (listener != null) listener.onLinkClicked(span.getURL().toString());
                        }
        };
        // The new span reuses the old range and flags, so the link covers the same text.
        strBuilder.setSpan(clickable, start, end, flags);
        strBuilder.removeSpan(span);
	}
	
	protected static void setTextViewHTML(
			TextView text, 
			String html,
			final HtmlLinkClickListener listener
	) {
		// A fresh tag handler per call keeps list numbering and bullet state from carrying over
		// between texts.
		CharSequence sequence = Html.fromHtml(html, null, new MyTagHandler());
		SpannableStringBuilder strBuilder = new SpannableStringBuilder(sequence);
		// Collects every URLSpan over the whole text and swaps each for a clickable one.
		URLSpan[] urls = strBuilder.getSpans(0, sequence.length(), URLSpan.class);
		for(URLSpan span : urls) {
			makeLinkClickable(strBuilder, span, listener);
		}
		text.setText(strBuilder);
		// ClickableSpans react to taps only when the TextView has LinkMovementMethod set.
		text.setMovementMethod(LinkMovementMethod.getInstance());
	}	
	
	public static void updateTextToHtml(View root, int viewId) {
		TextView view = (TextView)root.findViewById(viewId);
		if (view == null) return;
		// Renders list tags through MyTagHandler; links stay as URLSpans here and are not routed
		// to a listener.
		view.setText(Html.fromHtml(view.getText().toString(), null, new MyTagHandler()));
	}
    
	public static void updateTextToHtml(View root, int viewId, final HtmlLinkClickListener listener) {
		TextView view = (TextView)root.findViewById(viewId);
		if (view == null) return;
		setTextViewHTML(view, view.getText().toString(), listener);
	}	

	
	/**
	 * Hack used for HTML list tags that are not handled by Html.fromHtml
	 */
	public static class MyTagHandler implements Html.TagHandler {
	    /**
	     * first flips on every li call; parent and index hold the current list type and the
	     * ordered count.
	     */
	    boolean first = true;
	    String parent = null;
	    int index = 1;

	    @Override
	    public void handleTag(boolean opening, String tag, Editable output,
	            XMLReader xmlReader) {
	        // handleTag runs for both opening and closing tags and ignores the opening flag; ul
	        // and ol set the list type, and ol also restarts the count.
	        if (tag.equals("ul")) 
	        	parent = "ul";
	        else if (tag.equals("ol")) {
	        	parent = "ol";
	        	index = 1;
	        }
	        if (tag.equals("li")) {
	            if (parent.equals("ul")) {  
	                // Since li arrives twice per item, the alternating first flag appends the
	                // bullet on the opening call and skips the closing one.
	                if (first) {
	                    output.append("\n\t\u2022");
	                    first = false;
	                } else {
	                    first = true;
	                }
	            }  
	            else {
	                if (first) {
	                    // Example: "\n\t1. ", then "\n\t2. ". index restarts at each ol tag, so each
	                    // list counts from 1.
	                    output.append("\n\t"+index+". ");
	                    first = false;
	                    index++;
	                } else {
	                    first = true;
	                }
	            }
	        }

	    }
	}
    
}
