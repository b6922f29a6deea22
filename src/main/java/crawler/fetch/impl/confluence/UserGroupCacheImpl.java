/*
 * Keeps each user's Confluence groups as one document per user in a search-cluster collection,
 * tagged with the datasource ID. saveUserGroupCache deletes every document with that datasource's
 * ds_id_s and then indexes the new map. A save therefore replaces one datasource's cache and
 * leaves the documents of other datasources in place. getGroupsForUser reads the groups back
 * through a filtered search.
 */
package crawler.fetch.impl.confluence;

import com.ixsadex.apollo.client.FusionClient;
import com.ixsadex.apollo.component.SearchClusterComponent;
import com.ixsadex.apollo.solr.client.SearchAPI;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.solr.client.solrj.util.ClientUtils;

/** One document a user: id (datasource_user), ds_id_s, user_s and groups_ss. */
public class UserGroupCacheImpl implements UserGroupCache {

	@Override
	public void createUserGroupCacheCollectionIfNeeded(SearchClusterComponent searchClusterComponent, FusionClient fusionClient,
			String datasourceId, String collection) {
		// The collection is created only when the cluster does not already report it.
		if (!searchClusterComponent.hasCollection(collection))
			fusionClient.createCollection(collection);
	}

	@Override
	public void saveUserGroupCache(SearchClusterComponent searchClusterComponent, FusionClient fusionClient, String datasourceId,
			String collection, Map<String, Set<String>> userGroups) {
		// Escaping keeps query characters such as ':' or spaces in a datasource ID from changing
		// the delete query.
		searchClusterComponent.delete(collection, "ds_id_s:" + ClientUtils.escapeQueryChars(datasourceId));
		List<Map<String, Object>> docs = new ArrayList<>();
		// For datasource ds1 and user u1, the id is ds1_u1. Map.of throws NullPointerException on
		// a null value, so every user and group set must be non-null.
		userGroups.forEach((user, groups) -> docs.add(Map.of("id", datasourceId + "_" + user, "ds_id_s", datasourceId, "user_s", user,
				"groups_ss", new ArrayList<>(groups))));
		// An empty map still clears the datasource's documents and then indexes an empty list.
		fusionClient.index(collection, docs);
	}

	@Override
	public Set<String> getGroupsForUser(String datasourceId, SearchClusterComponent searchClusterComponent, String collection, String user) {
		SearchAPI.SearchRequest request = new SearchAPI.SearchRequest(collection, "ds_id_s:" + ClientUtils.escapeQueryChars(datasourceId), "select");
		// The main query narrows to the datasource, and the filter query narrows to the user. The
		// groups of all matching documents are merged, and no match gives an empty set.
		request.additionalParams.add("fq", "user_s:" + ClientUtils.escapeQueryChars(user));
		Set<String> groups = new LinkedHashSet<>();
		for (Map<String, Object> doc : searchClusterComponent.getSolrClientForCollection(collection).getSearchAPI().doSearch(request).response.docs)
			groups.addAll((List<String>) doc.get("groups_ss"));
		return groups;
	}

	@Override
	public void close() {
		// the documents stay in the collection; nothing is held open
	}
}
