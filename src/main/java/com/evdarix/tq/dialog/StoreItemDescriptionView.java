/*
 * Shows a store item's stat lines on a custom-drawn view and, for a resuscitation spell, counts
 * down the remaining death cooldown. SetItem stores the item and, while the player is dead, seeds
 * a millisecond timer and its text. Update is then called repeatedly: it shrinks that timer by
 * wall-clock time and invalidates the view about once a second. onDraw reads the item and the
 * current timer text and lays out label and value pairs row by row. The timer fields are shared by
 * these three methods, so Update has nothing to count until SetItem has started a countdown.
 */
package com.evdarix.tq.dialog;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.evdarix.tq.Player;
import com.evdarix.tq.R;
import com.evdarix.tq.consts.Fonts;
import com.evdarix.tq.protocol.ArmorInfo;
import com.evdarix.tq.protocol.Item;
import com.evdarix.tq.protocol.ItemType;
import com.evdarix.tq.protocol.SpellInfo;
import com.evdarix.tq.protocol.SpellType;
import com.evdarix.tq.protocol.WeaponInfo;
import com.evdarix.tq.tutorial.TutorialManager;
import com.evdarix.tq.utils.Formatter;

public class StoreItemDescriptionView extends View
{
	// members
	private Resources	m_resources;
	/**
	 * Label paint; its measured width decides where each value starts on the row.
	 */
	private Paint		m_paint;
	/**
	 * Value paint, with the same size and typeface as the label paint so both share one baseline
	 * and differ only in color.
	 */
	private Paint		m_valuePaint;
	private Item			m_item;
	/**
	 * Pixel step used as the left margin, as the first baseline and as the spacing between rows.
	 */
	private int			m_rowOffset;
	/**
	 * Remaining cooldown in milliseconds; it can drop below zero before Update notices the expiry.
	 */
	private long		m_timer;
	/**
	 * Wall-clock time of the last timer step; zero means the countdown is off and Update does
	 * nothing.
	 */
	private long		m_timerLastUpdateTime;
	/**
	 * When m_timerStr was last rebuilt, so the text changes at most once a second.
	 */
	private long		m_timerStrUpdateTime;
	/**
	 * Cooldown text drawn by onDraw; when null, onDraw shows the spell's full cooldown instead.
	 */
	private String		m_timerStr;
	/**
	 * Reused by onDraw to build value strings without allocating a new builder on every draw.
	 */
	private StringBuilder	m_stringBuilder;
	
	
	public StoreItemDescriptionView(Context context, AttributeSet attributes)
	{
		super(context, attributes);
		
		// get resources
		m_resources = context.getResources();
		// Text is drawn two pixels smaller than the item info dimension.
		float textSize = m_resources.getDimension(R.dimen.item_info_text_size) - 2.0f;
		
		// setup paints
		m_paint = new Paint();
		m_paint.setAntiAlias(true);
		m_paint.setTextAlign(Paint.Align.LEFT);
		m_paint.setColor(Color.parseColor("#f9ebc6"));
		m_paint.setTextSize(textSize);
		m_paint.setTypeface(Fonts.BOLD_CONDENSED);
		
		m_valuePaint = new Paint();
		m_valuePaint.setAntiAlias(true);
		m_valuePaint.setTextAlign(Paint.Align.LEFT);
		m_valuePaint.setColor(Color.parseColor("#f8aa47"));
		m_valuePaint.setTextSize(textSize);
		m_valuePaint.setTypeface(Fonts.BOLD_CONDENSED);

		// setup members
		m_rowOffset = m_resources.getDimensionPixelOffset(R.dimen.item_info_row_offset);
		
		// setup shared between calls
		m_stringBuilder = new StringBuilder();
	}


