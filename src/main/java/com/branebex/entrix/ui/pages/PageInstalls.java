/*
 * Shows the signed-in user's installations as a list of tappable rows, each leading to that
 * installation's doors or dialing its phone number. Before entry, onPreloadPage refreshes access
 * data through the data manager and holds the app in wait mode until the callback ends preloading.
 * onEnterPage builds the list once from the session's phoneInfo. Each later showing of the page
 * re-fetches that data through onActivityResume and rebuilds the rows through refreshInstalls.
 * Three token, phone or device errors in either fetch show a no-permission message whose close
 * clears the session and jumps to "PORTADA".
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
import com.branebex.entrix.data.CInstalacion;
import com.branebex.entrix.data.CPhoneInfo;
import com.branebex.entrix.data.WSRESTDataManager;
import com.branebex.entrix.ui.popups.Popup;
import com.branebex.entrix.ui.popups.PopupListener;
import com.sinergia.pageengine.Page;
import com.sinergia.pageengine.PageContext;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

public class PageInstalls extends PageMenu {

	Handler mAnimationHandler = null;
	View content;

	public PageInstalls()
	{
	}

	@Override
	public Page.PageFactory getPageFactory() {
		return new Page.PageFactory() {
			@Override
			public Page newPage() { return new PageInstalls(); }
		};
	}


	/**
	 * Builds one row from the installation's name, contact and phone, appends it to ll0, then
	 * appends a 1-pixel separator below it, so every row is followed by its own line.
	 */
	private void addInstallation(LayoutInflater linf, LinearLayout ll0, final CInstalacion cinst) {
		RelativeLayout rl = (RelativeLayout)linf.inflate(R.layout.installs_list_item,null);

		TextView tv_name = (TextView)rl.findViewById(R.id.installs_list_item_name);
		tv_name.setTypeface(Entrix.theApp.Futura_Bold);

		TextView tv_contact = (TextView)rl.findViewById(R.id.installs_list_item_contact);
		tv_contact.setTypeface(Entrix.theApp.Futura_Regular);

		TextView tv_tel = (TextView)rl.findViewById(R.id.installs_list_item_tel);
		tv_tel.setTypeface(Entrix.theApp.Futura_Regular);

		tv_name.setText(cinst.nombre);
		tv_contact.setText(cinst.contacto);
		tv_tel.setText(cinst.telefono);

		// Tapping anywhere else on the row jumps to "INSTALLDOORS", passing the installation's
		// name under the "INSTALLATION" parameter.
		rl.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Entrix.theApp.pages.jumpToPage("INSTALLDOORS", new PageContext().addParam("INSTALLATION",cinst.nombre), 1, 2);
			}
		});
		
		// The phone text has its own listener, so a tap on it dials instead of opening the row;
		// the number is read back from the view and trimmed before being passed to callPhone.
		tv_tel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				String tel = ((TextView) view).getText().toString().trim();
				Entrix.theApp.callPhone(tel);
			}
		});

		ll0.addView(rl, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

		View sep = new View(getContext());
		sep.setBackgroundColor(0xff00f400);
		ll0.addView(sep, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1));
	}

	/**
	 * Returns false only when there is no user info. Otherwise it returns true at once and the
	 * page waits for the asynchronous callback to call endPreloading.
	 */
	@Override
	public boolean onPreloadPage(PageContext currentPage) {

		AppSession.UserInfo uinfo = AppSession.getUserInfo();
		if (uinfo == null)
			return false;

		Entrix.theApp.setWaitMode(true);
		Entrix.theApp.dataManager.ObtenerAccesos(uinfo.telephone, uinfo.deviceToken, new WSRESTDataManager.ObtenerAccesosListener() {
			@Override
			public void onSuccess(boolean success, CPhoneInfo phoneInfo) {
				Entrix.theApp.setWaitMode(false);
				if (success && phoneInfo != null) {
					endPreloading(true);
				} else {
					endPreloading(true);
				}
			}

			@Override
			public void onError(int error, String errorDescription) {
				Entrix.theApp.setWaitMode(false);
				// Only these three error codes block entry; any other error still ends preloading
				// with true, so the page opens on whatever session data it already has.
				if (error == WSRESTDataManager.ERROR_WS_DIFFERENTTOKENS || error == WSRESTDataManager.ERROR_WS_INVALIDPHONE || error == WSRESTDataManager.ERROR_WS_INVALIDDEVICE) {
					Entrix.theApp.MessageBox(Entrix.theApp.getString(R.string.doors_error_nopermission), new PopupListener() {
						@Override
						public void onClose(Popup popup) {
							AppSession.resetUserInfo();
							Entrix.theApp.pages.jumpToPage("PORTADA", new PageContext());
						}

						@Override
						public void onCommand(Popup popup, int command, Object data) {

						}
					});
					// Entry is refused while the message is shown; the session is reset and the
					// jump to "PORTADA" happen later, when the user closes the popup.
					endPreloading(false);
				} else {
					endPreloading(true);
				}
			}
		});

		return true;
	}

	@Override
	public void onEnterPage(PageContext currentPage) {
		mAnimationHandler = new Handler();

		LayoutInflater linf = Entrix.theApp.getLayoutInflater();

		// The inflated layout is kept in content because refreshInstalls later looks up the list
		// inside it, so refreshing depends on this method having run.
		content = linf.inflate(R.layout.page_installs, null);
		RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		contentView.addView(content, rlp);

		Button b0 = (Button)content.findViewById(R.id.send);
		b0.setTypeface(Entrix.theApp.Futura_Bold);
		b0.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Entrix.theApp.pages.jumpToPage("GLOBAL", new PageContext(), 1, 2);
			}
		});

		Button b1 = (Button)content.findViewById(R.id.go_to_begin);
		b1.setTypeface(Entrix.theApp.Futura_Bold);
		b1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Entrix.theApp.pages.goBack();
			}
		});

		TextView t0 = (TextView)content.findViewById(R.id.installs_title);
		t0.setTypeface(Entrix.theApp.Futura_Bold);
		t0 = (TextView)content.findViewById(R.id.installs_text);
		t0.setTypeface(Entrix.theApp.Futura_Regular);

		AppSession.UserInfo uinfo = AppSession.getUserInfo();
		if (uinfo != null && uinfo.phoneInfo != null) {
			updateAdminMode();

			// Keys are copied out and sorted ignoring case. For example "beta", "Alpha", "casa"
			// become "Alpha", "beta", "casa", and each row is then looked up by its key.
			ArrayList<String> aListOfIDs = new ArrayList<String>();
			Iterator<Map.Entry<String, CInstalacion>> it = uinfo.phoneInfo.instalaciones.entrySet().iterator();

			while (it.hasNext()) {
				Map.Entry<String, CInstalacion> pair = it.next();
				aListOfIDs.add(pair.getKey());
			}

			Collections.sort(aListOfIDs, new Comparator<String>() {
				@Override
				public int compare(String s1, String s2) {
					return s1.compareToIgnoreCase(s2);
				}
			});

			LinearLayout ll = (LinearLayout) content.findViewById(R.id.installs_list);

			int counter = 0;
			for (String key: aListOfIDs) {
				// A single top line is added before the first row; with the per-row line from
				// addInstallation, three installations give four separators and an empty map gives
				// none.
				if (counter == 0) {
					View sep = new View(getContext());
					sep.setBackgroundColor(0xff00f400);
					ll.addView(sep, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1));
				}

				addInstallation(linf, ll, uinfo.phoneInfo.instalaciones.get(key));
				counter++;
			}

			updateAdminMode();

			EntrixApplication.sendPendingEvents(Entrix.theApp.dataManager);
		}
	}

	@Override
	public void onShowPage() {
		onActivityResume();
	}

	@Override
	public PageContext onLeavePage(String nexPage) {
		// The page is marked to be cached on leave, so its built views are reused and
		// onActivityResume refreshes them on the next showing.
		PageContext pc = new PageContext();
		pc.cachePage = true;
		return pc;
	}

	/**
	 * Clears and rebuilds the rows from AppSession, sorted by name as onEnterPage does; the
	 * phoneInfo passed to callbacks is not used.
	 */
	private void refreshInstalls() {
		updateAdminMode();

		LayoutInflater linf = Entrix.theApp.getLayoutInflater();
		AppSession.UserInfo uinfo = AppSession.getUserInfo();
		if (uinfo == null || uinfo.phoneInfo == null)
			return;

		updateAdminMode();

		LinearLayout ll = (LinearLayout)content.findViewById(R.id.installs_list);
		// Old rows and separators are removed first; without this, every resume would append a
		// second copy of the list.
		ll.removeAllViews();

		int counter = 0;
		// The case-insensitive TreeMap gives the same order as onEnterPage. Keys differing only in
		// case, such as "Casa" and "casa", share one entry here and keep the value put last.
		TreeMap<String, CInstalacion> sorted = new TreeMap<String, CInstalacion>(String.CASE_INSENSITIVE_ORDER);
		sorted.putAll(uinfo.phoneInfo.instalaciones);
		Iterator<Map.Entry<String, CInstalacion>> it = sorted.entrySet().iterator();
		while (it.hasNext()) {
			if (counter == 0) {
				View sep = new View(getContext());
				sep.setBackgroundColor(0xff00f400);
				ll.addView(sep, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1));
			}

			Map.Entry<String, CInstalacion> pair = it.next();
			addInstallation(linf, ll, pair.getValue());
			counter++;
		}
	}

	@Override
	public void onActivityResume() {
		// Without a phone stored in the session, nothing is refreshed.
		SharedPreferences settings = Entrix.theApp.getSharedPreferences(Entrix.USER_PREFERENCES, Context.MODE_PRIVATE);
		String storedPhone = settings.getString("phone", null);
		if (storedPhone == null) return;

		// The session must also hold phoneInfo; otherwise the page keeps its current rows and no
		// request is made.
		AppSession.UserInfo uinfo = AppSession.getUserInfo();
		if (uinfo == null || uinfo.phoneInfo == null)
			return;

		updateAdminMode();

		Entrix.theApp.setWaitMode(true);
		Entrix.theApp.dataManager.ObtenerAccesos(uinfo.telephone, uinfo.deviceToken, new WSRESTDataManager.ObtenerAccesosListener() {
			@Override
			public void onSuccess(boolean success, CPhoneInfo phoneInfo) {
				Entrix.theApp.setWaitMode(false);
				refreshInstalls();
			}

			@Override
			public void onError(int error, String errorDescription) {
				Entrix.theApp.setWaitMode(false);
				// Errors other than the three permission codes only leave wait mode, so the
				// existing rows stay unchanged.
				if (error == WSRESTDataManager.ERROR_WS_DIFFERENTTOKENS || error == WSRESTDataManager.ERROR_WS_INVALIDPHONE || error == WSRESTDataManager.ERROR_WS_INVALIDDEVICE) {
					Entrix.theApp.MessageBox(Entrix.theApp.getString(R.string.doors_error_nopermission), new PopupListener() {
						@Override
						public void onClose(Popup popup) {
							AppSession.resetUserInfo();
							Entrix.theApp.pages.jumpToPage("PORTADA", new PageContext());
						}

						@Override
						public void onCommand(Popup popup, int command, Object data) {

						}
					});
				}
			}
		});

	}
}
