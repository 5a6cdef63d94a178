/*
 * Runs the full-screen fight between the player and one attackee, a creature or another elf. Init
 * fixes the attackee, builds both fighters, the names, the stat rows and the button states; the
 * server-response handlers then change the enemy's numbers, start hit animations and pop-ups, and
 * leave a follow-up in m_pending. Update, called each tick, advances the animations, counts down
 * m_pending and invalidates, so onDraw repaints every frame from the cached fields while the
 * player's own HP and EP are read from Player at draw time. m_attackee is the shared switch: Init
 * sets it, setVisibility(GONE) clears it and recycles the fighters and background, and onDraw and
 * every isAttackee check return early while it is null. The selected targets live in m_targets,
 * set by the target buttons or SetDefenseAndAttackTargets, and are read when attacking or
 * minimizing.
 */
package com.evdarix.tq.dialog;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.TextPaint;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;

import com.evdarix.tq.ConnectionManager;
import com.evdarix.tq.GameActivity;
import com.evdarix.tq.GameFrameView;
import com.evdarix.tq.GameObject;
import com.evdarix.tq.Inventory;
import com.evdarix.tq.MediaManager;
import com.evdarix.tq.MultiBearingGameObject;
import com.evdarix.tq.Player;
import com.evdarix.tq.R;
import com.evdarix.tq.ResourceManager;
import com.evdarix.tq.SpriteButton;
import com.evdarix.tq.UserObject;
import com.evdarix.tq.WorldCreatureObject;
import com.evdarix.tq.achievements.AchievementsManager;
import com.evdarix.tq.consts.Consts;
import com.evdarix.tq.consts.Fonts;
import com.evdarix.tq.consts.Sounds;
import com.evdarix.tq.consts.StringTable;
import com.evdarix.tq.protocol.AttackCreatureResponse;
import com.evdarix.tq.protocol.AttackTarget;
import com.evdarix.tq.protocol.AttackUserResponse;
import com.evdarix.tq.protocol.Creature;
import com.evdarix.tq.protocol.GetUserExInfoWithItemsResponse;
import com.evdarix.tq.protocol.GetWorldCreatureInfoResponse;
import com.evdarix.tq.protocol.ItemSlot;
import com.evdarix.tq.protocol.SpellType;
import com.evdarix.tq.protocol.UseSpellResponse;
import com.evdarix.tq.protocol.UserExInfoItem;
import com.evdarix.tq.protocol.UserItem;
import com.evdarix.tq.protocol.UserLeveledUp;
import com.evdarix.tq.protocol.WorldCreatureAttack;
import com.evdarix.tq.protocol.WorldItem;
import com.evdarix.tq.tutorial.TutorialManager;
import com.evdarix.tq.utils.FlurryUtil;
import com.evdarix.tq.utils.Formatter;
import com.evdarix.tq.utils.ResourceIds;

import java.util.Arrays;
import java.util.Vector;

import org.osmdroid.util.GeoPoint;

/**
 * The full-screen attack dialog, the maximised counterpart of MiniAttackDialogView. It draws
 * itself: the player on the left half and the attackee on the right, each with name, HP and EP
 * bars, stats and a pop-up, the defense targets (next to the player) and attack targets (next to
 * the attackee), and the attack, inventory and minimize buttons.
 */
public class AttackDialogView extends View {

	/**
	 * PLAYER and ENEMY index every two-slot array (fighters, pop-ups, names, rows, targets) and
	 * also pick the screen half: side * m_half is that half's left edge.
	 */
	private static final int PLAYER = 0;
	private static final int ENEMY = 1;

	// m_buttons holds the defense targets head, body, legs (0-2), the attack targets (3-5) and
	// these three buttons.
	private static final int ATTACK = 6;
	private static final int INVENTORY = 7;
	private static final int MINIMIZE = 8;

	// A fighter's animation has 10 frames at 10 fps.
	private static final long ANIMATION_TIME = 1000;

	/**
	 * Passed as the opener label to OpenInventoryPanel and OpenMiniAttackPanel.
	 */
	private static final String OPENED_FROM = "Attack dialog";

	/**
	 * The order must match the index constants: images 0-2 are the defense column, 3-5 the attack
	 * column, then ATTACK, INVENTORY and MINIMIZE.
	 */
	private static final int[] BUTTON_IMAGES = { R.drawable.defense_target_head, R.drawable.defense_target_body,
			R.drawable.defense_target_legs, R.drawable.attack_target_head, R.drawable.attack_target_body,
			R.drawable.attack_target_legs, R.drawable.attack_dialog_sprite_button, R.drawable.dialog_inventory_btn,
			R.drawable.minimize_btn };

	/**
	 * Indexed by button index 0-5, so its order follows the first six entries of BUTTON_IMAGES.
	 */
	private static final TutorialManager.Event[] TARGET_EVENTS = { TutorialManager.Event.CLICK_ON_DEFENSE_TARGET_HEAD,
			TutorialManager.Event.CLICK_ON_DEFENSE_TARGET_BODY, TutorialManager.Event.CLICK_ON_DEFENSE_TARGET_LEGS,
			TutorialManager.Event.CLICK_ON_ATTACK_TARGET_HEAD, TutorialManager.Event.CLICK_ON_ATTACK_TARGET_BODY,
			TutorialManager.Event.CLICK_ON_ATTACK_TARGET_LEGS };

	/**
	 * Indexed by level gap minus one in updateRows; the gap is capped at the array length.
	 */
	private static final int[] SKULLS = { R.drawable.skull_01, R.drawable.skull_02, R.drawable.skull_03,
			R.drawable.skull_04, R.drawable.skull_05 };

	private GameFrameView m_gameFrameView;
	private ConnectionManager m_connectionManager;
	private Player m_player;
	private Resources m_resources;

	/**
	 * Null means the dialog is closed; set by Init and UpdateAttackeeObjectGameObject, cleared
	 * when the view goes GONE.
	 */
	private MultiBearingGameObject m_attackee;
	/**
	 * Set only by the creature SetAttackeeInfo; while null the creature's damage row shows an
	 * empty value.
	 */
	private Creature m_creature;
	/**
	 * Blocks attack() and replaces the distance text; cleared by Init and
	 * UpdateAttackeeObjectGameObject.
	 */
	private boolean m_attackeeIsOutOfSight;
	/**
	 * The requested attack-button state, kept even when enabling is deferred, so Init and
	 * SetButtonsEnabled can apply it once the user storage is ready.
	 */
	private boolean m_attackButtonEnabled;
	/**
	 * The attackee numbers drawn by onDraw; seeded from the attackee object and then overwritten
	 * by info responses, hits, healing spells and level-ups.
	 */
	private int m_enemyHp, m_enemyMaxHp, m_enemyEp, m_enemyMaxEp;

