/*
 * Builds a Solr filter query that limits Confluence search results to documents the user may see,
 * and caches it per user and data source. When trimming is on, it first finds the deepest ancestor
 * level in the collection and, if group permissions are indexed, looks up the user's groups. It
 * then ANDs together one clause for each level from 0 to that depth. A level clause passes a
 * document if that level's ACLs allow anonymous access, name the user or one of the user's groups,
 * or are empty. Group lookup uses either a user/group cache or a permissions handler, chosen by
 * configuration and created lazily when not supplied.
 */
package com.ixsadex.connectors.anda;

import com.google.inject.Inject;
import com.ixsadex.apollo.component.SearchClusterComponent;
import com.ixsadex.apollo.security.Subject;
import com.ixsadex.apollo.solr.client.SearchAPI;
import com.ixsadex.apollo.solr.client.SolrClient;
import com.ixsadex.connectors.models.DataSource;
import com.ixsadex.fusion.connector.plugin.api.security.SecurityFilter;

import crawler.common.ComponentInitException;
import crawler.fetch.impl.confluence.ConfluencePermissionsHandler;
import crawler.fetch.impl.confluence.UserGroupCache;
import crawler.fetch.impl.confluence.UserGroupCacheImpl;

import java.util.Map;
import java.util.Set;

import javax.cache.Cache;

