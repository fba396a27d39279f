/*
 * Incoming packet types for server replies. Each reports type 1 and the subtype that PacketDecoder
 * selected it by. Each parseBody reads its own fields from the buffer the packet was built on, in
 * wire order. Until parseBody has run, the getters return field defaults such as 0 or null. An
 * unrecognised layout can misread fields or leave bytes unread.
 */
package push.protocol;

import java.nio.ByteBuffer;
import java.util.HashSet;
import java.util.Set;

import push.message.MessageInfo;

public class Packets {

    public static final class OkPacket extends Packet {

        public OkPacket(ByteBuffer in) {
            super(in);
        }

        /**
         * An OK reply has no body, so there is nothing to read.
         */
        @Override
        public void parseBody() {
        }

        @Override
        public byte getType() {
            return 1;
        }

        @Override
        public byte getSubtype() {
            return 0;
        }

        @Override
        public String getName() {
            return "ok";
        }
    }

    public static final class ErrorPacket extends Packet {

        /**
         * Both fields stay 0 and null until parseBody runs.
         */
        private int code;
        private String text;

        public ErrorPacket(ByteBuffer in) {
            super(in);
        }

        @Override
        public byte getType() {
            return 1;
        }

        @Override
        public byte getSubtype() {
            return 1;
        }

        @Override
        public String getName() {
            return "error";
        }

        public int getCode() {
            return code;
        }

        public String getText() {
            return text;
        }

        /**
         * The code is a signed short widened to int, so 0xFFFF arrives as -1. The text that
         * follows is a length-prefixed UTF-8 string.
         */
        @Override
        public void parseBody() {
            code = readShort();
            text = readString();
        }
    }

    public static class MetaPacket extends Packet {

        private int value;

        public MetaPacket(ByteBuffer in) {
            super(in);
        }

        public int getValue() {
            return value;
        }

        @Override
        public byte getType() {
            return 1;
        }

        @Override
        public byte getSubtype() {
            return 2;
        }

        @Override
        public String getName() {
            return "meta";
        }

        /**
         * Read unsigned, so the value covers 0 to 65535.
         */
        @Override
        public void parseBody() {
            value = readUnsignedShort();
        }
    }

    public static class MessagePacket extends Packet {

        /**
         * Null until parseBody runs.
         */
        private MessageInfo message;

        public MessagePacket(ByteBuffer in) {
            super(in);
        }

        public MessageInfo getMessage() {
            return message;
        }

        @Override
        public byte getType() {
            return 1;
        }

        @Override
        public byte getSubtype() {
            return 3;
        }

        @Override
        public String getName() {
            return "message";
        }

        /**
         * Delegates to MessageInfo.readFrom, which reads the full message layout and decompresses
         * the content when the flag is set.
         */
        @Override
        public void parseBody() {
            message = new MessageInfo();
            message.readFrom(this);
        }
    }

    public static class OnlinePacket extends Packet {

        public OnlinePacket(ByteBuffer in) {
            super(in);
        }

        @Override
        public byte getType() {
            return 1;
        }

        @Override
        public byte getSubtype() {
            return 4;
        }

        @Override
        public String getName() {
            return "online";
        }

        /**
         * Online notices carry no body.
         */
        @Override
        public void parseBody() {
        }
    }

    public static class TagListPacket extends Packet {

        /**
         * Null until parseBody runs; afterwards it is an unordered HashSet.
         */
        private Set<String> tags;

        public TagListPacket(ByteBuffer in) {
            super(in);
        }

        public Set<String> getTags() {
            return tags;
        }

        @Override
        public byte getType() {
            return 1;
        }

        @Override
        public byte getSubtype() {
            return 5;
        }

        @Override
        public String getName() {
            return "tag_list";
        }

        /**
         * The count is one unsigned byte, so at most 255 tags. Duplicate names collapse in the
         * set, so three identical names give a one-element set.
         */
        @Override
        public void parseBody() {
            int count = readUnsignedByte();
            tags = new HashSet<>(count);
            for (int i = 0; i < count; ++i) {
                tags.add(readString());
            }
        }
    }
    
    public static class HttpProxyResponse extends Packet {

        /**
         * These stay 0, 0 and null until parseBody runs.
         */
        private long id;
        private short status;
        private String body;

        public HttpProxyResponse(ByteBuffer in) {
            super(in);
        }

        public long getId() {
            return id;
        }       

        public short getStatus() {
			return status;
		}

		public String getBody() {
            return body;
        }

        @Override
        public byte getType() {
            return 1;
        }

        @Override
        public byte getSubtype() {
            return 6;
        }

        @Override
        public String getName() {
            return "http_proxy_response";
        }

        /**
         * Layout: an 8-byte id, a signed 16-bit status, then the body as a length-prefixed string.
         */
        @Override
        public void parseBody() {
            id = readLong();
            status = readShort();
            body = readString();
        }
    }
    
    
}
