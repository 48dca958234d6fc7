/*
 * JUnit tests of the bag tabs, automatic potions, pet and mount attachment, other players,
 * stations and the packed class code, run against the game's registry. Each test starts from
 * freshly initialised registry lists and a local player with a fixed attribute layout, so items
 * from one test don't show up in another. Helpers build bag rows, add items to the bag and count
 * sent messages by their two-byte id.
 */
package app.game;

import static org.junit.Assert.*;

import java.util.Vector;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** Issue 8: the bag, auto-potions, pets and mounts, other players and NPCs. */
public class ItemsTest
{
	/** The messages the game sends, as the connection in use receives them. */
	static final Vector sent = new Vector();

	MapScreen player;

	@BeforeClass
	public static void startHost() throws Exception
	{
		// The host starts once for the whole class; sent is emptied before each test instead.
		chen.Host.start();
		chen.Host.captureSent(sent);
	}

	@Before
	public void lists()
	{
		GameRegistry.initLists();
		GameRegistry.resetState(false);
		Game.cinitclone();
		MapScreen.messages.removeAllElements();
		MapScreen.messageTimers.removeAllElements();
		// The player stands at tile 5,5 with id 77, the id that the stat change and character
		// lookups below use.
		player = new MapScreen(5, 5, (byte)0, 0, 0, 0, 77, "me");
		// the player's attributes as the server sends them: 2 id, 10..13 hp, max hp, mp, max mp
		String types = "iiiitbbbbbiiiisbbbbbbbbbbbbbbbbbbibbbbtbbbtbissbbb";
		for(int i = 0; i < types.length(); i++) {
			char type = types.charAt(i);
			// Each type letter picks the Property class for its index: i int, s short, t text,
			// anything else byte. Indexes 10 to 13 start at 100, so percentages are measured
			// against a full 100.
			player.attributes.addElement(type == 'i' ? (Property)new IntProperty(i == 2 ? 77 : i >= 10 && i <= 13 ? 100 : 0) : type == 's' ? (Property)new ShortAttribute((short)0) : type == 't' ? (Property)new TextValue("") : new ByteValue((byte)0));
		}
		GameRegistry.localPlayer = player;
		// Emptied after setup, so the counts only include messages that the test itself causes.
		sent.removeAllElements();
	}

	/** A bag row as loadSlotBlock builds it: 22 values and the time stamp. */
	static Property[] row(int id)
	{
		// Only the id and the time stamp are set; every other value is zero.
		Property[] row = new Property[23];
		for(int i = 0; i < 22; i++) row[i] = new IntProperty(0);
		row[1] = new IntProperty(id);
		row[22] = new NumberItem(0L);
		return row;
	}

	static Subscriber item(int code)
	{
		// The id is the code modulo 1000. For example, 1001 gives 1, while 150000000 and
		// -2100000000 both give 0. The full code, not the id, is what separates the tabs below.
		Subscriber item = new Subscriber(code % 1000, code, "x");
		item.attributes = row(code % 1000);
		GameRegistry.bagList.addElement(item);
		return item;
	}

	/** How many messages of this id were sent. */
	static int sent(int id)
	{
		int count = 0;
		for(int i = 0; i < sent.size(); i++) {
			byte[] body = (byte[])sent.elementAt(i);
			// The id is the first two bytes, big-endian. For example, bytes 4 and 17 give 4*256+17
			// = 1041.
			if(((body[0] & 255) << 8 | body[1] & 255) == id) count++;
		}
		return count;
	}

