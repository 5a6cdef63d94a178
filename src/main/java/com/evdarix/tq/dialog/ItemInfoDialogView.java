/*
 * Shows one game item's details in a fixed-size panel: a centred name, an icon, a scrolling
 * description, two columns of "title value" rows drawn on the canvas, a help button and the
 * caller's action buttons. The constructor runs initInfoDialog, which builds the paints, reads
 * pixel positions from dimension resources and measures each row title once, so every value can be
 * drawn at its column plus its title's width. Init then lays out the buttons and clears every
 * value, and SetItemInfo fills the values from an Item, asks ResourceManager for the icon and sets
 * m_isInit so onDraw starts painting rows. The icon arrives through SetBitmap, which recolours it
 * when the item carries an overlay or HSL modifier. Setting the view GONE frees the background,
 * the icon and the buttons.
 */
package com.evdarix.tq.dialog;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import com.evdarix.tq.BitmapContainer;
import com.evdarix.tq.ButtonView;
import com.evdarix.tq.GameActivity;
import com.evdarix.tq.GameFrameView;
import com.evdarix.tq.Player;
import com.evdarix.tq.R;
import com.evdarix.tq.ResourceManager;
import com.evdarix.tq.Sprite;
import com.evdarix.tq.consts.Fonts;
import com.evdarix.tq.consts.StringTable;
import com.evdarix.tq.protocol.ArmorInfo;
import com.evdarix.tq.protocol.Gender;
import com.evdarix.tq.protocol.Item;
import com.evdarix.tq.protocol.ItemType;
import com.evdarix.tq.protocol.RaceType;
import com.evdarix.tq.protocol.SpellInfo;
import com.evdarix.tq.protocol.SpellType;
import com.evdarix.tq.protocol.WeaponInfo;
import com.evdarix.tq.tutorial.TutorialManager;
import com.evdarix.tq.utils.FlurryUtil;
import com.evdarix.tq.utils.Formatter;
import com.evdarix.tq.utils.Recycler;
import com.evdarix.tq.utils.ResourceIds;

/**
 * Implements BitmapContainer so that ResourceManager.LoadImage can hand the item icon back through
 * SetBitmap.
 */
public class ItemInfoDialogView extends RelativeLayout implements BitmapContainer {
	
	public interface OnCloseListener {
		public void OnClose();
	}
	
	private Context m_context;
	
	/* initialized in constructor */
	private Paint m_paint;	
	/**
	 * Centre-aligned paint for the item name; Init and SetItemInfo also use it to measure the name
	 * when shortening it to m_titleMaxSize.
	 */
	private TextPaint m_textPaint;
	/**
	 * Paint for values the player meets or that have no requirement; m_redValuePaint is a copy of
	 * it that differs only in colour.
	 */
	private Paint m_valuePaint;
	/**
	 * Used by onDraw for minimum level, gender, race and spell maximum level when the player does
	 * not meet them.
	 */
	private Paint m_redValuePaint;
	/**
	 * Pixel positions read from dimension resources in initInfoDialog; onDraw uses them as text
	 * baselines and as column left edges.
	 */
	private int m_titleY;
	private int m_infoTopY;
	private int m_infoLeftColumn;
	private int m_infoRightColumn;
	private int m_rowOffset;
	/**
	 * Top-left corner of the icon; onDraw turns it into the centre point that it passes to the
	 * sprite.
	 */
	private int m_iconLeft;
	private int m_iconTop;	
	
	private ButtonView[] m_buttons;
	private float m_titleMaxSize;// maximum width of the item name, taken from resources
	/**
	 * False until SetItemInfo completes; while false, onDraw paints only the background and child
	 * views. Init sets it back to false.
	 */
	private boolean m_isInit;	
	/**
	 * Tells onMeasure whether to size the view to the background bitmap or to the density-scaled
	 * fallback size.
	 */
	private boolean m_isBackgroundBitmap;
	private LinearLayout m_buttonsLayout;
	private TQTextView m_descriptionTextView;
	private GameFrameView m_gameFrameView;
	private ButtonView m_helpButton;
	
	/**
	 * Both use -1 to mean "no modification"; SetBitmap recolours the icon only when at least one
	 * of them differs from -1.
	 */
	private long m_colorOverlay;
	private int m_hslModifier;
	private int m_minLevel;
	private int m_gender;
	private int m_maxLevel;
	private int m_race;
	private String m_itemWidthTitle;
	private String m_itemHeightTitle;
	private String m_allowedItemSlotTitle;
	private String m_typeTitle;
	private String m_minArmorTitle;
	private String m_maxArmorTitle;
	private String m_coolDownTitle;
	private String m_minDamageTitle;
	private String m_maxDamageTitle;
	private String m_bonusDamageTitle;
	private String m_maxLevelTitle;
	private String m_energyCostTitle;
	private String m_minLevelTitle;
	/**
	 * Each "...Size" float holds the width of its title in m_paint. onDraw draws the matching
	 * value at column + size, so the value starts right where the title ends.
	 */
	private float m_minLevelSize;
	private String m_minLevelValue;
	private String m_itemWidthValue;
	private String m_itemHeightValue;
	private String m_allowedItemSlotValue;
	private String m_typeValue;
	private String m_minArmorValue;
	private String m_maxArmorValue;
	private String m_coolDownValue;
	private String m_minDamageValue;
	private String m_maxDamageValue;
	private String m_bonusDamageValue;
	private String m_maxLevelValue;
	private String m_energyCostValue;
	private float m_typeSize;
	private String m_name;
	private String m_genderTitle;
	private String m_genderValue;
	private float m_genderSize;
	private String m_raceTitle;
	private String m_raceValue;
	private float m_raceSize;
	private float m_itemWidthSize;
	private float m_itemHeightSize;
	private float m_allowedItemSlotSize;
	private float m_minArmorSize;
	private float m_maxArmorSize;
	private float m_coolDownTitleSize;
	private float m_minDamageTitleSize;
	private float m_maxDamageTitleSize;
	private String m_rangeTitle;
	private float m_rangeSize;
	private String m_rangeValue;
	private float m_energyCostTitleSize;
	private float m_bonusDamageTitleSize;
	private Sprite m_iconBitmapSprite; 	
	private String m_operationValueValue;
	private String m_operationValueTitle;
	private float m_operationValueTitleSize;
	private float m_maxLevelTitleSize;
	private String m_goldTitle;
	private float m_goldSize;
	private String m_goldValue;
	private String m_gemsTitle;
	private float m_gemsSize;
	private String m_gemsValue;
	
