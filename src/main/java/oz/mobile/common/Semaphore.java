package oz.mobile.common;

/**
 * Same permit counting as the JDK class; only acquire() differs, and it never throws
 * InterruptedException.
 */
public class Semaphore extends java.util.concurrent.Semaphore {
	
	private static final long serialVersionUID = 1L;

	public Semaphore(int permits) {
		super(permits);
	}

	// Retries the acquire when interrupted instead of propagating the interruption
	public void acquire() {
		// Each interruption recurses into another wait, and the interrupt flag is not set again
		// afterwards.
		boolean interrupted = false;
		try {
			super.acquire();
		} catch (InterruptedException e) {
			interrupted = true;
		}
		if (interrupted) {
			acquire();
		}
	}
}
