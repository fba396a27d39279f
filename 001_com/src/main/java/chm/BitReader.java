package chm;

/** BitReader, decompression utility.
 * 
 * <p>
 *   BitReader is intended to supply a fast mechanism for a
 *   "Huffman" decompression algorithm. 
 * </p>
 * 
 * <p>
 *   As such, it takes as input, an array of <code>byte</code> data, plus 
 *   a small chunk of state that keeps track of where in the chunk
 *   the next bit or byte or bits will be fetched from.
 * </p>
 * 
 * <p>
 *   The internal state is reset when a new <code>byte</code> array
 *   (chunk) is onboarded, and the bit state can be reset on its own.
 * </p>
 * 
 */
public final class BitReader {

  public static final short BIT_WIDTH = 32;

  /** Single-bit masks: BIT_MASKS[j] is bit j - 1, the bit below the top
   *  BIT_WIDTH - j bits (0 for j = 0, when no bit is left). */
  public static final int[] BIT_MASKS = {
    0,          0x00000001, 0x00000002, 0x00000004, 0x00000008,
    0x00000010, 0x00000020, 0x00000040, 0x00000080,
    0x00000100, 0x00000200, 0x00000400, 0x00000800,
    0x00001000, 0x00002000, 0x00004000, 0x00008000,
    0x00010000, 0x00020000, 0x00040000, 0x00080000,
    0x00100000, 0x00200000, 0x00400000, 0x00800000,
    0x01000000, 0x02000000, 0x04000000, 0x08000000,
    0x10000000, 0x20000000, 0x40000000, 0x80000000 };

  /** Input - compressed data chunk pos.  Absolute byte position 
   * which is next to be retrieved, from the current chunk.  */
  protected int pos = 0;
  
  /** Bit buffer. Working store/scratch variable; unread bits sit at the top. */
  protected int bitBuffer = 0;

  /** Number of valid bits currently held in the bit buffer. */
  protected int bitCount = 0;

  /** Input - compressed data chunk.  */
  protected byte[] data = null;

  /** Ctor.
   * 
   */
  public BitReader() {
    super( );
  } // ctor.

  /** Start reading from a new chunk of compressed data.
   * 
   * @param input <code>byte[]</code> which holds chunked data
   * from which bits/bytes will be extracted from.
   * 
   */
  public void setInput( byte[] input ) {
    pos = 0;
    bitBuffer = 0;
    bitCount = 0;
    data = input;
  } // setInput

  /** Reset the bit reader.
   * 
   */
  public void resetBits( ) {
    bitBuffer = 0;
    bitCount = 0;
  } // resetBits.

  /** Ensures that at least n bits are ready to be peeked 
   *  or skipped from the top of the shift register, by
   *  refilling it with 16 bits when fewer than n remain.
   *  Bytes beyond the end of the input are read as 0.
   *
   * @param min The minimum number of bits that should be available.
   * 
   */
  public void ensureBits( int min ) {
    if ( bitCount < min ) {
      // Refill the shift register with 16 bits (little-endian)
      // from the current position in the input, below
      // what remains to be read in the register.
      int temp = byteAt( pos ++ );
      temp |= byteAt( pos ++ ) << 8;
      bitBuffer |= ( temp << ( ( 16 - bitCount ) ) );
      bitCount += 16;
    } // if need to refill
  } // ensureBits

  /** Get the next n bits but don't skip over them.  
   * You still need to call ensureBits, and there need 
   * to be at least n bits in the register.
   *
   * @param n The number of bits to peek.
   * @return The next n bits.
   */
  public int peekBits( int n ) {
    return bitBuffer >>> ( BIT_WIDTH - n );
  } // peekBits

  /** Skips the given number of bits.  There must be that many bits left
   *  in the register.
   * 
   * @param n The number of bits to skip.
   */
  public void skipBits( int n ) {
    bitBuffer <<= n;  // THIS shifting "left" is what peekBits 
    // uses - fetching bits from the left of MSB, sequential.
    bitCount -= n;
  } // skipBits

  /** Return the given number of bits, refilling the register
   *  with up to 16 bits first if needed. Missing input bytes
   *  are read as 0.
   *
   * @param n The number of bits to be read.
   * @return A copy of the next n bits.
   */
  public int readBits( int n ) {
    if ( bitCount < n ) {
      int temp = 0;
      if ( pos >= data.length ) {
        // Both bytes beyond are empty so simply 0
      }
      else if ( pos + 1 >= data.length ) {
        // Only one byte left in the input
        temp = data[ pos ++ ] & 0xff;
      }
      else {
        temp = data[ pos ++ ] & 0xff;
        temp |= (data[ pos ++ ] & 0xff) << 8;
      }
      bitBuffer |= ( temp << ( ( 16 - bitCount ) ) );
      bitCount += 16;
    } // if need to refill
    // Peek n bits from bitBuffer ( sequential style ):
    int result =  bitBuffer >>> ( BIT_WIDTH - n );
    // Shift out (consume) the peeked bits:
    bitBuffer <<= n;
    bitCount -= n;
    return result;
  } // readBits

