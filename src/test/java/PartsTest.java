/*
 * Unit tests for the book buffer reading both ways and stopping on interrupt, for code page
 * decoding plain, reversed and in search form, and for an event that keeps an early signal.
 */
import static org.junit.Assert.*;

import org.junit.Test;

//*****************************************************************************
// The book buffer, the code pages and the event the worker rests on.
//
public class PartsTest {
	@Test
	public void bufferReadsBothWaysAndStopsWhenInterrupted() throws Exception {
		TTextBuffer buffer = new TTextBuffer( "/abc.txt" );
		byte[] b = new byte[ 4 ];
		// At position 0 there is no byte before, so readPrevious fails without moving.
		assertFalse( buffer.readPrevious( b, 0 ) );
		assertTrue( buffer.readNext( b, 0 ) && buffer.readNext( b, 1 ) && buffer.readNext( b, 2 ) );
		assertEquals( "abc", new String( b, 0, 3 ) );
		// After three bytes the position equals the length 3, so readNext fails and isEof holds.
		assertFalse( buffer.readNext( b, 3 ) );
		assertTrue( buffer.isEof() );
		assertTrue( buffer.readPrevious( b, 0 ) );
		assertEquals( 'c', b[ 0 ] );
		assertEquals( 2, buffer.position() );

		buffer.seek( 1 );
		// From position 1 only 2 of the 4 bytes asked for remain, so read clips to length - pos.
		assertEquals( 2, buffer.read( b, 0, 4 ) );
		assertEquals( "bc", new String( b, 0, 2 ) );

		buffer.seek( 1 );
		// Interrupt blocks all three reads until the next seek, which clears it.
		buffer.interrupt();
		assertFalse( buffer.readNext( b, 0 ) );
		assertFalse( buffer.readPrevious( b, 0 ) );
		assertEquals( 0, buffer.read( b, 0, 4 ) );
		assertTrue( buffer.isEof() );
		buffer.seek( 1 );
		assertTrue( buffer.readNext( b, 0 ) );
		assertEquals( 'b', b[ 0 ] );
	}

	@Test
	public void decodesCodePage850ReversedAndInSearchForm() {
		TCPMan converter = new TCPMan();
		// From offset 1: 0x90 maps to tables[0][0x10], É; 0x82 maps to tables[0][2], é; 0x9F maps
		// to index 0x1F, '?'.
		byte[] b = { 'x', (byte)0x90, 'A', (byte)0x82, (byte)0x9F };
		assertEquals( "\u00c9A\u00e9?", converter.decode( 0, false, (byte)1, b, 1, 4, false ) );
		assertEquals( "?\u00e9A\u00c9", converter.decode( 0, false, (byte)1, b, 1, 4, true ) );
		// Search form lower-cases the decoded text, so A becomes a and É becomes é.
		assertEquals( "\u00e9a\u00e9?", converter.decode( 1, false, (byte)1, b, 1, 4, false ) );
		// With encoding 0, bytes from 0x80 up keep their own character code.
		assertEquals( "\u0090A\u0082", converter.decode( 0, false, (byte)0, b, 1, 3, false ) );
	}

	@Test
	public void eventKeepsASignalGivenBeforeTheWait() {
		TEvent event = new TEvent();
		event.signal();
		long start = System.currentTimeMillis();
		event.waitFor( 10000 );
		assertTrue( System.currentTimeMillis() - start < 5000 );
		// the wait cleared it: the next one runs out its time
		event.waitFor( 200 );
		assertTrue( System.currentTimeMillis() - start >= 200 );
	}
}
