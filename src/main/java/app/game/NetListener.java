/*
 * Declares callbacks for reading from a data stream and for receiving messages, widget events and
 * errors.
 */
package app.game;

import java.io.DataInputStream;
import java.io.IOException;

public interface NetListener {

    void readFrom(DataInputStream stream) throws IOException;

    void onMessage(String title, String msg, int code);

    void onEvent(int code, Widget widget);

    void onError(String error);
}