  /** Decode symbol from the compressed data stream.
   * 
   * <p>
   *   This is the main Huffman decompression method.
   * </p>
   * 
   * @param table Input <code>int[]</code> decoding table; entries 
   * at or above <code>maximumLength</code> refer to further tree nodes.
   * @param lengthTable An array of 16-bit short integers 
   * that store the length, in bits, of each decoded symbol's code.
   * @param tableBits The number of bits used for the direct 
   * table lookup.
   * @param maximumLength Table values below this are final symbols.
   * @return The next decoded symbol.
   * 
   */
  public int decodeSymbol( int[] table, short[] lengthTable, int tableBits, int maximumLength ) {
    if ( bitCount < 16 ) {
      int temp = 0;
      if ( pos >= data.length ) {
        // Both bytes beyond are empty
      }
      else if ( pos +1 >= data.length ) {
        temp = data[ pos ++ ] & 0xff;
      }
      else {
        temp = data[ pos ++ ] & 0xff;
        temp |= (data[ pos ++ ] & 0xff) << 8;
      }
      bitBuffer |= ( temp << ( ( 16 - bitCount ) ) );
      bitCount += 16;
    } // if
    // Drill-down, root to branch.
    int bits = bitBuffer >>> ( BIT_WIDTH - tableBits );
    int val = table[bits];
    if ( val >= maximumLength ) {
      int j = BIT_WIDTH - tableBits;
      do {
        // Right-left (MSB ~ LSB):
        val <<= 1;
        val |= ( ( bitBuffer & BIT_MASKS[ j ] ) == 0 ) ? 0 : 1;
        val = table[ val ];
      } while ( -- j >= 0 && val >= maximumLength );
    } // if
    // Got end of branch/leaf, shift out the symbol's code bits:
    bitBuffer <<= lengthTable[ val ];
    bitCount -= lengthTable[ val ];
    return val;
  } // decodeSymbol

  /** Returns a signed 8 bits byte from the underlying 
   * array of bytes at the current position, or 0 past the end.
   * 
   * @return A signed byte.
   * 
   */
  public byte readByte() {
    return ( ( pos < data.length ) ? data[ pos ++ ] : 0 );
  } // readByte

  /** Returns an unsigned 8 bits integer from the underlying 
   * array of bytes, or 0 past the end.
   * 
   * @param i Absolute index into the data.
   * @return The unsigned byte value.
   */
  public int byteAt( int i) {
    return ( ( i < data.length ) ? data[ i ] & 0xff : 0 );
  } // byteAt

  /** Read a 32bit unsigned little-endian integer, first stepping
   * back over 16 bits already buffered but not consumed.
   * 
   * @return A 32 bit unsigned integer.
   * 
   */
  public long readUint32Aligned( ) {
    ensureBits( 16 );
    if ( bitCount > 16 ) {
      pos -= 2; 
    }
    // Each 8 bits obtained as unsigned:
    long temp = ( data[ pos ++ ] & 0xff );
    temp |= (long) ( data[ pos ++ ] & 0xff ) << 8;
    temp |= (long) ( data[ pos ++ ] & 0xff ) << 16;
    temp |= (long) ( data[ pos ++ ] & 0xff ) << 24;
    // Return:
    return temp;
  } // readUint32Aligned

  public long readUint32( ) {
    // Each 8 bits obtained as unsigned:
    long temp = ( data[ pos ++ ] & 0xff );
    temp |= (long) ( data[ pos ++ ] & 0xff ) << 8;
    temp |= (long) ( data[ pos ++ ] & 0xff ) << 16;
    temp |= (long) ( data[ pos ++ ] & 0xff ) << 24;
    // Return:
    return temp;
  } // readUint32

  public long readUint32Direct( ) {
    // Each 8 bits obtained as unsigned:
    long temp = ( data[ pos ++ ] & 0xff );
    temp |= (long) ( data[ pos ++ ] & 0xff ) << 8;
    temp |= (long) ( data[ pos ++ ] & 0xff ) << 16;
    temp |= (long) ( data[ pos ++ ] & 0xff ) << 24;
    // Return:
    return temp;
  } // readUint32Direct

} // class BitReader
