//*****************************************************************************
// An auto-reset event: signal() sets it and wakes the waiting thread, waitFor()
// returns once it is set or the time is up, and clears it. A signal given
// before the wait is kept, so it is never lost.
//
public class TEvent {
	private boolean signalled = false;

	public synchronized void signal() {
		signalled = true;
		notify();
	}

	public synchronized void waitFor( long ms ) {
		long end = System.currentTimeMillis() + ms;
		long left = ms;
		// Loops because wait can return early. The remaining time is worked out again from the
		// fixed end.
		while( !signalled && left > 0 ) {
			try {
				wait( left );
			}
			catch( InterruptedException e ) { }
			left = end - System.currentTimeMillis();
		}
		// Cleared on timeout too. With ms of 0 or less, the call returns at once and drops a
		// pending signal.
		signalled = false;
	}
}