	private SpriteButton[] m_buttons = new SpriteButton[BUTTON_IMAGES.length];
	// Selected head, body or legs index of the defense and the attack side.
	private int[] m_targets = new int[2];

	/**
	 * Created through newFighter, which recycles the previous one; null before the first Init and
	 * after closing.
	 */
	private AttackDialogAnimatedObject[] m_fighters = new AttackDialogAnimatedObject[2];
	/**
	 * One pop-up per side; a new one replaces the one still rising.
	 */
	private PopUpMessage[] m_popUps = new PopUpMessage[2];
	private String[] m_names = new String[2];
	// Title and value pairs, one row each.
	private String[][] m_rows = new String[2][];
	/**
	 * Null when the attackee's level is not above the player's.
	 */
	private Drawable m_skull;

	// Runs when the animation of the last hit has played.
	private Runnable m_pending;
	/**
	 * Milliseconds left before m_pending runs; counted down in Update only while something is
	 * pending.
	 */
	private long m_pendingTimer;

	/**
	 * The background is reloaded on each Init and recycled when replaced or closed; the two bars
	 * are loaded once for the view's life.
	 */
	private Bitmap m_background, m_hpBar, m_epBar;
	/**
	 * Reused by onDraw and drawBar on every frame instead of new rectangles per draw.
	 */
	private Rect m_viewRect = new Rect(), m_srcRect = new Rect(), m_dstRect = new Rect();
	private Paint m_titlesPaint, m_valuesPaint, m_progressPaint;
	private TextPaint m_namePaint;

	private int m_half, m_baseline, m_nameTop, m_nameMaxPixels, m_skullTop, m_barTop, m_progressTextTop;
	private int m_hpLeft, m_hpTextLeft, m_epLeft, m_epTextLeft;
	private int m_titlesTop, m_valuesTop, m_rowOffset, m_titlesLeft, m_titlesRight, m_valuesLeft, m_valuesRight;

	/**
	 * Reads all layout dimensions once, builds the paints and places the nine sprite buttons;
	 * nothing here depends on an attackee, so Init must run before the view is drawn.
	 */
	public AttackDialogView(Context context, GameFrameView gameFrameView) {
		super(context);
		m_gameFrameView = gameFrameView;
		m_resources = context.getResources();
		m_connectionManager = ConnectionManager.GetInstance();
		m_player = Player.GetInstance();

		Resources res = m_resources;
		m_baseline = res.getDimensionPixelOffset(R.dimen.attack_dialog_animated_object_baseline);
		m_nameTop = res.getDimensionPixelOffset(R.dimen.attack_dialog_name_top);
		m_nameMaxPixels = res.getDimensionPixelOffset(R.dimen.attack_dialog_name_max_pixels);
		m_skullTop = res.getDimensionPixelOffset(R.dimen.attack_dialog_skull_icon_top);
		m_barTop = res.getDimensionPixelOffset(R.dimen.attack_dialog_progress_bar_top);
		m_progressTextTop = res.getDimensionPixelOffset(R.dimen.attack_dialog_progress_text_top);
		m_hpLeft = res.getDimensionPixelOffset(R.dimen.attack_dialog_hp_progress_left);
		m_hpTextLeft = res.getDimensionPixelOffset(R.dimen.attack_dialog_hp_progress_text_left);
		m_epLeft = res.getDimensionPixelOffset(R.dimen.attack_dialog_ep_progress_left);
		m_epTextLeft = res.getDimensionPixelOffset(R.dimen.attack_dialog_ep_progress_text_left);
		m_titlesTop = res.getDimensionPixelOffset(R.dimen.attack_dialog_titles_columns_top);
		m_valuesTop = res.getDimensionPixelOffset(R.dimen.attack_dialog_values_columns_top);
		m_rowOffset = res.getDimensionPixelOffset(R.dimen.attack_dialog_row_offset);
		m_titlesLeft = res.getDimensionPixelOffset(R.dimen.attack_dialog_titles_left_column);
		m_titlesRight = res.getDimensionPixelOffset(R.dimen.attack_dialog_titles_right_column);
		m_valuesLeft = res.getDimensionPixelOffset(R.dimen.attack_dialog_values_left_column);
		m_valuesRight = res.getDimensionPixelOffset(R.dimen.attack_dialog_values_right_column);

		m_titlesPaint = new Paint();
		m_titlesPaint.setAntiAlias(true);
		m_titlesPaint.setTypeface(Fonts.BOLD_CONDENSED);
		// Screens taller than 1100 px are large screens, as elsewhere in the game.
		m_titlesPaint.setTextSize(res.getDimension(GameActivity.m_height > 1100 ? R.dimen.attack_dialog_titles_text_size_large_screen
				: R.dimen.attack_dialog_titles_text_size));
		m_titlesPaint.setColor(Color.parseColor("#f5e0aa"));
		// Copies the titles paint, so anti-aliasing and the bold condensed typeface carry over;
		// only size and colour are replaced.
		m_valuesPaint = new Paint(m_titlesPaint);
		m_valuesPaint.setTextSize(res.getDimension(R.dimen.attack_dialog_values_text_size));
		m_valuesPaint.setColor(Color.parseColor("#fd9928"));
		// Inherits the values text size; the centre alignment makes drawText centre each name on
		// its half.
		m_namePaint = new TextPaint(m_valuesPaint);
		m_namePaint.setTextAlign(Paint.Align.CENTER);
		m_namePaint.setColor(Color.parseColor("#f9eac1"));
		// Inherits centre alignment from the name paint, so the bar text is centred on textX.
		m_progressPaint = new Paint(m_namePaint);
		// The stroke width only matters for the FILL_AND_STROKE outline pass in drawBar.
		m_progressPaint.setStrokeWidth(2);
		m_progressPaint.setTextSize(res.getDimension(R.dimen.attack_dialog_progress_text_size));

		ResourceManager resourceManager = ResourceManager.GetInstance();
		m_hpBar = resourceManager.LoadImage(R.drawable.hp_progress_bar);
		m_epBar = resourceManager.LoadImage(R.drawable.ep_progress_bar_large);

		// The dialog fills the screen. Each half belongs to one fighter; the target columns stand
		// on the fighters' baseline either side of the middle, and the buttons form a row.
		m_half = GameActivity.m_width / 2;
		int offset = res.getDimensionPixelOffset(R.dimen.attack_dialog_buttons_offset);
		int left = res.getDimensionPixelOffset(R.dimen.attack_dialog_buttons_left);
		int top = res.getDimensionPixelOffset(R.dimen.attack_dialog_buttons_top);
		for (int i = 0; i < m_buttons.length; i++) {
			// A final copy of the loop index for the click listener to capture.
			final int index = i;
			SpriteButton button = new SpriteButton(resourceManager.LoadImage(BUTTON_IMAGES[i]));
			int width = button.GetWidth(), height = button.GetHeight();
			if (i < ATTACK) {
				// The defense column ends offset pixels left of the middle and the attack column
				// starts offset pixels right of it; with m_half 400, offset 10 and width 60, x is
				// 330 or 410.
				int x = i < 3 ? m_half - offset - width : m_half + offset;
				// i % 3 stacks head, body, legs downward with the legs' bottom on the baseline;
				// with baseline 500 and height 50, head, body and legs start at 350, 400 and 450.
				int y = m_baseline - (3 - i % 3) * height;
				button.GetDstRect().set(x, y, x + width, y + height);
			} else {
				// The attack, inventory and minimize buttons share one top edge and run left to
				// right with a gap of offset.
				button.GetDstRect().set(left, top, left + width, top + height);
				left += width + offset;
			}
			button.SetOnClickListener(new SpriteButton.OnClickListener() {
				@Override
				public void OnClick() {
					onButtonClick(index);
				}
			});
			m_buttons[i] = button;
		}
	}

