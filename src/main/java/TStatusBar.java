import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

//*****************************************************************************
// The status bar: how far into the book the page is, in percent, at the top
// of the screen (statusBarMode 1) or at its bottom (statusBarMode 2).
//
public class TStatusBar {
	private static Font  font = Font.getFont( Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL );
	public static int    height = font.getHeight();

	public static void draw( Graphics g, int position ) {
		int y = 0;
		if( Displayable1.statusBarMode == 2 )
			y = Displayable1.screenHeight - height;
		// An empty book shows 100%.
		int percent = 100;
		if( Displayable1.textBuffer.length > 0 )
			percent = position * 100 / Displayable1.textBuffer.length;

		// The clip is set to the whole screen so the bar is drawn whatever clip the caller left.
		g.setClip( 0, 0, Displayable1.screenWidth, Displayable1.screenHeight );
		g.setColor( hxshared.palette[ Displayable1.textColor ] );
		// The bar is drawn in the text colour and its figures in the page colour.
		g.fillRect( 0, y, Displayable1.screenWidth, height );
		g.setColor( hxshared.palette[ Displayable1.background ] );
		g.setFont( font );
		g.drawString( percent + "%", Displayable1.screenWidth / 2, y, Graphics.TOP | Graphics.HCENTER );
	}
}
