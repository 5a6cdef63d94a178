package com.evdarix.tq.tutorial;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.RelativeLayout;

import com.evdarix.tq.AnimatedSprite;
import com.evdarix.tq.ConnectionManager;
import com.evdarix.tq.DatabaseManager;
import com.evdarix.tq.GameActivity;
import com.evdarix.tq.GameFrameView;
import com.evdarix.tq.Player;
import com.evdarix.tq.R;
import com.evdarix.tq.ResourceManager;
import com.evdarix.tq.consts.StringTable;
import com.evdarix.tq.dialog.TQDialog;
import com.evdarix.tq.protocol.Arena;
import com.evdarix.tq.protocol.ArmorInfo;
import com.evdarix.tq.protocol.ArmorInfo.ArmorType;
import com.evdarix.tq.protocol.Bearing;
import com.evdarix.tq.protocol.Creature;
import com.evdarix.tq.protocol.Gender;
import com.evdarix.tq.protocol.Gender.GenderEnum;
import com.evdarix.tq.protocol.GetItemInfoResponse;
import com.evdarix.tq.protocol.GetStoreItemsResponse;
import com.evdarix.tq.protocol.GetUserExInfoResponse;
import com.evdarix.tq.protocol.GetUserExInfoWithItemsResponse;
import com.evdarix.tq.protocol.GetUserInfoResponse;
import com.evdarix.tq.protocol.GetUserStorageResponse;
import com.evdarix.tq.protocol.GetWorldCreatureInfoResponse;
import com.evdarix.tq.protocol.Item;
import com.evdarix.tq.protocol.ItemSlot;
import com.evdarix.tq.protocol.ItemSlot.ItemSlotEnum;
import com.evdarix.tq.protocol.ItemType;
import com.evdarix.tq.protocol.ItemType.ItemTypeEnum;
import com.evdarix.tq.protocol.PickItemResponse;
import com.evdarix.tq.protocol.ProtocolMessagesIds;
import com.evdarix.tq.protocol.RaceType;
import com.evdarix.tq.protocol.RaceType.RaceTypeEnum;
import com.evdarix.tq.protocol.ResponseAttackTarget;
import com.evdarix.tq.protocol.SellItemResponse;
import com.evdarix.tq.protocol.SpellInfo;
import com.evdarix.tq.protocol.SpellType;
import com.evdarix.tq.protocol.SpellType.SpellTypeEnum;
import com.evdarix.tq.protocol.StoreItem;
import com.evdarix.tq.protocol.User;
import com.evdarix.tq.protocol.UserExInfoItem;
import com.evdarix.tq.protocol.UserItem;
import com.evdarix.tq.protocol.WorldCreature;
import com.evdarix.tq.protocol.WorldCreatureAttack;
import com.evdarix.tq.protocol.WorldCreatureState;
import com.evdarix.tq.protocol.WorldItem;
import com.evdarix.tq.utils.FlurryUtil;
import com.evdarix.tq.utils.Formatter;

import java.util.Map;
import java.util.Vector;

import net.jarlehansen.protobuf.javame.AbstractOutputWriter;
import org.osmdroid.util.GeoPoint;

public class TutorialManager
{
	private Resources 								m_resources;
	private String 									m_errorMessage;
	private ConnectionManager.Listener 				m_listener;
	private TutorialWindow							m_tutorialWindow;
	private GameFrameView							m_gameFrameView;
	private GameActivity							m_gameActivity;	 
	private TutorialView							m_tutorialView;
	private TutorialPhase							m_currentPhase;
	private long									m_startTime;
	
	private long									m_responseMessageDelay;
	private AbstractOutputWriter					m_responseMessage;
	private int										m_responseMessageId;
	
	private GetStoreItemsResponse					m_getStoreItemsResponse;
	private UserItem								m_resurrectionUserItem;
	private UserItem								m_teleportationUserItem;
	private SellItemResponse						m_sellItemResponse;
	
	private WorldItem.Builder						m_worldItemBuilder;
	private PickItemResponse						m_pickItemResponse;
	
	private WorldItem.Builder						m_secondWorldItemBuilder;
	private PickItemResponse						m_secondePickItemResponse;
	
	private User.Builder							m_userBuilder;
	private User.Builder							m_secondUserBuilder;
	private GetUserExInfoWithItemsResponse			m_userExInfoWithItemsResponse;	
	private GetUserExInfoResponse.Builder			m_userExInfoResponseBuilder;
	private GetUserStorageResponse.Builder			m_userStorageResponseBuilder;	
	private GetUserInfoResponse						m_userInfoResponse;
	private GetItemInfoResponse						m_secondItemInfoResponse;
	private Arena									m_arena;
	
