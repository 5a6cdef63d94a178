/*
 * Drives VK sign-in on the create account screen by calling the dialog WebView client's
 * onPageStarted with VK's redirect address, so no page loads. An error fragment must show the
 * failure text; a token for user 7, whose account the server holds, must reach the game; after
 * logging out, user 42, who has none, must land on picking an elf with the suggested name, and the
 * create-account request the server receives must carry VK, 42 and the token.
 */
package com.evdarix.tq;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import com.evdarix.tq.protocol.CreateAccountRequest;
import com.evdarix.tq.protocol.ProtocolMessagesIds.ProtocolMessagesIdsEnum;
import com.evdarix.tq.protocol.SNType;

/** Signing in with VK on the create account screen: VK's page and a refused sign-in; a VK user with an account plays, a new one picks an elf with VK's name. */
@RunWith(RobolectricTestRunner.class)
public class VkTest {

	private GameRun run;

	@Test
	public void vkSignInRefusedThenAnExistingAndANewVkUserReachTheGame() throws Exception {
		// The server holds a VK account for user 7, the id in the second redirect.
		run = GameRun.Prepare().Account(SNType.SNTypeEnum.VK, "7", "Galion", "", "").Launch();
		CreateAccountScreen();
		WebView page = SignInPage();
		// An error fragment in the redirect must leave the screen showing the failure text.
		shadowOf(page).getWebViewClient().onPageStarted(page, "http://api.vkontakte.ru/blank.html#error=access_denied", null);
		assertEquals(run.Top().getString(R.string.vk_login_failed), ((TextView) run.Top().findViewById(R.id.signUpText)).getText().toString());
		page = SignInPage();
		// The fragment carries the token, its lifetime and user 7, who has an account, so the
		// client goes straight to the game.
		shadowOf(page).getWebViewClient().onPageStarted(page, "http://api.vkontakte.ru/blank.html#access_token=0ld&expires_in=86400&user_id=7", null);
		run.Until("the VK player's game", () -> run.Find(TopPanelView.class) != null && GameRun.Drawn(run.Find(TopPanelView.class)).contains("[Galion]"));
		run.Menu();
		// Logging out leads back to the new game screen, so CreateAccountScreen can walk the path
		// again.
		run.Tap(R.id.logOutButton);
		run.Tap(R.id.positiveButton);
		CreateAccountScreen();
		page = SignInPage();
		// User 42 has no account, so the client goes on to pick an elf.
		shadowOf(page).getWebViewClient().onPageStarted(page, "http://api.vkontakte.ru/blank.html#access_token=53cr3t&expires_in=86400&user_id=42", null);
		run.Until("picking an elf", () -> run.Top(SelectCharacterActivity.class) != null);
		assertEquals("VK User 42", ((EditText) run.Top().findViewById(R.id.userNameEditText)).getText().toString());
		run.Tap(R.id.select_btn);
		run.Until("the new VK player's game", () -> run.Find(TopPanelView.class) != null && GameRun.Drawn(run.Find(TopPanelView.class)).contains("[VK User 42]"));
		// Last gives the newest create-account request the server got, as bytes to parse; the
		// token is expected as the password.
		CreateAccountRequest created = CreateAccountRequest.parseFrom(run.server.Last(ProtocolMessagesIdsEnum.CREATE_ACCOUNT_REQUEST));
		assertEquals(SNType.SNTypeEnum.VK, created.getSnType().getSnType());
		assertEquals("42", created.getSnUserId());
		assertEquals("53cr3t", created.getPassword());
	}

	/**
	 * Each wait finishes before the next tap, as the buttons belong to the screen waited for.
	 */
	private void CreateAccountScreen() {
		run.Until("the new game screen", () -> run.Top(NewGameActivity.class) != null);
		run.Tap(R.id.login_btn);
		run.Until("the login screen", () -> run.Top(LoginActivity.class) != null);
		run.Tap(R.id.create_btn);
		run.Until("the create account screen", () -> run.Top(CreateAccountActivity.class) != null);
	}

	/** Taps VK and returns the sign-in dialog's page, once it has loaded VK's sign-in address. */
	private WebView SignInPage() {
		run.Tap(R.id.vkconnect_btn);
		Dialog dialog = ShadowDialog.getLatestDialog();
		WebView page = GameRun.Find(dialog.getWindow().getDecorView(), WebView.class);
		// The dialog must have loaded the https authorize address before a redirect is fed in.
		assertTrue(dialog.isShowing() && shadowOf(page).getLastLoadedUrl().startsWith("https://api.vkontakte.ru/oauth/authorize?"));
		return page;
	}
}