	/**
	 * Opens the dialog on attackee. Replacing a different attackee while the dialog is shown is
	 * an enemy switch, which a running tutorial may refuse.
	 */
	public void Init(MultiBearingGameObject attackee) {
		// A switch is only checked while the dialog is shown with an attackee, and a differing id
		// or type counts as a different enemy; a refused switch keeps the current fight untouched.
		if (isShown() && m_attackee != null && (m_attackee.GetId() != attackee.GetId() || m_attackee.GetType() != attackee.GetType())) {
			if (!tutorialAllows(TutorialManager.Event.ON_SELECT_DIFFERENT_ENEMY)) return;
		}
		// A follow-up still waiting from the previous hit runs now, before its fighters and
		// attackee are replaced, so a win dialog or achievement is not dropped.
		runPending();
		// Re-read so the player side reflects the current Player instance.
		m_player = Player.GetInstance();
		m_attackee = attackee;
		m_creature = null;
		m_attackeeIsOutOfSight = false;
		// Pop-ups of the previous fight are dropped.
		m_popUps[PLAYER] = m_popUps[ENEMY] = null;
		m_enemyHp = attackee.GetHp();
		m_enemyMaxHp = attackee.GetMaxHp();
		m_enemyEp = attackee.GetEp();
		m_enemyMaxEp = attackee.GetMaxEp();
		// Names are shortened with a trailing ellipsis to fit m_nameMaxPixels.
		m_names[PLAYER] = TextUtils.ellipsize(m_player.GetName(), m_namePaint, m_nameMaxPixels, TextUtils.TruncateAt.END).toString();
		// The attackee's name is looked up through StringTable before ellipsizing.
		m_names[ENEMY] = TextUtils.ellipsize(StringTable.GetInstance().GetString(attackee.GetName()), m_namePaint, m_nameMaxPixels,
				TextUtils.TruncateAt.END).toString();

		boolean creature = attackee.GetType() == GameObject.Type.CREATURE;
		// The previous attackee's background is recycled before the new one is loaded.
		if (m_background != null) m_background.recycle();
		m_background = ResourceManager.GetInstance().LoadImage(creature ? R.drawable.creature_attack_dialog_background
				: R.drawable.user_attack_dialog_background, false);

		Inventory inventory = m_player.GetInventory();
		// The player fighter is dressed from the inventory's visible items and starts alive or
		// dead from the current HP.
		newFighter(PLAYER).InitElf(m_player.GetId(), m_player.GetGender(), m_player.GetRaceType(), inventory.GetVisibleItemIds(),
				inventory.GetVisibleItemImageIds(), inventory.GetItemsHslModifiers(), inventory.GetItemsColorOverlays(),
				m_player.GetHp() > 0, m_player.GetInvisibleTimer());
		if (creature) {
			WorldCreatureObject worldCreature = (WorldCreatureObject) attackee;
			newFighter(ENEMY).InitCreature(worldCreature.GetImageId(), m_enemyHp > 0, worldCreature.GetColorOverlay(),
					worldCreature.GetHslmodifier());
		} else {
			// The items arrive with SetAttackeeInfo.
			initEnemyElf(null);
		}
		updateRows();

		// Without the user storage, attack, inventory and minimize wait for OnUserStorageInit.
		boolean storageReady = inventory.IsInit();
		for (int i = 0; i < m_buttons.length; i++) {
			// Target buttons are always enabled here; the other three need the user storage, and
			// the attack button also needs m_attackButtonEnabled. Without storage only the six
			// targets respond.
			m_buttons[i].SetEnabled(i < ATTACK || (storageReady && (i != ATTACK || m_attackButtonEnabled)));
		}
		// The target selection of the previous fight carries over to the new attackee.
		applyTargets();
		// The progress bar is shown only when the storage request was actually sent;
		// OnUserStorageInit hides it again.
		if (!storageReady && m_connectionManager.SendGetUserStorage()) m_gameFrameView.SetProgressBarVisibility(View.VISIBLE);
	}

	public void SetDefenseAndAttackTargets(int defenseTarget, int attackTarget) {
		// Protocol target values are mapped to column indices; unknown values become the head.
		m_targets[PLAYER] = targetIndex(defenseTarget);
		m_targets[ENEMY] = targetIndex(attackTarget);
		applyTargets();
	}

	/**
	 * Enabling waits until the user storage is initialised, as in the mini dialog. An enabled
	 * attack button shows the remaining cooldown.
	 */
	public void EnableAttackButton(boolean enabled) {
		// Stored even when the storage is not ready yet, so the later SetButtonsEnabled(true) from
		// OnUserStorageInit applies it.
		m_attackButtonEnabled = enabled;
		if (!enabled || m_player.GetInventory().IsInit()) {
			m_buttons[ATTACK].SetEnabled(enabled);
			long coolDown = m_gameFrameView.GetCoolDown();
			// Rounds the remaining milliseconds up to whole seconds: 1500 becomes 2, 1000 stays 1.
			if (enabled && coolDown > 0) m_buttons[ATTACK].SetCoolDown((coolDown + 999) / 1000);
		}
	}

	public void SetButtonsEnabled(boolean enabled) {
		for (int i = 0; i < m_buttons.length; i++) {
			// Disabling turns off every button including the targets; enabling turns on the attack
			// button only if it was last requested enabled.
			m_buttons[i].SetEnabled(enabled && (i != ATTACK || m_attackButtonEnabled));
		}
		applyTargets();
	}