	/**
	 * Stores the item to draw and, for a resuscitation spell, sets up or disables the cooldown
	 * countdown; for other items the timer fields keep their previous values. No redraw is
	 * requested here.
	 */
	public void SetItem(Item item) 
	{
		m_item = item;
		
		// check for death cooldown
		if (m_item != null && m_item.hasSpellInfo())
		{
			SpellInfo spellInfo = m_item.getSpellInfo();
			int spellType = spellInfo.getSpellType().getType();
			
			// The countdown applies only while the player is dead (HP at or below zero) and the
			// spell has a positive cooldown, given in seconds.
			if (SpellType.SpellTypeEnum.RESUSCITATION == spellType)
			{
				int cooldown = spellInfo.getOpValue();
				
				// if we should display, create an update timer
				if (cooldown > 0 && Player.GetInstance().GetHp() <= 0)
				{
					long timeSinceDeath = System.currentTimeMillis() - Player.GetInstance().GetTimeOfDeath();
					// During the tutorial the elapsed time is forced to zero, so the full cooldown
					// is shown.
					if (TutorialManager.GetInstance().IsRunning())
					{
						timeSinceDeath = 0;
					}
					// The cooldown is in seconds and the elapsed time in milliseconds. Example:
					// cooldown 30, dead for 12500 ms: 12500 <= 30000, elapsed becomes 12 s, the
					// display is max(1, 18) = 18 s and m_timer starts at 18000 ms.
					if (timeSinceDeath <= cooldown * 1000)
					{
						m_timerLastUpdateTime = System.currentTimeMillis();
						// Both timestamps start now, so Update first rebuilds the text a full
						// second later.
						m_timerStrUpdateTime = m_timerLastUpdateTime;
						timeSinceDeath /= 1000;
						// Clamped to at least one second, so a timer that is still running never
						// shows zero.
						long timeToDisplay = Math.max(1, cooldown - timeSinceDeath);
						m_timer = timeToDisplay * 1000;
						m_timerStr = Formatter.ConvertElapsedTimeToString(timeToDisplay);
					}
					// timer has expired
					else
					{
						// show zero time without updating
						m_timerStr = Formatter.ConvertElapsedTimeToString(0);
						// Zero keeps Update from touching the timer, so the zero text stays fixed.
						m_timerLastUpdateTime = 0;
					}
				}
				// disable update of timer
				else
				{
					// When the player is alive or there is no cooldown, onDraw falls back to the
					// static cooldown value.
					m_timerStr = null;
					m_timerLastUpdateTime = 0;
				}
			}
		}
	}


	/**
	 * Steps the countdown by real elapsed wall-clock time rather than by the passed deltaTime. It
	 * redraws when the seconds text is refreshed or the timer ends, so the text can change only as
	 * often as this is called.
	 */
	public void Update(long deltaTime)
	{
		// if we have a timer to display
		if (m_timerLastUpdateTime != 0)
		{
			// if we're still updating
			if (m_timer > 0)
			{
				// update timer
				long currentTime = System.currentTimeMillis();
				// Subtracts the time since the previous call, so a late call catches up in one
				// step.
				m_timer = m_timer - (currentTime - m_timerLastUpdateTime);
				m_timerLastUpdateTime = currentTime;
				
				// if condition for update of string
				if (currentTime - m_timerStrUpdateTime >= 1000)
				{
					// Rounds up to whole seconds: 17400 ms gives (17400+999)/1000 = 18 and 16900
					// ms gives 17; the max keeps 1 as the last value before expiry.
					long timeToDisplay = Math.max(1, (m_timer + 999) / 1000);
					m_timerStrUpdateTime = currentTime;
					m_timerStr = Formatter.ConvertElapsedTimeToString(timeToDisplay);
					// Redraws only when the text changed, not on every call.
					invalidate();
				}
			}
			// we have expired
			else
			{
				// On expiry the timer is switched off and zero is shown once.
				m_timerLastUpdateTime = 0;
				m_timerStr = Formatter.ConvertElapsedTimeToString(0);
				invalidate();
			}
		}
	}


