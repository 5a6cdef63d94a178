/*
 * Shows a creature's details in a dialog: name, level with a danger skull, HP and EP bars, a
 * two-column grid of combat stats and an optional last-attack time, plus buttons to attack, locate
 * on the map, close or open help. The constructor loads the fixed bitmaps, paints and layout
 * offsets and builds the buttons. Next, one of the three Init methods fills the name, icon path
 * and HP. Showing the view then starts an asynchronous icon load that returns through SetBitmap,
 * while SetCreatureInfo fills the stats from a server response and sets m_isInit. SetBitmap and
 * SetCreatureInfo may finish in either order, so m_bitmapLock guards the shared icon and init
 * state, and hiding the view recycles every bitmap and button.
 */
package com.evdarix.tq.dialog;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.AvoidXfermode;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Paint.Style;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.TextUtils.TruncateAt;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.evdarix.tq.BitmapContainer;
import com.evdarix.tq.ButtonView;
import com.evdarix.tq.ConnectionManager;
import com.evdarix.tq.GameActivity;
import com.evdarix.tq.GameFrameView;
import com.evdarix.tq.LastAttackers.Attacker;
import com.evdarix.tq.Player;
import com.evdarix.tq.R;
import com.evdarix.tq.ResourceManager;
import com.evdarix.tq.WorldCreatureObject;
import com.evdarix.tq.consts.Consts;
import com.evdarix.tq.consts.Fonts;
import com.evdarix.tq.consts.StringTable;
import com.evdarix.tq.protocol.Creature;
import com.evdarix.tq.protocol.GetWorldCreatureInfoResponse;
import com.evdarix.tq.tutorial.TutorialManager;
import com.evdarix.tq.utils.FlurryUtil;
import com.evdarix.tq.utils.Formatter;
import com.evdarix.tq.utils.Recycler;

import java.util.Map;

import org.osmdroid.util.GeoPoint;

/**
 * Implements BitmapContainer so that ResourceManager can hand the asynchronously loaded creature
 * icon back through SetBitmap.
 */
public class CreatureInfoDialogView extends RelativeLayout implements BitmapContainer
{
    /**
     * Fallback size in unscaled units, used by onMeasure only when no background bitmap could be
     * loaded; it is multiplied by the density scale factor.
     */
    private static final double BACKGROUND_WIDTH = 430.0;
    private static final double BACKGROUND_HEIGHT = 550.0;
    
    private RectF m_dstRect;
    private Rect m_srcRect;
    private ButtonView m_closeButton;
    private ButtonView m_attackButton;
    private ButtonView m_locateButton;
    private ButtonView m_helpButton;
    /**
     * Id of the creature this dialog was last initialised for, taken from the world object, the
     * last-kill record or the attacker record, depending on which Init method ran.
     */
    private long m_worldCreatureId;
    private StringBuilder m_stringBuilder;
    private int m_maxHp;
    private int m_hp;
    private int m_maxEp;
    private int m_ep;
    private String m_level;
    private String m_speed;
    private String m_attack;
    private String m_minDamage;
    private String m_maxDamage;
    private String m_aggression;
    private String m_xp;
    private String m_sense;
    private String m_distance;
    private String m_name;
    private String m_creatureIconResourceStr;
    /**
     * Becomes true only in SetCreatureInfo; until then onDraw skips the icon and both bars, and
     * SetBitmap neither hides the progress bar nor draws the dead overlay.
     */
    private boolean m_isInit;
    /**
     * When true, UpdateDistance shows the out-of-sight text instead of computing a distance, and
     * the attack button refuses to open the attack panel.
     */
    private boolean m_isOutOfSight;
    /**
     * Set when the dialog is hidden before the icon arrived, so a late SetBitmap call recycles the
     * delivered bitmap instead of storing it.
     */
    private boolean m_bitmapLoadCanceled;
    /**
     * A value of -1 means no tint; SetBitmap runs CreateModifiedBitmap only when this or
     * m_hslModifier is above -1.
     */
    private long m_colorOverlay;
    private int m_hslModifier;
    /**
     * Guards m_isInit, m_creatureIconBitmap and m_bitmapLoadCanceled between the icon load
     * callback and the methods that read or recycle the icon.
     */
    private Object m_bitmapLock;
    private ResourceManager m_resourceManager;
    /**
     * Selects the onMeasure branch: the background drawable's intrinsic size when true, the scaled
     * fallback constants when false.
     */
    private boolean m_isBackgroundBitmap;
    private Bitmap m_hpBarBitmap;
    private Bitmap m_epBarBitmap;
    private Bitmap m_skullIcon;
    private int m_skullIconTop;
    private String m_lastAttackTime;
    private int m_nameTop;
    private String m_xpTitle;
    private String m_distanceTitle;
    private int m_textLeft;
    private int m_textRight;
    private int m_titlesTop;
    private int m_valuesTop;
    private int m_rowOffset;
    private Resources m_resources;
    private int m_skullIconLeft;
    private int m_levelTop;
    private Paint m_titlesPaint;
    private Paint m_valuesPaint;
    private Paint m_progressPaint;
    private float m_levelTextSize;
    private float m_valuesTextSize;
    private String m_lastAttackTimeTitle;
    private int m_lastAttackTimeLeft;
    private GameFrameView m_gameFrameView;
    private WorldCreatureObject m_worldCreatureObject;
    private Bitmap m_creatureIconBitmap;
    private int m_creatureIconLeft;
    private int m_creatureIconTop;
    private String m_levelTitle;
    private String m_minDamageTitle;
    private String m_maxDamageTitle;
    private String m_aggressionTitle;
    private String m_senseTitle;
    private String m_attackTitle;
    private String m_speedTitle;
    private int m_nameColor;
    private int m_levelTitleColor;
    private int m_epProgressBarLeft;
    private int m_epProgressBarTop;
    private int m_hpProgressBarLeft;
    private int m_hpProgressBarTop;
    private int m_hpProgressTextLeft;
    private int m_epProgressTextLeft;
    private int m_epProgressTextTop;
    private int m_hpProgressTextTop;
    private TextPaint m_textPaint;
    private float m_titleMaxSize;
    private float m_levelTitleSize;
    private int m_levelLeft;
    /**
     * Server response kept so the attack button can pass it straight to the attack panel instead
     * of sending a new request.
     */
    private GetWorldCreatureInfoResponse m_worldCreatureInfo;
    /**
     * Position from the last server response; the locate button prefers it over the world object's
     * position.
     */
    private GeoPoint m_creatureGeoPoint;
    /**
     * Ratio of the framed icon size to the raw icon size, set in SetBitmap and used to shrink the
     * dead skull by the same factor as the icon.
     */
    private double m_iconScaleWidth;
    private double m_iconScaleHeight;

