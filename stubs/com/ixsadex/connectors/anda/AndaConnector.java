// Stand-in for the platform (host): the datasources it added, and "reset", which clears a datasource's documents.
package com.ixsadex.connectors.anda;

import com.ixsadex.apollo.component.SolrClientFactory;
import com.ixsadex.connectors.models.DataSource;

import java.util.*;

public class AndaConnector {
    protected final SolrClientFactory solrClientFactory;
    private final Map<String, DataSource> dataSources = new HashMap<>();

    public AndaConnector(SolrClientFactory solrClientFactory) {
        this.solrClientFactory = solrClientFactory;
    }

    public void addDataSource(DataSource dataSource) { dataSources.put(dataSource.getId(), dataSource); }

    public DataSource getDataSource(String id) { return dataSources.get(id); }

    public void reset(String id) throws Exception {
        DataSource ds = getDataSource(id);
        solrClientFactory.getSolrServer(ds.getCollection()).deleteByQuery("_lw_data_source_s:" + id);
    }
}
