/*
 * Hosts the page engine and acts as the shared service point that pages call for dialogs, popups,
 * overlays, the keyboard, permissions and phone calls. onCreate loads typefaces, wipes the stored
 * preferences when their sentinel differs from the current one, and builds a layout with the page
 * engine under a dimming view. After a 500 ms delay it picks the start page: DOORS (with any NFC
 * door id) when a session user exists, PORTADA otherwise. Lifecycle events, activity results,
 * permission results and the back key are forwarded to the current page. The wait spinner and dim
 * layer are reference counted, so each enable call needs a matching disable.
 */
package com.branebex.entrix;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.nfc.NfcAdapter;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputType;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;

import com.branebex.entrix.data.AppSession;
import com.branebex.entrix.data.WSRESTDataManager;
import com.branebex.entrix.remote.BLEChecker;
import com.branebex.entrix.services.UpdateLocalDataWork;
import com.branebex.entrix.ui.pages.PageDoors;
import com.branebex.entrix.ui.pages.PageGlobal;
import com.branebex.entrix.ui.pages.PageHelp;
import com.branebex.entrix.ui.pages.PageInstallDoors;
import com.branebex.entrix.ui.pages.PageInstalls;
import com.branebex.entrix.ui.pages.PageLegal;
import com.branebex.entrix.ui.pages.PagePermissions;
import com.branebex.entrix.ui.pages.PagePhone;
import com.branebex.entrix.ui.pages.PagePortada;
import com.branebex.entrix.ui.pages.PagePrivacy;
import com.branebex.entrix.ui.pages.PageTour;
import com.branebex.entrix.ui.popups.Popup;
import com.branebex.entrix.ui.popups.PopupDebug;
import com.branebex.entrix.ui.popups.PopupListener;
import com.branebex.entrix.ui.popups.PopupLongMessage;
import com.branebex.entrix.ui.popups.PopupMessage;
import com.branebex.entrix.ui.popups.PopupPrompt;
import com.branebex.entrix.ui.popups.PopupQuery;
import com.branebex.entrix.ui.popups.PopupSchedule;
import com.sinergia.pageengine.LogUtils;
import com.sinergia.pageengine.Page;
import com.sinergia.pageengine.PageContext;
import com.sinergia.pageengine.PageEngine;

import java.lang.ref.WeakReference;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/*
----------------------------------------
	Main Class
----------------------------------------
*/

public class MainActivity extends AppCompatActivity {

	// Fonts
	public Typeface Futura_Regular;
	/**
	 * The public typefaces stay null until onCreate loads them from assets, so pages must read
	 * them only after the activity is created.
	 */
	public Typeface Futura_Bold;
	public Typeface Futura_Italic;
	
	public Typeface FuturaCondensed_Regular;
	public Typeface FuturaCondensed_ExtraBold;
	
	// Base Layout
	public RelativeLayout baseLayout;

	// PageEngine
	public PageEngine pages;
	
	// Loading
	RelativeLayout waitLayout;
	/**
	 * waitLayout and waitPopup exist only while waitCount is above zero: setWaitMode builds them
	 * on the first enable and drops both references when the last disable arrives.
	 */
	PopupWindow waitPopup;

	// Screen dimmer
	View dimLayer;

	// Status
	public boolean initialized = false;
	/**
	 * alive becomes true in onCreate and false in onDestroy; onPause, onResume and
	 * onActivityResult return early when it is false, and setWaitMode checks it before dismissing
	 * the spinner.
	 */
	public boolean alive = false;
	public boolean paused = false;
	/**
	 * Written only by the global layout listener in onCreate, which forwards each change to the
	 * pages.
	 */
	public boolean keyboardVisible = false;

	// Busy stack
	int waitCount = 0;
	/**
	 * Reference counts for nested setWaitMode and setDimMode calls; an overlay appears on the step
	 * from 0 to 1 and is hidden when a disable finds the count at 1 or below.
	 */
	int dimCount = 0;
	
	// Session
	public WSRESTDataManager dataManager;

	// Permissions
	private static final int REQUEST_RECEIVE_SMS_PERMISSIONS = 2;
	/**
	 * The permission arrays and request codes are passed together to requestPermissions, and
	 * onRequestPermissionsResult uses the codes to tell the two results apart.
	 */
	private static String[] PERMISSIONS_RECEIVE_SMS = { 
        Manifest.permission.RECEIVE_SMS
    };
	/**
	 * Once set to true, by a successful check or a grant result, the flag lets the verify method
	 * skip the system check; nothing in this class sets it back to false.
	 */
	private boolean hasSMSPermission = false;

