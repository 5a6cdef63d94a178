package com.evdarix.tq;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.view.View;
import com.evdarix.tq.consts.Consts;
import com.evdarix.tq.dialog.TQDialog;
import com.evdarix.tq.dialog.TQQuickAction;
import com.evdarix.tq.dialog.TQTextView;
import com.evdarix.tq.dialog.TQToast;
import com.evdarix.tq.protocol.GetStoreItemsRequest;
import com.evdarix.tq.protocol.PickItemRequest;
import com.evdarix.tq.protocol.ProtocolMessagesIds;
import com.evdarix.tq.protocol.SpellType;
import com.evdarix.tq.tutorial.TutorialManager;
import com.evdarix.tq.utils.Formatter;
import com.evdarix.tq.utils.LocationCalc;
import com.evdarix.tq.utils.Recycler;
import java.util.Random;
import org.osmdroid.util.BoundingBoxE6;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;

/**
 * Game map view: dialogs, popups, movement and item-pickup helpers that
 * handle the player's death, out-of-energy and reward feedback on the map.
 */
public class GameView extends View {

    private Context m_context;

    private String m_baseText;
    private String m_baseText2;

    private TQQuickAction m_lastQuickAction;

    private final String PICKING_ITEM_TEXT;

    private MapView.Projection m_projection;
    private Rect m_screenRect;

    private ResourceManager m_resourceManager;
    private ConnectionManager m_connectionManager;
    private GameFrameView m_gameFrameView;
    private Resources m_resources;
    private StringBuilder m_stringBuilder;

    private Player m_playerGameObject;
    private TQMapListener m_tqMapListener;
    private MapView m_mapView;

    private Dialog m_youAreDeadDialog;
    private boolean m_deadDialogShown;

    private TQDialog m_outOfHpDialog;
    private TQTextView m_deathCooldownTimer;
    private long m_toastTimer;
    private long m_toastLastUpdateTime, m_toastLastStrUpdateTime;
    private long m_cooldownTimer;
    private long m_cooldownTimerLastUpdate, m_cooldownTimerLastStrUpdate;
    private boolean m_checkIfDead;
    private int[] m_pickArenasErrors;
    private float m_multitouchScale;

