/*
 * Collects a phone number, a country dial prefix and an email, then registers the phone through a
 * chain of web calls. The chain is an existence check, an SMS verification send, a prompt for the
 * received code, registration with a fresh device token, and an access fetch that jumps to the
 * PERMISSIONS page when authorized. Dial prefixes come from the prefixes.json asset, which
 * onEnterPage loads into prefixData before the SIM-based default prefix and the country picker
 * look anything up. Each web call turns the app's wait mode on, and each of its callbacks turns it
 * off again. While savesHistory is true, leaving the page stores the prefix and number in the
 * context that onEnterPage restores.
 */
package com.branebex.entrix.ui.pages;

import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.net.Uri;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListPopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.branebex.entrix.Entrix;
import com.branebex.entrix.MainActivity;
import com.branebex.entrix.R;
import com.branebex.entrix.data.AppSession;
import com.branebex.entrix.data.CPhoneInfo;
import com.branebex.entrix.data.WSRESTDataManager;
import com.branebex.entrix.ui.UIUtils;
import com.branebex.entrix.ui.popups.Popup;
import com.branebex.entrix.ui.popups.PopupListener;
import com.sinergia.pageengine.Page;
import com.sinergia.pageengine.PageContext;

import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PagePhone extends PageMenu {

    View content;
    private TextView prefixField;
    private EditText phoneField;
    private EditText emailField;
    /**
     * A text view used as the marketing checkbox; it shows a check mark or a space to match the
     * marketing flag.
     */
    private TextView mcheck;
    /**
     * Must be true for the continue button to proceed, and is sent as "1" or "0" at registration.
     */
    private boolean marketing = false;
    /**
     * Holds the SMS code prompt while it is open; both prompt callbacks clear it.
     */
    private WeakReference<EditText> promptTextField;
    /**
     * Set true on entry and false just before leaving for PERMISSIONS; onLeavePage uses it to
     * decide whether the typed values are saved.
     */
    private boolean savesHistory;

    @Override
    public PageFactory getPageFactory() {
        return new PageFactory() {
            @Override
            public Page newPage() { return new PagePhone(); }
        };
    }

    @Override
    public void onEnterPage(PageContext context) {

        savesHistory = true;

        activateEasternEgg();

        // load prefixes
        try {
            // Must run before getSIMCurrentCountryCode below, since every prefix lookup scans
            // prefixData. A parse failure is only printed.
            prefixData = new JSONArray(loadJSONFromAsset(Entrix.theApp));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // content
        content = Entrix.theApp.getLayoutInflater().inflate(R.layout.page_phone , null);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        contentView.addView(content,lp);

        // tipografias custom
        ((TextView)content.findViewById(R.id.phone_title)).setTypeface(Entrix.theApp.Futura_Bold);
        ((TextView)content.findViewById(R.id.phone_text)).setTypeface(Entrix.theApp.Futura_Regular);
        ((TextView)content.findViewById(R.id.phone_titleform)).setTypeface(Entrix.theApp.Futura_Bold);
        ((TextView)content.findViewById(R.id.phone_hint)).setTypeface(Entrix.theApp.Futura_Regular);
        ((TextView)content.findViewById(R.id.phone_email)).setTypeface(Entrix.theApp.Futura_Regular);
        ((TextView)content.findViewById(R.id.phone_phone)).setTypeface(Entrix.theApp.Futura_Regular);

        //texts
        prefixField = content.findViewById(R.id.phone_prefix);
        prefixField.setTypeface(Entrix.theApp.Futura_Regular);
        // The default prefix comes from the SIM country and may be replaced further down by a
        // value restored from the context.
        prefixField.setText(getSIMCurrentCountryCode());
        prefixField.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectCountry(prefixField);
            }
        });

        phoneField = content.findViewById(R.id.phone_phone);
        phoneField.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int keyCode, KeyEvent keyEvent) {

                // Delete always passes through, so an over-long number can still be shortened.
                if (keyCode == KeyEvent.KEYCODE_DEL) {
                    return false;
                }

                // Other keys are consumed once the text already holds 12 or more characters. At 11
                // characters one more key is still let through, so key input stops at 12.
                if(phoneField.getText().length() > 11) {
                    return true ;
                }

                return false;
            }
        });

        emailField = content.findViewById(R.id.phone_email);


        // boton continuar
        Button btn = content.findViewById(R.id.send);
        btn.setTypeface(Entrix.theApp.Futura_Bold);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                String phoneNumber = phoneField.getText().toString();
                // Checks run in this order: at least 6 characters in the number (e.g. "12345"
                // stops here), then a valid email, then the marketing box ticked. Each failure
                // shows a toast and sends nothing.
                if (phoneNumber.length() < 6) {
                    Toast.makeText(Entrix.theApp, Entrix.theApp.getResources().getString(R.string.error_invalid_number), Toast.LENGTH_SHORT).show();
                    return;
                }

                if (!MainActivity.isEmailValid(emailField.getText().toString())) {
                    Toast.makeText(Entrix.theApp, Entrix.theApp.getResources().getString(R.string.error_invalid_email), Toast.LENGTH_SHORT).show();
                    return;
                }

                if (!marketing) {
                    Toast.makeText(Entrix.theApp, Entrix.theApp.getResources().getString(R.string.error_invalid_marketing), Toast.LENGTH_SHORT).show();
                    return;
                }

                Entrix.theApp.setWaitMode(true);
                // The full number is the prefix plus the typed text, e.g. "+34" and "600111222"
                // give "+34600111222".
                Entrix.theApp.dataManager.TelefonoEntrixExist(prefixField.getText().toString() + phoneField.getText().toString(), new WSRESTDataManager.TelefonoEntrixExistListener() {
                    @Override
                    public void onSuccess(boolean exist) {
                        Entrix.theApp.setWaitMode(false);
                        // Whether the phone exists is only logged; both answers go on to send the
                        // SMS.
                        Log.d("ENTRIX", "EXISTE TELEFONO: "+exist);
                        sendVerificationSMS();
                    }
                    @Override
                    public void onError(int error, String details) {
                        Entrix.theApp.setWaitMode(false);
                        Log.d("EXTRIX", "ERROR PIDIENDO INFO TELEFONO "+ error +": "+details);

                        // A missing network shows no message. Server-not-found gets its own
                        // message, and every other error gets the not-exist one.
                        if (error != WSRESTDataManager.ERROR_NONETWORKAVAIABLE) {
                            if (error == WSRESTDataManager.ERROR_SERVERNOTFOUND)
                                Entrix.theApp.MessageBox(Entrix.theApp.getString(R.string.server_error_8));
                            else
                                Entrix.theApp.MessageBox(Entrix.theApp.getString(R.string.server_error_notexist));
                        }
                    }
                });

            }
        });

        // boton volver
        Button btn2 = content.findViewById(R.id.go_to_begin);
        btn2.setTypeface(Entrix.theApp.Futura_Bold);
        btn2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Entrix.theApp.hideKeyboard();
                Entrix.theApp.pages.goBack();
            }
        });

        // lopd marketing
        mcheck = content.findViewById(R.id.check_check_lopd);
        // The label's HTML links are routed here by their URI. The privacy one opens the policy
        // page in the browser, the terms one opens LEGAL with an extra false argument, and any
        // other URI does nothing.
        UIUtils.updateTextToHtml(content, R.id.check_label_lopd, new UIUtils.HtmlLinkClickListener() {
            @Override
            public void onLinkClicked(String linkURI) {
                if (linkURI.equals("http://privacy")) {
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.app-vendor.example/politica-privacidad-app.asp"));
                    Entrix.theApp.startActivity(browserIntent);
                } else if (linkURI.equals("http://terms")) {
                    PageContext ctx = new PageContext();
                    Entrix.theApp.pages.jumpToPage("LEGAL", ctx, 1, 2, false);
                }
            }
        });
        // marketing starts false on a new instance, so this normally draws the empty box.
        if (marketing) {
            mcheck.setText("\u2713");
        }
        else {
            mcheck.setText(" ");
        }

        // listeners
        mcheck.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                toggleMarketing();
            }
        });


        phoneField.setText(context.paramByName("number"));
        // Restores the values saved by onLeavePage. The prefix keeps the SIM country's one, or
        // "+34", when the context has none.
        prefixField.setText(context.paramByName("prefix",prefixField.getText().toString()));

        ((Button)content.findViewById(R.id.send)).setTypeface(Entrix.theApp.Futura_Bold);
        ((Button)content.findViewById(R.id.go_to_begin)).setTypeface(Entrix.theApp.Futura_Bold);

    }
    /**
     * Flips the flag and redraws the box the same way onEnterPage does.
     */
    private void toggleMarketing() {
        marketing = !marketing;
        if (marketing) {
            mcheck.setText("\u2713");
        }
        else {
            mcheck.setText(" ");
        }
    }

    @Override
    public void onShowPage() {
    }

    @Override
    public void onActivityResume() {
    }


    @Override
    public PageContext onLeavePage(String actionName) {

        if (savesHistory) {
            // The keys "prefix" and "number" are the ones onEnterPage reads back.
            return new PageContext().addParam("prefix",prefixField.getText().toString()).addParam("number",phoneField.getText().toString());
        }

        return HISTORY_NOHISTORY;
    }

    /**
     * Reached only after a successful access fetch. Clearing savesHistory makes onLeavePage return
     * the no-history context. Both fields lose focus and the keyboard is hidden before the jump,
     * whose target is PERMISSIONS.
     */
    private void goToDoors() {
        savesHistory = false;
        phoneField.clearFocus();
        phoneField.setFocusable(false);
        emailField.clearFocus();
        emailField.setFocusable(false);
        Entrix.theApp.hideKeyboard();
        Entrix.theApp.pages.jumpToPage("PERMISSIONS", new PageContext(), 1, 2);
    }

    private void goToPermissions() {
        savesHistory = false;
        Entrix.theApp.pages.jumpToPage("PERMISSIONS", new PageContext(), 1, 2);
    }

    /**
     * Reads the whole asset into one buffer sized by available() and decodes it as UTF-8; any
     * exception is printed and yields null.
     */
    private String loadJSONFromAsset(Context ctx) {
        String json = null;
        try {

            InputStream is = ctx.getAssets().open("prefixes.json");

            int size = is.available();

            byte[] buffer = new byte[size];

            is.read(buffer);

            is.close();

            json = new String(buffer, "UTF-8");

        } catch (Exception ex) {

            ex.printStackTrace();

            return null;

        }

        return json;

    }

    /**
     * Falls back to "+34" when there is no telephony service, no SIM country, or no prefixData
     * entry for that country.
     */
    private String getSIMCurrentCountryCode() {

        TelephonyManager telephonyManager = ((TelephonyManager) Entrix.theApp.getSystemService(Context.TELEPHONY_SERVICE));
        if (telephonyManager != null) {
            String countryCodeValue = telephonyManager.getSimCountryIso();
            if (countryCodeValue != null) {
                String ret = findCountryPrefix(countryCodeValue);
                if (ret != null) {
                    return ret;
                }
            }
        }

        return "+34";
    }

    /**
     * Adds getTop of the view and of each ancestor up to the root view's direct child, giving the
     * view's top within the root. For example, tops of 40, 300 and 60 add up to 400.
     */
    private int getRelativeTop(View myView) {
        if (myView.getParent() == myView.getRootView())
            return myView.getTop();
        else
            return myView.getTop() + getRelativeTop((View) myView.getParent());
    }

    private String findCountryPrefix(String countryIso) {
        // Uppercased before the exact comparison with each entry's code field, so a SIM value of
        // "es" is compared as "ES". The first matching entry wins, and null means no entry
        // matched.
        countryIso = countryIso.toUpperCase();
        for(int i=0;i<prefixData.length();i++) {
            JSONObject jobj = prefixData.optJSONObject(i);
            if (jobj.optString("code","").equals(countryIso)) {
                return jobj.optString("dial_code");
            }
        }

        return null;
    }

    private void selectCountry(final TextView tv) {

        // Only countries from Locale.getISOCountries that have a prefix in prefixData are listed.
        // Each one is labelled with its name in the default locale followed by its prefix.
        final ArrayList<CountryInfo> cinfos = new ArrayList<>();

        // load countries
        String[] isos;
        isos = Locale.getISOCountries();
        for (String iso: isos) {
            Locale locale = new Locale("", iso);
            String prefix = findCountryPrefix(iso);
            if (prefix != null) {
                CountryInfo cinfo = new CountryInfo();
                cinfo.isoCode = iso;
                cinfo.name = locale.getDisplayCountry();
                cinfo.prefix = prefix;
                cinfo.displayName = cinfo.name + " (" + cinfo.prefix + ")";
                cinfos.add(cinfo);
            }
        }

        // String.compareTo compares character codes, so the order follows the country name but is
        // case- and accent-sensitive rather than locale-collated.
        Collections.sort(cinfos, new Comparator<CountryInfo>() {
            @Override
            public int compare(CountryInfo t0, CountryInfo t1) {
                return t0.displayName.compareTo(t1.displayName);
            }
        });

        final ListPopupWindow popupWindow = new ListPopupWindow(Entrix.theApp);
        // ArrayAdapter shows each item's toString, which is its displayName.
        popupWindow.setAdapter(new ArrayAdapter<CountryInfo>(Entrix.theApp, R.layout.prefix_list_item, cinfos));
        popupWindow.setAnchorView(tv);

        Display display = Entrix.theApp.getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int width = size.x;
        int height = size.y;

        // Width is 80% of the screen, e.g. 864 for 1080 px. Height is what remains below the
        // anchor minus 100, e.g. 1920 - 400 - 100 = 1420.
        popupWindow.setWidth(width * 8 / 10);
        popupWindow.setHeight( height - getRelativeTop(tv) - 100);
        popupWindow.setModal(true);
        popupWindow.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // position indexes the sorted cinfos list, and only the prefix is written back
                // into the field.
                final CountryInfo cinfo = cinfos.get(position);
                tv.setText(cinfo.prefix);
                popupWindow.dismiss();
            }
        });
        // select by default
        for(int i=0;i<cinfos.size();i++) {
            // The first country in sorted order whose prefix equals the field text is preselected,
            // so with a shared prefix such as +1 the alphabetically first country is highlighted.
            // setSelection is delayed 100 ms because ListPopupWindow only applies it while
            // showing, and show() runs below.
            if (cinfos.get(i).prefix.equals(tv.getText().toString())) {
                final int vset = i;
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        popupWindow.setSelection(vset);
                    }
                }, 100);
                break;
            }
        }
        popupWindow.show();
    }

    class CountryInfo {
        public String isoCode;      // "ES"
        public String name;         // "España"
        public String prefix;       // "+34"
        public String displayName;  // mostrara España (+34)

        @Override
        public String toString() {
            return displayName;
        }
    }

    /**
     * On success it prompts for the SMS code. Only CMD_YES with a non-empty text goes on to
     * registration.
     */
    private void sendVerificationSMS () {

        // Uses the typed number without removing spaces, unlike registerTelephone.
        final String phoneNumber = prefixField.getText().toString() + phoneField.getText().toString();

        Entrix.theApp.setWaitMode(true);
        Entrix.theApp.dataManager.EnviarSMSVerificacion(phoneNumber, new WSRESTDataManager.EnviarSMSVerificacionListener() {
            @Override
            public void onSuccess(boolean sent) {
                Entrix.theApp.setWaitMode(false);

                // pedir el codigo recibido por SMS
                promptTextField = Entrix.theApp.PromptWE(Entrix.theApp.getString(R.string.server_getsmscode_message),"",Entrix.theApp.getString(R.string.btn_aceptar),Entrix.theApp.getString(R.string.btn_cancelar),false,new PopupListener() {
                    @Override
                    public void onCommand(Popup pms, int command, Object data) {
                        // Cleared on every command, and also on close.
                        promptTextField = null;
                        if (command == PopupListener.CMD_YES && data != null) {
                            // continue!
                            String newNumber = (String)data;
                            if (!newNumber.equals("")) {
                                registerTelephone(newNumber);
                            }
                        }
                    }
                    @Override
                    public void onClose(Popup pms) {
                        promptTextField = null;
                    }
                });
            }

            @Override
            public void onError(int error, String details) {
                Entrix.theApp.setWaitMode(false);
                Log.d("EXTRIX", "ERROR PIDIENDO SMS VERIFICACION "+ error +": "+details);
                // Same error mapping as the existence check, except that the fallback message is
                // the SMS-code error.
                if (error != WSRESTDataManager.ERROR_NONETWORKAVAIABLE) {
                    if (error == WSRESTDataManager.ERROR_SERVERNOTFOUND)
                        Entrix.theApp.MessageBox(Entrix.theApp.getString(R.string.server_error_8));
                    else
                        Entrix.theApp.MessageBox(Entrix.theApp.getString(R.string.server_getsmscode_error));
                }
            }
        });
    }



    private void registerTelephone (final String verificationCode) {

        // Spaces are stripped from the typed part only, e.g. "+34" and "600 111 222" give
        // "+34600111222"; the prefix is used as it stands.
        final String telephone = prefixField.getText().toString() + phoneField.getText().toString().replace(" ","");
        // A new token is generated on each attempt and is saved with the phone only when
        // registration succeeds.
        final String deviceToken = AppSession.genUserDeviceToken();
        final String emailStr = emailField.getText().toString().trim();

        Entrix.theApp.setWaitMode(true);
        Entrix.theApp.dataManager.RegistrarTelefonoEntrix(telephone, emailStr, verificationCode, deviceToken, marketing?"1":"0", new WSRESTDataManager.RegistrarTelefonoEntrixListener() {
            @Override
            public void onSuccess(boolean registered) {
                Entrix.theApp.setWaitMode(false);
                // A false result only clears wait mode; nothing else happens.
                if (registered) {
                    AppSession.saveUserDeviceToken(telephone, deviceToken);
                    obtenerAccesos(telephone,deviceToken);
                }
            }

            @Override
            public void onError(int error, String details) {
                // Every error, network ones included, shows the invalid-code message.
                Entrix.theApp.setWaitMode(false);
                Log.d("EXTRIX", "ERROR REGISTRANDO TELEFONO "+ error +": "+details);
                Entrix.theApp.MessageBox(Entrix.theApp.getString(R.string.server_getsmscode_error_invalidcode));
            }
        });
    }

    private void obtenerAccesos(String telephone, String deviceToken) {

        Entrix.theApp.setWaitMode(true);
        Entrix.theApp.dataManager.ObtenerAccesos(telephone, deviceToken, new WSRESTDataManager.ObtenerAccesosListener() {
            @Override
            public void onSuccess(boolean authorized, CPhoneInfo phoneInfo) {
                Entrix.theApp.setWaitMode(false);
                // Only an authorized answer that carries phone info moves on. Otherwise the user
                // stays on this page with no message.
                if (authorized && phoneInfo != null) {
                    goToDoors();
                }
            }

            @Override
            public void onError(int error, String details) {
                Entrix.theApp.setWaitMode(false);
                Log.d("EXTRIX", "ERROR OBTENIENDO INFO USUARIO "+ error +": "+details);
                if (error != WSRESTDataManager.ERROR_NONETWORKAVAIABLE) {
                    if (error == WSRESTDataManager.ERROR_SERVERNOTFOUND)
                        Entrix.theApp.MessageBox(Entrix.theApp.getString(R.string.server_error_8));
                    else
                        Entrix.theApp.MessageBox("Info usuario incorrecta.");
                }
            }
        });
    }

    /**
     * Filled in onEnterPage from prefixes.json; it stays null when parsing throws a JSONException.
     */
    private JSONArray prefixData;

}
