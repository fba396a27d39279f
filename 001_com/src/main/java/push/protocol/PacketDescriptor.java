/*
 * Identifies an outgoing packet by type, subtype and a readable name.
 */
package push.protocol;

public interface PacketDescriptor {

    byte getType();

    byte getSubtype();

    String getName();

}
