/*
 * Central game controller that keeps the shared world state in static fields: the party fighters,
 * the item and equipment bags, gold, the NPC actors, the patrolling map monsters, the camera and
 * the battle enemy list. Each frame, update() runs the event system, then moves monsters, then
 * ticks the actors and scrolls the camera; render() then draws the actors, the map, the overlays
 * and the monsters. A scene change happens in stages through runStep(), which is called repeatedly
 * and advances sceneStep until EventData reports it is done. When a chasing monster touches the
 * player, startMonsterBattle() rolls enemy ids into battleEnemies, and prepareBattle() hands them
 * to BattleScreen. The battle skill animations share frameIndex and frameCount, and each finishes
 * by bumping the battle phase counter.
 */
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class GameMain
{
	/**
	 * Taken from GameCanvas.current in the constructor; drawBubble draws its frame through it and
	 * useItem resets its cursor fields.
	 */
	GameCanvas canvas;
	BattleScreen battle;
	/**
	 * Set by the constructor, so it refers to the most recently built controller.
	 */
	public static GameMain instance;
	/**
	 * Equipment definitions read by loadEquips, indexed by equipment id when addEquip builds its
	 * message.
	 */
	public static AttributeText[] equips;
	/**
	 * Item definitions read by loadItems, indexed by item id in addItem.
	 */
	public static SkillInfo[] items;
	static Skill[] skills;
	static EffectQueue effects;
	/**
	 * Built by setNpcs. It is left null when the source vector is empty, and updateNpcs and
	 * drawNpcs check for that.
	 */
	static Actor[] npcs;
	public static MapScreen screen;
	static Random random = new Random();
	/**
	 * Index into npcs of the actor that receives key input, that the camera follows and that
	 * monsters chase.
	 */
	public static byte currentNpc;
	/**
	 * Event set id that runStep's step 20 passes to EventData.load, but only while resetRequested
	 * is set.
	 */
	static byte pendingArg = 5;
	public static boolean endingRequested = false;
	public static int gold = 200;
	static byte bagCapacity = 48;
	static final byte maxStack = 99;
	/**
	 * Replaced by a fresh 48-row table of 3-byte rows in initGame; clearSlot and swapSlots work on
	 * tables shaped like this.
	 */
	public static byte[][] bagSlots = new byte[ 48 ][ 3 ];
	/**
	 * Vector of byte[3] entries in the layout addToBag documents. It is recreated by loadItems and
	 * initGame.
	 */
	static Vector itemBag;
	static Vector equipBag;
	/**
	 * Four Combatants created by initFighters; activeSlots holds indexes into this array.
	 */
	public static Combatant[] fighters;
	public static final byte partySize = 4;
	/**
	 * Indexes of the fighters taking part in battle. Its length decides how many enemies
	 * rollEnemyCount rolls, and initGame sets it to three members.
	 */
	public static byte[] activeSlots = { 0 };
	/**
	 * Enemy ids for the next battle, filled either by rollEnemies or by startEventBattle.
	 */
	public static byte[] battleEnemies;
	public static byte stage = 0;
	static int tickCount;
	static boolean inBattle;
	static boolean displayReady = true;
	public static final byte MODE_NONE = 0;
	public static final byte MODE_SELECT = 1;
	public static final byte MODE_FIGHT = 2;
	public static final byte KIND_NONE = 0;
	public static final byte KIND_ONE = 1;
	/**
	 * A pending position, direction and visibility for the current actor. A value of -1 in any of
	 * x, y or direction means none is pending, and applyTarget then does nothing.
	 */
	static short targetX = -1;
	static short targetY = -1;
	static short targetDir = -1;
	static boolean targetActive;
	/**
	 * When true, a patrolling monster does not start chasing; a stationary monster in state 0
	 * ignores this flag.
	 */
	static boolean collisionOff;
	static boolean menuOpen;
	static boolean resetRequested;
	static boolean showFps;
	/**
	 * Counts down in updateFlash. startFlash stores twice the requested number of flashes, because
	 * only odd values draw.
	 */
	static byte flashTimer = 0;
	static int flashColor = 0;
	/**
	 * World point that is passed to screen.scrollTo each frame. It follows the current actor
	 * unless cameraFixed is set.
	 */
	public static int cameraX;
	public static int cameraY;
	static boolean cameraFixed = false;
	/**
	 * Ticks of screen shake left. A positive value counts down to zero, while a negative value is
	 * never changed, so the shake continues until something stores 0.
	 */
	static int shakeTimer;
	static int shakeStep = 2;
	/**
	 * Index into drawBubble's offset table; once it reaches the end of the table, bubbleOn is
	 * turned off.
	 */
	byte bubbleFrame;
	boolean bubbleOn;
	/**
	 * runStep's progress counter. runStep only increments it, and once it holds 40 it stays there,
	 * because that case returns before the increment.
	 */
	int sceneStep = 0;
	static byte defaultArg;
	int[] savedXs = null;
	int[] savedYs = null;
	public static final byte CODE_1 = 1;
	public static final byte CODE_2 = 2;
	public static final byte CODE_3 = 3;
	public static final byte CODE_4 = 4;
	public static final byte CODE_5 = 5;
	public static final byte CODE_6 = 6;
	public static final byte CODE_7 = 7;
	public static final byte CODE_8 = 8;
	public static final byte CODE_9 = 9;
	public static final byte CODE_10 = 10;
	public static final byte CODE_11 = 11;
	public static final byte CODE_12 = 12;
	public static final byte CODE_13 = 13;
	public static final byte CODE_14 = 14;
	public static final byte CODE_15 = 15;
	public static final byte CODE_16 = 16;
	public static final byte CODE_17 = 17;
	public static final byte CODE_18 = 18;
	public static final byte CODE_19 = 19;
	public static final byte CODE_20 = 20;
	public static final byte CODE_21 = 21;
	public static final byte CODE_22 = 22;
	public static final byte CODE_23 = 23;
	/**
	 * Shared by playEffect and playTargetEffect: each call writes the effect's length into
	 * frameCount, and frameIndex advances by one per call until it reaches that length.
	 */
	byte frameCount;
	byte frameIndex;
	/**
	 * Forty snow particles, each holding x, y, a random 0 or 1, x velocity, y velocity and square
	 * size.
	 */
	short[][] particles = new short[ 40 ][ 6 ];
	/**
	 * Ten rows written by initStars: x, y and a random value from 0 to 7.
	 */
	short[][] stars;
	/**
	 * Three source regions; initFalling chooses one at random for drawFalling.
	 */
	byte[][] rects;
	byte rectIndex;
	byte rectFrame;
	/**
	 * Reveal counter for drawCurtain; each unit adds 4 pixels of height.
	 */
	short scrollY;
	/**
	 * Entries are int[6] holding fromX, fromY, toX, toY, dir and the current path step.
	 */
	public static Vector projectiles = new Vector();
	public static Vector floatingTexts = new Vector();
	/**
	 * byte[1] entries added by queueEnemy, which startEventBattle drains in order.
	 */
	private static Vector queuedEnemies = new Vector();
	/**
	 * Cost divisor written by canCast and payCost: 2 when setting 6 is on, otherwise 1.
	 */
	byte divisor = 1;
	// 每行: 0 x, 1 y, 2 方向, 3 状态, 4 步数, 5 动画帧, 6 追赶速度, 7-9 初始x, y, 方向.
	short[][] monsters;
	/**
	 * Monster tuning. updateMonsters and loadMonsters use the same values inline: legs of 12
	 * steps, a 31-pixel sight box, 4 pixels per step and an initial chase divisor of 10.
	 */
	public static final int PATROL_STEPS = 12;
	public static final int SIGHT_RANGE = 31;
	public static final int MOVE_STEP = 4;
	public static final byte ATTACK_DELAY = 10;
	public static final byte SLOT_0 = 0;
	public static final byte SLOT_1 = 1;
	public static final byte SLOT_2 = 2;
	public static final byte SLOT_3 = 3;
	public static final byte SLOT_4 = 4;
	public static final byte SLOT_5 = 5;
	public static final byte SLOT_6 = 6;
	public static final byte SLOT_7 = 7;
	public static final byte SLOT_8 = 8;
	public static final byte SLOT_9 = 9;
	public static final byte TYPE_0 = 0;
	public static final byte TYPE_1 = 1;
	public static final byte TYPE_2 = 2;
	public static final byte TYPE_3 = 3;
	public static final byte TYPE_4 = 4;
	public static final byte DIR_0 = 0;
	public static final byte DIR_1 = 1;
	public static final byte DIR_2 = 2;
	public static final byte DIR_3 = 3;
	/**
	 * Per-monster tick counters, indexed by monster row, that run while a monster waits to
	 * respawn. There are 50 slots, so a map may hold at most 50 monsters.
	 */
	int[] respawnTimers = new int[ 50 ];
	static int lastDistance;
	static boolean lastInRange;
	//////////////////////////////////////////////////
	public GameMain()
	{
		// The instance is registered first, then the map screen (240 by 320), the battle screen
		// and the effect queue are built, each of them taking this controller.
		instance = this;
		canvas = GameCanvas.current;
		screen = new MapScreen( this, 240, 320 );
		battle = new BattleScreen( this );
		effects = new EffectQueue( this );
	}
	public static void clearHook()
	{}
	/**
	 * Enters state 15 and raises the ending flag; runStep's step 10 clears the flag again.
	 */
	public static void requestEnding()
	{
		GameCanvas.enterState( (byte)15 );
		endingRequested = true;
	}
	/**
	 * The key code is ignored; any release asks the current actor to stop.
	 */
	public void handleKeyRelease( int d )
	{
		npcs[ currentNpc ].requestStop();
	}
	/**
	 * Every key press is forwarded to the current actor alone.
	 */
	public void handleKey( int key )
	{
		npcs[ currentNpc ].onKeyPress( key );
	}
	/**
	 * Returns the index of a visible actor, other than the current one, whose home tile equals
	 * (wx, wy); otherwise it returns -1. For example, with three actors and currentNpc 0, an actor
	 * 2 homed at (5,7) makes findNpcAt(5,7) return 2. Nothing is searched when there is at most
	 * one actor or when events are inactive.
	 */
	public int findNpcAt( int wx, int wy )
	{
		if ( npcs.length <= 1 )
		{
			return -1;
		}
		if ( !EventData.active )
		{
			return -1;
		}
		// 唯一不能作为碰撞对象的.
		int index = currentNpc;
		for ( int i = 0; i < npcs.length; i++ )
		{
			if ( i == index )
			{
				continue;
			}
			if ( npcs[ i ].visible )
				if ( wx == npcs[ i ].homeX && wy == npcs[ i ].homeY )
				{
					return i;
				}
		}
		return -1;
	}
	/**
	 * Moves the current actor to the pending target, writes the one direction into all four of its
	 * direction fields and sets its visibility. It then calls updateHome so the home tile matches
	 * the new spot. prepareBattle saves the actor here through setTarget, and runStep's step 25
	 * restores it.
	 */
	public void applyTarget()
	{
		if ( targetX == -1 || targetY == -1 || targetDir == -1 )
		{
			return;
		}
		npcs[ currentNpc ].x = targetX;
		npcs[ currentNpc ].y = targetY;
		npcs[ currentNpc ].moveDir = npcs[ currentNpc ].dir = npcs[ currentNpc ].nextDir = npcs[ currentNpc ].facing = targetDir;
		npcs[ currentNpc ].visible = targetActive;
		npcs[ currentNpc ].updateHome();
	}
	public static void setTarget( int mapX, int mapY, int moveDir, boolean active )
	{
		targetX = (short)mapX;
		targetY = (short)mapY;
		targetDir = (short)moveDir;
		targetActive = active;
	}
	/**
	 * npcs is cleared first, so an empty vector leaves it null rather than still holding the
	 * previous scene's actors.
	 */
	public static void setNpcs( Vector v )
	{
		npcs = null;
		if ( v.size() == 0 )
		{
			System.out.println( "Load npc Data Fail" );
			return;
		}
		npcs = new Actor[ v.size() ];
		v.copyInto( npcs );
	}
	/**
	 * Called from updateCamera, so actors move before the camera reads the current actor's
	 * position.
	 */
	public void updateNpcs()
	{
		if ( npcs == null )
		{
			return;
		}
		for ( int i = 0; i < npcs.length; i++ )
		{
			npcs[ i ].tick();
		}
	}
	public void drawNpcs( Graphics g )
	{
		if ( npcs == null )
		{
			return;
		}
		for ( int i = 0; i < npcs.length; i++ )
		{
			npcs[ i ].draw();
		}
	}
	public void startMonsterBattle()
	{
		// Enemies are rolled before the scene switch so battleEnemies is ready for the next scene.
		rollEnemies();
		// Random encounters always allow fleeing and clear the no-game-over flag, unlike
		// startEventBattle, which takes both from its arguments.
		npcs[ currentNpc ].setCommandState( -1 );
		BattleScreen.canFlee = true;
		BattleScreen.noGameOver = false;
		BattleScreen.longState = -1;
		BattleScreen.battleFinished = false;
		GameCanvas.enterState( (byte)23 );
		if ( GameCanvas.musicOn )
		{
			GameCanvas.assets.play( 4, -1 );
		}
	}
	/**
	 * Each slot takes a uniformly chosen entry of screen.enemyIds, and repeats are allowed.
	 * randomUpTo(length - 1) yields an index from 0 to length - 1; with three ids, the index is 0,
	 * 1 or 2.
	 */
	void rollEnemies()
	{
		battleEnemies = null;
		battleEnemies = new byte[ rollEnemyCount() ];
		for ( int i = 0; i < battleEnemies.length; i++ )
		{
			battleEnemies[ i ] = screen.enemyIds[ randomUpTo( screen.enemyIds.length - 1 ) ];
		}
	}
	/**
	 * A one-member party meets 1 or 2 enemies; any larger party meets 2 or 3.
	 */
	int rollEnemyCount()
	{
		switch ( activeSlots.length )
		{
		case 1:
			return randomBetween( 1, 2 );
		default:
			return randomBetween( 2, 3 );
		}
	}
	
	public void render( Graphics g )
	{
		// 先画npc.
		drawNpcs( g );
		//
		if ( MapScreen.mapLayers != null )
		{
			if ( MapScreen.cgShown )
			{
				screen.drawCg();
			}
		}
		if ( displayReady )
		{
			screen.paint( g );
		} else
		{
			drawBanner( 0x000000, 10 );
		}
		// Overlays and monsters use the map's view origin, so they stay aligned while the camera
		// scrolls or shakes.
		drawOverlay( g, MapScreen.viewX, MapScreen.viewY );
		drawMonsters();
		if ( showFps )
		{
			GameCanvas.drawTop();
		}
	}
	public static void addEquip( int id )
	{
		// An equipment entry always holds count 1, kind 0 and the id, and addToBag merges it into
		// an existing entry that has the same id.
		addToBag( new byte[] { 1, 0, (byte)id }, equipBag );
		GameCanvas.showMessage( new String[] { "\u5f97\u5230" + equips[ id ].name + "X1" } );
	}
	public static void addItem( int id, int count )
	{
		int itemId = id;
		// Item id 17 is stored and reported as item 1. The message uses the remapped id, so the
		// name shown is item 1's.
		if ( id == 17 )
		{
			itemId = 1;
		}
		addToBag( new byte[] { (byte)count, 1, (byte)itemId }, itemBag );
		GameCanvas.showMessage( new String[] { "\u5f97\u5230" + items[ itemId ].name + "X" + count } );
	}
	/**
	 * Appends the skill only when the fighter does not already have it. A null skill list becomes
	 * a one-element list.
	 */
	public static void learnSkill( Combatant fighter, int skillId )
	{
		if ( canGrantSkill( fighter, skillId ) )
		{
			fighter.skillIds = appendByte( fighter.skillIds, (byte)skillId );
		}
	}
	/**
	 * A null list counts as "not learned", so the skill can be granted.
	 */
	public static boolean canGrantSkill( Combatant fighter, int skillId )
	{
		if ( fighter.skillIds == null )
		{
			return true;
		}
		for ( int i = 0; i < fighter.skillIds.length; i++ )
		{
			if ( fighter.skillIds[ i ] == skillId )
			{
				return false;
			}
		}
		return true;
	}
	/**
	 * gold is not clamped. An amount of 0 takes the gain message, and a negative amount reports
	 * its absolute value, so addGold(-50) shows 50 being paid.
	 */
	public static void addGold( int amount )
	{
		gold += amount;
		if ( amount >= 0 )
		{
			GameCanvas.showMessage( new String[] { "\u5f97\u5230\u91d1\u94b1" + amount + "\u4e24" } );
		} else
		{
			GameCanvas.showMessage( new String[] { "\u4ea4\u4ed8\u91d1\u94b1" + ( -amount ) + "\u4e24" } );
		}
	}
	/**
	 * Sets resetRequested so that runStep's step 20 loads event set arg, and unfreezes the
	 * monsters for the new scene.
	 */
	public static void requestScene( int arg )
	{
		GameCanvas.enterState( (byte)15 );
		resetRequested = true;
		pendingArg = (byte)arg;
		StringUtil.monstersFrozen = false;
	}
	// 闪屏: 隔帧铺满一层颜色.
	public void updateFlash()
	{
		if ( flashTimer != 0 )
		{
			flashTimer--;
			// Drawing only on odd counts gives one flash every two frames. Example: startFlash(3,
			// c) stores 6; the frames then run 5, 4, 3, 2, 1, 0 and draw on 5, 3 and 1, which is
			// three flashes.
			if ( flashTimer % 2 != 0 )
			{
				SpriteRenderer.drawRect( (byte)1, MapScreen.viewX, MapScreen.viewY, MapScreen.screenWidth, MapScreen.screenHeight, true, 20, flashColor, 9000 );
			}
		}
	}
	static void startFlash( int times, int color )
	{
		// The doubled count is stored in a byte, so times must stay below 64.
		flashTimer = (byte)( times * 2 );
		flashColor = color;
	}
	/**
	 * Integer percentage plus a flat bonus, truncated: percentOf(250, 30, 5) = 7500 / 100 + 5 =
	 * 80.
	 */
	int percentOf( int value, int percent, int bonus )
	{
		return value * percent / 100 + bonus;
	}
	/**
	 * Monsters are updated before updateCamera ticks the actors, so they chase the player's
	 * position from the previous frame. The level cap becomes 35 when setting 1 is on, and 18
	 * otherwise.
	 */
	public void update()
	{
		EventData.update();
		updateMonsters();
		updateCamera();
		Combatant.maxLevel = (byte)( GameCanvas.flags[ 1 ] == 1 ? 35 : 18 );
	}
	public void updateCamera()
	{
		updateNpcs();
		if ( !cameraFixed )
		{
			// The camera sits half a tile right of and half a tile above the actor's position.
			cameraX = npcs[ currentNpc ].x + MapScreen.tileWidth / 2;
			cameraY = npcs[ currentNpc ].y - MapScreen.tileWidth / 2;
		}
		// Shaking runs after scrollTo, so it shifts the freshly scrolled viewY rather than being
		// overwritten by it.
		screen.scrollTo( cameraX, cameraY );
		shakeScreen();
	}
	static void showChoice( String s, String[] ds, boolean w )
	{
		// Opens list state 50 with the cursor on the first entry; the cancel permission is stored
		// after the state switch.
		GameCanvas.subtitle = s;
		GameCanvas.listItems = ds;
		GameCanvas.listIndex = 0;
		GameCanvas.enterState( (byte)50 );
		GameCanvas.cancelAllowed = w;
	}
	/**
	 * Writes gameState directly to 63 instead of going through enterState, and restarts the frame
	 * counter for the text.
	 */
	public static void showText( String s )
	{
		GameCanvas.frameCount = 0;
		GameCanvas.gameState = 63;
		GameCanvas.introText = s;
	}
	public static void shakeScreen()
	{
		if ( shakeTimer == 0 )
		{
			return;
		}
		// Only positive timers count down; 0 was handled above, and a negative value is kept as it
		// is.
		shakeTimer = shakeTimer > 0 ? --shakeTimer : shakeTimer;
		// Alternates viewY by shakeStep with the tick parity: with a step of 2, the view moves
		// down 2 on even ticks and back up 2 on odd ones.
		if ( GameCanvas.tickCount % 2 == 0 )
			MapScreen.viewY += shakeStep;
		else
			MapScreen.viewY -= shakeStep;
	}
	/**
	 * Result lies in 0..max inclusive; for example, randomUpTo(2) yields 0, 1 or 2.
	 */
	public static int randomUpTo( int max )
	{
		return Math.abs( random.nextInt() ) % ( max + 1 );
	}
	/**
	 * Reversed bounds are swapped, and both ends are inclusive: randomBetween(14, 22) returns one
	 * of 9 values, and randomBetween(22, 14) behaves the same way.
	 */
	public static int randomBetween( int min, int max )
	{
		if ( min == max )
		{
			return min;
		}
		if ( min > max )
		{
			int tmp = min;
			min = max;
			max = tmp;
		}
		return Math.abs( random.nextInt() ) % ( max - min + 1 ) + min;
	}
	byte bubbleOffsets[] =
	{
		-30, -24, -20, -16, -12, -8, -4, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, -4, -8, -12, -16, -20, -24, -30
	};
	/**
	 * Plays one frame of the map-name bubble per call across 34 frames: it slides in from 30
	 * pixels above, holds, then slides back out. The width is name length × 20 + 16, so a
	 * 4-character name gives 96 pixels with the text centred 48 pixels in. After the last frame,
	 * the bubble turns itself off.
	 */
	void drawBubble( int x, int y )
	{
		// 气泡上下浮动的偏移.
		byte[] offsets = { -30, -24, -20, -16, -12, -8, -4, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, -4, -8, -12, -16, -20, -24, -30 };
		byte len = (byte)screen.mapName.length();
		canvas.drawFrame( (short)276, canvas.frameRects, x + 2, y + 2 + offsets[ bubbleFrame ], len * 20 + 16, 24, 0xe5d56f, 9000, false );
		SpriteRenderer.drawText( (byte)4, screen.mapName, x + 2 + ( len * 20 + 16 ) / 2, y + 4 + 10 + offsets[ bubbleFrame ], 33, 0xcaff, 9000 );
		if ( ++bubbleFrame >= offsets.length )
		{
			bubbleFrame = 0;
			bubbleOn = false;
		}
	}
	/**
	 * Draw the chat bubble and the event marker.
	 * @param g        Drawn surface.
	 * @param screenX X offset to keep overlays aligned with the camera.
	 * @param screenY Y offset to keep overlays aligned with the camera.
	 */
	final void drawOverlay( Graphics g, int screenX, int screenY )
	{
		if ( bubbleOn )
		{
			drawBubble( screenX, screenY );
		}
		// The event marker shows only in game state 7 while events are active.
		if ( GameCanvas.gameState == 7 && EventData.active )
			SpriteRenderer.drawRegion( 291, screenX + 2, screenY + MapScreen.screenHeight - 2, 0, 0, 29, 15, 36, (byte)0, 9000 );
	}
	/**
	 * Drops the scene's actors, images, sheets, enemies, battle data, map, events and queued
	 * effects in one pass; runStep's first work step calls it.
	 */
	void resetAll()
	{
		npcs = null;
		SpriteRenderer.releaseUnusedImages( new int[ 0 ] );
		SpriteRenderer.releaseUnusedSheets( new int[ 0 ] );
		battleEnemies = null;
		battle.release();
		screen.releaseMap();
		EventData.clear();
		EffectQueue.effectQueue.removeAllElements();
	}
	// 切换场景时分帧执行, 每次调用走一步.
	public boolean runStep()
	{
		// Real work happens only at steps 1, 10, 15, 20, 25, 30, 35 and 40; every other value just
		// increments. That spreads the load over many frames: starting from 0, the 41st call is
		// the first that checks EventData.isDone().
		switch ( sceneStep )
		{
		case 1:
			resetAll();
			System.gc();
			break;
		case 10:
		{
			// Restores per-scene defaults: view origin, stage, camera follow, battle flags, tick
			// counter, current actor 0 and display ready.
			endingRequested = false;
			MapScreen.setViewOrigin( 0, 0 );
			stage = 0;
			cameraFixed = false;
			BattleScreen.noGameOver = false;
			MapScreen.scrollSpeed = 10;
			BattleScreen.canFlee = true;
			GameCanvas.tickCount = 0;
			currentNpc = 0;
			inBattle = false;
			BattleScreen.battleFinished = false;
			displayReady = true;
			System.gc();
			break;
		}
		case 15:
			System.gc();
			break;
		case 20:
		{
			if ( resetRequested )
			{
				// The event set named by pendingArg is loaded only when requestScene asked for
				// it.
				EventData.load( pendingArg );
				resetRequested = false;
			}
			System.gc();
			break;
		}
		case 25:
		{
			// Fighters' traits are reapplied before the saved actor position is put back.
			updateFighters();
			applyTarget();
			System.gc();
			break;
		}
		case 30:
		{
			// The map is loaded before its music starts, because the track id comes from
			// screen.bgmId.
			screen.loadMap();
			if ( GameCanvas.musicOn )
			{
				GameCanvas.assets.play( screen.bgmId, -1 );
			}
			System.gc();
			break;
		}
		case 35:
		{
			// Runs after the map load at step 30; loadMonsters builds its file name from
			// screen.mapId.
			loadMonsters();
			loadBattles();
			resetRequested = false;
			break;
		}
		case 40:
			// 等待监听的检测状态来认定最后状态.
			return EventData.isDone();
		}
		sceneStep++;
		return false;
	}
	public void initGame()
	{
		// Clearing the target means the first scene load leaves the actor where the event data
		// places it.
		targetX = -1;
		targetY = -1;
		targetDir = -1;
		//
		pendingArg = defaultArg;
		endingRequested = false;
		collisionOff = false;
		// A new game starts with empty bags, 300 cleared event flags, no gold, a three-member
		// party and actor 0 in control.
		bagSlots = new byte[ 48 ][ 3 ];
		equipBag = new Vector();
		itemBag = new Vector();
		bagCapacity = 48;
		EventData.eventFlags = new byte[ 300 ];
		EventData.eventValues = new short[ 10 ][ 3 ];
		gold = 0;
		activeSlots = new byte[] { 0, 1, 2 };
		currentNpc = activeSlots[ 0 ];
		BattleScreen.battleFinished = false;
	}
	/**
	 * Centres a filled ellipse on (cx, cy): a width of 14 and height of 6 at (100, 50) spans
	 * 93..107 by 47..53.
	 */
	public void fillOval( int cx, int cy, int w, int h, int color, int depth )
	{
		SpriteRenderer.drawRoundBox( (byte)2, cx - w / 2, cy - h / 2, w, h, 0, 360, true, 20, color, depth );
	}
	/**
	 * Reapplies traits for all four fighters, the count that initFighters creates.
	 */
	void updateFighters()
	{
		for ( int i = 0; i < 4; i++ )
		{
			fighters[ i ].applyTraits();
		}
	}
	/**
	 * The base value is 3(L+1) + 4L(L-1), used as is below level 6, multiplied by 1.5 (truncated)
	 * for levels 6 to 19, and doubled from level 20. For example, L=5 gives 98, L=6 gives 141×3/2
	 * = 211, and L=20 gives 1583×2 = 3166. The short result holds through level 64.
	 */
	public short expForLevel( int level )
	{
		return (short)( level < 6 ? ( 3 * ( level + 1 ) + 4 * level * ( level - 1 ) ) : level < 20 ? ( ( 3 * ( level + 1 ) + 4 * level * ( level - 1 ) ) * 3 / 2 ) : ( 2 * ( 3 * ( level + 1 ) + 4 * level * ( level - 1 ) ) ) );
	}
	public void prepareBattle()
	{
		// Saves the actor's spot so the scene rebuild can put it back, then frees images before
		// the battle background is preloaded.
		setTarget( npcs[ currentNpc ].x, npcs[ currentNpc ].y, npcs[ currentNpc ].dir, npcs[ currentNpc ].visible );
		SpriteRenderer.releaseUnusedImages( new int[ 0 ] );
		screen.preloadBattleBg();
		battle.init( activeSlots, battleEnemies );
		BattleScreen.phaseTicks = 0;
		BattleScreen.menuCursor = 0;
		// Battle starts from phase -1 with the phase counter and menu cursor at 0.
		battle.setPhase( (byte)-1 );
	}
	/**
	 * Returns the first entry whose count byte is 0, or bag.size() when there is none, which is
	 * the index the next appended entry would take.
	 */
	public static byte findEmptySlot( Vector bag )
	{
		for ( int i = 0; i < bag.size(); i++ )
		{
			if ( ( (byte[])bag.elementAt( i ) )[ 0 ] == 0 )
			{
				return (byte)i;
			}
		}
		return (byte)bag.size();
	}
	/**
	 * Indexes past the end are ignored.
	 */
	public static void removeAt( int index, Vector bag )
	{
		if ( index < bag.size() )
		{
			bag.removeElementAt( index );
		}
	}
	public static void clearSlot( int index, byte[][] slots )
	{
		for ( int i = 0; i < slots[ index ].length; i++ )
		{
			slots[ index ][ i ] = 0;
		}
	}
	/**
	 * Swaps two rows byte by byte, copying as many bytes as the first row has; the second row must
	 * be at least that long.
	 */
	public static void swapSlots( byte[][] first, byte[][] second, int firstIndex, int secondIndex )
	{
		byte[] tmp = new byte[ first[ firstIndex ].length ];
		for ( int i = 0; i < tmp.length; i++ )
		{
			tmp[ i ] = first[ firstIndex ][ i ];
			first[ firstIndex ][ i ] = second[ secondIndex ][ i ];
			second[ secondIndex ][ i ] = tmp[ i ];
		}
	}
	/**
	 * Swaps contents in place, so the bag keeps the same byte[] object and any other reference to
	 * it sees the new contents.
	 */
	public static void swapWithBag( byte[][] slots, Vector bag, int slotIndex, int bagIndex )
	{
		byte[] tmp = new byte[ slots[ slotIndex ].length ];
		for ( int i = 0; i < tmp.length; i++ )
		{
			byte[] entry = (byte[])bag.elementAt( bagIndex );
			tmp[ i ] = slots[ slotIndex ][ i ];
			slots[ slotIndex ][ i ] = entry[ i ];
			entry[ i ] = tmp[ i ];
		}
	}
	public static void addToSlots( byte[] entry, byte[][] slots )
	{}
	void loadBattles()
	{}
	// entry: 0 数量, 1 种类, 2 编号. 同编号的合并, 数量最多99.
	public static void addToBag( byte[] entry, Vector bag )
	{
		// Entries with count 0 are dropped.
		if ( entry[ 0 ] == 0 )
		{
			return;
		}
		if ( bag.size() != 0 )
		{
			boolean merged = false;
			int i = 0;
			// Matching looks only at the id byte, not at the kind, and only the first match is
			// merged. The count is capped at 99, so 95 + 10 stores 99 and the other 6 are lost.
			// With no match, the entry array itself is stored, not a copy.
			while ( i < bag.size() )
			{
				byte[] slot = (byte[])bag.elementAt( i );
				if ( entry[ 2 ] != slot[ 2 ] )
				{
					i++;
					continue;
				}
				int total = slot[ 0 ] + entry[ 0 ];
				if ( total > 99 )
				{
					total = 99;
				}
				slot[ 0 ] = (byte)total;
				slot[ 2 ] = entry[ 2 ];
				merged = true;
				break;
			}
			if ( !merged )
			{
				bag.addElement( entry );
			}
			return;
		}
		bag.addElement( entry );
	}
	/**
	 * Returns a new outer array one row longer; the existing rows and the new row are shared by
	 * reference. A null table yields a one-row table.
	 */
	public static byte[][] appendRow( byte[][] rows, byte[] row )
	{
		byte[][] result;
		if ( rows != null )
		{
			result = new byte[ rows.length + 1 ][ row.length ];
			for ( int i = 0; i < result.length; i++ )
			{
				if ( i < rows.length )
				{
					result[ i ] = rows[ i ];
				} else
				{
					result[ i ] = row;
				}
			}
			return result;
		}
		result = new byte[ 1 ][ row.length ];
		result[ 0 ] = row;
		return result;
	}
	/**
	 * Returns a copy that is one byte longer and ends with value; a null list yields {value}.
	 */
	public static byte[] appendByte( byte[] list, byte value )
	{
		byte[] result;
		if ( list != null )
		{
			result = new byte[ list.length + 1 ];
			for ( int i = 0; i < result.length; i++ )
			{
				if ( i < list.length )
				{
					result[ i ] = list[ i ];
				} else
				{
					result[ i ] = value;
				}
			}
			return result;
		}
		result = new byte[ 1 ];
		result[ 0 ] = value;
		return result;
	}
	public boolean hasRoom( byte[][] slots )
	{
		return true;
	}
	/**
	 * Subtracts amount and removes the entry once its count reaches 0 or less. With notify on, an
	 * item-bag entry resets the list cursor and enters state scene only when it is removed, while
	 * an equipment-bag entry does both on every call.
	 */
	public void useItem( int index, int amount, byte scene, boolean notify, Vector bag )
	{
		byte[] entry = (byte[])bag.elementAt( index );
		entry[ 0 ] -= amount;
		if ( entry[ 0 ] <= 0 )
		{
			removeAt( index, bag );
			if ( notify && bag == itemBag )
			{
				canvas.entryIndex = 0;
				GameCanvas.enterState( scene );
			}
		}
		if ( notify && bag == equipBag )
		{
			canvas.cardIndex = 0;
			GameCanvas.enterState( scene );
		}
	}
	public static void startEventBattle( boolean event, boolean debug )
	{
		// Moves the queued enemy ids into battleEnemies and empties the queue. An event battle disables
		// target switching.
		byte count = (byte)queuedEnemies.size();
		battleEnemies = new byte[ count ];
		for ( int i = 0; i < count; i++ )
		{
			byte[] loot = (byte[])queuedEnemies.elementAt( i );
			battleEnemies[ i ] = loot[ 0 ];
		}
		queuedEnemies.removeAllElements();
		// Event battles forbid fleeing, and the debug flag sets noGameOver.
		BattleScreen.canFlee = !event;
		BattleScreen.noGameOver = debug;
		GameCanvas.enterState( (byte)23 );
	}
	public void initFighters()
	{
		// Fighter i loads character i, so fighters and character data use the same indexes 0 to 3.
		fighters = new Combatant[ 4 ];
		for ( int i = 0; i < 4; i++ )
		{
			fighters[ i ] = new Combatant( this );
			fighters[ i ].loadCharacter( (byte)i );
		}
	}
	void drawBanner( int color, int depth )
	{
		// Covers the screen from 20 pixels above the view with 40 pixels of extra height.
		SpriteRenderer.drawRect( (byte)1, MapScreen.viewX, MapScreen.viewY - 20, MapScreen.screenWidth, MapScreen.screenHeight + 40, true, 20, color, depth );
	}
	// 全屏技能动画, 每次调用推进一帧, 播完进入下一阶段.
	public void playEffect( int type, int dir )
	{
		// Each call draws one frame and re-writes frameCount for its type. spawnAt adds an effect
		// only on the frame it names, so calling every frame queues each effect exactly once. An
		// unknown type leaves frameCount at 0 and ends after a single call.
		switch ( type )
		{
		case 1:
			frameCount = 75;
			drawBanner( 0, 20 );
			if ( frameIndex == 0 )
			{
				shakeTimer = 70;
			}
			spawnAt( 5, MapScreen.screenWidth / 2 - 40, MapScreen.screenHeight / 2 - 25, 6, 1, 320 );
			spawnAt( 15, MapScreen.screenWidth / 2 - 40, MapScreen.screenHeight / 2 + 10, 6, 1, 320 );
			spawnAt( 25, MapScreen.screenWidth / 2 - 50, MapScreen.screenHeight / 2 - 25, 6, 1, 320 );
			spawnAt( 25, MapScreen.screenWidth / 2 - 50, MapScreen.screenHeight / 2 + 30, 6, 1, 320 );
			spawnAt( 35, MapScreen.screenWidth / 2 - 50, MapScreen.screenHeight / 2 + 10, 6, 1, 320 );
			spawnAt( 45, MapScreen.screenWidth / 2 - 50, MapScreen.screenHeight / 2 + 40, 6, 1, 320 );
			break;
		// Modulo tests repeat spawns: frameIndex % 8 == 5 with frameIndex > 2 fires on frames 5,
		// 13, 21 and 29 of the 30.
		case 2:
			frameCount = 30;
			if ( frameIndex >= 1 )
			{
				drawBanner( 0, 20 );
			}
			spawnAt( 0, MapScreen.screenWidth / 2 - 12, MapScreen.screenHeight / 2 - 20, 12, 1, 320 );
			if ( frameIndex % 8 == 5 && frameIndex > 2 )
			{
				spawnAt( frameIndex, MapScreen.screenWidth / 2 - 50, MapScreen.screenHeight / 2 - 20 - 14, 24, 1, 320 );
			}
			if ( frameIndex % 6 == 3 && frameIndex > 2 )
			{
				spawnAt( frameIndex, MapScreen.screenWidth / 2 - 50, MapScreen.screenHeight / 2 - 20, 24, 1, 320 );
			}
			if ( frameIndex % 5 == 1 && frameIndex > 2 )
			{
				spawnAt( frameIndex, MapScreen.screenWidth / 2 - 50, MapScreen.screenHeight / 2 - 20 + 19, 24, 1, 320 );
			}
			if ( frameIndex % 6 == 1 && frameIndex > 3 )
			{
				spawnAt( frameIndex, MapScreen.screenWidth / 2 - 60, MapScreen.screenHeight / 2 - 20 + 30, 24, 1, 320 );
				spawnAt( frameIndex, MapScreen.screenWidth / 2 - 60, MapScreen.screenHeight / 2 - 20 - 30, 24, 1, 320 );
			}
			if ( frameIndex % 5 == 1 && frameIndex > 5 )
			{
				spawnAt( frameIndex, MapScreen.screenWidth / 2 - 70, MapScreen.screenHeight / 2 - 20 + 45, 24, 1, 320 );
				spawnAt( frameIndex, MapScreen.screenWidth / 2 - 70, MapScreen.screenHeight / 2 - 20 - 45, 24, 1, 320 );
			}
			if ( frameIndex % 5 == 2 && frameIndex > 7 )
			{
				spawnAt( frameIndex, MapScreen.screenWidth / 2 - 80, MapScreen.screenHeight / 2 - 20 + 70, 24, 1, 320 );
			}
			break;
		case 3:
			frameCount = 100;
			if ( frameIndex >= 1 )
			{
				// The banner switches between black and white every two frames (frameIndex % 4
				// below 2 is black), while the shake and the curtain reveal start on frame 1.
				drawBanner( frameIndex % 4 < 2 ? 0 : 0xffffff, 20 );
			}
			if ( frameIndex == 1 )
			{
				shakeTimer = 99;
				scrollY = 0;
			}
			spawnAt( 1, MapScreen.screenWidth / 2 - 50, MapScreen.screenHeight / 2 - 50, 19, dir, 320 );
			spawnAt( 10, MapScreen.screenWidth / 2 + 50, MapScreen.screenHeight / 2 - 30, 19, dir, 320 );
			spawnAt( 20, MapScreen.screenWidth / 2 - 50, MapScreen.screenHeight / 2 + 30, 19, dir, 320 );
			spawnAt( 40, MapScreen.screenWidth / 2 + 50, MapScreen.screenHeight / 2 + 30, 19, dir, 320 );
			spawnAt( 5, MapScreen.screenWidth / 2, MapScreen.screenHeight / 2, 19, dir, 320 );
			spawnAt( 25, MapScreen.screenWidth / 2, MapScreen.screenHeight / 2, 19, dir, 320 );
			spawnAt( 45, MapScreen.screenWidth / 2, MapScreen.screenHeight / 2, 19, dir, 320 );
			spawnAt( 65, MapScreen.screenWidth / 2, MapScreen.screenHeight / 2, 19, dir, 320 );
			spawnAt( 50, MapScreen.screenWidth / 2 - 50, MapScreen.screenHeight / 2 - 50, 19, dir, 320 );
			spawnAt( 60, MapScreen.screenWidth / 2 + 50, MapScreen.screenHeight / 2 - 30, 19, dir, 320 );
			spawnAt( 70, MapScreen.screenWidth / 2 - 50, MapScreen.screenHeight / 2 + 30, 19, dir, 320 );
			fillOval( MapScreen.screenWidth / 2, MapScreen.screenHeight - 60 - 40, 200, 80, 0x1f1f1f, 20 );
			if ( frameIndex >= 1 && frameIndex <= 100 )
			{
				drawCurtain( 0, 0, 21 );
			}
			break;
		case 4:
			frameCount = 44;
			if ( frameIndex == 0 )
			{
				// Target positions are copied on frame 0, so the spawns stay where the targets
				// were when the effect began; the target count must not change while it plays.
				savedXs = new int[ battle.targets.length ];
				savedYs = new int[ battle.targets.length ];
				for ( int i = 0; i < battle.targets.length; i++ )
				{
					savedXs[ i ] = battle.targets[ i ].posX;
					savedYs[ i ] = battle.targets[ i ].posY;
				}
			}
			for ( int i = 0; i < battle.targets.length; i++ )
			{
				spawnAt( 1, savedXs[ i ] + 30, savedYs[ i ], 26, 1, savedYs[ i ] + 30 + 1 );
				spawnAt( 6, savedXs[ i ] + 30, savedYs[ i ], 21, 1, savedYs[ i ] + 30 + 1 );
				spawnAt( 37, savedXs[ i ] + 30, savedYs[ i ], 26, 1, savedYs[ i ] + 30 + 1 );
			}
			break;
		case 5:
			frameCount = 75;
			if ( frameIndex == 1 )
			{
				shakeTimer = 65;
			}
			spawnAt( 3, MapScreen.screenWidth - 150, 120, 22, 1, 320 );
			spawnAt( 10, MapScreen.screenWidth - 150, 120, 23, 1, 320 );
			spawnAt( 40, MapScreen.screenWidth - 150, 120, 22, 1, 320 );
			spawnAt( 50, MapScreen.screenWidth - 150, 120, 22, 1, 320 );
			spawnAt( 1, MapScreen.screenWidth - 150, 150, 23, 1, 320 );
			spawnAt( 20, MapScreen.screenWidth - 150, 150, 22, 1, 320 );
			spawnAt( 30, MapScreen.screenWidth - 150, 150, 23, 1, 320 );
			spawnAt( 15, MapScreen.screenWidth - 150, 180, 22, 1, 320 );
			spawnAt( 45, MapScreen.screenWidth - 150, 180, 22, 1, 320 );
			spawnAt( 2, MapScreen.screenWidth - 150, 220, 23, 1, 320 );
			spawnAt( 22, MapScreen.screenWidth - 150, 220, 22, 1, 320 );
			spawnAt( 50, MapScreen.screenWidth - 150, 220, 23, 1, 320 );
			break;
		case 8:
			frameCount = 35;
			drawBanner( 0, 20 );
			if ( frameIndex == 0 )
			{
				shakeTimer = 30;
			}
			SpriteRenderer.drawImage( 45, MapScreen.screenWidth / 2 - 60, MapScreen.screenHeight / 2 - 20, 20, (byte)0, 20 );
			break;
		case 17:
			if ( frameIndex == 1 )
			{
				shakeTimer = 35;
			}
			frameCount = 30;
			spawnAt( 0, MapScreen.screenWidth - 60, MapScreen.screenHeight / 2, 57, 0, 320 );
			spawnAt( 4, MapScreen.screenWidth - 60 + 20, MapScreen.screenHeight / 2 - 20, 57, 0, 320 );
			spawnAt( 8, MapScreen.screenWidth - 60 + 40, MapScreen.screenHeight / 2 + 20, 57, 0, 320 );
			spawnAt( 12, MapScreen.screenWidth - 60 + 20, MapScreen.screenHeight / 2, 57, 0, 320 );
			spawnAt( 14, MapScreen.screenWidth - 60 + 60, MapScreen.screenHeight / 2 + 50, 57, 0, 320 );
			spawnAt( 16, MapScreen.screenWidth - 60, MapScreen.screenHeight / 2, 57, 0, 320 );
			spawnAt( 20, MapScreen.screenWidth - 60 + 60, MapScreen.screenHeight / 2, 57, 0, 320 );
			spawnAt( 24, MapScreen.screenWidth - 60, MapScreen.screenHeight / 2 + 20, 57, 0, 320 );
			spawnAt( 28, MapScreen.screenWidth - 60 + 50, MapScreen.screenHeight / 2 + 40, 57, 0, 320 );
			break;
		case 23:
			if ( frameIndex == 1 )
			{
				shakeTimer = 29;
			}
			drawBanner( 0, 20 );
			frameCount = 30;
			spawnAt( 1, MapScreen.screenWidth / 2 - 50, MapScreen.screenHeight / 2 - 50, 29, dir, 320 );
			spawnAt( 6, MapScreen.screenWidth / 2 + 50, MapScreen.screenHeight / 2 - 30, 29, dir, 320 );
			spawnAt( 12, MapScreen.screenWidth / 2 - 50, MapScreen.screenHeight / 2 + 30, 29, dir, 320 );
			spawnAt( 20, MapScreen.screenWidth / 2 + 50, MapScreen.screenHeight / 2 + 30, 29, dir, 320 );
			spawnAt( 5, MapScreen.screenWidth / 2, MapScreen.screenHeight / 2, 29, dir, 320 );
			spawnAt( 15, MapScreen.screenWidth / 2, MapScreen.screenHeight / 2, 29, dir, 320 );
			break;
		default:
			break;
		}
		// On the last frame both counters reset and the battle phase counter advances.
		if ( ++frameIndex >= frameCount )
		{
			frameCount = 0;
			frameIndex = 0;
			nextPhase();
			return;
		}
	}
	// 作用在每个目标身上的技能动画.
	public void playTargetEffect( int type, Combatant[] targets, int arg )
	{
		// frameIndex advances once per call, not once per target, so every target plays the same
		// frame together. With no targets, frameCount keeps its value of 0 and the effect ends at
		// once.
		for ( int i = 0; i < targets.length; i++ )
		{
			switch ( type )
			{
			case 6:
				frameCount = 27;
				if ( frameIndex == 0 )
				{
					// The falling piece is chosen on frame 0 and drawn on frames 5 to 13, nine
					// frames that match drawFalling's 9-frame cycle.
					initFalling();
				}
				if ( frameIndex >= 5 && frameIndex <= 13 )
				{
					drawFalling( targets[ i ].posX - 10, targets[ i ].posY, targets[ i ].posY + 31 );
				}
				spawnAt( 1, targets[ i ].posX, targets[ i ].posY - 60, 2, 0, targets[ i ].posY + 31 );
				spawnAt( 14, targets[ i ].posX, targets[ i ].posY, 16, 0, targets[ i ].posY + 31 );
				break;
			case 7:
				frameCount = 15;
				spawnAt( 1, targets[ i ].posX, targets[ i ].posY, 16, 0, targets[ i ].posY + 31 );
				break;
			case 9:
				frameCount = 12;
				if ( frameIndex == 5 )
				{
					shakeTimer = 5;
				}
				spawnAt( 1, targets[ i ].posX, targets[ i ].posY - 90, 45, 0, targets[ i ].posY + 31 );
				break;
			case 10:
				frameCount = 14;
				spawnAt( 1, targets[ i ].posX, targets[ i ].posY, 47, 0, targets[ i ].posY + 31 );
				break;
			case 11:
				frameCount = 30;
				spawnAt( 11, targets[ i ].posX - 10, targets[ i ].posY, 48, 0, targets[ i ].posY + 29 );
				spawnAt( 11, targets[ i ].posX - 10, targets[ i ].posY, 49, 0, targets[ i ].posY + 31 );
				break;
			case 12:
				frameCount = 21;
				spawnAt( 1, targets[ i ].posX - 30, targets[ i ].posY, 52, 0, targets[ i ].posY + 31 );
				spawnAt( 14, targets[ i ].posX, targets[ i ].posY - 10, 53, 0, targets[ i ].posY + 32 );
				break;
			case 13:
				frameCount = 17;
				spawnAt( 0, targets[ i ].posX, targets[ i ].posY + 5, 54, 0, targets[ i ].posY + 31 );
				break;
			case 14:
				if ( frameIndex == 1 )
				{
					shakeTimer = 6;
				}
				frameCount = 8;
				spawnAt( 0, targets[ i ].posX, targets[ i ].posY, 46, 0, targets[ i ].posY + 31 );
				break;
			case 15:
				frameCount = 6;
				spawnAt( 0, targets[ i ].posX, targets[ i ].posY, 55, 0, targets[ i ].posY + 31 );
				break;
			case 16:
				if ( frameIndex == 1 )
				{
					shakeTimer = 3;
				}
				frameCount = 11;
				spawnAt( 0, targets[ i ].posX - 5, targets[ i ].posY, 56, 0, targets[ i ].posY + 31 );
				spawnAt( 3, targets[ i ].posX + 12, targets[ i ].posY, 56, 0, targets[ i ].posY + 31 );
				spawnAt( 6, targets[ i ].posX + 12, targets[ i ].posY + 3, 56, 0, targets[ i ].posY + 31 );
				break;
			case 18:
				frameCount = 6;
				spawnAt( 0, targets[ i ].posX, targets[ i ].posY, 55, 0, targets[ i ].posY + 31 );
				break;
			case 19:
				frameCount = 8;
				spawnAt( 0, targets[ i ].posX, targets[ i ].posY - 15, 58, 0, targets[ i ].posY + 31 );
				break;
			case 20:
				frameCount = 8;
				spawnAt( 0, targets[ i ].posX, targets[ i ].posY - 15, 59, 0, targets[ i ].posY + 31 );
				break;
			case 21:
				frameCount = 5;
				spawnAt( 0, targets[ i ].posX, targets[ i ].posY, 60, 0, targets[ i ].posY + 31 );
				break;
			case 22:
				frameCount = 16;
				spawnAt( 0, targets[ i ].posX - 80, targets[ i ].posY, 28, 1, targets[ i ].posY + 31 );
				break;
			default:
				break;
			}
		}
		if ( ++frameIndex >= frameCount )
		{
			frameCount = 0;
			frameIndex = 0;
			nextPhase();
			return;
		}
	}
	// 到指定帧时加入一个特效.
	void spawnAt( int frame, int x, int y, int type, int dir, int depth )
	{
		// Only the matching frame enqueues anything, which lets the effect scripts call this on
		// every frame.
		if ( frameIndex == frame )
		{
			EffectQueue.add( x, y, type, dir, depth );
		}
	}
	void shakeAt( int frame, int time )
	{
		if ( frameIndex == frame )
		{
			shakeTimer = (byte)time;
		}
	}
	/**
	 * Scatters the particles over the current view. Each moves 14 to 22 pixels toward smaller x
	 * and 6 pixels down per frame, and is a square of 1 to 4 pixels.
	 */
	public void initSnow()
	{
		for ( int i = 0; i < particles.length; i++ )
		{
			particles[ i ][ 0 ] = (short)( MapScreen.viewX + randomUpTo( MapScreen.screenWidth ) );
			particles[ i ][ 1 ] = (short)( MapScreen.viewY + randomUpTo( MapScreen.screenHeight ) );
			particles[ i ][ 2 ] = (short)randomUpTo( 1 );
			particles[ i ][ 3 ] = (short)-randomBetween( 14, 22 );
			particles[ i ][ 4 ] = (short)randomBetween( 6, 6 );
			particles[ i ][ 5 ] = (short)randomBetween( 1, 4 );
		}
	}
	public void drawSnow()
	{
		for ( int i = 0; i < particles.length; i++ )
		{
			particles[ i ][ 0 ] += particles[ i ][ 3 ];
			particles[ i ][ 1 ] += particles[ i ][ 4 ];
			// A particle is recycled once it passes 10 pixels left of the view or 20 pixels below
			// it. It reappears at a random y in the right half of the view, so the snow keeps
			// flowing in from that side.
			if ( particles[ i ][ 0 ] <= MapScreen.viewX - 10 || particles[ i ][ 1 ] >= MapScreen.viewY + MapScreen.screenHeight + 20 )
			{
				particles[ i ][ 0 ] = (short)( MapScreen.viewX + MapScreen.screenWidth / 2 + randomUpTo( MapScreen.screenWidth / 2 ) );
				particles[ i ][ 1 ] = (short)( MapScreen.viewY + randomUpTo( MapScreen.screenHeight ) );
				particles[ i ][ 2 ] = (short)randomUpTo( 1 );
				particles[ i ][ 3 ] = (short)-randomBetween( 14, 22 );
				particles[ i ][ 4 ] = (short)randomBetween( 6, 6 );
				particles[ i ][ 5 ] = (short)randomBetween( 1, 4 );
			}
			SpriteRenderer.drawRect( (byte)1, particles[ i ][ 0 ], particles[ i ][ 1 ], particles[ i ][ 5 ], particles[ i ][ 5 ], true, 20, 0xffffff, 600 );
		}
	}
	void initStars()
	{
		stars = new short[ 10 ][ 3 ];
		for ( int i = 0; i < stars.length; i++ )
		{
			// x grows with the index by a random 10 to 14 pixel spacing: star 3 lands at 8 +
			// 3×(10..14), which is 38 to 50. y ranges from -40 to 10.
			stars[ i ][ 0 ] = (short)( 8 + i * randomBetween( 10, 14 ) );
			stars[ i ][ 1 ] = (short)( 10 - randomUpTo( 50 ) );
			stars[ i ][ 2 ] = (short)randomUpTo( 7 );
		}
	}
	void releaseBattle()
	{
	}
	void initFalling()
	{
		rects = new byte[][] { { 0, 0, 19, 19 }, { 0, 19, 23, 15 }, { 0, 34, 23, 12 } };
		rectFrame = 0;
		// randomUpTo(2) picks one of the three regions.
		rectIndex = (byte)randomUpTo( 2 );
	}
	void drawFalling( int x, int y, int depth )
	{
		// The piece moves down 7 pixels per frame from 60 above y, reaching y - 4 on frame 8
		// before the counter wraps to 0.
		SpriteRenderer.drawRegion( 110, x, y - 60 + rectFrame * 7, rects[ rectIndex ], 36, (byte)0, depth );
		if ( ++rectFrame >= 9 )
		{
			rectFrame = 0;
		}
	}
	void drawCurtain( int x, int y, int depth )
	{
		// Reveals a 219-pixel-wide region upward from 100 pixels above the bottom of the screen, 4
		// pixels more each call; at scrollY 10 the region is 40 pixels tall. The counter wraps
		// after screenHeight calls.
		SpriteRenderer.drawRegion( 25, x + MapScreen.screenWidth / 2 - 110, y + MapScreen.screenHeight - 60 - 40 - scrollY * 4, 0, 0, 219, scrollY * 4, 20, (byte)0, depth );
		if ( ++scrollY >= MapScreen.screenHeight )
		{
			scrollY = 0;
		}
	}
	void addProjectile( int fromX, int fromY, int toX, int toY, int dir )
	{
		// The path step starts at 0; updateProjectiles advances it.
		projectiles.addElement( new int[] { fromX, fromY, toX, toY, dir, 0 } );
	}
	void updateProjectiles()
	{
		for ( int i = 0; i < projectiles.size(); i++ )
		{
			int[] p = (int[])projectiles.elementAt( i );
			// The x step is ±4 and the y step is ±3, or 0 when there is no vertical distance.
			int stepX = p[ 2 ] - p[ 0 ] > 0 ? 4 : -4;
			int stepY = p[ 3 ] - p[ 1 ] > 0 ? 3 : p[ 3 ] - p[ 1 ] == 0 ? 0 : -3;
			// 从起点走三步, 再从终点前三步走到终点.
			int[][] path = { { 0, stepX, stepX * 2, stepX * 3, p[ 2 ] - p[ 0 ] - stepX * 3, p[ 2 ] - p[ 0 ] - stepX * 2, p[ 2 ] - p[ 0 ] - stepX, p[ 2 ] - p[ 0 ] }, { 0, stepY, stepY * 2, stepY * 3, p[ 3 ] - p[ 1 ] - stepY * 3, p[ 3 ] - p[ 1 ] - stepY * 2, p[ 3 ] - p[ 1 ] - stepY, p[ 3 ] - p[ 1 ] } };
			// The path has 8 points: three fixed steps out from the start, then a jump to three
			// steps before the end. From (0,0) to (100,30), x follows 0, 4, 8, 12, 88, 92, 96, 100
			// and y follows 0, 3, 6, 9, 21, 24, 27, 30. Direction 0 uses offset -49 with flip 0,
			// any other direction uses -20 with flip 1, and depth follows y + 30.
			SpriteRenderer.drawImage( 37, p[ 0 ] + path[ 0 ][ p[ 5 ] ] + ( p[ 4 ] == 0 ? -49 : -20 ), p[ 1 ] + path[ 1 ][ p[ 5 ] ], 36, p[ 4 ] == 0 ? (byte)0 : (byte)1, p[ 1 ] + path[ 1 ][ p[ 5 ] ] + 30 );
			if ( ++p[ 5 ] >= path[ 0 ].length )
			{
				projectiles.removeElementAt( i );
				// Stepping the index back keeps the element that shifted into this slot from being
				// skipped.
				i--;
			}
		}
	}
	void nextPhase()
	{
		// The battle screen watches this counter, and both effect players advance it when they
		// finish.
		BattleScreen.phaseTicks++;
	}
	public static void queueEnemy( int id )
	{
		queuedEnemies.addElement( new byte[] { (byte)id } );
	}
	/**
	 * Integer mean of the party's levels, truncated: levels 10, 11 and 13 sum to 34, and 34 / 3
	 * gives 11.
	 */
	short averageLevel()
	{
		short total = 0;
		for ( int i = 0; i < activeSlots.length; i++ )
		{
			total += (short)( fighters[ activeSlots[ i ] ].level );
		}
		return (short)( total / activeSlots.length );
	}
	/**
	 * Refills HP and MP for all fighters, not only the active party.
	 */
	static void restoreFighters()
	{
		for ( int i = 0; i < fighters.length; i++ )
		{
			fighters[ i ].hp = fighters[ i ].maxHp;
			fighters[ i ].mp = fighters[ i ].maxMp;
		}
	}
	/**
	 * Returns the first matching position, or -1.
	 */
	public static byte indexOf( byte value, byte[] list )
	{
		for ( int i = 0; i < list.length; i++ )
		{
			if ( value == list[ i ] )
			{
				return (byte)i;
			}
		}
		return -1;
	}
	public static short imageIndex( String name )
	{
		for ( int i = 0; i < SpriteRenderer.imageNames.length; i++ )
		{
			if ( name.equals( SpriteRenderer.imageNames[ i ] ) )
			{
				return (short)i;
			}
		}
		return -1;
	}
	public void loadSprites()
	{
		// Each sprite id reads three files, clips, frames and motions, named by the "s" prefix
		// plus the id. A missing id list skips the whole group with a console message.
		if ( SpriteData.spriteIds != null )
		{
			int length = SpriteData.spriteIds.length;
			SpriteData.spriteClips = new byte[ length ][][];
			SpriteData.spriteFrames = new byte[ length ][][];
			SpriteData.spriteMotions = new byte[ length ][][][];
			for ( int i = 0; i < length; i++ )
			{
				byte id = SpriteData.spriteIds[ i ];
				SpriteData.spriteClips[ i ] = readClips( "/data/s" + id + "_c.bin" );
				SpriteData.spriteFrames[ i ] = readFrames( "/data/s" + id + "_f.bin" );
				SpriteData.spriteMotions[ i ] = readMotions( "/data/s" + id + "_m.bin" );
			}
		} else
		{
			System.out.println( "nothing sprite!!!" );
		}
		// Fighters have clip and frame files but no motion files, plus four separate adjust
		// tables.
		if ( SpriteData.fighterIds != null )
		{
			int length = SpriteData.fighterIds.length;
			SpriteData.fighterClips = new byte[ length ][][];
			SpriteData.fighterFrames = new byte[ length ][][];
			SpriteData.adjusts = new byte[ 4 ][][];
			for ( int i = 0; i < length; i++ )
			{
				byte id = SpriteData.fighterIds[ i ];
				SpriteData.fighterClips[ i ] = readClips( "/data/f" + id + "_c.bin" );
				SpriteData.fighterFrames[ i ] = readFrames( "/data/f" + id + "_f.bin" );
			}
			for ( int i = 0; i < SpriteData.adjusts.length; i++ )
			{
				SpriteData.adjusts[ i ] = readClips( "/data/adjust" + i + ".bin" );
			}
		} else
		{
			System.out.println( "nothing fighter!!!" );
		}
		if ( SpriteData.effectIds != null )
		{
			int length = SpriteData.effectIds.length;
			SpriteData.effectClips = new byte[ length ][][];
			SpriteData.effectFrames = new byte[ length ][][];
			SpriteData.effectMotions = new byte[ length ][][][];
			for ( int i = 0; i < length; i++ )
			{
				// 48到51共用同一张切图.
				byte clipId = SpriteData.effectIds[ i ];
				if ( clipId >= 48 && clipId <= 51 )
				{
					clipId = 48;
				}
				SpriteData.effectClips[ i ] = readClips( "/data/e" + clipId + "_c.bin" );
				byte id = SpriteData.effectIds[ i ];
				SpriteData.effectFrames[ i ] = readFrames( "/data/e" + id + "_f.bin" );
				SpriteData.effectMotions[ i ] = readMotions( "/data/e" + id + "_m.bin" );
			}
		} else
		{
			System.out.println( "nothing effect!!!" );
		}
		// The common effect set is loaded whatever the id lists hold.
		SpriteData.commonClips = readClips( "/data/e33_c.bin" );
		SpriteData.commonFrames = readFrames( "/data/e33_f.bin" );
		SpriteData.commonMotions = readMotions( "/data/e33_m.bin" );
	}
	public void loadEquips()
	{
		// Record layout: a short count, then per entry a short id, a short-length UTF-8 name, type
		// and slot bytes, four stat shorts, four effect bytes, a short price and a level byte. A
		// read error prints a message and keeps whatever entries were already filled.
		DataInputStream stream = new DataInputStream( getClass().getResourceAsStream( "equip.dat" ) );
		try
		{
			short count = stream.readShort();
			equips = new AttributeText[ count ];
			equipBag = new Vector();
			for ( int i = 0; i < equips.length; i++ )
			{
				equips[ i ] = new AttributeText( this );
				equips[ i ].id = stream.readShort();
				byte[] name = new byte[ stream.readShort() ];
				stream.read( name );
				equips[ i ].name = new String( name, "UTF-8" );
				equips[ i ].type = stream.readByte();
				equips[ i ].slot = stream.readByte();
				equips[ i ].attack = stream.readShort();
				equips[ i ].defense = stream.readShort();
				equips[ i ].magic = stream.readShort();
				equips[ i ].resist = stream.readShort();
				equips[ i ].effectType = stream.readByte();
				equips[ i ].effectValue = stream.readByte();
				equips[ i ].extraEffectType = stream.readByte();
				equips[ i ].extraEffectValue = stream.readByte();
				equips[ i ].price = stream.readShort();
				equips[ i ].level = stream.readByte();
				equips[ i ].count = 0;
				// Equipment with one of the quest ids is marked as not tradable.
				equips[ i ].tradable = !isQuestEquip( equips[ i ].id );
			}
			stream.close();
			return;
		} catch ( Exception e )
		{
			System.out.println( "equipment data error!" );
		}
	}
	boolean isQuestEquip( int id )
	{
		// The quest equipment ids are 5, 6, 24, 26, 36 and 46.
		if ( id != 5 && id != 6 && id != 24 && id != 26 && id != 36 && id != 46 )
		{
			return false;
		}
		return true;
	}
	public void loadItems()
	{
		// Record layout: a type byte, a UTF-8 name and a UTF-8 description (each with a short
		// length), four bytes, shorts for HP and MP, then bytes for the remaining restore,
		// percentage, gain and cure fields, a short price and an icon byte.
		DataInputStream stream = new DataInputStream( getClass().getResourceAsStream( "item.dat" ) );
		try
		{
			short count = stream.readShort();
			items = new SkillInfo[ count ];
			itemBag = new Vector();
			for ( int i = 0; i < items.length; i++ )
			{
				items[ i ] = new SkillInfo( this );
				items[ i ].type = stream.readByte();
				byte[] name = new byte[ stream.readShort() ];
				stream.read( name );
				items[ i ].name = new String( name, "UTF-8" );
				byte[] description = new byte[ stream.readShort() ];
				stream.read( description );
				items[ i ].description = new String( description, "UTF-8" );
				items[ i ].effectKind = stream.readByte();
				items[ i ].targetType = stream.readByte();
				items[ i ].usage = stream.readByte();
				items[ i ].effect = stream.readByte();
				items[ i ].hpRestore = stream.readShort();
				items[ i ].mpRestore = stream.readShort();
				items[ i ].moraleRestore = (short)stream.readByte();
				items[ i ].hpPercent = stream.readByte();
				items[ i ].mpPercent = stream.readByte();
				items[ i ].moralePercent = stream.readByte();
				items[ i ].maxHpGain = stream.readByte();
				items[ i ].maxMpGain = stream.readByte();
				items[ i ].attackGain = stream.readByte();
				items[ i ].defenseGain = stream.readByte();
				items[ i ].critical = stream.readByte();
				items[ i ].cureCode = stream.readByte();
				items[ i ].price = stream.readShort();
				items[ i ].icon = stream.readByte();
				items[ i ].enabled = true;
			}
			stream.close();
			return;
		} catch ( Exception e )
		{
			System.out.println( "item data error!" );
		}
	}
	public void loadFighters()
	{
		// Per fighter: a code byte, a UTF-8 name and a comma list of skill ids, where "NULL" gives
		// a null list. Then come 20 stats: entries 0 and 1 are bytes, 2 to 8 shorts, 9 to 17
		// bytes, 18 a short and 19 a byte.
		DataInputStream stream = new DataInputStream( getClass().getResourceAsStream( "fighter.dat" ) );
		try
		{
			short count = stream.readShort();
			SpriteData.fighterNames = new String[ count ];
			SpriteData.fighterSkills = new byte[ count ][];
			SpriteData.fighterStats = new short[ count ][ 20 ];
			SpriteData.fighterCodes = new byte[ count ];
			for ( int i = 0; i < count; i++ )
			{
				SpriteData.fighterCodes[ i ] = stream.readByte();
				byte[] name = new byte[ stream.readShort() ];
				stream.read( name );
				SpriteData.fighterNames[ i ] = new String( name, "UTF-8" );
				byte[] skillText = new byte[ stream.readShort() ];
				stream.read( skillText );
				String skillList = new String( skillText, "UTF-8" );
				if ( !skillList.equals( "NULL" ) )
				{
					String[] parts = StringUtil.split( skillList, "," );
					SpriteData.fighterSkills[ i ] = new byte[ parts.length ];
					for ( int j = 0; j < parts.length; j++ )
					{
						SpriteData.fighterSkills[ i ][ j ] = (byte)StringUtil.parseInt( parts[ j ] );
					}
				} else
				{
					SpriteData.fighterSkills[ i ] = null;
				}
				SpriteData.fighterStats[ i ][ 0 ] = (short)stream.readByte();
				SpriteData.fighterStats[ i ][ 1 ] = (short)stream.readByte();
				SpriteData.fighterStats[ i ][ 2 ] = stream.readShort();
				SpriteData.fighterStats[ i ][ 3 ] = stream.readShort();
				SpriteData.fighterStats[ i ][ 4 ] = stream.readShort();
				SpriteData.fighterStats[ i ][ 5 ] = stream.readShort();
				SpriteData.fighterStats[ i ][ 6 ] = stream.readShort();
				SpriteData.fighterStats[ i ][ 7 ] = stream.readShort();
				SpriteData.fighterStats[ i ][ 8 ] = stream.readShort();
				SpriteData.fighterStats[ i ][ 9 ] = (short)stream.readByte();
				SpriteData.fighterStats[ i ][ 10 ] = (short)stream.readByte();
				SpriteData.fighterStats[ i ][ 11 ] = (short)stream.readByte();
				SpriteData.fighterStats[ i ][ 12 ] = (short)stream.readByte();
				SpriteData.fighterStats[ i ][ 13 ] = (short)stream.readByte();
				SpriteData.fighterStats[ i ][ 14 ] = (short)stream.readByte();
				SpriteData.fighterStats[ i ][ 15 ] = (short)stream.readByte();
				SpriteData.fighterStats[ i ][ 16 ] = (short)stream.readByte();
				SpriteData.fighterStats[ i ][ 17 ] = (short)stream.readByte();
				SpriteData.fighterStats[ i ][ 18 ] = stream.readShort();
				SpriteData.fighterStats[ i ][ 19 ] = (short)stream.readByte();
			}
			stream.close();
			return;
		} catch ( Exception e )
		{
			System.out.println( "fighter data error!" );
		}
	}
	// 设置6打开时消耗减半.
	public boolean canCast( Combatant fighter, Skill skill, boolean inBattle )
	{
		// Every cost is divided with truncation, so an MP cost of 15 becomes 7 when halved. Use
		// mode 0 can never be cast, mode 3 can be cast anywhere, mode 2 only in battle and mode 1
		// only outside it; any other mode fails.
		divisor = (byte)( GameCanvas.flags[ 6 ] == 1 ? 2 : 1 );
		if ( skill.useMode != 0 && fighter.hp >= skill.hpCost / divisor && fighter.mp >= skill.mpCost / divisor && fighter.morale >= skill.rageCost / divisor )
		{
			if ( skill.useMode == 3 )
			{
				return true;
			}
			return inBattle ? skill.useMode == 2 : skill.useMode == 1;
		}
		return false;
	}
	void payCost( Combatant fighter, Skill skill )
	{
		// Uses the same divisor as canCast. HP is floored at 1, so paying a cost never kills the
		// fighter, while MP and morale are floored at 0.
		divisor = (byte)( GameCanvas.flags[ 6 ] == 1 ? 2 : 1 );
		fighter.hp -= skill.hpCost / divisor;
		fighter.mp -= skill.mpCost / divisor;
		fighter.morale -= skill.rageCost / divisor;
		fighter.hp = Math.max( 1, fighter.hp );
		fighter.mp = Math.max( 0, fighter.mp );
		fighter.morale = (byte)Math.max( 0, fighter.morale );
	}
	void cureStatus( byte type, Combatant fighter )
	{
		// Code 1 resets the fighter's state to 0. Codes 2, 3 and 4 replace that status slot with a
		// fresh zeroed pair, code 7 clears all three slots, and any other code does nothing.
		switch ( type )
		{
		case 1:
			fighter.setState( (byte)0 );
			break;
		case 2:
			fighter.statuses[ 2 ] = new short[ 2 ];
			break;
		case 3:
			fighter.statuses[ 3 ] = new short[ 2 ];
			break;
		case 4:
			fighter.statuses[ 4 ] = new short[ 2 ];
			break;
		case 7:
			fighter.statuses[ 4 ] = new short[ 2 ];
			fighter.statuses[ 2 ] = new short[ 2 ];
			fighter.statuses[ 3 ] = new short[ 2 ];
			break;
		default:
			break;
		}
	}
	public void loadSkills()
	{
		// Besides the fixed fields, each skill carries two comma lists, hit steps and powers, and
		// "NULL" leaves either one null. The costs, trigger step and icon come last.
		DataInputStream stream = new DataInputStream( getClass().getResourceAsStream( "skill.dat" ) );
		try
		{
			short count = stream.readShort();
			skills = new Skill[ count ];
			for ( int i = 0; i < skills.length; i++ )
			{
				skills[ i ] = new Skill( this );
				skills[ i ].id = stream.readShort();
				byte[] name = new byte[ stream.readShort() ];
				stream.read( name );
				skills[ i ].name = new String( name, "UTF-8" );
				byte[] description = new byte[ stream.readShort() ];
				stream.read( description );
				skills[ i ].description = new String( description, "UTF-8" );
				skills[ i ].effectType = stream.readByte();
				skills[ i ].useMode = stream.readByte();
				skills[ i ].targetType = stream.readByte();
				skills[ i ].effectKind = stream.readByte();
				skills[ i ].effectId = stream.readByte();
				skills[ i ].statusIndex = stream.readByte();
				skills[ i ].statusChance = stream.readByte();
				skills[ i ].statusStrength = stream.readShort();
				skills[ i ].statusTurns = stream.readByte();
				byte[] effectText = new byte[ stream.readShort() ];
				stream.read( effectText );
				String effectList = new String( effectText, "UTF-8" );
				if ( !effectList.equals( "NULL" ) )
				{
					String[] parts = StringUtil.split( effectList, "," );
					skills[ i ].hitSteps = new byte[ parts.length ];
					for ( int j = 0; j < parts.length; j++ )
					{
						skills[ i ].hitSteps[ j ] = (byte)StringUtil.parseInt( parts[ j ] );
					}
				} else
				{
					skills[ i ].hitSteps = null;
				}
				byte[] valueText = new byte[ stream.readShort() ];
				stream.read( valueText );
				String valueList = new String( valueText, "UTF-8" );
				if ( !valueList.equals( "NULL" ) )
				{
					String[] parts = StringUtil.split( valueList, "," );
					skills[ i ].powers = new short[ parts.length ];
					for ( int j = 0; j < parts.length; j++ )
					{
						skills[ i ].powers[ j ] = (short)StringUtil.parseInt( parts[ j ] );
					}
				} else
				{
					skills[ i ].powers = null;
				}
				skills[ i ].cureCode = stream.readByte();
				skills[ i ].hpCost = stream.readShort();
				skills[ i ].mpCost = stream.readShort();
				skills[ i ].rageCost = stream.readShort();
				skills[ i ].triggerStep = stream.readByte();
				skills[ i ].icon = stream.readByte();
			}
			stream.close();
			return;
		} catch ( Exception e )
		{
			System.out.println( "skill data error!" );
		}
	}
	// 载入本图巡逻的怪物.
	public void loadMonsters()
	{
		monsters = null;
		// Each row gives x in column 1, y in column 2, and in column 3 a direction, or -1 for a
		// monster that stays in place; column 0 is not read. A missing file leaves monsters null.
		short[][] table = readTable( "/data/b" + screen.mapId + ".bin" );
		if ( table == null )
		{
			return;
		}
		monsters = new short[ table.length ][ 10 ];
		for ( int i = 0; i < monsters.length; i++ )
		{
			monsters[ i ][ 0 ] = table[ i ][ 1 ];
			monsters[ i ][ 1 ] = table[ i ][ 2 ];
			if ( table[ i ][ 3 ] == -1 )
			{
				monsters[ i ][ 2 ] = 0;
				monsters[ i ][ 3 ] = 0;
			} else
			{
				monsters[ i ][ 2 ] = table[ i ][ 3 ];
				monsters[ i ][ 3 ] = 1;
				// Patrollers start at a random step from 0 to 12 and are shifted forward by step ×
				// 4 pixels, so they don't march in sync. A direction-0 monster at step 5 starts 20
				// pixels further along x.
				monsters[ i ][ 4 ] = (short)randomUpTo( 12 );
				switch ( monsters[ i ][ 2 ] )
				{
				case 0:
					monsters[ i ][ 0 ] += monsters[ i ][ 4 ] * 4;
					break;
				case 2:
					monsters[ i ][ 1 ] += monsters[ i ][ 4 ] * 4;
					break;
				default:
					break;
				}
			}
			// The spawn point is saved after the shift, so a respawned monster restarts at the
			// same spot and direction.
			monsters[ i ][ 7 ] = monsters[ i ][ 0 ];
			monsters[ i ][ 8 ] = monsters[ i ][ 1 ];
			monsters[ i ][ 9 ] = monsters[ i ][ 2 ];
			monsters[ i ][ 5 ] = (short)randomUpTo( 2 );
		}
	}
	public static short[] stepToward( int fromX, int fromY, int toX, int toY, int steps )
	{
		short[] step = new short[ 2 ];
		// Integer division truncates: going from (0,0) toward (25,12) in 10 steps moves (2,1). A
		// zero vector is replaced by (1,1), so the chaser still moves. steps must not be 0; the
		// chase counter bottoms out at 1.
		step[ 0 ] = (short)( ( toX - fromX ) / steps );
		step[ 1 ] = (short)( ( toY - fromY ) / steps );
		if ( step[ 0 ] == 0 && step[ 1 ] == 0 )
		{
			step[ 0 ] = 1;
			step[ 1 ] = 1;
		}
		return step;
	}
	// 状态: 0 原地, 1 巡逻, 2 追赶, 3 碰到主角, 4 等待重生.
	public void updateMonsters()
	{
		if ( monsters == null )
		{
			return;
		}
		// Monsters move only while events are active and not frozen, aiming at a point offset 8
		// pixels right of and 8 above the current actor.
		if ( EventData.active && !StringUtil.monstersFrozen )
		{
			int px = npcs[ currentNpc ].x + 8;
			int py = npcs[ currentNpc ].y - 8;
			for ( int i = 0; i < monsters.length; i++ )
			{
				// After 300 ticks in state 4 the monster returns to its spawn point and resumes
				// patrolling within the same tick.
				if ( monsters[ i ][ 3 ] == 4 )
				{
					respawnTimers[ i ]++;
					if ( respawnTimers[ i ] < 300 )
					{
						continue;
					}
					monsters[ i ][ 0 ] = monsters[ i ][ 7 ];
					monsters[ i ][ 1 ] = monsters[ i ][ 8 ];
					monsters[ i ][ 2 ] = monsters[ i ][ 9 ];
					monsters[ i ][ 3 ] = 1;
				}
				switch ( monsters[ i ][ 3 ] )
				{
				// A stationary monster starts chasing once the player is within 31 pixels on both
				// axes, with its step divisor starting at 10.
				case 0:
					if ( Math.abs( monsters[ i ][ 0 ] - px ) < 31 && Math.abs( monsters[ i ][ 1 ] - py ) < 31 )
					{
						monsters[ i ][ 3 ] = 2;
						monsters[ i ][ 6 ] = 10;
					}
					break;
				case 1:
				{
					// Direction 0 moves toward larger x, 1 toward smaller x, 2 toward larger y and
					// 3 toward smaller y.
					int dx = monsters[ i ][ 2 ] == 0 ? 1 : monsters[ i ][ 2 ] == 1 ? -1 : 0;
					int dy = monsters[ i ][ 2 ] == 2 ? 1 : monsters[ i ][ 2 ] == 3 ? -1 : 0;
					monsters[ i ][ 0 ] += 4 * dx;
					monsters[ i ][ 1 ] += 4 * dy;
					// The counter goes from 0 past 12, so each leg is 13 moves, or 52 pixels,
					// before XOR 1 reverses the direction (0↔1, 2↔3).
					if ( ++monsters[ i ][ 4 ] > 12 )
					{
						monsters[ i ][ 4 ] = 0;
						monsters[ i ][ 2 ] ^= 1;
					}
					if ( Math.abs( monsters[ i ][ 0 ] - px ) < 31 && Math.abs( monsters[ i ][ 1 ] - py ) < 31 && !collisionOff )
					{
						monsters[ i ][ 3 ] = 2;
						monsters[ i ][ 6 ] = 10;
					}
					break;
				}
				case 2:
					if ( Math.abs( monsters[ i ][ 0 ] - px ) < 31 && Math.abs( monsters[ i ][ 1 ] - py ) < 31 )
					{
						// The divisor shrinks by one each tick down to 1, so the chase speeds up:
						// the first step covers a tenth of the gap, and later steps cover the
						// whole of it.
						short[] step = stepToward( monsters[ i ][ 0 ], monsters[ i ][ 1 ], px, py, monsters[ i ][ 6 ] );
						if ( monsters[ i ][ 6 ] > 1 )
						{
							monsters[ i ][ 6 ]--;
						}
						monsters[ i ][ 0 ] += step[ 0 ];
						monsters[ i ][ 1 ] += step[ 1 ];
						// A battle starts only within 5 pixels, in game state 7, and when the
						// actor's x equals homeX and its y equals homeY + 1.
						if ( Math.abs( monsters[ i ][ 0 ] - px ) < 5 && Math.abs( monsters[ i ][ 1 ] - py ) < 5 && GameCanvas.gameState == 7 && npcs[ currentNpc ].x == npcs[ currentNpc ].homeX && npcs[ currentNpc ].y == npcs[ currentNpc ].homeY + 1 )
						{
							monsters[ i ][ 3 ] = 3;
							startMonsterBattle();
						}
						break;
					}
					// Once out of sight the monster stops where it is in state 0 and does not
					// return to patrolling.
					monsters[ i ][ 3 ] = 0;
					break;
				// State 3 lasts one tick. On the call after startMonsterBattle it starts the respawn
				// countdown from 0.
				case 3:
					monsters[ i ][ 3 ] = 4;
					respawnTimers[ i ] = 0;
					break;
				default:
					break;
				}
				// The animation frame cycles through 0, 1 and 2.
				if ( ++monsters[ i ][ 5 ] >= 3 )
				{
					monsters[ i ][ 5 ] = 0;
				}
			}
		}
	}
	public void drawMonsters()
	{
		if ( monsters != null && EventData.active )
		{
			for ( int i = 0; i < monsters.length; i++ )
			{
				// Monsters waiting to respawn are hidden. The others draw a shadow ellipse, then a
				// 16-by-27 frame taken 16 pixels along per animation step, with depth set by y +
				// 30.
				if ( monsters[ i ][ 3 ] != 4 )
				{
					fillOval( monsters[ i ][ 0 ], monsters[ i ][ 1 ], 14, 6, 0, 30 );
					SpriteRenderer.drawRegion( 9, monsters[ i ][ 0 ] - 8, monsters[ i ][ 1 ] - 4, 16 * monsters[ i ][ 5 ], 0, 16, 27, 36, (byte)0, monsters[ i ][ 1 ] + 30 );
				}
			}
		}
	}
	public short[][] readTable( String path )
	{
		// Returns null when the resource is missing. The layout is a short row count, then per row
		// a byte column count followed by that many shorts, so rows can differ in length. On a
		// read error the partly filled table is returned.
		InputStream in = getClass().getResourceAsStream( path );
		if ( in == null )
		{
			return null;
		}
		DataInputStream stream = new DataInputStream( in );
		short[][] table = null;
		try
		{
			short rows = stream.readShort();
			table = new short[ rows ][];
			for ( int i = 0; i < rows; i++ )
			{
				byte cols = stream.readByte();
				table[ i ] = new short[ cols ];
				for ( int j = 0; j < cols; j++ )
				{
					table[ i ][ j ] = stream.readShort();
				}
			}
			stream.close();
			return table;
		} catch ( Exception e )
		{
			e.printStackTrace();
		}
		return table;
	}
	public byte[][][] readMotions( String path )
	{
		// Motions are stored in a fixed 20-slot array by motion id, each as frames × 7 bytes. Ids
		// that are not present stay null.
		InputStream in = getClass().getResourceAsStream( path );
		if ( in == null )
		{
			return null;
		}
		DataInputStream stream = new DataInputStream( in );
		byte[][][] motions = null;
		try
		{
			byte count = stream.readByte();
			motions = new byte[ 20 ][][];
			for ( int i = 0; i < count; i++ )
			{
				byte motionId = stream.readByte();
				byte frames = stream.readByte();
				motions[ motionId ] = new byte[ frames ][ 7 ];
				for ( int j = 0; j < frames; j++ )
				{
					for ( int k = 0; k < 7; k++ )
					{
						motions[ motionId ][ j ][ k ] = stream.readByte();
					}
				}
			}
			stream.close();
			return motions;
		} catch ( Exception e )
		{
			System.out.println( "not find file:" + path );
			e.printStackTrace();
		}
		return motions;
	}
	public byte[][] readClips( String path )
	{
		// A short count, then four bytes per clip.
		InputStream in = getClass().getResourceAsStream( path );
		if ( in == null )
		{
			return null;
		}
		DataInputStream stream = new DataInputStream( in );
		byte[][] clips = null;
		try
		{
			short count = stream.readShort();
			clips = new byte[ count ][ 4 ];
			for ( int i = 0; i < count; i++ )
			{
				clips[ i ][ 0 ] = stream.readByte();
				clips[ i ][ 1 ] = stream.readByte();
				clips[ i ][ 2 ] = stream.readByte();
				clips[ i ][ 3 ] = stream.readByte();
			}
			stream.close();
			return clips;
		} catch ( Exception e )
		{
			System.out.println( "not find file:" + path );
			e.printStackTrace();
		}
		return clips;
	}
	public byte[][] readFrames( String path )
	{
		// A byte frame count; each frame holds its own part count of 5-byte parts.
		InputStream in = getClass().getResourceAsStream( path );
		if ( in == null )
		{
			return null;
		}
		DataInputStream stream = new DataInputStream( in );
		byte[][] frames = null;
		try
		{
			byte count = stream.readByte();
			frames = new byte[ count ][];
			for ( int i = 0; i < count; i++ )
			{
				// 每个部件占5个字节.
				int size = stream.readByte() * 5;
				frames[ i ] = new byte[ size ];
				for ( int j = 0; j < size; j++ )
				{
					frames[ i ][ j ] = stream.readByte();
				}
			}
			stream.close();
			return frames;
		} catch ( Exception e )
		{
			System.out.println( "not find file:" + path );
			e.printStackTrace();
		}
		return frames;
	}
	boolean hasLowLevelFighter()
	{
		// True when any of the four fighters is below the current level cap.
		for ( int i = 0; i < fighters.length; i++ )
		{
			if ( fighters[ i ].level < Combatant.maxLevel )
			{
				return true;
			}
		}
		return false;
	}
	static int npcDistance( int a, int b )
	{
		int dx = npcs[ a ].x - npcs[ b ].x;
		int dy = npcs[ a ].y - npcs[ b ].y;
		// The squared distance is taken from the actors' x and y difference and passed to
		// SpriteRenderer.sqrt, and the result is divided by 100.
		return (int)( SpriteRenderer.sqrt( (long)( dx * dx + dy * dy ) ) / 100L );
	}
	static boolean npcInRange( int source, int target )
	{
		int ax = 0, ay = 0;
		int size1 = 0, size2 = 0;
		int bx = npcs[ target ].x;
		int by = npcs[ target ].y;
		int size3 = 16, size4 = 16;
		// Tests a 16-by-16 box at the target against a rectangle placed by the source's direction.
		// Directions 0 and 2 use an 80-wide, 144-tall area, and directions 1 and 3 a 144-wide,
		// 80-tall area. Direction 0 starts at (x-32, y+32); any other direction leaves an empty
		// rectangle at (0,0).
		switch ( npcs[ source ].dir )
		{
		case DIR_0:
			ax = npcs[ source ].x - 32;
			ay = npcs[ source ].y + 32;
			size1 = 80;
			size2 = 144;
			break;
		case DIR_1:
			ax = npcs[ source ].x - 32;
			ay = npcs[ source ].y + 32;
			size1 = 144;
			size2 = 80;
			break;
		case DIR_2:
			ax = npcs[ source ].x - 32;
			ay = npcs[ source ].y + 80;
			size1 = 80;
			size2 = 144;
			break;
		case DIR_3:
			ax = npcs[ source ].x - 80;
			ay = npcs[ source ].y + 32;
			size1 = 144;
			size2 = 80;
			break;
		}
		return SpriteRenderer.rectsOverlap( ax, ay, size1, size2, bx, by, size3, size4 );
	}
}
