// Stand-in for the platform (host): what the host asks for a per-user query filter at search time.
package com.ixsadex.connectors.anda;

import com.ixsadex.apollo.security.Subject;
import com.ixsadex.connectors.models.DataSource;
import com.ixsadex.fusion.connector.plugin.api.security.SecurityFilter;

import javax.cache.Cache;

public interface AndaSecurityFilter {
    SecurityFilter buildSecurityFilter(DataSource dataSource, Subject subject, Cache<String, SecurityFilter> cache) throws Exception;

    String getTypeName();
}