	public void SetAttackeeIsOutOfSight() {
		m_attackeeIsOutOfSight = true;
		updateRows();
	}

	public void SetAttackeeInfo(GetWorldCreatureInfoResponse creatureInfo) {
		// A late response about another creature, for example after an enemy switch, is ignored.
		if (!isAttackee(GameObject.Type.CREATURE, creatureInfo.getWorldCreatureId())) return;
		m_creature = creatureInfo.getCreature();
		m_enemyHp = creatureInfo.getHp();
		m_enemyMaxHp = m_creature.getMaxHp();
		// A creature's EP is what it gives when killed, so the dead have none left.
		m_enemyMaxEp = m_creature.getEp();
		// A creature giving 30 EP shows 30/30 while alive and 0/30 once dead.
		m_enemyEp = m_enemyHp > 0 ? m_enemyMaxEp : 0;
		updateRows();
	}

	public void SetAttackeeInfo(GetUserExInfoWithItemsResponse userInfo) {
		if (!isAttackee(GameObject.Type.USER, userInfo.getUserId())) return;
		// Only current HP and EP are taken here; the maxima come from the attackee object and
		// level-ups.
		m_enemyHp = userInfo.getHp();
		m_enemyEp = userInfo.getEp();
		// Re-creates the enemy fighter, so it starts over from its first animation state dressed
		// in the received items.
		initEnemyElf(userInfo.getItems());
		updateRows();
	}

	/**
	 * Takes the refreshed object without restarting the fight; clears the out-of-sight flag.
	 */
	public void UpdateAttackeeObjectGameObject(MultiBearingGameObject attackee) {
		// No id check is made here; fighters, names and background stay, only the numbers and rows
		// change. A creature keeps its EP, which comes from its creature info.
		m_attackee = attackee;
		m_attackeeIsOutOfSight = false;
		m_enemyHp = attackee.GetHp();
		m_enemyMaxHp = attackee.GetMaxHp();
		if (attackee.GetType() == GameObject.Type.USER) {
			m_enemyEp = attackee.GetEp();
			m_enemyMaxEp = attackee.GetMaxEp();
		}
		updateRows();
	}

	public long GetCurrentAttackeeId() {
		// -1 when no fight is open.
		return m_attackee != null ? m_attackee.GetId() : -1;
	}

	public GameObject.Type GetCurrentAttackeeType() {
		return m_attackee != null ? m_attackee.GetType() : null;
	}

	/**
	 * Advances the fighters, pop-ups and cooldown; runs what waits for the last hit's animation.
	 */
	public void Update(long tickTime) {
		// Fighters and pop-ups may be null before Init or after closing, hence the checks.
		for (int side = PLAYER; side <= ENEMY; side++) {
			if (m_fighters[side] != null) m_fighters[side].Update(tickTime);
			if (m_popUps[side] != null) m_popUps[side].Update(tickTime);
		}
		m_buttons[ATTACK].Update(tickTime);
		// With a 40 ms tick the 1000 ms countdown fires on the 25th tick.
		if (m_pending != null && (m_pendingTimer -= tickTime) <= 0) runPending();
		// Invalidating every tick makes onDraw repaint each frame.
		invalidate();
	}

	public void UpdateDistance() {
		updateRows();
	}

	/**
	 * Ring and wrist items (updateIcons) are not drawn on the elf. May be called off the UI
	 * thread.
	 */
	public void UpdatePlayerVisibleItems(boolean updateIcons) {
		AttackDialogAnimatedObject player = m_fighters[PLAYER];
		// Does nothing while no player fighter exists or when only icon items changed.
		if (!updateIcons && player != null) {
			Inventory inventory = m_player.GetInventory();
			player.SetItems(inventory.GetVisibleItemIds(), inventory.GetVisibleItemImageIds(), inventory.GetItemsHslModifiers(),
					inventory.GetItemsColorOverlays());
		}
	}

	/**
	 * The attackee's new items are asked for again; SetAttackeeInfo dresses it.
	 */
	public void UpdateVisibleItems(int userId) {
		// The reply reaches SetAttackeeInfo(GetUserExInfoWithItemsResponse), which re-dresses the
		// enemy fighter.
		if (isAttackee(GameObject.Type.USER, userId)) m_connectionManager.SendGetUserExInfoWithItemsRequest(userId);
	}

	/**
	 * The attackee of type started an attack on the player; its hit lands later.
	 */
	public void OnAttackStart(GameObject.Type type, long attackerId) {
		// Only the swing is shown; damage arrives later through OnAttackUserResponse or
		// OnAttackCreature.
		if (isAttackee(type, attackerId)) m_fighters[ENEMY].SetAnimationState(AttackDialogAnimatedObject.ATTACKING);
	}

	public void OnAttackUserResponse(AttackUserResponse response) {
		if (m_attackee == null) return;
		// When the player is hit, only the animation, sound and pop-up change, because the
		// player's HP is read from Player in onDraw; no follow-up runs.
		if (response.getAttackeeId() == m_player.GetId()) {
			onHit(PLAYER, response.getDamage(), response.getBonusDamage(), response.getRemainHp(), response.getIsAttackBlocked(),
					response.getCriticalHit(), null);
		} else if (isAttackee(GameObject.Type.USER, response.getAttackeeId())) {
			// A follow-up is attached only when the player struck the blow, so another elf's hit
			// on the attackee shows just the hit.
			onHit(ENEMY, response.getDamage(), response.getBonusDamage(), response.getRemainHp(), response.getIsAttackBlocked(),
					response.getCriticalHit(), response.getAttackerId() == m_player.GetId() ? ownAttackFinished(response.getDamage(),
							response.getRemainHp(), response.getXp(), response.getEp(), null) : null);
		}
	}

	@SuppressWarnings("unchecked")
	public void OnAttackCreature(AttackCreatureResponse response) {
		// Creature hits by anyone are shown; the follow-up with world items only for the player's
		// own hit.
		if (isAttackee(GameObject.Type.CREATURE, response.getWorldCreatureId())) {
			onHit(ENEMY, response.getDamage(), response.getBonusDamage(), response.getRemainHp(), response.getIsAttackBlocked(),
					response.getCriticalHit(), response.getAttackerId() == m_player.GetId() ? ownAttackFinished(response.getDamage(),
							response.getRemainHp(), response.getXp(), response.getEp(), response.getWorldItems()) : null);
		}
	}

