/*
 * Starts the reader. On the first startApp it makes the shared scheduler and converter, copies
 * each JAD attribute that is present into the Displayable1 setting of the same name, then builds
 * the reading screen and shows it. Later startApp calls only show the same screen again. exit runs
 * the same cleanup as destroyApp, which stops the page loader, and then ends the MIDlet.
 */
import java.io.IOException;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

//*****************************************************************************
// The reader's MIDlet: reads the settings from the JAD attributes, each named
// as the Displayable1 field it sets, and shows the reading screen.
//
public class MIDlet1 extends MIDlet {
	/**
	 * Static so the screen can register itself: Displayable1's constructor sets scheduler.canvas,
	 * so the scheduler must exist before the screen is built.
	 */
	public static TScheduler scheduler;  // repaints the screen for the worker
	/**
	 * Must also exist before the screen, because the TMyFont made in Displayable1's constructor
	 * decodes all 256 bytes through it.
	 */
	public static TCPMan     converter;  // turns book bytes into text

	private Displayable1     screen;

	protected void startApp() throws MIDletStateChangeException {
		// The null checks let startApp run again after a pause without a second scheduler,
		// converter or screen, and without reading the settings again.
		if( scheduler == null )
			scheduler = new TScheduler();
		if( converter == null )
			converter = new TCPMan();
		if( screen == null ) {
			// The settings are read before new Displayable1, whose constructor uses fontSize,
			// encoding, the colours and book. A missing attribute keeps the field's current
			// default.
			Displayable1.lineSpacing = setting( "lineSpacing", Displayable1.lineSpacing );
			Displayable1.statusBarMode = setting( "statusBarMode", Displayable1.statusBarMode );
			Displayable1.topGap = setting( "topGap", Displayable1.topGap );
			Displayable1.showScrollBar = setting( "showScrollBar", Displayable1.showScrollBar );
			Displayable1.leftBorder = setting( "leftBorder", Displayable1.leftBorder );
			Displayable1.useBackgroundImage = setting( "useBackgroundImage", Displayable1.useBackgroundImage );
			Displayable1.evenRowColor = setting( "evenRowColor", Displayable1.evenRowColor );
			Displayable1.oddRowColor = setting( "oddRowColor", Displayable1.oddRowColor );
			Displayable1.joinHyphenated = setting( "joinHyphenated", Displayable1.joinHyphenated );
			Displayable1.smartHyphenation = setting( "smartHyphenation", Displayable1.smartHyphenation );
			Displayable1.breakAtSentence = setting( "breakAtSentence", Displayable1.breakAtSentence );
			Displayable1.mergeLineBreaks = setting( "mergeLineBreaks", Displayable1.mergeLineBreaks );
			Displayable1.collapseSpaces = setting( "collapseSpaces", Displayable1.collapseSpaces );
			Displayable1.rightAlign = setting( "rightAlign", Displayable1.rightAlign );
			Displayable1.justify = setting( "justify", Displayable1.justify );
			// Read through the int overload and narrowed. For example, "1" selects code page 850
			// through TCPMan.tables[0].
			Displayable1.encoding = (byte)setting( "encoding", Displayable1.encoding );
			Displayable1.textColor = setting( "textColor", Displayable1.textColor );
			Displayable1.background = setting( "background", Displayable1.background );
			if( getAppProperty( "fontSize" ) != null )
				Displayable1.fontSize = getAppProperty( "fontSize" ).trim();
			if( getAppProperty( "book" ) != null )
				Displayable1.book = getAppProperty( "book" ).trim();
			try {
				screen = new Displayable1( this );
			}
			catch( IOException e ) {
				// A missing book resource makes TTextBuffer throw an IOException named after the
				// resource, so the MIDlet fails to start.
				throw new MIDletStateChangeException( e.getMessage() );
			}
		}
		Display.getDisplay( this ).setCurrent( screen );
	}

	protected void pauseApp() { }

	protected void destroyApp( boolean unconditional ) {
		screen.loader.shutdown();
		screen.loader.release();
	}

	/**
	 * Exit: ends the worker and the program.
	 */
	public void exit() {
		destroyApp( true );
		notifyDestroyed();
	}

	private int setting( String name, int value ) {
		String s = getAppProperty( name );
		if( s == null )
			return value;
		// A value that is not a whole number makes parseInt throw NumberFormatException, which
		// startApp does not catch.
		return Integer.parseInt( s.trim() );
	}

	private boolean setting( String name, boolean value ) {
		String s = getAppProperty( name );
		if( s == null )
			return value;
		// Only the exact trimmed text "true" gives true. Any other present value, such as "TRUE"
		// or "yes", gives false rather than the default.
		return s.trim().equals( "true" );
	}
}
