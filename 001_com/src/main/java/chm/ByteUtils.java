package chm;

/** Base Endian conversion and mapping.
 * 
 */
public final class ByteUtils {

  /** Read a Little-Endian unsigned 16 bits integer.
   * 
   * @param   data   Array where to get the data from.
   * @param   offset Integer increment/shift offset.
   * @return         Little-Endian 16 bits integer.
   */
  public static int readShortLE( byte[] data, int offset ) {
    int byte1 = data[offset +1] & 0xFF;
    return ( byte1 << 8  | data[offset] & 0xFF );
  } // readShortLE

  /** Read <em>Big-Endian</em> unsigned 16 bit.
   * 
   * @param   data   Collection where to get data.
   * @param   offset to shift in data.
   * @return         Integral 16 bits.
   */
  public static int readShortBE( byte[] data, int offset ) {
    int byte0 = data[offset] & 0xFF;
    return ( byte0 << 8 | data[offset + 1] & 0xFF );
  } // readShortBE

  /** Read a little-endian 32 bits integer.
   * 
   * @param   data   Array where to get the data from.
   * @param   offset Integer increment/shift to perform.
   * @return         Little-Endian 32 bits integer.
   */
  public static int readIntLE( byte[] data, int offset ) {
    int byte3 = data[offset + 3] & 0xFF;
    int byte2 = data[offset + 2] & 0xFF;
    int byte1 = data[offset + 1] & 0xFF;
    return ( byte3 << 24 | byte2 << 16 | byte1 << 8 | data[offset] & 0xFF );
  } // readIntLE

  /** Read big-endian 32 bits int.
   * 
   * @param   data data.
   * @param   offset shift to start at.
   * @return  big-endian int.
   */
  public static int readIntBE(byte[] data, int offset) {
    int byte0 = data[offset] & 0xFF;
    int byte1 = data[offset + 1] & 0xFF;
    int byte2 = data[offset + 2] & 0xFF;
    return ( byte0 << 24 | byte1 << 16 | byte2 << 8 | data[offset + 3] & 0xFF );
  } // readIntBE

  /** Read a signed little-endian 64 bits long integer.
   * 
   * @param   data   Where to get data from.
   * @param   offset Incremental offset while reading.
   * @return         signed 64 bits integer.
   */
  public static long readLongLE( byte[] data, int offset ) {
    long temp = (data[ offset + 7 ] & 0xFFL ) << 56;
    temp |= (data[ offset + 6 ] & 0xFFL ) << 48;
    temp |= (data[ offset + 5 ] & 0xFFL ) << 40;
    temp |= (data[ offset + 4 ] & 0xFFL ) << 32;
    temp |= (data[ offset + 3 ] & 0xFFL ) << 24;
    temp |= (data[ offset + 2 ] & 0xFFL ) << 16;
    temp |= (data[ offset + 1 ] & 0xFFL ) << 8;
    temp |= ( data[offset] & 0xFF );
    return  temp;
  } // readLongLE

  /** Read a big-endian 64 bits int.
   * 
   * @param   data    Data array.
   * @param   offset  Offset shift to use.
   * @return          Big-endian 64 bits integer.
   */
  public static long readLongBE( byte[] data, int offset ) {
    long temp = (data[ offset ] & 0xFFL ) << 56;
    temp |= (data[ offset + 1 ] & 0xFFL ) << 48;
    temp |= (data[ offset + 2 ] & 0xFFL ) << 40;
    temp |= (data[ offset + 3 ] & 0xFFL ) << 32;
    temp |= (data[ offset + 4 ] & 0xFFL ) << 24;
    temp |= (data[ offset + 5 ] & 0xFFL ) << 16;
    temp |= (data[ offset + 6 ] & 0xFFL ) << 8;
    temp |= ( data[ offset + 7 ] & 0xFF );
    return temp;
  } // readLongBE

  /** Gives back parent slashed path.
   *  
   * @param   childSlashedPath     Path that needs a parent.
   * @return                       Parent path. "" if not found (Root).
   */
  public static final String parentPath( String childSlashedPath ) {
    // check inputs:
    if ( null == childSlashedPath ) return "";
    int i = childSlashedPath.lastIndexOf( '/' );
    if ( -1 == i ) return "";
    return childSlashedPath.substring( 0, i );
  } // parentPath
  
} // ByteUtils
