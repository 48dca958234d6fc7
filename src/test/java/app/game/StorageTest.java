/*
 * Checks, with the MIDP host started once for the class, how the logins and registrations that
 * Draw reports are kept in record stores, and how StoreUtil writes past a store's end and closes a
 * store after a failed read.
 */
package app.game;

import static org.junit.Assert.*;

import java.util.Vector;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

/** Issue 9: the saved logins and the record stores behind them. */
public class StorageTest
{
	@BeforeClass
	public static void startHost() throws Exception
	{
		chen.Host.start();
	}

	@Test
	public void loginsAreSavedAndTheOldestOfSixNamesIsDropped() throws Exception
	{
		// Both stores are emptied first, so the row count of five depends only on this test's
		// logins.
		StoreUtil.deleteRecordStore(Strings.loginKey);
		StoreUtil.deleteRecordStore(Strings.loginSecureKey);
		for(int i = 1; i <= 6; i++) {
			Draw.reportEvent(1, "name" + i, "pw" + i, "x", null);
		}
		// Record 1 holds the latest login: after six reports it carries name6's fields in this
		// order.
		assertEquals("1|name6|pw6|0|0|x|test", StoreUtil.readRecordString(Strings.loginKey, 1));
		// a second login of a saved name replaces its row
		Draw.reportEvent(2, "name3", "pw", "y", "ok");

		assertEquals("2|name3|pw|0|0|y|ok", StoreUtil.readRecordString(Strings.loginKey, 1));
		Vector rows = StoreUtil.readAllRecords(Strings.loginSecureKey);
		StringBuffer names = new StringBuffer();
		for(int i = 0; i < rows.size(); i++) {
			// Column 1 of each row is the name. The trailing space makes each indexOf match a
			// whole name.
			names.append(((String[])rows.elementAt(i))[1]).append(' ');
		}
		// Six distinct names leave five rows, with name1 gone. Logging in again as name3 added no
		// row.
		assertEquals(5, rows.size());
		assertEquals(-1, names.indexOf("name1 "));
		for(int i = 2; i <= 6; i++) {
			assertTrue(names.toString(), names.indexOf("name" + i + " ") >= 0);
		}
	}

	@Test
	public void aRegistrationIsSaved()
	{
		Draw.reportError("newbie", "detail");
		Draw.reportError("newbie2", "detail2");
		// Record 1 holds only the latest registration, so the second report replaces the first.
		assertEquals("newbie2|detail2", StoreUtil.readRecordString(Strings.registerKey, 1));
	}

	/**
	 * The timeout fails the test instead of letting it hang if padding never ends.
	 */
	@Test(timeout = 5000)
	public void savingPastTheEndPadsTheStore() throws Exception
	{
		StoreUtil.deleteRecordStore("PadTest");
		StoreUtil.saveString("PadTest", 3, "third");
		// Writing record 3 into an empty store leaves the records before it empty, so record 2
		// reads as null.
		assertNull(StoreUtil.loadRecordBytes("PadTest", 2));
		assertEquals("third", StoreUtil.readRecordString("PadTest", 3));
	}

	@Test
	public void aMissingRecordLeavesTheStoreClosed() throws Exception
	{
		StoreUtil.saveString("OpenTest", 1, "one");
		// Reading record 9, which is absent, returns null. The delete below throws, and so fails
		// the test, if that read left the store open.
		assertNull(StoreUtil.loadRecordBytes("OpenTest", 9));
		// an open store cannot be deleted
		RecordStore.deleteRecordStore("OpenTest");
	}
}