	public void OnWorldCreatureAttack(WorldCreatureAttack creatureAttack) {
		// Any creature's hit on the player is shown, not only the attackee's; it carries no bonus
		// damage and the tutorial's answer to the follow-up event is ignored.
		if (m_attackee != null && creatureAttack.getAttackeeId() == m_player.GetId()) {
			onHit(PLAYER, creatureAttack.getDamage(), 0, creatureAttack.getRemainHp(), creatureAttack.getIsAttackBlocked(),
					creatureAttack.getCriticalHit(), new Runnable() {
						@Override
						public void run() {
							tutorialAllows(TutorialManager.Event.WORLD_CREATURE_ATTACK_FINISHED);
						}
					});
		}
	}

	/**
	 * A spell of the attackee (an elf).
	 */
	public void OnUseSpell(UseSpellResponse response) {
		// Only spells of the current elf attackee are shown.
		if (!response.hasUserId() || !isAttackee(GameObject.Type.USER, response.getUserId())) return;
		if (response.getSpellType().getType() == SpellType.SpellTypeEnum.INVISIBILITY) {
			// The enemy fighter stays invisible until the spell's end time.
			m_fighters[ENEMY].SetInvinsible(response.getOpUntil());
		}
		if (response.hasNewHp()) {
			// Only a rise shows a pop-up: HP 40 to 55 shows +15, while a drop shows nothing but is
			// still stored.
			showHealing(ENEMY, response.getNewHp() - m_enemyHp);
			m_enemyHp = response.getNewHp();
		}
	}

	/**
	 * The player's own spell; targetHp is the player's HP before it, or -1.
	 */
	public void OnPlayerUseSpell(UseSpellResponse response, int targetHp) {
		if (response.getSpellType().getType() == SpellType.SpellTypeEnum.INVISIBILITY) {
			m_fighters[PLAYER].SetInvinsible(response.getOpUntil());
		}
		// A targetHp of -1 shows no healing pop-up.
		if (response.hasNewHp() && targetHp >= 0) showHealing(PLAYER, response.getNewHp() - targetHp);
	}

	public void OnUserStopInvisibility(int userId) {
		// The player's own invisibility ends first; other users only when they are the attackee.
		if (userId == m_player.GetId()) {
			m_fighters[PLAYER].SetInvinsible(0);
		} else if (isAttackee(GameObject.Type.USER, userId)) {
			m_fighters[ENEMY].SetInvinsible(0);
		}
	}

	public void OnUserLevelUp(UserLeveledUp userLeveledUp) {
		// Any user other than the player is taken as the enemy side and then filtered by
		// isAttackee.
		int side = userLeveledUp.getUserId() == m_player.GetId() ? PLAYER : ENEMY;
		if (side == ENEMY) {
			if (!isAttackee(GameObject.Type.USER, userLeveledUp.getUserId())) return;
			// The enemy's new maxima replace the stored ones; the player's are read from Player at
			// draw time.
			m_enemyMaxHp = userLeveledUp.getMaxHp();
			m_enemyMaxEp = userLeveledUp.getMaxEp();
		}
		showPopUp(side, m_resources.getString(R.string.level_up), Consts.POSITIVE_COLOR, null);
		updateRows();
	}

	public void OnUserStorageInit() {
		m_gameFrameView.SetProgressBarVisibility(View.GONE);
		// Enables all buttons, the attack button only if it was requested, and re-applies the
		// target selection.
		SetButtonsEnabled(true);
	}

	/**
	 * In window coordinates, as the tutorial's arrow expects.
	 */
	public Point GetTargetMiddlePoint(boolean defenseSide, int target) {
		// The defense column starts at button 0 and the attack column at 3, so attack side BODY
		// gives button 4.
		Rect rect = toWindow(m_buttons[(defenseSide ? 0 : 3) + targetIndex(target)]);
		return new Point(rect.centerX(), rect.centerY());
	}

	public Rect GetAttackButtonDstRect() {
		// Each rect is a copy shifted by the view's window position, so the button itself is not
		// moved.
		return toWindow(m_buttons[ATTACK]);
	}

	public Rect GetInventoryButtonDstRect() {
		return toWindow(m_buttons[INVENTORY]);
	}

	public Rect GetMinimizeButtonDstRect() {
		return toWindow(m_buttons[MINIMIZE]);
	}

