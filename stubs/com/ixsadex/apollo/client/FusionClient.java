// Stand-in for the platform (host): the platform's API client, over the in-memory search cluster.
package com.ixsadex.apollo.client;

import com.ixsadex.apollo.component.SearchClusterComponent;

import java.util.*;

public class FusionClient {
    private final SearchClusterComponent cluster;

    public FusionClient(SearchClusterComponent cluster) {
        this.cluster = cluster;
    }

    public void createCollection(String name) { cluster.createCollection(name); }

    public void index(String collection, List<Map<String, Object>> docs) { docs.forEach(doc -> cluster.add(collection, doc)); }
}
