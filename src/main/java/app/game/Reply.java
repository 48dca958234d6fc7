/*
 * Parses a server reply: a short status, then values read into a ValueStore, then the stream is
 * closed.
 */
package app.game;

import java.io.DataInputStream;

public class Reply {

    public short  status;
    public ValueStore payload;

    public Reply(DataInputStream reader) {
        try {
            status = reader.readShort();               
            payload = new ValueStore();         
            payload.readValues(reader);    
            reader.close();
        } catch (Exception ex) {
            // Any failure gives status 0; if the status read itself failed, payload stays null.
            status = 0;
        }
    }
}
