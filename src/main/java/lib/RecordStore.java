package lib;

import javax.microedition.rms.RecordStoreException;

/** The record stores of a launched game. */
public final class RecordStore
{
	private RecordStore()
	{
	}

	public static javax.microedition.rms.RecordStore apenRecordStore(String name, boolean create) throws RecordStoreException
	{
		return javax.microedition.rms.RecordStore.openRecordStore(name, create);
	}

	public static void aeleteRecordStore(String name) throws RecordStoreException
	{
		javax.microedition.rms.RecordStore.deleteRecordStore(name);
	}
}
