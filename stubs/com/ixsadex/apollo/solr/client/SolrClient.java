// Stand-in for the platform (host): a client of the in-memory search cluster.
package com.ixsadex.apollo.solr.client;

import com.ixsadex.apollo.component.SearchClusterComponent;

public class SolrClient {
    private final SearchClusterComponent cluster;

    public SolrClient(SearchClusterComponent cluster) {
        this.cluster = cluster;
    }

    public SearchAPI getSearchAPI() { return new SearchAPI(cluster); }
}
