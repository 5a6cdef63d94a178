/*
 * Shows full-screen help pages inside WebView dialogs. Init must be called with a context first,
 * and OnDestroy clears it again; without it both show methods return at once. ShowHelpDialog maps
 * a screen constant to a bundled HTML asset, logs an analytics event labelled with the opening
 * screen, and keeps the dialog in a static field so DismissHelpDialog can close it. Its dismiss
 * listener ends that event and clears the field. ShowHelpDialogURL builds a separate dialog that
 * is never stored, so DismissHelpDialog cannot reach it.
 */
package com.evdarix.tq.dialog;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.evdarix.tq.ButtonView;
import com.evdarix.tq.DialogWebView;
import com.evdarix.tq.R;
import com.evdarix.tq.tutorial.TutorialManager;
import com.evdarix.tq.utils.FlurryUtil;

import java.util.Map;

public class HelpDialog {

	/**
	 * These are the only values ShowHelpDialog accepts; any other value makes it return before
	 * logging or showing anything.
	 */
	public static final int USER_ATTACK_DIALOG = 1;
	public static final int CREATURE_ATTACK_DIALOG = 2;
	public static final int MINI_ATTACK_DIALOG = 3;
	public static final int INVENTORY = 4;
	public static final int STORE = 5;
	public static final int LAST_ATTACKERS = 6;
	public static final int MAIN_SCREEN = 7;
	public static final int PROFILE = 8;
	public static final int USER_INFO = 9;
	public static final int CREATURE_INFO = 10;
	public static final int OPTIONS = 11;
	public static final int ACHIEVEMENT_DIALOG = 12;
	public static final int MARKET = 13;
	public static final int ACHIEVEMENTS_HISTORY = 14;
	public static final int ITEM_INFO = 15;
	public static final int FAQ = 16;
	public static final int GUIDE = 17;
	public static final int ARENA_DIALOG = 18;

	/**
	 * Set by Init and cleared by OnDestroy; both show methods check it before touching m_context.
	 */
	private static boolean m_init;
	private static Context m_context;

	/**
	 * Holds the dialog from the latest ShowHelpDialog call until its dismiss listener sets it back
	 * to null; DismissHelpDialog acts on this one only.
	 */
	private static Dialog m_dialog;

	public static void Init(Context context) {
		m_context = context;
		m_init = true;
	}

	public static void OnDestroy() {
		m_init = false;
		m_context = null;
	}

