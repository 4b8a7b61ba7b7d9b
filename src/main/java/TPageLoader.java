import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class TPageLoader implements Runnable {
	public final int   slots = 1; // cache size

	public int[]       startIndices = new int[slots], // slot to start position
	                   endIndices = new int[slots];   // slot to end position
	public Image[]     images = new Image[slots];
	public Graphics[]  graphics = new Graphics[slots];
	public int         currentSlot = 0; // currently active slot
	public TMyFont     font;          // font to be used for drawing
	public             int       position;      // where to start loading
	public             int       targetIndex = 0; // optional offset for searches
	public             String    searchText = null; // optional search text
	public             static int    progress; // search progress in percent

	public static int    linesPerPage;  // calculated from current font's size
	private static int   lineHeight;

	private static int   bufferSize;   // size for search text loading

	private TEvent       event;         // to wake up thread when needed
	private Thread       worker;        // our own worker thread
	private volatile boolean cancelled, stopped;
							           // to cancel current loading / to end the thread
	private volatile int mode;          // 0 idle, 1 load next, 2 load previous, 4 search
	private boolean[]    charFlags = new boolean[256];
	                                   // characters after which a line may be broken

	private int          breakIndex; // index for where to place a line break
	private int          hyphenWidth; // width of hyphen character

	public TPageLoader(int width, int height) {
		hxshared.collectGarbage();
		// Larger devices read search text in bigger blocks.
		bufferSize = Runtime.getRuntime().totalMemory() > 300000L ? 4096 : 512;
		event = new TEvent();
		cancelled = false;
		stopped = false;
		mode = 0;
		for( int i = 0; i < slots; i++ ) {
			images[ i ] = Image.createImage( hxshared.scaleWidth( width ), height );
			graphics[ i ] = images[ i ].getGraphics();
		}
		resetPages();
		worker = new Thread( this );
		worker.start();
		worker.setPriority( Thread.MIN_PRIORITY );
	}

	//*****************************************************************************
	// Place an event on the mode so worker thread can react
	//
	private void setMode( int what ) {
		mode = what;
		event.signal();
	}

	public void resetPages() {
		for( int i = 0; i < slots; i++ ) {
			startIndices[ i ] = -1;
			endIndices[ i ] = -1;
		}
	}

	//*****************************************************************************
	// Find out how many lines we need to draw to put a page
	//
	private final void computeLayout() {
		// The extra pixel and one spacing allow a last line whose trailing spacing would fall
		// below the screen; for example 160+1+2 over 12 gives 13 lines.
		int height = Displayable1.screenHeight + 1 + Displayable1.lineSpacing;
		if( Displayable1.statusBarMode != 0)
			height -= ( TStatusBar.height + 1 );
		if( Displayable1.topGap)
			--height;
		
		lineHeight = font.height + Displayable1.lineSpacing;
		linesPerPage = height / lineHeight;
	}

	/**
	 * Set a font for drawing text directly into the image buffer
	 * from within our worker thread
	 */
	public void setFont(TMyFont _font)
	{
		if ( _font != null )
		{
			font = _font;
		}
		// Font may be left unchanged with null, but then it must already be set.
		hyphenWidth = font.charWidth((byte)'-');

		for(int i = 0; i < 256; i++) charFlags[i] = false;

		// get the encoding table if it is non-standard encoding
 		byte[] theSpecialUnicodeTable = null;
 		if (font.encoding > 0)
 			theSpecialUnicodeTable = TCPMan.tables[font.encoding - 1];
 		
		int l = Common.strings[98].length();
		for(int i = 0; i < l; i++)
		{
			char c = Common.strings[98].charAt(i);
			// Characters above 0x7F in strings[98] are mapped through the font's encoding table to
			// the byte that stands for them, so flags index bytes, not characters.
			if (c>=0x80 && theSpecialUnicodeTable!=null) { // scan and find the matching special index
				for(int k=0; k<128; k++)
					if ( (theSpecialUnicodeTable[k] & 0xff) == c )
					{ charFlags[k + 128] = true; break; }
			}
			else charFlags[c] = true;
		}
		computeLayout();

		// Pages laid out with the old font no longer match.
		resetPages();
	}

	public void release() {
		font = null;
		hxshared.collectGarbage();
	}
	
	/**
	 * Schedules loading of the page starting at the requested position.
	 * This call does not wait for the requested page to be loaded.
	 *
	 * @param   req_Position to load
	 * @return  <b>false</b> if already in slot</br></br>
	 *          <b>true</b> if scheduled for loading or already being loaded
	 */
	public boolean requestNext(int req_Position) {	// Draw "next lines"
		// A request identical to the job just taken by the worker is not queued again.
		if(( mode == 1 ) && ( position == req_Position ) && ( cancelled == false))// But already picked up a job
		{					  // so nothing to do!
			return true;
		}
		// The worker must be idle before slots and position change, as it reads them without
		// locking.
		pauseWorker();
		if( findSlot( req_Position, -2 ) == true )
			return false;

		// With one slot this always returns to slot 0.
		if( ++currentSlot == slots )
			currentSlot = 0;
		position = req_Position;

		cancelled = false;
		setMode(1);

		return true;
	}

	public boolean requestPrevious(int req_Position) {
												// Draw "last lines"
		if(( mode == 2 ) && ( position == req_Position) && ( cancelled == false )) // already picked up
		{					  				// so nothing to do!
			return true;
		}
		pauseWorker();
		if( findSlot( -2, req_Position ) == true )
			return false;

		// Moving back is clamped at 0 instead of wrapping.
		if( --currentSlot < 0 )			  	// Get a new slot
			currentSlot = 0;

		position = req_Position;
		cancelled = false;
		setMode(2);

		return true;
	}

	public void requestSearch(String searchTxt, int req_Position)
	{
		pauseWorker();
		progress = 0;
		targetIndex = req_Position;
		searchText = searchTxt;

		cancelled = false;
		setMode(4);
	}

	public void pauseWorker() {
		cancelled = true;
		try	{
			if( Displayable1.textBuffer != null ) Displayable1.textBuffer.interrupt();
			// Waits for the worker to go idle; it sets mode 0 only after finishing or noticing the
			// cancel.
			while( mode != 0)	{
				Thread.sleep(50);
			}
		} // Wait until the worker is idle
		catch( Exception e ) {	}
	}

	public void abort() {
		cancelled = true;
		Displayable1.textBuffer.interrupt();
	}

	/**
	 * Calculate how far we have read as a percentage
	 * @param pos
	 */
	private int progressPercent(int pos) {
		int percent = 100;

		synchronized( Displayable1.textBuffer )
		{
			// An empty buffer reports 100 percent instead of dividing by zero.
			if( Displayable1.textBuffer.length > 0 )
				percent = pos * 100 / Displayable1.textBuffer.length;
		}
		return percent;
	}
	
	/**
	 * Used for justification: widens the gaps between the words of the
	 * line by inserting extra spaces until the line fills the given width.
	 * If no gap is found three times in a row it gives up.
	 * @return number of spaces inserted
	 */
	private int adjustWrap( byte[] theInputBuffer, int theInputIndex, int theInputRealLen,
							 int width, int theSpaceWidth ) {
		// theInputIndex is the number of bytes drawn on the line; widthDelta is their width.
		int widthDelta = font.stringWidth( theInputBuffer, theInputIndex ); // current width
		int xChars = 0;		// number of inserted spaces

		// trailing blanks do not count toward the width
		int len = theInputIndex;
		while( len > 0 && theInputBuffer[ len - 1 ] == 32 ) {
			len--;
			widthDelta -= theSpaceWidth;
		}

		int fudgeCounter = 0;

		int i = 0; // i is the pointer.

		while( i < len && theInputBuffer[ i ] == ' ' ) // Skip whitespaces in idx 0
			i++;

		int justifyStart = i;
		// 95 guards against running out of the 100 byte buffer
		while( widthDelta + theSpaceWidth <= width && theInputRealLen < 95 ) {
			// Shift pointer to first white space.
			while( i < len && theInputBuffer[ i ] != ' ' )
				i++;

			if( i != len )
			{
				// Make room for one more space next to the found one
				int copyLen  = theInputRealLen - i + 1;
				if( copyLen > 0 )
					System.arraycopy( theInputBuffer, i, theInputBuffer, i + 1, copyLen );

				len++;
				theInputRealLen++;
				xChars++;

				// keep the break index pointing at the same character
				if( i <= breakIndex )
					breakIndex++;

				while( i < len && theInputBuffer[ i ] == ' ' ) // Skip whitespaces
					i++;

				// After the last gap the scan wraps to the first word, so extra spaces spread
				// evenly over all gaps.
				if( i >= len ) i = justifyStart; // Start over at the end of the line

				widthDelta += theSpaceWidth; // Add a space to the curr width
				continue;
			}

			// end of line reached without a gap: retry from the start a few times
			if( ++fudgeCounter == 3 )
				break;
			i = justifyStart;
		}

		return xChars;
	}

	private void drawBackground( Graphics theGr ) {
		theGr.setClip( 0, 0, Displayable1.screenWidth, Displayable1.screenHeight );

		int y = 0;
		
		if ( Displayable1.statusBarMode == 1) y += TStatusBar.height;
		
		int irow = 0;
		while( y < Displayable1.screenHeight ) {
			if(( irow & 1 ) == 0 )
				theGr.setColor( hxshared.palette[ Displayable1.evenRowColor ] );
			else
				theGr.setColor( hxshared.palette[ Displayable1.oddRowColor ] );

			// Each band is one pixel taller than the step so no gap shows between rows.
			theGr.fillRect( 0, y, Displayable1.screenWidth, lineHeight + 1 );
			y += lineHeight;
			// The top gap pixel belongs to the first row only.
			if(( irow == 0 ) && ( Displayable1.topGap) )
				++y;
			irow++;
		}
	}

	//*****************************************************************************
	// This is the main worker thread. It sleeps on a TEvent instance until some
	// mode is assigned, then renders the requested page into the current slot's
	// image (forwards or backwards) or runs a search, and goes to sleep again.
	//
	public void run()
	{
		byte[]               line = new byte[ 100 ];
		boolean              hyphenate = false;
		boolean              prevHyphenResult = false;

		while(stopped == false)
		{
			try
			{
				MIDlet1.scheduler.pause();

				event.waitFor( Integer.MAX_VALUE );

				switch( mode )
				{
				case 1:	// load next
				case 2:	// load previous
				{
					// Positions past the end are clamped so the EOF page is shown.
					if( position >= Displayable1.textBuffer.length)
						position = Displayable1.textBuffer.length;
					Displayable1.textBuffer.seek( position );		// To the top

					int linesDrawn   = 0;
					int len          = 0;
					breakIndex  = 0;
					int prevBreakIndex = 0;
					int lineWidth = 0; // current line width

					int spaceWidth = font.charWidth( (byte)' ' ); // How wide is a space?
					// A negative width would make lines grow shorter as blanks are added.
					if(spaceWidth<0) spaceWidth=1;

					int barWidth;		// room for the scroll bar
					if( Displayable1.showScrollBar ) barWidth = 3; else barWidth = 0;
					int leftMargin;
					if( Displayable1.leftBorder ) leftMargin = 1; else leftMargin = 0;
					int baseY;
					if( Displayable1.topGap ) baseY = 1; else baseY = 0;

					if( Displayable1.statusBarMode == 1)
						baseY += TStatusBar.height + 1;

					int availWidth = Displayable1.screenWidth - barWidth - leftMargin;
					int consecutiveBreaks = 0;	// line breaks seen in a row
					boolean inSpace = false;
					boolean pageOverflow = false;
					boolean endReached = false;
					boolean isLastEoln = false;
					boolean forward = mode == 1;
					boolean eoln = false;		// a space has to be inserted before the next character
					Image image = null;
					int imageWidth = 64;
					int imageHeight = 24;
					boolean imageLoadFailed = false;
					int resumeIndex = 0;

					if( font.backgroundType == 0 && !Displayable1.useBackgroundImage
							&& Displayable1.evenRowColor != Displayable1.oddRowColor )
						drawBackground( graphics[ currentSlot ] );
					else
						hxshared.fillBackground( images[ currentSlot ], graphics[ currentSlot ], font.background );
					graphics[ currentSlot ].setClip( 0, 0, Displayable1.screenWidth, Displayable1.screenHeight );

					// At end of text, forward loading shows only the EOF marker.
					if( Displayable1.textBuffer.length == position && mode == 1 ) {
						font.drawString( graphics[ currentSlot ], 0, baseY, "EOF" );
					} else {
					while(( linesDrawn < linesPerPage  ) && ( cancelled == false )	&& ( pageOverflow == false ) && ( endReached == false ))	// exit on EOF or cancel
					{
						if (forward) {
							if (eoln) { line[len]=32; len++; eoln = false; lineWidth += font.charWidth( (byte)32 ); }
							endReached = !Displayable1.textBuffer.readNext( line, len );
						} else {
							endReached = !Displayable1.textBuffer.readPrevious( line, len );
						}

						if( endReached )
							continue;

						boolean skip = false;			// character is not added to the line
						boolean isCarriageReturn = true;
						// When joining hyphenated words, a hyphen followed by a carriage return is
						// removed together with the break. Without smart hyphenation the previous
						// break choice is restored, since the hyphen position is no longer a valid
						// split; with it, this spot becomes a hyphenated break candidate.
						if( Displayable1.joinHyphenated && (line[len]==13) && (len>=1) && (line[len-1]=='-') ) {
							len--;
							line[len]=10; // drop hyphen and break
							if (!Displayable1.smartHyphenation) {
								breakIndex=prevBreakIndex;
								hyphenate=prevHyphenResult;
							} else {
								prevBreakIndex=breakIndex;
								prevHyphenResult=hyphenate;
								breakIndex=len;
								hyphenate=true;
							}
						} else
						if( line[ len ] == 10 && !isLastEoln )	// lone line feed is treated as a line break
						{
							line[ len ] = 13;
							isCarriageReturn = false;
						}

						if( line[ len ] != 10 && line[ len ] != 0 )
						{
							if( line[ len ] == 12 )	// Eop encountered (force display last line)
							{
								pageOverflow = true;
								line[ len ] = 13;
							}
							else
							if( line[ len ] == 9 )	// Tab (replace with blank)
							{
								line[ len ] = 32;
								consecutiveBreaks = 0;
							}
							else
							if( line[ len ] == 13 )
							{
								isLastEoln = isCarriageReturn;
								// A full stop before a break or a space starts a new line when
								// breaking at sentences, unless the character before the stop lies
								// in '.' to '9', so numbers such as 3.5 are not split.
								if( (Displayable1.breakAtSentence) &&
									(len>1)&&(line[len-1]=='.')&&
									( (line[len-2]<'.') || (line[len-2]>'9') ) // dont wrap at numbers
									) {
									eoln = true;
									skip = false;
								}
								else if( Displayable1.mergeLineBreaks == true )	//  Resolve multiple line breaks
								{
									if( consecutiveBreaks == 0 )
									{
										line[ len ] = 32;			// Replace with space
										consecutiveBreaks = 1;
									}
									else
									if( consecutiveBreaks == 1 )
									{
										consecutiveBreaks = 2;
										if( Displayable1.breakAtSentence )
											eoln = true;
									}
									else
										skip = true;
								}
								else
								if( Displayable1.breakAtSentence )
									eoln = true;
							}
							else						// Not a special character? Then everything is normal...
							{
								if( line[len]!=' ') consecutiveBreaks = 0;
								isLastEoln = false;
							}
						}
						else
							skip = true;

						if( (Displayable1.breakAtSentence) &&
								(line[len]==' ') && (len>1) &&
								(line[len-1]=='.') &&
								( (line[len-2]<'.') || (line[len-2]>'9') ) // dont wrap at numbers
								) {	line[len]=13; eoln = true; skip = false; } // Treat as force new line.

						if( !skip )
						{
							if( Displayable1.collapseSpaces && line[len]==' ' )
							{
								// ignore leading and repeated spaces
								if( len == 0 ) skip = true;
								else if( inSpace ) skip = true;
								else inSpace = true;
							}
							else
								inSpace = false;
						}

						// Image link handling
						if( (!forward && line[len] == 1) || (forward && line[len]==2 ))
						{
							line[len]=10;
							skip = true;
						}
						
						// resumeIndex is the byte position of the opening marker, so a page that
						// must defer the image can restart exactly there.
						if(line[len]==1 || line[len]==2) {
							if(forward) resumeIndex = Displayable1.textBuffer.position()-1;
							else resumeIndex = Displayable1.textBuffer.position()+1;
							byte tmpbuf[] = new byte[100]; int tmplen=0;
							// The name ends at the next marker, at the end of the text or after
							// 100 bytes, whichever comes first.
							while(tmplen < tmpbuf.length) {
								boolean more;
								if(forward) more = Displayable1.textBuffer.readNext(tmpbuf,tmplen);
								else		more = Displayable1.textBuffer.readPrevious(tmpbuf,tmplen);
								if(!more) break;
								if(tmpbuf[tmplen]==1 || tmpbuf[tmplen]==2) break;
								tmplen++;
							}
							// When reading backwards the name bytes were collected in reverse,
							// hence the last argument.
							String theResName = MIDlet1.converter.decode( 0,
								false, (byte)0, tmpbuf, 0, tmplen, !forward );

							try {

					          image = hxshared.loadImage("resource:res/" + theResName );

							  imageWidth = image.getWidth();
							  imageHeight = image.getHeight();
				          } catch (Throwable e) {	// a picture that is missing or too big is drawn as a crossed box
							  imageLoadFailed=true;
							  imageWidth = 64;
							  imageHeight = 24;
				          }
							// Forcing a break at the marker ends the text line here so the image
							// starts on a fresh line.
							breakIndex = len;

							line[len] = 13;
							skip = false;
						}

						if( skip == false )
						{
							//
							// Smart word wrap!!
							//
							if( Displayable1.smartHyphenation && len>1 && charFlags[ line[ len -1 ] & 255 ] && line[len-2]!=' ' && lineWidth < (availWidth-hyphenWidth))
							{ /* single char words are not allowed */
								prevBreakIndex=breakIndex;
								prevHyphenResult=hyphenate;
								breakIndex=len; hyphenate=true; // place a break here if there is space.
							}

							if((line[ len ]==' ')||(line[len]==13) ||
								(!forward)&&((line[len]=='.')||(line[len]==',')||(line[len]=='-')||(line[len]=='?')) )
							{
								prevBreakIndex=breakIndex; prevHyphenResult=hyphenate; breakIndex = len; hyphenate=false;
							}

							lineWidth += font.charWidth( line[len] ); // Otherwise add char and proceed

							// Stopping at 95 leaves room in the 100 byte line for the spaces
							// adjustWrap inserts and the hyphen written at end.
							if( len <= 95 && lineWidth <= availWidth && line[ len ] != 13 ) {
								if( forward && ((line[ len ] == '.')||(line[ len ] == ',')||(line[ len ] == '-')||(line[ len ] == '?')) )
								{
									prevBreakIndex=breakIndex;
									prevHyphenResult=hyphenate;
									breakIndex = len + 1; hyphenate = false;
								}
								len++;
								continue;
							}

							// the line is full: draw it up to the break position
							int end;
							// With no break point found, the whole line is drawn and split where
							// it overflowed.
							if( breakIndex > 0 )
								end = breakIndex;
							else {
								end = len;
								breakIndex = end;
							}

							int x = leftMargin;
							if( Displayable1.rightAlign )
								x = Displayable1.screenWidth - barWidth - 1;

							if( forward )
							{
								int y = ( linesDrawn * lineHeight ) + baseY;
								if(( breakIndex > 0 ) && hyphenate )
								{
									// The hyphen overwrites the break character only while
									// drawing; the byte is put back because it is carried into the
									// next line.
									byte oldChar = line[end];
									line[end] = '-';
									if( Displayable1.justify && !eoln ) {
										int added = adjustWrap( line, end + 1, len, availWidth, spaceWidth );
										end += added;
										len += added;
									}
									if( Displayable1.rightAlign )
										x -= font.stringWidth( line, end + 1 );
									font.drawBytes( graphics[ currentSlot ], x, y, line, 0, end + 1, false, Displayable1.rightAlign );
									line[end] = oldChar;
								}
								else
								{
									if( Displayable1.justify && !eoln ) {
										int added = adjustWrap( line, end, len, availWidth, spaceWidth );
										end += added;
										len += added;
									}
									if( Displayable1.rightAlign )
										x -= font.stringWidth( line, end );
									font.drawBytes( graphics[ currentSlot ], x, y, line, 0, end, false, Displayable1.rightAlign );
								}
							}
							else
							{
								// Backwards, lines fill the page from the bottom up.
								int y = ( linesPerPage - linesDrawn - 1 ) * lineHeight + baseY;
								if(( breakIndex > 0 ) && hyphenate )
								{
									if( Displayable1.rightAlign )
										x -= font.stringWidth( line, end + 1 );
									font.drawBytes( graphics[ currentSlot ], x, y, line, 0, end + 1, true, Displayable1.rightAlign );
									// Backwards, the hyphen ends up in the carried-over text,
									// which is drawn reversed on the line above.
									line[end] = '-';
								}
								else
								{
									// A trailing blank is dropped so right-aligned and reversed
									// text lines up.
									if(( end > 0 ) && ( line[end-1]==' ' )) end--;
									if( Displayable1.rightAlign )
										x -= font.stringWidth( line, end );
									font.drawBytes( graphics[ currentSlot ], x, y, line, 0, end, true, Displayable1.rightAlign );
								}
							}

							if( image != null || imageLoadFailed == true) {
								// A marker on an otherwise empty line must not count as a drawn
								// text line.
								if(len==0) linesDrawn--;
								// Lines reserved for the image, rounded up with one extra pixel of
								// room: a 24 pixel image with 12 pixel lines gives (24+12)/12 = 3
								// lines.
								int n=(imageHeight+lineHeight-1+ 1) / lineHeight; // lines taken by the image
								// image does not fit on the rest of the page: continue there next time
								if( linesDrawn > 0 && linesDrawn + n >= linesPerPage) {
									 Displayable1.textBuffer.seek(resumeIndex);
									 pageOverflow=true; // must break out of loop.
								} else {
									// Half the spare height of the reserved lines centres the
									// image vertically: with 3 lines of 12 pixels and a 24 pixel
									// image, ys is 6.
									int ys=n*lineHeight-imageHeight;
									ys/=2;
									int y;
									if(forward) y = (linesDrawn+1) * lineHeight + baseY + ys;
									    else     y = (linesPerPage-linesDrawn-1-n) * lineHeight + baseY + ys;
									graphics[currentSlot].setClip( 0, 0, Displayable1.screenWidth, Displayable1.screenHeight );

									if( imageLoadFailed==false) {
									graphics[currentSlot].drawImage(image,
										availWidth/2 + leftMargin,
										y, Graphics.HCENTER|Graphics.TOP);
									} else { // Draw a crossed box in place of the image
										graphics[currentSlot].setColor(0xff,0,0);
										int xs=availWidth/2 + leftMargin - 31;
										graphics[currentSlot].drawRect( xs, y, 62, 22 );
										graphics[currentSlot].drawLine(xs, y, xs+62, y+22 );
										graphics[currentSlot].drawLine(xs, y+22, xs+62, y );
									}

									 linesDrawn+=n;
									 image=null;
									 imageLoadFailed=false;
								}
							}

							if( line[ breakIndex ] == 32 || line[breakIndex] == 13 ) breakIndex++; // skip the whitespace

							// move the rest of the line to the front of the buffer
							len = len + 1 - breakIndex;
							if( len > 0 )
								System.arraycopy( line, breakIndex, line, 0, len );

							linesDrawn++;		    // Remember we've drawn another line

							lineWidth = font.stringWidth(line,len);
							breakIndex = 0;
							prevBreakIndex=0;
							inSpace = false;
						}
					} // linesOut Loop Terminates
					} // endTxt
					//*****************************************************************************
					// Update the position index for the next time we request it.
					// Also draw the position bar.
					//*****************************************************************************
					if( cancelled == false )
					{
						// A partial last line is drawn only when the loop stopped at end of text.
						// Otherwise the undrawn bytes still in the buffer are given back by moving
						// the position, so the next page starts with them.
						if(( linesDrawn < linesPerPage) && ( pageOverflow == false ))
						{
							int lineP;
							if(mode == 1) lineP = linesDrawn; else lineP = linesPerPage - linesDrawn - 1;
							int x = leftMargin;
							if( Displayable1.rightAlign)
								x = Displayable1.screenWidth - barWidth - font.stringWidth( line, len ) - 1;
							font.drawBytes( graphics[ currentSlot ], x, ( lineP * lineHeight ) + baseY, line, 0, len, !forward, Displayable1.rightAlign );
						}
						else
						{
							if( forward == true ) {
								Displayable1.textBuffer.seek(Displayable1.textBuffer.position()-len);
							} else {
								Displayable1.textBuffer.seek(Displayable1.textBuffer.position()+len);
							}
						}

						if( Displayable1.showScrollBar )
						{
							int x =  Displayable1.screenWidth;
							Graphics scr = graphics[ currentSlot ];
							scr.setClip( 0, 0, Displayable1.screenWidth, Displayable1.screenHeight );
							int m = Displayable1.screenHeight;
							if( Displayable1.statusBarMode != 0 )
								m -= TStatusBar.height;
							int top = 0; if ( Displayable1.statusBarMode == 1) top = TStatusBar.height;

							scr.setGrayScale( Common.backgroundGray() );
							scr.drawLine( x - 1, top, x - 1, m - 1 + top );
							scr.drawLine( x - 2, 1 + top, x - 2, m - 1 - 1 + top );
							scr.setGrayScale( Common.foregroundGray()  );
							scr.setStrokeStyle( Graphics.DOTTED);
							scr.drawLine( x - 1, top, x - 1, m - 1 + top );
							scr.drawLine( x - 2, 1 + top, x - 2, m - 1 - 1 + top );

							int mark = progressPercent(position) * ( m - 5 ) / 100 + top;
							scr.setStrokeStyle( Graphics.SOLID);
							scr.drawLine( x - 1, mark, x - 1, mark + 5);
							scr.drawLine( x - 2, mark, x - 2, mark + 5);
							scr.drawLine( x - 2, 0 + top, x, 0 + top);
							scr.drawLine( x - 2, m - 1 + top, x, m - 1 + top);
							scr.setGrayScale(Common.backgroundGray());
							if( mark >= 2 )
								scr.drawLine( x - 2, mark - 1, x, mark - 1);
							if( mark + 5 <= m - 2 )
								scr.drawLine( x - 2, mark + 6, x, mark + 6);
						}

						// Let's use the new position as boundaries...
						//
						if( forward ) { startIndices[ currentSlot ] = position; endIndices[ currentSlot ] = Displayable1.textBuffer.position(); }
						    else        { endIndices[ currentSlot ] = position; startIndices[ currentSlot ] = Displayable1.textBuffer.position(); }
					}
					else
					{	// Invalidate this slot's content since we only drew part of it
						startIndices[ currentSlot ] = -1;
						endIndices[ currentSlot ] = -1;
					}

					// A backwards load that reached the start is redrawn forwards from 0, so the
					// first page is laid out like any forward page.
					if ((mode==2) && (startIndices[currentSlot]==0))  { setMode(1); position=0; } else setMode(0);
					break;
				}

				case 4:    // Search
					if( searchText != null)
					{
						searchText = MIDlet1.converter.normalize(searchText);
						if( targetIndex < 0 ) targetIndex = 0;
						if( targetIndex > Displayable1.textBuffer.length - 1 ) targetIndex = Displayable1.textBuffer.length - 1;
						Displayable1.textBuffer.seek( targetIndex );

						hxshared.collectGarbage();
						byte[] buffer = new byte[ bufferSize ];
						int    read = 0, oldPos;
						String partialBuffer = "";
						boolean found = false;
						// The last overlap characters of each decoded block are kept in front of
						// the next one so a match spanning two blocks is still found.
						int overlap = searchText.length()-1;

						while(!Displayable1.textBuffer.isEof() && ( cancelled == false ))
						{
							if( read == 0 )
							{
								oldPos = Displayable1.textBuffer.position();
								read = Displayable1.textBuffer.read( buffer, 0, bufferSize );
								partialBuffer = MIDlet1.converter.decode(1, false, font.encoding, buffer, 0, read, false);
							}
							else
							{
								// oldPos points to the start of the kept overlap, so oldPos + pos
								// is the match offset; it assumes one byte per decoded character.
								oldPos = Displayable1.textBuffer.position() - overlap;
								read = Displayable1.textBuffer.read( buffer, 0, bufferSize );

								partialBuffer = partialBuffer.substring( partialBuffer.length() - overlap, partialBuffer.length() )
									+ MIDlet1.converter.decode(1, false, font.encoding, buffer, 0, read, false);
							}

							int pos = partialBuffer.indexOf( searchText );
							if( pos >= 0 )
							{
								found = true;
								targetIndex = oldPos + pos;
								break;
							}
							else
							if( Displayable1.textBuffer.length > 0 )
								progress = Displayable1.textBuffer.position() * 70 / Displayable1.textBuffer.length;
							else
								progress = 0;
						}

						// targetIndex -1 tells the caller nothing was found.
						if( found == false )
							targetIndex = -1;

						searchText = null;
						setMode( 0 );
					}
					break;
				} //  switch
			}
			catch(Exception e)
			{
				e.printStackTrace();
				mode = 0;	// the failed request ends; the worker waits for the next one
			}
		} // while
	}

	public void shutdown() {
		pauseWorker();
		stopped=true;
		try
		{
			event.signal();
			worker.join();		// Let the thread die
		}
		catch( Exception e) { }
	}

	//*****************************************************************************
	// Looks for a slot starting at sI or (if not empty) ending at eI and makes it
	// the current slot.
	//
	private boolean findSlot( int sI, int eI) {
		boolean result = false;
		for( byte i = 0; i < slots; i++ ) {
			// A slot matches by its start, or by its end when it holds at least one byte; -2 never
			// matches a stored index, so passing it disables that test.
			if( ( startIndices[ i ] == sI ) || ( (endIndices[ i ] == eI) && (startIndices[ i ] != endIndices[ i ]) ))	{
				currentSlot = i;
				result = true;
				break;
			}
		}
		return result;
	}

	/**
	 * Stops the worker, invalidates a slot and returns its index.
	 */
	public int releaseSlot( int req_Position ) {
		pauseWorker();

		// If no slot matches, the current slot is kept and invalidated anyway.
		findSlot( req_Position, -2);

		if( --currentSlot < 0 )
			currentSlot = 0;

		startIndices[ currentSlot ] = -1;
		endIndices[ currentSlot ] = -1;

		return currentSlot;
	}

	//*****************************************************************************
	// True if the worker thread is not processing a request, so it is safe
	// to use the buffers.
	//
	public final boolean isIdle() { return( mode == 0 ); }
	
}
