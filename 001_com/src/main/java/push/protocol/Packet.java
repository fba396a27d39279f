/*
 * Base class for server-to-client packets. PacketDecoder builds one over a buffer already
 * positioned past the two header bytes, and parseBody pulls fields in wire order with these
 * helpers, each of which advances the shared buffer.
 */
package push.protocol;

import java.nio.ByteBuffer;

import push.message.Constants;

public abstract class Packet implements PacketHeader {

    private ByteBuffer buffer;

    public Packet(ByteBuffer in) {
        buffer = in;
    }

    public abstract void parseBody();

    public boolean isValid(){
        return true;
    }

    public byte readByte() {
        return buffer.get();
    }

    public boolean readBoolean() {
        return buffer.get() > 0;
    }

    public short readUnsignedByte() {
        return (short) (buffer.get() & 0xff);
    }

    public short readShort() {
        return buffer.getShort();
    }

    /**
     * Masking stops sign extension: 0xFFFF reads as 65535 here but as -1 through readShort.
     */
    public int readUnsignedShort() {
        return buffer.getShort() & 0xffff;
    }

    public int readInt() {
        return buffer.getInt();
    }

    public long readUnsignedInt() {
        return buffer.getInt() & 0xffffffffL;
    }

    public long readLong() {
        return buffer.getLong();
    }

    public long readVarLong() {
        return VarLong.readVarLong(buffer);
    }

    public byte[] readByteArray() {
        // Reads a two-byte length and then that many bytes, matching
        // OutgoingPacket.writeByteArray.
        int len = buffer.getShort();
        byte[] out = new byte[len];
        buffer.get(out);
        return out;
    }

    public String readString() {
        int len = readUnsignedShort();
        byte[] out = new byte[len];
        buffer.get(out);
        return new String(out, Constants.CHARSET);
    }

}