import org.apache.solr.client.solrj.util.ClientUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConfluenceSecurityFilter implements AndaSecurityFilter {

    private static final Logger LOG = LoggerFactory.getLogger(ConfluenceSecurityFilter.class);

    private static final String QUERY_ALL = "*:*";
    /**
     * Matches documents with no value in the given field. The negative clause is ANDed with *:* so
     * it selects documents even when it stands alone inside a group.
     */
    private static final String OR_EMPTY_TEMPLATE = "(-%s:* AND *:*)";
    private static final String ANCESTORS_COUNT_FIELD = "ancestorsCount_i";
    private static final String ANDA_PROP_PREFIX = "f.";

    private static final String ENABLE_TRIMMING = ANDA_PROP_PREFIX + "enableSecurityTrimming";
    private static final String INDEX_USER_PERMISSIONS_PROP = ANDA_PROP_PREFIX + "indexUserPermissions";
    private static final String INDEX_GROUP_PERMISSIONS_PROP = ANDA_PROP_PREFIX + "indexGroupPermissions";
    private static final String CACHE_USER_GROUPS = ANDA_PROP_PREFIX + "cacheUserGroups";
    private static final String USER_GROUP_CACHE_COLLECTION_NAME = ANDA_PROP_PREFIX + "userGroupCacheCollectionName";

    private ConfluencePermissionsHandler permissionsHandler;
    private UserGroupCache userGroupCache;

    @Inject
    private SearchClusterComponent searchClusterComponent;

    public ConfluenceSecurityFilter() {
        // Leaves both collaborators null, so getGroupsForUser creates whichever one it needs on
        // first use.
        this(null, null);
    }

    public ConfluenceSecurityFilter(UserGroupCache userGroupCache, ConfluencePermissionsHandler permissionsHandler) {
        this.userGroupCache = userGroupCache;
        this.permissionsHandler = permissionsHandler;
    }

    @Override
    public SecurityFilter buildSecurityFilter(DataSource dataSource, Subject subject, Cache<String, SecurityFilter> cache) throws Exception {
        String user = subject.getPrincipal();
        // User alice on data source ds1 gives the key alice_ds1.
        String cacheKey = user + "_" + dataSource.getId();
        SecurityFilter cachedFilter = cache.get(cacheKey);
        if (cachedFilter == null) {
            Map<String, Object> securityTrimmingContainer = (Map) dataSource.getProperty("enable_security_trimming");
            // Trimming is off when the container map is absent or its flag is false. When the map
            // exists but has no flag, the flag defaults to true.
            boolean enableSecurityTrimming = securityTrimmingContainer != null && (boolean) securityTrimmingContainer.getOrDefault(ENABLE_TRIMMING, true);
            if (!enableSecurityTrimming) {
                // This match-all filter is returned without being cached, so the properties are
                // read again on every call.
                return new SecurityFilter(QUERY_ALL);
            }
            boolean indexUserPermissions = (boolean) securityTrimmingContainer.getOrDefault(INDEX_USER_PERMISSIONS_PROP, true);
            boolean indexGroupPermissions = (boolean) securityTrimmingContainer.getOrDefault(INDEX_GROUP_PERMISSIONS_PROP, true);
            boolean cacheUserGroups = (boolean) securityTrimmingContainer.getOrDefault(CACHE_USER_GROUPS, false);
            String userGroupCacheCollectionName = (String) securityTrimmingContainer.getOrDefault(USER_GROUP_CACHE_COLLECTION_NAME, "confluence_usr_grp");

            StringBuilder filter = new StringBuilder();
            // With neither user nor group permissions indexed there are no ACL fields to test, so
            // every document passes.
            if (!indexUserPermissions && !indexGroupPermissions) {
                filter.append(QUERY_ALL);
            } else { // build a query to deal with hierarchy
                SolrClient solrClient = searchClusterComponent.getSolrClientForCollection(dataSource.getCollection());
                // get ancestor count
                SearchAPI.SearchRequest request = new SearchAPI.SearchRequest(dataSource.getCollection(), QUERY_ALL, "select");
                // Sorting by ancestor count descending and returning one row yields the deepest
                // hierarchy level stored in the collection.
                request.additionalParams.add("sort", ANCESTORS_COUNT_FIELD + " desc");
                request.additionalParams.add("fl", ANCESTORS_COUNT_FIELD);
                request.additionalParams.add("rows", "1");
                SearchAPI.SearchResponse response = solrClient.getSearchAPI().doSearch(request);

                // If the top ancestor count is 3, maxLevel becomes 4 and the loop below emits
                // clauses for levels 0 through 4. An empty collection keeps maxLevel at 1, so
                // levels 0 and 1 are still checked.
                int maxLevel = 1;
                if (response.response.numFound > 0) {
                    Map<String, Object> doc = (Map) response.response.docs.get(0);
                    Integer ancestorsCount = (Integer) doc.get(ANCESTORS_COUNT_FIELD);
                    maxLevel = Math.max(1, ancestorsCount + 1);
                }

                Set<String> groups = null;
                if (indexGroupPermissions) {
                    groups = getGroupsForUser(dataSource, user, cacheUserGroups, userGroupCacheCollectionName);
                }

                // The upper bound is inclusive, so there is one clause more than maxLevel. Because
                // the clauses are ANDed, a document must pass at every level.
                for (int i = 0; i <= maxLevel; i++) {
                    String userAclsName = String.format("acl_users_%d_ss", i);
                    String groupAclsName = String.format("acl_groups_%d_ss", i);

                    if (i > 0) {
                        filter.append(" AND ");
                    }
                    filter.append("(");
                    // if anonymous is allowed, just allow  using the user field
                    filter.append(userAclsName).append(":").append(ConfluencePermissionsHandler.ANONYMOUS).append(" OR ");

                    if (indexUserPermissions) {
                        // The user name is escaped so characters that Solr treats as syntax are
                        // matched literally.
                        filter.append(userAclsName).append(":").append(ClientUtils.escapeQueryChars(String.valueOf(user)));
                    } else {
                        // A literal term keeps the OR chain syntactically complete when user ACLs
                        // are not indexed.
                        filter.append("0");
                    }

                    if (indexGroupPermissions) {
                        // if groups is configured, check group names
                        for (String group : groups) {
                            // Group names are quoted as phrases. Backslashes are doubled before
                            // quotes are escaped, so the backslashes added for the quotes are not
                            // doubled again.
                            String quotedGroup = String.valueOf(group).replace("\\", "\\\\").replace("\"", "\\\"");
                            filter.append(" OR ").append(groupAclsName).append(":\"").append(quotedGroup).append("\"");
                        }
                    }

                    // The last alternative passes the level when its ACL fields are empty. For
                    // user alice in group dev at level 0, the end of the clause reads OR
                    // acl_groups_0_ss:"dev" OR ((-acl_users_0_ss:* AND *:*) AND
                    // (-acl_groups_0_ss:* AND *:*)).
                    filter.append(" OR (");

                    if (indexUserPermissions) {
                        filter.append(String.format(OR_EMPTY_TEMPLATE, userAclsName));
                    } else {
                        // A literal term keeps the AND group non-empty when user ACLs are not
                        // indexed.
                        filter.append("1");
                    }

                    if (indexGroupPermissions) {
                        filter.append(" AND ");
                        filter.append(String.format(OR_EMPTY_TEMPLATE, groupAclsName));
                    }

                    filter.append(")");
                    filter.append(")");
                }
            }

            LOG.info("Security filter for user: " + user + " = " + filter.toString());

            SecurityFilter securityFilter = new SecurityFilter(filter.toString());
            // Only hierarchy-based filters are cached. Later calls with the same key return them
            // without querying Solr or looking up groups again.
            cache.put(cacheKey, securityFilter);
            return securityFilter;
        } else {
            return cachedFilter;
        }
    }

    @Override
    public String getTypeName() {
        return "confluence";
    }

    /**
     * With caching on, a UserGroupCacheImpl is created once, kept in the field, and queried
     * against the cache collection. Otherwise the injected handler is used if present; if not, a
     * new handler is built on every call and is not stored.
     */
    protected Set<String> getGroupsForUser(DataSource dataSource, String user, boolean cacheUserGroups, String userGroupCacheCollectionName) throws ComponentInitException {
        if (cacheUserGroups) {
            if (userGroupCache == null) {
                userGroupCache = new UserGroupCacheImpl();
            }
            return userGroupCache.getGroupsForUser(dataSource.getId(), searchClusterComponent, userGroupCacheCollectionName, user);
        } else {
            ConfluencePermissionsHandler handler = permissionsHandler;
            if (handler == null) {
                handler = new ConfluencePermissionsHandler(dataSource, false, false);
            }
            return handler.getGroupsForUser(-1, -1, user);

        }
    }

}
