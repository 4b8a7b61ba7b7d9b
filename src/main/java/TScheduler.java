import javax.microedition.lcdui.Canvas;

//*****************************************************************************
// Keeps the screen up to date with the page loader: pause() repaints the
// reader's Canvas once, resume() repaints it every few hundred milliseconds
// until the next pause().
//
public class TScheduler implements Runnable {
	public Canvas        canvas;        // the reader's screen, once it is made
	/**
	 * Volatile so the running loop sees the change made by pause() on another thread.
	 */
	private volatile boolean running = false;

	/**
	 * Synchronized with the running check, so two calls cannot start two threads.
	 */
	public synchronized void resume() {
		if( !running ) {
			running = true;
			new Thread( this ).start();
		}
	}

	public synchronized void pause() {
		running = false;
		// One last repaint shows the state the worker left.
		if( canvas != null )
			canvas.repaint();
	}

	public void run() {
		while( running ) {
			if( canvas != null )
				canvas.repaint();
			try {
				// The screen is repainted about three times a second.
				Thread.sleep( 300 );
			}
			catch( InterruptedException e ) { }
		}
	}
}
