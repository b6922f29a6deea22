// Stand-in for the platform (host): solrj clients that delete by query from the in-memory cluster.
package com.ixsadex.apollo.component;

import org.apache.solr.client.solrj.*;
import org.apache.solr.client.solrj.request.UpdateRequest;
import org.apache.solr.common.util.NamedList;

public class SolrClientFactory {
    private final SearchClusterComponent cluster;

    public SolrClientFactory(SearchClusterComponent cluster) {
        this.cluster = cluster;
    }

    public SolrClient getSolrServer(String collection) {
        return new SolrClient() {
            @Override
            public NamedList<Object> request(SolrRequest request, String ignored) {
                // Only delete-by-query acts; a real solrj client sends every request.
                if (request instanceof UpdateRequest && ((UpdateRequest) request).getDeleteQuery() != null)
                    for (String query : ((UpdateRequest) request).getDeleteQuery())
                        cluster.delete(collection, query);
                return new NamedList<>();
            }

            @Override
            public void close() {
            }
        };
    }
}
