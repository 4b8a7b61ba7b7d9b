import java.io.IOException;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

//*****************************************************************************
// The reading screen: shows the page the loader drew, pages forwards and
// backwards with the keys and runs searches.
//
public class Displayable1 extends Canvas implements CommandListener {
	public static int          screenWidth, screenHeight;
	public static TTextBuffer  textBuffer;     // the book

	// Settings, read from the JAD attributes of the same names by MIDlet1
	public static int          lineSpacing = 0;     // pixels between lines
	public static int          statusBarMode = 0;   // 0 none, 1 top, 2 bottom
	public static boolean      topGap = false;      // one pixel above the first line
	public static boolean      showScrollBar = false;
	public static boolean      leftBorder = false;  // one pixel left of the text
	public static boolean      useBackgroundImage = false;
	public static int          evenRowColor = 0, oddRowColor = 0; // palette indexes of row stripes
	public static boolean      joinHyphenated = false, smartHyphenation = false, breakAtSentence = false,
	                           mergeLineBreaks = false, collapseSpaces = false, rightAlign = false, justify = false;
	public static String       fontSize = "small";  // small, medium or large
	public static byte         encoding = 0;        // 0 ISO-8859-1, 1 code page 850
	public static int          textColor = 1, background = 0; // palette indexes
	public static String       book = "/res/book.txt"; // resource path of the text

	TPageLoader                loader;
	private MIDlet1            midlet;
	boolean                    searching = false;   // a search runs or its result is not shown yet
	TextBox                    searchBox;
	Command                    exitCommand = new Command( Common.strings[ 0 ], Command.EXIT, 1 ),
	                           searchCommand = new Command( Common.strings[ 1 ], Command.SCREEN, 1 ),
	                           okCommand = new Command( Common.strings[ 2 ], Command.OK, 1 ),
	                           cancelCommand = new Command( Common.strings[ 3 ], Command.CANCEL, 1 );

	/**
	 * MIDlet1 must set the static settings before this runs, because the book, the font and the
	 * colours are taken from them here.
	 */
	public Displayable1( MIDlet1 _midlet ) throws IOException {
		midlet = _midlet;
		screenWidth = getWidth();
		screenHeight = getHeight();
		// Throws IOException when the book resource is absent, which makes startApp fail.
		textBuffer = new TTextBuffer( book );

		int size = Font.SIZE_SMALL;
		if( fontSize.equals( "medium" ) )
			size = Font.SIZE_MEDIUM;
		else if( fontSize.equals( "large" ) )
			size = Font.SIZE_LARGE;
		loader = new TPageLoader( screenWidth, screenHeight );
		loader.setFont( new TMyFont( size, encoding, textColor, background ) );

		addCommand( exitCommand );
		addCommand( searchCommand );
		setCommandListener( this );
		searchBox = new TextBox( Common.strings[ 1 ], "", 64, TextField.ANY );
		searchBox.addCommand( okCommand );
		searchBox.addCommand( cancelCommand );
		searchBox.setCommandListener( this );

		// Set before the first page is requested, so the scheduler's repaints reach this screen.
		// The tests also wait for this field to know the screen is built.
		MIDlet1.scheduler.canvas = this;
		loader.requestNext( 0 );
	}

	protected void paint( Graphics g ) {
		// While a search runs, the page colour and the progress percentage are drawn instead of
		// the page. The first paint after the search ends either asks for the page of the match or
		// shows "Not found" and returns here.
		if( searching ) {
			if( !loader.isIdle() ) {
				g.setColor( hxshared.palette[ background ] );
				g.fillRect( 0, 0, screenWidth, screenHeight );
				loader.font.drawString( g, 0, 0, TPageLoader.progress + "%" );
				return;
			}
			// The search has ended: show where the text stands
			if( loader.targetIndex >= 0 )
				loader.requestNext( loader.targetIndex );
			else
				Display.getDisplay( midlet ).setCurrent( new Alert( null, Common.strings[ 4 ], null, AlertType.INFO ), this );
			searching = false;
		}
		// While the loader is busy, nothing is drawn.
		if( loader.isIdle() ) {
			g.drawImage( loader.images[ loader.currentSlot ], 0, 0, Graphics.TOP | Graphics.LEFT );
			if( statusBarMode != 0 )
				TStatusBar.draw( g, loader.startIndices[ loader.currentSlot ] );
		}
	}

	protected void keyPressed( int keyCode ) {
		if( searching ) {	// any key cancels the search; the worker repaints the page when it stops
			searching = false;
			loader.abort();
			return;
		}
		// Keys are ignored while a page is being laid out.
		if( !loader.isIdle() )
			return;
		int action = getGameAction( keyCode );
		// Stays true for keys with no paging action, so those keys cause no repaint.
		boolean scheduled = true;
		// Forwards starts the next page at the current page's end. Backwards asks for the page
		// that ends at the current start.
		if( action == DOWN || action == RIGHT || action == FIRE )
			scheduled = loader.requestNext( loader.endIndices[ loader.currentSlot ] );
		else if( action == UP || action == LEFT )
			scheduled = loader.requestPrevious( loader.startIndices[ loader.currentSlot ] );
		// When no page was scheduled, the current page is painted again.
		if( !scheduled )
			repaint();
	}

	public void commandAction( Command c, Displayable d ) {
		if( c == exitCommand )
			midlet.exit();
		else if( c == searchCommand )
			Display.getDisplay( midlet ).setCurrent( searchBox );
		else {
			// OK and Cancel both come from the search box and return to this screen.
			Display.getDisplay( midlet ).setCurrent( this );
			String text = searchBox.getString();
			// An empty search text does nothing.
			if( c == okCommand && text.length() > 0 ) {
				// Started before the search so the progress is repainted every 300 ms.
				MIDlet1.scheduler.resume();
				// Starting one byte past the page start means a repeated search finds the next
				// match, not the same one.
				loader.requestSearch( text, loader.startIndices[ loader.currentSlot ] + 1 );
				searching = true;
			}
		}
	}
}
