/*
 * Lists the user's doors that a Bluetooth LE scan finds nearby and opens or refuses one when its
 * row is tapped. refreshAll clears the list and starts a scan. Each advertised name is matched
 * against the devices in the session's phone info, and a match becomes a DispData row whose status
 * comes from the door's schedule and update state. A tap, or an NFC tag that names a listed door,
 * runs openDoorButtonPressed. That sends an open command, or a deny command when the door is
 * outside its schedule, over one BLERemoteController held in mRemote, and reports the controller's
 * acknowledgement to the server as events. Page lifecycle callbacks set isReady, initialized and
 * lastRefreshAll, which decide when server data is fetched again and when late callbacks may
 * redraw.
 */
package com.branebex.entrix.ui.pages;

import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.branebex.entrix.Entrix;
import com.branebex.entrix.EntrixApplication;
import com.branebex.entrix.R;
import com.branebex.entrix.data.AppSession;
import com.branebex.entrix.data.CDispositivo;
import com.branebex.entrix.data.CInstalacion;
import com.branebex.entrix.data.CPhoneInfo;
import com.branebex.entrix.data.ErrorLog;
import com.branebex.entrix.data.WSRESTDataManager;
import com.branebex.entrix.remote.BLEDenyDoorCommand;
import com.branebex.entrix.remote.BLEDenyDoorCommand16;
import com.branebex.entrix.remote.BLEOpenDoorCommand;
import com.branebex.entrix.remote.BLEPermissions;
import com.branebex.entrix.remote.BLERemoteController;
import com.branebex.entrix.remote.BLERemoteScanResult;
import com.branebex.entrix.remote.RemoteControllerCommand;
import com.branebex.entrix.remote.RemoteControllerCommandListener;
import com.branebex.entrix.ui.popups.Popup;
import com.branebex.entrix.ui.popups.PopupListener;
import com.sinergia.pageengine.Page;
import com.sinergia.pageengine.PageContext;
import com.sinergia.pageengine.PageEngine;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

public class PageDoors extends PageMenu {


    /**
     * One row of the door list: the scan identity (advertised name, address and BluetoothDevice),
     * the matching server record in disp, the two display strings and a DOORTYPE_ status that
     * picks the row's background and icon.
     */
    public static class DispData {
        public String deviceName;
        public String deviceAddress;
        public String displayName;
        public String displayContact;

        public CDispositivo disp;
        public int status;
        public BluetoothDevice device;

        /**
         * Called by addOrUpdateDisp when a later scan hit has the same deviceName as a listed row,
         * so the row object already in items is kept and refreshed in place.
         */
        public void update(DispData newData) {
            // displayContact is kept
            disp = newData.disp;
            device = newData.device;
            displayName = newData.displayName;
            deviceAddress = newData.deviceAddress;
            deviceName = newData.deviceName;
            status = newData.status;
        }
    }

    /**
     * Not read by any of this class's methods.
     */
    private static final boolean INCREMENTAL = false;

