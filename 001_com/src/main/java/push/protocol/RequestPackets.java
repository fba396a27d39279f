/*
 * Outgoing packet types the client sends to the server. Each reports type 1 and its own subtype
 * and serialises its fields in writeBody. Request subtypes form a separate space from reply
 * subtypes: request subtype 1 is auth, while incoming subtype 1 is an error. Every string and byte
 * array is written with a two-byte length prefix, and counts are single bytes.
 */
package push.protocol;

import java.util.List;
import java.util.Map;

import httpclient.ModuleRequest;

public class RequestPackets {

    public static class AuthRequest extends OutgoingPacket {

        private int platformId;
        private String productId;
        private long deviceId;
        private String channelId;
        private String versionId;
        private String phoneModel;

        public AuthRequest(int platformId, String productId, long deviceId, String channelId, String versionId, String phoneModel) {
            this.platformId = platformId;
            this.productId = productId;
            this.deviceId = deviceId;
            this.channelId = channelId;
            this.versionId = versionId;
            this.phoneModel = phoneModel;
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
            return "auth";
        }

        /**
         * The platform id is narrowed to one byte, which holds PlatformNames ids 1 and 2. The
         * device id follows as eight bytes, then the four strings in an order different from the
         * constructor's. None of the strings may be null, because writeString calls getBytes on
         * them.
         */
        @Override
        public void writeBody() {
            writeByte((byte) platformId);
            writeLong(deviceId);
            writeString(productId);
            writeString(channelId);
            writeString(versionId);
            writeString(phoneModel);
        }
    }

    public static class SaveAliasRequest extends OutgoingPacket {

        private String alias;

        public SaveAliasRequest(String alias) {
            this.alias = alias;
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
            return "save_alias";
        }

        /**
         * The alias is the whole body, sent as one length-prefixed string.
         */
        @Override
        public void writeBody() {
            writeString(alias);
        }
    }

    public static class HeartbeatRequest extends OutgoingPacket {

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
            return "heartbeat";
        }

        /**
         * A heartbeat is only the header, with no body bytes.
         */
        @Override
        public void writeBody() {
        }
    }

    public static class MessageAckRequest extends OutgoingPacket {

        private String productId;
        private int count;
        private long[] jobIds;
        private long[] messageIds;
        private String[] tagNames;

        /**
         * The three arrays are parallel: entry i of jobIds, messageIds and tagNames describes the
         * same acknowledged message. Each array must hold at least count entries, or writeBody
         * throws an ArrayIndexOutOfBoundsException.
         */
        public MessageAckRequest(String productId, int count, long[] jobIds, long[] messageIds, String[] tagNames) {
            this.productId = productId;
            this.count = count;
            this.jobIds = jobIds;
            this.messageIds = messageIds;
            this.tagNames = tagNames;
        }

        public String[] getTagNames() {
            return tagNames;
        }

        public String getProductId() {
            return productId;
        }

        public int getCount() {
            return count;
        }

        public long[] getJobIds() {
            return jobIds;
        }

        public long[] getMessageIds() {
            return messageIds;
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
            return "message_ack";
        }

        /**
         * count is written as a single byte. Each entry follows as job id, message id, then tag
         * name, in that order.
         */
        @Override
        public void writeBody() {
            writeString(productId);
            writeByte((byte) count);
            for (int i = 0; i < count; ++i) {
                writeLong(jobIds[i]);
                writeLong(messageIds[i]);
                writeString(tagNames[i]);
            }
        }
    }

    public static class GetTagListRequest extends OutgoingPacket {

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
            return "get_tag_list";
        }

        /**
         * Carries no body; the header alone makes up the request.
         */
        @Override
        public void writeBody() {
        }
    }
    
    /**
     * Carries an HTTP call over the push connection. ModuleRequest supplies the body, module, URL,
     * method, headers and parameters, and writeBody flattens them into one packet.
     */
    public static class HttpProxyRequest extends OutgoingPacket {

        private ModuleRequest request;

        public HttpProxyRequest(ModuleRequest req) {
            this.request = req;
        }

        /**
         * Counts individual values rather than keys, because each value of a multi-valued
         * parameter is sent as its own name/value pair. For example, {a:[1,2], b:[3]} gives 3.
         */
        private int countValues(Map<String, List<String>> params) {
            int count = 0;
            for (List<String> values : params.values()) {
                count += values.size();
            }
            return count;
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
            return "http_proxy_request";
        }

        /**
         * Field order is body bytes, module, URL, method, then the header, query and
         * body-parameter sections. A receiver must read them in the same order.
         */
        @Override
        public void writeBody() {
            writeByteArray(request.buildBody());
            writeString(request.getModule());
            writeString(request.buildUrl());
            writeString(request.getMethod());

            // Each section starts with a one-byte entry count followed by that many name/value
            // string pairs, so each count must fit in one byte.
            writeByte((byte) request.getHeaders().size());
            for (Map.Entry<String, String> entry : request.getHeaders().entrySet()) {
                writeString(entry.getKey());
                writeString(entry.getValue());
            }

            writeByte((byte) countValues(request.getQueryParams()));
            // A name with several values is repeated once per value, so {a:[1,2]} writes a=1 and
            // then a=2, which agrees with the count from countValues.
            for (Map.Entry<String, List<String>> entry : request.getQueryParams().entrySet()) {
                String name = entry.getKey();
                for (String value : entry.getValue()) {
                    writeString(name);
                    writeString(value);
                }
            }

            writeByte((byte) countValues(request.getBodyParams()));
            // Body parameters use the same pair layout as query parameters.
            for (Map.Entry<String, List<String>> entry : request.getBodyParams().entrySet()) {
                String name = entry.getKey();
                for (String value : entry.getValue()) {
                    writeString(name);
                    writeString(value);
                }
            }
        }
    }
}
