package app.game;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** Issue 7: targets, skills and battle results, through Rules and the player's cast. */
public class BattleTest
{
	/** The messages the game sends, as the connection in use receives them. */
	static final Vector sent = new Vector();

	MapScreen player;
	Unit monster;

	@BeforeClass
	public static void startHost() throws Exception
	{
		// The host starts once for the whole class, and every message the game sends is copied
		// into sent.
		chen.Host.start();
		chen.Host.captureSent(sent);
	}

	@Before
	public void world()
	{
		// Each test resets the registry, rules, messages, map units and map flags, so the tests do
		// not depend on their order.
		GameRegistry.initLists();
		GameRegistry.resetState(false);
		Rules.cinitclone();
		MapScreen.messages.removeAllElements();
		GameMap.getInstance().units.removeAllElements();
		GameMap.getInstance().stateFlags = 0;
		player = new MapScreen(5, 5, (byte)0, 0, 0, 0, 77, "me");
		// the player's attributes as the server sends them: 2 id, 10..13 hp, max hp, mp, max mp, 14 qi, 33 flags
		String types = "iiiitbbbbbiiiisbbbbbbbbbbbbbbbbbbibbbbtbbbtbissbbb";
		for(int i = 0; i < types.length(); i++) {
			char type = types.charAt(i);
			player.attributes.addElement(type == 'i' ? (Property)new IntProperty(i == 2 ? 77 : i == 33 ? 0 : 100) : type == 's' ? (Property)new ShortAttribute((short)0) : type == 't' ? (Property)new TextValue("") : new ByteValue((byte)0));
		}
		GameRegistry.localPlayer = player;
		GameRegistry.basicAttack = skill(1, 0);
		// a monster as the server sends a character: 0 id, 10 hp, 11 max hp
		monster = GameRegistry.createCharacter(500, "wolf", 0, 6, 5, 0, 0, 1);
		// 35 attributes. Index 0 holds id 500, index 10 holds 5000 hp and index 11 holds 6000 max
		// hp. Other ints are 0.
		for(int i = 0; i < 35; i++) monster.attributes.addElement(i == 17 || i == 23 || i == 27 ? (Property)new TextValue("") : i == 0 || i == 1 || i == 2 || (i >= 10 && i <= 11) || (i >= 28 && i <= 32) ? new IntProperty(i == 0 ? 500 : i == 10 ? 5000 : i == 11 ? 6000 : 0) : i == 5 || i >= 33 ? (Property)new ShortAttribute((short)0) : new ByteValue((byte)0));
		monster.setSide(0);
		GameMap.getInstance().units.addElement(monster);
		MapUnit.selected = null;
		// Cleared last, so messages sent during set-up do not count in the tests.
		sent.removeAllElements();
	}

	/** A skill row as loadSlotBlock builds it: 22 values (3 a byte for a skill) and the time stamp. */
	static Property[] skill(int id, int castTime)
	{
		Property[] row = new Property[23];
		for(int i = 0; i < 22; i++) row[i] = new IntProperty(0);
		row[1] = new IntProperty(id);
		row[2] = new IntProperty(1);
		row[3] = new ByteValue((byte)1);
		row[8] = new IntProperty(10);
		row[12] = new IntProperty(3);
		row[14] = new IntProperty(1);
		row[16] = new IntProperty(castTime);
		row[18] = new IntProperty(id);
		row[22] = new NumberItem(0L);
		return row;
	}

	static int messageId(byte[] body)
	{
		// The message id is the first two bytes, big-endian: 0x04 0x11 gives 1041.
		return (body[0] & 255) << 8 | body[1] & 255;
	}

	static int lastId()
	{
		return messageId((byte[])sent.lastElement());
	}

	@Test
	public void tappingAMonsterSelectsIt()
	{
		// 7, 7 is empty, and the monster stands on 6, 5.
		assertFalse(player.pickTarget(7, 7));
		assertTrue(player.pickTarget(6, 5));
		assertSame(monster, MapUnit.getSelected());
	}

