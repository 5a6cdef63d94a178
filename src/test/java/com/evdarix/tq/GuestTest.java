/*
 * Registers a guest account on the server before the client starts, then checks that Play signs in
 * to that account instead of making a new one. The account's SN user id is this device's UUID
 * string and its password hash is the MD5 of that same string, with type MOBILE and an empty
 * password and email. After launch the test taps Play on the new game screen. It then waits for
 * the top panel to draw the name that only this account carries.
 */
package com.evdarix.tq;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.evdarix.tq.protocol.CreateAccountRequest;
import com.evdarix.tq.protocol.Gender;
import com.evdarix.tq.protocol.ProtocolMessagesIds.ProtocolMessagesIdsEnum;
import com.evdarix.tq.protocol.RaceType;
import com.evdarix.tq.protocol.SNType;
import com.evdarix.tq.utils.DeviceUuidFactory;

/** A device whose guest account the server already holds: Play finds it and logs in under the device's id. */
@RunWith(RobolectricTestRunner.class)
public class GuestTest {

	private GameRun run;

	@Test
	public void playLogsInToTheDevicesGuestAccount() throws Exception {
		run = GameRun.Prepare();
		// Both the SN user id and the password hash below come from this one UUID string, which
		// ties the account to the test device.
		String device = new DeviceUuidFactory(RuntimeEnvironment.getApplication()).getDeviceUuid().toString();
		// The request goes straight to the server before Launch, so the account already exists
		// when the client first asks for it.
		run.Request(ProtocolMessagesIdsEnum.CREATE_ACCOUNT_REQUEST, CreateAccountRequest.newBuilder()
				.setSnType(SNType.newBuilder().setSnType(SNType.SNTypeEnum.MOBILE).build()).setSnUserId(device).setUserName("Luthien")
				.setPassword("").setPasswordMd5(GameRun.Md5(device)).setEmail("").setGender(Gender.GenderEnum.FEMALE).setRaceType(RaceType.RaceTypeEnum.DAY)
				.setHome_latitude(GameRun.LATITUDE).setHome_longitude(GameRun.LONGITUDE).build());
		run.Launch();
		run.Until("the new game screen", () -> run.Top(NewGameActivity.class) != null);
		run.Tap(R.id.play_btn);
		// Only the account created above is named Luthien, so seeing that name means Play reused
		// it.
		run.Until("the guest's elf on the top panel", () -> run.Find(TopPanelView.class) != null && GameRun.Drawn(run.Find(TopPanelView.class)).contains("[Luthien]"));
	}
}
