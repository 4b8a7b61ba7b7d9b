//*****************************************************************************
// Code page manager: turns the bytes of the book into text. Encoding 0 is
// ISO-8859-1; encoding n maps the bytes 0x80 to 0xFF through tables[n-1].
//
public class TCPMan {
	// IBM code page 850; characters outside ISO-8859-1 become '?'
	private static final String CP850 =
		"\u00c7\u00fc\u00e9\u00e2\u00e4\u00e0\u00e5\u00e7\u00ea\u00eb\u00e8\u00ef\u00ee\u00ec\u00c4\u00c5" +
		"\u00c9\u00e6\u00c6\u00f4\u00f6\u00f2\u00fb\u00f9\u00ff\u00d6\u00dc\u00f8\u00a3\u00d8\u00d7?" +
		"\u00e1\u00ed\u00f3\u00fa\u00f1\u00d1\u00aa\u00ba\u00bf\u00ae\u00ac\u00bd\u00bc\u00a1\u00ab\u00bb" +
		"?????\u00c1\u00c2\u00c0\u00a9????\u00a2\u00a5?" +
		"??????\u00e3\u00c3???????\u00a4" +
		"\u00f0\u00d0\u00ca\u00cb\u00c8?\u00cd\u00ce\u00cf????\u00a6\u00cc?" +
		"\u00d3\u00df\u00d4\u00d2\u00f5\u00d5\u00b5\u00fe\u00de\u00da\u00db\u00d9\u00fd\u00dd\u00af\u00b4" +
		"\u00ad\u00b1?\u00be\u00b6\u00a7\u00f7\u00b8\u00b0\u00a8\u00b7\u00b9\u00b3\u00b2?\u00a0";

	// for each non-standard encoding, the ISO-8859-1 character of the bytes 0x80 to 0xFF
	public static byte[][] tables = new byte[ 1 ][ 128 ];

	static {
		// Every table character is below 0x100, so the byte cast keeps it. decode masks it back
		// with 0xff.
		for( int i = 0; i < 128; i++ )
			tables[ 0 ][ i ] = (byte)CP850.charAt( i );
	}

	/**
	 * Returns the text of len bytes of buf from off.
	 * @param kind      0 the text as it is, 1 its search form
	 * @param encoding  0 for ISO-8859-1, n for tables[n-1]
	 * @param reversed  the bytes are stored last first
	 */
	public String decode( int kind, boolean b, byte encoding, byte[] buf, int off, int len, boolean reversed ) {
		char[] text = new char[ len ];
		for( int i = 0; i < len; i++ ) {
			// The mask turns the signed byte into 0 to 255.
			int c = buf[ off + i ] & 0xff;
			// Bytes below 0x80 pass through unchanged in every encoding. With encoding 0 the byte
			// value is the character code.
			if( c >= 0x80 && encoding > 0 )
				c = tables[ encoding - 1 ][ c - 0x80 ] & 0xff;
			// Byte i goes to position len-1-i, so the bytes "abc" give "cba".
			if( reversed )
				text[ len - 1 - i ] = (char)c;
			else
				text[ i ] = (char)c;
		}
		if( kind == 1 )
			return normalize( new String( text ) );
		return new String( text );
	}

	/**
	 * Returns the search form of a text: lower case, one character for each
	 * character.
	 */
	public String normalize( String s ) {
		// Lower case maps each character up to 0xFF to one character, so positions in the search
		// form match byte positions.
		return s.toLowerCase();
	}
}
