/*
 * Shows the arena list in the arenas dialog, one row per arena, and handles the buttons that enter
 * an arena or open its details. The constructor sorts the caller's list in place, builds the row
 * backgrounds and button bitmaps, and sets the column weights on both the rows and the dialog's
 * header titles. getView builds each row in code and fills it from the ArenaInfo at that position.
 * It tags both buttons with that ArenaInfo so the two shared click listeners know which arena was
 * pressed. Recycle releases the bitmaps and the context, so it has to run after the list stops
 * drawing rows.
 */
package com.evdarix.tq.dialog;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.NinePatch;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;

import com.evdarix.tq.ButtonView;
import com.evdarix.tq.GameActivity;
import com.evdarix.tq.GameFrameView;
import com.evdarix.tq.Player;
import com.evdarix.tq.R;
import com.evdarix.tq.ResourceManager;
import com.evdarix.tq.protocol.Arena;
import com.evdarix.tq.protocol.ArenaInfo;
import com.evdarix.tq.tutorial.TutorialManager;

import java.util.Collections;
import java.util.Comparator;
import java.util.Vector;

import org.osmdroid.util.GeoPoint;

/**
 * List adapter for the arenas dialog.
 */
public class ArenasListAdapter extends BaseAdapter {

    private final String TAG = "ArenasListAdapter";

    private Context m_context;

    /**
     * The caller's vector, used directly rather than copied, so the sort in the constructor
     * reorders the caller's list too.
     */
    private Vector<ArenaInfo> m_arenasInfoList;

    private GameFrameView m_gameFrameView;

    /**
     * The dialog layout's background, handed on to OpenArenaInfo so the info screen can use the
     * same background.
     */
    private Drawable m_arenasDialogBackground;

    /**
     * Holds the views of one row so a reused row can be refilled without calling findViewById
     * again.
     */
    public static class ViewHolder {

        TQTextView m_desc;

        TQTextView m_name;

        TQTextView m_count;

        TQTextView m_level;

        ButtonView m_teleportButton;

        ButtonView m_infoButton;

        /**
         * Id of the arena the row shows. getView compares it with the arena at the requested
         * position and skips refilling when they match. New holders start at 0, but a new row is
         * always filled.
         */
        int m_id;
    }

    /**
     * Shared by every row for the "users/max" and "min-max" texts, and cleared before each use.
     */
    private StringBuilder m_stringBuilder;

    /**
     * The pressed state and the default state use the same colour, so the text does not change
     * colour when a row or button is pressed.
     */
    private ColorStateList m_textColor;

    private ColorStateList m_secondTextColor;

    /**
     * Loaded in the constructor and recycled in Recycle. The nine-patch drawable built from it
     * stays null if the bitmap has no valid nine-patch chunk.
     */
    private Bitmap m_rowBitmap;

    private NinePatchDrawable m_rowDrawable;

    private Bitmap m_selectedRowBitmap;

    private NinePatchDrawable m_selectedRowDrawable;

    private Bitmap m_enterButtonBitmap;

    private Bitmap m_infoButtonBitmap;

    /**
     * Message shown when the player tries to enter the arena they are already standing in.
     */
    private String m_enterSameArena;

    private String m_enterDuringCombat;

    private OnClickListener m_enterOnClickListener;

    private OnClickListener m_onInfoClickListener;

    /**
     * Fractions of the row width, from 0 to 1. getView uses them as LinearLayout weights against a
     * weight sum of 1.
     */
    private float m_teleportLayoutWeight;

    private float m_infoLayoutWeight;

    private float m_nameLayoutWeight;

    private float m_countLayoutWeight;

    private float m_levelLayoutWeight;

    /**
     * Gap above and below the two stacked buttons, 3 dp scaled by the density factor.
     */
    private int m_margin;

    /**
     * Set when an enter request is sent. While it is true, presses on the info button are ignored.
     */
    private boolean m_tryingToEnterArena;

    /**
     * Returning false for every position means ListView never treats a row as a clickable or
     * selectable item. All interaction goes through the row's two buttons.
     */
    @Override
    public boolean isEnabled(int position) {
        return false;
    }

