import java.io.IOException;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

//*****************************************************************************
// Helpers shared by the reader: memory, colours and images.
//
public class hxshared {
	// RGB colours indexed by the colour settings:
	// white, black, light grey, grey, dark grey, sepia, dark blue
	public static int[] palette = { 0xFFFFFF, 0x000000, 0xC0C0C0, 0x808080, 0x404040, 0xF0E4C8, 0x000040 };

	public static void collectGarbage() {
		System.gc();
	}

	/**
	 * Width of a page image for a screen that wide.
	 */
	public static int scaleWidth( int width ) {
		return width;
	}

	/**
	 * Fills the whole image with a palette colour, or draws the background
	 * picture over it when the settings ask for one.
	 */
	public static void fillBackground( Image image, Graphics g, int colour ) throws IOException {
		// The clip is reset so the whole image is filled whatever clip was left on the Graphics.
		g.setClip( 0, 0, image.getWidth(), image.getHeight() );
		g.setColor( palette[ colour ] );
		g.fillRect( 0, 0, image.getWidth(), image.getHeight() );
		if( Displayable1.useBackgroundImage )
			g.drawImage( loadImage( "resource:res/background.png" ), 0, 0, Graphics.TOP | Graphics.LEFT );
	}

	/**
	 * Loads an image named "resource:PATH" from the JAR resource /PATH.
	 */
	public static Image loadImage( String name ) throws IOException {
		// "resource:res/x.png" loads "/res/x.png". A name without a colon is prefixed with "/" as
		// it is.
		return Image.createImage( "/" + name.substring( name.indexOf( ':' ) + 1 ) );
	}
}
