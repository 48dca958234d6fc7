/*
 * Carries messages over HTTP POST: send appends length-prefixed messages to a static Vector, and a
 * worker thread in run calls flushQueue about every 100 ms while state bit 0x2 is set. flushQueue
 * packs queued messages into one framed, checksummed request, or an 11-byte frame when the queue
 * is empty and bit 0x1 is set. sendRequest posts it, reads session ids and payload from the reply,
 * hands the payload to the listener and retries failed attempts. Bits of the inherited state field
 * are shared by these methods: 0x2 running, 0x8 closed, 0x10 and 0x40 attempt failure, and 0x4 the
 * bit isConnected checks. onStart starts the worker; onStop and onClose end it.
 */
package app.game;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.io.HttpConnection;

public class HttpSender
  extends NetClient
{
  /**
   * Runs once when the class loads, so the static queue and firstRun are set before any instance
   * exists.
   */
  static
  {
    Static.regClass(27);
    initStatics();
  }
  
  public static boolean firstRun;
  public static byte protocolVersion;
  /**
   * Static, so every HttpSender shares one queue, filled by send and drained by flushQueue.
   */
  public static Vector pendingMessages;
  javax.microedition.io.HttpConnection connection = null;
  private short responseLength;
  InputStream inputStream;
  OutputStream outputStream;
  private byte retryCount = 0;
  private long lastAttemptTime = 0L;
  /**
   * Position used by the read and write helpers; each advances it, so callers reset it to 0 before
   * each new buffer.
   */
  private int offset;
  public byte[] outgoingFrame;
  
  public HttpSender(String address)
  {
    this.inputStream = null;
    this.outputStream = null;
    // The address passed to the constructor is ignored; every request goes to the proxy URL of
    // Preferences (this machine, in place of the carrier's fixed proxy) and the real host travels
    // in the X-Online-Host header.
    this.url = Preferences.httpUrl;
    // Sets only bit 0x4, so a new sender reports connected while the shared queue is empty.
    this.state = 4;
  }
  
  public void flushQueue()
  {
    if (this.outgoingFrame != null)
    {
      sendRequest(this.outgoingFrame, true);
    }
    else
    {
      // Cleared so isConnected reads false until a later attempt gets a 200 reply that isn't a WAP
      // page.
      this.state &= 0xFFFFFFFB;
      if (pendingMessages.size() > 0)
      {
        // Sized to at least the first message, so one message of 1000 bytes or more still fits;
        // later ones are copied only while the total stays under 1000.
        byte[] buffer = new byte[Math.max(1000, ((byte[])pendingMessages.elementAt(0)).length)];
        int bufferPos = 0;
        int msgCount = 0;
        // Messages are taken whole, oldest first; one that would push the batch to 1000 bytes or
        // more stays queued for the next pass, and one that reaches 1000 bytes alone goes in a
        // batch of its own.
        while (pendingMessages.size() > 0)
        {
          byte[] msgData = (byte[])pendingMessages.elementAt(0);
          if ((msgData.length + bufferPos >= 1000) && (bufferPos > 0)) {
            break;
          }
          System.arraycopy(msgData, 0, buffer, bufferPos, msgData.length);
          bufferPos += msgData.length;
          pendingMessages.removeElementAt(0);
          msgCount++;
        }
        if (bufferPos > 0)
        {
          // 14-byte header, payload, 4-byte checksum, 2-byte trailer
          this.outgoingFrame = new byte[bufferPos + 14 + 4 + 2];
          this.offset = 0;
          // Byte 2 holds the sequence, bytes 3-4 the length 9 + bufferPos (everything after the
          // length field up to the payload end), bytes 5-12 the two session ids and byte 13 the
          // message count; 30 payload bytes give a 50-byte frame with length field 39.
          writeShort(65278, this.outgoingFrame);
          writeByte(sequence, this.outgoingFrame);
          writeShort(9 + bufferPos, this.outgoingFrame);
          writeInt(sessionIdA, this.outgoingFrame);
          writeInt(sessionIdB, this.outgoingFrame);
          writeByte(msgCount, this.outgoingFrame);
          System.arraycopy(buffer, 0, this.outgoingFrame, 14, bufferPos);
          // xorBytes runs before crc32, so the checksum covers the transformed bytes; bufferPos +
          // 9 is the byte count from offset 5 to the payload end, and 8 + 4 + bufferPos the count
          // from offset 2.
          Draw.xorBytes(this.outgoingFrame, 5, bufferPos + 9, sequence);
          Draw.writeInt(this.outgoingFrame, 14 + bufferPos, Draw.crc32(this.outgoingFrame, 2, 8 + 4 + bufferPos));
          Draw.writeShort(this.outgoingFrame, 14 + bufferPos + 4, (short)43690);
          // Incremented only after a frame is built; retries inside sendRequest resend the same
          // bytes with the old sequence.
          sequence++;
          sendRequest(this.outgoingFrame, true);
        }
      }
      else if ((this.state & 0x1) != 0)
      {
        // A zero short, both session ids and byte 254, with no sequence, transform or checksum, so
        // sendRequest still posts and reads a reply when nothing is queued.
        this.outgoingFrame = new byte[11];
        this.offset = 0;
        writeShort(0, this.outgoingFrame);
        writeInt(sessionIdA, this.outgoingFrame);
        writeInt(sessionIdB, this.outgoingFrame);
        writeByte(254, this.outgoingFrame);
        sendRequest(this.outgoingFrame, true);
      }
    }
    this.outgoingFrame = null;
  }
  
  /**
   * Passing firstAttempt as true starts a new attempt window; recursive calls pass false to keep the
   * count and start time of the first attempt.
   */
  private void sendRequest(byte[] data, boolean firstAttempt)
  {
    if (firstAttempt)
    {
      this.lastAttemptTime = Draw.startTimeMillis;
      this.retryCount = 0;
    }
    this.retryCount = ((byte)(this.retryCount + 1));
    this.connection = null;
    this.inputStream = null;
    this.outputStream = null;
    // Both failure bits are cleared here so the retry check at the end sees only this attempt.
    this.state &= 0xFFFFFFEF;
    this.state &= 0xFFFFFFBF;
    try
    {
      // Each attempt opens a fresh connection; the finally block closes it and its streams, so a
      // retry never reuses them.
      this.connection = ((javax.microedition.io.HttpConnection)openConnection(this.url));
      this.connection.setRequestProperty("X-Online-Host", host);
      this.connection.setRequestProperty("Accept", "*/*");
      this.connection.setRequestMethod("POST");
      this.connection.setRequestProperty("Content-Type", "application/octet-stream");
      this.connection.setRequestProperty("Content-Length", String.valueOf(data.length));
      this.outputStream = this.connection.openOutputStream();
      this.outputStream.write(data);
      this.lastExchangeTime = Draw.startTimeMillis;
      // Stays 0 when getResponseCode throws, and 0 is handled like a WAP reply: bit 0x40 set and
      // the attempt retried.
      int responseCode = 0;
      try
      {
        responseCode = this.connection.getResponseCode();
      }
      catch (Exception ignored) {}
      this.lastExchangeTime = Draw.startTimeMillis;
      if (responseCode == 0) {
        this.state |= 0x40;
      } else if ((responseCode == 200) && (this.connection != null))
      {
        String contentType = this.connection.getHeaderField("Content-Type");
        // a WAP page instead of binary data means the gateway intercepted the request
        if ((contentType != null) && ((contentType.startsWith("text/vnd.wap.wml")) || (contentType.startsWith("application/vnd.wap.wmlc")))) {
          this.state |= 0x40;
        } else
        {
          this.state |= 4;
          // While NetworkManager is paused, a connected sender drops its session: worker stopped,
          // ids zeroed, queue emptied, session reset; paused but not connected, the body stays
          // unread.
          if ((NetworkManager.getInstance().paused) && (isConnected()))
          {
            onStop();
            this.sessionIdA = 0;
            this.sessionIdB = 0;
            clearQueue();
            NetworkManager.getInstance().resetSession(true);
          }
          else if (!NetworkManager.getInstance().paused)
          {
            this.inputStream = this.connection.openInputStream();
            this.offset = 0;
            byte[] lengthBuf = new byte[2];
            readFully(this.inputStream, lengthBuf);
            this.responseLength = ((short)readShort(lengthBuf));
            // The length counts both 4-byte ids plus the payload but not its own 2 bytes, so 20
            // leaves 12 payload bytes; a value that reads negative after the short cast also
            // fails.
            if (this.responseLength < 4 + 4) {
              throw new java.io.IOException("Invalid response length");
            }
            this.offset = 0;
            byte[] idABuf = new byte[4];
            readFully(this.inputStream, idABuf);
            int idA = readInt(idABuf);
            // Reply ids are adopted only while the local id is 0, and a 0 in the reply never
            // overwrites one.
            if ((idA != 0) && (this.sessionIdA == 0)) {
              this.sessionIdA = idA;
            }
            this.offset = 0;
            byte[] idBBuf = new byte[4];
            readFully(this.inputStream, idBBuf);
            int idB = readInt(idBBuf);
            if ((idB != 0) && (this.sessionIdB == 0)) {
              this.sessionIdB = idB;
            }
            byte[] responseData = new byte[this.responseLength - 4 - 4];
            readFully(this.inputStream, responseData);
            if (this.listener != null)
            {
              // Without bit 0x1 the worker is stopped before the listener reads the payload.
              if ((this.state & 0x1) == 0) {
                onStop();
              }
              this.listener.readFrom(toDataInputStream(responseData));
            }
            // Both ids still 0 after the reply means no session exists, so the sender stops and
            // its queue is emptied.
            if ((this.sessionIdA == 0) && (this.sessionIdB == 0))
            {
              onStop();
              clearQueue();
            }
          }
        }
      } else {
        // an error status (500, 502 ...) is a failed attempt, retried as one
        this.state |= 0x10;
      }
    }
    catch (java.io.IOException e)
    {
      if ((NetworkManager.getInstance().paused) && (isConnected()))
      {
        onStop();
        this.sessionIdA = 0;
        this.sessionIdB = 0;
        clearQueue();
        NetworkManager.getInstance().resetSession(true);
      }
      this.state |= 0x10;
    }
    catch (SecurityException e)
    {
      // Closes and empties NetworkManager's secondaryConnection, not this sender, then counts the
      // attempt as failed.
      NetworkManager.getInstance().secondaryConnection.onClose();
      NetworkManager.getInstance().secondaryConnection.clearQueue();
      this.state |= 0x10;
    }
    catch (Exception e)
    {
      NetworkManager.getInstance().secondaryConnection.onClose();
      NetworkManager.getInstance().secondaryConnection.clearQueue();
      this.state |= 0x10;
    }
    finally
    {
      closeStreams();
    }
    // retry failed requests up to 7 times within 20 seconds of the first attempt
    if ((this.retryCount > 7) || (Draw.startTimeMillis - this.lastAttemptTime > 20000L)) {
      this.retryCount = 0;
    } else if (((this.state & 0x40) != 0) || ((this.state & 0x10) != 0))
    {
      try
      {
        lib.Thread.sleep(3000L);
      }
      catch (InterruptedException ignored) {}
      sendRequest(data, false);
    }
  }
  
  public static DataInputStream toDataInputStream(byte[] bytes)
  {
    return new DataInputStream(new ByteArrayInputStream(bytes));
  }
  
  /**
   * Returns "" rather than null for a zero length or any read or decoding failure.
   */
  public static String readString(DataInputStream ds)
  {
    try
    {
      byte[] bs = readByteArray(ds);
      if (bs != null) {
        return new String(bs, "UTF-8");
      }
    }
    catch (java.io.IOException ignored) {}
    return "";
  }
  
  /**
   * Reads an unsigned 16-bit length (0 to 65535) and that many bytes; returns null for length 0 or
   * an I/O error alike.
   */
  public static byte[] readByteArray(DataInputStream ds)
  {
    byte[] bs = null;
    try
    {
      int dataLen = ds.readUnsignedShort();
      if (dataLen > 0)
      {
        byte[] data = new byte[dataLen];
        ds.readFully(data, 0, dataLen);
        bs = data;
      }
    }
    catch (java.io.IOException ignored) {}
    return bs;
  }
  
  /**
   * read may return fewer bytes than asked, so this loops until the array is full; end of stream
   * first throws, which sendRequest treats as a failed attempt.
   */
  public static void readFully(InputStream is, byte[] data)
    throws java.io.IOException
  {
    int totalRead = 0;
    while (totalRead < data.length)
    {
      int r = is.read(data, totalRead, data.length - totalRead);
      if (r == -1) {
        throw new java.io.IOException("Input stream closed");
      }
      totalRead += r;
    }
  }
  
  public static InputStream toInputStream(byte[] bytes)
  {
    return new ByteArrayInputStream(bytes);
  }
  
  /**
   * Each reference is set to null whether its close succeeds or throws.
   */
  public void closeStreams()
  {
    if (this.inputStream != null)
    {
      try
      {
        this.inputStream.close();
        synchronized (this)
        {
          this.inputStream = null;
        }
      }
      catch (Exception e)
      {
        this.inputStream = null;
      }
    }
    if (this.outputStream != null)
    {
      try
      {
        this.outputStream.close();
        synchronized (this)
        {
          this.outputStream = null;
        }
      }
      catch (Exception e)
      {
        this.outputStream = null;
      }
    }
    if (this.connection != null)
    {
      try
      {
        this.connection.close();
        synchronized (this)
        {
          this.connection = null;
        }
      }
      catch (Exception e)
      {
        this.connection = null;
      }
    }
  }
  
  public static void initStatics()
  {
    firstRun = true;
    pendingMessages = new Vector();
  }
  
  public int readInt(byte[] buffer)
  {
    int value = Draw.readInt(buffer, this.offset);
    this.offset += 4;
    return value;
  }
  
  public void writeByte(int value, byte[] buffer)
  {
    // Only the low 8 bits are kept, so values above 255 lose their high bits.
    buffer[(this.offset++)] = ((byte)(value & 0xFF));
  }
  
  public int readShort(byte[] buffer)
  {
    int value = Draw.readShort(buffer, this.offset);
    this.offset += 2;
    return value;
  }
  
  @Override
  public void onStart()
  {
    NetworkManager.getInstance().paused = false;
    // Assigning this.worker replaces any earlier thread, whose run loop then ends because it no
    // longer matches; bit 0x8 is cleared so the new loop runs.
    if ((this.worker == null) || ((this.state & 0x2) != 0))
    {
      this.state &= 0xFFFFFFF7;
      this.state |= 2;
      this.worker = new lib.Thread(this);
      this.worker.start();
    }
  }
  
  public void writeInt(int value, byte[] buffer)
  {
    Draw.writeInt(buffer, this.offset, value);
    this.offset += 4;
  }
  
  @Override
  public void send(byte[] data)
  {
    // prefix each message with its total length
    byte[] frame = new byte[2 + data.length];
    System.arraycopy(data, 0, frame, 2, data.length);
    // The prefix counts its own 2 bytes: a 10-byte message becomes a 12-byte frame starting with
    // 12.
    Draw.writeShort(frame, 0, (short)frame.length);
    pendingMessages.addElement(frame);
  }
  
  @Override
  public void onStop()
  {
    // Clearing bit 0x2 stops flushing; onClose's bit 0x8 and null worker then end the run loop.
    this.state &= 0xFFFFFFFD;
    onClose();
  }
  
  @Override
  public void clearQueue()
  {
    synchronized (this)
    {
      pendingMessages.removeAllElements();
    }
  }
  
  @Override
  public void onClose()
  {
    synchronized (this)
    {
      this.state |= 8;
      closeStreams();
      this.worker = null;
    }
  }
  
  @Override
  public boolean isConnected()
  {
    return (pendingMessages.size() == 0) && ((this.state & 0x4) != 0);
  }
  
  public void writeShort(int value, byte[] buffer)
  {
    Draw.writeShort(buffer, this.offset, (short)value);
    this.offset += 2;
  }
  
  @Override
  public void run()
  {
    // Whichever worker runs first after initStatics calls Preferences.init(false) once, on that
    // worker thread.
    if (firstRun)
    {
      firstRun = false;
      new Preferences().init(false);
    }
    lib.Thread current = lib.Thread.currentThread();
    // Ends when bit 0x8 is set or this thread is no longer the worker; exceptions are swallowed so
    // the loop continues, and wait needs the monitor held here.
    while (((this.state & 0x8) == 0) && (this.worker == current)) {
      try
      {
        if ((this.state & 0x2) != 0) {
          flushQueue();
        }
        synchronized (this)
        {
          wait(100L);
        }
        lib.Thread.yield();
      }
      catch (Exception ignored) {}
    }
  }
}
