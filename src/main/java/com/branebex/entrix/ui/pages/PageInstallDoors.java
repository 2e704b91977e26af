/*
 * Lists the doors of one installation for the logged-in user and keeps that list current with the
 * server. onPreloadPage requests the user's access list before the page is entered and reports
 * through endPreloading whether to proceed. onEnterPage then builds the installation header and
 * one row per door from the session's phone info, choosing the installation by the INSTALLATION
 * value of the page context. Each later showing or activity resume runs onActivityResume, which
 * queries the server again and, on a valid answer, has refreshDoors clear and rebuild both lists.
 * Permission errors from either request reset the session and jump to the PORTADA page.
 */
package com.branebex.entrix.ui.pages;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.branebex.entrix.Entrix;
import com.branebex.entrix.EntrixApplication;
import com.branebex.entrix.R;
import com.branebex.entrix.data.AppSession;
import com.branebex.entrix.data.CDispositivo;
import com.branebex.entrix.data.CInstalacion;
import com.branebex.entrix.data.CPhoneInfo;
import com.branebex.entrix.data.WSRESTDataManager;
import com.branebex.entrix.ui.popups.Popup;
import com.branebex.entrix.ui.popups.PopupListener;
import com.sinergia.pageengine.Page;
import com.sinergia.pageengine.PageContext;
import com.sinergia.pageengine.PageEngine;

public class PageInstallDoors extends PageMenu
{
    View content;
    /**
     * Kept from onEnterPage so refreshDoors can look up the same installation and onLeavePage can
     * return it to the engine.
     */
    PageContext context;
    Handler mAnimationHandler;

    @Override
    public PageFactory getPageFactory()
    {
        return new PageFactory()
        {
            @Override
            public Page newPage()
            {
                return new PageInstallDoors();
            }
        };
    }

    @Override
    public boolean onPreloadPage(PageContext context)
    {
        // Without stored user info there is nothing to query, so it returns false without
        // contacting the server.
        AppSession.UserInfo userInfo = AppSession.getUserInfo();
        if (userInfo == null) {
            return  false;
        }
        // Solicitar la lista de accesos
        Entrix.theApp.setWaitMode(true);
        // The request is asynchronous: true is returned at once, and one of the callbacks below
        // must call endPreloading to finish the preload; wait mode stays on until a callback turns
        // it off.
        Entrix.theApp.dataManager.ObtenerAccesos(userInfo.telephone, userInfo.deviceToken, new WSRESTDataManager.ObtenerAccesosListener() {
            @Override
            public void onSuccess(boolean valid, CPhoneInfo phoneInfo) {
                Entrix.theApp.setWaitMode(false);
                // Both branches proceed to the page, so an invalid or empty answer still lets it
                // open with whatever phone info the session already holds.
                if (valid && phoneInfo != null) {
                    endPreloading(true);
                } else {
                    endPreloading(true);
                }
            }

            @Override
            public void onError(int recognizedError, String errorDescription) {
                Entrix.theApp.setWaitMode(false);
                // Only these three errors, which deny access for this phone or device, stop the
                // page; any other error code falls through to the else branch and still enters the
                // page.
                if (recognizedError == WSRESTDataManager.ERROR_WS_DIFFERENTTOKENS || recognizedError == WSRESTDataManager.ERROR_WS_INVALIDPHONE || recognizedError == WSRESTDataManager.ERROR_WS_INVALIDDEVICE)
                {
                    Entrix.theApp.MessageBox(Entrix.theApp.getString(R.string.doors_error_nopermission), new PopupListener() {
                        @Override
                        public void onClose(Popup p) {
                            // The session is cleared only after the user dismisses the message;
                            // then the app jumps to PORTADA with an empty context.
                            AppSession.resetUserInfo();
                            Entrix.theApp.pages.jumpToPage("PORTADA", new PageContext());
                        }
                        @Override
                        public void onCommand(Popup p, int n, Object userData) {
                        }
                    });
                    // Preloading ends as a failure right away, while the message box is still
                    // open.
                    endPreloading(false);
                }
                else
                {
                    endPreloading(true);
                }
            }
        });
        return true;
    }