    /**
     * Sorts the list first, so getCount and getView index the sorted order. Everything else here
     * is built once and shared by every row.
     */
    public ArenasListAdapter(Context context, Vector<ArenaInfo> arenasInfoList, GameFrameView gameFrameView,
            View arenasLayout) {
        m_context = context;
        m_arenasInfoList = arenasInfoList;
        // The sort reads the player's current arena and level once. Later changes to either do not
        // reorder the list.
        sortArenasList();
        m_gameFrameView = gameFrameView;
        m_arenasDialogBackground = arenasLayout.getBackground();
        m_stringBuilder = new StringBuilder();

        // Primary text colour for names, counts and levels. Descriptions use gray.
        int color = Color.parseColor("#F8D584");
        m_textColor = new ColorStateList(new int[][] { new int[] { android.R.attr.state_pressed }, new int[] {} },
                new int[] { color, color });

        color = Color.GRAY;
        m_secondTextColor = new ColorStateList(new int[][] { new int[] { android.R.attr.state_pressed }, new int[] {} },
                new int[] { color, color });

        ResourceManager resourceManager = ResourceManager.GetInstance();

        // Wraps the row bitmap in a nine-patch with 17 dp padding on every side. At density 1.5,
        // for example, 17 × 1.5 = 25.5, which the int cast truncates to 25 px. Without a valid
        // chunk, getView sets the drawable resource as the background instead.
        m_rowBitmap = ResourceManager.GetInstance().LoadImage(R.drawable.quick_action_item);
        if (m_rowBitmap != null) {
            byte[] ninePatch = m_rowBitmap.getNinePatchChunk();
            if (NinePatch.isNinePatchChunk(ninePatch)) {
                int padding = (int) (ResourceManager.GetInstance().GetDensityScaleFactor() * 17.0);
                Rect padding2 = new Rect(padding, padding, padding, padding);
                m_rowDrawable = new NinePatchDrawable(context.getResources(), m_rowBitmap, ninePatch, padding2, null);
            }
        }

        // Same build for the background of the row showing the player's current arena.
        m_selectedRowBitmap = ResourceManager.GetInstance().LoadImage(R.drawable.quick_action_item_pressed);
        if (m_selectedRowBitmap != null) {
            byte[] ninePatch = m_selectedRowBitmap.getNinePatchChunk();
            if (NinePatch.isNinePatchChunk(ninePatch)) {
                int padding = (int) (ResourceManager.GetInstance().GetDensityScaleFactor() * 17.0);
                Rect padding2 = new Rect(padding, padding, padding, padding);
                m_selectedRowDrawable = new NinePatchDrawable(context.getResources(), m_selectedRowBitmap, ninePatch,
                        padding2, null);
            }
        }
        m_enterButtonBitmap = resourceManager.LoadImage(R.drawable.enter_btn);
        m_infoButtonBitmap = resourceManager.LoadImage(R.drawable.info_arenas_btn);
        Resources resource = context.getResources();
        m_enterSameArena = resource.getString(R.string.you_already_in_this_arena);
        m_enterDuringCombat = resource.getString(R.string.cant_enter_arena_in_combat);

        // Runs a chain of checks in order, and the first one that fails stops the attempt with a
        // dialog, a toast or a tutorial event. Only when all of them pass does it mark the adapter
        // as entering and ask the frame view to enter the arena.
        m_enterOnClickListener = new OnClickListener() {

            @Override
            public void onClick(View v) {
                if (!m_gameFrameView.IsGotUserInfo()) {
                    m_gameFrameView.ShowDialog(6);
                } else {
                    // A positive cooldown means the player left an arena recently, and the toast
                    // shows the time left.
                    long cooldown = m_gameFrameView.GetExitArenaCooldown();
                    if (cooldown > 0) {
                        GameActivity.m_gameView.ShowToastWithTimer(cooldown);
                    } else {
                        Player pl = Player.GetInstance();

                        if (pl.GetHp() <= 0) {
                            GameActivity.m_gameView.ShowDialog(1);
                        } else {
                            if (pl.IsInCombat()) {
                                TQToast.Show(m_enterDuringCombat, R.raw.error);
                            } else {
                                // The tag is the ArenaInfo that getView stored on this button.
                                // Without a tag the click does nothing.
                                Object object = v.getTag();
                                if (object != null) {
                                    ArenaInfo ai = (ArenaInfo) object;
                                    final Arena arena = ai.getArena();
                                    int arenaId = arena.getArenaId();
                                    TutorialManager tutorialManager = TutorialManager.GetInstance();
                                    // While the tutorial runs, only the arena with id 1 may be
                                    // entered. Any other arena just sends the tutorial an event.
                                    if (tutorialManager.IsRunning() && arenaId != 1) {
                                        tutorialManager.OnEvent(TutorialManager.Event.OTHER_EVENT);
                                    } else {
                                        // Being in the same arena only blocks entry when the
                                        // player's position also lies inside the arena's latitude
                                        // and longitude box, bounds included. With the same id but
                                        // a position outside the box, the checks go on.
                                        if (pl.GetArenaId() == arenaId) {
                                            GeoPoint geoPoint = pl.GetGeoPoint();
                                            double latitude = geoPoint.GetLatitude();
                                            double longitude = geoPoint.GetLongitude();
                                            if (arena.getMinLat() <= latitude && latitude <= arena.getMaxLat()
                                                    && arena.getMinLon() <= longitude
                                                    && longitude <= arena.getMaxLon()) {
                                                TQToast.Show(m_enterSameArena, R.raw.error);
                                                return;
                                            }
                                        }
                                        
                                        // A full arena is refused. For example, 20 users with a
                                        // maximum of 20 gives 20 >= 20, so the toast is shown.
                                        if(ai.hasMaxUsersCount()) {
                                            int usersCount = ai.getUsersCount();
                                            int maxCount = ai.getMaxUsersCount();
                                            
                                            if(usersCount >= maxCount) {
                                                TQToast.Show(m_context.getResources().getString(R.string.arena_is_full), R.raw.error);
                                                return;
                                            }
                                        }
                                        
                                        // The minimum and maximum levels are checked separately,
                                        // so an arena with only one bound still enforces that
                                        // bound.
                                        if(ai.hasMinLevel()) {
                                            int minLevel = ai.getMinLevel();
                                            
                                            if(minLevel > Player.GetInstance().GetLevel()) {
                                                TQToast.Show(m_context.getResources().getString(R.string.arena_min_level_greater_than_player), R.raw.error);
                                                return;
                                            }
                                        }
                                        
                                        if(ai.hasMaxLevel()) {
                                            int maxLevel = ai.getMaxLevel();
                                            
                                            if(maxLevel < Player.GetInstance().GetLevel()) {
                                                TQToast.Show(m_context.getResources().getString(R.string.arena_max_level_smaller_than_player), R.raw.error);
                                                return;
                                            }
                                        }
                                        
                                        // The flag is set before the request goes out, so that the
                                        // info button is ignored while the entry is pending.
                                        m_tryingToEnterArena = true;
                                        m_gameFrameView.EnterArena(arenaId);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        };

        // Opens the detail view for the tagged arena. During the tutorial it only sends the
        // tutorial an event, and once an entry request has been sent it does nothing.
        m_onInfoClickListener = new OnClickListener() {

            @Override
            public void onClick(View v) {
                TutorialManager tutorialManager = TutorialManager.GetInstance();
                if (tutorialManager.IsRunning()) {
                    tutorialManager.OnEvent(TutorialManager.Event.OTHER_EVENT);
                } else if (!m_tryingToEnterArena) {
                    Object tag = v.getTag();
                    if (tag != null) {
                        ArenaInfo arenaInfo = (ArenaInfo) tag;
                        Arena arena = arenaInfo.getArena();
                        m_gameFrameView.OpenArenaInfo(m_context, arena.getArenaId(), arena.getName(),
                                m_arenasDialogBackground);
                    }
                }
            }
        };

        // Calculate the weight that each field has in the row depending on the
        // buttons images size
        float remainingSpace = (float) GameActivity.m_width;

        // The enter button column gets a quarter of the bitmap's width as its share of the screen
        // width, and the rest of the width is split five ways among the text columns. Example: a
        // screen 800 px wide and a bitmap 320 px wide give 80 px, so the weight is 80/800 = 0.1
        // and 720 px remain.
        if (m_enterButtonBitmap != null) {
            float width = m_enterButtonBitmap.getWidth() / 4.0f;

            m_teleportLayoutWeight = (float) (width / GameActivity.m_width);
            remainingSpace -= width;
        }
        if (m_infoButtonBitmap != null) {
            float width = m_infoButtonBitmap.getWidth() / 4.0f;

            // Computed from the info bitmap, but no layout reads this weight, and the info button
            // sits in the same column as the enter button.
            m_infoLayoutWeight = (float) (width / GameActivity.m_width);
        }

        // One fifth of the remaining width as a fraction of the screen: 720/5 = 144, and 144/800 =
        // 0.18 in the example.
        remainingSpace /= 5.0f;
        remainingSpace /= (float) GameActivity.m_width;

        // The name, count and level columns take 2.75, 1 and 1.25 of the five parts. In the
        // example that is 0.495, 0.18 and 0.225, which together with the button column's 0.1 add
        // up to the row's weight sum of 1.0. If the enter bitmap is missing, the button column
        // gets weight 0 and the three text columns share the whole width.
        m_nameLayoutWeight = 2.75f * remainingSpace;

        m_countLayoutWeight = remainingSpace;

        m_levelLayoutWeight = 1.25f * m_countLayoutWeight;

        // Adjust the textviews on the list header
        View tempView = arenasLayout.findViewById(R.id.nameTitle);
        // Gives the header titles the same weights as the row columns so the headings line up
        // above them. A title missing from the layout is skipped.
        if (tempView != null) {
            LayoutParams lp = (LayoutParams) tempView.getLayoutParams();
            lp.weight = m_nameLayoutWeight;
        }
        tempView = arenasLayout.findViewById(R.id.elvesTitle);
        if (tempView != null) {
            LayoutParams lp = (LayoutParams) tempView.getLayoutParams();
            lp.weight = m_countLayoutWeight;
        }
        tempView = arenasLayout.findViewById(R.id.levelTitle);
        if (tempView != null) {
            LayoutParams lp = (LayoutParams) tempView.getLayoutParams();
            lp.weight = m_levelLayoutWeight;
        }

        m_margin = (int) (resourceManager.GetDensityScaleFactor() * 3.0);
    }

    @Override
    public int getCount() {
        // Counts the sorted vector as it stands, so entries added to the caller's vector
        // afterwards also show up, though unsorted.
        return m_arenasInfoList.size();
    }

    @Override
    public Object getItem(int position) {
        return m_arenasInfoList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return (long) position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;

        ArenaInfo arenaInfo = m_arenasInfoList.get(position);
        if (arenaInfo != null) {
            final Arena arena = arenaInfo.getArena();
            // Views are created with the application context, not the dialog's context.
            if (convertView == null) {
                Context context = m_context.getApplicationContext();

                // Initialize the layout
                LinearLayout layout = new LinearLayout(context);
                layout.setGravity(Gravity.CENTER_VERTICAL);
                layout.setOrientation(LinearLayout.HORIZONTAL);
                AbsListView.LayoutParams listParams = new AbsListView.LayoutParams(LayoutParams.MATCH_PARENT,
                        LayoutParams.WRAP_CONTENT);
                layout.setLayoutParams(listParams);
                // With a weight sum of 1.0, the column weights computed in the constructor are
                // read directly as fractions of the row width.
                layout.setWeightSum(1.0f);

                holder = new ViewHolder();

                // Initialize the textviews
                holder.m_name = new TQTextView(context);
                holder.m_name.setTextColor(m_textColor);
                holder.m_name.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
                holder.m_name.setGravity(Gravity.CENTER_HORIZONTAL);

                holder.m_desc = new TQTextView(context);
                holder.m_desc.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
                holder.m_desc.setTextColor(m_secondTextColor);
                holder.m_desc.setGravity(Gravity.CENTER_HORIZONTAL);

                // Add the arena name and description to a vertical linear layout
                LinearLayout descLayout = new LinearLayout(context);
                descLayout.setGravity(Gravity.CENTER_HORIZONTAL);
                descLayout.setOrientation(LinearLayout.VERTICAL);
                descLayout.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT,
                        LayoutParams.WRAP_CONTENT));
                descLayout.addView(holder.m_name);
                descLayout.addView(holder.m_desc);

                // A width of 0 together with a weight makes LinearLayout size the column purely
                // from its weight.
                LayoutParams lp = new LayoutParams(0, LayoutParams.WRAP_CONTENT, m_nameLayoutWeight);
                layout.addView(descLayout, lp);

                // Initialize the textview to show the number of users inside
                // the arena
                holder.m_count = new TQTextView(context);
                holder.m_count.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
                holder.m_count.setTextColor(m_textColor);
                holder.m_count.setGravity(Gravity.CENTER_HORIZONTAL);

                lp = new LayoutParams(0, LayoutParams.WRAP_CONTENT, m_countLayoutWeight);
                layout.addView(holder.m_count, lp);

                // Initialize the textview to show the min-max level the player
                // needs to have in order to enter the arena
                holder.m_level = new TQTextView(context);
                holder.m_level.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
                holder.m_level.setTextColor(m_textColor);
                holder.m_level.setGravity(Gravity.CENTER_HORIZONTAL);

                lp = new LayoutParams(0, LayoutParams.WRAP_CONTENT, m_levelLayoutWeight);
                layout.addView(holder.m_level, lp);

                // Initialize the button layout (will show enter and info
                // buttons one above the other)
                LinearLayout buttonLayout = new LinearLayout(context);
                buttonLayout.setGravity(Gravity.CENTER_HORIZONTAL);
                buttonLayout.setOrientation(LinearLayout.VERTICAL);
                buttonLayout.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

                holder.m_teleportButton = new ButtonView(context, m_enterButtonBitmap);
                holder.m_teleportButton.setOnClickListener(m_enterOnClickListener);

                // The enter button's bottom margin and the info button's top margin together leave
                // a gap of two margins between them.
                lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                lp.bottomMargin = m_margin;
                buttonLayout.addView(holder.m_teleportButton, lp);

                holder.m_infoButton = new ButtonView(context, m_infoButtonBitmap);
                holder.m_infoButton.setOnClickListener(m_onInfoClickListener);

                lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                lp.topMargin = m_margin;
                buttonLayout.addView(holder.m_infoButton, lp);

                // The button column uses only the enter button's weight.
                lp = new LayoutParams(0, LayoutParams.WRAP_CONTENT, m_teleportLayoutWeight);
                layout.addView(buttonLayout, lp);

                // The holder is stored on the row view so that a recycled row can find its views
                // again.
                layout.setTag(holder);

                convertView = layout;
            } else {
                holder = (ViewHolder) convertView.getTag();
                // Rows are compared by arena id, not by position, so a recycled row is refilled
                // whenever it showed a different arena.
                if (holder.m_id == arena.getArenaId()) {
                    return convertView;
                }
            }

            holder.m_id = arena.getArenaId();

            holder.m_name.setText(arena.getName());
            holder.m_desc.setText(arena.getDesc());

            // The row of the arena the player is in gets the pressed background, and every other
            // row gets the normal one. When no nine-patch drawable was built, the drawable
            // resource is used instead.
            if (Player.GetInstance().GetArenaId() == holder.m_id) {
                if (m_selectedRowDrawable != null) {
                    convertView.setBackgroundDrawable(m_selectedRowDrawable);
                } else {
                    convertView.setBackgroundResource(R.drawable.quick_action_item_pressed);
                }
            } else {
                if (m_rowDrawable != null) {
                    convertView.setBackgroundDrawable(m_rowDrawable);
                } else {
                    convertView.setBackgroundResource(R.drawable.quick_action_item);
                }
            }

            // The shown count is capped at the maximum. For example, 12 users with a maximum of 10
            // is shown as "10/10". Without a maximum, only the user count is shown.
            if (arenaInfo.hasMaxUsersCount()) {
                int usersCount = arenaInfo.getUsersCount();
                int maxCount = arenaInfo.getMaxUsersCount();

                if (usersCount > maxCount) {
                    usersCount = maxCount;
                }

                m_stringBuilder.delete(0, m_stringBuilder.length());
                m_stringBuilder.append(usersCount).append("/").append(maxCount);

                holder.m_count.setText(m_stringBuilder);
            } else {
                holder.m_count.setText(String.valueOf(arenaInfo.getUsersCount()));
            }

            // The level range appears only when both bounds exist, and it is shown as "-"
            // otherwise. An inverted range is shown as a single value, so a minimum of 20 and a
            // maximum of 10 becomes "10-10".
            if (arenaInfo.hasMinLevel() && arenaInfo.hasMaxLevel()) {
                int maxLevel = arenaInfo.getMaxLevel();
                int minLevel = arenaInfo.getMinLevel();

                if (minLevel > maxLevel) {
                    minLevel = maxLevel;
                }

                m_stringBuilder.delete(0, m_stringBuilder.length());
                m_stringBuilder.append(minLevel).append("-").append(maxLevel);

                holder.m_level.setText(m_stringBuilder);
            } else {
                holder.m_level.setText("-");
            }

            // Both buttons carry the current ArenaInfo, because a recycled row's buttons may still
            // carry the arena the row showed before.
            holder.m_teleportButton.setTag(arenaInfo);
            holder.m_infoButton.setTag(arenaInfo);
        }

        return convertView;
    }

    /**
     * Recycles the bitmaps and drops the context and the drawables. getView uses m_context, so the
     * list must not draw rows after this call.
     */
    public void Recycle() {
        m_context = null;
        m_rowDrawable = null;
        m_arenasDialogBackground = null;

        if (m_rowBitmap != null) {
            m_rowBitmap.recycle();
            m_rowBitmap = null;
        }

        if (m_selectedRowBitmap != null) {
            m_selectedRowBitmap.recycle();
            m_selectedRowBitmap = null;
        }

        if (m_enterButtonBitmap != null) {
            m_enterButtonBitmap.recycle();
            m_enterButtonBitmap = null;
        }

        if (m_infoButtonBitmap != null) {
            m_infoButtonBitmap.recycle();
            m_infoButtonBitmap = null;
        }
    }

    /**
     * Sorts the arenas according to the next criteria:
     * 
     * 1. If one of them matches the player arena id, it goes first
     * 
     * 2. If only one of them can be entered, it goes first.
     * 
     * 3. If both of them can be entered, the arena with the most players goes
     * first
     * 
     * 4. If none of them can be entered and the player level is above both max
     * levels, the arena with the lowest max level requirement goes first
     * 
     * 5. If none of them can be entered and the player level is below both min
     * levels, the arena with the lowest min level requirement goes first
     */
    private void sortArenasList() {
        // Orders the arenas with the rules above. Ties at each level are broken by the counts and
        // level limits read through the ArenaInfo getters.
        Comparator<ArenaInfo> comparator = new Comparator<ArenaInfo>() {

            @Override
            public int compare(ArenaInfo arena1, ArenaInfo arena2) {
                int BEFORE = -1;
                int EQUAL = 0;
                int AFTER = 1;

                int arena1_id = arena1.getArena().getArenaId();
                int arena2_id = arena2.getArena().getArenaId();

                // Read again on every comparison, so the order depends on the player state during
                // this sort.
                int playerArenaId = Player.GetInstance().GetArenaId();

                // First check for the arena id
                if (arena1_id == playerArenaId) {
                    if (arena2_id == playerArenaId) {
                        // Same arena, return
                        return EQUAL;
                    } else {
                        return BEFORE;
                    }
                } else if (arena2_id == playerArenaId) {
                    return AFTER;
                }

                if (canEnterArena(arena1)) {
                    // When both arenas can be entered, the one with more users comes first. For
                    // example, with 30 users against 12, compareTo(12, 30) returns -1 and arena1
                    // goes first.
                    if (canEnterArena(arena2)) {
                        // Both arenas can be entered, check for the amount of
                        // users
                        return compareTo(arena2.getUsersCount(), arena1.getUsersCount());

                    } else {
                        // Only one can be entered, that goes first
                        return BEFORE;
                    }
                } else {
                    if (canEnterArena(arena2)) {
                        // Only one can be entered, that goes first
                        return AFTER;
                    } else {
                        // Neither of them can be entered

                        int arena1_maxLvl = arena1.getMaxLevel();
                        // The maximum levels are read even when an arena has none, so the order
                        // uses whatever value the getter returns in that case.
                        int arena2_maxLvl = arena2.getMaxLevel();

                        int playerLevel = Player.GetInstance().GetLevel();

                        // If the player is above both maximums, the lower maximum comes first. For
                        // example, at level 40 with maximums of 30 and 35, the arena with 30 is
                        // placed first. If only arena1's maximum is exceeded, arena2 comes first.
                        if (playerLevel > arena1_maxLvl) {
                            if (playerLevel > arena2_maxLvl) {
                                // Both max levels are smaller than the player
                                // level, the one with the smallest max level goes
                                // first
                                return compareTo(arena1_maxLvl, arena2_maxLvl);
                            } else {
                                return AFTER;
                            }
                        } else {
                            // Only arena2's maximum is below the player's level, so arena1 comes
                            // first.
                            if (playerLevel > arena2_maxLvl) {
                                return BEFORE;
                            } else {
                                // Both arenas allow the player level by max level,
                                // check for the min level and the user count

                                int arena1_minLvl = arena1.getMinLevel();
                                int arena2_minLvl = arena2.getMinLevel();

                                // If the player is below both minimums, the lower minimum comes
                                // first. If only arena1's minimum is too high, arena2 comes first.
                                if (playerLevel < arena1_minLvl) {
                                    if (playerLevel < arena2_minLvl) {
                                        // Both min levels are bigger than the player
                                        // level, the one with the smallest min level
                                        // goes first
                                        return compareTo(arena1_minLvl, arena2_minLvl);
                                    } else {
                                        return AFTER;
                                    }
                                } else if (playerLevel >= arena2_minLvl) {
                                    // Both allow the player level; if both have a
                                    // max users count, the one with the biggest
                                    // max users count goes first, otherwise the one
                                    // with the biggest amount of users

                                    if (arena1.hasMaxUsersCount() && arena2.hasMaxUsersCount()) {
                                        // Both level ranges accept the player, so neither arena
                                        // could be entered because both are full or at their
                                        // limits. The one with the larger maximum comes first: a
                                        // maximum of 50 against 20 puts arena1 before arena2.
                                        return compareTo(arena2.getMaxUsersCount(), arena1.getMaxUsersCount());
                                    }

                                    // Reached when fewer than two of the arenas have a maximum
                                    // user count. The arena with more users comes first.
                                    return compareTo(arena2.getUsersCount(), arena1.getUsersCount());
                                } else {
                                    // Return arena1 first.
                                    return BEFORE;
                                }
                            }
                        }
                    }
                }
            }

        };

        // Sorts the caller's vector in place.
        Collections.sort(m_arenasInfoList, comparator);
    }

    /**
     * The level check applies only when both bounds exist, unlike the click handler, which
     * enforces a single bound on its own. The arena must then have no user limit or still be below
     * it, so 10 users with a maximum of 10 counts as not enterable.
     */
    private boolean canEnterArena(ArenaInfo ai) {
        boolean canEnter = false;

        if (ai.hasMinLevel() && ai.hasMaxLevel()) {
            int pl_level = Player.GetInstance().GetLevel();
            if (pl_level < ai.getMinLevel() || pl_level > ai.getMaxLevel()) {
                return canEnter;
            }
        }

        if (!ai.hasMaxUsersCount() || ai.getUsersCount() < ai.getMaxUsersCount()) {
            canEnter = true;
        }

        return canEnter;
    }

    /**
     * Returns -1, 0 or 1, like Integer.compare. Callers swap the arguments to sort in descending
     * order.
     */
    private int compareTo(int int1, int int2) {
        return int1 < int2 ? -1 : int1 > int2 ? 1 : 0;
    }
}
