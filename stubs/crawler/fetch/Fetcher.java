// Stand-in for the platform's crawler framework (host): the fetcher contract the crawler calls.
package crawler.fetch;

import crawler.common.*;
import crawler.common.config.*;

public interface Fetcher {
	void init(CrawlConfig.View config) throws ComponentInitException;

	Content fetch(String id, long lastModified, String signature) throws Exception;

	void validateConfig(CrawlConfig.View config) throws CrawlConfigException;

	void shutdown();
}
