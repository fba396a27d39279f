/*
 * Base class for client-to-server packets. A subclass fills the buffer by calling these write
 * helpers from writeBody. setBuffer must be called first, and every helper writes at the buffer's
 * current position in the buffer's byte order.
 */
package push.protocol;

import java.nio.ByteBuffer;

import push.message.Constants;

public abstract class OutgoingPacket implements PacketDescriptor {

    private ByteBuffer buffer;

    public ByteBuffer getBuffer() {
        return buffer;
    }

    public void setBuffer(ByteBuffer out) {
        buffer = out;
    }

    public abstract void writeBody();

    public void writeString(String s) {
        byte[] data = s.getBytes(Constants.CHARSET);
        writeByteArray(data);
    }

    /**
     * Writes a two-byte length followed by the bytes. Packet.readByteArray and readString expect
     * the same framing, and writeString goes through this method.
     */
    public void writeByteArray(byte[] buf) {
        buffer.putShort((short) buf.length);
        if (buf.length > 0) {
            buffer.put(buf);
        }
    }

    public void writeByte(byte c) {
        buffer.put(c);
    }

    public void writeBoolean(boolean c) {
        buffer.put(c ? (byte) 1 : (byte) 0);
    }

    public void writeShort(short c) {
        buffer.putShort(c);
    }

    public void writeInt(int c) {
        buffer.putInt(c);
    }

    public void writeLong(long c) {
        buffer.putLong(c);
    }

    public void writeVarLong(long c) {
        VarLong.writeVarLong(buffer, c);
    }

}