    /**
     * Any open quick action is dismissed first. Id 3 builds the dead dialog, 1 the out-of-hp
     * dialog and 2 the out-of-ep dialog; any other id creates a builder but shows nothing.
     */
    public void ShowDialog(int dialogId) {
        if (m_lastQuickAction != null && m_lastQuickAction.IsShowing())
            m_lastQuickAction.dismiss();
        // 3: dead dialog
        if (dialogId == 3) {

            final TQDialog deadDialog = new TQDialog(m_context);
            deadDialog.SetDim(0.65f);
            deadDialog.setContentView(R.layout.dead_dialog_layout);

            Bitmap deadBitmap = ResourceManager.GetInstance().LoadImage(
                    R.drawable.dead_background);
            if (deadBitmap == null)
                deadDialog.findViewById(R.id.deadDialogLayout)
                        .setBackgroundColor(GameActivity.DEFAULT_BACKGROUND_COLOR);
            else {
                deadDialog
                        .findViewById(R.id.deadDialogLayout)
                        .setBackgroundDrawable(new BitmapDrawable(m_resources, deadBitmap));
            }
            // m_stringBuilder is shared by every message helper in this class, so it is cleared
            // before the dead-dialog text is composed.
            m_stringBuilder.delete(0, m_stringBuilder.length());
            m_deathCooldownTimer = ((TQTextView) deadDialog
                    .findViewById(R.id.resurrectTimer));
            // The value is divided by 1000 before formatting, so it is handled here in
            // milliseconds; for example 90000 is shown as 90 seconds.
            m_cooldownTimer = m_playerGameObject.GetSecondsToWaitForResurrect();
            m_deathCooldownTimer.setText(Formatter
                    .ConvertElapsedTimeToString(m_cooldownTimer / 1000));
            // With zero or negative time left, the countdown is hidden and the player is told to
            // resurrect. The timestamps are only taken when there is a countdown to run.
            if (m_cooldownTimer <= 0) {
                m_deathCooldownTimer.setVisibility(View.GONE);
                m_stringBuilder
                        .append(m_resources.getString(R.string.click_on_resurrect));
            } else {
                m_stringBuilder
                        .append(m_resources.getString(R.string.wait_for_resurrection));
                m_cooldownTimerLastStrUpdate = m_cooldownTimerLastUpdate = System
                        .currentTimeMillis();
            }

            final ButtonView resurrectButton = ((ButtonView) deadDialog
                    .findViewById(R.id.resurrectButton));
            resurrectButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    TutorialManager tutorialManager = TutorialManager
                            .GetInstance();
                    // While a tutorial runs, the button acts only if the tutorial accepts the
                    // event. Otherwise the click is swallowed and the dialog stays open.
                    if (!tutorialManager.IsRunning()
                            || tutorialManager
                            .OnEvent(TutorialManager.Event.OTHER_EVENT)) {
                        deadDialog.dismiss();
                        m_gameFrameView.ClickOnResurrect();
                    }
                }
            });

            final ButtonView closeButton = ((ButtonView) deadDialog
                    .findViewById(R.id.closeButton));
            closeButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    TutorialManager tutorialManager = TutorialManager
                            .GetInstance();
                    if (!tutorialManager.IsRunning()
                            || tutorialManager
                            .OnEvent(TutorialManager.Event.CLICK_ON_CLOSE)) {
                        deadDialog.dismiss();

                    }
                }
            });
            final ButtonView positiveButton = ((ButtonView) deadDialog
                    .findViewById(R.id.positiveButton));

            final TQTextView message = ((TQTextView) deadDialog
                    .findViewById(R.id.message));
            // The positive button leads to where the player can get revived. With a resuscitation
            // spell in the inventory it opens the inventory, otherwise the spell store. It is
            // hidden when that panel is already on top, and the text then points there instead.
            if (m_playerGameObject.GetInventory().HasSpellItem(SpellType.SpellTypeEnum.RESUSCITATION)) {
                if (!m_gameFrameView.IsInventoryOnTop()) {
                    positiveButton.SetButtonBitmap(m_resourceManager
                            .LoadImage(R.drawable.small_inventory_btn));
                    positiveButton.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            TutorialManager tutorialManager = TutorialManager
                                    .GetInstance();
                            if (!tutorialManager.IsRunning()
                                    || tutorialManager
                                    .OnEvent(TutorialManager.Event.CLICK_ON_INVENTORY)) {
                                deadDialog.dismiss();
                                m_gameFrameView
                                        .CloseAllDialogsAboveInventory();
                                m_gameFrameView.OpenInventoryPanel("You are dead dialog");
                            }
                        }
                    });
                    m_stringBuilder
                            .append(m_resources
                                    .getString(R.string.you_are_dead_message_inventory));
                } else {
                    positiveButton.setVisibility(View.GONE);
                    m_stringBuilder
                            .append(
                                    m_resources
                                            .getString(R.string.you_are_dead_message_inventory_is_opened));
                }
            } else {
                if (!m_gameFrameView.IsStoreDialogShowing()) {
                    positiveButton.SetButtonBitmap(m_resourceManager
                            .LoadImage(R.drawable.store_btn));
                    positiveButton.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            TutorialManager tutorialManager = TutorialManager
                                    .GetInstance();
                            if (!tutorialManager.IsRunning()
                                    || tutorialManager
                                    .OnEvent(TutorialManager.Event.CLICK_ON_STORE)) {
                                deadDialog.dismiss();
                                m_gameFrameView.ShowStoreDialog(
                                        GetStoreItemsRequest.ItemType.SPELL, "You are dead dialog");
                            }
                        }
                    });
                    m_stringBuilder.append(m_resources
                            .getString(R.string.you_are_dead_message));
                } else {
                    positiveButton.setVisibility(View.GONE);
                    m_stringBuilder
                            .append(m_resources
                                    .getString(R.string.you_are_dead_second_message));
                }
            }
            // The message is set only once all parts are appended: first the wait or resurrect
            // line, then the inventory or store line.
            message.setText(m_stringBuilder.toString());

            // Dismissal releases the dialog's bitmaps. It also drops m_deathCooldownTimer, so
            // nothing keeps writing to a view that is gone.
            deadDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    Recycler.RecycleViewBackground(deadDialog
                            .findViewById(R.id.deadDialogLayout));
                    closeButton.Recycle();
                    positiveButton.Recycle();
                    m_deathCooldownTimer = null;
                    resurrectButton.Recycle();
                }
            });
            // Background music stops for the death sound and resumes only when that sound
            // completes.
            MediaManager.GetInstance().StopMusic();
            deadDialog.SetSoundIdAndOnCompletionListener(R.raw.death,
                    new MediaPlayer.OnCompletionListener() {

                        @Override
                        public void onCompletion(MediaPlayer mp) {
                            MediaManager.GetInstance().PlayMusic();

                        }
                    });
            deadDialog.show();
            m_gameFrameView.CloseTeleportPanel();
            // The resurrection panel gets the same timer value the dialog shows, so both count
            // from one start.
            m_gameFrameView.OpenResurrectionPanel(m_cooldownTimer);
            // Under the tutorial the dialog is kept in m_youAreDeadDialog and made non-cancelable,
            // so it cannot be closed outside the tutorial's steps. The tutorial is told it is
            // shown 500 ms later, after show() has run.
            if (TutorialManager.GetInstance().IsRunning()) {
                m_gameFrameView.CloseMiniAttackPanel();
                m_youAreDeadDialog = deadDialog;
                m_youAreDeadDialog.setCancelable(false);
                GameActivity.m_handler.postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        TutorialManager.GetInstance().OnEvent(
                                TutorialManager.Event.ON_YOU_ARE_DEAD_DIALOG_SHOWN);
                    }
                }, 500);
            }
        } else { // it's one of the out of hp/ out of ep dialogs:
            TQDialog.Builder builder = new TQDialog.Builder(m_context);

            String title = null;
            String message = null;
            // 1: out of hp dialog
            if (dialogId == 1) {
                // The out-of-hp dialog appears only when death checking is off or the dead dialog
                // was already shown.
                if (!m_checkIfDead || m_deadDialogShown) {
                    title = m_resources.getString(R.string.you_are_dead_title);
                    // While the cooldown runs, the message is the wait text, the formatted time
                    // left, and then a hint: the inventory if a resuscitation spell is owned,
                    // otherwise the store. If the store is already open, there is no store button
                    // and a different hint is used.
                    if (m_cooldownTimer > 0) {
                        m_stringBuilder.delete(0, m_stringBuilder.length());
                        m_baseText = m_resources
                                .getString(R.string.you_need_to_wait);
                        m_stringBuilder
                                .append(m_baseText)
                                .append(
                                        Formatter
                                                .ConvertElapsedTimeWithMoreToString(m_cooldownTimer / 1000));
                        if (m_playerGameObject.GetInventory().HasSpellItem
                                (SpellType.SpellTypeEnum.RESUSCITATION)) {
                            builder.SetPositiveButton(
                                    R.drawable.dialog_inventory_btn,
                                    new DialogInterface.OnClickListener() {

                                        @Override
                                        public void onClick(
                                                DialogInterface dialog,
                                                int which) {
                                            dialog.dismiss();
                                            m_gameFrameView
                                                    .CloseAllDialogsAboveInventory();
                                            m_gameFrameView.OpenInventoryPanel("You are dead dialog");
                                        }
                                    });
                            m_baseText2 = m_resources
                                    .getString(R.string.you_are_dead_message_inventory_to_resurrect);
                        } else {
                            boolean isAlreadyShowing = m_gameFrameView
                                    .IsStoreDialogShowing();
                            if (!isAlreadyShowing) {
                                builder.SetPositiveButton(
                                        R.drawable.dialog_store_btn,
                                        new DialogInterface.OnClickListener() {

                                            @Override
                                            public void onClick(
                                                    DialogInterface dialog,
                                                    int which) {
                                                dialog.dismiss();
                                                m_gameFrameView
                                                        .CloseArenasDialog();
                                                m_gameFrameView
                                                        .ShowStoreDialog(
                                                                GetStoreItemsRequest.ItemType.SPELL,
                                                                "You are dead dialog");
                                            }
                                        });
                                m_baseText2 = m_resources
                                        .getString(R.string.you_are_dead_message_to_resurrect);
                            } else
                                m_baseText2 = m_resources
                                        .getString(R.string.you_are_dead_second_message_to_resurrect);

                        }
                        m_stringBuilder.append(m_baseText2);
                        message = m_stringBuilder.toString();
                    } else {
                        // With no cooldown left, the only action offered besides closing is
                        // resurrecting.
                        message = m_resources.getString(R.string.you_can_now_resurrect);
                        builder.SetPositiveButton(
                                R.drawable.resurrect_btn,
                                new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(
                                            DialogInterface dialog,
                                            int which) {
                                        dialog.dismiss();
                                        m_gameFrameView.ClickOnResurrect();
                                    }
                                });
                    }
                    builder.SetNegativeButton(
                            R.drawable.dialog_close_btn,
                            new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog,
                                                    int which) {
                                    dialog.dismiss();
                                }
                            }).SetOnDismissListener(
                            new DialogInterface.OnDismissListener() {

                                @Override
                                public void onDismiss(DialogInterface arg0) {
                                    // Cleared on dismiss, so m_outOfHpDialog refers only to a
                                    // dialog still on screen.
                                    m_outOfHpDialog = null;

                                }
                            });
                    builder.SetTitle(title);
                    builder.SetMessage(message);
                    // The dialog is kept only when it has a countdown and no tutorial runs. A
                    // dialog without one, or one under the tutorial, is shown but not tracked.
                    if (m_cooldownTimer > 0 && !TutorialManager.GetInstance().IsRunning()) {
                        m_outOfHpDialog = builder.Show();
                    } else {
                        builder.Show();
                    }
                }
            }

            // 2: out of ep dialog
            else if (dialogId == 2) {
                title = m_resources.getString(R.string.out_of_ep_title);
                // The out-of-ep dialog offers the inventory when an energy refill spell is owned,
                // otherwise the spell store.
                if (m_playerGameObject.GetInventory().HasSpellItem(SpellType.SpellTypeEnum.ENERGY_REFILL)) {
                    builder.SetPositiveButton(R.drawable.dialog_inventory_btn,
                            new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    m_gameFrameView.OpenInventoryPanel("Out of ep dialog");
                                }
                            });
                    message = m_resources.getString(R.string.out_of_ep_inventory_message);
                } else {
                    message = m_resources.getString(R.string.out_of_ep_message);
                    builder.SetPositiveButton(R.drawable.dialog_store_btn,
                            new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    m_gameFrameView.ShowStoreDialog(GetStoreItemsRequest.ItemType.SPELL, "Out of ep dialog");
                                }
                            });
                }
                builder.SetNegativeButton(R.drawable.dialog_close_btn,
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog,	int which) {
                                dialog.dismiss();
                            }
                        });
                builder.SetTitle(title);
                builder.SetMessage(message);
                builder.Show();
            }

        }

    }

    /**
     * Shows a cooldown toast and records when it started, in the same millisecond units as the
     * dead-dialog timer.
     */
    public void ShowToastWithTimer(long cooldownTimer) {
        m_toastTimer = cooldownTimer;
        m_toastLastStrUpdateTime = m_toastLastUpdateTime = System.currentTimeMillis();
        m_baseText = m_resources.getString(R.string.need_to_cooldown);
        // At least one second is shown, so a remainder under a second never reads as zero; for
        // example 400 ms shows 1 and 2500 ms shows 2.
        String str = Formatter.ConvertElapsedTimeWithMoreToString(Math.max(1, m_toastTimer / 1000));
        m_stringBuilder.delete(0, m_stringBuilder.length());
        m_stringBuilder.append(m_baseText).append(str);
        TQToast.Show(m_stringBuilder, R.raw.error);
    }

    /**
     * Builds a positive popup placed distance pixels above geoPoint. A value of -1 for xp, ep or
     * hp means that amount is left out, and a level-up replaces all amounts.
     */
    private PopUpObject makeRewardPopUp(GeoPoint geoPoint, int distance, boolean leveledUp,
                                         int xp, int ep, int hp) {
        Point point = new Point();
        m_projection = m_mapView.getProjection();
        m_screenRect = m_projection.getScreenRect();
        // Map pixels minus the screen rect's origin give screen pixels, which fromPixels expects.
        // The point is then moved up by distance before converting back.
        m_projection.toMapPixels(geoPoint, point);
        GeoPoint newGeoPoint = m_projection.fromPixels(point.x
                - m_screenRect.left, point.y - m_screenRect.top - distance);

        m_stringBuilder.delete(0, m_stringBuilder.length());
        // Examples: xp=10, ep=-1, hp=5 gives "+10 XP +5 HP", and ep=3 alone gives "+3 EP". With no
        // level-up and all three at -1, the text is empty.
        if ( leveledUp ) {
            m_stringBuilder.append(m_resources.getString(R.string.level_up));
        }
        else if ( xp != -1) {
            m_stringBuilder.append("+").append(xp).append(" XP");
            if ( ep != -1) {
                m_stringBuilder.append(" ").append("+").append(ep).append(" EP");
            }
            if ( hp != -1) {
                m_stringBuilder.append(" ").append("+").append(hp).append(" HP");
            }
        }
        else if ( ep != -1) {
            m_stringBuilder.append("+").append(ep).append(" EP");
            if ( hp != -1) {
                m_stringBuilder.append(" ").append("+").append(hp).append(" HP");
            }
        }
        else if ( hp != -1) {
            m_stringBuilder.append("+").append(hp).append(" HP");
        }

        PopUpObject popUpObject = new PopUpObject(newGeoPoint,
                m_stringBuilder.toString());
        popUpObject.SetColor(Consts.POSITIVE_COLOR);
        return popUpObject;
    }

    /**
     * Builds a negative popup placed distance pixels above geoPoint, using the same screen
     * conversion as makeRewardPopUp.
     */
    private PopUpObject makeDamagePopUp(GeoPoint geoPoint, int damage, int distance) {
        Point point = new Point();
        m_projection = m_mapView.getProjection();
        m_screenRect = m_projection.getScreenRect();
        m_projection.toMapPixels(geoPoint, point);
        GeoPoint newGeoPoint = m_projection.fromPixels(point.x
                - m_screenRect.left, point.y - m_screenRect.top - distance);

        m_stringBuilder.delete(0, m_stringBuilder.length());
        // A minus sign is added only for positive damage. Zero prints "0 HP", and a negative value
        // like -3 prints "-3 HP" from its own sign.
        if ( damage > 0) {
            m_stringBuilder.append("-");
        }
        
        m_stringBuilder.append(damage).append(" HP");
        PopUpObject popUpObject = new PopUpObject(newGeoPoint,
                m_stringBuilder.toString());
        popUpObject.SetColor(Consts.NEGATIVE_COLOR);
        return popUpObject;
    }

    private MovingObject makeAttackObject(GeoPoint sourceGeoPoint,
                                          GeoPoint targetGeoPoint, double bearingDegree) {

        // The offset uses the reverse of the bearing; for example 270 becomes 90 and 90 becomes
        // 270. The modulo keeps the result within 0 to 359.
        LocationCalc.SetNewGeoPoint(targetGeoPoint, 0.002,
                (180 + bearingDegree) % 360);
        MultiAnimatedSprite animObject = new MultiAnimatedSprite();
        animObject.Init(m_resourceManager
                .LoadImage(R.drawable.attack_animation, true), 10, 5, 3);

        MovingObject movingObject = new MovingObject(sourceGeoPoint, animObject);
        movingObject.SetDestinationGeoPoint(targetGeoPoint);

        // The step is integer division of the distance by 3; for example 1000 gives 333. Any
        // distance under 3 gives a step of 0.
        int distance = sourceGeoPoint.distanceTo(targetGeoPoint);
        movingObject.SetStep((distance / 3));
        return movingObject;
    }

    /**
     * Reused as the output buffer for the map center on every setPosition call, so its contents
     * are overwritten each time.
     */
    private Point m_center;

    /**
     * Moves point in place based on its distance from the map center, scaled by the average of the
     * map's X and Y diffs as a percentage. m_projection must already be set before this is called.
     */
    private void setPosition(Point point) {

        double xDiff, yDiff;
        Point centerPoint = m_center;
        m_projection.toMapPixels(m_mapView.getMapCenter(), centerPoint);
        xDiff = Math.abs(point.x - centerPoint.x);
        yDiff = Math.abs(point.y - centerPoint.y);
        // For example, a 200 px offset with an average diff of 50 becomes 100. That gives a 33 px
        // pull inward when zoomed out, and a 150 px push outward otherwise.
        double avg = (m_mapView.GetDiffX() + m_mapView.GetDiffY()) / 2F;
        xDiff *= (avg / 100);
        yDiff *= (avg / 100);

        // Below scale 1 the point is pulled toward the center and clamped so it never crosses it.
        // Otherwise it is pushed away by 1.5 times the offset, with no limit.
        if (m_multitouchScale < 1.0F) {
            xDiff /= 3;
            yDiff /= 3;
            if (point.x < centerPoint.x)
                point.x = Math.min(centerPoint.x, point.x + (int) xDiff);
            if (point.x > centerPoint.x)
                point.x = Math.max(centerPoint.x, point.x - (int) xDiff);
            if (point.y < centerPoint.y)
                point.y = Math.min(centerPoint.y, point.y + (int) yDiff);
            if (point.y > centerPoint.y)
                point.y = Math.max(centerPoint.y, point.y - (int) yDiff);
        } else {
            xDiff *= 1.5;
            yDiff *= 1.5;
            if (point.x < centerPoint.x)
                point.x -= (int) xDiff;
            if (point.x > centerPoint.x)
                point.x += (int) xDiff;
            if (point.y < centerPoint.y)
                point.y -= (int) yDiff;
            if (point.y > centerPoint.y)
                point.y += (int) yDiff;
        }

    }

    /**
     * A missing registered bounding box counts as outside, so callers treat every point as
     * unregistered until one exists.
     */
    private boolean isOutOfRegisterViewPort(GeoPoint geoPoint) {

        BoundingBoxE6 registerBoundingBox = m_tqMapListener.GetBoundingBox();
        return registerBoundingBox == null
                || !registerBoundingBox.contains(geoPoint);
    }

    private int getBoundingBoxDiagonalDistance() {

        BoundingBoxE6 boundingBox = this.m_mapView.getBoundingBox();
        return boundingBox.getDiagonalLengthInMeters();
    }

    /**
     * Returns true whenever the tutorial lets the click through, even if a check below stops the
     * request. It returns false only when the tutorial blocks the click.
     */
    private boolean sendPickItemRequest(GeoPoint geoPoint, int itemId,
                                         long worldItemId,int soundId) {

        boolean res = false;

        TutorialManager tutorialManager = TutorialManager.GetInstance();
        if (!tutorialManager.IsRunning()
                || tutorialManager.OnEvent(TutorialManager.Event.CLICK_ON_PICK_ITEM)) {
            res = true;
            // The checks run in order: user info, hp, invisibility, then range. The first failing
            // one alone shows its feedback.
            if (!m_gameFrameView.IsGotUserInfo())
                m_gameFrameView.ShowDialog(6);
            else if (m_playerGameObject.GetHp() <= 0) {
                ShowDialog(1); // not an actual out of hp (= we
                // didnt send a pick item request to the
                // server
            } else if ( Player.GetInstance().IsInvisible())
                m_gameFrameView.ShowDialog(5);
            else if (m_playerGameObject.GetGeoPoint().distanceTo (geoPoint) >=
                    m_playerGameObject.GetDigRange()) {

                m_stringBuilder.delete(0, m_stringBuilder.length());
                m_stringBuilder.append(m_resources
                        .getString(R.string.too_far_away_from_item));
                TQToast.Show(m_stringBuilder, R.raw.error);

            } else {
                PickItemRequest pickItemRequest = PickItemRequest.newBuilder()
                        .setSessionId(m_connectionManager.GetSessionId())
                        .setItemId(itemId)
                        .setItemLatitude(geoPoint.GetLatitude())
                        .setItemlongitude(geoPoint.GetLongitude())
                        .setWorldItemId(worldItemId).build();
                // A failed send shows the same dialog as missing user info. The picking animation
                // starts only after the request has gone out.
                if (m_connectionManager.Send(ProtocolMessagesIds.ProtocolMessagesIdsEnum.PICK_ITEM_REQUEST,
                        pickItemRequest)) {
                    ShowProgressAnimation(PICKING_ITEM_TEXT, soundId);
                } else {
                    m_gameFrameView
                            .ShowDialog(6);
                }
            }
        }
        return res;
    }

    private void showPickArenaFlagError() {
        Random random = new Random();
        // nextInt picks an index from 0 to length minus 1, so each error message can be chosen.
        int err = random.nextInt(m_pickArenasErrors.length);
        if (err <= m_pickArenasErrors.length) {
            TQToast.Show(m_resources.getString(m_pickArenasErrors[err]),
                    R.raw.error);
        }
    }
}
