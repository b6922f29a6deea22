// Stand-in for the platform's crawler framework (host).
package crawler.common.config;

public class CrawlConfigException extends Exception {
	public CrawlConfigException(String property, String message, Throwable cause) {
		super(property + ": " + message, cause);
	}
}