	@Test
	public void bagTabsListTheirEntries()
	{
		Subscriber equipment = item(150000000);
		Subscriber quest = item(-2100000000);
		Subscriber potion = item(1001);
		Subscriber material = item(-1800000000);
		// Mask 2 holds only the equipment code; the other three codes fall outside it.
		Vector tab = GameRegistry.listForMask(2, 0);
		assertEquals(1, tab.size());
		assertSame(equipment, tab.elementAt(0));
		assertSame(quest, GameRegistry.listForMask(4, 0).elementAt(0));
		tab = GameRegistry.listForMask(8, 0);
		// Mask 8 holds both the potion and the material, in bag order. Mask 16 holds the material
		// alone.
		assertEquals(2, tab.size());
		assertSame(potion, tab.elementAt(0));
		assertSame(material, tab.elementAt(1));
		assertSame(material, GameRegistry.listForMask(16, 0).elementAt(0));
		assertEquals(1, GameRegistry.listForMask(16, 0).size());
		// under 2, codes in the range of the given kind are left out
		assertEquals(0, GameRegistry.listForMask(2, 2).size());
		// Wider masks return the registry's own lists, which is why assertSame holds.
		assertSame(GameRegistry.characterList, GameRegistry.listForMask(256, 0));
		assertSame(GameRegistry.itemList, GameRegistry.listForMask(2048, 0));
		assertSame(GameRegistry.equipList, GameRegistry.listForMask(16384, 0));
		assertSame(GameRegistry.skillList, GameRegistry.listForMask(65536, 0));
		// a tab's name leads back to its list
		assertEquals(2097152, Subscriber.flagFromLabel(Subscriber.nameOfFlag(2097152)));
	}

	@Test
	public void potionUsedBelowThresholdOnce()
	{
		Subscriber potion = item(1001);
		// init reads the setting from the system property. Clearing it right after keeps later
		// tests from picking it up.
		System.setProperty("game.potion.hp", "1001,2");
		new Preferences().init(false);
		System.clearProperty("game.potion.hp");
		player.setHealth(0, 50, 0);
		Rules.autoUseItems(player);
		assertEquals("50% is not below 50%", 0, sent(1041));
		// Dropping to 49 crosses the threshold: one 1041 message is sent and the item gets a
		// cooldown.
		player.setHealth(0, 49, 0);
		Rules.autoUseItems(player);
		assertEquals(1, sent(1041));
		assertFalse(player.hasFlag(48));
		assertTrue("on cooldown", potion.attributes[13].getValue() != 0);
		// Still below the threshold, but the cooldown from the first use blocks a second send, and
		// no message is posted.
		player.setHealth(0, 40, 0);
		Rules.autoUseItems(player);
		assertEquals(1, sent(1041));
		assertEquals(0, MapScreen.messages.size());
	}

	@Test
	public void missingPotionIsReported()
	{
		// No item 1002 is in the bag, so instead of sending anything, the rule posts one message
		// that contains the configured label.
		System.setProperty("game.potion.mp", "1002,1,Bình phép");
		new Preferences().init(false);
		System.clearProperty("game.potion.mp");
		// mp as the server sets it (MessageHub STAT)
		GameRegistry.applyStatChange(77, 12, 10);
		Rules.autoUseItems(player);
		assertEquals(0, sent(1041));
		assertEquals(1, MapScreen.messages.size());
		assertTrue(MapScreen.messages.elementAt(0).toString().contains("Bình phép"));
	}

	static Creature pet(int id)
	{
		Creature pet = new Creature(id, 0, 0, 0);
		pet.attributes.addElement(new IntProperty(id));
		return pet;
	}

	@Test
	public void equippedPetStandsBesideItsOwner()
	{
		Unit other = GameRegistry.createCharacter(9, "other", 0, 10, 12, 0, 0, 1);
		Creature pet = pet(301);
		// The pet is placed within three tiles of its owner at 10,12, measured by Manhattan
		// distance.
		GameRegistry.equipItem(other, pet, false);
		assertSame(pet, other.getCreature());
		assertTrue(Math.abs(pet.tileX - 10) + Math.abs(pet.tileY - 12) <= 3);
		assertSame(pet, GameRegistry.findEquipment(301));
		Creature same = pet(301);
		// Without the last flag, a pet with the same id is ignored. With it, the new pet replaces
		// the old one, and the old pet moves to the pool's pending entries.
		GameRegistry.equipItem(other, same, false);
		assertSame("the same id is kept", pet, other.getCreature());
		GameRegistry.equipItem(other, same, true);
		assertSame(same, other.getCreature());
		assertTrue(ObjectPool.getInstance().pendingEntries.contains(pet));
		GameRegistry.clearCharacterEquipment(9);
		assertNull(other.getCreature());
	}