	private static final int REQUEST_CALL_PHONE_PERMISSIONS = 3;
	private static String[] PERMISSIONS_CALL_PHONE = { 
        Manifest.permission.CALL_PHONE
    };
	private boolean hasPhonePermissions = false;
	/**
	 * Holds the number to dial while a CALL_PHONE request is outstanding; a grant in
	 * onRequestPermissionsResult dials it and clears it, and callPhone clears it on entry.
	 */
	private String pendingPhoneCall = null;

	// NFC events management
	private Uri pendingNFC = null;

	// Constructor
	public MainActivity()
	{
		super();
		// Created in the constructor, so the data manager exists before onCreate runs; onResume
		// passes it to the pending event sender.
		dataManager = new WSRESTDataManager();
	}


	// Creator
	protected void onCreate(Bundle savedInstanceState)
	{
		// Entrix.theApp is set before anything else runs, so code that reaches the activity
		// through that static sees it from here until onDestroy clears it.
		super.onCreate(savedInstanceState);

		// Save reference to the app
		Entrix.theApp = this;

		// Initialize the BLE checker
		BLEChecker.init();

		// Global references
		alive = true;

		// Load Fonts
		Futura_Regular = Typeface.createFromAsset(getAssets(), "Futura-Medium.ttf");
		Futura_Bold = Typeface.createFromAsset(getAssets(), "Futura-Bold.ttf");
		Futura_Italic = Typeface.createFromAsset(getAssets(), "Futura-MediumItalic.ttf");

		FuturaCondensed_Regular = Typeface.createFromAsset(getAssets(), "Futura-CondensedMedium.ttf");
		FuturaCondensed_ExtraBold = Typeface.createFromAsset(getAssets(), "Futura-CondensedExtraBold.ttf");

		// Fix margins
		View contentView = findViewById(android.R.id.content);
        contentView.setFitsSystemWindows(false); // Prevent the content from adjusting for system UI
        
        // With decor fitting turned off, the window draws behind the system bars; the listener
        // below restores spacing by padding the content view with the system bar insets each time
        // insets are dispatched to it.
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        ViewCompat.setOnApplyWindowInsetsListener(contentView, (view, windowInsets) -> {
            Insets insets = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars());
            view.setPadding(insets.left, insets.top, insets.right, insets.bottom);
            return WindowInsetsCompat.CONSUMED; // Consumes insets so they aren't passed further
        });

