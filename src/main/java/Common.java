//*****************************************************************************
// The program's text table and the grey levels of its colours.
//
public class Common {
	/**
	 * Only slots 0 to 4 and 98 are filled; every other slot stays null.
	 */
	public static String[] strings = new String[ 99 ];

	static {
		strings[ 0 ] = "Exit";
		strings[ 1 ] = "Search";
		strings[ 2 ] = "OK";
		strings[ 3 ] = "Cancel";
		strings[ 4 ] = "Not found";
		// vowels after which smart hyphenation may break a word
		strings[ 98 ] = "aeiouyAEIOUY\u00e0\u00e1\u00e2\u00e3\u00e4\u00e5\u00e6\u00e8\u00e9\u00ea\u00eb"
			+ "\u00ec\u00ed\u00ee\u00ef\u00f2\u00f3\u00f4\u00f5\u00f6\u00f8\u00f9\u00fa\u00fb\u00fc\u00fd\u00ff"
			+ "\u00c0\u00c1\u00c2\u00c3\u00c4\u00c5\u00c6\u00c8\u00c9\u00ca\u00cb\u00cc\u00cd\u00ce\u00cf"
			+ "\u00d2\u00d3\u00d4\u00d5\u00d6\u00d8\u00d9\u00da\u00db\u00dc\u00dd";
	}

	/**
	 * Grey level (0 to 255) of the page colour.
	 */
	public static int backgroundGray() {
		return gray( hxshared.palette[ Displayable1.background ] );
	}

	/**
	 * Grey level (0 to 255) of the text colour.
	 */
	public static int foregroundGray() {
		return gray( hxshared.palette[ Displayable1.textColor ] );
	}

	private static int gray( int rgb ) {
		// The weights 30, 59 and 11 add up to 100, so the result stays within 0 to 255. For
		// example, 0xF0E4C8 gives (240*30 + 228*59 + 200*11) / 100 = 228.
		return ( ( rgb >> 16 & 0xff ) * 30 + ( rgb >> 8 & 0xff ) * 59 + ( rgb & 0xff ) * 11 ) / 100;
	}
}