	@Override
	public void setVisibility(int visibility) {
		super.setVisibility(visibility);
		// Closing lets a waiting result through at once and drops the fight's bitmaps.
		if (visibility == View.GONE) {
			runPending();
			// The timed event is only ended outside the tutorial.
			if (!TutorialManager.GetInstance().IsRunning()) FlurryUtil.EndTimedEvent("Open attack dialog.");
			// Clearing the attackee makes onDraw draw nothing and every isAttackee check fail
			// until the next Init.
			m_attackee = null;
			for (int side = PLAYER; side <= ENEMY; side++) {
				// Fighters are recycled and dropped; Init creates new ones.
				if (m_fighters[side] != null) m_fighters[side].Recycle();
				m_fighters[side] = null;
			}
			if (m_background != null) m_background.recycle();
			m_background = null;
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Every button sees the event, so a press dragged off one is released.
		for (SpriteButton button : m_buttons) {
			button.OnTouchEvent(event);
		}
		invalidate();
		// Returning true keeps the rest of the gesture coming to this view.
		return true;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (m_attackee == null) return;
		m_viewRect.set(0, 0, getWidth(), getHeight());
		// The background is stretched over the whole view; without one the default colour fills
		// it.
		if (m_background != null) canvas.drawBitmap(m_background, null, m_viewRect, null);
		else canvas.drawColor(GameActivity.DEFAULT_BACKGROUND_COLOR);

		for (int side = PLAYER; side <= ENEMY; side++) {
			// With a width of 800, m_half is 400, so the player's centre is 200 and the enemy's
			// 600.
			int left = side * m_half;
			int center = left + m_half / 2;
			boolean player = side == PLAYER;
			canvas.drawText(m_names[side], center, m_nameTop, m_namePaint);
			// Player bars use live Player values, enemy bars the stored m_enemy fields.
			drawBar(canvas, m_hpBar, left + m_hpLeft, left + m_hpTextLeft, player ? m_player.GetHp() : m_enemyHp,
					player ? m_player.GetMaxHp() : m_enemyMaxHp);
			drawBar(canvas, m_epBar, left + m_epLeft, left + m_epTextLeft, player ? m_player.GetEp() : m_enemyEp,
					player ? m_player.GetMaxEp() : m_enemyMaxEp);
			String[] rows = m_rows[side];
			// Rows hold title and value pairs: entries 4 and 5 form the third row, drawn 2 *
			// m_rowOffset below the first. The player uses the left columns and the enemy the
			// right ones.
			for (int i = 0; i < rows.length; i += 2) {
				int rowOffset = i / 2 * m_rowOffset;
				canvas.drawText(rows[i], player ? m_titlesLeft : m_titlesRight, m_titlesTop + rowOffset, m_titlesPaint);
				canvas.drawText(rows[i + 1], player ? m_valuesLeft : m_valuesRight, m_valuesTop + rowOffset, m_valuesPaint);
			}
			// An enemy elf is mirrored to face the player.
			boolean mirror = !player && m_attackee.GetType() == GameObject.Type.USER;
			canvas.save();
			// Scaling by -1 around the centre flips the elf; restore undoes it before the pop-up
			// is drawn.
			if (mirror) canvas.scale(-1, 1, center, 0);
			// Both fighters must exist here; Init creates them before m_attackee can be non-null.
			m_fighters[side].Draw(canvas, center, m_baseline);
			canvas.restore();
			if (m_popUps[side] != null) m_popUps[side].Draw(canvas);
		}
		if (m_skull != null) {
			// The skull sits right of the centred enemy name: centre of the right half plus half
			// the name width plus a quarter skull width. With m_half 400, name 120 and skull 40, x
			// is 670.
			int x = m_half * 3 / 2 + (int) (m_namePaint.measureText(m_names[ENEMY]) / 2) + m_skull.getIntrinsicWidth() / 4;
			m_skull.setBounds(x, m_skullTop, x + m_skull.getIntrinsicWidth(), m_skullTop + m_skull.getIntrinsicHeight());
			m_skull.draw(canvas);
		}
		// Buttons are drawn last, above fighters and pop-ups.
		for (SpriteButton button : m_buttons) {
			button.Draw(canvas);
		}
	}

	private void onButtonClick(int index) {
		if (index < ATTACK) {
			// A refused target click leaves the selection and sound unchanged.
			if (tutorialAllows(TARGET_EVENTS[index])) {
				// index / 3 picks the side and index % 3 the part: button 5 sets the attack side
				// to legs.
				m_targets[index / 3] = index % 3;
				applyTargets();
				MediaManager.GetInstance().PlaySound(R.raw.buttoncheckbox, false, null, true);
			}
		} else if (index == ATTACK) {
			if (tutorialAllows(TutorialManager.Event.CLICK_ON_ATTACK)) attack();
		} else if (index == INVENTORY) {
			if (tutorialAllows(TutorialManager.Event.CLICK_ON_INVENTORY)) m_gameFrameView.OpenInventoryPanel(OPENED_FROM);
		} else if (tutorialAllows(TutorialManager.Event.CLICK_ON_MINIMIZE)) {
			// The mini panel takes over the attackee, both current targets and the out-of-sight
			// flag.
			m_gameFrameView.OpenMiniAttackPanel(m_attackee, target(PLAYER).getTarget(), target(ENEMY).getTarget(),
					m_attackeeIsOutOfSight, OPENED_FROM);
		}
	}

	/**
	 * Checks in the mini dialog's order (user info, cooldown, own HP, attackee HP, cloaking, out
	 * of sight, range) and sends the attack through the same requests.
	 */
	private void attack() {
		if (!m_gameFrameView.IsGotUserInfo()) {
			m_gameFrameView.ShowDialog(6);
			return;
		}
		long coolDown = m_gameFrameView.GetCoolDown();
		// The first matching reason wins; a cooldown is still reported before any of them.
		int error = m_player.GetHp() <= 0 ? R.string.can_not_attack_you_are_dead
				: m_attackee.GetHp() <= 0 ? R.string.can_not_attack_the_dead
				: m_attackee.IsInvisible() ? R.string.can_not_attack_elf_using_cloaking_spell
				: m_attackeeIsOutOfSight ? R.string.attackee_out_of_sight : 0;
		if (coolDown > 0) {
			TQToast.Show(m_resources.getString(R.string.need_to_cooldown)
					+ Formatter.ConvertElapsedTimeWithMoreToString(Math.max(1, (coolDown + 999) / 1000)), R.raw.error);
			return;
		} else if (error != 0) {
			TQToast.Show(m_resources.getString(error), R.raw.error);
			return;
		}
		// Without a weapon, the player's own range is used and the item id stays 0.
		UserItem weapon = m_player.GetInventory().GetWeapon();
		int range = weapon != null ? weapon.getRange() : m_player.GetAttackRange();
		// A distance equal to the range is refused: with range 50, distance 50 fails.
		if (getDistance() >= range) {
			m_gameFrameView.ShowDialog(3);
			return;
		}
		long userItemId = weapon != null ? weapon.getUserItemId() : 0;
		AttackTarget defenseTarget = target(PLAYER), attackTarget = target(ENEMY);
		// The send time is recorded as the moment the enemy was engaged.
		long now = System.currentTimeMillis();
		boolean sent;
		if (m_attackee.GetType() == GameObject.Type.CREATURE) {
			sent = m_connectionManager.SendAttackCreatureRequest(attackTarget, defenseTarget, userItemId, m_attackee.GetId());
			if (sent) m_player.SetCreatureEnemyId(m_attackee.GetId(), now);
		} else {
			// User ids are sent as int.
			sent = m_connectionManager.SendAttackUserRequest(attackTarget, defenseTarget, userItemId, (int) m_attackee.GetId());
			if (sent) m_player.SetElfEnemyId(m_attackee.GetId(), now);
		}
		if (!sent) {
			m_gameFrameView.ShowDialog(6);
			return;
		}
		// Only after a successful send: combat music, the frame's attacks button off, the chosen
		// targets passed on, and the player's swing started. The hit arrives through a response.
		MediaManager.GetInstance().StartCombatMode();
		m_gameFrameView.EnableAttacksButton(false);
		m_gameFrameView.SetDefenseAndAttackeTarget(defenseTarget.getTarget(), attackTarget.getTarget());
		m_fighters[PLAYER].SetAnimationState(AttackDialogAnimatedObject.ATTACKING);
	}

	/**
	 * Plays a landed hit on one fighter: its reaction, the sound, the damage pop-up and, for the
	 * attackee, its HP. onFinish runs once the reaction has played, or at once when another hit
	 * lands or the dialog closes.
	 */
	private void onHit(int side, int damage, int bonusDamage, int remainHp, boolean blocked, boolean critical, Runnable onFinish) {
		// An earlier follow-up runs first, as m_pending is overwritten below.
		runPending();
		// Damage 12 with remainHp 0 plays DYING; a blocked zero hit plays BLOCING; zero damage
		// with remainHp 0 unblocked plays GETTING_HIT, since dying needs damage above zero.
		m_fighters[side].SetAnimationState(damage > 0 && remainHp <= 0 ? AttackDialogAnimatedObject.DYING
				: blocked ? AttackDialogAnimatedObject.BLOCING : AttackDialogAnimatedObject.GETTING_HIT);
		// Blocked takes precedence over critical, critical over a plain hit.
		MediaManager.GetInstance().PlaySound(blocked ? Sounds.BLOCK : critical ? Sounds.CRITICAL_HIT : Sounds.HIT, false, null, true);
		// Damage 12 reads as minus 12 followed by the HP suffix, zero damage without the minus; a
		// bonus of 5 adds a space, minus and 5 as bonus text.
		showPopUp(side, (damage > 0 ? Consts.MINUS : Consts.EMPTY_STRING) + damage + Consts.HP, Consts.NEGATIVE_COLOR,
				bonusDamage > 0 ? Consts.SPACE + Consts.MINUS + bonusDamage : null);
		if (critical) m_popUps[side].ScaleTextSize(1.5f);
		if (side == ENEMY) {
			// Remaining HP is clamped at 0; a dead creature also loses its EP, matching
			// SetAttackeeInfo.
			m_enemyHp = Math.max(0, remainHp);
			if (m_enemyHp == 0 && m_attackee.GetType() == GameObject.Type.CREATURE) m_enemyEp = 0;
		}
		// A null onFinish leaves nothing pending, so the timer is then unused.
		m_pending = onFinish;
		m_pendingTimer = ANIMATION_TIME;
	}

	/**
	 * What follows the player's own hit, as in the mini dialog: the win dialog after a kill,
	 * otherwise the attack achievement; in the tutorial the creature attack is reported first.
	 */
	private Runnable ownAttackFinished(final int damage, final int remainHp, final int xp, final int ep, final Vector<WorldItem> worldItems) {
		// Captured now, so the follow-up refers to the attackee that was hit even if m_attackee
		// changes or is cleared before it runs.
		final MultiBearingGameObject attackee = m_attackee;
		UserItem weapon = m_player.GetInventory().GetWeapon();
		// "0" stands for no weapon.
		final String weaponItemId = weapon != null ? String.valueOf(weapon.getItemId()) : Consts.ZERO_STR;
		return new Runnable() {
			@Override
			public void run() {
				GameObject.Type type = attackee.GetType();
				// The tutorial hears of a finished creature attack before the win dialog or
				// achievement.
				if (type == GameObject.Type.CREATURE) tutorialAllows(TutorialManager.Event.ATTACK_CREATURE_FINISHED);
				// The same kill test as the DYING animation in onHit.
				if (damage > 0 && remainHp <= 0) {
					m_gameFrameView.ShowWinningBattleDialog(type, attackee.GetId(), attackee.GetName(), xp, ep, attackee, weaponItemId, false, worldItems);
				} else if (type == GameObject.Type.CREATURE) {
					WorldCreatureObject creature = (WorldCreatureObject) attackee;
					AchievementsManager.GetInstance().OnGameEvent(AchievementsManager.GameEvent.ATTACK_CREATURE,
							String.valueOf(creature.GetCreatureId()), String.valueOf(creature.GetImageId()), weaponItemId);
				} else {
					UserObject user = (UserObject) attackee;
					AchievementsManager.GetInstance().OnGameEvent(AchievementsManager.GameEvent.ATTACK_ELF,
							Consts.GetElfGenderString(user.GetGender()), Consts.GetElfRaceString(user.GetRaceType()), weaponItemId);
				}
			}
		};
	}

	private void runPending() {
		// Cleared before running, so a follow-up that reaches runPending again cannot run itself
		// twice.
		Runnable pending = m_pending;
		m_pending = null;
		if (pending != null) pending.run();
	}

	private void showHealing(int side, int hp) {
		if (hp > 0) showPopUp(side, Consts.PLUS + hp + Consts.HP, Consts.POSITIVE_COLOR, null);
	}

	/**
	 * The pop-up rises from the top of the fighter, or from half a column above its baseline
	 * while the fighter has not been drawn yet.
	 */
	private void showPopUp(int side, String text, int color, String bonusText) {
		// The fighter's rect stays empty until it has been drawn.
		Rect fighterRect = m_fighters[side].GetDestRect();
		// With baseline 500 and m_half 400 an undrawn fighter's pop-up starts at 300.
		PopUpMessage popUp = new PopUpMessage(fighterRect.isEmpty() ? m_baseline - m_half / 2 : fighterRect.top);
		// Centred on the side's half, like the fighter.
		int x = side * m_half + m_half / 2;
		if (bonusText == null) popUp.Init(x, 0, text, color);
		else popUp.Init(x, 0, text, color, bonusText, Consts.BONUS_NEGATIVE_COLOR, 0.75f);
		m_popUps[side] = popUp;
	}

	/**
	 * Dresses the attackee elf from its equipped items, indexed by slot minus 2 as in Inventory;
	 * the right hand holds the default item 0 unless a weapon is worn.
	 */
	private void initEnemyElf(Vector items) {
		// Only called for elf attackees.
		UserObject user = (UserObject) m_attackee;
		// With null items every array stays null, which InitElf receives until the item response
		// arrives.
		int[] ids = null, imageIds = null, hslModifiers = null;
		long[] colorOverlays = null;
		if (items != null) {
			// Fourteen slots; -1 marks an empty one.
			ids = new int[14];
			imageIds = new int[14];
			hslModifiers = new int[14];
			colorOverlays = new long[14];
			Arrays.fill(ids, -1);
			Arrays.fill(imageIds, -1);
			Arrays.fill(hslModifiers, -1);
			Arrays.fill(colorOverlays, -1);
			// The right hand starts with item 0 unless an item below replaces it.
			ids[ItemSlot.ItemSlotEnum.RIGHT_HAND - 2] = 0;
			for (Object element : items) {
				UserExInfoItem item = (UserExInfoItem) element;
				int slot = item.getItemSlot().getItemSlot();
				// Slot values at or below EMPTY_SPOT or at or above STORAGE are not worn and are
				// skipped.
				if (slot <= ItemSlot.ItemSlotEnum.EMPTY_SPOT || slot >= ItemSlot.ItemSlotEnum.STORAGE) continue;
				// A two-handed item removes the default right-hand item.
				if (slot == ItemSlot.ItemSlotEnum.BOTH_HANDS) ids[ItemSlot.ItemSlotEnum.RIGHT_HAND - 2] = -1;
				ids[slot - 2] = item.getItemId();
				imageIds[slot - 2] = item.hasImageId() ? item.getImageId() : -1;
				hslModifiers[slot - 2] = item.hasHslModifier() ? item.getHslModifier() : -1;
				colorOverlays[slot - 2] = item.hasColorOverlay() ? item.getColorOverlay() : -1;
			}
		}
		newFighter(ENEMY).InitElf(user.GetId(), user.GetGender(), user.GetRaceType(), ids, imageIds, hslModifiers, colorOverlays,
				m_enemyHp > 0, user.GetInvisibleTimer());
	}

	private AttackDialogAnimatedObject newFighter(int side) {
		// The previous fighter's resources are recycled before replacement.
		if (m_fighters[side] != null) m_fighters[side].Recycle();
		return m_fighters[side] = new AttackDialogAnimatedObject();
	}

	/**
	 * Rebuilds the stat rows (the player's level, gender and race; the attackee's level, gender
	 * and race or damage, and distance) and the attackee's skull.
	 */
	private void updateRows() {
		Resources res = m_resources;
		String level = res.getString(R.string.level);
		m_rows[PLAYER] = new String[] { level, String.valueOf(m_player.GetLevel()),
				res.getString(R.string.gender_attack_dialog), res.getString(ResourceIds.GetGenderStringId(m_player.GetGender())),
				res.getString(R.string.race_attack_dialog), res.getString(ResourceIds.GetRaceStringId(m_player.GetRaceType())) };
		// The distance row shows the out-of-sight text instead of a measured distance.
		String distance = m_attackeeIsOutOfSight ? res.getString(R.string.out_of_sight) : Formatter.ConvertDistanceToString(getDistance());
		if (m_attackee.GetType() == GameObject.Type.CREATURE) {
			// Creature rows have three pairs, elf rows four; onDraw draws as many rows as pairs
			// exist.
			m_rows[ENEMY] = new String[] { level, String.valueOf(m_attackee.GetLevel()), res.getString(R.string.damage),
					m_creature != null ? m_creature.getMinDamage() + Consts.MINUS + m_creature.getMaxDamage() : Consts.EMPTY_STRING,
					res.getString(R.string.distance), distance };
		} else {
			UserObject user = (UserObject) m_attackee;
			m_rows[ENEMY] = new String[] { level, String.valueOf(user.GetLevel()),
					res.getString(R.string.gender_attack_dialog), res.getString(ResourceIds.GetGenderStringId(user.GetGender())),
					res.getString(R.string.race_attack_dialog), res.getString(ResourceIds.GetRaceStringId(user.GetRaceType())),
					res.getString(R.string.distance), distance };
		}
		// A level gap of 1 to 4 picks skull_01 to skull_04, 5 or more skull_05.
		int levelDiff = m_attackee.GetLevel() - m_player.GetLevel();
		// A gap of 7 is capped at 5 and picks SKULLS[4]; a gap of 0 or less leaves no skull.
		m_skull = levelDiff > 0 ? res.getDrawable(SKULLS[Math.min(levelDiff, SKULLS.length) - 1]) : null;
	}

	/**
	 * Measured as the mini dialog does: from the teleport point of a teleporting player, to a
	 * user's teleport point or movement destination.
	 */
	private int getDistance() {
		// A teleporting player measures from the teleport point.
		GeoPoint myLocation = m_player.IsTeleporting() ? m_player.GetTeleportGeoPoint() : m_player.GetGeoPoint();
		GeoPoint attackeeLocation = m_attackee.GetGeoPoint();
		if (m_attackee.GetType() == GameObject.Type.USER) {
			GeoPoint destination = ((UserObject) m_attackee).GetDestinationGeoPoint();
			// A teleport point takes precedence over a movement destination.
			if (m_attackee.IsTeleporting()) attackeeLocation = m_attackee.GetTeleportGeoPoint();
			else if (destination != null) attackeeLocation = destination;
		}
		// osmdroid's distanceTo gives the distance in metres.
		return attackeeLocation.distanceTo(myLocation);
	}

	private void drawBar(Canvas canvas, Bitmap bar, int left, int textX, int value, int max) {
		// Value 30 of 120 on a 200 px bar fills 50 px; values above max fill the bar, negative
		// values and a max of 0 leave it empty.
		int width = max > 0 ? Math.max(0, Math.min(value, max)) * bar.getWidth() / max : 0;
		// Cropped to the fill level, not stretched.
		m_srcRect.set(0, 0, width, bar.getHeight());
		m_dstRect.set(left, m_barTop, left + width, m_barTop + bar.getHeight());
		canvas.drawBitmap(bar, m_srcRect, m_dstRect, null);
		// The text shows the raw value and max, not the clamped ones.
		String text = value + Consts.BACK_SLASH + max;
		// Outline pass first, then the white fill on top
		m_progressPaint.setStyle(Paint.Style.FILL_AND_STROKE);
		m_progressPaint.setColor(Consts.STROKE_COLOR);
		canvas.drawText(text, textX, m_progressTextTop, m_progressPaint);
		m_progressPaint.setStyle(Paint.Style.FILL);
		m_progressPaint.setColor(Color.WHITE);
		canvas.drawText(text, textX, m_progressTextTop, m_progressPaint);
	}

	private void applyTargets() {
		for (int i = 0; i < ATTACK; i++) {
			// With m_targets {2, 0}, buttons 2 (defense legs) and 3 (attack head) are selected.
			m_buttons[i].SetSelected(i % 3 == m_targets[i / 3]);
		}
	}

	/**
	 * side PLAYER is the defense target, ENEMY the attack target.
	 */
	private AttackTarget target(int side) {
		// The reverse of targetIndex as long as BODY and LEGS follow HEAD by one and two.
		return AttackTarget.newBuilder().setTarget(AttackTarget.AttackTargetEnum.HEAD + m_targets[side]).build();
	}

	private boolean isAttackee(GameObject.Type type, long id) {
		// Type and id are both compared, so a user and a creature with equal ids are told apart.
		return m_attackee != null && m_attackee.GetType() == type && m_attackee.GetId() == id;
	}

	private Rect toWindow(SpriteButton button) {
		int[] location = new int[2];
		// The view's position in the window, added to the view-relative button rect.
		getLocationInWindow(location);
		Rect rect = new Rect(button.GetDstRect());
		rect.offset(location[0], location[1]);
		return rect;
	}

	/**
	 * Body and legs keep their place; anything else is the head, as in TargetView.
	 */
	private static int targetIndex(int target) {
		// Unknown targets fall back to the head.
		return target == AttackTarget.AttackTargetEnum.BODY ? 1 : target == AttackTarget.AttackTargetEnum.LEGS ? 2 : 0;
	}

	/**
	 * While the tutorial runs, only what it accepts may happen.
	 */
	private static boolean tutorialAllows(TutorialManager.Event event) {
		TutorialManager tutorialManager = TutorialManager.GetInstance();
		// OnEvent's answer decides while the tutorial runs; otherwise everything is allowed.
		return !tutorialManager.IsRunning() || tutorialManager.OnEvent(event);
	}
}
