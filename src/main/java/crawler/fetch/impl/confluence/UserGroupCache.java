package crawler.fetch.impl.confluence;

import com.ixsadex.apollo.client.FusionClient;
import com.ixsadex.apollo.component.SearchClusterComponent;

import java.util.Map;
import java.util.Set;

/** Users' groups, kept in a collection of the search cluster so that search-time filters need not ask Confluence. */
public interface UserGroupCache {

	/**
	 * Creates the collection only if the search cluster lacks it.
	 */
	void createUserGroupCacheCollectionIfNeeded(SearchClusterComponent searchClusterComponent, FusionClient fusionClient,
			String datasourceId, String collection);

	/**
	 * Replaces every entry of the datasource with userGroups.
	 */
	void saveUserGroupCache(SearchClusterComponent searchClusterComponent, FusionClient fusionClient, String datasourceId,
			String collection, Map<String, Set<String>> userGroups);

	/**
	 * Empty when nothing is cached for that user.
	 */
	Set<String> getGroupsForUser(String datasourceId, SearchClusterComponent searchClusterComponent, String collection, String user);

	void close();
}