	/**
	 * One of the ITEM_TYPE_ constants. It chooses which rows onDraw draws in the right column
	 * after the type row.
	 */
	private int m_itemType;	
	private Resources m_resources;
	
	/**
	 * Without a GameFrameView, neither the progress bar in setVisibility nor the one in
	 * SetItemInfo is touched.
	 */
	public ItemInfoDialogView(Context context) {
		super(context);
		m_context = context;
		initInfoDialog(context);		
	}
	
	/**
	 * The frame view's progress bar is shown while the dialog is visible but has no item yet, and
	 * SetItemInfo hides it again.
	 */
	public ItemInfoDialogView(Context context, GameFrameView gameFrameView) {
		super(context);
		m_context = context;
		m_gameFrameView = gameFrameView;
		initInfoDialog(context);
	}
	

	/**
	 * Initializes the item info dialog with the item name and the action buttons
	 *
	 */
	public void Init(String nameStringId, ButtonView... buttons) {
		// Falls back to a solid colour when the background image can't be loaded, and records
		// which case applied so onMeasure can choose the size.
		Bitmap m_background = ResourceManager.GetInstance().LoadImage(R.drawable.items_info_background, false);
		if (m_background == null) {
			setBackgroundColor(GameActivity.DEFAULT_BACKGROUND_COLOR);			
			m_isBackgroundBitmap = false;
		} else {
			BitmapDrawable bitmapDrawable = new BitmapDrawable(m_background);
			// Sets the drawable to the display's density, so the intrinsic size that onMeasure
			// reads is in screen pixels.
			bitmapDrawable.setTargetDensity(getResources().getDisplayMetrics());
			setBackgroundDrawable(bitmapDrawable);
			m_isBackgroundBitmap = true;
		}
		
		m_helpButton = new ButtonView(m_context, R.drawable.left_question_btn);		
		
		m_helpButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Opens the shared help dialog with this dialog's help entry.
				HelpDialog.ShowHelpDialog(15);
			}
		});
		
		// Keeps the caller's array; GetButton reads from it and setVisibility(GONE) recycles each
		// entry.
		m_buttons = buttons;
		
		m_buttonsLayout = new LinearLayout(m_context);								
		int size = buttons.length;
		m_buttonsLayout.setGravity(Gravity.CENTER_HORIZONTAL);
		
		final int buttonsTopMargin = m_resources.getDimensionPixelOffset(R.dimen.item_info_buttons_top_margin);
		final int buttonsLeftMargin = m_resources.getDimensionPixelOffset(R.dimen.item_info_buttons_left_margin);
		
		LinearLayout.LayoutParams buttonParams;
		// Layout params shared by the first button, or by the first row of buttons when there are
		// more than two; they carry no margins.
		LinearLayout.LayoutParams buttonLayoutParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
							
		// With one or two buttons, they sit in a single horizontal row centred in the dialog.
		if (size <= 2) {
			m_buttonsLayout.setGravity(Gravity.CENTER_HORIZONTAL);
			
			for (int i = 0; i < size; i++) {
				// The second button gets a fresh params object because the shared one is already
				// attached to the first button; adding the margin to it would shift the first
				// button too.
				if (i == 1) {
					buttonLayoutParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
					buttonLayoutParams.leftMargin = m_resources.getDimensionPixelOffset(R.dimen.item_info_buttons_left_margin);
				}				
				m_buttonsLayout.addView(buttons[i], buttonLayoutParams);
			}
		} else {
			// With three or more buttons, the container becomes a vertical stack of centred
			// horizontal rows that hold two buttons each.
			m_buttonsLayout.setOrientation(LinearLayout.VERTICAL);
			
			LinearLayout buttonsLayout = new LinearLayout(m_context);
			buttonsLayout.setOrientation(LinearLayout.HORIZONTAL);
			buttonsLayout.setGravity(Gravity.CENTER);
			
			/* two buttons per row; a single remaining button goes below on its own */
			for (int i = 0; i < size; i++) {
				buttonParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				// Odd indexes are the second button in their row, so they get the horizontal gap.
				if (i % 2 == 1) {
					buttonParams.leftMargin = buttonsLeftMargin;
				}
				buttonsLayout.addView(buttons[i], buttonParams);
				// A row is finished after its second button. Rows after the first are created with
				// a top margin. When exactly one button is left, it is added straight to the
				// vertical stack under the last row and the loop ends. Example with five buttons:
				// rows {0,1} and {2,3}, then button 4 alone. With three: row {0,1}, then button 2
				// alone.
				if (i % 2 == 1 || i == size - 1) {
					m_buttonsLayout.addView(buttonsLayout, buttonLayoutParams);
					if ((size - i - 1) > 1) {
						buttonsLayout = new LinearLayout(m_context);
						buttonsLayout.setOrientation(LinearLayout.HORIZONTAL);
						buttonsLayout.setGravity(Gravity.CENTER);
						buttonLayoutParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
						buttonLayoutParams.topMargin = buttonsTopMargin;
					} else if ((size - i - 1) == 1){
						buttonParams =  new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
						buttonParams.topMargin = buttonsTopMargin;
						m_buttonsLayout.addView(buttons[i + 1], buttonParams);
						break;
					}
				}
			}			
		}
		
		// Centres the button block horizontally at a fixed offset from the top of the dialog.
		LayoutParams layoutParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
		layoutParams.topMargin = m_resources.getDimensionPixelOffset(R.dimen.item_info_buttons_layout_top_margin);
		// A single row gets the extra row spacing added to its top offset, because it has no
		// second row to carry that margin.
		if (size <= 2) {
			layoutParams.topMargin += buttonsTopMargin;
		}
		addView(m_buttonsLayout, layoutParams);
		
		// The help button is pinned to the top-right corner.
		LayoutParams helpButtonLayoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		helpButtonLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		helpButtonLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		helpButtonLayoutParams.topMargin = m_context.getResources().getDimensionPixelOffset(R.dimen.help_button_margin_top);
		addView(m_helpButton, helpButtonLayoutParams);
		
		// Stops onDraw from painting rows until SetItemInfo has filled in fresh values.
		m_isInit = false;
		
		/* initialize text fields */
		m_name = EMPTY_STRING;
		
		// The name is taken as display text and cut at the end to fit m_titleMaxSize. An empty
		// name leaves m_name empty.
		if (!EMPTY_STRING.equals(nameStringId)){
			m_name = TextUtils.ellipsize(nameStringId, m_textPaint,	m_titleMaxSize, TextUtils.TruncateAt.END).toString();
		}
		
		// An invalid type matches none of the type checks in onDraw, so only the left column and
		// the type row are drawn.
		m_itemType = ITEM_TYPE_INVALID;
		m_descriptionTextView.setText(EMPTY_STRING);
		m_minLevelValue = EMPTY_STRING;
		m_goldValue = EMPTY_STRING;
		m_gemsValue = EMPTY_STRING;
		m_itemWidthValue = EMPTY_STRING;
		m_itemHeightValue = EMPTY_STRING;
		m_allowedItemSlotValue = EMPTY_STRING;
		m_genderValue = EMPTY_STRING;
		m_raceValue = EMPTY_STRING;
		m_rangeValue = EMPTY_STRING;		
		m_typeValue = EMPTY_STRING;
		m_minArmorValue = EMPTY_STRING;
		m_maxArmorValue = EMPTY_STRING;
		m_typeValue = EMPTY_STRING;
		// The cooldown title and its width are cleared here because onDraw shows the spell
		// cooldown row only when the width is above zero; SetItemInfo fills them only for weapons
		// and for resuscitation spells that have a cooldown.
		m_coolDownTitle = EMPTY_STRING;
		m_coolDownTitleSize = 0;
		m_coolDownValue = EMPTY_STRING;
		m_minDamageValue = EMPTY_STRING;
		m_maxDamageValue = EMPTY_STRING;
		m_bonusDamageValue = EMPTY_STRING;
		m_maxLevelValue = EMPTY_STRING;
		m_energyCostValue = EMPTY_STRING;
		m_operationValueValue = EMPTY_STRING;
		m_rangeValue = EMPTY_STRING;	
		
		/* initialize the bitmap overlay */
		m_hslModifier = -1;
		m_colorOverlay = -1;
	}
	
	/**
	 * @return specified button, otherwise null
	 */
	public ButtonView GetButton(int index) {
		// Returns null for a negative or out-of-range index, and for any index once
		// setVisibility(GONE) has cleared the array.
		if (m_buttons != null && m_buttons.length > index && index >= 0) {
			return m_buttons[index];
		} else {
			return null;
		}
	}

	/**
	 * Fills the dialog with the details of the specified item
	 */
	public void SetItemInfo(Item item) {
		// The name is looked up through StringTable and shortened like the one given to Init.
		m_itemType = item.getItemType().getItemType();
		m_name = StringTable.GetInstance().GetString(item.getName());
		m_name = TextUtils.ellipsize(m_name, m_textPaint, m_titleMaxSize, TextUtils.TruncateAt.END).toString();
		m_minLevel = item.getMinimumLevel();
		m_minLevelValue = String.valueOf(m_minLevel);
		// Gold goes through Formatter for display, while gems are shown as a plain number.
		m_goldValue = String.valueOf(Formatter.ConvertAmountToString(item.getGoldValue()));
		m_gemsValue = String.valueOf(item.getGemsValue());
		m_itemWidthValue = String.valueOf(item.getWidth());
		m_itemHeightValue = String.valueOf(item.getHeight());
		m_allowedItemSlotValue = m_resources.getString(ResourceIds.GetItemSlotId(item.getItemAllowedSlot().getItemSlot()));
		String desc = item.getDesc();
		// Turns each two-character backslash-n sequence in the description into a real line break
		// before it reaches the text view.
		String desc2 = desc.replace("\\n", "\n");
		m_descriptionTextView.setText(desc2);

		// The numeric gender and race are kept so that onDraw can compare them with the player's
		// and colour the value.
		m_gender = item.getGender().getGender();
		m_genderValue = m_resources.getString(ResourceIds.GetGenderStringId(m_gender));
		m_race = item.getRaceType().getRaceType(); 
		m_raceValue = m_resources.getString(ResourceIds.GetRaceStringId(m_race));
		
		// Items without a range show an empty value next to the range title.
		if (item.hasRange()) {
			int range = item.getRange();
			m_rangeValue = Formatter.ConvertDistanceToString(range);
		} else {
			m_rangeValue = EMPTY_STRING;
		}		
		
		/* initialize bitmap */
		m_hslModifier = -1;
		m_colorOverlay = -1;
		
		int imageId;
		// The icon file is named by the item's image id if it has one, otherwise by the item id.
		if (item.hasImageId()) {
			imageId = item.getImageId();
		} else {
			imageId = item.getId();
		}
		
		// The modifiers have to be stored before LoadImage is called, because SetBitmap reads them
		// when the icon is delivered.
		if (item.hasHslModifier()) {
			m_hslModifier = item.getHslModifier();
		}
	
		if (item.hasColorOverlay()) {
			m_colorOverlay = item.getColorOverlay();
		}
		
		// Requests the dialog icon with this view as the receiver; the bitmap, or null, arrives
		// through SetBitmap.
		ResourceManager.GetInstance().LoadImage("images/icons/items/dialog/" + imageId, this, -1, false);		
		
		/* initialize additional item type specific references */
		if (m_itemType == ITEM_TYPE_ARMOR) {
			ArmorInfo armorInfo = item.getArmorInfo();			
			m_typeTitle = m_resources.getString(R.string.armor_type);
			m_typeValue = m_resources.getString(ResourceIds.GetArmorType(armorInfo.getArmorType()));
			m_minArmorValue = String.valueOf(armorInfo.getMinArmor());
			m_maxArmorValue = String.valueOf(armorInfo.getMaxArmor());
		} else if (m_itemType == ITEM_TYPE_WEAPON) {			// weapon
			WeaponInfo weaponInfo = item.getWeaponInfo();
			m_typeTitle = m_resources.getString(R.string.weapon_type);			
			m_typeValue = m_resources.getString(ResourceIds.GetWeaponType(weaponInfo.getWeaponType()));
			m_coolDownTitle = m_resources.getString(R.string.attack_interval);
			m_coolDownTitleSize = m_paint.measureText(m_coolDownTitle);
			m_coolDownValue = Formatter.ConvertElapsedTimeToString(weaponInfo.getAttackInterval());
			m_minDamageValue = String.valueOf(weaponInfo.getMinDamage());
			m_maxDamageValue = String.valueOf(weaponInfo.getMaxDamage());
			m_bonusDamageValue = String.valueOf(weaponInfo.getBonusDamage());
		} else if (m_itemType == ITEM_TYPE_SPELL) {
			SpellInfo spellInfo = item.getSpellInfo();
			m_typeTitle = m_resources.getString(R.string.spell_type);
			int spellType = spellInfo.getSpellType().getType();
			m_typeValue = m_resources.getString(ResourceIds.GetSpellType(spellType));
			// With no maximum level, the value is drawn empty.
			if (spellInfo.hasMaximumLevel()) {
				m_maxLevel = spellInfo.getMaximumLevel();
				m_maxLevelValue = String.valueOf(m_maxLevel);
			} else {
				m_maxLevelValue = String.valueOf(EMPTY_STRING);
			}
			
			m_energyCostValue = String.valueOf(spellInfo.getEnergyCost());
			
			// The fourth-row title and value depend on the spell type. For energy refill and
			// healing, the op value is shown with an EP or HP suffix; for example, 50 gives "50
			// EP".
			if (spellType == SpellType.SpellTypeEnum.ENERGY_REFILL) {
				m_operationValueTitle = m_resources.getString(R.string.restores);
				m_operationValueTitleSize = m_paint.measureText(m_operationValueTitle);
				m_operationValueValue = spellInfo.getOpValue() + " EP";
			} else if (spellType == SpellType.SpellTypeEnum.HEALING) {
				m_operationValueTitle = m_resources.getString(R.string.restores);
				m_operationValueTitleSize = m_paint.measureText(m_operationValueTitle);
				m_operationValueValue = spellInfo.getOpValue() + " HP";
				
			} else if (spellType == SpellType.SpellTypeEnum.INVISIBILITY) {
				m_operationValueTitle = m_resources.getString(R.string.duration);
				m_operationValueTitleSize = m_paint.measureText(m_operationValueTitle);
				// The op value is multiplied by 60 before formatting, so 5 is passed as 300. The
				// resuscitation cooldown below is passed unchanged.
				m_operationValueValue = Formatter.ConvertElapsedTimeToString(spellInfo.getOpValue() * 60);
			} else if (spellType == SpellType.SpellTypeEnum.TELEPORTATION) {
				m_operationValueTitle = m_resources.getString(R.string.duration);
				m_operationValueTitleSize = m_paint.measureText(m_operationValueTitle);
				m_operationValueValue = Formatter.ConvertElapsedTimeToString(spellInfo.getOpValue() * 60);
			} else if (spellType == SpellType.SpellTypeEnum.RESUSCITATION) {
				m_operationValueTitle = m_resources.getString(R.string.restores);
				m_operationValueTitleSize = m_paint.measureText(m_operationValueTitle);
				// Resuscitation always shows the full-HP text as its effect. Its op value is used
				// only as the cooldown.
				m_operationValueValue = m_resources.getString(R.string.full_hp);

				int opValue = spellInfo.getOpValue(); 
				// An op value of zero or less leaves m_coolDownTitleSize at 0 from Init, so onDraw
				// skips the sixth spell row.
				if (opValue > 0) {
					/* if opValue is > 0, then it's a cooldown */
					m_coolDownTitle = m_resources.getString(R.string.death_cooldown);
					m_coolDownTitleSize = m_paint.measureText(m_coolDownTitle);
					m_coolDownValue = Formatter.ConvertElapsedTimeToString(opValue);
				}
			}
		}

		/* calculate the type title size */
		m_typeSize = m_paint.measureText(m_typeTitle);
				
		// From here on onDraw paints the rows, and the progress bar shown by
		// setVisibility(VISIBLE) is hidden.
		m_isInit = true;
		
		if (m_gameFrameView != null) {
			m_gameFrameView.SetProgressBarVisibility(View.GONE);
		}
	}
	
	 /**
	  * Forces the dialog to the background bitmap's intrinsic size, or to 480x550 scaled by
	  * density when there is no bitmap, while keeping the parent's measure modes. With a scale
	  * factor of 1.5, the fallback is 720x825 pixels.
	  */
	 protected void onMeasure (int widthMeasureSpec, int heightMeasureSpec) {
		Drawable bd = getBackground();
		if (m_isBackgroundBitmap && bd != null) {
			super.onMeasure(MeasureSpec.makeMeasureSpec(bd.getIntrinsicWidth(), MeasureSpec.getMode(widthMeasureSpec)), 
				MeasureSpec.makeMeasureSpec(bd.getIntrinsicHeight(), MeasureSpec.getMode(heightMeasureSpec)));
		} else {
			super.onMeasure(MeasureSpec.makeMeasureSpec((int) (BACKGROUND_WIDTH * ResourceManager.GetInstance().GetDensityScaleFactor()), MeasureSpec.getMode(widthMeasureSpec)), 
					MeasureSpec.makeMeasureSpec((int) (BACKGROUND_HEIGHT * ResourceManager.GetInstance().GetDensityScaleFactor()), MeasureSpec.getMode(heightMeasureSpec)));
		}
	}
	 
	/**
	 * After each layout pass, tells the tutorial, when it is running, that the dialog has been
	 * laid out.
	 */
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		
		TutorialManager manager = TutorialManager.GetInstance();
		if (manager.IsRunning()) {
			manager.OnEvent(TutorialManager.Event.ITEM_INFO_ON_LAYOUT);
		}
	}
		
	/* (non-Javadoc)
	 * @see android.view.View#onDraw(android.graphics.Canvas)
	 */
	@Override
	protected void onDraw(Canvas canvas) {
		
        // Child views (the description and the buttons) are not drawn here; this method paints the
        // icon, the name and the stat rows onto the background.
        super.onDraw(canvas);      
        
        if (m_isInit) {
        	int width = getWidth();
        	
        	Player player = Player.GetInstance();
        	
			// The sprite is given its centre point: the top-left anchor plus half its scaled width
			// and height. It is drawn only after SetBitmap has delivered the icon.
			if (m_iconBitmapSprite != null) {
				m_iconBitmapSprite.SetPosition(m_iconLeft + (m_iconBitmapSprite.GetScaledWidth() / 2), 
					m_iconTop + (m_iconBitmapSprite.GetScaledHeight() / 2));
					m_iconBitmapSprite.Draw(canvas);
			}
			
			/* draw the name */
	    	canvas.drawText(m_name, width/2, m_titleY, m_textPaint);
	    	
	    	/* left column (first row) */
	    	float y = m_infoTopY;
	    	
	    	// Rows step down by m_rowOffset from m_infoTopY. For example, with a top of 100 and an
	    	// offset of 30, the eighth left row is at 310.
	    	canvas.drawText(m_minLevelTitle, m_infoLeftColumn, y, m_paint);
        	// The minimum level is shown in red while the player's level is below it.
        	if (player.GetLevel() < m_minLevel) {
        		canvas.drawText(m_minLevelValue, m_infoLeftColumn + m_minLevelSize, y, m_redValuePaint);
        	} else {
        		canvas.drawText(m_minLevelValue, m_infoLeftColumn + m_minLevelSize, y, m_valuePaint);
        	}
        	
	    	/* left column (second row) */
	    	y += m_rowOffset;
        	canvas.drawText(m_goldTitle, m_infoLeftColumn, y, m_paint); 
 	    	canvas.drawText(m_goldValue, m_infoLeftColumn + m_goldSize, y, m_valuePaint);
 	    	
	    	/* left column (third row) */
	    	y += m_rowOffset;
 	    	canvas.drawText(m_gemsTitle, m_infoLeftColumn, y, m_paint); 
 	    	canvas.drawText(m_gemsValue, m_infoLeftColumn + m_gemsSize, y, m_valuePaint);
 	    	
	    	/* left column (fourth row) */
	    	y += m_rowOffset;
	    	canvas.drawText(m_genderTitle, m_infoLeftColumn, y, m_paint); 
	    	// The gender is red only when the item is limited to one gender and it differs from
	    	// the player's; ALL_GENDERS is never red.
	    	if (m_gender != Gender.GenderEnum.ALL_GENDERS && m_gender != player.GetGender()) {
	    		canvas.drawText(m_genderValue, m_infoLeftColumn + m_genderSize, y,	m_redValuePaint);
	    	} else {
	    		canvas.drawText(m_genderValue, m_infoLeftColumn	+ m_genderSize,	y, m_valuePaint);
	    	}
 	    	
	    	/* left column (fifth row) */
	    	y += m_rowOffset;
	    	canvas.drawText(m_raceTitle, m_infoLeftColumn, y, m_paint);
	    	// The same rule as gender: ALL_RACES is never red.
	    	if (m_race != RaceType.RaceTypeEnum.ALL_RACES && m_race != player.GetRaceType()) {
	    		canvas.drawText(m_raceValue, m_infoLeftColumn + m_raceSize,	y, m_redValuePaint);
	    	} else {
	    		canvas.drawText(m_raceValue, m_infoLeftColumn + m_raceSize,	y,	m_valuePaint);
	    	}
 	    	
	    	/* left column (sixth row) */
	    	y += m_rowOffset;
 	    	canvas.drawText(m_itemWidthTitle, m_infoLeftColumn, y, m_paint); 
 	    	canvas.drawText(m_itemWidthValue, m_infoLeftColumn + m_itemWidthSize, y, m_valuePaint);
 	    	
	    	/* left column (seventh row)*/
	    	y += m_rowOffset;
 	    	canvas.drawText(m_itemHeightTitle, m_infoLeftColumn, y, m_paint); 
 	    	canvas.drawText(m_itemHeightValue, m_infoLeftColumn + m_itemHeightSize, y, m_valuePaint);

	    	/* left column (eighth row)*/
	    	y += m_rowOffset;
 	    	canvas.drawText(m_allowedItemSlotTitle, m_infoLeftColumn, y, m_paint); 
 	    	canvas.drawText(m_allowedItemSlotValue, m_infoLeftColumn + m_allowedItemSlotSize, y, m_valuePaint);
 	    	
 	    	/* right column (first row)*/
 	    	y = m_infoTopY;
 	    	canvas.drawText(m_typeTitle, m_infoRightColumn, y, m_paint); 
 	    	canvas.drawText(m_typeValue, m_infoRightColumn + m_typeSize, y, m_valuePaint);
 	    	
 	    	// Only armor, weapon and spell types add rows under the type row; any other type stops
 	    	// after that row.
 	    	if (m_itemType == ITEM_TYPE_ARMOR) {
 	    		/* armor right column (second row)*/
 		    	y += m_rowOffset;
 		    	canvas.drawText(m_minArmorTitle, m_infoRightColumn, y, m_paint); 
 		    	canvas.drawText(m_minArmorValue, m_infoRightColumn + m_minArmorSize, y, m_valuePaint);	    	
 		    	
 	    		/* armor right column (third row)*/
 		    	y += m_rowOffset;
 		    	canvas.drawText(m_maxArmorTitle, m_infoRightColumn, y, m_paint); 
 		    	canvas.drawText(m_maxArmorValue, m_infoRightColumn + m_maxArmorSize, y, m_valuePaint);	    	
 		    	
 	    	} else if (m_itemType == ITEM_TYPE_WEAPON) {
 	    		/* weapon right column (second row)*/
 	    		y += m_rowOffset;
 	    		canvas.drawText(m_coolDownTitle, m_infoRightColumn, y, m_paint); 
 	    		canvas.drawText(m_coolDownValue, m_infoRightColumn + m_coolDownTitleSize, y, m_valuePaint);	    	
 		    	
 	    		/* weapon right column (third row)*/
 	    		y += m_rowOffset;
 	    		canvas.drawText(m_minDamageTitle, m_infoRightColumn, y, m_paint); 
 	    		canvas.drawText(m_minDamageValue, m_infoRightColumn + m_minDamageTitleSize, y, m_valuePaint);	    	
 		    	
 	    		/* weapon right column (fourth row)*/
 	    		y += m_rowOffset;
 	    		canvas.drawText(m_maxDamageTitle, m_infoRightColumn, y, m_paint); 
 	    		canvas.drawText(m_maxDamageValue, m_infoRightColumn + m_maxDamageTitleSize, y, m_valuePaint);	    	

 	    		/* weapon right column (fifth row)*/
 	    		y += m_rowOffset;
 	    		canvas.drawText(m_bonusDamageTitle, m_infoRightColumn, y, m_paint); 
 	    		canvas.drawText(m_bonusDamageValue, m_infoRightColumn + m_bonusDamageTitleSize, y, m_valuePaint);	    	
 		    	
 	    		/* weapon right column (sixth row)*/
 	    		y += m_rowOffset;
 	    		canvas.drawText(m_rangeTitle, m_infoRightColumn, y, m_paint); 
 	    		canvas.drawText(m_rangeValue, m_infoRightColumn + m_rangeSize, y, m_valuePaint);	    	
 	    		
 	    	} else if (m_itemType == ITEM_TYPE_SPELL) {
 	    		/* spell right column (second row)*/
 	    		y += m_rowOffset;
 	    		canvas.drawText(m_maxLevelTitle, m_infoRightColumn, y, m_paint); 
 	    		// For spells, the maximum level is red once the player's level is above it.
 	    		if (player.GetLevel() > m_maxLevel) {
 	    			canvas.drawText(m_maxLevelValue, m_infoRightColumn + m_maxLevelTitleSize, y, m_redValuePaint);
 	    		} else {
 	    			canvas.drawText(m_maxLevelValue, m_infoRightColumn + m_maxLevelTitleSize, y, m_valuePaint);	    	
 	    		}
 	    		
 	    		/* spell right column (third row)*/
 	    		y += m_rowOffset;
 	    		canvas.drawText(m_energyCostTitle, m_infoRightColumn, y, m_paint); 
 	    		canvas.drawText(m_energyCostValue, m_infoRightColumn + m_energyCostTitleSize, y, m_valuePaint);	    	
 		    	
 	    		/* spell right column (fourth row)*/
 	    		y += m_rowOffset;
 	    		canvas.drawText(m_operationValueTitle, m_infoRightColumn, y, m_paint); 
 	    		canvas.drawText(m_operationValueValue, m_infoRightColumn + m_operationValueTitleSize, y, m_valuePaint);	    	
 		    	
 	    		/* spell right column (fifth row)*/
 	    		y += m_rowOffset;
 	    		canvas.drawText(m_rangeTitle, m_infoRightColumn, y, m_paint); 
 	    		canvas.drawText(m_rangeValue, m_infoRightColumn + m_rangeSize, y, m_valuePaint);	    	
 		    	
 		    	/* spell right column (sixth row) */
 		    	if (m_coolDownTitleSize > 0) {
 		    		y += m_rowOffset;
 	 		    	canvas.drawText(m_coolDownTitle, m_infoRightColumn, y, m_paint); 
 	 		    	canvas.drawText(m_coolDownValue, m_infoRightColumn + m_coolDownTitleSize, y, m_valuePaint);	    	
 		    	}
 	    	}      		        	
        }
	}
	 
	/**
	 * GONE tears the dialog down, while VISIBLE on an unfilled dialog shows the frame's progress
	 * bar until SetItemInfo hides it.
	 */
	@Override
	public void setVisibility(int visibility) {
		super.setVisibility(visibility);
		
		if (visibility == View.GONE) {
			// The timed event "Open item info dialog." is ended only when no tutorial is running.
			if (!TutorialManager.GetInstance().IsRunning()) {
				FlurryUtil.EndTimedEvent("Open item info dialog.");
			}
			// Frees the background bitmap and detaches it so the view no longer draws a recycled
			// bitmap.
			Recycler.RecycleViewBackground(this);
			setBackgroundDrawable(null);
			// Uses the same lock as SetBitmap, so an icon delivered at the same time cannot leave
			// a sprite behind after it has been cleared.
			synchronized (this) {
				if (m_iconBitmapSprite != null) {
					m_iconBitmapSprite.SetBitmap(null, -1);
					m_iconBitmapSprite = null;
				}
			}
			// Removes and recycles every button, and clears the references. After this, GetButton
			// returns null and the button layout is gone until Init builds a new one.
			this.removeView(m_buttonsLayout);
			m_buttonsLayout = null;
			m_helpButton.Recycle();
			m_helpButton = null;
			if (m_buttons != null) {
				for (int i = 0; i < m_buttons.length; i++) {
					m_buttons[i].Recycle();
				}
			}
			m_buttons = null;
			
			System.gc();
		} else if (visibility == View.VISIBLE) {
			// Shows the progress bar only while SetItemInfo has not yet run for this dialog.
			if (!m_isInit && m_gameFrameView != null) {
				m_gameFrameView.SetProgressBarVisibility(View.VISIBLE);
			}
		}
	}
	
	/**
	 * Initializes the info dialog with corresponding arguments
	 */
	private void initInfoDialog(Context context) {
		// ViewGroups skip onDraw by default, and this view draws its rows and icon in onDraw.
		setWillNotDraw(false);
		
		m_resources = context.getResources();
		
		// The description is the only text held in a child view. It sits in a ScrollView of fixed
		// size, so long text scrolls instead of growing the dialog.
		m_descriptionTextView = new TQTextView(context);
		m_descriptionTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, m_resources.getDimension(R.dimen.item_info_description_text_size));
		m_descriptionTextView.setTypeface(Fonts.BOLD_CONDENSED);
		m_descriptionTextView.setTextColor(Color.parseColor("#f2d68b"));
		
		int width = m_resources.getDimensionPixelSize(R.dimen.item_description_width);
		int height = m_resources.getDimensionPixelSize(R.dimen.item_description_height);
		LayoutParams layoutParams = new RelativeLayout.LayoutParams(width, height);
		m_descriptionTextView.setMaxWidth(width);//for text with strings w/o spaces
		layoutParams.leftMargin = m_resources.getDimensionPixelOffset(R.dimen.item_description_left_margin);
		layoutParams.topMargin = m_resources.getDimensionPixelOffset(R.dimen.item_description_top_margin);

		ScrollView scrollView = new ScrollView(m_context);		
		scrollView.addView(m_descriptionTextView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT));
		addView(scrollView, layoutParams);		
		
		// Fixed positions in pixels for the name baseline, the first row, both column left edges,
		// the row spacing and the icon corner.
		m_titleY = m_resources.getDimensionPixelOffset(R.dimen.item_info_dialog_title_top_margin); 
		m_infoTopY = m_resources.getDimensionPixelOffset(R.dimen.item_info_top_column_margin);
		m_infoLeftColumn = m_resources.getDimensionPixelOffset(R.dimen.item_info_left_column_margin);
		m_infoRightColumn = m_resources.getDimensionPixelOffset(R.dimen.item_info_right_column_margin);
		m_rowOffset = m_resources.getDimensionPixelOffset(R.dimen.item_info_row_offset);
		m_iconLeft = m_resources.getDimensionPixelOffset(R.dimen.item_icon_left);
		m_iconTop = m_resources.getDimensionPixelOffset(R.dimen.item_icon_top);
		float textSize = m_resources.getDimension(R.dimen.item_info_text_size);
				
		/* create default paint (title) */
		m_paint = new Paint();
		m_paint.setAntiAlias(true);
		m_paint.setTextAlign(Align.LEFT);
		m_paint.setColor(Color.parseColor("#f9ebc6"));
		m_paint.setTextSize(textSize);
		m_paint.setTypeface(Fonts.BOLD_CONDENSED);
		
		/* create text paint (item name) */
		m_textPaint = new TextPaint();
		m_textPaint.setAntiAlias(true);
		m_textPaint.setTextAlign(Align.CENTER);
		m_textPaint.setTextSize(m_resources.getDimension(R.dimen.item_info_name_text_size));
		m_textPaint.setColor(Color.parseColor("#f9eac1"));
		m_textPaint.setTypeface(Fonts.BOLD_CONDENSED);

		/* create value paint	 */
		m_valuePaint = new Paint();
		m_valuePaint.setAntiAlias(true);
		m_valuePaint.setTextAlign(Align.LEFT);
		m_valuePaint.setColor(Color.parseColor("#f8aa47"));
		m_valuePaint.setTextSize(textSize);
		m_valuePaint.setTypeface(Fonts.BOLD_CONDENSED);
		
		/* red value paint */
		m_redValuePaint = new Paint(m_valuePaint);
		m_redValuePaint.setColor(Color.rgb(150, 0, 0));
		
		
		/* maximum width of the item name */
		m_titleMaxSize = m_resources.getDimension(R.dimen.item_info_dialog_title_max_size);
		
		/* left column titles and their widths */
		m_minLevelTitle = m_resources.getString(R.string.minimum_level);
		m_minLevelSize = m_paint.measureText(m_minLevelTitle);
		m_goldTitle = m_resources.getString(R.string.gold_value);
		m_goldSize = m_paint.measureText(m_goldTitle);
		m_gemsTitle = m_resources.getString(R.string.gems_value);
		m_gemsSize = m_paint.measureText(m_gemsTitle);
		m_itemWidthTitle = m_resources.getString(R.string.width);
		m_itemWidthSize = m_paint.measureText(m_itemWidthTitle);
		m_itemHeightTitle = m_resources.getString(R.string.height);
		m_itemHeightSize = m_paint.measureText(m_itemHeightTitle);
		m_allowedItemSlotTitle = m_resources.getString(R.string.item_slot);
		m_allowedItemSlotSize = m_paint.measureText(m_allowedItemSlotTitle);
		m_genderTitle = m_resources.getString(R.string.gender);
		m_genderSize = m_paint.measureText(m_genderTitle);
		m_raceTitle = m_resources.getString(R.string.race);
		m_raceSize = m_paint.measureText(m_raceTitle);

		
		/* start armor and weapon column */
		m_typeTitle = EMPTY_STRING;
		
		m_minArmorTitle = m_resources.getString(R.string.minimum_armor);
		m_minArmorSize = m_paint.measureText(m_minArmorTitle);
		m_maxArmorTitle = m_resources.getString(R.string.maximum_armor);
		m_maxArmorSize = m_paint.measureText(m_maxArmorTitle);
		
		// The cooldown starts empty with a width of 0, which hides the optional spell cooldown
		// row.
		m_coolDownTitle = EMPTY_STRING;
		m_coolDownTitleSize = 0;
		m_coolDownValue = EMPTY_STRING;
		m_minDamageTitle = m_resources.getString(R.string.minimum_damage);
		m_minDamageTitleSize = m_paint.measureText(m_minDamageTitle);
		m_maxDamageTitle = m_resources.getString(R.string.maximum_damage);
		m_maxDamageTitleSize = m_paint.measureText(m_maxDamageTitle);
		m_bonusDamageTitle = m_resources.getString(R.string.bonus_damage);
		m_bonusDamageTitleSize = m_paint.measureText(m_bonusDamageTitle);
		m_rangeTitle = m_resources.getString(R.string.range);
		m_rangeSize = m_paint.measureText(m_rangeTitle);
		
		/* start spell column */
		m_maxLevelTitle = m_resources.getString(R.string.maximum_level);
		m_maxLevelTitleSize = m_paint.measureText(m_maxLevelTitle);
		m_energyCostTitle = m_resources.getString(R.string.energy_cost);
		m_energyCostTitleSize = m_paint.measureText(m_energyCostTitle);
	}
	
	/**
	 * Called by ResourceManager with the loaded icon. It replaces any earlier sprite and asks for
	 * a redraw.
	 */
	@Override
	public void SetBitmap(Bitmap bitmap, int imageId) {
		synchronized (this) {
			m_iconBitmapSprite = new Sprite();
			// A failed load shows the fallback image unscaled. A loaded icon is recoloured with
			// the modifiers that SetItemInfo stored before the request.
			if (bitmap == null) {
				bitmap = ResourceManager.GetInstance().LoadImage(R.drawable.x_image);
				m_iconBitmapSprite.SetNeedToScale(false);
			} else if (m_hslModifier != -1 || m_colorOverlay != -1) {
				bitmap = ResourceManager.CreateModifiedBitmap(bitmap, m_colorOverlay, m_hslModifier);				
			}
			
			m_iconBitmapSprite.Init(bitmap);
			invalidate();
		}
	}	
	 
	/**
	 * Fallback size used by onMeasure, multiplied by the density scale factor.
	 */
	private static final double BACKGROUND_WIDTH = 480;
	private static final double BACKGROUND_HEIGHT = 550;
	
	/**
	 * Item type ids as used by the protocol; m_itemType is compared against them.
	 */
	private static final int ITEM_TYPE_ARMOR = ItemType.ItemTypeEnum.ARMOR;
	private static final int ITEM_TYPE_WEAPON = ItemType.ItemTypeEnum.WEAPON;
	private static final int ITEM_TYPE_SPELL = ItemType.ItemTypeEnum.SPELL;
	/**
	 * Matches none of the protocol ids checked here, so no type-specific rows are drawn.
	 */
	private static final int ITEM_TYPE_INVALID = -1;
		
	private static final String EMPTY_STRING = "";
}