	@Override
	protected void onDraw(Canvas canvas)
	{
		// Nothing is drawn until SetItem has set an item.
		if (m_item != null)
		{
			// drawText positions text by its baseline, so the first baseline sits one row step
			// down from the top.
			float xPos = m_rowOffset;
			float yPos = m_rowOffset;
			
			String title;
			String value;
			int type = m_item.getItemType().getItemType();
			if (ItemType.ItemTypeEnum.ARMOR == type)
			{
				ArmorInfo armor = m_item.getArmorInfo();
				title = m_resources.getString(R.string.armor);
				String.valueOf(armor.getMinArmor());
				
				// draw armor
				canvas.drawText(title, xPos, yPos, m_paint);
				// Each value is drawn right after its label, offset by the label's measured width
				// in the label paint.
				float textWidth = m_paint.measureText(title);
				// Clears the shared builder before reuse. Example: armor 3 and 7 gives "3 - 7".
				m_stringBuilder.delete(0, m_stringBuilder.length());
				value = m_stringBuilder.append(armor.getMinArmor()).append(" ").append("-").append(" ").append(armor.getMaxArmor()).toString();
				canvas.drawText(value, xPos + textWidth, yPos, m_valuePaint);
			}
			else if (ItemType.ItemTypeEnum.WEAPON == type)
			{
				WeaponInfo weapon = m_item.getWeaponInfo();
				title = m_resources.getString(R.string.damage);
				
				// draw weapon
				canvas.drawText(title, xPos, yPos, m_paint);
				float textWidth = m_paint.measureText(title);
				m_stringBuilder.delete(0, m_stringBuilder.length());
				// Example: damage 4 to 9 with bonus 2 gives "4 - 9 (+2)"; a bonus of zero or less
				// adds nothing.
				m_stringBuilder.append(weapon.getMinDamage()).append(" ").append("-").append(" ").append(weapon.getMaxDamage());
				int mod = weapon.getBonusDamage();
				if (mod > 0)
				{
					m_stringBuilder.append(" ").append("(").append("+").append(mod).append(")");
				}
				value = m_stringBuilder.toString();
				canvas.drawText(value, xPos + textWidth, yPos, m_valuePaint);
				
				// draw interval
				int interval = weapon.getAttackInterval();
				if (interval > 0)
				{
					// Optional rows advance y only when they are drawn, so a missing row leaves no
					// gap.
					yPos += m_rowOffset;
					title = m_resources.getString(R.string.attack_interval);
					value = String.valueOf(interval);
					
					// draw
					canvas.drawText(title, xPos, yPos, m_paint);
					textWidth = m_paint.measureText(title);
					canvas.drawText(value, xPos + textWidth, yPos, m_valuePaint);								
				}
				
				// draw range
				int range = m_item.getRange();
				if (range > 0)
				{
					yPos += m_rowOffset;
					title = m_resources.getString(R.string.range);
					value = Formatter.ConvertDistanceToString(range);
					
					// draw
					canvas.drawText(title, xPos, yPos, m_paint);
					textWidth = m_paint.measureText(title);
					canvas.drawText(value, xPos + textWidth, yPos, m_valuePaint);								
				}
			}
			else if (ItemType.ItemTypeEnum.SPELL == type)
			{
				SpellInfo spell = m_item.getSpellInfo();
				int spellType = spell.getSpellType().getType();
				int energyCost = spell.getEnergyCost();
				int range = m_item.getRange();
				
				// Each spell kind draws an optional energy cost row, then its main effect row,
				// then an optional range row; resuscitation adds a cooldown row.
				if (SpellType.SpellTypeEnum.ENERGY_REFILL == spellType)
				{
					// draw energy
					if (energyCost > 0)
					{
						title = m_resources.getString(R.string.energy_cost);
						value = String.valueOf(energyCost);
						canvas.drawText(title, xPos, yPos, m_paint);
						float textWidth = m_paint.measureText(title);
						canvas.drawText(value, xPos + textWidth, yPos, m_valuePaint);
						yPos += m_rowOffset;	// advance to next row
					}
							
					// draw restore
					title = m_resources.getString(R.string.restores);
					// Here opValue is the amount of energy restored.
					value = String.valueOf(spell.getOpValue()) + " " + "EP";
					canvas.drawText(title, xPos, yPos, m_paint);
					float textWidth = m_paint.measureText(title);
					canvas.drawText(value, xPos + textWidth, yPos, m_valuePaint);
					
					// draw range
					if (range > 0)
					{
						yPos += m_rowOffset;
						title = m_resources.getString(R.string.range);
						value = Formatter.ConvertDistanceToString(range);
						
						// draw
						canvas.drawText(title, xPos, yPos, m_paint);
						textWidth = m_paint.measureText(title);
						canvas.drawText(value, xPos + textWidth, yPos, m_valuePaint);
					}					
				}
				else if (SpellType.SpellTypeEnum.HEALING == spellType)
				{
					// draw energy
					if (energyCost > 0)
					{
						title = m_resources.getString(R.string.energy_cost);
						value = String.valueOf(energyCost);
						canvas.drawText(title, xPos, yPos, m_paint);
						float textWidth = m_paint.measureText(title);
						canvas.drawText(value, xPos + textWidth, yPos, m_valuePaint);
						yPos += m_rowOffset;	// advance to next row
					}
							
					// draw restore
					title = m_resources.getString(R.string.restores);
					// Here opValue is the amount of HP restored.
					value = String.valueOf(spell.getOpValue()) + " " + "HP";
					canvas.drawText(title, xPos, yPos, m_paint);
					float textWidth = m_paint.measureText(title);
					canvas.drawText(value, xPos + textWidth, yPos, m_valuePaint);
					
					// draw range
					if (range > 0)
					{
						yPos += m_rowOffset;
						title = m_resources.getString(R.string.range);
						value = Formatter.ConvertDistanceToString(range);
						
						// draw
						canvas.drawText(title, xPos, yPos, m_paint);
						textWidth = m_paint.measureText(title);
						canvas.drawText(value, xPos + textWidth, yPos, m_valuePaint);
					}					
				}
				else if (SpellType.SpellTypeEnum.INVISIBILITY == spellType)
				{
					// draw energy
					if (energyCost > 0)
					{
						title = m_resources.getString(R.string.energy_cost);
						value = String.valueOf(energyCost);
						canvas.drawText(title, xPos, yPos, m_paint);
						float textWidth = m_paint.measureText(title);
						canvas.drawText(value, xPos + textWidth, yPos, m_valuePaint);
						yPos += m_rowOffset;	// advance to next row
					}
							
					// draw duration
					title = m_resources.getString(R.string.duration);
					// opValue is multiplied by 60 before being formatted as elapsed seconds, so it
					// is read as minutes: 5 becomes 300.
					value = Formatter.ConvertElapsedTimeToString(spell.getOpValue() * 60);
					canvas.drawText(title, xPos, yPos, m_paint);
					float textWidth = m_paint.measureText(title);
					canvas.drawText(value, xPos + textWidth, yPos, m_valuePaint);
					
					// draw range
					if (range > 0)
					{
						yPos += m_rowOffset;
						title = m_resources.getString(R.string.range);
						value = Formatter.ConvertDistanceToString(range);
						
						// draw
						canvas.drawText(title, xPos, yPos, m_paint);
						textWidth = m_paint.measureText(title);
						canvas.drawText(value, xPos + textWidth, yPos, m_valuePaint);
					}					
				}
				else if (SpellType.SpellTypeEnum.RESUSCITATION == spellType)
				{
					// draw energy
					if (energyCost > 0)
					{
						title = m_resources.getString(R.string.energy_cost);
						value = String.valueOf(energyCost);
						canvas.drawText(title, xPos, yPos, m_paint);
						float textWidth = m_paint.measureText(title);
						canvas.drawText(value, xPos + textWidth, yPos, m_valuePaint);
						yPos += m_rowOffset;	// advance to next row
					}
							
					// draw restore
					title = m_resources.getString(R.string.restores);
					// The restore value comes from a string resource rather than from opValue,
					// which this spell uses as its cooldown.
					value = m_resources.getString(R.string.full_hp);
					canvas.drawText(title, xPos, yPos, m_paint);
					float textWidth = m_paint.measureText(title);
					canvas.drawText(value, xPos + textWidth, yPos, m_valuePaint);
					
					// draw range
					if (range > 0)
					{
						yPos += m_rowOffset;
						title = m_resources.getString(R.string.range);
						value = Formatter.ConvertDistanceToString(range);
						
						// draw
						canvas.drawText(title, xPos, yPos, m_paint);
						textWidth = m_paint.measureText(title);
						canvas.drawText(value, xPos + textWidth, yPos, m_valuePaint);
					}
					
					// draw death cooldown
					int cooldown = spell.getOpValue();
					if (cooldown > 0)
					{
						yPos += m_rowOffset;
						title = m_resources.getString(R.string.death_cooldown);
						canvas.drawText(title, xPos, yPos, m_paint);
						textWidth = m_paint.measureText(title);						
						// Shows the live countdown text from SetItem and Update when one exists,
						// otherwise the full cooldown.
						if (m_timerStr != null)
						{
							canvas.drawText(m_timerStr, xPos + textWidth, yPos, m_valuePaint);						
						}
						else
						{
							value = Formatter.ConvertElapsedTimeToString(cooldown);
							canvas.drawText(value, xPos + textWidth, yPos, m_valuePaint);							
						}
					}				
				}
				else if (SpellType.SpellTypeEnum.TELEPORTATION == spellType)
				{
					// draw energy
					if (energyCost > 0)
					{
						title = m_resources.getString(R.string.energy_cost);
						value = String.valueOf(energyCost);
						canvas.drawText(title, xPos, yPos, m_paint);
						float textWidth = m_paint.measureText(title);
						canvas.drawText(value, xPos + textWidth, yPos, m_valuePaint);
						yPos += m_rowOffset;	// advance to next row
					}
							
					// draw duration
					title = m_resources.getString(R.string.duration);
					// Same minutes-to-seconds conversion as the invisibility duration.
					value = Formatter.ConvertElapsedTimeToString(spell.getOpValue() * 60);
					canvas.drawText(title, xPos, yPos, m_paint);
					float textWidth = m_paint.measureText(title);
					canvas.drawText(value, xPos + textWidth, yPos, m_valuePaint);
					
					// draw range
					if (range > 0)
					{
						yPos += m_rowOffset;
						title = m_resources.getString(R.string.range);
						value = Formatter.ConvertDistanceToString(range);
						
						// draw
						canvas.drawText(title, xPos, yPos, m_paint);
						textWidth = m_paint.measureText(title);
						canvas.drawText(value, xPos + textWidth, yPos, m_valuePaint);
					}					
				}				
			}
		}
	}
	
}
