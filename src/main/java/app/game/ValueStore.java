/*
 * Holds one shared, index-addressed list of typed values decoded from a tagged binary stream, and
 * builds and sends outgoing messages. readValues appends one wrapper object per recognised record
 * to the values vector, so a getter's index is that record's position among the recognised records
 * read so far. Each getter must be called with the type stored at that index. Every sendMessage
 * overload and sendFrom starts a PacketWriter with a message id, writes its Property arguments in
 * order and hands the bytes to MessageHub.connection.
 */
package app.game;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

public class ValueStore {
	static {
		Static.regClass(37);

		cinitclone();
	}

	public static void cinitclone() {
	}

	/**
	 * Created on the first call to getInstance and reused by every later call.
	 */
	public static ValueStore	instance;
	public Vector				values	= new Vector();

	public static ValueStore getInstance() {
		if( instance == null )
			instance = new ValueStore();
		return instance;
	}

	/**
	 * An index past the end gives 0 instead of throwing, and the other getters give 0 or null the
	 * same way. A negative index is not checked and reaches elementAt. An entry of another type
	 * fails the cast.
	 */
	public byte getByte( int num ) {
		if( values == null || num >= values.size() )
			return 0;
		return ((ByteValue) values.elementAt( num )).value;
	}

	public short getShort( int num ) {
		if( values == null || num >= values.size() )
			return 0;
		return ((ShortAttribute) values.elementAt( num )).value;
	}

	public int getInt( int num ) {
		if( values == null || num >= values.size() )
			return 0;
		return ((IntProperty) values.elementAt( num )).value;
	}

	public String getString( int num ) {
		if( values == null || num >= values.size() )
			return null;
		return ((TextValue) values.elementAt( num )).getText();
	}

	/**
	 * Returns the stored array itself, so a caller's changes are seen by later calls with the same
	 * index.
	 */
	public byte[] getBytes( int num ) {
		if( values == null || num >= values.size() )
			return null;
		return (byte[]) values.elementAt( num );
	}

	// Reads tagged values (type tag followed by its data) until the stream ends
	public void readValues( DataInputStream in ) {
		// An IOException, including one from a record cut off partway through its data, ends
		// reading silently; values added before it stay in the vector.
		try {

			byte tag;
			// read returns -1 at end of stream; because the result is cast to byte before the
			// comparison, a tag byte of 0xFF also ends the loop.
			while( ( tag = (byte) in.read() ) != -1 ) {
				// A tag with no case adds nothing and consumes no data, so the next byte is read
				// as a tag. Tags 1 and 3 both store a short, and 4 and 5 both store an int.
				switch( tag ) {
					case 2:
						values.addElement( new ByteValue( in.readByte() ) );
						break;
					case 1:
						values.addElement( new ShortAttribute( in.readShort() ) );
						break;
					case 3:
						values.addElement( new ShortAttribute( in.readShort() ) );
						break;
					case 4:
					case 5:
						values.addElement( new IntProperty( in.readInt() ) );
						break;
					case 7:
						// The length field is read as a short and passed through
						// Draw.unsignedShort before it sizes the array.
						byte[] data = new byte[Draw.unsignedShort( in.readShort() )];
						// Read whole, however many pieces the stream delivers it in.
						in.readFully( data );
						values.addElement( data );
						break;
					case 6:
						// Wrapped so that getString can later return it through getText.
						values.addElement( new TextValue( HttpSender.readString( in ) ) );
						break;
				}
			}
		}
		catch( IOException e ) {
		}
	}

	/**
	 * Nothing is sent until the id and every item have been written and toBytes has produced the
	 * packet.
	 */
	public void sendMessage( int msgid, Property item1 ) {
		PacketWriter pw = new PacketWriter();
		pw.beginMessage( msgid );
		pw.writeValue( item1 );
		MessageHub.connection.send( pw.toBytes() );
	}

	public void sendMessage( int msgid, Property item1, Property item2 ) {
		PacketWriter pw = new PacketWriter();
		pw.beginMessage( msgid );
		pw.writeValue( item1 );
		pw.writeValue( item2 );
		MessageHub.connection.send( pw.toBytes() );
	}

	public void sendMessage( int msgid, Property item1, Property item2, Property item3 ) {
		PacketWriter pw = new PacketWriter();
		pw.beginMessage( msgid );
		pw.writeValue( item1 );
		pw.writeValue( item2 );
		pw.writeValue( item3 );
		MessageHub.connection.send( pw.toBytes() );
	}

