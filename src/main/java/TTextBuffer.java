import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

//*****************************************************************************
// The bytes of the book, read whole from a resource of the MIDlet's JAR, with
// a read position that moves forwards or backwards.
//
public class TTextBuffer {
	public int           length;        // number of bytes in the book
	private byte[]       data;
	private int          pos = 0;       // position of the next byte to read
	private volatile boolean interrupted = false; // reads report the end until the next seek

	public TTextBuffer( String name ) throws IOException {
		InputStream in = getClass().getResourceAsStream( name );
		if( in == null )
			throw new IOException( name );
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] block = new byte[ 1024 ];
		int n;
		// Stops at the end of the stream, where read returns -1.
		while(( n = in.read( block ) ) > 0 )
			out.write( block, 0, n );
		in.close();
		data = out.toByteArray();
		length = data.length;
	}

	public void seek( int position ) {
		pos = position;
		interrupted = false;
	}

	public int position() { return pos; }

	public boolean isEof() { return interrupted || pos >= length; }

	/**
	 * Stops a read in progress: until the next seek, reads report the end.
	 */
	public void interrupt() { interrupted = true; }

	/**
	 * Puts the byte at the position into b[i] and moves on.
	 * @return  <b>false</b> at the end
	 */
	public boolean readNext( byte[] b, int i ) {
		if( isEof() )
			return false;
		b[ i ] = data[ pos++ ];
		return true;
	}

	/**
	 * Puts the byte before the position into b[i] and moves back.
	 * @return  <b>false</b> at the start
	 */
	public boolean readPrevious( byte[] b, int i ) {
		// Does not use isEof, so it can still step back from the end of the book.
		if( interrupted || pos <= 0 )
			return false;
		b[ i ] = data[ --pos ];
		return true;
	}

	/**
	 * Copies up to len bytes from the position into b.
	 * @return  number of bytes copied
	 */
	public int read( byte[] b, int off, int len ) {
		if( isEof() )
			return 0;
		// Copies no more than the bytes left. From position 1 of a 3 byte book, asking for 4
		// copies 2.
		if( len > length - pos )
			len = length - pos;
		System.arraycopy( data, pos, b, off, len );
		pos += len;
		return len;
	}
}
