/*
 * Holds one push message and converts it between its binary packet form and JSON. readFrom and
 * writeTo must keep the same field order: id, type, job id, tag, title, a compression flag with
 * content bytes, then the create and expire timestamps. Compressed content is decompressed at read
 * time and kept, so writeTo can send it again unchanged. JSON conversion uses snake_case keys and
 * carries only the plain content.
 */
package push.message;

import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

import push.protocol.OutgoingPacket;
import push.protocol.Packet;
import util.Compression;

public class MessageInfo {

    public static final int DEFAULT_TTL = 1 * 60;

    private long id;
    private byte type;
    private long jobId;
    private String tag;
    private String title;
    private String content;
    private long createTs;
    private long expireTs;
    /**
     * Transient and left out of toJson, so only content survives JSON conversion. It is set only
     * by readFrom, when the compression flag is on.
     */
    private transient byte[] compressedContent;

    public MessageInfo() {
    }

    public MessageInfo(long id, byte type, String tag, String title, String content, long createTs, long expireTs) {
        this.id = id;
        this.type = type;
        this.tag = tag;
        this.title = title;
        this.content = content;
        this.createTs = createTs;
        this.expireTs = expireTs;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getJobId() {
        return jobId;
    }

    public MessageInfo setJobId(long jobId) {
        this.jobId = jobId;
        return this;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public long getExpireTs() {
        return expireTs;
    }

    public void setExpireTs(long expireTs) {
        this.expireTs = expireTs;
    }

    public long getCreateTs() {
        return createTs;
    }

    public void setCreateTs(long createTs) {
        this.createTs = createTs;
    }

    public String getTag() {
        return tag;
    }

    public byte getType() {
        return type;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public void setType(byte type) {
        this.type = type;
    }

    /**
     * A tag that is neither empty nor the broadcast marker addresses a subset of clients. All
     * three tag checks throw if tag is null.
     */
    public boolean isTagged() {
        return !tag.isEmpty() && !tag.equals(Constants.BROADCAST_TAG);
    }

    public boolean isBroadcast() {
        return tag.equals(Constants.BROADCAST_TAG);
    }

    public boolean isTagEmpty() {
        return tag.isEmpty();
    }

    /**
     * Depends on compressedContent having been set already, as readFrom does just before calling
     * this.
     */
    public void decompressContent() {
        this.content = Compression.decompress(compressedContent);
    }

    /**
     * Reads fields in exactly the order writeTo emits them; any mismatch shifts every later field.
     */
    public void readFrom(Packet input) {

        id = input.readLong();
        type = input.readByte();
        jobId = input.readLong();
        tag = input.readString();
        title = input.readString();

        // Only a flag byte above zero counts as true, as defined by Packet.readBoolean.
        boolean shrinked = input.readBoolean();
        if (shrinked) {
            compressedContent = input.readByteArray();
            decompressContent();
        } else {
            content = new String(input.readByteArray(), Constants.CHARSET);
        }

        createTs = input.readLong();
        expireTs = input.readLong();
    }

    /**
     * Missing keys fall back to the opt defaults: 0 for numbers and empty text for strings. type
     * is truncated to a byte, so 300 becomes 44. compressedContent is left untouched.
     */
    public void fromJson(JSONObject js) {
        id = js.optLong("id");
        type = (byte) js.optInt("type");
        jobId = js.optLong("job_id");
        tag = js.optString("tag");
        title = js.optString("title");
        content = js.optString("content");
        createTs = js.optLong("create_ts");
        expireTs = js.optLong("expire_ts");
    }

    public void writeTo(OutgoingPacket output) {
        output.writeLong(id);
        output.writeByte(type);
        output.writeLong(jobId);
        output.writeString(tag);
        output.writeString(title);

        // Compressed bytes take precedence over content. A message that was read compressed is
        // written compressed even if content was changed later.
        if (compressedContent != null) {
            output.writeBoolean(true);
            output.writeByteArray(compressedContent);
        } else {
            output.writeBoolean(false);
            output.writeByteArray(content.getBytes(Constants.CHARSET));
        }

        output.writeLong(createTs);
        output.writeLong(expireTs);
    }

    /**
     * A JSONException from put is only printed, so the returned object may hold only the keys that
     * were set before it.
     */
    public JSONObject toJson() {
        JSONObject js = new JSONObject();
        try {
            js.put("id", id);
            js.put("type", type);
            js.put("job_id", jobId);
            js.put("tag", tag);
            js.put("title", title);
            js.put("content", content);
            js.put("create_ts", createTs);
            js.put("expire_ts", expireTs);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return js;
    }

    @Override
    public String toString() {
        return "MessageInfo{" +
                "id=" + id +
                ", type=" + type +
                ", jobId=" + jobId +
                ", tag='" + tag + '\'' +
                ", title='" + title + '\'' +
                ", content='" + content + '\'' +
                ", createTs=" + createTs +
                ", expireTs=" + expireTs +
                ", compressedContent=" + Arrays.toString(compressedContent) +
                '}';
    }
}
