package com.evdarix.tq;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Signing in with VK on the create account screen: VK's page, a refused sign-in, and the token of an accepted one. */
@RunWith(RobolectricTestRunner.class)
public class VkTest {

	private GameRun run;

	@Test
	public void vkSignInPageRefusalAndToken() throws Exception {
		run = GameRun.Prepare().Launch();
		run.Until("the new game screen", () -> run.Top(NewGameActivity.class) != null);
		run.Tap(R.id.login_btn);
		run.Until("the login screen", () -> run.Top(LoginActivity.class) != null);
		run.Tap(R.id.create_btn);
		run.Until("the create account screen", () -> run.Top(CreateAccountActivity.class) != null);
		WebView page = SignInPage();
		shadowOf(page).getWebViewClient().onPageStarted(page, "http://api.vkontakte.ru/blank.html#error=access_denied", null);
		assertEquals(run.Top().getString(R.string.vk_login_failed), ((TextView) run.Top().findViewById(R.id.signUpText)).getText().toString());
		page = SignInPage();
		shadowOf(page).getWebViewClient().onPageStarted(page, "http://api.vkontakte.ru/blank.html#access_token=53cr3t&expires_in=86400&user_id=42", null);
		run.Until("checking the VK user", () -> run.Screen().contains(run.Top().getString(R.string.checking_user)));
	}

	/** Taps VK and returns the sign-in dialog's page, once it has loaded VK's sign-in address. */
	private WebView SignInPage() {
		run.Tap(R.id.vkconnect_btn);
		Dialog dialog = ShadowDialog.getLatestDialog();
		WebView page = GameRun.Find(dialog.getWindow().getDecorView(), WebView.class);
		assertTrue(dialog.isShowing() && shadowOf(page).getLastLoadedUrl().startsWith("https://api.vkontakte.ru/oauth/authorize?"));
		return page;
	}
}