	@Test
	public void aTimedCastShowsTheBarSends1041AndAStepInterruptsItWith1415()
	{
		MapUnit.selected = monster;
		Property[] fire = skill(7, 1500);
		assertTrue(player.castSkill(fire));
		assertEquals(1041, lastId());
		assertEquals(1500, Rules.castDuration);
		assertTrue(Rules.castStartTime > 0);
		assertSame(fire, player.getArgsFor(5));
		Rules.interruptCast(player, Strings.keyCodes[2]);
		assertEquals(1415, lastId());
		assertEquals(0L, Rules.castStartTime);
		assertNull(player.getArgsFor(5));
	}

	@Test
	public void costsAreAbsoluteOrPerMilleAndHpIsNeverSpentToZero()
	{
		Property[] spell = skill(7, 0);
		spell[5].setValue(2);
		spell[6].setValue(1002);
		assertTrue(Rules.checkStats(player, spell, false));
		spell[6].setValue(1012);
		assertFalse(player.canUse(spell, false));
		// 500 per mille of the maximum mp 100 is 50
		spell[6].setValue(5000);
		assertTrue(Rules.checkStats(player, spell, false));
		spell[6].setValue(15000);
		assertFalse(Rules.checkStats(player, spell, false));
		spell[5].setValue(1);
		spell[6].setValue(1002);
		assertFalse(Rules.checkStats(player, spell, true));
		spell[6].setValue(992);
		assertTrue(Rules.checkStats(player, spell, false));
		// a modifier row raises the mp cost by 100 per mille: 100 becomes 110
		spell[5].setValue(2);
		spell[6].setValue(1002);
		Rules.statModifiers[2][2] = 100;
		assertFalse(Rules.checkStats(player, spell, false));
	}

	@Test
	public void sealClassMaskAndNeededEffectRefuseACast()
	{
		Property[] spell = skill(7, 0);
		spell[21].setValue(13);
		assertFalse(player.canUse(spell, false));
		spell[21].setValue(3);
		assertTrue(player.canUse(spell, false));
		spell[19].setValue(2);
		assertFalse(Rules.checkRequirements(7474, spell, false));
		assertTrue(Rules.checkRequirements(6474, spell, false));
		assertFalse(Rules.checkRequirements(0, spell, false));
		// 11 = 100 * category 9 + 1: needs a category-9 effect on the caster
		spell[11].setValue(901);
		assertFalse(Rules.checkCost(player, null, spell, false));
		player.effects.addElement(new Object[]{new IntProperty(1), null, new IntProperty(0), new IntProperty(9)});
		assertTrue(Rules.checkCost(player, null, spell, false));
	}

	@Test
	public void attacksNeedAHostileTargetAndPvpMapsOnlyAllowListedPlayers()
	{
		Property[] hit = skill(7, 0);
		assertTrue(Rules.canAttack(hit, monster, false));
		monster.setSide(1);
		assertFalse(Rules.canAttack(hit, monster, true));
		monster.setSide(0);
		GameMap.getInstance().stateFlags = 1;
		assertFalse(Rules.canAttack(hit, monster, false));
		// Listing the monster in screenTable is what lets it be attacked on a PvP map.
		MapScreen.screenTable.put(500, monster);
		assertTrue(Rules.canAttack(hit, monster, false));
		MapScreen.screenTable.remove(500);
		Station station = new Station(0);
		station.setSide(0);
		assertTrue(Rules.canAttack(hit, station, false));
		// out of the skill's range of 3 tiles
		MapUnit.selected = monster;
		GameMap.getInstance().stateFlags = 0;
		// At tile 9 the monster is 4 tiles from the player at 5.
		monster.tileX = 9;
		assertFalse(player.canPlace(hit, false));
	}

