import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

//*****************************************************************************
// The font pages are measured and drawn with: a system font with the colours
// and the encoding of the settings. Bytes are turned into characters through
// MIDlet1.converter.
//
public class TMyFont {
	public int           height;         // line height in pixels
	public byte          encoding;       // 0 or a TCPMan table
	public int           background;     // palette index of the page colour
	public int           backgroundType = 0; // 0: glyphs have no background of their own

	private Font         font;
	private int          textColor;      // palette index of the text colour
	private String       chars;          // the character of each of the 256 bytes

	public TMyFont( int size, byte _encoding, int _textColor, int _background ) {
		font = Font.getFont( Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, size );
		height = font.getHeight();
		encoding = _encoding;
		textColor = _textColor;
		background = _background;
		// All 256 bytes are decoded once, so charWidth is a lookup instead of a decode per call.
		byte[] all = new byte[ 256 ];
		for( int i = 0; i < 256; i++ )
			all[ i ] = (byte)i;
		// MIDlet1.converter must exist before any font is made.
		chars = MIDlet1.converter.decode( 0, false, encoding, all, 0, 256, false );
	}

	public int charWidth( byte b ) {
		// The mask maps bytes -128 to -1 onto the characters 128 to 255.
		return font.charWidth( chars.charAt( b & 0xff ) );
	}

	/**
	 * Width of the first len bytes of b.
	 */
	public int stringWidth( byte[] b, int len ) {
		return font.stringWidth( MIDlet1.converter.decode( 0, false, encoding, b, 0, len, false ) );
	}

	public void drawString( Graphics g, int x, int y, String s ) {
		// The colour and font are set on every call, because the Graphics may have been changed
		// since the last one.
		g.setColor( hxshared.palette[ textColor ] );
		g.setFont( font );
		g.drawString( s, x, y, Graphics.TOP | Graphics.LEFT );
	}

	/**
	 * Draws len bytes of b from off with their left edge at x; the caller has
	 * already placed a right aligned line.
	 */
	public void drawBytes( Graphics g, int x, int y, byte[] b, int off, int len, boolean reversed, boolean rightAlign ) {
		// With reversed, the bytes are stored last first and are drawn in reading order.
		drawString( g, x, y, MIDlet1.converter.decode( 0, false, encoding, b, off, len, reversed ) );
	}
}
