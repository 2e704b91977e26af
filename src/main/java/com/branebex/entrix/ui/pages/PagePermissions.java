/*
 * Shows the permissions explanation page, whose continue button walks the user through the
 * Bluetooth and then the background-location requests before moving on to the DOORS page.
 * onEnterPage builds the view hidden, and onShowPage fades it in half a second later.
 * checkPermissions reads the granted mask from BLEPermissions and asks for whatever is missing, at
 * most once per page instance. It calls itself again from each ask callback, and the two asked
 * flags are what end that loop. Activity and permission results are handed on to BLEPermissions.
 */
package com.branebex.entrix.ui.pages;

import android.content.Intent;
import android.os.Handler;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.branebex.entrix.Entrix;
import com.branebex.entrix.R;
import com.branebex.entrix.remote.BLEPermissions;
import com.sinergia.pageengine.Page;
import com.sinergia.pageengine.PageContext;

public class PagePermissions extends PageMenu {

    View                content;
    /**
     * Set once the Bluetooth request's callback has run; with it set and Bluetooth still missing,
     * checkPermissions shows the refusal message instead of asking again.
     */
    boolean             askedBLEPermission = false;
    /**
     * Set once the background-location callback has run; from then on Bluetooth alone is enough to
     * continue to DOORS.
     */
    boolean             askedBackgroundPermission = false;


    @Override
    public PageFactory getPageFactory() {
        // Each instance made here starts with both asked flags false, so the asking sequence
        // starts over on a new instance.
        return new PageFactory() {
            @Override
            public Page newPage() { return new PagePermissions(); }
        };
    }

    @Override
    public void onEnterPage(PageContext context) {

        // content
        content = Entrix.theApp.getLayoutInflater().inflate(R.layout.page_permissions , null);
        // Full width, with the height wrapping the inflated layout, added to the contentView
        // inherited from PageMenu.
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        contentView.addView(content,lp);

        // texto
        TextView tv = (TextView)content.findViewById(R.id.lbl_text);
        // permissions_text is parsed as HTML so that its markup renders as styled text.
        tv.setText(Html.fromHtml(Entrix.theApp.getString(R.string.permissions_text)));

        // accept
        Button btn = (Button)content.findViewById(R.id.btn_continue);
        btn.setTypeface(Entrix.theApp.Futura_Bold);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                checkPermissions();
            }
        });

        // esconder el content para que aparezca al final.
        content.findViewById(R.id.rl_permissions).setAlpha(0f);
    }

    @Override
    public void onShowPage() {

        // The Handler is bound to the calling thread. After 500 ms the alpha goes from the 0 set
        // in onEnterPage to 1, using the default animation duration.
        Handler mHandler = new Handler();
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // aparecer con fadein
                Entrix.theApp.hideKeyboard();
                content.findViewById(R.id.rl_permissions).animate().alpha(1f);
            }
        },500);


    }

    @Override
    public PageContext onLeavePage(String  actionName) {
        // Returns the no-history context, the same value PagePhone returns once savesHistory is
        // false.
        return HISTORY_NOHISTORY;
    }


    // para capturar el resultado de las peticiones de permisos
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Both result hooks only pass their arguments through to BLEPermissions, with no handling
        // of their own.
        BLEPermissions.onActivityResult(Entrix.theApp, requestCode, resultCode, data);
    }
    @Override
    public void onActivityRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        BLEPermissions.onPermissionResult(getContext(), requestCode, permissions, grantResults);
    }


    /**
     * peekPermissions returns a bit mask of HAS_BLE_PERMISSION (Bluetooth) and
     * HAS_BACKGROUND_PERMISSION (background location). Bluetooth alone leads to the background
     * request; both go straight to DOORS. This method re-enters itself from the ask callbacks.
     */
    private void checkPermissions() {

        // Peeks afresh on every call, including re-entry from the callbacks, so each decision uses
        // the current grants and never the callback's permissions argument.
        int permissions = BLEPermissions.peekPermissions(getContext());
        boolean hasBluetooth = (permissions & BLEPermissions.HAS_BLE_PERMISSION) != 0;
        boolean hasBackgroundLocation = (permissions & BLEPermissions.HAS_BACKGROUND_PERMISSION) != 0;

        // Example: a mask with only HAS_BLE_PERMISSION set skips this branch and the next one on
        // the first tap, and takes the third branch to ask for background location.
        if (hasBluetooth && hasBackgroundLocation) {
            Entrix.theApp.pages.jumpToPage("DOORS", new PageContext(), 1, 2);
        }
        else if (hasBluetooth && askedBackgroundPermission) {
            // ya se pidió el permiso en segundo plano: se continúa igualmente
            Entrix.theApp.pages.jumpToPage("DOORS", new PageContext(), 1, 2);
        }
        else if (hasBluetooth && !askedBackgroundPermission) {
            // The callback ignores its argument and sets the flag before re-entering. The second
            // pass then takes the first or the second branch and reaches DOORS whether or not
            // background location was granted.
            BLEPermissions.askForBackgroundPermissions(Entrix.theApp, new BLEPermissions.CheckListener() {
                @Override
                public void onPermissionsResult(int permissions) {
                    askedBackgroundPermission = true;
                    checkPermissions();
                }
            });
        }
        else if (!askedBLEPermission) {
            // If Bluetooth is still missing after this callback, the re-entry falls through to the
            // message below. Later taps only repeat the message, because the flag stays set.
            BLEPermissions.askForBLEPermissions(Entrix.theApp, new BLEPermissions.CheckListener() {
                @Override
                public void onPermissionsResult(int permissions) {
                    askedBLEPermission = true;
                    checkPermissions();
                }
            });
        }
        else {
            Entrix.theApp.MessageBox("Sin los permissos solicitados no podemos continuar");
        }
    }
}
