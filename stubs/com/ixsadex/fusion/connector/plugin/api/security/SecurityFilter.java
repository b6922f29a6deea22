// Stand-in for the platform (host): a query filter; Serializable, since a JCache stores by value.
package com.ixsadex.fusion.connector.plugin.api.security;

import java.io.Serializable;

public class SecurityFilter implements Serializable {
    private final String filter;

    public SecurityFilter(String filter) {
        this.filter = filter;
    }

    public String getFilter() { return filter; }
}
