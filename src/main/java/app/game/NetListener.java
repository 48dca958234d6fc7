package app.game;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * Callbacks through which the network layer delivers data, messages and errors.
 */
public interface NetListener {

    void readFrom(DataInputStream stream) throws IOException;

    void onMessage(String title, String msg, int code);

    void onEvent(int code, Widget widget);

    void onError(String error);

    /** One frame from the socket transport, without its length. */
    void onData(DataInputStream stream);

    /** The body of one HTTP reply, after the two session ids. */
    void onResponse(DataInputStream stream);

    /** The text of InputForm's fields (the second is "" when there is none) and its maximum length. */
    void onInput(String text, String second, int maxLength);

    void onAction(int code, TextItem item);
}
