/*
 * Shows the start page with the app version and two buttons. One goes to the TOUR page; the other
 * goes to PHONE when AppSession holds no user info, or to DOORS when it does. The version label
 * reads "v. " plus the package version name, with "WT." in front in web-test mode. On activity
 * resume it asks the server for the stored user's accesses.
 */
package com.branebex.entrix.ui.pages;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.branebex.entrix.Entrix;
import com.branebex.entrix.EntrixApplication;
import com.branebex.entrix.R;
import com.branebex.entrix.data.AppSession;
import com.branebex.entrix.data.CPhoneInfo;
import com.branebex.entrix.data.WSRESTDataManager;
import com.sinergia.pageengine.Page;
import com.sinergia.pageengine.PageContext;

public class PagePortada extends PageMenu {

    View content;

    @Override
    public PageFactory getPageFactory() {
        return new PageFactory() {
            @Override
            public Page newPage() { return new PagePortada(); }
        };
    }

    @Override
    public void onEnterPage(PageContext context) {

        // content
        content = Entrix.theApp.getLayoutInflater().inflate(R.layout.page_portada , null);
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        contentView.addView(content,lp);

        try {
            // A NameNotFoundException leaves the label as inflated. In web-test mode, version 1.2
            // shows "v. WT.1.2".
            PackageInfo pInfo = EntrixApplication.context.getPackageManager().getPackageInfo(Entrix.theApp.getPackageName(), 0);
            String versionName = pInfo.versionName;
            if (Entrix.WEBTEST_MODE) {
                versionName = "WT." + versionName;
            }

            ((TextView)content.findViewById(R.id.lblIntroVersion)).setText("v. " + versionName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // tipografias custom
        ((Button)content.findViewById(R.id.what_is)).setTypeface(Entrix.theApp.Futura_Bold);
        ((Button)content.findViewById(R.id.already_installed)).setTypeface(Entrix.theApp.Futura_Bold);


        // set links
        content.findViewById(R.id.what_is).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Entrix.theApp.pages.jumpToPage("TOUR", new PageContext(), 1, 2);
            }
        });
        content.findViewById(R.id.already_installed).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The saved user info decides the route: with none, the user is sent to PHONE to
                // register.
                AppSession.UserInfo info = AppSession.getUserInfo();
                if (info == null) {
                    Entrix.theApp.pages.jumpToPage("PHONE", new PageContext(), 1, 2);
                }
                else {
                    Entrix.theApp.pages.jumpToPage("DOORS", new PageContext(), 1, 2);
                }
            }
        });
    }

    @Override
    public void onShowPage() {
    }

    /**
     * Refreshes the accesses on resume only when a phone is saved in the session preferences and the
     * session holds phone info. Both outcomes of the call are ignored.
     */
    @Override
    public void onActivityResume() {

        // The "phone" key of Entrix.USER_PREFERENCES is only tested for null. The call below uses
        // the telephone and token held by AppSession instead.
        SharedPreferences prefs = Entrix.theApp.getSharedPreferences(Entrix.USER_PREFERENCES, Context.MODE_PRIVATE);
        String savedPhone = prefs.getString("phone",null);
        if (savedPhone == null) {
            return;
        }

        AppSession.UserInfo uinfo = AppSession.getUserInfo();
        if (uinfo == null || uinfo.phoneInfo == null) {
            return;
        }

        // hacemos un refresh de los permisos.
        Entrix.theApp.dataManager.ObtenerAccesos(uinfo.telephone, uinfo.deviceToken, new WSRESTDataManager.ObtenerAccesosListener() {
            @Override
            public void onSuccess(boolean authorized, CPhoneInfo phoneInfo) {
                // nop
            }

            @Override
            public void onError(int error, String details) {
                // nop
            }
        });
    }


    @Override
    public PageContext onLeavePage(String actionName) {
        // Returns an empty context rather than HISTORY_NOHISTORY.
        return new PageContext();
    }


}