    public CreatureInfoDialogView(Context context, GameFrameView gameFrameView, boolean showAttackButton)
    {
        super(context);
        
        m_resources = context.getResources();
        m_gameFrameView = gameFrameView;
        m_stringBuilder = new StringBuilder();
        m_dstRect = new RectF();
        m_srcRect = new Rect();
        m_isInit = false;
        m_bitmapLoadCanceled = false;
        m_bitmapLock = new Object();
        m_resourceManager = ResourceManager.GetInstance();
        
        // Without the background bitmap the view falls back to a plain colour, and onMeasure then
        // uses the fixed size constants.
        Bitmap backgroundBitmap = ResourceManager.GetInstance().LoadImage(R.drawable.creature_info_dialog_background, false);
        if(backgroundBitmap == null)
        {
            this.setBackgroundColor(GameActivity.DEFAULT_BACKGROUND_COLOR);
            m_isBackgroundBitmap = false;
        }
        else
        {
            BitmapDrawable backgroundDrawable = new BitmapDrawable(backgroundBitmap);
            // Scales the drawable for the screen density, which also sets the intrinsic size that
            // onMeasure adopts.
            backgroundDrawable.setTargetDensity(this.getResources().getDisplayMetrics());
            this.setBackgroundDrawable(backgroundDrawable);
            m_isBackgroundBitmap = true;
        }
        
        m_hpBarBitmap = m_resourceManager.LoadImage(R.drawable.hp_progress_bar);
        m_epBarBitmap = m_resourceManager.LoadImage(R.drawable.ep_progress_bar_large);
        m_nameTop = m_resources.getDimensionPixelOffset(R.dimen.info_dialog_title_top_margin);
        m_textLeft = m_resources.getDimensionPixelOffset(R.dimen.creature_info_dialog_left_column);
        m_textRight = m_resources.getDimensionPixelOffset(R.dimen.creature_info_dialog_right_column);
        m_titlesTop = m_resources.getDimensionPixelOffset(R.dimen.creature_info_dialog_titles_top);
        m_valuesTop = m_resources.getDimensionPixelOffset(R.dimen.creature_info_dialog_values_top);
        m_rowOffset = m_resources.getDimensionPixelOffset(R.dimen.info_dialog_row_offset);
        m_skullIconLeft = m_resources.getDimensionPixelOffset(R.dimen.info_dialog_skull_icon_left);
        m_levelTop = m_resources.getDimensionPixelOffset(R.dimen.info_dialog_level_top);
        m_levelTextSize = m_resources.getDimension(R.dimen.info_dialog_level_text_size);
        m_valuesTextSize = m_resources.getDimension(R.dimen.info_dialog_values_text_size);
        m_titlesPaint = new Paint();
        m_titlesPaint.setAntiAlias(true);
        m_titlesPaint.setTypeface(Fonts.BOLD_CONDENSED);
        m_titlesPaint.setTextSize(m_resources.getDimension(R.dimen.info_dialog_titles_text_size));
        m_titlesPaint.setColor(Color.parseColor("#f5e0aa"));
        m_valuesPaint = new Paint();
        m_valuesPaint.setAntiAlias(true);
        m_valuesPaint.setTypeface(Fonts.BOLD_CONDENSED);
        m_valuesPaint.setTextSize(m_valuesTextSize);
        m_valuesPaint.setColor(Color.parseColor("#fd9928"));
        m_progressPaint = new Paint();
        m_progressPaint.setStrokeWidth(2);
        m_progressPaint.setAntiAlias(true);
        m_progressPaint.setTypeface(Fonts.BOLD_CONDENSED);
        m_progressPaint.setColor(Color.WHITE);
        m_progressPaint.setTextAlign(Align.CENTER);
        m_progressPaint.setTextSize(m_resources.getDimension(R.dimen.attack_dialog_progress_text_size));
        m_textPaint = new TextPaint();
        m_textPaint.setAntiAlias(true);
        m_textPaint.setTypeface(Fonts.BOLD_CONDENSED);
        m_textPaint.setTextSize(m_levelTextSize);
        m_creatureIconLeft = m_resources.getDimensionPixelOffset(R.dimen.info_dialog_icon_left);
        m_creatureIconTop = m_resources.getDimensionPixelOffset(R.dimen.info_dialog_icon_top);
        m_nameColor = Color.parseColor("#f9eac1");
        m_levelTitleColor = Color.parseColor("#f5e0aa");
        m_epProgressBarLeft = m_resources.getDimensionPixelOffset(R.dimen.info_dialog_ep_progress_bar_left);
        m_epProgressBarTop = m_resources.getDimensionPixelOffset(R.dimen.info_dialog_ep_progress_bar_top);
        m_hpProgressBarLeft = m_resources.getDimensionPixelOffset(R.dimen.info_dialog_hp_progress_bar_left);
        m_hpProgressBarTop = m_resources.getDimensionPixelOffset(R.dimen.info_dialog_hp_progress_bar_top);
        // The progress paint is centre-aligned, so the HP text x is the bar's midpoint; with a bar
        // left of 20 and a width of 200 the text is centred at 120.
        m_hpProgressTextLeft = m_hpProgressBarLeft + m_hpBarBitmap.getWidth() / 2;
        m_epProgressTextLeft = m_epProgressBarLeft + m_epBarBitmap.getWidth() / 2;
        m_epProgressTextTop = m_resources.getDimensionPixelOffset(R.dimen.info_dialog_ep_progress_text_top);
        m_hpProgressTextTop = m_resources.getDimensionPixelOffset(R.dimen.info_dialog_hp_progress_text_top);
        m_lastAttackTimeLeft = m_resources.getDimensionPixelOffset(R.dimen.info_dialog_last_attack_time_left);
        m_titleMaxSize = m_resources.getDimension(R.dimen.info_dialog_title_max_size);
        m_levelTitle = m_resources.getString(R.string.user_info_level);
        // The title width is measured at the level text size and later serves as the x offset of
        // the level number after the title.
        m_textPaint.setTextSize(m_levelTextSize);
        m_levelTitleSize = m_textPaint.measureText(m_levelTitle);
        m_xpTitle = m_resources.getString(R.string.experience);
        m_distanceTitle = m_resources.getString(R.string.distance);
        m_minDamageTitle = m_resources.getString(R.string.min_damage);
        m_maxDamageTitle = m_resources.getString(R.string.max_damage);
        m_aggressionTitle = m_resources.getString(R.string.aggression);
        m_senseTitle = m_resources.getString(R.string.sense);
        m_attackTitle = m_resources.getString(R.string.attack_range);
        m_speedTitle = m_resources.getString(R.string.speed);
        m_lastAttackTimeTitle = m_resources.getString(R.string.last_attack_time);
        // Places the level block so that the title plus a three-digit value plus a gap end at the
        // skull icon's left edge; with the skull at 300, a title of 60, "100" at 30 and an offset
        // of 10, the level starts at 200.
        m_levelLeft = (int)(m_skullIconLeft - (m_levelTitleSize + m_valuesPaint.measureText("100") + m_resources.getDimension(R.dimen.creature_info_dialog_skull_icon_offset)));
        
        
        m_closeButton = new ButtonView(context, R.drawable.dialog_close_btn);
        m_closeButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                TutorialManager tm = TutorialManager.GetInstance();
                // While a tutorial runs, a click only counts if the tutorial accepts this event;
                // otherwise the button is ignored.
                if(!tm.IsRunning() || tm.OnEvent(TutorialManager.Event.CLICK_ON_CLOSE))
                {
                    m_gameFrameView.CloseCurrentPanel();
                }
            }
        });
        
        if(showAttackButton)
        {
            m_attackButton = new ButtonView(context, R.drawable.dialog_attack_btn);
            m_attackButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    TutorialManager tm = TutorialManager.GetInstance();
                    if(!tm.IsRunning() || tm.OnEvent(TutorialManager.Event.OPEN_ATTACK_DIALOG))
                    {
                        // Attacking needs a creature that is in sight and still has a world
                        // object; the checks below are tried in order and the first failing one
                        // stops the attack.
                        if(!m_isOutOfSight && m_worldCreatureObject != null)
                        {
                            if(!m_gameFrameView.IsGotUserInfo())
                            {
                                m_gameFrameView.ShowDialog(6);
                            }
                            else if(m_hp <= 0)
                            {
                                TQToast.Show(m_resources.getString(R.string.can_not_attack_the_dead), R.raw.error);
                            }
                            else if(Player.GetInstance().GetHp() <= 0)
                            {
                                TQToast.Show(m_resources.getString(R.string.can_not_attack_you_are_dead), R.raw.error);
                            }
                            else if(Player.GetInstance().IsInvisible())
                            {
                                m_gameFrameView.ShowDialog(5);
                            }
                            else
                            {
                                // A cached response is fed to the newly opened attack panel
                                // directly; otherwise a request is sent, and the panel opens only
                                // if sending succeeded.
                                if(m_worldCreatureInfo != null)
                                { 
                                    // The current panel is closed before the attack panel opens,
                                    // in both branches.
                                    m_gameFrameView.CloseCurrentPanel();
                                    m_gameFrameView.OpenAttackPanel(m_worldCreatureObject, "Creature info dialog");
                                    m_gameFrameView.OnGetWorldCreatureInfo(m_worldCreatureInfo);
                                }
                                else if(ConnectionManager.GetInstance().SendGetWorldCreatureInfoRequest(m_worldCreatureObject.GetId()))
                                {
                                    m_gameFrameView.CloseCurrentPanel();
                                    m_gameFrameView.OpenAttackPanel(m_worldCreatureObject, "Creature info dialog");
                                }
                                else
                                {
                                    m_gameFrameView.ShowDialog(6);
                                }
                            }
                        }
                        else
                        {
                            TQToast.Show(m_resources.getString(R.string.creature_out_of_sight), R.raw.error);
                        }
                    }
                }
            });
        }
        
        m_locateButton = new ButtonView(context, R.drawable.dialog_locate_btn);
        m_locateButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                TutorialManager tm = TutorialManager.GetInstance();
                if(!tm.IsRunning() || tm.OnEvent(TutorialManager.Event.CLICK_ON_LOCATE))
                {
                    // The response position is preferred; the world object's position is used only
                    // when no response has set one, and nothing happens if neither exists.
                    GeoPoint creatureGeoPoint = m_creatureGeoPoint;
                    if(creatureGeoPoint == null)
                    {
                        if(m_worldCreatureObject != null)
                        {
                            creatureGeoPoint = m_worldCreatureObject.GetGeoPoint();
                        }
                    }
                    
                    if(creatureGeoPoint != null)
                    {
                        // When an attack dialog is open, every panel is closed before locating;
                        // otherwise only this dialog is closed.
                        if(m_gameFrameView.IsAttackDialogOpened())
                        {
                            m_gameFrameView.CloseAllPanels();
                        }
                        else
                        {
                            m_gameFrameView.CloseCurrentPanel();
                        }
                        m_gameFrameView.LocateOnMap(creatureGeoPoint, m_gameFrameView.IsAllPanelsClosed());
                        
                        // Analytics events are logged only outside the tutorial.
                        if(!TutorialManager.GetInstance().IsRunning())
                        {    
                            Map<String, String> logMap = FlurryUtil.GetClearedMap();
                            logMap.put("Target", "Creature");
                            logMap.put("Action performed from", "Creature info dialog");
                            FlurryUtil.LogEvent("Locate elf/creature.", logMap);
                        }
                    }
                }
            }
        });
        
        m_helpButton = new ButtonView(context, R.drawable.left_question_btn);        
        m_helpButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                HelpDialog.ShowHelpDialog(10);
            }
        });
        
        int buttonsLeftMargin = m_resources.getDimensionPixelOffset(R.dimen.info_dialog_buttons_left_margin);
        int buttonsTopMargin = m_resources.getDimensionPixelOffset(R.dimen.info_dialog_buttons_top_margin);
        
        LinearLayout.LayoutParams buttonParams;        
        LinearLayout buttonsLayout = new LinearLayout(context);
        buttonsLayout.setGravity(Gravity.CENTER_HORIZONTAL);
        
        // With an attack button, attack and locate share a top row and close sits below it;
        // without one, close and locate sit side by side in a single row.
        if(showAttackButton)
        {
            buttonsLayout.setOrientation(LinearLayout.VERTICAL);
            
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            LinearLayout topButtonsLayout = new LinearLayout(context);
            topButtonsLayout.setOrientation(LinearLayout.HORIZONTAL);
            topButtonsLayout.setGravity(Gravity.CENTER_HORIZONTAL);
            buttonParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            topButtonsLayout.addView(m_attackButton, buttonParams);
            buttonParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            buttonParams.leftMargin = buttonsLeftMargin;
            topButtonsLayout.addView(m_locateButton, buttonParams);
            buttonsLayout.addView(topButtonsLayout, layoutParams);
            
            layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            layoutParams.topMargin = buttonsTopMargin;
            buttonsLayout.addView(m_closeButton, layoutParams);
        }
        else
        {
            buttonsLayout.setOrientation(LinearLayout.HORIZONTAL);
            buttonParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            buttonsLayout.addView(m_closeButton, buttonParams);
            buttonParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            buttonParams.leftMargin = buttonsLeftMargin;
            buttonsLayout.addView(m_locateButton, buttonParams);
        }
        
        // The button block is centred horizontally at a fixed top margin, and the help button is
        // pinned top-right at the same top margin as the HP text.
        LayoutParams layoutParams = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.addRule(CENTER_HORIZONTAL);
        layoutParams.topMargin = m_resources.getDimensionPixelOffset(R.dimen.creature_info_dialog_buttons_layout_top_margin);
        this.addView(buttonsLayout, layoutParams);
        layoutParams = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.addRule(ALIGN_PARENT_TOP);
        layoutParams.addRule(ALIGN_PARENT_RIGHT);
        layoutParams.topMargin = m_hpProgressTextTop;
        this.addView(m_helpButton, layoutParams);
    }
    
    public ButtonView GetCloseButton()
    {
        return m_closeButton;
    }
    
    /**
     * Call before showing the dialog: it sets the icon path that setVisibility(VISIBLE) loads and
     * clears the stats, so onDraw shows blanks until SetCreatureInfo arrives.
     */
    public void Init(WorldCreatureObject worldCreatureObject)
    {
        m_isInit = false;
        m_worldCreatureObject = worldCreatureObject;
        m_worldCreatureId = worldCreatureObject.GetId();
        // Empty strings rather than null, because onDraw passes each of these straight to
        // drawText.
        m_speed = m_attack = m_minDamage = m_maxDamage = m_distance = m_aggression = m_level = m_xp = m_sense = "";
        m_ep = m_maxEp = 0;
        m_lastAttackTime = null;
        m_skullIcon = null;
        m_creatureIconResourceStr = "images/icons/creatures/" + m_worldCreatureObject.GetImageId();
        m_hp = worldCreatureObject.GetHp();
        m_maxHp = worldCreatureObject.GetMaxHp();
        
        m_name = StringTable.GetInstance().GetString(worldCreatureObject.GetName());
        // The name is ellipsized at the level text size, the size onDraw uses to draw it, so a cut
        // name fits the title width.
        m_textPaint.setTextSize(m_levelTextSize);
        m_name = TextUtils.ellipsize(m_name, m_textPaint, m_titleMaxSize, TruncateAt.END).toString();
        m_colorOverlay = worldCreatureObject.GetColorOverlay();
        m_hslModifier = worldCreatureObject.GetHslmodifier();
        m_isOutOfSight = false;
        
        if(m_attackButton != null)
        {
            // A dead creature (HP 0 or less) leaves the attack button disabled from the start.
            m_attackButton.setEnabled(m_hp > 0);
        }
    }
    
    /**
     * Sets up the dialog for a creature from a last-kill record: HP starts at 0 and is only taken
     * from the world object when the creature is still on the map.
     */
    public void InitCreatureLastKill(long creatureId, String creatureName, int imageId, WorldCreatureObject worldCreatureObject)
    {
        m_worldCreatureId = creatureId;
        m_creatureIconResourceStr = "images/icons/creatures/" + imageId;
        m_hp = 0;
        m_maxHp = 0;
        
        m_name = StringTable.GetInstance().GetString(creatureName);
        m_textPaint.setTextSize(m_levelTextSize);
        m_name = TextUtils.ellipsize(m_name, m_textPaint, m_titleMaxSize, TruncateAt.END).toString();
        m_ep = 0;
        m_maxEp = 0;
        m_level = "";
        m_speed = "";
        m_attack = "";
        m_minDamage = "";
        m_maxDamage = "";
        m_aggression = "";
        m_xp = "";
        m_sense = "";
        m_distance = "";
        
        // Without a live world object the creature counts as out of sight, its stored position is
        // cleared, and no tint is applied to the icon.
        if(worldCreatureObject != null)
        {
            m_worldCreatureObject = worldCreatureObject;
            m_isOutOfSight = false;
            m_colorOverlay = worldCreatureObject.GetColorOverlay();
            m_hslModifier = worldCreatureObject.GetHslmodifier();
            m_hp = worldCreatureObject.GetHp();
            m_maxHp = worldCreatureObject.GetMaxHp();
        }
        else
        {
            m_creatureGeoPoint = null;
            m_isOutOfSight = true;
            m_colorOverlay = -1;
            m_hslModifier = -1;
        }
    }
    
    /**
     * Sets up the dialog for a creature that attacked the player, with the attack time shown as an
     * elapsed-time string followed by the localized "ago" text.
     */
    public void InitCreatureLastAttacker(long attackTimeMillis, Attacker attacker, WorldCreatureObject worldCreatureObject)
    {
        // A non-null value here makes onDraw add a fifth row for the last attack time.
        m_lastAttackTime = Formatter.ConvertElapsedTimeWithDaysToString(attackTimeMillis) + m_resources.getString(R.string.ago);
        m_worldCreatureId = attacker.GetId();
        m_creatureIconResourceStr = attacker.GetIconString();
        m_hp = 0;
        m_maxHp = 0;
        
        m_name = StringTable.GetInstance().GetString(attacker.GetName());
        m_textPaint.setTextSize(m_levelTextSize);
        m_name = TextUtils.ellipsize(m_name, m_textPaint, m_titleMaxSize, TruncateAt.END).toString();
        // The tint comes from the attacker record rather than from the world object, so it applies
        // even when the creature is out of sight.
        m_colorOverlay = attacker.GetColorOverlay();
        m_hslModifier = attacker.GetHslModifier();
        m_ep = 0;
        m_maxEp = 0;
        m_level = "";
        m_speed = "";
        m_attack = "";
        m_minDamage = "";
        m_maxDamage = "";
        m_aggression = "";
        m_xp = "";
        m_sense = "";
        m_distance = "";
        
        // Only a present world object marks the creature as visible; otherwise the stored position
        // is cleared and locate falls back to nothing.
        if(worldCreatureObject != null)
        {
            m_worldCreatureObject = worldCreatureObject;
            m_isOutOfSight = false;
        }
        else
        {
            m_creatureGeoPoint = null;
            m_isOutOfSight = true;
        }
    }
    
    /**
     * Fills every stat from the server response and marks the dialog as initialised; it may run
     * before or after the icon arrives in SetBitmap.
     */
    public void SetCreatureInfo(GetWorldCreatureInfoResponse worldCreatureInfo)
    {
        m_worldCreatureInfo = worldCreatureInfo;
        m_hp = worldCreatureInfo.getHp();
        m_maxHp = worldCreatureInfo.getCreature().getMaxHp();

        Creature creature = worldCreatureInfo.getCreature();
        m_ep = creature.getEp();
        // The maximum EP is taken from the creature's current EP, so a living creature shows a
        // full EP bar; a dead one shows an empty bar, for example "0/50" when the creature has 50
        // EP.
        m_maxEp = m_ep;
        if(m_hp <= 0)
        {
            m_ep = 0;
        }
        
        m_attack = Formatter.ConvertDistanceToString(creature.getAttackRange());
        
        int level = creature.getLevel();
        m_level = String.valueOf(level);
        m_speed = creature.getSpeed() + " M" + Consts.PER_SECOND;
        m_minDamage = String.valueOf(creature.getMinDamage());
        m_maxDamage = String.valueOf(creature.getMaxDamage());
        m_aggression = String.valueOf(creature.getAggression());
        m_xp = String.valueOf(creature.getXp());
        m_sense = Formatter.ConvertDistanceToString(creature.getSenseRange());

        m_creatureGeoPoint = new GeoPoint(worldCreatureInfo.getLatitude(), worldCreatureInfo.getLongitude());
                
        // The skull depends on the player's level, and UpdateDistance needs m_worldCreatureObject
        // unless the creature is marked out of sight.
        setSkullIcon(level);
        UpdateDistance();
        if(m_attackButton != null)
        {
            m_attackButton.setEnabled(m_hp > 0);
        }
        if(m_locateButton != null)
        {
            m_locateButton.setEnabled(true);
        }
        // If the icon arrived first, this call hides the progress bar and darkens the icon of a
        // dead creature; otherwise SetBitmap does both later.
        synchronized(m_bitmapLock)
        {
            m_isInit = true;
            
            if(m_creatureIconBitmap != null)
            {
                m_gameFrameView.SetProgressBarVisibility(View.GONE);
                
                if(m_hp <= 0)
                {
                    drawDeadSkullIcon(null, null);
                }
            }
        }
    }
    
    public long GetWorldCreatureId()
    {
        return m_worldCreatureId;
    }
    
    /**
     * Marks the creature as out of sight and replaces the shown distance immediately.
     */
    public void SetIsOutOfSight()
    {
        m_isOutOfSight = true;
        m_distance = m_resources.getString(R.string.out_of_sight);
    }
    
    /**
     * Refreshes HP and distance from a newer world object and counts the creature as in sight
     * again.
     */
    public void UpdateWorldCreatureObject(WorldCreatureObject worldCreatureObject)
    {
        m_worldCreatureObject = worldCreatureObject;
        int previousHp = m_hp;
        m_hp = worldCreatureObject.GetHp();
        if(m_hp <= 0)
        {
            synchronized(m_bitmapLock)
            {
                // The darkening is drawn into the icon bitmap itself and would stack, so it is
                // applied only when an already initialised creature goes from alive to dead.
                if(m_isInit && previousHp > 0)
                {
                    drawDeadSkullIcon(null, null);
                }
            }
            if(m_attackButton != null)
            {
                m_attackButton.setEnabled(false);
            }
            m_ep = 0;
        }
        m_isOutOfSight = false;
        
        UpdateDistance();
    }
    
    /**
     * Computes the distance from the player's position to the world object's position, so it must
     * not be called while in sight with a null world object.
     */
    public void UpdateDistance()
    {
        if(!m_isOutOfSight)
        {
            int distance = Player.GetInstance().GetGeoPoint().distanceTo(m_worldCreatureObject.GetGeoPoint());
            m_distance = Formatter.ConvertDistanceToString(distance);
        }
        else
        {
            m_distance = m_resources.getString(R.string.out_of_sight);
        }
    }
    
    /**
     * Returns screen coordinates of the attack range value, the fourth grid row in the left
     * column, with y at the middle of the text; a view top of 100, values top of 50, row offset of
     * 40 and text size of 20 give y = 100 + 50 + 120 - 10 = 260.
     */
    public int[] GetAttackRangeStringLocation()
    {
        Rect viewRect = new Rect();
        this.getGlobalVisibleRect(viewRect);
        
        int[] location = 
        {
            viewRect.left + m_textLeft, viewRect.top + m_valuesTop + m_rowOffset * 3 - (int)(m_valuesPaint.getTextSize() / 2)
        };
        
        return location;
    }
    
    /**
     * Same row as the attack range but in the right column, with x at the end of the sense text
     * rather than its start.
     */
    public int[] GetSenseRangeStringLocation()
    {
        Rect viewRect = new Rect();
        this.getGlobalVisibleRect(viewRect);
        
        int[] location = 
        {
            viewRect.left + m_textRight + (int)m_valuesPaint.measureText(m_sense), viewRect.top + m_valuesTop + m_rowOffset * 3 - (int)(m_valuesPaint.getTextSize() / 2)
        };
        
        return location;
    }
    
    /**
     * Keeps the measure modes the parent passes in but replaces the sizes with the background's
     * size, so the dialog always matches its artwork.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        Drawable backgroundDrawable = this.getBackground();
        if(m_isBackgroundBitmap && backgroundDrawable != null)
        {
            super.onMeasure(MeasureSpec.makeMeasureSpec(
                    backgroundDrawable.getIntrinsicWidth(), MeasureSpec.getMode(widthMeasureSpec)),
                    MeasureSpec.makeMeasureSpec(backgroundDrawable.getIntrinsicHeight(),
                    MeasureSpec.getMode(heightMeasureSpec)));
        }
        else
        {
            // Fallback size: with a density factor of 1.5 the dialog measures 645 by 825 pixels.
            super.onMeasure(MeasureSpec.makeMeasureSpec(
                    (int)(BACKGROUND_WIDTH * m_resourceManager.GetDensityScaleFactor()), MeasureSpec.getMode(widthMeasureSpec)),
                    MeasureSpec.makeMeasureSpec((int)(BACKGROUND_HEIGHT * m_resourceManager.GetDensityScaleFactor()),
                    MeasureSpec.getMode(heightMeasureSpec)));
        }
    }  

    @Override
    protected void onDraw(Canvas canvas)
    {
        int progressLevel;
        
        // The name is drawn centred at the level text size, then the same paint switches to left
        // alignment for the level title.
        m_textPaint.setTextSize(m_levelTextSize);
        m_textPaint.setColor(m_levelTitleColor);
        m_textPaint.setTextAlign(Align.CENTER);
        canvas.drawText(m_name, this.getWidth() / 2, m_nameTop, m_textPaint);
        m_textPaint.setTextSize(m_valuesTextSize);
        m_textPaint.setTextAlign(Align.LEFT);
        canvas.drawText(m_levelTitle, m_levelLeft, m_levelTop, m_textPaint);
        // The values paint is enlarged just for the level number and restored to the value size
        // before the grid is drawn.
        m_valuesPaint.setTextSize(m_levelTextSize);
        canvas.drawText(m_level, m_levelLeft + m_levelTitleSize, m_levelTop, m_valuesPaint);
        
        // The skull is absent when the creature is not above the player's level.
        if(m_skullIcon != null)
        {
            canvas.drawBitmap(m_skullIcon, m_skullIconLeft, m_skullIconTop, null);
        }
       
        m_textPaint.setColor(m_nameColor);
        m_valuesPaint.setTextSize(m_valuesTextSize);
        
        // The grid has four rows of two columns, and each row moves the title and value baselines
        // down by m_rowOffset.
        float yTitle = m_titlesTop;
        float yValue = m_valuesTop;
        canvas.drawText(m_xpTitle, m_textLeft, yTitle, m_titlesPaint);
        canvas.drawText(m_xp, m_textLeft, yValue, m_valuesPaint);
        canvas.drawText(m_distanceTitle, m_textRight, yTitle, m_titlesPaint);
        canvas.drawText(m_distance, m_textRight, yValue, m_valuesPaint);

        yTitle += m_rowOffset;
        yValue += m_rowOffset;
        canvas.drawText(m_minDamageTitle, m_textLeft, yTitle, m_titlesPaint);
        canvas.drawText(m_minDamage, m_textLeft, yValue, m_valuesPaint);
        canvas.drawText(m_speedTitle, m_textRight, yTitle, m_titlesPaint);
        canvas.drawText(m_speed, m_textRight, yValue, m_valuesPaint);

        yTitle += m_rowOffset;
        yValue += m_rowOffset;
        canvas.drawText(m_maxDamageTitle, m_textLeft, yTitle, m_titlesPaint);
        canvas.drawText(m_maxDamage, m_textLeft, yValue, m_valuesPaint);
        canvas.drawText(m_aggressionTitle, m_textRight, yTitle, m_titlesPaint);
        canvas.drawText(m_aggression, m_textRight, yValue, m_valuesPaint);

        yTitle += m_rowOffset;
        yValue += m_rowOffset;
        canvas.drawText(m_attackTitle, m_textLeft, yTitle, m_titlesPaint);
        canvas.drawText(m_attack, m_textLeft, yValue, m_valuesPaint);
        canvas.drawText(m_senseTitle, m_textRight, yTitle, m_titlesPaint);
        canvas.drawText(m_sense, m_textRight, yValue, m_valuesPaint);

        // The extra row appears only after InitCreatureLastAttacker has set an attack time.
        if(m_lastAttackTime != null)
        {
            yTitle += m_rowOffset;
            yValue += m_rowOffset;
            canvas.drawText(m_lastAttackTimeTitle, m_lastAttackTimeLeft, yTitle, m_titlesPaint);
            canvas.drawText(m_lastAttackTime, m_lastAttackTimeLeft, yValue, m_valuesPaint);           
        }
        
        // The icon and both bars wait for SetCreatureInfo, so no half-filled bars show while the
        // request is pending.
        if(m_isInit) 
        {
            if(m_creatureIconBitmap != null)
            {
                canvas.drawBitmap(m_creatureIconBitmap, m_creatureIconLeft, m_creatureIconTop, null);
            }
            
            // The HP is multiplied before dividing to keep integer precision: HP 30 of 120 on a
            // 200-pixel bar gives 50 pixels, and a zero maximum gives an empty bar instead of a
            // division by zero.
            if(m_maxHp != 0)
            {
                progressLevel = (m_hp * m_hpBarBitmap.getWidth()) / m_maxHp;
            }
            else
            {
                progressLevel = 0;
            }
            
            m_dstRect.left = m_hpProgressBarLeft;
            m_dstRect.top = m_hpProgressBarTop;
            m_dstRect.right = m_dstRect.left + progressLevel;
            m_dstRect.bottom = m_dstRect.top + m_hpBarBitmap.getHeight();
            // The source rectangle crops the bar bitmap from the left instead of scaling it, so a
            // partial bar keeps its artwork unstretched.
            m_srcRect.set(0, 0, progressLevel, m_hpBarBitmap.getHeight());
            canvas.drawBitmap(m_hpBarBitmap, m_srcRect, m_dstRect, null);

            if(m_maxEp != 0)
            {
                progressLevel = (m_ep * m_epBarBitmap.getWidth()) / m_maxEp;
            }
            else
            {
                progressLevel = 0;
            }
            
            m_dstRect.left = m_epProgressBarLeft;
            m_dstRect.top = m_epProgressBarTop;
            m_dstRect.right = m_dstRect.left + progressLevel;
            m_dstRect.bottom = m_dstRect.top + m_epBarBitmap.getHeight();
            m_srcRect.set(0, 0, progressLevel, m_epBarBitmap.getHeight());
            canvas.drawBitmap(m_epBarBitmap, m_srcRect, m_dstRect, null);
            
            // One StringBuilder is reused for both labels, so drawing creates no new builder on
            // each frame.
            m_stringBuilder.delete(0, m_stringBuilder.length());
            m_stringBuilder.append(m_hp).append("/").append(m_maxHp);
            String hpText = m_stringBuilder.toString();
            m_stringBuilder.delete(0, m_stringBuilder.length());
            m_stringBuilder.append(m_ep).append("/").append(m_maxEp);
            String epText = m_stringBuilder.toString();
            // Outline pass first, then the white fill on top
            m_progressPaint.setStyle(Style.FILL_AND_STROKE);
            m_progressPaint.setColor(Consts.STROKE_COLOR);
            canvas.drawText(hpText, m_hpProgressTextLeft, m_hpProgressTextTop, m_progressPaint);
            canvas.drawText(epText, m_epProgressTextLeft, m_epProgressTextTop, m_progressPaint);
            m_progressPaint.setStyle(Style.FILL);
            m_progressPaint.setColor(Color.WHITE);
            canvas.drawText(hpText, m_hpProgressTextLeft, m_hpProgressTextTop, m_progressPaint);
            canvas.drawText(epText, m_epProgressTextLeft, m_epProgressTextTop, m_progressPaint);
        }
    }
    
    /**
     * Hiding with GONE releases every bitmap and button, and VISIBLE starts the icon load, so Init
     * must have run before the dialog is shown.
     */
    @Override
    public void setVisibility(int visibility)
    {
        super.setVisibility(visibility);
        if(visibility == View.GONE)
        {
            // This ends the timed analytics event only outside the tutorial.
            if(!TutorialManager.GetInstance().IsRunning())
            {
                FlurryUtil.EndTimedEvent("Open creature info dialog.");
            }
            
            m_isInit = false;
            Recycler.RecycleViewBackground(this);
            this.setBackgroundDrawable(null);
            m_helpButton.Recycle();
            m_helpButton = null;
            m_closeButton.Recycle();
            m_closeButton = null;
            if(m_attackButton != null)
            {
                m_attackButton.Recycle();
                m_attackButton = null;
            }
            m_locateButton.Recycle();
            m_locateButton = null;
            if(m_hpBarBitmap != null)
            {
                m_hpBarBitmap.recycle();
                m_hpBarBitmap = null;
            }
            if(m_epBarBitmap != null)
            {
                m_epBarBitmap.recycle();
                m_epBarBitmap = null;
            }
            if(m_skullIcon != null)
            {
                m_skullIcon.recycle();
                m_skullIcon = null;
            }
            // If the icon is still loading, the load is marked as canceled and the request is
            // dropped, so a late callback recycles its bitmap; if the icon is already there, it is
            // recycled now.
            synchronized(m_bitmapLock)
            {
                if(m_creatureIconBitmap == null)
                {
                    if(m_creatureIconResourceStr != null)
                    {
                        m_bitmapLoadCanceled = true;
                        m_resourceManager.CancelLoadImage(m_creatureIconResourceStr, this, false);
                    }
                }
                else
                {
                    m_creatureIconBitmap.recycle();
                    m_creatureIconBitmap = null;
                }
            }
            m_worldCreatureObject = null;
            m_worldCreatureInfo = null;
        }
        else if(visibility == View.VISIBLE)
        {
            // The progress bar stays visible, and attack and locate stay disabled, until
            // SetCreatureInfo arrives; the result of the icon request comes back through
            // SetBitmap.
            m_gameFrameView.SetProgressBarVisibility(View.VISIBLE);
            if(m_attackButton != null)
            {
                m_attackButton.setEnabled(false);
            }
            if(m_locateButton != null)
            {
                m_locateButton.setEnabled(false);
            }
            m_resourceManager.LoadImage(m_creatureIconResourceStr, this, -1, false);
        }
    }
    
    /**
     * Receives the loaded icon, tints it, draws it into a mutable copy of the avatar frame and
     * darkens it if the creature is already known to be dead.
     */
    @Override
    public void SetBitmap(Bitmap iconImage, int id)
    {
        synchronized(m_bitmapLock)
        {
            if(!m_bitmapLoadCanceled)
            {
                if(m_isInit)
                {
                    m_gameFrameView.SetProgressBarVisibility(View.GONE);
                }
                // A failed load falls back to a generic icon, and the tint is cleared so it is not
                // applied to that fallback.
                if(iconImage == null) 
                {
                    iconImage = m_resourceManager.LoadImage(R.drawable.x_creature_icon);
                    m_colorOverlay = -1;
                    m_hslModifier = -1;
                }
                if(iconImage != null)
                {
                    if(m_colorOverlay > -1 || m_hslModifier > -1)
                    {
                        iconImage = ResourceManager.CreateModifiedBitmap(iconImage, m_colorOverlay, m_hslModifier);
                    }
                    Bitmap frameBitmap = m_resourceManager.LoadImage(R.drawable.ava_icon_place);
                    Rect rect = null;
                    if(frameBitmap != null)
                    {
                        // The frame is copied to a mutable bitmap so the icon and the dead overlay
                        // can be drawn onto it; a 100-pixel frame over a 200-pixel icon gives a
                        // scale of 0.5.
                        m_creatureIconBitmap = frameBitmap.copy(Config.ARGB_4444, true);
                        frameBitmap.recycle();
                        rect = new Rect(0,0, m_creatureIconBitmap.getWidth(),  m_creatureIconBitmap.getHeight());
                        m_iconScaleWidth = (double)rect.width() / iconImage.getWidth();
                        m_iconScaleHeight = (double)rect.height() / iconImage.getHeight();
                        Canvas canvas = new Canvas(m_creatureIconBitmap);
                        canvas.drawBitmap(iconImage, null, rect, null);
                        iconImage.recycle();
                    }
                    else
                    {
                        // Without a frame, the icon itself becomes the stored bitmap, and both
                        // scale factors are 1.
                        m_creatureIconBitmap = iconImage;
                        rect = new Rect(0,0, m_creatureIconBitmap.getWidth(),  m_creatureIconBitmap.getHeight());
                        m_iconScaleWidth = (double)rect.width() / iconImage.getWidth();
                        m_iconScaleHeight = (double)rect.height() / iconImage.getHeight();
                    }
                    
                    // The dead overlay is drawn here only if SetCreatureInfo already ran;
                    // otherwise SetCreatureInfo draws it.
                    if(m_isInit && m_hp <= 0)
                    {
                        drawDeadSkullIcon(rect, null);
                    }
                }
                invalidate();
            }
            else if(iconImage != null)
            {
                iconImage.recycle();
            }
        }
    }

    /**
     * Picks a skull by how many levels the creature is above the player: a difference of 1 to 4
     * selects skull_01 to skull_04, 5 or more selects skull_05, and 0 or less loads nothing, so a
     * creature at level 13 against a player at level 10 gets skull_03.
     */
    private void setSkullIcon(int level)
    {
        int levelDiff = level - Player.GetInstance().GetLevel();
        if(levelDiff == 1)
        {
            m_skullIcon = m_resourceManager.LoadImage(R.drawable.skull_01);
        }
        else if(levelDiff == 2)
        {
            m_skullIcon = m_resourceManager.LoadImage(R.drawable.skull_02);
        }
        else if(levelDiff == 3)
        {
            m_skullIcon = m_resourceManager.LoadImage(R.drawable.skull_03);
        }
        else if(levelDiff == 4)
        {
            m_skullIcon = m_resourceManager.LoadImage(R.drawable.skull_04);
        }
        else if(levelDiff > 4)
        {
            m_skullIcon = m_resourceManager.LoadImage(R.drawable.skull_05);
        }
        
        if(m_skullIcon != null)
        {
            // Centres the skull on the level text: a level top of 80, a text size of 20 and an
            // icon height of 30 give a top of 80 - 10 - 15 = 55.
            m_skullIconTop = (int)(m_levelTop - m_valuesTextSize / 2 - m_skullIcon.getHeight() / 2);
        }
    }
    
    // Darkens the creature icon and puts a skull in its bottom right corner
    private void drawDeadSkullIcon(Rect rect, Canvas canvas)
    {
        // Null arguments default to the whole icon and a new canvas over it; because the drawing
        // changes the stored bitmap, each call darkens the icon further.
        if(m_creatureIconBitmap != null)
        {
            if(rect == null)
            {
                rect = new Rect(0,0, m_creatureIconBitmap.getWidth(),  m_creatureIconBitmap.getHeight());
            }
            if(canvas == null)
            {
                canvas = new Canvas(m_creatureIconBitmap);
            }
            Bitmap skullIconBitmap = m_resourceManager.LoadImage(R.drawable.skull_icon);
            int bitmapWidth = skullIconBitmap.getWidth();
            int bitmapHeight = skullIconBitmap.getHeight();
            // The skull box starts at the skull's own size in the icon's bottom-right corner and
            // is then inset to the scaled size; a 40-pixel skull at a scale of 0.5 is inset by 10
            // on each side to a centred 20-pixel box.
            Rect dstRect = new Rect(rect.right - bitmapWidth, rect.bottom - bitmapHeight, rect.right, rect.bottom);
            int scaledSkullWidth = (int)(dstRect.width() * m_iconScaleWidth + 0.5);
            int scaledSkullHeight = (int)(dstRect.height() * m_iconScaleHeight + 0.5);
            dstRect.inset((dstRect.width() - scaledSkullWidth) / 2, (dstRect.height() - scaledSkullHeight) / 2);
            Paint paint = new Paint();
            // A translucent black fill with alpha 120 over the whole icon rectangle produces the
            // darkening before the skull is drawn on top.
            paint.setColor(Color.argb(120, 0, 0, 0));
            paint.setXfermode(new AvoidXfermode(0, 255, AvoidXfermode.Mode.AVOID)); 
            canvas.drawRect(rect, paint);
            canvas.drawBitmap(skullIconBitmap, null, dstRect, null);
            skullIconBitmap.recycle();
        }
    }
}
