/*
 * Turns a received buffer into a typed Packet by reading a type byte and a subtype byte and
 * choosing the matching Packets class. Only type 1 with subtypes 0 through 6 is recognised; any
 * other pair returns null. Both header bytes are consumed either way, so the buffer is left at the
 * start of the body.
 */
package push.protocol;

import java.nio.ByteBuffer;

public class PacketDecoder {

    public static Packet decode(ByteBuffer buffer) {

        byte type = buffer.get();
        byte subtype = buffer.get();
        Packet packet = null;

        switch (type) {

            case 1:
                switch (subtype) {
                    case 0:
                        packet = new Packets.OkPacket(buffer);
                        break;
                    case 1:
                        packet = new Packets.ErrorPacket(buffer);
                        break;
                    case 2:
                        packet = new Packets.MetaPacket(buffer);
                        break;
                    case 3:
                        packet = new Packets.MessagePacket(buffer);
                        break;
                    case 4:
                        packet = new Packets.OnlinePacket(buffer);
                        break;
                    case 5:
                        packet = new Packets.TagListPacket(buffer);
                        break;
                    case 6:
                        packet = new Packets.HttpProxyResponse(buffer);
                        break;
                }
                break;
        }

        // The body is not parsed here. Callers must call parseBody on the returned packet before
        // reading its fields.
        return packet;
    }

}