    	// Verify if a data upgrade is required
    	SharedPreferences settings = getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);
   		// The stored value defaults to 0 when the key is absent, so on a first run the preferences
   		// are cleared and the sentinel written, unless VERSION_SENTINEL itself equals 0.
   		int versionSentinel = settings.getInt("versionSentinel", 0);
	    
	    if (versionSentinel != Entrix.VERSION_SENTINEL) {
	    	// Preferences are obsolete - reset them
			SharedPreferences.Editor preferencesEditor = settings.edit();

			// clear removes every key in MyPreferences before the new sentinel is written; commit
			// writes synchronously, so the reset is on disk before any page reads the preferences.
			preferencesEditor.clear();
			preferencesEditor.putInt("versionSentinel", Entrix.VERSION_SENTINEL);
			preferencesEditor.commit();
		}
    	
		// Prepare base layout
		baseLayout = new RelativeLayout(this);

		
		// Creates adapter pages
		pages = new PageEngine(this, 0);
		// An opaque light grey in ARGB form, shown behind the pages.
		pages.setBackgroundColor(0xffd9d9d9);

		// These names are the keys passed to jumpToPage, and onNewIntent compares the current page
		// name against "DOORS".
		pages.addPage(new PagePortada(), "PORTADA");
		pages.addPage(new PageGlobal(), "GLOBAL");
		pages.addPage(new PageTour(), "TOUR");
		pages.addPage(new PagePhone(), "PHONE");
		pages.addPage(new PageInstalls(), "INSTALLS");
		pages.addPage(new PageInstallDoors(), "INSTALLDOORS");
		pages.addPage(new PageDoors(), "DOORS");
		pages.addPage(new PagePermissions(), "PERMISSIONS");
		pages.addPage(new PageLegal(), "LEGAL");
		pages.addPage(new PagePrivacy(), "PRIVACY");
		pages.addPage(new PageHelp(), "HELP");

		// Add page adapters
		baseLayout.addView(pages, new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		
		// Dim layer
		dimLayer = new View(this);
		// A half-transparent grey view added after the page engine so it draws on top; it stays
		// invisible until setDimMode raises the count.
		dimLayer.setBackgroundColor(0x80808080);
		dimLayer.setVisibility(View.INVISIBLE);
		baseLayout.addView(dimLayer, new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		
		// Global layout
		setContentView(baseLayout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
	
		// Attach listeners
		final View activityRootView = baseLayout;

		// Keyboard detection compares the full screen height with the root view height: on a 2000
		// px screen a root of 1400 px gives a difference of 600, counted as visible, while 1900 px
		// gives 100, counted as hidden. Only changes are forwarded to the pages.
		activityRootView.getViewTreeObserver().addOnGlobalLayoutListener(
		new ViewTreeObserver.OnGlobalLayoutListener() {

		    @Override
		    public void onGlobalLayout() {

		        int heightDiff = PageEngine.screenHeight - activityRootView.getHeight();

		        boolean visible = (heightDiff > 125);
		        if (keyboardVisible != visible) {
		        	keyboardVisible = visible;
		        	
					pages.notifySoftKeyboardStatus(visible);
		        }
		   }
		});
	
		// For an NDEF discovery launch, the intent's data URI is kept so the delayed start can
		// pass its last path segment to DOORS as doorId.
		Intent intent = getIntent();
		
		LogUtils.d("ENC", "ON NEW ACTIVITY: " + intent.getAction());
		dumpIntentExtras(intent);

		if(NfcAdapter.ACTION_NDEF_DISCOVERED.equals(intent.getAction())){
			pendingNFC = intent.getData();
		}
				
		// Prepare the initial run
		Runnable initRunnable = new Runnable() { public void run() { 

			// Runs once on the main thread after the 500 ms delay posted at the end of onCreate;
			// page metrics are taken from baseLayout before any page is shown.
			LogUtils.d("ENC", "SALTANDO...");
			
			// Initialize page metrics
			pages.initPageEngineMetrics(baseLayout);
	
			// Verify if a session is running to display the initial screen
			if (AppSession.getUserInfo() != null)
			{
				// Go directly to doors
				PageContext ctx = new PageContext();

				// The NFC door id is used only on the logged-in path; without a session the app
				// opens PORTADA and the stored URI is not passed on.
				if (pendingNFC != null) {
					ctx.addParam("doorId", pendingNFC.getLastPathSegment());
				}

				// Background updates are scheduled on both paths, before the first page is
				// entered.
				UpdateLocalDataWork.scheduleUpdates();
				
				pages.jumpToPage("DOORS", ctx);
			}
			else
			{
				UpdateLocalDataWork.scheduleUpdates();

				// Show portada
				pages.jumpToPage("PORTADA", new PageContext());
			}
		}
	};

	LogUtils.d("ENC", "TODO LISTO PARA SALTAR A LA PAGINA PRINCIPAL");
		
	// Start the initial run in 0.5 seconds
	(new Handler()).postDelayed(initRunnable, 500);
}


	// Destructor
	public void onDestroy()
	{
		// Negates global references
		alive = false;
		// From here, code that reaches the activity through Entrix.theApp sees null.
		Entrix.theApp = null;
		
		// Terminate the adapters
		if (pages != null)
			pages.endPages();
		
		super.onDestroy();
	}


	// Pause
	protected void onPause()
	{
		LogUtils.d("ENC", "ON PAUSE");

		if (!alive) return;
			
		// Marks as paused
		paused = true;
		
		// Signal the current adapter
		if (!isFinishing()) {
			// A finishing activity skips the page pause callback; otherwise the current page, when
			// there is one, is told before super.onPause runs.
			Page page = pages.getCurPage();

			if (page != null)
				page.onActivityPause();
		}
		
		super.onPause();

		LogUtils.d("ENC", "END ON PAUSE");
	}


	// Resume
	protected void onResume()
	{		
		super.onResume();

		LogUtils.d("ENC", "ON RESUME");

		if (!alive) return;
		
		// Removes the paused state
		paused = false;
		
		// Log the current intent
		Intent intent = getIntent();
		
		LogUtils.d("ENC", "ON RESUME: " + intent.getAction());
		dumpIntentExtras(intent);
		
		// Signal the page
		LogUtils.d("ENC", "ON RESUME - CALL PAGE onActivityResume");
		
		// The current page is resumed first, and the pending events are sent afterwards with the
		// shared data manager.
		Page page = pages.getCurPage();

		if (page != null)
			page.onActivityResume();

		LogUtils.d("ENC", "END ON RESUME");

		// Send the pending events
		EntrixApplication.sendPendingEvents(dataManager);
	}
	

	// Save instance state
	protected void onSaveInstanceState(Bundle bundle)
	{
		LogUtils.d("ENC", "ON SAVE INSTANCE");

		super.onSaveInstanceState(bundle);
	}
	
	
	// Activity result
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		LogUtils.d("ENC", "ON ACTIVITY RESULT");

		// Results are forwarded to whichever page is current when they arrive, with the same
		// request and result codes.
		if (!alive) return;

		super.onActivityResult(requestCode, resultCode, data);

		// Signal the page
		Page page = pages.getCurPage();

		if (page != null)
			page.onActivityResult(requestCode, resultCode, data);

		LogUtils.d("ENC", "END ON ACTIVITY RESULT");
	}

	
	// New intent assigned
	public void onNewIntent(Intent intent)
	{
		super.onNewIntent(intent);

		LogUtils.d("ENC", "ON ACTIVITY NEW INTENT: " + intent.getAction());
		dumpIntentExtras(intent);

		// With a session, a door id arriving while DOORS is current opens the door in place; from
		// any other page it jumps to DOORS with the id as the doorId parameter. Without a session,
		// the URI is only stored.
		if(NfcAdapter.ACTION_NDEF_DISCOVERED.equals(intent.getAction())){
			pendingNFC = intent.getData();

			if (AppSession.getUserInfo() != null)
			{
				// Go directly to doors
				PageContext ctx = new PageContext();

				if (pendingNFC != null) {
					String pendingDoorId = pendingNFC.getLastPathSegment();

					if (pages.getCurPage().pageName.equals("DOORS")) {
						((PageDoors)pages.getCurPage()).openDoorNFC(pendingDoorId);
					} else {
						ctx.addParam("doorId", pendingDoorId);

						pages.jumpToPage("DOORS", ctx);
					}
				} else {
					pages.jumpToPage("DOORS", ctx);
				}
			}
		}
	}

	/**
	 * Falls back to the activity's own intent when given null, and logs each extra through
	 * Bundle.get, so values of any type are printed through their string form.
	 */
	protected void dumpIntentExtras(Intent intent) {
		Intent i = (intent != null) ? intent : getIntent();
		Bundle bundle = i.getExtras();
		
		if (bundle != null)	{			
			for (String key : bundle.keySet())
			{
				LogUtils.d("ENC", "INTENT EXTRA: " + key + " = " + bundle.get(key));
			}
		} else {
			LogUtils.d("ENC", "INTENT NO EXTRAS");
		}
	}


	// Start
	public void onStart()
	{
		super.onStart();
		
		LogUtils.d("ENC", "ON START");
	}
	
	
	// Stop
	public void onStop()
	{
		super.onStop();
		
		LogUtils.d("ENC", "ON STOP");
	}
	
	
	// Handles hard back keys
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	    // Back is consumed on its first press and tracked, so the back action happens on key up;
	    // repeats from a long press (repeat count above 0) fall through to the default handling.
	    if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
	    	event.startTracking();
	    	return true;
	    }
	    
	    return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
	    // Handled here only when the page history is not empty: a current page decides what back
	    // does through onHardBackButton, and goBack runs only when there is no current page. With
	    // an empty history the default back handling applies.
	    if (keyCode == KeyEvent.KEYCODE_BACK && event.isTracking() && !event.isCanceled() &&
	    	pages != null &&
	    	pages.historyCount() > 0) {
	    	
	    	// Ask current page to consume the event
	    	Page page = pages.getCurPage();

	    	if (page != null)
	    		page.onHardBackButton();
				
	    	else
	    		// Pass event to the stack
	    		pages.goBack();
	    	
	        return true;
	    }
	    
	    return super.onKeyUp(keyCode, event);
	}


	// Returns pixels from dps
	public static int getPixelsFromDps(int dps) {
		// Multiplies by the system display density and truncates: 10 dp at density 2.75 gives
		// 27.5, returned as 27.
		return (int) (dps * Resources.getSystem().getDisplayMetrics().density);
	}
	
	
	// Resize bitmap and frees original
	public Bitmap getResizedBitmap(Bitmap bm, int newWidth, int newHeight) {
	    // Width and height are scaled independently, so the aspect ratio is not kept: 200x100
	    // resized to 50x50 uses scales of 0.25 and 0.5. Passing false as the filter flag turns off
	    // bilinear filtering.
	    int width = bm.getWidth();
	    int height = bm.getHeight();
	    float scaleWidth = ((float) newWidth) / width;
	    float scaleHeight = ((float) newHeight) / height;
	    
	    Matrix matrix = new Matrix();
	    matrix.postScale(scaleWidth, scaleHeight);
	
	    Bitmap resizedBitmap = Bitmap.createBitmap(bm, 0, 0, width, height, matrix, false);
	    // The source bitmap is recycled unless it came back as the result; callers must not use bm
	    // after this returns.
	    if (resizedBitmap != bm) bm.recycle();

	    return resizedBitmap;
	}


	// Returns true if there is conectivity
	public boolean isNetworkAvailable() {
	    // getActiveNetworkInfo returns null when there is no default network, which counts as no
	    // connectivity.
	    ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
	    NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
	    return activeNetworkInfo != null && activeNetworkInfo.isConnected();
	}
	
	
	// Keyboard handlers
	public void hideKeyboard() {
		// getCurrentFocus returns null when no view has focus, and the resulting exception is
		// swallowed, so the call then does nothing.
		try {
			InputMethodManager inputManager = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
			inputManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0); 
		} catch (Exception e) {
		}
	}

	public void showKeyboard(View target) {
		// Focus is requested first so the input method has a focused target; SHOW_IMPLICIT asks
		// for the keyboard without forcing it.
		target.requestFocus();
		
		InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.showSoftInput(target, InputMethodManager.SHOW_IMPLICIT);
	}
	
	
	// Msg box
	public void _NativeMessageBox(String message)
	{
		// Both handlers are empty, so OK or cancel just closes the dialog and nothing is reported.
		AlertDialog alertDialog = new AlertDialog.Builder(this).create();
		alertDialog.setTitle("ENTRIX");
		alertDialog.setMessage(message);
		alertDialog.setButton(getString(R.string.btn_aceptar), new DialogInterface.OnClickListener() {
			
			public void onClick(DialogInterface dialog, int which) {
			}
		});

		alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			
			@Override
			public void onCancel(DialogInterface dialog) {
			}
		});
		
		alertDialog.show();
	}

	public void _NativeMessageBox(final String message, final PopupListener listener)
	{
		AlertDialog alertDialog = new AlertDialog.Builder(this).create();
		alertDialog.setTitle("ENTRIX");
		alertDialog.setMessage(message);
		alertDialog.setButton(getString(R.string.btn_aceptar), new DialogInterface.OnClickListener() {
			
			public void onClick(DialogInterface dialog, int which) {
				if (listener != null) {
					// OK and cancel both report CMD_YES, so listeners cannot tell them apart.
					listener.onCommand(null, PopupListener.CMD_YES, null);
				}
			}
		});

		alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			
			@Override
			public void onCancel(DialogInterface dialog) {
				if (listener != null) {
					// Dismissing with back or an outside tap also reports CMD_YES.
					listener.onCommand(null, PopupListener.CMD_YES, null);
				}
			}
		});
		
		alertDialog.show();
	}
	
	/**
	 * The message argument becomes the input's starting text, not a dialog message; only the title
	 * is shown above the field.
	 */
	public void _NativePrompt(String title, String message, String titleOK, String titleCANCEL, final PopupListener listener)
	{
		// Show the prompt dialog
        final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        final EditText input = new EditText(this);

        alertDialogBuilder.setTitle(title);

        input.setInputType(InputType.TYPE_CLASS_TEXT);
        input.setText(message);

        alertDialogBuilder.setView(input);

        alertDialogBuilder.setPositiveButton(titleOK, new DialogInterface.OnClickListener() {
        	
                @Override
                public void onClick(DialogInterface dialog, int id) {
					if (listener != null) {
						// OK reports CMD_YES with the typed text, cancel reports CMD_NO with no
						// text.
						listener.onCommand(null, PopupListener.CMD_YES, input.getText().toString());
					}
                }
        });
        
        alertDialogBuilder.setNegativeButton(titleCANCEL, new DialogInterface.OnClickListener() {
        	
                @Override
                public void onClick(DialogInterface dialog, int id) {
					if (listener != null) {
						listener.onCommand(null, PopupListener.CMD_NO, null);
					}
                }
        });
        
        // Only the buttons close this dialog, so the listener always receives CMD_YES or CMD_NO.
        alertDialogBuilder.setCancelable(false);
        alertDialogBuilder.show();
	}
	
	/**
	 * Not cancelable, so the listener always gets CMD_YES or CMD_NO from one of the two buttons.
	 */
	public void _NativeConfirm(String message, String titleOK, String titleCANCEL, final PopupListener listener)
	{
		new AlertDialog.Builder(this)
	    .setIcon(android.R.drawable.ic_dialog_alert)
	    .setTitle("ENTRIX")
	    .setMessage(message)
	    .setPositiveButton(titleOK, new DialogInterface.OnClickListener() {

	        public void onClick(DialogInterface dialog, int which) { 
				if (listener != null) {
					listener.onCommand(null, PopupListener.CMD_YES, null);
				}
	        }

	    })

	    .setNegativeButton(titleCANCEL, new DialogInterface.OnClickListener() {

	        public void onClick(DialogInterface dialog, int which) { 
				if (listener != null) {
					listener.onCommand(null, PopupListener.CMD_NO, null);
				}
	        }

	    })
	    
	    .setCancelable(false)
	    .show();
	}
	
	/**
	 * Unlike _NativePrompt, the message is shown as dialog text and the field starts empty.
	 * ctxCancel decides whether back or an outside tap may close it; that path reports nothing to
	 * the listener. The weak reference lets the caller reach the field without keeping it alive
	 * after the dialog is gone.
	 */
	public WeakReference<EditText> _NativePromptWE(String title, String message, String titleOK, String titleCANCEL, boolean ctxCancel, final PopupListener listener)
	{
        final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setTitle(title);
        alertDialogBuilder.setMessage(message);
        alertDialogBuilder.setCancelable(ctxCancel);

        final EditText input = new EditText(this);

        input.setInputType(InputType.TYPE_CLASS_TEXT);

        alertDialogBuilder.setView(input);

        alertDialogBuilder.setPositiveButton(titleOK, new DialogInterface.OnClickListener() {
        	
                @Override
                public void onClick(DialogInterface dialog, int id) {
					if (listener != null) {
						listener.onCommand(null, PopupListener.CMD_YES, input.getText().toString());
					}
                }
        });
        
        alertDialogBuilder.setNegativeButton(titleCANCEL, new DialogInterface.OnClickListener() {
        	
                @Override
                public void onClick(DialogInterface dialog, int id) {
					if (listener != null) {
						listener.onCommand(null, PopupListener.CMD_NO, null);
					}
                }
        });
        
        alertDialogBuilder.setCancelable(ctxCancel);
        alertDialogBuilder.show();

        WeakReference<EditText> editRef = new WeakReference<EditText>(input);
        
        return(editRef);
	}
	
	
	/**
	 * The tapped item's zero-based index is passed as the action code, so choosing the third
	 * option sends 2.
	 */
	public void _NativeMenu(String title, String[] options, boolean ctxCancel, final PopupListener listener)
	{
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

        alertDialogBuilder.setTitle(title);
        alertDialogBuilder.setCancelable(ctxCancel);
        
        alertDialogBuilder.setItems(options, new DialogInterface.OnClickListener() {
			
			public void onClick(DialogInterface dialog, int which) {
				if (listener != null) {
					listener.onCommand(null, which, null);
				}
			}
		});
		
		alertDialogBuilder.show();
	}
	
	
	// Msg box
	public void MessageBox(String message)
	{
		// The listener ignores every command and close, so the popup is only informational.
		PopupMessage popup = new PopupMessage(this, "ENTRIX", message);
		
		popup.showPopup(new PopupListener() {
			
			@Override
			public void onCommand(Popup popup, int action, Object ctx) {
			}

			@Override
			public void onClose(Popup popup) {
			}
		});
	}

	/**
	 * The caller's listener receives the popup's commands and close event directly.
	 */
	public void MessageBox(String message, final PopupListener listener)
	{
		PopupMessage popup = new PopupMessage(this, "ENTRIX", message);
		
		popup.showPopup(listener);
	}

	/**
	 * Same no-op listener as MessageBox, but using the long-message popup.
	 */
	public void LongMessageBox(String message)
	{
		PopupLongMessage popup = new PopupLongMessage(this, "ENTRIX", message);
		
		popup.showPopup(new PopupListener() {
			
			@Override
			public void onCommand(Popup popup, int action, Object ctx) {
			}

			@Override
			public void onClose(Popup popup) {
			}
		});
	}


    public void DebugBox()
    {
			// Shows the debug popup with a listener that ignores every event.
			PopupDebug popup = new PopupDebug(this);

			popup.showPopup(new PopupListener() {

					@Override
					public void onCommand(Popup popup, int action, Object ctx) {
					}

					@Override
					public void onClose(Popup popup) {
					}
			});
		}
	
	// Prompt
	public void QueryMessage(String message, PopupListener handler) {
		// Uses the localized yes and no strings as captions; the overload below takes custom
		// captions.
		PopupQuery popup = new PopupQuery(this, "ENTRIX", message, this.getString(R.string.btn_si), this.getString(R.string.btn_no));
		
		popup.showPopup(handler);
	}

	public void QueryMessage(String message, String YesText, String NoText, PopupListener handler) {
		PopupQuery popup = new PopupQuery(this, "ENTRIX", message, YesText, NoText);
		
		popup.showPopup(handler);
	}


	/**
	 * The initial text is set after showPopup, so popup.edit must exist by then, and this text
	 * replaces whatever the popup put in the field.
	 */
	public void Prompt(String message, String initial, String okayCaption, String cancelCaption, PopupListener handler) {
		PopupPrompt popup = new PopupPrompt(this, "ENTRIX", message, okayCaption, cancelCaption);
		
		popup.showPopup(handler);
		popup.edit.setText(initial);
	}


	/**
	 * Returns a weak reference to the popup's field so the caller can read or change its text
	 * later without keeping the popup alive.
	 */
	public WeakReference<EditText> PromptWE(String message, String initial, String okayCaption, String cancelCaption, boolean ctxCancel, PopupListener handler) {
		PopupPrompt popup = new PopupPrompt(this, "ENTRIX", message, okayCaption, cancelCaption);
		
		popup.showPopup(handler);
		popup.edit.setText(initial);

		WeakReference<EditText> editRef = new WeakReference<EditText>(popup.edit);
		
		return(editRef);
	}
	
	
	// Menu
	public void Menu(String message, String[] options, boolean ctxCancel, PopupListener handler) {
		// Delegates to the native menu, with the message used as the dialog title.
		_NativeMenu(message, options, ctxCancel, handler);
	}
	
	
	// Std Server error handler
	public void StdErrorBox(int error, String message) {
		// Negative codes are local connectivity errors. ERROR_SERVERNOTFOUND and ERROR_PARSE show
		// the same message, and other codes show the server text only when it is non-null.
		switch(error) {
		default:
			if (message != null) {
				MessageBox(message);
			}
			
			break;
			
		case WSRESTDataManager.ERROR_NONETWORKAVAIABLE:
			MessageBox(getString(R.string.error_no_internet));
			
			break;
			
		case WSRESTDataManager.ERROR_SERVERNOTFOUND:
			MessageBox(getString(R.string.error_no_server));
			
			break;
			
		case WSRESTDataManager.ERROR_PARSE:
			MessageBox(getString(R.string.error_no_server));
			
			break;
		}
	}
	
	
	// Schedule
	public void ScheduleBox(String initial, String message, String terminal) {
		// Shown with a null listener, so nothing is reported back when it closes.
		PopupSchedule schedule = new PopupSchedule(this, "ENTRIX", initial, message, terminal);
		
		schedule.showPopup(null);
	}
	
	
	// Set wait mode
	public void setWaitMode(boolean enable) {
		// Nested calls share one spinner: enable, enable raises the count to 2 and builds the
		// popup once; the first disable leaves 1 and keeps it; the second dismisses it and leaves
		// 0. An extra disable is clamped back to 0. The focusable full-screen popup and its
		// clickable layout take touches meant for the pages underneath.
		if (enable) {
		
			if (waitCount == 0) {
				// Add wait panel
				waitLayout = new RelativeLayout(this);
				waitLayout.setBackgroundColor(0x00000000);
		
				LinearLayout linearLayout = new LinearLayout(this);

				ProgressBar progressBar;
				progressBar = new ProgressBar(this);
				
				progressBar.setIndeterminate(true);
		
				linearLayout.setOrientation(LinearLayout.HORIZONTAL);
				linearLayout.addView(progressBar, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));

		        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		        layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
		        layoutParams.addRule(RelativeLayout.CENTER_VERTICAL);

			
				waitLayout.addView(linearLayout, layoutParams);
			
				waitLayout.setClickable(true);
				waitLayout.setOnClickListener(new View.OnClickListener() {
	
					@Override
					public void onClick(View arg0) {

					}
				});
			
				waitPopup = new PopupWindow(waitLayout, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
				waitPopup.showAtLocation(baseLayout, Gravity.CENTER, 0, 0);
			}
	
			waitCount++;
		}
		else {
			if (waitCount <= 1) {
				// The dismiss is skipped when the activity is finishing or no longer alive, but
				// the references are dropped either way so the next enable builds a fresh popup.
				if (waitPopup != null && !isFinishing() && alive) {
					waitPopup.dismiss();
				}
				
				waitPopup = null;
				waitLayout = null;
			}

			waitCount--;
			
			if (waitCount < 0) {
				waitCount = 0;
			}
		}
	}


	// Screen dimmer
	public void setDimMode(boolean enable) {
		// Uses the same counting as setWaitMode: two enables and one disable leave the dim layer
		// visible, and the second disable hides it.
		if (enable) {
		
			if (dimCount == 0) {
				dimLayer.setVisibility(View.VISIBLE);
			}

			dimCount++;
		}
		else {
			if (dimCount <= 1) {
				dimLayer.setVisibility(View.INVISIBLE);
			}
			
			dimCount--;
		}
	}


	// Permissions
	public boolean verifyReceiveSMSPermissions() {
		// Returns false when a request had to be made; the answer arrives later in
		// onRequestPermissionsResult, so callers must check again afterwards.
		if (hasSMSPermission)
			return true;

		int permission = ActivityCompat.checkSelfPermission(this,
                Manifest.permission.RECEIVE_SMS);

        if (permission != PackageManager.PERMISSION_GRANTED) {
			// We don't have permission so pop the permission dialog
			ActivityCompat.requestPermissions(
                this,
                PERMISSIONS_RECEIVE_SMS,
                REQUEST_RECEIVE_SMS_PERMISSIONS
            );

			return false;
		} else {
			hasSMSPermission = true;
		}

		return true;
	}

	/**
	 * Same flow as the SMS check, for CALL_PHONE; callPhone relies on the false result to keep the
	 * number for later.
	 */
	public boolean verifyPhonePermissions() {
		if (hasPhonePermissions)
			return true;

		int permission = ActivityCompat.checkSelfPermission(this,
                Manifest.permission.CALL_PHONE);

        if (permission != PackageManager.PERMISSION_GRANTED) {
			// We don't have permission so pop the permission dialog
			ActivityCompat.requestPermissions(
                this,
                PERMISSIONS_CALL_PHONE,
                REQUEST_CALL_PHONE_PERMISSIONS
            );

			return false;
		} else {
			hasPhonePermissions = true;
		}

		return true;
	}

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
			// The current page sees every permission result first, before the cached flags are
			// updated and any pending call is placed.
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);

			Page page = pages.getCurPage();

			if (page != null)
				page.onActivityRequestPermissionsResult(requestCode, permissions, grantResults);

			switch (requestCode) {
				case REQUEST_RECEIVE_SMS_PERMISSIONS: {
					// Each request asks for exactly one permission, so a single granted entry is
					// required; an empty result array leaves the flag false.
					if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
						hasSMSPermission = true;
					}

					break;
				}
				case REQUEST_CALL_PHONE_PERMISSIONS: {
					if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
						hasPhonePermissions = true;

						// After a grant, the number saved by callPhone is dialed and cleared; a
						// denial leaves it stored until the next callPhone clears it.
						if (pendingPhoneCall != null) {
							Intent callIntent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + pendingPhoneCall));
							Entrix.theApp.startActivity(callIntent);

							pendingPhoneCall = null;
						}
					}

					break;
				}
				default: {
					break;
				}
			}
    }


	// Service Error Manager
	public void manageServerError(int error, String message) {
		// Other codes show the server text as-is. Only ERROR_WS_GENERAL appends it to a localized
		// prefix.
		switch (error) {
		default:
			MessageBox(message);
		
			break;
			
		case WSRESTDataManager.ERROR_WS_GENERAL:
			MessageBox(getString(R.string.server_error_1) + " " + message);
			
			break;
			
		case WSRESTDataManager.ERROR_WS_DIFFERENTTOKENS:
			MessageBox(getString(R.string.server_error_2));

			break;
			
		case WSRESTDataManager.ERROR_WS_SAVINGVERIFICATION:
			MessageBox(getString(R.string.server_error_3));
			
			break;
			
		case WSRESTDataManager.ERROR_WS_INVALIDPHONE:
			MessageBox(getString(R.string.server_error_4));
			
			break;
			
		case WSRESTDataManager.ERROR_WS_INVALIDDEVICE:
			MessageBox(getString(R.string.server_error_5));
			
			break;

		case WSRESTDataManager.ERROR_WS_EVENT:
			MessageBox(getString(R.string.server_error_6));
			
			break;

		case WSRESTDataManager.ERROR_WS_VERIFICATION:
				MessageBox(getString(R.string.server_error_7));
		}
	}

	
	// Verifies if an email is correct
	public static boolean isEmailValid(String email) {
	     boolean isValid = false;

	     String expression = "^[\\w\\.-]+@([\\w\\-]+\\.)+[A-Z]{2,}$";
	     CharSequence inputStr = email;

	     Pattern pattern = Pattern.compile(expression, Pattern.CASE_INSENSITIVE);
	     Matcher matcher = pattern.matcher(inputStr);
	     if (matcher.matches()) {
	         isValid = true;
	     }
	     return isValid;
	}

	    // Call
	public void callPhone(String phoneNumber) {
		// The old pending number is cleared first, so a number kept from an earlier denied request
		// is never dialed in place of this one.
		pendingPhoneCall = null;

		if (verifyPhonePermissions()) {
			Intent callIntent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + phoneNumber));
			Entrix.theApp.startActivity(callIntent);
		} else {
			// Once we have permission fire the phone call
			pendingPhoneCall = phoneNumber;
		}
	}
}
