/*
 * Identifies an incoming packet by type, subtype and a readable name.
 */
package push.protocol;

public interface PacketHeader {

    byte getType();

    byte getSubtype();

    String getName();

}