	public void sendMessage( int msgid, Property item1, Property item2, Property item3, Property item4 ) {
		PacketWriter pw = new PacketWriter();
		pw.beginMessage( msgid );
		pw.writeValue( item1 );
		pw.writeValue( item2 );
		pw.writeValue( item3 );
		pw.writeValue( item4 );
		MessageHub.connection.send( pw.toBytes() );
	}

	public void sendMessage( int msgid, Property item1, Property item2, Property item3, Property item4, Property item5 ) {
		PacketWriter pw = new PacketWriter();
		pw.beginMessage( msgid );
		pw.writeValue( item1 );
		pw.writeValue( item2 );
		pw.writeValue( item3 );
		pw.writeValue( item4 );
		pw.writeValue( item5 );
		MessageHub.connection.send( pw.toBytes() );
	}

	public void sendMessage( int msgid, Property item1, Property item2, Property item3, Property item4, Property item5, Property item6 ) {
		PacketWriter pw = new PacketWriter();
		pw.beginMessage( msgid );
		pw.writeValue( item1 );
		pw.writeValue( item2 );
		pw.writeValue( item3 );
		pw.writeValue( item4 );
		pw.writeValue( item5 );
		pw.writeValue( item6 );
		MessageHub.connection.send( pw.toBytes() );
	}

	public void sendMessage( int msgid, Property item1, Property item2, Property item3, Property item4, Property item5, Property item6, Property item7 ) {
		PacketWriter pw = new PacketWriter();
		pw.beginMessage( msgid );
		pw.writeValue( item1 );
		pw.writeValue( item2 );
		pw.writeValue( item3 );
		pw.writeValue( item4 );
		pw.writeValue( item5 );
		pw.writeValue( item6 );
		pw.writeValue( item7 );
		MessageHub.connection.send( pw.toBytes() );
	}

	public void sendMessage( int msgid, Property item1, Property item2, Property item3, Property item4, Property item5, Property item6, Property item7, Property item8 ) {
		PacketWriter pw = new PacketWriter();
		pw.beginMessage( msgid );
		pw.writeValue( item1 );
		pw.writeValue( item2 );
		pw.writeValue( item3 );
		pw.writeValue( item4 );
		pw.writeValue( item5 );
		pw.writeValue( item6 );
		pw.writeValue( item7 );
		pw.writeValue( item8 );
		MessageHub.connection.send( pw.toBytes() );
	}

	public void sendMessage( int msgid, Property item1, Property item2, Property item3, Property item4, Property item5, Property item6, Property item7, Property item8, Property item9 ) {
		PacketWriter pw = new PacketWriter();
		pw.beginMessage( msgid );
		pw.writeValue( item1 );
		pw.writeValue( item2 );
		pw.writeValue( item3 );
		pw.writeValue( item4 );
		pw.writeValue( item5 );
		pw.writeValue( item6 );
		pw.writeValue( item7 );
		pw.writeValue( item8 );
		pw.writeValue( item9 );
		MessageHub.connection.send( pw.toBytes() );
	}

	/**
	 * Writes the two fixed items first, then each element of items in array order; an empty array
	 * sends only the two.
	 */
	public void sendMessage( int msgid, Property item1, Property item2, Property[] items ) {
		PacketWriter pw = new PacketWriter();
		pw.beginMessage( msgid );
		pw.writeValue( item1 );
		pw.writeValue( item2 );
		for( int i = 0; i < items.length; i++ )
			pw.writeValue( items[i] );
		MessageHub.connection.send( pw.toBytes() );
	}

	public void sendMessage( int msgid, Property item1, Property[] items ) {
		PacketWriter pw = new PacketWriter();
		pw.beginMessage( msgid );
		pw.writeValue( item1 );
		for( int i = 0; i < items.length; i++ )
			pw.writeValue( items[i] );
		MessageHub.connection.send( pw.toBytes() );
	}

	/**
	 * items[startpos] supplies the message id rather than a payload value. For example, with four
	 * items and startpos 1, the id comes from items[1], then items[2] and items[3] are written,
	 * and items[0] is ignored.
	 */
	public void sendFrom( Property[] items, int startpos ) {
		PacketWriter pw = new PacketWriter();
		pw.beginMessage( items[startpos].getValue() );
		for( int i = startpos + 1; i < items.length; i++ )
			pw.writeValue( items[i] );
		MessageHub.connection.send( pw.toBytes() );
	}
}