	@SuppressLint("SetJavaScriptEnabled")
	public static void ShowHelpDialog(int helpDialog) {
		if (!m_init)
			return;
		m_dialog = new Dialog(m_context,
				android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
		m_dialog.setContentView(R.layout.webview_dialog_layout);

		final DialogWebView wb = (DialogWebView) m_dialog
				.findViewById(R.id.dialogwebview);
		final ButtonView buttonView = (ButtonView) m_dialog
				.findViewById(R.id.negativeButton);
		// The listeners capture this final copy because m_dialog can be replaced by a later call
		// or nulled on dismiss.
		final Dialog ownDialog = m_dialog;

		// An alpha of 224 out of 255 keeps the page background mostly opaque over the translucent
		// fullscreen theme.
		wb.setBackgroundColor(Color.argb(224, 7, 18, 0));
		wb.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
			}
		});

		buttonView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The isShowing check keeps a second tap from dismissing a dialog that is already
				// closing.
				if (ownDialog.isShowing())
					ownDialog.dismiss();
			}
		});

		m_dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				 // endtimedevent from flurry
				if (!TutorialManager.GetInstance().IsRunning())
					FlurryUtil.EndTimedEvent("Open help dialog.");
				// This listener runs for every way the dialog closes: the button, the back key or
				// DismissHelpDialog. The button cleanup and state reset therefore happen once per
				// dialog, and the timed event is not ended while the tutorial runs.
				buttonView.Recycle();
				// After this, DismissHelpDialog does nothing until another help dialog is shown.
				m_dialog = null;
				wb.clearCache(false);
			}
		});

		WebSettings webSettings = wb.getSettings();
		webSettings.setJavaScriptEnabled(true);
		webSettings.setTextSize(WebSettings.TextSize.NORMAL);

		// The initial zoom follows screen density. For example, 1.0 gives 70, 1.5 gives 100, 2.0
		// gives 150, and 3.0 or more gives 175.
		final float density = m_context.getResources().getDisplayMetrics().density;
		if (density < 1.5) {
			wb.setInitialScale(70);
		} else if (density >= 1.5 && density < 2.0) {
			wb.setInitialScale(100);
		} else if (density < 3.0f) {
			wb.setInitialScale(150);
		} else {
			wb.setInitialScale(175);
		}

		// This label goes into the analytics map; both attack-dialog constants share the same
		// "Attack dialog" label.
		String openedFrom = null;
        Map<String, String> map = FlurryUtil.GetClearedMap();

		switch (helpDialog) {
		case USER_ATTACK_DIALOG:
			wb.loadUrl("file:///android_asset/attackDialogUser.html");
			openedFrom = "Attack dialog";
			break;
		case CREATURE_ATTACK_DIALOG:
			wb.loadUrl("file:///android_asset/attackDialogCreature.html");
			openedFrom = "Attack dialog";
			break;
		case MINI_ATTACK_DIALOG:
			wb.loadUrl("file:///android_asset/miniattackdialog.html");
			openedFrom = "Mini-attack dialog";
			break;
		case INVENTORY:
			wb.loadUrl("file:///android_asset/inventory.html");
			openedFrom = "Inventory";
			break;
		case STORE:
			wb.loadUrl("file:///android_asset/store.html");
			openedFrom = "Store dialog";
			break;
		case LAST_ATTACKERS:
			wb.loadUrl("file:///android_asset/lastattackers.html");
			openedFrom = "Last attackers dialog";
			break;
		case MAIN_SCREEN:
			wb.loadUrl("file:///android_asset/mainscreen.html");
			openedFrom = "Map";
			break;
		case PROFILE:
			wb.loadUrl("file:///android_asset/profile.html");
			openedFrom = "Profile";
			break;
		case USER_INFO:
			wb.loadUrl("file:///android_asset/userInfo.html");
			openedFrom = "Elf info dialog";
			break;
		case CREATURE_INFO:
			wb.loadUrl("file:///android_asset/creatureInfo.html");
			openedFrom = "Creature info dialog";
			break;
		case OPTIONS:
			wb.loadUrl("file:///android_asset/optionsDialog.html");
			openedFrom = "Options Dialog";
			break;
		case ACHIEVEMENT_DIALOG:
			wb.loadUrl("file:///android_asset/acheivementDialog.html");
			openedFrom = "Achievement info dialog";
			break;
		case MARKET:
			wb.loadUrl("file:///android_asset/market.html");
			openedFrom = "Market";
			break;
		case ACHIEVEMENTS_HISTORY:
			wb.loadUrl("file:///android_asset/acheivementhistory.html");
			openedFrom = "Achievements history dialog";
			break;
		case ITEM_INFO:
			wb.loadUrl("file:///android_asset/itemInfo.html");
			openedFrom = "Item info dialog";
			break;
		case FAQ:
			wb.loadUrl("file:///android_asset/faq.htm");
			openedFrom = "FAQ";
			break;
		case GUIDE:
			wb.loadUrl("file:///android_asset/guide.html");
			openedFrom = "Guide";
			break;
        case ARENA_DIALOG:
            wb.loadUrl("file:///android_asset/arenaDialog.html");
            openedFrom = "Arena dialog";
            break;
		// With an unknown constant, nothing is logged and the dialog is never shown.
		default:
			return;
		}

        map.put("Opened from",openedFrom);
        // The dismiss listener above ends the event under this same event name.
        FlurryUtil.LogEvent("Open help dialog.",map,true);

		// The dialog is shown last, after its content, listeners and page load are in place.
		m_dialog.show();

	}

	/**
	 * Builds its own local dialog and leaves m_dialog and the analytics events untouched.
	 */
	public static void ShowHelpDialogURL(String url) {
		if (!m_init)
			return;

		final Dialog dialog = new Dialog(m_context,
				android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
		dialog.setContentView(R.layout.webview_dialog_layout);

		final DialogWebView wb = (DialogWebView) dialog
				.findViewById(R.id.dialogwebview);
		final ButtonView buttonView = (ButtonView) dialog
				.findViewById(R.id.negativeButton);

		// A fully transparent background, unlike the tinted one in ShowHelpDialog.
		wb.setBackgroundColor(Color.argb(0, 0, 0, 0));

		buttonView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});

		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				// The only cleanup here is recycling the close button.
				buttonView.Recycle();
			}
		});

		wb.loadUrl("http://10.0.0.200/FAQ/mobile_faq.htm");
		wb.setWebViewClient(new WebViewClient());

		// Lets the back key dismiss the dialog too, which still runs the recycle listener.
		dialog.setCancelable(true);
		dialog.show();
	}

	/**
	 * Closes only the dialog stored by ShowHelpDialog, and does nothing when none is open.
	 */
	public static void DismissHelpDialog() {
		if (m_dialog != null)
			m_dialog.dismiss();
	}
}
