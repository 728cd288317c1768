/*
 * Holds one mutable running flag, set by the constructor and later read or replaced through its
 * accessors.
 */
package ro.soldetix.ssl;

public class ConnectionStatus {
	private boolean running = false;
	
	public ConnectionStatus(boolean running){
		this.running = running;
	}

	public boolean isRunning() {
		return running;
	}

	public void setRunning(boolean running) {
		this.running = running;
	}
	
	

}
