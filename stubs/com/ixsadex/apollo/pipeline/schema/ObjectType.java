// Stand-in for the platform (host): a datasource form's schema, as each property's default, in order.
package com.ixsadex.apollo.pipeline.schema;

import java.util.Map;

public class ObjectType {
    private final Map<String, Object> properties;

    public ObjectType(Map<String, Object> properties) {
        this.properties = properties;
    }

    public Map<String, Object> getProperties() { return properties; }
}
