/*
 * Checks achievements from the server's stored progress to the menu's list. An earlier connection
 * of the same account stores 40 of 100 on achievement 1, and it is closed before the game launches
 * and loads that progress. The player then walks in two steps. After each step the last update the
 * server received is read back: first the progress rises without XP, then the update finishes with
 * XP, the dialog shows the reward and the gold goes up. A second test builds one achievement from
 * the raw achievements XML and checks the task string it rebuilds from a short saved progress.
 */
package com.evdarix.tq;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.evdarix.tq.achievements.Achievement;
import com.evdarix.tq.achievements.AchievementsManager;
import com.evdarix.tq.protocol.ProtocolMessagesIds.ProtocolMessagesIdsEnum;
import com.evdarix.tq.protocol.UpdateUserAchv;
import com.evdarix.tq.protocol.UpdateUserAchvsRequest;

/** Achievements: the server's progress on the local ones, walking advances and finishes "First Steps", its reward and dialog, the menu's list. */
@RunWith(RobolectricTestRunner.class)
public class AchievementTest {

	private GameRun run;

	@Test
	public void walkingFinishesFirstStepsWhichTheMenuLists() throws Exception {
		run = GameRun.Prepare().Returning("Faelwen", "secret");
		try (GameRun.Device earlier = run.Connect("Faelwen", "secret")) {
			// Seeds achievement 1 at progress 40 of amount 100, with task progress "40", so the
			// first walk has to raise it above 40.
			earlier.Send(ProtocolMessagesIdsEnum.UPDATE_USER_ACHVS_REQUEST, UpdateUserAchvsRequest.newBuilder().setSessionId(earlier.sessionId)
					.setUserId(earlier.userId).addElementAchvs(UpdateUserAchv.newBuilder().setAchvId(1).setIsActivatedOnServer(false)
					.setProgress(40).setTasksProgress("40").setAmount(100).build()).build());
			earlier.Read(ProtocolMessagesIdsEnum.UPDATE_USER_ACHVS_RESPONSE);
		}
		run.Launch();
		// Walking before four achievements are active could count toward nothing, so the moves
		// wait for user info and that count.
		run.Until("the achievements", () -> run.Find(GameFrameView.class) != null && run.Find(GameFrameView.class).IsGotUserInfo()
				&& AchievementsManager.GetInstance().GetActiveAchievementsCount() == 4);
		run.MoveTo(GameRun.LATITUDE, GameRun.LONGITUDE);
		run.Run(500);
		// 0.0005 degrees of latitude is about 55 m north, since one degree is about 111 km; the
		// next move doubles it to about 111 m.
		run.MoveTo(GameRun.LATITUDE + 0.0005, GameRun.LONGITUDE);
		run.Until("the walk sent", () -> Sent().getProgress() > 40);
		assertEquals(1, Sent().getAchvId());
		// A step part of the way sends progress under 100 and no XP; XP comes only with the
		// finishing update.
		assertTrue(Sent().getProgress() < 100 && !Sent().hasXp());
		run.MoveTo(GameRun.LATITUDE + 0.001, GameRun.LONGITUDE);
		run.Until("the finished dialog", () -> run.Screen().contains("[" + run.Top().getString(R.string.achivement_finished) + "] [First Steps] [+10 XP, +5 Gold]"));
		assertTrue(Sent().getAchvId() == 1 && Sent().getXp() == 10);
		// 105 is 100 before the reward plus the 5 gold shown in the dialog.
		assertEquals(105, Player.GetInstance().GetGold());
		run.Tap(R.id.negativeButton);
		run.Find(GameFrameView.class).ShowMenuDialog();
		run.Tap(R.id.achievementsButton);
		// The list ends with the next active one, Hunter at 0/3, and then the finished First
		// Steps.
		run.Until("the achievements list: the next one active and First Steps finished", () -> run.Screen().endsWith("[Hunter] [0/3] [First Steps]"));
	}

	/** A saved progress without an entry for the last task leaves that task unstarted, so Traveller stays unfinished. */
	@Test
	public void aMissingTaskEntryIsNoProgress() throws Exception {
		Achievement traveller = new Achievement();
		assertTrue(traveller.Init(DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(RuntimeEnvironment.getApplication().getResources().openRawResource(R.raw.achievements)).getElementById("6"), "50", false, true));
		assertEquals("50:0", traveller.GetTasksProgress());
	}

	/** The last achievements update the server received. */
	private UpdateUserAchv Sent() {
		try {
			// Only the first achievement of the latest recorded request is read, and a parse
			// failure fails the test as an AssertionError.
			return (UpdateUserAchv) UpdateUserAchvsRequest.parseFrom(run.server.Last(ProtocolMessagesIdsEnum.UPDATE_USER_ACHVS_REQUEST)).getAchvs().get(0);
		} catch (java.io.IOException e) {
			throw new AssertionError(e);
		}
	}
}
