import static org.junit.Assert.*;

import java.io.InputStream;
import javax.microedition.lcdui.Canvas;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.app.Headless;

//*****************************************************************************
// The reader started in the headless emulator, used through its keys and
// commands as a user would.
//
public class ReaderTest {
	static Displayable1 screen;
	static TPageLoader  loader;
	static TTextBuffer  sampleBook;

	@BeforeClass
	public static void startReader() throws Exception {
		Headless.main( new String[] { "--usesystemclassloader", "--propertiesjad", "src/test/resources/test.jad", "MIDlet1" } );
		// The screen stores itself in scheduler.canvas, so both being set shows the reader is up.
		// The test waits at most 100 × 100 ms.
		for( int i = 0; i < 100 && ( MIDlet1.scheduler == null || MIDlet1.scheduler.canvas == null ); i++ )
			Thread.sleep( 100 );
		screen = (Displayable1)MIDlet1.scheduler.canvas;
		loader = screen.loader;
		// Kept so tests that swap in another book can put the sample back after each run.
		sampleBook = Displayable1.textBuffer;
	}

	@After
	public void restoreSettings() {
		Displayable1.justify = false;
		Displayable1.rightAlign = false;
		Displayable1.lineSpacing = 0;
		Displayable1.textBuffer = sampleBook;
	}

	static void waitIdle() throws InterruptedException {
		// Polls at most 100 × 50 ms, then fails if the loader is still busy.
		for( int i = 0; i < 100 && !loader.isIdle(); i++ )
			Thread.sleep( 50 );
		assertTrue( loader.isIdle() );
	}

	/** Lays out the first page again, with the settings as they are now. */
	static void firstPage() throws InterruptedException {
		waitIdle();
		loader.setFont( null );
		loader.requestNext( 0 );
		waitIdle();
	}

	static void press( int gameAction ) throws InterruptedException {
		// Turning the game action back into a key code makes keyPressed go through getGameAction
		// as a real key would.
		screen.keyPressed( screen.getKeyCode( gameAction ) );
		waitIdle();
	}

	static int start() { return loader.startIndices[ loader.currentSlot ]; }
	static int end() { return loader.endIndices[ loader.currentSlot ]; }

	/** Leftmost and rightmost dark pixel in the rows of a text line, or -1. */
	static int[] inkEdges( int line ) {
		int h = loader.font.height + Displayable1.lineSpacing;
		int w = Displayable1.screenWidth;
		int[] rgb = new int[ w * h ];
		loader.images[ loader.currentSlot ].getRGB( rgb, 0, w, 0, line * h, w, h );
		int[] edges = { -1, -1 };
		for( int i = 0; i < rgb.length; i++ )
			if( ( rgb[ i ] & 0xff ) < 128 ) {
				int x = i % w;
				if( edges[ 0 ] < 0 || x < edges[ 0 ] ) edges[ 0 ] = x;
				if( x > edges[ 1 ] ) edges[ 1 ] = x;
			}
		return edges;
	}

	@Test
	public void firstPageIsLaidOutFromTheStart() throws Exception {
		firstPage();
		assertEquals( 0, start() );
		assertTrue( end() > 0 );
		assertTrue( inkEdges( 0 )[ 1 ] > 0 );
	}

	@Test
	public void nextPageStartsWhereTheFirstEnded() throws Exception {
		firstPage();
		int firstEnd = end();
		press( Canvas.DOWN );
		assertEquals( firstEnd, start() );
		assertTrue( end() > firstEnd );
	}

	@Test
	public void previousPageOfTheSecondIsTheFirst() throws Exception {
		firstPage();
		int firstEnd = end();
		press( Canvas.DOWN );
		press( Canvas.UP );
		assertEquals( 0, start() );
		assertEquals( firstEnd, end() );
		press( Canvas.UP );
		assertEquals( 0, start() );
	}

	@Test
	public void pagingPastTheEndGivesTheEofPage() throws Exception {
		firstPage();
		int length = Displayable1.textBuffer.length;
		// Pages forwards at most 50 times, until the page starts at the book's length.
		for( int i = 0; i < 50 && start() < length; i++ )
			press( Canvas.DOWN );
		assertEquals( length, start() );
		assertTrue( inkEdges( 0 )[ 1 ] > 0 );
		// At that page, pressing down leaves the start unchanged, and pressing up returns to a
		// page that ends at the length.
		press( Canvas.DOWN );
		assertEquals( length, start() );
		press( Canvas.UP );
		assertTrue( end() == length && start() < length );
	}

