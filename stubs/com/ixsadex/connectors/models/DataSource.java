// Stand-in for the platform (host): a configured datasource.
package com.ixsadex.connectors.models;

import java.util.Map;

public class DataSource {
    private final String id;
    private final String collection;
    private final Map<String, Object> properties;

    public DataSource(String id, String collection, Map<String, Object> properties) {
        this.id = id;
        this.collection = collection;
        this.properties = properties;
    }

    public String getId() { return id; }

    public String getCollection() { return collection; }

    public Map<String, Object> getProperties() { return properties; }

    public Object getProperty(String name) { return properties.get(name); }
}