	@Test
	public void cooldownsAreKeptInJoinList()
	{
		Property[] strike = skill(7, 0);
		GameRegistry.skillList.addElement(strike);
		MapUnit.selected = monster;
		assertTrue(player.castSkill(strike));
		assertTrue(GameRegistry.cooldownList.contains(strike));
		// Until the server answers, the row holds the negative marker, so a second cast is
		// refused.
		assertEquals(-Rules.cooldownMarker, strike[13].getValue());
		assertFalse(player.castSkill(strike));
		// the server's result (type 37) starts the real cooldown of 5 s
		Rules.executeSkill(player, player, 0, 37, 7, 5000, 0);
		assertEquals(5000, strike[13].getValue());
		assertFalse(Rules.isReady(strike, true));
		// once the 5 s have passed, the frame's check ends the cooldown
		((NumberItem)strike[22]).value -= 5000;
		Rules.updateCooldowns();
		assertTrue(Rules.isReady(strike, true));
		assertFalse(GameRegistry.cooldownList.contains(strike));
		// a cooldown for a skill not owned yet waits in a placeholder, and the learned row takes it on
		Rules.queueTask(player, 9, 4000);
		Property[] learned = skill(9, 0);
		Rules.inheritCooldown(learned);
		// Checking above 3900 rather than 4000 leaves room for the time that passes between the
		// calls.
		assertTrue(learned[13].getValue() > 3900);
		assertTrue(GameRegistry.cooldownList.contains(learned));
		assertEquals(1, GameRegistry.cooldownList.size());
	}

	@Test
	public void theSkillTableIsRequestedWithItsVersionAndRead() throws Exception
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeShort(12);
		out.writeShort(1);
		out.writeInt(7);
		out.writeInt(1234);
		out.writeInt(55);
		out.writeInt(2);
		Rules.loadData(true, bytes.toByteArray());
		byte[] request = (byte[])sent.lastElement();
		assertEquals(1311, messageId(request));
		// The request's last byte carries the 12 written first in the table.
		assertEquals(12, request[request.length - 1]);
		assertArrayEquals(new int[]{1234, 55, 2}, (int[])Rules.skillData.get(7));
	}

	@Test
	public void aResultRowShowsTheDamageAndSetsTheTargetsHp()
	{
		MapUnit.selected = monster;
		Property[] fire = skill(7, 1500);
		player.castSkill(fire);
		// the monster's own result (caster kind bit 6, no rows) leaves the player's cast running
		Rules.executeItem(new Property[]{new IntProperty(1001), new IntProperty(500), new IntProperty(77), new IntProperty(61), new IntProperty(0)});
		assertTrue(Rules.castStartTime > 0);
		assertSame(fire, player.getArgsFor(5));
		// row: monster id, code (kind bit 6, type 22, mode 0), damage, hp left, face
		Vector rows = new Vector();
		rows.addElement(new Property[]{new IntProperty(500), new IntProperty(60220), new IntProperty(1500), new IntProperty(3500), new IntProperty(0)});
		Rules.mergeItems(4, rows);
		// result: skill key 7001, caster 77 (kind bit 0), target 500 (kind bit 6), batch 4, mode 1
		Rules.executeItem(new Property[]{new IntProperty(7001), new IntProperty(77), new IntProperty(500), new IntProperty(406001), new IntProperty(0)});
		assertEquals(3500, monster.getHp());
		assertEquals(6000, monster.getMaxHp());
		assertEquals(0L, Rules.castStartTime);
		// A batch is removed once its result has been applied.
		assertNull(Rules.pendingResults.get(4));
	}

	@Test
	public void hpMpAndStatusResultsChangeTheUnit()
	{
		// type 32 raises the maximum mp by 10 and keeps the current mp
		player.attributes.setElementAt(new IntProperty(40), 12);
		Rules.executeSkill(null, player, 0, 32, 10, 0, 0);
		assertEquals(110, player.getMaxMp());
		assertEquals(40, player.getMp());
		// a stun (category 7) stops the unit until it ends
		Rules.executeSkill(null, monster, 0, 50, 3, 100070, 0);
		assertTrue(monster.hasFlag(4));
		Rules.executeSkill(null, monster, 0, 50, 3, 70, 0);
		assertFalse(monster.hasFlag(4));
		// a hit to 0 hp disables the target
		Rules.executeSkill(player, monster, 0, 22, 5000, 0, 0);
		assertEquals(0, monster.getHp());
	}
}