	@Test
	public void justifyFillsLinesToTheRightEdge() throws Exception {
		Displayable1.justify = true;
		firstPage();
		// A justified line may stop short of the edge by less than one space, plus 3 pixels of
		// slack.
		int space = loader.font.charWidth( (byte)' ' );
		// lines 2 and on are inside the first paragraph, which goes on past the page
		for( int line = 2; line < TPageLoader.linesPerPage; line++ )
			assertTrue( "line " + line, inkEdges( line )[ 1 ] >= Displayable1.screenWidth - space - 3 );
	}

	@Test
	public void rightAlignEndsEachLineAtTheRightEdge() throws Exception {
		Displayable1.rightAlign = true;
		firstPage();
		// A right aligned first line starts past a quarter of the width, which a left aligned one
		// would not.
		assertTrue( inkEdges( 0 )[ 0 ] > Displayable1.screenWidth / 4 );
		for( int line = 0; line < TPageLoader.linesPerPage; line++ )
			if( inkEdges( line )[ 1 ] >= 0 )
				assertTrue( "line " + line, inkEdges( line )[ 1 ] >= Displayable1.screenWidth - 4 );
	}

	@Test
	public void lineSpacingLeavesFewerLinesThatStillFit() throws Exception {
		firstPage();
		int tight = TPageLoader.linesPerPage;
		Displayable1.lineSpacing = 6;
		firstPage();
		int n = TPageLoader.linesPerPage;
		assertTrue( n < tight );
		// n lines need n × (h + 6) less the spacing after the last. With h 16 and a 320-pixel
		// screen, 14 lines need 302 ≤ 321 and 15 would need 324 > 321, so n must be 14.
		assertTrue( n * ( loader.font.height + 6 ) - 6 <= Displayable1.screenHeight + 1 );
		assertTrue( ( n + 1 ) * ( loader.font.height + 6 ) - 6 > Displayable1.screenHeight + 1 );
	}

	static void search( String text ) throws InterruptedException {
		// Drives the same commands a user would: Search opens the box, then OK starts the search
		// from just past the current page start.
		screen.commandAction( screen.searchCommand, screen );
		screen.searchBox.setString( text );
		screen.commandAction( screen.okCommand, screen.searchBox );
		// paint clears searching once the loader is idle and requests the found page, so the test
		// then waits for that page too.
		for( int i = 0; i < 100 && screen.searching; i++ )
			Thread.sleep( 50 );
		waitIdle();
	}

	@Test
	public void searchShowsThePageWhereTheTextStands() throws Exception {
		InputStream in = getClass().getResourceAsStream( "/res/book.txt" );
		byte[] b = new byte[ Displayable1.textBuffer.length ];
		in.read( b );
		String book = new String( b, "ISO-8859-1" ).toLowerCase();
		// The expected index is computed independently, from the lower-cased text of the resource.
		int first = book.indexOf( "spring" );

		firstPage();
		int firstEnd = end();
		// Matching ignores case, and the first match lies beyond the first page, so the jump is a
		// real one.
		search( "SPRING" );
		assertTrue( first > firstEnd );
		assertEquals( first, start() );
		// The search starts at start() + 1, which skips the match the page now starts with, so the
		// next one is found.
		search( "Spring" );
		assertEquals( book.indexOf( "spring", first + 1 ), start() );
		// With no match the page stays where it was.
		search( "zebra" );
		assertEquals( book.indexOf( "spring", first + 1 ), start() );
	}

	@Test
	public void searchInAnEmptyBookIsNotFound() throws Exception {
		Displayable1.textBuffer = new TTextBuffer( "/empty.txt" );
		firstPage();
		search( "spring" );
		// With an empty book nothing can match, so targetIndex stays -1.
		assertEquals( -1, loader.targetIndex );
	}

	@Test
	public void aMissingPictureIsCrossedOutAndTheTextGoesOn() throws Exception {
		Displayable1.textBuffer = new TTextBuffer( "/missing.txt" );
		firstPage();
		assertEquals( Displayable1.textBuffer.length, end() );
		int w = Displayable1.screenWidth;
		int[] rgb = new int[ w * Displayable1.screenHeight ];
		loader.images[ loader.currentSlot ].getRGB( rgb, 0, w, 0, 0, w, Displayable1.screenHeight );
		boolean red = false;
		for( int i = 0; i < rgb.length; i++ )
			red |= ( rgb[ i ] & 0xffffff ) == 0xff0000;
		assertTrue( red );
	}
}