    View content;
    /**
     * Rows built from scan results, at most one per deviceName because addOrUpdateDisp merges
     * entries by that name; refreshAll empties it before every scan.
     */
    ArrayList<DispData> items = new ArrayList<>();
    SwipeRefreshLayout mRefresh;
    PageContext ctx;
    /**
     * True between onEnterPage and onLeavePage; server callbacks and updateAllDispStatus check it
     * so a callback that arrives after the page is left does not redraw it.
     */
    boolean isReady = false;
    private RelativeLayout createDoorItem(final LayoutInflater inflater, final DispData item ) {
        // The DispData is stored as the view's tag so the shared click listener below can read
        // back which door was tapped.
        final RelativeLayout tmp = (RelativeLayout) inflater.inflate(R.layout.doors_list_item_twolines, null);
        ((TextView)tmp.findViewById(R.id.doors_list_item_name)).setTypeface(Entrix.theApp.Futura_Bold);
        ((TextView)tmp.findViewById(R.id.doors_list_item_installer)).setTypeface(Entrix.theApp.Futura_Bold);
        tmp.setTag(item);

        String strName;
        String strStatus;


        // A status outside the five DOORTYPE_ values matches no case, so the row keeps the text
        // and icon of its layout; it still gets the click listener.
        switch( item.status ) {
            case DOORTYPE_NOTAVAILABLE: // no disponible
                tmp.setBackgroundResource(R.drawable.bimbo_notallowed_bk);
                strName = "<font color='#7039ff'>";
                strName += "</font>";
                strName += item.displayName;
                strStatus = "<font color='#000000'>";
                strStatus += item.displayContact;
                strStatus += "</font>";

                ((TextView)tmp.findViewById(R.id.doors_list_item_name)).setText(Html.fromHtml(strName));
                ((TextView)tmp.findViewById(R.id.doors_list_item_installer)).setText(Html.fromHtml(strStatus));
                ((ImageView)tmp.findViewById(R.id.doors_list_item_icon)).setImageBitmap(iconNotAvailable);
                break;
            case DOORTYPE_NOTALLOWED: // no permitido


                tmp.setBackgroundResource(R.drawable.bimbo_notavailable_bk);
                strName = "<font color='#000000'>";
                strName += "</font>";
                strName += item.displayName;
                strStatus = "<font color='#ffffff'>";
                strStatus += item.displayContact;
                strStatus += "</font>";

                ((TextView)tmp.findViewById(R.id.doors_list_item_name)).setText(Html.fromHtml(strName));
                ((TextView)tmp.findViewById(R.id.doors_list_item_installer)).setText(Html.fromHtml(strStatus));
                ((ImageView)tmp.findViewById(R.id.doors_list_item_icon)).setImageBitmap(iconNotAllowed);
                break;
            case DOORTYPE_ALLOWED: // permitido

                tmp.setBackgroundResource(R.drawable.bimbo_available_bk);
                strName = "<font color='#7039ff'>";
                strName += "</font>";
                strName += item.displayName;
                strStatus = "<font color='#ffffff'>";
                strStatus += item.displayContact;
                strStatus += "</font>";

                ((TextView)tmp.findViewById(R.id.doors_list_item_name)).setText(Html.fromHtml(strName));
                ((TextView)tmp.findViewById(R.id.doors_list_item_installer)).setText(Html.fromHtml(strStatus));
                ((ImageView)tmp.findViewById(R.id.doors_list_item_icon)).setImageBitmap(iconOpen);
                break;
            case DOORTYPE_ALLOWED_WARNING: // permitido pero necesita actualizar

                tmp.setBackgroundResource(R.drawable.bimbo_warning_bk);
                strName = "<font color='#7039ff'>";
                strName += "</font>";
                strName += item.displayName;
                strStatus = "<font color='#ffffff'>";
                strStatus += item.displayContact;
                strStatus += "</font>";

                ((TextView)tmp.findViewById(R.id.doors_list_item_name)).setText(Html.fromHtml(strName));
                ((TextView)tmp.findViewById(R.id.doors_list_item_installer)).setText(Html.fromHtml(strStatus));
                ((ImageView)tmp.findViewById(R.id.doors_list_item_icon)).setImageBitmap(iconOpen);
                break;

            case DOORTYPE_CONFIG:
                tmp.setBackgroundResource(R.drawable.bimbo_available_bk);
                strName = "<font color='#7039ff'>";
                strName += "</font>";
                strName += item.displayName;
                strStatus = "<font color='#ffffff'>";
                strStatus += item.displayContact;
                strStatus += "</font>";

                ((TextView)tmp.findViewById(R.id.doors_list_item_name)).setText(Html.fromHtml(strName));
                ((TextView)tmp.findViewById(R.id.doors_list_item_installer)).setText(Html.fromHtml(strStatus));
                ((ImageView)tmp.findViewById(R.id.doors_list_item_icon)).setImageBitmap(iconConfigure);
                break;
        }

        tmp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openDoorButtonPressed((DispData)view.getTag());
            }
        });

        return tmp;
    }

    /**
     * Placeholder row that refreshView shows when no listed item has a server record.
     */
    public RelativeLayout createNoDoorsItem( final LayoutInflater inflater ) {
        final RelativeLayout tmp = (RelativeLayout) inflater.inflate(R.layout.doors_list_item, null);
        tmp.setBackgroundResource(R.drawable.bimbo_notallowed_bk);
        ((TextView)tmp.findViewById(R.id.doors_list_item_name)).setTypeface(Entrix.theApp.Futura_Bold);
        ((TextView)tmp.findViewById(R.id.doors_list_item_name)).setText("");
        ((ImageView)tmp.findViewById(R.id.doors_list_item_icon)).setImageBitmap(iconNotAvailable);
        return tmp;
    }

    /**
     * Header row, disabled so it takes no clicks; onEnterPage inserts it 60 dp tall as the first
     * child of the page content.
     */
    public RelativeLayout createRefreshItem( final LayoutInflater inflater) {
        final RelativeLayout tmp = (RelativeLayout) inflater.inflate(R.layout.doors_refresh_item, null);
        tmp.setEnabled(false);
        ((TextView)tmp.findViewById(R.id.doors_list_item_name)).setTypeface(Entrix.theApp.Futura_Regular);
        return tmp;
    }



    @Override
    public boolean onPreloadPage(PageContext ctx) {

        // The access fetch is delayed by 100 ms on the current thread's handler. Its listener
        // ignores the result, and endPreloading is called right after the request starts, so
        // preloading ends without waiting for the server; it passes false only when no user with
        // phone info is stored.
        new Handler().postDelayed(
        new Runnable() {
            @Override
            public void run() {
                // EL USUARIO DEBIERA HABERSE REGISTRADO!!!
                AppSession.UserInfo ui = AppSession.getUserInfo();
                if (ui != null && ui.phoneInfo != null) {
                    // OBTENER DATOS EN BACKGROUND
                    Entrix.theApp.dataManager.ObtenerAccesos(ui.telephone, ui.deviceToken, new WSRESTDataManager.ObtenerAccesosListener() {
                        @Override
                        public void onSuccess(boolean mustInform, CPhoneInfo serverInfo) {
                        }

                        @Override
                        public void onError(int code, String errorDesc) {
                        }
                    } );

                    // AUTORIZAR SIEMPRE!
                    endPreloading(true);
                } else {
                    endPreloading(false);
                }

            }
        }, 100);

        return true;
    }

    @Override
    public Page.PageFactory getPageFactory() {
        // Each call returns a fresh PageDoors, so no list, controller or bitmap state carries over
        // between instances built by this factory.
        return new PageFactory() {
            @Override
            public Page newPage() {
                return new PageDoors();
            }
        };
    }

    /**
     * Set in onShowPage; until then onActivityResume returns at once so a resume before the page
     * is first shown starts no scan.
     */
    boolean initialized = false;

    /**
     * Builds the page once per entry: inflates the layout, decodes the four row icons, wires
     * pull-to-refresh and the back button, and sends events still queued from failed uploads.
     */
    @Override
    public void onEnterPage( PageContext ctx ) {

        this.ctx = ctx;
        isReady = true;
        mAnimationHandler = new Handler();

        activateEasternEgg();

        LayoutInflater inflater = Entrix.theApp.getLayoutInflater();

        content = inflater.inflate(R.layout.page_doors, null);

        // ADD MAIN LAYOUT
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        contentView.addView(content, lp);

        // The icons are decoded here and read by createDoorItem, so refreshView must not run
        // before onEnterPage or rows would get null bitmaps.
        iconNotAvailable = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.entrix_icon_notavailable);
        iconNotAllowed = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.entrix_icon_notallowed);
        iconOpen = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.entrix_icon_open);
        iconConfigure = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.entrix_icon_configure);




        ((TextView)content.findViewById(R.id.doors_hint)).setTypeface(Entrix.theApp.Futura_Regular);
        ((TextView)content.findViewById(R.id.doors_hint)).setText("");

        mRefresh = (SwipeRefreshLayout) content.findViewById(R.id.swipe_container);
        // Pull-to-refresh does two things at once: it asks the server for fresh accesses and
        // redraws when they arrive, and it calls refreshAll to rescan with the data already in the
        // session.
        mRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Refresh items

                AppSession.UserInfo ui = AppSession.getUserInfo();
                if (ui != null && ui.phoneInfo != null) {
                    // OBTENER DATOS EN BACKGROUND
                    Entrix.theApp.dataManager.ObtenerAccesos(ui.telephone, ui.deviceToken, new WSRESTDataManager.ObtenerAccesosListener() {
                        @Override
                        public void onSuccess(boolean mustInform, CPhoneInfo serverInfo) {
                            if (isReady) {
                                refreshView();
                            }
                        }

                        @Override
                        public void onError(int code, String errorDesc) {
                        }
                    } );
                }

                refreshAll();

                // The spinner is cleared after a fixed 2000 ms whatever the fetch or scan is
                // doing.
                new Handler().postDelayed(
                        new Runnable() {
                            @Override
                            public void run() {
                                mRefresh.setRefreshing(false);
                            }
                        }, 2000);


            }
        });

        RelativeLayout.LayoutParams refParam = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, PageEngine.getPixelsFromDps(60));
        ((RelativeLayout)content).addView(createRefreshItem(inflater), 0, refParam);

        // Seeds the timestamp that onActivityResume compares against, so a resume arriving within
        // one second of entering the page does not trigger a second refresh.
        lastRefreshAll = new Date();

        Button backButton =(Button)content.findViewById(R.id.go_to_begin);
        backButton.setTypeface(Entrix.theApp.Futura_Bold);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Goes back through page history when there is any, otherwise jumps straight to
                // the "PORTADA" page with an empty context.
                if( Entrix.theApp.pages.historyCount() > 0 ) {
                    Entrix.theApp.pages.goBack();
                } else {
                    Entrix.theApp.pages.jumpToPage("PORTADA", new PageContext(), 2, 1, true);
                }
            }
        });

        updateAdminMode();

        // Events that sendEvent queued with addPendingEvent after a failed upload are handed to
        // the data manager here on each page entry.
        EntrixApplication.sendPendingEvents(Entrix.theApp.dataManager);
    }

    @Override
    public void onShowPage() {
        initialized = true;
        // A "doorId" parameter in the page context is kept in nfcDoorId, so the scan started by
        // refreshAll below opens that door once addOrUpdateDisp sees it with an allowed status.
        if( ctx.paramByName("doorId", null) != null ) {
            nfcDoorId = ctx.paramByName("doorId");
        }
        refreshAll();

    }

    @Override
    public PageContext onLeavePage(String nextPage) {
        isReady = false;
        if( mRemote != null ) {
            if( mRemote.isScanning() ) {
                mRemote.stopScanDevices();
            }
        }
        mRemote = null;
        return new PageContext();
    }


    /**
     * NFC code of a door to open as soon as the scan lists it; addOrUpdateDisp clears it after it
     * fires once and openDoorNFC clears it before matching.
     */
    String nfcDoorId;

    /**
     * The single controller used for scanning and for commands; sendOpenDoorCommand and
     * sendDenyDoorCommand replace it, and command callbacks set it back to null when they finish.
     */
    BLERemoteController mRemote;
    Handler mAnimationHandler;


    /**
     * Refreshes on return to the activity with three early exits: before the first onShowPage,
     * once right after openDoorNFC, and within 1000 ms of the last refresh. For example, a resume
     * 600 ms after onEnterPage returns without fetching or scanning.
     */
    @Override
    public void onActivityResume() {

        if( !initialized ) return;

        if( fromNFCIntent ) {
            fromNFCIntent = false;
            return;
        }

        if( lastRefreshAll != null ) {
            Date now = new Date();
            if( now.getTime() - lastRefreshAll.getTime() < 1000 ) {
                return;
            }
        }

        AppSession.UserInfo ui = AppSession.getUserInfo();
        if (ui != null && ui.phoneInfo != null) {
            // OBTENER DATOS EN BACKGROUND
            Entrix.theApp.dataManager.ObtenerAccesos(ui.telephone, ui.deviceToken, new WSRESTDataManager.ObtenerAccesosListener() {
                @Override
                public void onSuccess(boolean mustInform, CPhoneInfo serverInfo) {
                    if (isReady) {
                        refreshView();
                    }
                }

                @Override
                public void onError(int code, String errorDesc) {
                }
            } );
        }

        // Only this method and onEnterPage update lastRefreshAll; refreshAll on its own does not
        // reset the one-second window.
        lastRefreshAll = new Date();
        refreshAll();

    }

    /**
     * Set by openDoorNFC and consumed by the next onActivityResume, which then skips its refresh
     * so the list and nfcDoorId survive the resume.
     */
    boolean fromNFCIntent = false;

    /**
     * Marks the next resume as coming from NFC so that resume does not clear the list. If the
     * tagged door is already listed, it goes through openDoorButtonPressed, which applies the
     * schedule check. Otherwise the list is rebuilt and the door opens once the scan finds it.
     */
    public void openDoorNFC(String nfcId) {
        nfcDoorId = null;
        fromNFCIntent = true;

        for( int i = 0; i < items.size(); i++ ) {

            if( items.get(i).disp.codigoNfc != null && items.get(i).disp.codigoNfc.equals(nfcId)) {
                openDoorButtonPressed(items.get(i));
                return;
            }

        }
        // the rescan opens the tagged door once it finds it
        nfcDoorId = nfcId;
        refreshAll();
    }

    /**
     * Returns without touching the list while no user info is stored. Otherwise the cleared list
     * is drawn first, which shows the no-doors placeholder until scan hits add rows through
     * addOrUpdateDisp.
     */
    public void refreshAll() {

        AppSession.UserInfo ui = AppSession.getUserInfo();

        if (ui == null)
            return; // NO INFO SAVED, WAIT FOR USER REGISTERING

        // HAY QUE BORRAR LA LISTA E INICIAR LA CARGA DE NUEVO
        items.clear();
        Log.d("ENTRIX", "REFRESH INFO!!!!");
        refreshView();

        scanDevices();
    }

    /**
     * Redraws the list from scratch on every call. Only items with a server record in disp get a
     * row, and when none do the placeholder row and the no-doors hint are shown in green instead.
     */
    public void refreshView() {
        Log.d("ENTRIX", "DEVICES FOUND: " + items.size());

        LayoutInflater inflater = Entrix.theApp.getLayoutInflater();
        LinearLayout v = (LinearLayout)content.findViewById(R.id.doors_list);
        v.removeAllViews();

        ((TextView) content.findViewById(R.id.doors_hint)).setText("");

        int size = 0;
        if( items.size() > 0 ) {
            for (int i = 0; i < items.size(); i++) {

                final DispData item = items.get(i);
                if (item.disp != null) {
                    RelativeLayout overall = createDoorItem(inflater, item);
                    LinearLayout.LayoutParams lp2 = new LinearLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, PageEngine.getPixelsFromDps(60));

                    // The extra top margin depends on items.size(), not on how many rows are
                    // drawn, so with two items it goes on the first item even when that item is
                    // skipped for having no disp.
                    if (items.size() < 3 && i == 0)
                        lp2.topMargin = PageEngine.getPercentSizeY(18);
                    lp2.bottomMargin = PageEngine.getPixelsFromDps(7);


                    v.addView(overall, lp2);
                    size++;
                }
            }
        }
        if( size == 0 ) {
            RelativeLayout overall = createNoDoorsItem(inflater);
            LinearLayout.LayoutParams lp2 = new LinearLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, PageEngine.getPixelsFromDps(60));

            lp2.topMargin = PageEngine.getPercentSizeY(18);
            lp2.bottomMargin = PageEngine.getPixelsFromDps(7);

            v.addView(overall, lp2);
            ((TextView) content.findViewById(R.id.doors_hint)).setText(Entrix.theApp.getString(R.string.doors_nodoorsmessage));
            ((TextView) content.findViewById(R.id.doors_hint)).setTextColor(0xff00f400);
        }

    }

    /**
     * Row status codes that createDoorItem switches on; processDisp and updateDispStatus only
     * assign NOTALLOWED, ALLOWED and ALLOWED_WARNING.
     */
    final static private int DOORTYPE_NOTAVAILABLE = 0;
    final static private int DOORTYPE_NOTALLOWED = 1;
    final static private int DOORTYPE_ALLOWED = 2;
    final static private int DOORTYPE_CONFIG = 3;
    final static private int DOORTYPE_ALLOWED_WARNING = 4;


    private Bitmap iconNotAvailable;
    private Bitmap iconNotAllowed;
    private Bitmap iconOpen;
    private Bitmap iconConfigure;




    /**
     * Retry count for one open attempt: reset to 0 by openDoorButtonPressed and raised to 1 by the
     * first retry, so a door gets at most two sends per tap.
     */
    int mIntentCount;
    /**
     * Set when an open succeeds; the error callback checks it and ignores errors that arrive after
     * a success.
     */
    boolean mIntentSuccess;



    Date lastRefreshAll = null;

    /**
     * Entry point for taps and NFC. A door whose enHorario is not HORARIO_OK gets the deny
     * command, which also shows its schedule; every other door gets the open command. The retry
     * counter is reset only here, not when sendOpenDoorCommand calls itself for a retry.
     */
    public void openDoorButtonPressed( final DispData item ) {
        mIntentCount = 0;

        if( item.disp.enHorario() != CDispositivo.HORARIO_OK ) {
            sendDenyDoorCommand(item, true);
            return;
        }

        sendOpenDoorCommand(item);
    }


    /**
     * HAS_BLE_PERMISSION in the peeked permissions means the needed permission is granted. CMD_YES
     * opens this app's settings screen. The check returns false immediately, so the user has to
     * try again afterwards. Both Bluetooth and location being off gives one combined message
     * instead of two.
     */
    private boolean checkHardware() {

        // Permissions are checked before the adapters, so a missing permission shows only the
        // settings query and never the Bluetooth or location message.
        int p = BLEPermissions.peekPermissions(getContext());
        if( (p & BLEPermissions.HAS_BLE_PERMISSION) == 0 ) {
            Entrix.theApp.QueryMessage(Entrix.theApp.getString(R.string.doors_nopermissions), Entrix.theApp.getString(R.string.doors_nopermissions_settings), Entrix.theApp.getString(R.string.doors_nopermissions_close), new PopupListener(){

                @Override
                public void onCommand(Popup popup, int cmd, Object user) {
                    if( cmd == PopupListener.CMD_YES ) {
                        Intent i = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        i.setData(Uri.fromParts("package", Entrix.theApp.getPackageName(), null));
                        Entrix.theApp.startActivity(i);
                    }
                }

                @Override
                public void onClose(Popup popup) {

                }
            } );
            return false;
        }

        if (!BLEPermissions.isBLEEnabled() && !BLEPermissions.isGPSEnabled()) {
            Entrix.theApp.MessageBox(Entrix.theApp.getString(R.string.doors_nobluetooth_nogeoloc));
            return false;
        }

        if (!BLEPermissions.isBLEEnabled()) {
            Entrix.theApp.MessageBox(Entrix.theApp.getString(R.string.doors_nobluetooth));
            return false;
        }

        if (!BLEPermissions.isGPSEnabled()) {
            Entrix.theApp.MessageBox(Entrix.theApp.getString(R.string.doors_nogeoloc));
            return false;
        }

        return true;
    }

    /**
     * Starts at most one scan at a time. The controller is created before checkHardware runs, so
     * mRemote is set even when the check fails, which lets onActivityResult and
     * onActivityRequestPermissionsResult forward their results to BLEPermissions.
     */
    private void scanDevices() {

        if( mRemote != null ) {
            if( mRemote.isScanning() ) {
                return;
            }
        }
        if( mRemote == null ) {
            mRemote = new BLERemoteController(Entrix.theApp);
        }

        if( !checkHardware() ) {
            return;
        }

        final long tsStartScan = System.currentTimeMillis();

        // Strongest reading per advertised name for this scan only; a new scan starts with an
        // empty map.
        final HashMap<String,Integer > devices = new HashMap<>();

        mRemote.scanDevices(new BLERemoteScanResult() {
            @Override
            public void onDeviceFound(BluetoothDevice device, String deviceName, int rssi) {
                Log.d("ENTRIX", "SCAN DEVICE FOUND");
                processDisp(device, deviceName, rssi, devices);

                // stop scanning once the first second has passed
                if( System.currentTimeMillis() - tsStartScan > 1000 ) {
                    if (mRemote != null) {
                        mRemote.stopScanDevices();
                    }
                }
            }

            @Override
            public void onScanTimeout() {
            }
        } );
    }


    private void processDisp(BluetoothDevice device, String deviceName, int rssi, HashMap<String, Integer> devicesRSSI) {

        // A positive reading is shifted down by 128, so 100 becomes -28; zero and negative
        // readings are kept as they are.
        if( rssi > 0 ) rssi-=128;

        Log.d("ENTRIX", "ENCONTRADO: " + deviceName + " (" + rssi + ")" );

        // only keep the strongest signal seen for each device name
        if( !devicesRSSI.containsKey(deviceName) || (devicesRSSI.containsKey(deviceName) && devicesRSSI.get(deviceName) <= rssi) ) {

            devicesRSSI.put(deviceName, rssi);
            Log.d("ENTRIX", "AÑADIDO: " + deviceName + " (" + rssi + ")");

            AppSession.UserInfo ui = AppSession.getUserInfo();
            // Every server device is compared, so if two records produce the same advertised name,
            // each builds a row and addOrUpdateDisp keeps the last one, since both share one
            // deviceName.
            for (int i = 0; i < ui.phoneInfo.dispositivos.length; i++) {
                CDispositivo disp = ui.phoneInfo.dispositivos[i];
                String dispCode = disp.codigo;
                // advertised name is "EN" followed by the device code without dashes
                dispCode = "EN" + (dispCode.replace("-", ""));

                // Installations are looked up by the device's installation key; without a match
                // the contact line is the empty string.
                CInstalacion install = ui.phoneInfo.instalaciones.get(disp.instalacion);
                String displayName2 = "";
                if( install != null ) {
                    displayName2 = install.contacto;
                }

                if (dispCode.equals(deviceName)) {

                    DispData data = new DispData();
                    data.device = device;
                    data.displayName = disp.nombre;
                    data.deviceName = deviceName;
                    data.deviceAddress = device.getAddress();
                    data.displayContact = displayName2;

                    data.disp = disp;
                    // A door outside its schedule, or one whose data needs an update with error
                    // level, shows as not allowed. A warning level still allows opening.
                    if( disp.enHorario() != CDispositivo.HORARIO_OK ) {
                        data.status = DOORTYPE_NOTALLOWED;
                    } else

                        if (disp.getLastUpdate() == CDispositivo.NEEDUPDATE_ERROR)
                            data.status = DOORTYPE_NOTALLOWED;
                        else if (disp.getLastUpdate() == CDispositivo.NEEDUPDATE_WARNING)
                            data.status = DOORTYPE_ALLOWED_WARNING;
                        else data.status = DOORTYPE_ALLOWED;

                    addOrUpdateDisp(data, true);

                }

            }


        }
    }

    /**
     * Rows are merged by deviceName. Only a new row asks for a redraw, posted to the UI thread
     * because scan callbacks may arrive on another thread; an update changes the existing row and
     * waits for the next redraw.
     */
    private void addOrUpdateDisp(DispData data, boolean possibleUpdate) {

        boolean added = false;

        for( int j = 0; j < items.size(); j++ ) {
            if( items.get(j).deviceName.equals(data.deviceName) ) {
                items.get(j).update(data);
                added = true;
            }
        }

        if (!added) {
            items.add(data);
            // processDispCandidate passes false for rows without a server record, since
            // refreshView would not draw them anyway.
            if( possibleUpdate ) {
                Entrix.theApp.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        refreshView();
                    }
                });
            }
        }

        // The pending NFC door opens only when the new data matches its code and has an allowed or
        // warning status; nfcDoorId is cleared right away, so a second hit for the same door does
        // not open it again.
        if( nfcDoorId != null && !nfcDoorId.equals("") &&
                data.disp != null &&
                data.disp.codigoNfc != null &&
                data.disp.codigoNfc.equals(nfcDoorId) &&
                (data.status == DOORTYPE_ALLOWED || data.status == DOORTYPE_ALLOWED_WARNING) ) {
            Entrix.theApp.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    openDoorButtonPressed(data);
                }
            });
            nfcDoorId = null;
        }
    }

    /**
     * Matches a row against the current server devices by advertised name and rewrites its display
     * strings, record and status. If no server device matches, disp is set to null, which makes
     * refreshView hide the row.
     */
    private void updateDispStatus(AppSession.UserInfo ui, DispData data) {
        boolean updated = false;

        for (int i = 0; i < ui.phoneInfo.dispositivos.length; i++) {
            CDispositivo disp = ui.phoneInfo.dispositivos[i];
            String dispCode = disp.codigo;
            dispCode = "EN" + (dispCode.replace("-", ""));
            CInstalacion install = ui.phoneInfo.instalaciones.get(disp.instalacion);
            String displayName2 = "";
            if( install != null ) {
                displayName2 = install.contacto;
            }

            if (dispCode.equals(data.deviceName)) {
                data.displayName = disp.nombre;
                data.displayContact = displayName2;

                data.disp = disp;
                if( disp.enHorario() != CDispositivo.HORARIO_OK ) {
                    data.status = DOORTYPE_NOTALLOWED;
                } else

                    if (disp.getLastUpdate() == CDispositivo.NEEDUPDATE_ERROR)
                        data.status = DOORTYPE_NOTALLOWED;
                    else if (disp.getLastUpdate() == CDispositivo.NEEDUPDATE_WARNING)
                        data.status = DOORTYPE_ALLOWED_WARNING;
                    else data.status = DOORTYPE_ALLOWED;

                    // This statement belongs to the match block, not to the status branch above
                    // it, so every match counts as updated, whatever status was set.
                    updated = true;

            }

        }
        if( !updated )  data.disp = null;
    }

    /**
     * Builds the row from the scan data first and then looks up its server record with
     * updateDispStatus. Rows with no record are still put in items, where refreshView skips them;
     * the RSSI filter works as in processDisp.
     */
    private void processDispCandidate(BluetoothDevice device, String deviceName, int rssi, HashMap<String, Integer> devicesRSSI) {

        if( rssi > 0 ) rssi-=128;

        Log.d("ENTRIX", "ENCONTRADO: " + deviceName + " (" + rssi + ")" );

        if( !devicesRSSI.containsKey(deviceName) || (devicesRSSI.containsKey(deviceName) && devicesRSSI.get(deviceName) <= rssi) ) {

            devicesRSSI.put(deviceName, rssi);
            Log.d("ENTRIX", "AÑADIDO: " + deviceName + " (" + rssi + ")");

            DispData data = new DispData();
            data.device = device;
            data.deviceName = deviceName;
            data.deviceAddress = device.getAddress();
            data.disp = null;

            AppSession.UserInfo ui = AppSession.getUserInfo();
            updateDispStatus(ui, data);
            addOrUpdateDisp(data, data.disp != null );


        }
    }

    /**
     * Reapplies updateDispStatus to every listed row from the session's current phone info; it
     * does nothing when the page is not ready or no phone info is stored.
     */
    private void updateAllDispStatus() {
        if( !isReady ) return;

        AppSession.UserInfo ui = AppSession.getUserInfo();
        if( ui ==null || ui.phoneInfo == null ) return;
        for( int i = 0; i < items.size(); i++ ) {
            updateDispStatus(ui, items.get(i));
        }
    }




    /**
     * Reports one open attempt. FechaEvento is the phone's current time and FechaReloj is the
     * controller's acknowledgement time; ackDate is read in seconds and multiplied by 1000 for
     * Calendar. An upload whose code is not WS_SUCCESS is queued as a bare object, without the
     * array brackets, for the next sendPendingEvents.
     */
    private void sendEvent(String deviceCode, String telephone, long ackDate, int desviacion, int status, WSRESTDataManager.CompletionListener listener) {
        SimpleDateFormat format1 = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");

        String dateConnection = format1.format(new Date());

        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(ackDate * 1000);

        String dateDevice = format1.format(cal.getTime());

        String json = "{ \"Telefono\": \"" + telephone + "\", " +
                "\"CodigoDispositivo\": \"" + deviceCode + "\", " +
                "\"FechaEvento\": \"" + dateConnection + "\", " +
                "\"FechaReloj\": \"" + dateDevice + "\", " +
                "\"EstadoConexion\": " + status + ", " +
                "\"Desviacion\": " + desviacion + " }";

        Log.d("ENTRIX", "ENVIAR EVENTO: " + json);

        // The object is kept before the brackets are added so the pending queue holds single
        // events.
        final String lastevent = json;
        json = "[" + json + "]";

        Entrix.theApp.dataManager.EnviarEventosString(json, telephone, new WSRESTDataManager.WSRESTDataManagerListener() {
            @Override
            public void onError(int errorCode, String errorDesc) {
                Log.d("ENTRIX", "ENVIAR EVENTO RES: " + errorCode + " - " + (errorDesc == null ? "" : errorDesc));
                if( errorCode != WSRESTDataManager.WS_SUCCESS ) {
                    Log.d("ENTRIX", "ENVIAR EVENTO HA FALLADO!");
                    // si ha ido mal, lo dejamos en pendientes para mas adelante
                    EntrixApplication.addPendingEvent(lastevent);
                }
                if (listener != null) {
                    listener.onCompleted(errorCode, null);
                }
            }

        });

    }

    /**
     * Builds the same event as sendEvent without EstadoConexion and Desviacion and sends it with
     * no listener, so a failed upload is not queued.
     */
    public static void testSendEvent(String deviceCode, String telephone, long ackDate) {
        SimpleDateFormat format1 = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");

        String dateConnection = format1.format(new Date());

        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(ackDate * 1000);

        String dateDevice = format1.format(cal.getTime());

        String json = "{ \"Telefono\": \"" + telephone + "\", " +
                "\"CodigoDispositivo\": \"" + deviceCode + "\", " +
                "\"FechaEvento\": \"" + dateConnection + "\", " +
                "\"FechaReloj\": \"" + dateDevice + "\"" +
                "}";

        Log.d("ENTRIX", "ENVIAR EVENTO: " + json);
        json = "[" + json + "]";

        Entrix.theApp.dataManager.EnviarEventosString(json, telephone, null);

    }





    /**
     * Sends the controller's stored history as one array, one object per item. Both dates come
     * from the item's device time, the phone number comes from the item and not from the session,
     * and the upload result is ignored. Two items give "[{...}, {...}]".
     */
    private void sendEntrixEvents(ArrayList<BLEOpenDoorCommand.ACKHistoryItem> history, String deviceCode, String telephone ) {

        SimpleDateFormat format1 = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");

        String dateConnection = format1.format(new Date());

        Calendar cal = Calendar.getInstance();

        String json = "[";
        for( int i = 0; i < history.size(); i++ ) {
            BLEOpenDoorCommand.ACKHistoryItem itm = history.get(i);
            // The long literal makes the multiplication use long arithmetic even if ACKDate is an
            // int, so large second counts do not wrap.
            cal.setTimeInMillis(itm.ACKDate * 1000L);

            String dateDevice = format1.format(cal.getTime());


            String tmp = "{ \"Telefono\": \"" + itm.telephone + "\", " +
                    "\"CodigoDispositivo\": \"" + deviceCode + "\", " +
                    "\"FechaEvento\": \"" + dateDevice + "\", " +
                    "\"FechaReloj\": \"" + dateDevice + "\", " +
                    "\"EstadoConexion\": " + itm.ACKStatus +
                    "}";

            Log.d("ENTRIX", "ENVIAR EVENTO ENTRIX: " + tmp);

            if( i > 0 ) json += ", ";
            json += tmp;
        }

        json += "]";

        Entrix.theApp.dataManager.EnviarEventosDispositivosString(json, telephone, new WSRESTDataManager.WSRESTDataManagerListener() {
            @Override
            public void onError(int errorCode, String errorDesc) {
            }

        });

    }


    /**
     * Opens one door. It checks the hardware and the door's update state, then runs a
     * BLEOpenDoorCommand on a new controller with the app's wait mode on. Callbacks return to the
     * UI thread to clear wait mode, report the acknowledgement and decide on a retry. A retry
     * calls this method again, so the checks and the update warning repeat.
     */
    private void sendOpenDoorCommand( final DispData dispData) {
        mIntentSuccess = false;

        final AppSession.UserInfo ui = AppSession.getUserInfo();

        if (!checkHardware()) return;

        int updateData = dispData.disp.getLastUpdate();
        // An update error blocks the open, while a warning only shows its message and goes on.
        if( updateData == CDispositivo.NEEDUPDATE_ERROR ) {
            Entrix.theApp.MessageBox(Entrix.theApp.getString(R.string.updatedata_error));
            return;
        } else if( updateData == CDispositivo.NEEDUPDATE_WARNING ) {
            Entrix.theApp.MessageBox(Entrix.theApp.getString(R.string.updatedata_warning));
        }


        // a scan still running on the controller being replaced stops with it
        if (mRemote != null) mRemote.stopScanDevices();
        mRemote = new BLERemoteController(Entrix.theApp);

        Entrix.theApp.setWaitMode(true);

        BLEOpenDoorCommand command = new BLEOpenDoorCommand(Entrix.theApp, dispData.disp, dispData.deviceName, dispData.deviceAddress, ui.telephone, new RemoteControllerCommandListener() {
            @Override
            public void onSuccess(final RemoteControllerCommand cmd) {

                if( Entrix.theApp == null ) return;
                Entrix.theApp.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mRemote = null;
                        mIntentSuccess = true;
                        Entrix.theApp.setWaitMode(false);
                        Log.d("ABCD", "REMOTE SUCCESS");

                        BLEOpenDoorCommand command = (BLEOpenDoorCommand) cmd;
                        sendEvent(dispData.disp.codigo, ui.telephone,
                                command.ACKDate,
                                (int) command.ACKTimeInterval, command.ACKStatus, new WSRESTDataManager.CompletionListener() {
                                    @Override
                                    public void onCompleted(int errorCode, Object data) {

                                    }
                                });

                        // The stored history is only sent for doors whose type is not
                        // ENTRIX_TYPE_BASIC and only when it holds at least one item.
                        if(dispData.disp.entrixType != CDispositivo.ENTRIX_TYPE_BASIC && command.ACKHistory != null && command.ACKHistory.size() > 0) {
                            sendEntrixEvents(command.ACKHistory, dispData.disp.codigo, ui.telephone);
                        }


                        if( Entrix.DEBUG_MODE ) Entrix.theApp.MessageBox("DOOR OPEN SUCCESS!");
                    }
                });
            }

            @Override
            public void onProgress(RemoteControllerCommand command, int percent) {


            }

            @Override
            public void onError(final RemoteControllerCommand cmd, final int errorCode, final String errorDesc) {
                if( Entrix.theApp == null ) return;

                Entrix.theApp.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        Entrix.theApp.setWaitMode(false);
                        mRemote = null;



                        // Errors that follow a success are ignored. Code 101 on a non-basic door
                        // means a time mismatch message; any other code above 100 shows the device
                        // code message, and a basic door reporting 101 ends up there too. Both
                        // still send the acknowledgement events.
                        if( !mIntentSuccess ) {

                            if( errorCode == 101 && dispData.disp.entrixType != CDispositivo.ENTRIX_TYPE_BASIC ) {
                                Entrix.theApp.MessageBox(Entrix.theApp.getString(R.string.doors_error_timemismatch));

                                BLEOpenDoorCommand command = (BLEOpenDoorCommand) cmd;
                                sendEvent(dispData.disp.codigo, ui.telephone,
                                        command.ACKDate,
                                        (int) command.ACKTimeInterval, command.ACKStatus,
                                        new WSRESTDataManager.CompletionListener() {
                                            @Override
                                            public void onCompleted(int errorCode, Object data) {

                                            }
                                        });

                                if(dispData.disp.entrixType != CDispositivo.ENTRIX_TYPE_BASIC &&
                                        command.ACKHistory != null &&
                                        command.ACKHistory.size() > 0) {

                                    sendEntrixEvents(command.ACKHistory, dispData.disp.codigo,
                                            ui.telephone);
                                }
                                return;
                            }

                            if( errorCode > 100 ) {
                                // "$1" in the message is replaced by the code, so code 105 shows
                                // "105" in its place.
                                Entrix.theApp.MessageBox(Entrix.theApp.getString(R.string.doors_error_devicecode).replace("$1", "" + errorCode));

                                BLEOpenDoorCommand command = (BLEOpenDoorCommand) cmd;
                                sendEvent(dispData.disp.codigo, ui.telephone,
                                        command.ACKDate,
                                        (int) command.ACKTimeInterval,
                                        command.ACKStatus,
                                        new WSRESTDataManager.CompletionListener() {
                                            @Override
                                            public void onCompleted(int errorCode, Object data) {

                                            }
                                        });

                                if (dispData.disp.entrixType != CDispositivo.ENTRIX_TYPE_BASIC &&
                                        command.ACKHistory != null) {
                                    if (command.ACKHistory.size() > 0) {
                                        sendEntrixEvents(command.ACKHistory, dispData.disp.codigo,
                                                ui.telephone);
                                    }
                                }
                                return;
                            }

                            // retry once after a second before reporting the failure
                            if (mIntentCount == 0) {
                                mIntentCount++;
                                Handler h = new Handler(Looper.getMainLooper());
                                h.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        sendOpenDoorCommand(dispData);
                                    }
                                }, 1000);
                            } else {
                                if( !mIntentSuccess ) {
                                    ErrorLog.addError(errorCode, errorDesc);
                                    Entrix.theApp.MessageBox(Entrix.theApp.getString(R.string.doors_error_btcommandfailed));
                                    if( Entrix.DEBUG_MODE ) Entrix.theApp.MessageBox("DOOR OPEN ERROR: " + errorCode + " - " + errorDesc);
                                }
                            }
                        }
                    }
                });
            }
        } );
        mRemote.executeCommand(command, dispData.device);
    }


    /**
     * Tells the door to refuse entry after showing the user the door's schedule and validity.
     * Firmware with a major version of 10 or more gets BLEDenyDoorCommand16 and older firmware
     * gets BLEDenyDoorCommand, so version 12 uses the first and 9 the second. The callbacks only
     * release the controller.
     */
    private void sendDenyDoorCommand( final DispData dispData, boolean message) {

        // A scan still running stops before the controller is replaced, as in sendOpenDoorCommand.
        if (mRemote != null) mRemote.stopScanDevices();
        mRemote = new BLERemoteController(Entrix.theApp);

        Entrix.theApp.ScheduleBox(dispData.disp.getHorarios(), Entrix.theApp.getString(R.string.horario), dispData.disp.getValid());

        AppSession.UserInfo ui = AppSession.getUserInfo();
        if( dispData.disp.getMajorFirmwareVersion() >= 10 ) {
            BLEDenyDoorCommand16 command = new BLEDenyDoorCommand16(Entrix.theApp, dispData.disp, dispData.deviceName, dispData.deviceAddress, ui.telephone, new RemoteControllerCommandListener() {
                @Override
                public void onSuccess(RemoteControllerCommand command) {
                    mRemote = null;
                }

                @Override
                public void onProgress(RemoteControllerCommand command, int percent) {


                }

                @Override
                public void onError(RemoteControllerCommand command, int errorCode, String errorDesc) {

                    mRemote = null;
                }
            });
            mRemote.executeCommand(command, dispData.device);
        } else {
            BLEDenyDoorCommand command = new BLEDenyDoorCommand(Entrix.theApp, dispData.disp, dispData.deviceName, dispData.deviceAddress, ui.telephone, new RemoteControllerCommandListener() {
                @Override
                public void onSuccess(RemoteControllerCommand command) {
                    mRemote = null;
                    Log.d("ABCD", "REMOTE SUCCESS");
                }

                @Override
                public void onProgress(RemoteControllerCommand command, int percent) {


                }

                @Override
                public void onError(RemoteControllerCommand command, int errorCode, String errorDesc) {

                    mRemote = null;
                }
            });
            mRemote.executeCommand(command, dispData.device);
        }

    }

    /**
     * Forwarded only while a controller exists; scanDevices creates one before its hardware check,
     * so results from the permission or settings flows it starts reach BLEPermissions.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if( mRemote != null ) {
            BLEPermissions.onActivityResult(getContext(), requestCode, resultCode, data );
        }
    }

    /**
     * Permission results follow the same rule as activity results and are forwarded only while
     * mRemote is set.
     */
    @Override
    public void onActivityRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if( mRemote != null ) {
            BLEPermissions.onPermissionResult(getContext(), requestCode, permissions, grantResults);
        }
    }

}