	@Test
	public void firstMountIsAttachedToThePlayer()
	{
		Creature pet = pet(302);
		Creature mount = pet(303);
		// Index 5 set to 1 is what sets this creature apart from the plain pet, so it is the one
		// attached.
		for(int i = 1; i < 6; i++) mount.attributes.addElement(new ByteValue((byte)(i == 5 ? 1 : 0)));
		GameRegistry.itemList.addElement(pet);
		GameRegistry.itemList.addElement(mount);
		GameRegistry.attachFirstEquipment();
		assertSame(mount, player.getCreature());
		// riding (action 6) lifts the player's kind past 100; the mount takes only its low part
		player.startAction(6, null, null);
		// Called only for its side effect; the assertion below depends on it having run.
		player.getSpeed();
		assertEquals(player.kind % 100, mount.kind);
	}

	@Test
	public void theStarKeyOpensTheBagWhoseTabsListTheirItems()
	{
		// A 12 by 10 map of zero tiles makes WorldView active. Emptying the layers leaves nothing
		// over the world, so the key reaches it.
		GameMap.getInstance().load(100, 12, 10, new short[120]);
		Background.layers.removeAllElements();
		item(150000000).label = "sword";
		item(1001).label = "potion";
		item(-1800000000).label = "wood";
		// The * key with no pointer (-1) opens the bag before the tap branch is ever reached.
		WorldView.update(Strings.keyCodes[7], -1, -1);
		Screen bag = Background.findLayer(9);
		assertNotNull(bag);
		GridMenu grid = (GridMenu)bag.getWidget(9002);
		assertEquals("sword", grid.cellAt(0).getText());
		int right = Strings.keyCodes[3];
		// Two right presses step from the opening equipment tab to the mask-8 tab, whose grid
		// lists potion then wood in bag order.
		bag.handlePointer(right, right, -1, -1);
		bag.handlePointer(right, right, -1, -1);
		assertEquals(Subscriber.nameOfFlag(8), bag.getWidget(9001).selectedLabel());
		assertEquals("potion", grid.cellAt(0).getText());
		assertEquals("wood", grid.cellAt(1).getText());
		// Pressing * again through the layer dispatch closes the bag layer.
		Background.dispatchPointer(0, Strings.keyCodes[7], -1, -1);
		assertNull(Background.findLayer(9));
	}

	@Test
	public void thePetFollowsThePlayerAsItWalks()
	{
		GameMap map = GameMap.getInstance();
		map.load(100, 12, 10, new short[120]);
		// Cells in the first and last column and row get mask 3, which walls in a 10 by 8
		// interior.
		for(int i = 0; i < 120; i++) map.blockMask[i] = (byte)(i % 12 == 0 || i % 12 == 11 || i < 12 || i >= 108 ? 3 : 0);
		Unit.placeUnit(player, 2, 2, (byte)0);
		// the pet's attributes as the stand-in sends them (MessageHub PET): 0 and 2 id, 5 ridden
		Creature pet = new Creature(302, 0, 0, 0);
		String types = "iiitsbiisitssiiiiib";
		for(int i = 0; i < types.length(); i++) {
			char type = types.charAt(i);
			pet.attributes.addElement(type == 'i' ? (Property)new IntProperty(i == 0 || i == 2 ? 302 : 0) : type == 's' ? (Property)new ShortAttribute((short)0) : type == 't' ? (Property)new TextValue("") : new ByteValue((byte)(i == 5 ? 1 : 0)));
		}
		GameRegistry.itemList.addElement(pet);
		GameRegistry.attachFirstEquipment();
		assertSame(pet, player.getCreature());
		player.moveTo(9, 7, true);
		// Runs at least 100 frames, capped at 300, and stops once the path is gone, which gives
		// the pet time to catch up after the player arrives.
		for(int i = 0; i < 300 && (i < 100 || player.path != null); i++) WorldView.update(0, -1, -1);
		assertEquals(9, player.tileX);
		assertEquals(7, player.tileY);
		assertTrue("the pet stands by " + pet.tileX + "," + pet.tileY, Math.abs(pet.tileX - 9) <= 3 && Math.abs(pet.tileY - 7) <= 3);
	}

