/*
 * Builds one binary message in memory. beginMessage clears the buffer and writes a 2-byte message
 * type. Each later write call appends a one-byte type tag and then the value. toBytes copies out
 * everything written since the last beginMessage. IOExceptions from the in-memory stream are
 * swallowed.
 */
package app.game;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class PacketWriter {

	private ByteArrayOutputStream buf;
	private DataOutputStream out;

	public PacketWriter() {
        buf = new ByteArrayOutputStream();
        out = new DataOutputStream(buf);
    }

	public void beginMessage(int messageType) {
        try {
            buf.reset();
            out.writeShort(messageType);
        } catch (IOException e) {
        }
    }

    public void writeValue(Property prop) {
        // Dispatches on the property's type code. Codes 4 and 5 both go out as int, and any other
        // code, such as BoolProperty's 8, appends nothing.
        switch (prop.getType()) {
            case 2:
            {
                 writeTypedByte(prop.getValue());
            }
                break;
            case 3:
            {
                writeTypedShort(prop.getValue());
            }
                break;
            case 4:
            case 5: 
            {
               writeTypedInt(prop.getValue());
            }
                break;
            case 6:
            {
                writeString(prop.toString());
            }
                break;

                default:
                    break;
        }
    } 
    
 // === VIẾT CÁC KIỂU CÓ TYPE-PREFIX ===
    public void writeTypedByte(int v) {
        try {
            out.writeByte(2);    // prefix cho byte
            // writeByte keeps only the low 8 bits, so 300 is written as 44.
            out.writeByte(v);
        } catch (IOException e) {
        }
    }

    public void writeTypedShort(int v) {
        try {
            out.writeByte(3);    // type prefix cho short
            out.writeShort(v);
        } catch (IOException e) {
        }
    }

    public void writeTypedInt(int v) {
        try {
            out.writeByte(4);    // type prefix cho int
            // For example, 5 becomes the five bytes 04 00 00 00 05.
            out.writeInt(v);
        } catch (IOException e) {
        }
    }    


	public void writeString(String s) {
        try {
        	
            byte[] utf8 = (s).getBytes("UTF-8");
            out.writeByte(6);                 
            // The length prefix counts UTF-8 bytes, not characters: "ab" is written as 06 00 02 61
            // 62.
            out.writeShort(utf8.length);       
            out.write(utf8, 0, utf8.length);
        } catch (IOException e) {
        }
    }

	public byte[] toBytes() {
        return buf.toByteArray();
    }
	}
