// Stand-in for the platform's crawler framework (host).
package crawler.common;

public class ComponentInitException extends Exception {
	public ComponentInitException(String message) {
		super(message);
	}

	public ComponentInitException(String message, Throwable cause) {
		super(message, cause);
	}
}