	@Test
	public void playersComeAndGo()
	{
		Unit other = GameRegistry.createCharacter(9, "other", 0, 3, 4, 0, 0, 1);
		assertSame(other, GameRegistry.findCharacter(9));
		assertSame(player, GameRegistry.findCharacter(77));
		// Creating id 9 again returns the existing unit; the list still holds one character.
		assertSame(other, GameRegistry.createCharacter(9, "other", 0, 6, 7, 0, 0, 1));
		assertEquals(1, GameRegistry.characterList.size());
		assertSame(other, GameRegistry.listForMask(256, 0).elementAt(0));
		other.sprite = AnimatedSprite.create(1990000, 0);
		// with labels on, a unit flagged 64 (attribute 2) is drawn with its label
		Strings.labelsEnabled = true;
		for (int i = 0; i < 35; i++) other.attributes.addElement(i == 17 || i == 23 || i == 27 ? (Property)new TextValue("") : i <= 2 || i == 10 || i == 11 || (i >= 28 && i <= 32) ? new IntProperty(i == 2 ? 64 : 0) : i == 5 || i >= 33 ? (Property)new ShortAttribute((short)0) : new ByteValue((byte)0));
		// Draws onto an off-screen image the size of the screen. The test passes as long as
		// drawing with labels throws nothing.
		other.draw(javax.microedition.lcdui.Image.createImage(GameScreen.screenWidth, GameScreen.screenHeight).getGraphics());
		// Reset so the static label switch doesn't carry into other tests.
		Strings.labelsEnabled = false;
		GameRegistry.removeCharacter(9, null);
		assertNull(GameRegistry.findCharacter(9));
		// A removed unit moves to the pool's pending entries rather than being dropped.
		assertTrue(ObjectPool.getInstance().pendingEntries.contains(other));
	}

	@Test
	public void stationsComeChangeAndGo()
	{
		Station npc = GameRegistry.getOrCreateStation(500, 3);
		// Stations are found by map id, so it is set here before the lookups below.
		npc.mapId = 500;
		assertSame(npc, GameRegistry.getOrCreateStation(500, 3));
		assertEquals(1, GameRegistry.stationList.size());
		GameRegistry.setStationStyle(500, (byte)2);
		assertEquals(2, npc.style);
		GameRegistry.removeStation(500, null);
		assertNull(GameRegistry.findStation(500));
		assertEquals(0, GameRegistry.stationList.size());
	}

	@Test
	public void packedClassCodeChangesByField()
	{
		// Field 9 rewrites the last two digits (74 to 12, giving 7412), and field 13 rewrites the
		// first two (74 to 63, giving 6312).
		player.mode2 = 7474;
		assertTrue(GameRegistry.adjustCharacterValue(77, 9, 12));
		assertEquals(7412, player.mode2);
		assertTrue(GameRegistry.adjustCharacterValue(77, 13, 63));
		assertEquals(6312, player.mode2);
		// Field 5 changes nothing, and id 9 has no character in this test, so both calls return
		// false.
		assertFalse(GameRegistry.adjustCharacterValue(77, 5, 1));
		assertFalse(GameRegistry.adjustCharacterValue(9, 9, 1));
	}
}