    @Override
    public void onEnterPage(PageContext context)
    {
        mAnimationHandler = new Handler();
        this.context = context;
        LayoutInflater inflater = Entrix.theApp.getLayoutInflater();
        content = inflater.inflate(R.layout.page_installdoors, null);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
        // Width fills the parent and height wraps, so the page is as tall as its header and door
        // rows.
        contentView.addView(content, params);

        ((TextView)content.findViewById(R.id.installdoors_title)).setTypeface(Entrix.theApp.Futura_Bold);

        ((TextView)content.findViewById(R.id.installdoors_hint)).setTypeface(Entrix.theApp.Futura_Regular);

        Button goBackBtn = (Button) content.findViewById(R.id.go_to_begin);
        goBackBtn.setTypeface(Entrix.theApp.Futura_Bold);
        goBackBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Entrix.theApp.pages.goBack();
            }
        });

        Button goGlobalBtn = (Button) content.findViewById(R.id.send);
        goGlobalBtn.setTypeface(Entrix.theApp.Futura_Bold);
        goGlobalBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens the GLOBAL page with a fresh context; the two numbers are passed unchanged
                // to the engine's jumpToPage.
                Entrix.theApp.pages.jumpToPage("GLOBAL", new PageContext(), 1, 2);
            }
        });

        AppSession.UserInfo userInfo = AppSession.getUserInfo();
        // The buttons above are already wired, so they work even when session data is missing;
        // only the installation header and door rows are skipped.
        if (userInfo==null || userInfo.phoneInfo==null) {
            return;
        }
        updateAdminMode();

        // If the lookup by the INSTALLATION value yields null, both lists stay empty here, whereas
        // refreshDoors goes back instead.
        CInstalacion instalacion = userInfo.phoneInfo.instalaciones.get(context.paramByName("INSTALLATION"));
        if (instalacion==null) {
            return;
        }

        LinearLayout group = (LinearLayout) content.findViewById(R.id.installdoors_install);
        // The header is framed by one-pixel-high lines above and below, each a plain View with a
        // fixed background color.
        View v1 = new View(getContext());
        v1.setBackgroundColor(0xFF00F400);
        group.addView(v1, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1));

        // The header row reuses the installs list item layout, filled with the installation's
        // name, contact and phone.
        RelativeLayout rl = (RelativeLayout) inflater.inflate(R.layout.installs_list_item, null);
        ((TextView)rl.findViewById(R.id.installs_list_item_name)).setTypeface(Entrix.theApp.Futura_Bold);
        ((TextView)rl.findViewById(R.id.installs_list_item_contact)).setTypeface(Entrix.theApp.Futura_Regular);
        ((TextView)rl.findViewById(R.id.installs_list_item_tel)).setTypeface(Entrix.theApp.Futura_Regular);
        ((TextView) rl.findViewById(R.id.installs_list_item_name)).setText(instalacion.nombre);
        ((TextView) rl.findViewById(R.id.installs_list_item_contact)).setText(instalacion.contacto);
        ((TextView) rl.findViewById(R.id.installs_list_item_tel)).setText(instalacion.telefono);

        ((TextView)rl.findViewById(R.id.installs_list_item_tel)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            // The number is read back from the tapped TextView and trimmed, so surrounding
            // whitespace in the data never reaches callPhone.
            String phone = ((TextView)v).getText().toString().trim();
            Entrix.theApp.callPhone(phone);
            }
        });

        group.addView(rl, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, PageEngine.getPixelsFromDps(60)));
        View v3 = new View(getContext());
        v3.setBackgroundColor(0xFF00F400);
        group.addView(v3, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1));

        group = (LinearLayout) content.findViewById(R.id.installdoors_list);
        // Devices are matched to the installation by name: a device appears only when its
        // instalacion field equals the installation's nombre exactly, case included.
        for (int i=0; i<userInfo.phoneInfo.dispositivos.length; i++)
        {
            CDispositivo dispositivo = userInfo.phoneInfo.dispositivos[i];
            if (!dispositivo.instalacion.equals(instalacion.nombre)) {
                continue;
            }
            rl = (RelativeLayout) inflater.inflate(R.layout.doors_list_item, null);
            ((TextView)rl.findViewById(R.id.doors_list_item_name)).setTypeface(Entrix.theApp.Futura_Bold);
            ((TextView)rl.findViewById(R.id.doors_list_item_name)).setText(dispositivo.nombre);
            // Door rows hide the icon that the shared doors_list_item layout provides.
            rl.findViewById(R.id.doors_list_item_icon).setVisibility(View.GONE);
            // The tag lets the click handler read the device back from the tapped view.
            rl.setTag(dispositivo);

            LinearLayout.LayoutParams lp =  new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, PageEngine.getPixelsFromDps(60));
            // Each row is getPixelsFromDps(60) tall with a getPixelsFromDps(7) gap below it, so
            // the list grows by one row and one gap per matching device.
            lp.bottomMargin = PageEngine.getPixelsFromDps(7);
            group.addView(rl, lp);
            rl.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    CDispositivo dispositivo2 = (CDispositivo) v.getTag();
                    if (dispositivo2!=null) {
                        // Opens the schedule popup with the device's schedules, the horario string
                        // as title and the device's validity flag.
                        Entrix.theApp.ScheduleBox(dispositivo2.getHorarios(), Entrix.theApp.getString(R.string.horario), dispositivo2.getValid());
                    }
                }
            });
        }

        // Reached only when the session has phone info and the installation was found; the early
        // returns above skip it.
        EntrixApplication.sendPendingEvents(Entrix.theApp.dataManager);
    }

    @Override
    public void onShowPage()
    {
        // Showing the page triggers the same server refresh as an activity resume, so the door
        // list is fetched again each time the page becomes visible.
        onActivityResume();
    }

    @Override
    public PageContext onLeavePage(String targetPage)
    {
        // Hands the entry context, with its INSTALLATION value, back to the engine when leaving.
        return context;
    }


    /**
     * Rebuilds both lists from the session's current phone info and is called only from the
     * success callback in onActivityResume. Unlike onEnterPage, a missing installation sends the
     * user back to the previous page.
     */
    private void refreshDoors()
    {
        // Refrescar la página
        LayoutInflater inflater = Entrix.theApp.getLayoutInflater();
        AppSession.UserInfo userInfo = AppSession.getUserInfo();
        if (userInfo==null || userInfo.phoneInfo==null) {
            return;
        }
        updateAdminMode();

        CInstalacion instalacion = userInfo.phoneInfo.instalaciones.get(context.paramByName("INSTALLATION"));
        if (instalacion==null)
        {
            Entrix.theApp.pages.goBack();
            return;
        }

        LinearLayout group = (LinearLayout) content.findViewById(R.id.installdoors_install);
        // Clearing first keeps repeated refreshes from stacking a second header and separators
        // onto the first.
        group.removeAllViews();
        View v1 = new View(getContext());
        v1.setBackgroundColor(0xFF00F400);
        group.addView(v1, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1));

        RelativeLayout rl = (RelativeLayout) inflater.inflate(R.layout.installs_list_item, null);
        ((TextView)rl.findViewById(R.id.installs_list_item_name)).setTypeface(Entrix.theApp.Futura_Bold);
        ((TextView)rl.findViewById(R.id.installs_list_item_contact)).setTypeface(Entrix.theApp.Futura_Regular);
        ((TextView)rl.findViewById(R.id.installs_list_item_tel)).setTypeface(Entrix.theApp.Futura_Regular);
        ((TextView) rl.findViewById(R.id.installs_list_item_name)).setText(instalacion.nombre);
        ((TextView) rl.findViewById(R.id.installs_list_item_contact)).setText(instalacion.contacto);
        ((TextView) rl.findViewById(R.id.installs_list_item_tel)).setText(instalacion.telefono);

        ((TextView)rl.findViewById(R.id.installs_list_item_tel)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String phone = ((TextView)v).getText().toString().trim();
                Entrix.theApp.callPhone(phone);
            }
        });

        group.addView(rl, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, PageEngine.getPixelsFromDps(60)));
        View v3 = new View(getContext());
        v3.setBackgroundColor(0xFF00F400);
        group.addView(v3, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1));

        group = (LinearLayout) content.findViewById(R.id.installdoors_list);
        // The door list is emptied too, so only devices in the latest data remain.
        group.removeAllViews();

        for (int i=0; i<userInfo.phoneInfo.dispositivos.length; i++)
        {
            CDispositivo dispositivo = userInfo.phoneInfo.dispositivos[i];
            if (!dispositivo.instalacion.equals(instalacion.nombre)) {
                continue;
            }
            rl = (RelativeLayout) inflater.inflate(R.layout.doors_list_item, null);
            ((TextView)rl.findViewById(R.id.doors_list_item_name)).setTypeface(Entrix.theApp.Futura_Bold);
            ((TextView)rl.findViewById(R.id.doors_list_item_name)).setText(dispositivo.nombre);
            rl.findViewById(R.id.doors_list_item_icon).setVisibility(View.GONE);
            rl.setTag(dispositivo);

            LinearLayout.LayoutParams lp =  new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, PageEngine.getPixelsFromDps(60));
            lp.bottomMargin = PageEngine.getPixelsFromDps(7);
            group.addView(rl, lp);
                rl.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        CDispositivo dispositivo2 = (CDispositivo) v.getTag();
                        if (dispositivo2!=null) {
                            Entrix.theApp.ScheduleBox(dispositivo2.getHorarios(), Entrix.theApp.getString(R.string.horario), dispositivo2.getValid());
                        }
                    }
                });
        }

    }

    @Override
    public void onActivityResume()
    {
        // Nothing is refreshed unless a "phone" value was saved in the session preferences.
        SharedPreferences prefs = Entrix.theApp.getSharedPreferences(Entrix.USER_PREFERENCES, Context.MODE_PRIVATE);
        String phone = prefs.getString("phone", null);
        if (phone==null)
        {
            return;
        }

        AppSession.UserInfo userInfo = AppSession.getUserInfo();
        // Without session phone info there is no installation to refresh, so no request is sent
        // and wait mode is never switched on.
        if (userInfo==null || userInfo.phoneInfo==null) {
            return;
        }


        updateAdminMode();

        // Wait mode is switched off first in both callbacks, so it ends as soon as the request
        // answers.
        Entrix.theApp.setWaitMode(true);
        Entrix.theApp.dataManager.ObtenerAccesos(userInfo.telephone, userInfo.deviceToken, new WSRESTDataManager.ObtenerAccesosListener() {
            @Override
            public void onSuccess(boolean valid, CPhoneInfo phoneInfo) {
                Entrix.theApp.setWaitMode(false);
                // An invalid or empty answer leaves the current rows untouched; only a valid one
                // triggers the rebuild.
                if (valid && phoneInfo != null) {
                    refreshDoors();
                }
            }

            @Override
            public void onError(int recognizedError, String errorDescription) {
                Entrix.theApp.setWaitMode(false);
                // Other error codes are ignored here, so the page keeps showing its last door
                // list; the three permission errors are handled as in onPreloadPage.
                if (recognizedError == WSRESTDataManager.ERROR_WS_DIFFERENTTOKENS || recognizedError == WSRESTDataManager.ERROR_WS_INVALIDPHONE || recognizedError == WSRESTDataManager.ERROR_WS_INVALIDDEVICE) {
                    Entrix.theApp.MessageBox(Entrix.theApp.getString(R.string.doors_error_nopermission), new PopupListener() {
                        @Override
                        public void onClose(Popup p) {
                            AppSession.resetUserInfo();
                            Entrix.theApp.pages.jumpToPage("PORTADA", new PageContext());
                        }

                        @Override
                        public void onCommand(Popup p, int n, Object userData) {
                        }
                    });
                }
            }
        });

    }

}