	private WorldCreature.Builder					m_worldCreatureBuilder;
	private GetWorldCreatureInfoResponse			m_worldCreatureInfoResponse;
	private GetWorldCreatureInfoResponse.Builder	m_worldCreatureInfoResponseBuilder;
	private String									m_creatureName;
	private GeoPoint								m_creatureGeoPoint;
	
	private AnimatedSprite							m_animatedArrow;
	
	private boolean									m_drawArrow;
	private boolean									m_needToInvalidateView;
	
	private Bitmap									m_2dArrow;
	private Bitmap									m_3dArrow;
	
	public void Init(GameActivity gameActivity, GameFrameView gameFrameView, 
			ConnectionManager.Listener listener)
	{
		m_gameActivity = gameActivity;
		m_listener = listener;
		
		Context context = m_gameActivity.getApplicationContext();
        m_resources = context.getResources();
        m_errorMessage = m_resources.getString(R.string.error_message);
        
        m_gameFrameView = gameFrameView;
        m_tutorialView = new TutorialView(context);
        // The tutorial view fills the whole game frame on both axes.
        m_gameFrameView.addView(m_tutorialView, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT));
		
        m_tutorialWindow = new TutorialWindow(context);
        // The progress bar starts at 1 of 15 because of the IncProgress call right after this.
        m_tutorialWindow.SetProgressMax(15);
        m_tutorialWindow.IncProgress();
		m_tutorialWindow.SetExitButtonOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				// Leaving before the FINISH phase asks for confirmation and logs how far the user
				// got. At FINISH the tutorial ends straight away and is logged as finished.
				if (TutorialPhase.FINISH != m_currentPhase)
				{
					new TQDialog.Builder(m_gameActivity)
						.SetMessage(m_resources.getString(R.string.exit_tutorial_message))
						.SetPositiveButton(R.drawable.yes_btn, 
								new DialogInterface.OnClickListener() 
								{
									public void onClick(DialogInterface dialog, int id) 
									{
										Map<String, String> parameters = FlurryUtil.GetClearedMap();
										// The literal 15 must stay equal to the value passed to
										// SetProgressMax, or the logged phase will read as
										// something like "7/12" against a different maximum.
										parameters.put("phase", (new StringBuilder(Integer.toString(m_tutorialWindow.GetCurrentProgress())).append("/").append(15)).toString());
										// Elapsed time is converted from milliseconds to whole
										// seconds by integer division, so 95,999 ms logs as 95 s.
										parameters.put("time", Formatter.ConvertElapsedTimeWithDaysToString((System.currentTimeMillis() - m_startTime)/1000));
										FlurryUtil.LogEvent("Exit tutorial before finish.", parameters);
										
										finishTutorial();
                                        dialog.dismiss();
                                    }
                                }
			            )
			            .SetNegativeButton(R.drawable.no_btn, 
		            		new DialogInterface.OnClickListener() 
			            	{
			            		public void onClick(DialogInterface dialog, int id) 
			            		{
			            			dialog.dismiss();
			                    }
                            }
                        )
                        .Show();
				}
				else
				{
					Map<String, String> parameters = FlurryUtil.GetClearedMap();
					parameters.put("time", Formatter.ConvertElapsedTimeWithDaysToString((System.currentTimeMillis() - m_startTime)/1000));
					FlurryUtil.LogEvent("Finish tutorial.", parameters);
					
					finishTutorial();
				}
			}
		});
		
		m_tutorialWindow.SetNextButtonOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				// Only WELCOME and ATTACK_DIALOG_DESCRIPTION move to a new phase here. The other
				// cases leave the phase alone and hand off to the close handlers or to the queued
				// response. Phases not listed do nothing when Next is pressed.
				TutorialPhase newPhase = null;
				
				switch (m_currentPhase)
				{
				case WELCOME:
					newPhase = TutorialPhase.SCAN_FOR_ITEMS_SELECT_STATE;
					// Hide Next before the phase changes, so the scan phase does not show it.
					m_tutorialWindow.SetNextButtonVisibility(View.GONE);
					m_tutorialWindow.dismiss();
					break;
				case CREATURE_INFO_SENSE_RANGE:
					m_gameFrameView.CloseCurrentPanel();
					onCloseCreatureInfoDialog();
					break;
				case ATTACK_DIALOG_DESCRIPTION:
					newPhase = TutorialPhase.ATTACK_SELECT_DEFENSE_TARGET;
					m_tutorialWindow.SetNextButtonVisibility(View.GONE);
					break;
				case ATTACK_TIMER_DESCRIPTION:
					m_drawArrow = false;
					Player player = Player.GetInstance();
					int damage = m_worldCreatureInfoResponse.getCreature().getMaxDamage();
					
					// The fake attack hits for the creature's maximum damage, and the remaining HP
					// is worked out here rather than read back. With 20 HP and a max damage of 3,
					// the message reports 17 HP left. Creature id 1 and world creature id -4 must
					// match the values built for the creature further down.
					m_responseMessage = WorldCreatureAttack.newBuilder()
						.setCreatureId(1)
						.setName(m_creatureName)
						.setAttackeeId((int)player.GetId())
						.setAttackTarget(ResponseAttackTarget.newBuilder()
								.setTarget(ResponseAttackTarget.AttackTargetEnum.HEAD)
								.build())
						.setDamage(damage)
						.setIsAttackBlocked(false)
						.setLatitude(m_creatureGeoPoint.GetLatitude())
						.setLongitude(m_creatureGeoPoint.GetLongitude())
						.setRemainHp(player.GetHp() - damage)
						.setWorldCreatureId(-4)
						.build();
					// Nothing is sent from this point. The message and its id are stored as the
					// pending response, which Init starts out as null and -1.
					m_responseMessageId = ProtocolMessagesIds.ProtocolMessagesIdsEnum.WORLD_CREATURE_ATTACK;
					m_tutorialWindow.dismiss();
					m_tutorialWindow.SetNextButtonEnabled(false);
					break;
				case WIN_BATTLE_DIALOG:
					m_gameFrameView.CloseWinningBattleDialog();
					onCloseWinDialog();
					break;
				case FINISH:
					Map<String, String> parameters = FlurryUtil.GetClearedMap();
					parameters.put("time", Formatter.ConvertElapsedTimeWithDaysToString((System.currentTimeMillis() - m_startTime)/1000));
					FlurryUtil.LogEvent("Finish tutorial.", parameters);
					
					finishTutorial();
					break;
				default:
					break;
				}

				if (null != newPhase)
				{
					setCurrentTutorialPhase(newPhase);
				}
			}
		});
        
        // Start with no pending response: a null message, id -1 and no delay.
        m_responseMessage = null;
        m_responseMessageId = -1;
        m_responseMessageDelay = 0;
        
        DatabaseManager db = DatabaseManager.GetInstance();
        String userName = db.Select("UserName");
        String strLatitude = db.Select("latitude");
        String strLongitude = db.Select("longitude");
        
        
        // The display name falls back in order: the stored name, then the player's name, then
        // "Elf". Both null and empty strings count as missing.
        if ((null == userName) || ("".equals(userName)))
        {
        	userName = Player.GetInstance().GetName();
        }
        if ((null == userName) || ("".equals(userName)))
        {
        	userName = "Elf";
        }
        
        double latitude;
        if ((null != strLatitude) && (!"".equals(strLatitude)))
        {
        	// Null or empty stored coordinates become 0.0. Any other text that is not a number
        	// makes parseDouble throw NumberFormatException, and Init stops here.
        	latitude = Double.parseDouble(strLatitude);
        }
        else
        {
        	latitude = 0.0;
        }
        
        double longitude;
        if ((null != strLongitude) && (!"".equals(strLongitude)))
        {
        	longitude = Double.parseDouble(strLongitude);
        }
        else
        {
        	longitude = 0.0;
        }
        
        // Five entries, all -1, for the tutorial player's item ids.
        Vector<Integer> itemsIds = new Vector<Integer>();
        for (int i=0; i < 5; ++i)
        {
        	itemsIds.add(-1);
        }
        // The tutorial player starts with a fixed profile: level 1, 100 gold, 20/20 HP and 100/100
        // EP. The home position and the current position are both set to the stored location.
        m_userInfoResponse = GetUserInfoResponse.newBuilder()
			.setUserName(userName)
			.setGender(Gender.newBuilder().setGender(Player.m_gender).build())
			.setRaceType(RaceType.newBuilder().setRaceType(Player.m_raceType).build())
			.setHome_latitude(latitude)
			.setHome_longitude(longitude)
			.setLatitude(latitude) 
			.setLongitude(longitude)
			.setLevel(1) 
			.setGold(100) 
			.setGems(0) 
			.setIsAlive(true) 
			.setEp(100) 
			.setMaxEp(100) 
			.setHp(20) 
			.setMaxHp(20) 
			.setXp(0)
			.setCanChangeHome(true)
			.setAttackRange(200)
			.setDefenseTarget(ResponseAttackTarget.newBuilder()
					.setTarget(ResponseAttackTarget.AttackTargetEnum.HEAD).build())
			.setBearing(Bearing.newBuilder().setBearing(Bearing.bearingEnum.S).build())
			.setItemsIds(itemsIds)
			.setScanRange(1000) 
			.setDigRange(1000) 
			.setHealingFactor(2) 
			.setEnergyFactor(4) 
			.setNextLevelXp(500) 
			.setPrevLevelXp(0) 
			.setSecondsAfterDeathForResurrect(60)
			.setHomeRange(30000)
			.build();
        
        // The arena box spans 27.993818 - 27.975818 = 0.018 degrees of latitude and 86.933296 -
        // 86.912876 = 0.02042 degrees of longitude.
        m_arena = Arena.newBuilder()
			.setArenaId(1)
			.setName("Isil Telemmait\u00eb")
			.setDesc("Mount Everest")
			.setMinLat(27.975818)
			.setMinLon(86.912876)
			.setMaxLat(27.993818)
			.setMaxLon(86.933296)
			.build();
        
        // The creature starts with 6 of 20 HP. The same id, world id and HP are reused in the info
        // response below, so the two must be changed together.
        int creatureId = 1;
        int creatureHp = 6;
        int creatureMaxHp = 20;
        int creatureLevel = 1;
        m_creatureName = StringTable.GetInstance().GetString("Goblin");
        int creatureSpeed = 2;
        long worldCreatureId = -4;
        m_worldCreatureBuilder = WorldCreature.newBuilder()
        	.setCreatureId(creatureId)
        	.setCreatureState(WorldCreatureState.newBuilder()
        			.setState(WorldCreatureState.CreatureState.WanderAround).build())
        	.setHp(creatureHp)
        	.setMaxHp(creatureMaxHp)
        	.setLevel(creatureLevel)
        	.setName(m_creatureName)
        	.setSecondsToDeletion((60 * 60 * 24 * 7) * 1000)
        	.setSpeed(creatureSpeed)
        	.setWorldCreatureId(worldCreatureId);
        
        int creatureEp = 5;
        int creatureXp = 38;
        int creatureMinDamage = 1;
        int creatureMaxDamage = 3;
        int creatureAttackRange = 200;
        int creatureSenseRange = 300;
        int fearFactor = 10;
        int aggression = 50;
        
        Creature creature = Creature.newBuilder()
			.setId(creatureId)
			.setName(m_creatureName)
			.setLevel(creatureLevel)
			.setMaxHp(creatureMaxHp)
			.setEp(creatureEp)
			.setXp(creatureXp)
			.setMinDamage(creatureMinDamage)
			.setMaxDamage(creatureMaxDamage)
			.setAttackRange(creatureAttackRange)
			.setSenseRange(creatureSenseRange)
			.setSpeed(creatureSpeed)
			.setFearFactor(fearFactor)
			.setHealingFactor(2)
			.setAggression(aggression)
			.build();
        
        // The info response shares world creature id -4 and HP 6 with m_worldCreatureBuilder.
        m_worldCreatureInfoResponseBuilder = GetWorldCreatureInfoResponse.newBuilder()
        	.setWorldCreatureId(worldCreatureId)
        	.setHp(creatureHp)
        	.setCreature(creature);
        
        int worldItemId = 1;
        String itemName = StringTable.GetInstance().GetString("Gold");
        long itemWorldId = -3;
        int itemAmount = 10;
       
        m_worldItemBuilder = WorldItem.newBuilder()
			.setItemId(worldItemId)
			.setName(itemName)
			.setWorldItemId(itemWorldId)
			.setAmount(itemAmount)
			.setSecondsToDeletion((60 * 60 * 24 * 7) * 1000);

        ItemSlot itemSlot = ItemSlot.newBuilder()
			.setItemSlot(ItemSlotEnum.RIGHT_HAND)
			.build();
        
        // World item id -3 and amount 10 repeat the values on m_worldItemBuilder, so picking up
        // the gold reports the same pile that was placed.
        m_pickItemResponse = PickItemResponse.newBuilder()
        	.setWorldItemId(itemWorldId)
			.setGoldAmount(itemAmount)
			.build();
        
        // The cuirass occupies 1 by 2 storage cells. These sizes are reused for the picked-up user
        // item.
        int itemWidth = 1;
        int itemHeight = 2;
        
        int secondItemId = 1501;
        String secondItemName = StringTable.GetInstance().GetString("Bronze Cuirass");
        long secondItemDesc = 150050000000L;
        int secondImageId = 118;
        int secondItemWeight = 40;
        int secondItemMinimumLevel = 2;
        
        m_secondItemInfoResponse = GetItemInfoResponse.newBuilder()
	        .setItem(Item.newBuilder()
	        		.setId(secondItemId)
	    			.setName(secondItemName)
	    			.setDesc("")
	    			.setGoldValue(50)
	    			.setGemsValue(0)
	    			.setMinimumLevel(secondItemMinimumLevel)
	    			.setWidth(itemWidth)
	    			.setHeight(itemHeight)
	    			.setWeight(secondItemWeight)
	    			.setImageId(secondImageId)
	    			.setColorOverlay(secondItemDesc)
	    			.setItemAllowedSlot(ItemSlot.newBuilder().setItemSlot(ItemSlotEnum.CHEST).build())
	                .setRaceType(RaceType.newBuilder().setRaceType(RaceTypeEnum.ALL_RACES).build())
	                .setGender(Gender.newBuilder().setGender(GenderEnum.ALL_GENDERS).build())
	                .setItemType(ItemType.newBuilder().setItemType(ItemTypeEnum.ARMOR).build())
	                .setArmorInfo(ArmorInfo.newBuilder()
	                		.setArmorType(ArmorType.CUIRASS)
	                		.setMinArmor(0)
	                		.setMaxArmor(1)
	                		.build())
	        				.build())
        					.build();
        
        m_secondWorldItemBuilder = WorldItem.newBuilder()
			.setItemId(secondItemId)
			.setName(secondItemName)
			.setImageId(secondImageId)
			.setColorOverlay(secondItemDesc)
			.setWorldItemId(-5)
			.setSecondsToDeletion((60 * 60 * 24 * 7) * 1000);
        
        // Storage slot (0,0). The later resurrection item is also built with this slot object.
        itemSlot = ItemSlot.newBuilder()
			.setItemSlot(ItemSlotEnum.STORAGE)
			.setSlotX(0)
			.setSlotY(0)
			.build();
        
        Gender gender = Gender.newBuilder()
    		.setGender(GenderEnum.ALL_GENDERS)
    		.build();
        
        RaceType raceType = RaceType.newBuilder()
        	.setRaceType(RaceTypeEnum.ALL_RACES)
        	.build();
        
        // This world item id must equal the -5 given to m_secondWorldItemBuilder, and user item id
        // -6 must equal the id in m_sellItemResponse. Together they link the dropped cuirass, the
        // picked-up item and the item that is later sold.
        m_secondePickItemResponse = PickItemResponse.newBuilder()
			.setWorldItemId(-5)
			.setUserItem(UserItem.newBuilder()
					.setAllowedItemSlot(m_secondItemInfoResponse.getItem().getItemAllowedSlot())
					.setMinimumLevel(secondItemMinimumLevel)
					.setName(secondItemName)
					.setRaceType(raceType)
					.setGender(gender)
					.setItemSlot(itemSlot)
					.setItemWidth(itemWidth)
					.setItemHeight(itemHeight)
					.setItemId(secondItemId)
					.setImageId(secondImageId)
		            .setItemType(ItemType.newBuilder().setItemType(ItemTypeEnum.ARMOR).build())
					.setUserItemId(-6)
					.build())
	        		.build();
        
        m_sellItemResponse = SellItemResponse.newBuilder()
			.setItemId(secondItemId)
			.setGold(50)
			.setGems(0)
			.setUserItemId(-6)
			.setSuccess(true)
			.build();
        
        UserItem userItem = UserItem.newBuilder()
			.setName(StringTable.GetInstance().GetString("Minor Healing Potion"))
			.setAllowedItemSlot(ItemSlot.newBuilder().setItemSlot(ItemSlotEnum.EMPTY_SPOT).build())
			.setGender(Gender.newBuilder().setGender(GenderEnum.ALL_GENDERS).build())
			.setItemSlot(ItemSlot.newBuilder().setItemSlot(ItemSlotEnum.ONLINE_STORAGE).setSlotX(3).setSlotY(0).build())
			.setItemHeight(1)
			.setItemId(1000)
			.setItemType(ItemType.newBuilder().setItemType(ItemTypeEnum.SPELL).build())
			.setItemWidth(1)
			.setMinimumLevel(1)
			.setRaceType(RaceType.newBuilder().setRaceType(RaceTypeEnum.ALL_RACES).build())
			.setSpellInfo(SpellInfo.newBuilder()
				.setDuration(0)
				.setSpellType(SpellType.newBuilder().setType(SpellTypeEnum.HEALING).build())
				.setOpValue(40)
				.build())
			.setUserItemId(-1)
			.build();
        // Both storage grids are 5 by 4, which gives cells x 0 to 4 and y 0 to 3.
        m_userStorageResponseBuilder = GetUserStorageResponse.newBuilder()
			.setStorageWidth(5)
			.setStorageHeight(4)
			.setOnlineStorageWidth(5)
			.setOnlineStorageHeight(4)
			.addElementItems(userItem);
        
        int userEp = 102;
        int userHp = 52;
        int userLevel = 3;
        int userMaxEp = 150;
        int userGems = 5;
        int userGold = 242;
        int userXp = 550;
        Vector<Integer> userItemsIds = new Vector<Integer>();
        userItemsIds.add(-1);
        userItemsIds.add(-1);
        userItemsIds.add(-1);
        userItemsIds.add(-1);
        // Four -1 entries followed by item id 2, one entry per item slot of this user.
        userItemsIds.add(2);
        
        // This other user's builder, its extended info builders and its item response all share
        // user id -7 and the same HP, EP, level, gold and gems. Any change must be made to all of
        // them.
        m_userBuilder = User.newBuilder()
			.setEp(userEp)
			.setGender(Gender.newBuilder().setGender(GenderEnum.MALE).build())
			.setHp(userHp)
			.setLevel(userLevel)
			.setMaxEp(userMaxEp)
			.setMaxHp(60)
			.setRaceType(RaceType.newBuilder().setRaceType(RaceTypeEnum.NIGHT).build())
			.setUserId(-7)
			.setUserName("Gulduron")
			.setItemsIds(userItemsIds);
        
        m_userExInfoResponseBuilder = GetUserExInfoResponse.newBuilder()
			.setEp(userEp)
			.setGems(userGems)
			.setGold(userGold)
			.setHp(userHp)
			.setLevel(userLevel)
			.setMaxEp(userMaxEp)
			.setMaxHp(userHp)
			.setXp(userXp)
			.setUserId((int)-7);
        
        m_userExInfoWithItemsResponse = GetUserExInfoWithItemsResponse.newBuilder()
        	.setEp(userEp)
			.setGems(userGems)
			.setHasWeapon(true)
			.setHp(userHp)
			.setUserId(-7)
			.setXp(userXp)
			.setGold(userGold)
			.addElementItems(UserExInfoItem.newBuilder()
					.setItemId(102)
					.setItemSlot(ItemSlot.newBuilder()
							.setItemSlot(ItemSlotEnum.RIGHT_HAND)
							.build())
							.build())
							.build();
        
        // The second user has id -8, which keeps it apart from -7 and from the tutorial's item and
        // creature ids.
        m_secondUserBuilder = User.newBuilder()
			.setEp(65)
			.setGender(Gender.newBuilder().setGender(GenderEnum.FEMALE).build())
			.setHp(20)
			.setLevel(1)
			.setMaxEp(100)
			.setMaxHp(20)
			.setRaceType(RaceType.newBuilder().setRaceType(RaceTypeEnum.DAY).build())
			.setUserId(-8)
			.setUserName("Dolien");

        StringTable strTable = StringTable.GetInstance();
        Vector<StoreItem> imtes = new Vector<StoreItem>();
        
		// Store items share one gender and race object allowing all genders and races. They are
		// all 1 by 1 spells with no weight.
		StoreItem item1 = StoreItem.newBuilder()
				.setGoldPrice(10)
				.setGemsPrice(0)
				.setItem(Item.newBuilder()
						.setId(1001)
						.setName(strTable.GetString("Minor Energy Potion"))
						.setDesc("")
						.setGoldValue(5)
						.setGemsValue(0)
						.setGender(gender)
						.setRaceType(raceType)
						.setMinimumLevel(1)
						.setWidth(1)
						.setHeight(1)
						.setWeight(0)
				        .setItemType(ItemType.newBuilder().setItemType(ItemTypeEnum.SPELL).build())
						.setItemAllowedSlot(ItemSlot.newBuilder().setItemSlot(ItemSlotEnum.EMPTY_SPOT).build())
						.setSpellInfo(SpellInfo.newBuilder()
								.setSpellType(SpellType.newBuilder().setType(SpellTypeEnum.ENERGY_REFILL).build())
								.setOpValue(80)
								.build())
						.build())
				.build();
		
		StoreItem item2 = StoreItem.newBuilder()
				.setGoldPrice(15)
				.setGemsPrice(0)
				.setItem(Item.newBuilder()
						.setId(1000)
						.setName(strTable.GetString("Minor Healing Potion"))
						.setDesc("")
						.setGoldValue(7)
						.setGemsValue(0)
						.setGender(gender)
						.setRaceType(raceType)
						.setMinimumLevel(1)
						.setWidth(1)
						.setHeight(1)
						.setWeight(0)
				        .setItemType(ItemType.newBuilder().setItemType(ItemTypeEnum.SPELL).build())
						.setItemAllowedSlot(ItemSlot.newBuilder().setItemSlot(ItemSlotEnum.EMPTY_SPOT).build())
						.setSpellInfo(SpellInfo.newBuilder()
								.setSpellType(SpellType.newBuilder().setType(SpellTypeEnum.HEALING).build())
								.setOpValue(15)
								.build())
						.build())
				.build();
		
		StoreItem item3 = StoreItem.newBuilder()
		.setGoldPrice(20)
		.setGemsPrice(0)
		.setItem(Item.newBuilder()
				.setId(1003)
				.setName(strTable.GetString("Minor Resurrection"))
				.setDesc("")
				.setGoldValue(10)
				.setGemsValue(0)
				.setGender(gender)
				.setRaceType(raceType)
				.setMinimumLevel(1)
				.setWidth(1)
				.setHeight(1)
				.setWeight(0)
		        .setItemType(ItemType.newBuilder().setItemType(ItemTypeEnum.SPELL).build())
				.setItemAllowedSlot(ItemSlot.newBuilder().setItemSlot(ItemSlotEnum.EMPTY_SPOT).build())
				.setSpellInfo(SpellInfo.newBuilder()
						.setSpellType(SpellType.newBuilder().setType(SpellTypeEnum.RESUSCITATION).build())
						.setMaximumLevel(2)
						.setOpValue(30)
						.build())
				.build())
				.build();
		
		// This spell info is shared with m_teleportationUserItem, so the store entry and the owned
		// item cannot drift apart.
		SpellInfo teleportationSpellInfo = SpellInfo.newBuilder()
		.setSpellType(SpellType.newBuilder().setType(SpellTypeEnum.TELEPORTATION).build())
		.setMaximumLevel(2)
		.setEnergyCost(5)
		.setOpValue(20)
		.build();
		
		StoreItem item4 = StoreItem.newBuilder()
		.setGoldPrice(50)
		.setGemsPrice(0)
		.setItem(Item.newBuilder()
				.setId(1008)
				.setName(strTable.GetString("Minor Teleportation"))
				.setDesc("")
				.setRange(10000)
				.setGoldValue(25)
				.setGemsValue(0)
				.setGender(gender)
				.setRaceType(raceType)
				.setMinimumLevel(1)
				.setWidth(1)
				.setHeight(1)
				.setWeight(0)
		        .setItemType(ItemType.newBuilder().setItemType(ItemTypeEnum.SPELL).build())
				.setItemAllowedSlot(ItemSlot.newBuilder().setItemSlot(ItemSlotEnum.EMPTY_SPOT).build())
				.setSpellInfo(teleportationSpellInfo)
				.build())
				.build();
		
		StoreItem item5 = StoreItem.newBuilder()
				.setGoldPrice(75)
				.setGemsPrice(0)
				.setItem(Item.newBuilder()
						.setId(1002)
						.setName(strTable.GetString("Minor Cloaking"))
						.setDesc("")
						.setRange(0)
						.setGoldValue(37)
						.setGemsValue(0)
						.setGender(gender)
						.setRaceType(raceType)
						.setMinimumLevel(1)
						.setWidth(1)
						.setHeight(1)
						.setWeight(0)
				        .setItemType(ItemType.newBuilder().setItemType(ItemTypeEnum.SPELL).build())
						.setItemAllowedSlot(ItemSlot.newBuilder().setItemSlot(ItemSlotEnum.EMPTY_SPOT).build())
						.setSpellInfo(SpellInfo.newBuilder()
								.setSpellType(SpellType.newBuilder().setType(SpellTypeEnum.INVISIBILITY).build())
								.setMaximumLevel(2)
								.setOpValue(10)
								.build())
						.build())
				.build();
		
		int resurrectImageId = 1004;
		// Shared by item6 and m_resurrectionUserItem, along with resurrectImageId 1004.
		SpellInfo resurrectSpellInfo = SpellInfo.newBuilder()
		.setSpellType(SpellType.newBuilder().setType(SpellTypeEnum.RESUSCITATION).build())
		.setMaximumLevel(2)
		.setOpValue(0)
		.build();
		
		StoreItem item6 = StoreItem.newBuilder()
				.setGoldPrice(120)
				.setGemsPrice(0)
				.setItem(Item.newBuilder()
						.setId(1703)
						.setImageId(resurrectImageId)
						.setName(strTable.GetString("Minor Instant Resurrection"))
						.setDesc("")
						.setRange(0)
						.setGoldValue(60)
						.setGemsValue(0)
						.setGender(gender)
						.setRaceType(raceType)
						.setMinimumLevel(1)
						.setWidth(1)
						.setHeight(1)
						.setWeight(0)
				        .setItemType(ItemType.newBuilder().setItemType(ItemTypeEnum.SPELL).build())
						.setItemAllowedSlot(ItemSlot.newBuilder().setItemSlot(ItemSlotEnum.EMPTY_SPOT).build())
						.setSpellInfo(resurrectSpellInfo)
						.build())
				.build();
		
		// The display order is not the build order: the resurrection spell (item3) is placed after
		// cloaking (item5). setItemsCount(6) below must equal the number of entries added here.
		imtes.add(item1);
		imtes.add(item2);
		imtes.add(item4);
		imtes.add(item5);
		imtes.add(item3);
		imtes.add(item6);
		
		// The owned resurrection item copies its id (1703) and name from item6, so it matches the
		// store entry.
		m_resurrectionUserItem = UserItem.newBuilder()
			.setAllowedItemSlot(ItemSlot.newBuilder().setItemSlot(ItemSlotEnum.EMPTY_SPOT).build())
			.setImageId(resurrectImageId)
			.setGender(gender)
			.setRaceType(raceType)
			.setItemHeight(1)
			.setItemId(1703)
			.setItemSlot(itemSlot)
	        .setItemType(ItemType.newBuilder().setItemType(ItemTypeEnum.SPELL).build())
			.setItemWidth(1)
			.setMinimumLevel(1)
			.setName(item6.getItem().getName())
			.setSpellInfo(resurrectSpellInfo)
			.setUserItemId(-9)
			.build();
		
		// The slot variable is reassigned only after m_resurrectionUserItem has been built with
		// storage slot (0,0). Reassigning it earlier would move that item to (1,0), next to the
		// teleportation item.
		itemSlot = ItemSlot.newBuilder()
			.setItemSlot(ItemSlotEnum.STORAGE)
			.setSlotX(1)
			.setSlotY(0)
			.build();
		
		m_teleportationUserItem = UserItem.newBuilder()
			.setAllowedItemSlot(ItemSlot.newBuilder().setItemSlot(ItemSlotEnum.EMPTY_SPOT).build())
			.setGender(gender)
			.setRaceType(raceType)
			.setItemHeight(itemHeight)
			.setItemId(1008)
			.setItemSlot(itemSlot)
	        .setItemType(ItemType.newBuilder().setItemType(ItemTypeEnum.SPELL).build())
			.setItemWidth(itemWidth)
			.setMinimumLevel(1)
			.setName(item4.getItem().getName())
			.setSpellInfo(teleportationSpellInfo)
			.setUserItemId(-10)
			.build();
		
		m_getStoreItemsResponse = GetStoreItemsResponse.newBuilder()
			.setItemsCount(6)
			.setItemsType(ItemType.newBuilder().setItemType(ItemTypeEnum.SPELL).build())
			.setItems(imtes)
			.build();
        
        m_animatedArrow = new AnimatedSprite();
        m_2dArrow = ResourceManager.GetInstance().LoadImage(R.drawable.animated_arrow_2d);
        m_3dArrow = ResourceManager.GetInstance().LoadImage(R.drawable.animated_arrow_3d);
        
        // The arrow animation loops but is not drawn until m_drawArrow is set.
        m_animatedArrow.SetLoopAnimation(true);
        
        m_drawArrow = false;
        m_needToInvalidateView = false;
	}
	
}
