// Stand-in for the platform (host): a datasource type, and the host's "new datasource" from its settings.
package com.ixsadex.connectors.anda;

import com.ixsadex.apollo.pipeline.schema.ObjectType;
import com.ixsadex.connectors.models.DataSource;

import crawler.fetch.Fetcher;

import java.util.*;

public abstract class AndaType {
    // the form's category, description and label are shown by the host's UI only
    protected AndaType(String category, String description, String label) {
    }

    public abstract Class<? extends Fetcher> getFetcherClass();

    public abstract String[] getFetcherProperties();

    protected abstract String[] getLimitDocumentsProps();

    public abstract Map<String, Object> getGlobalStaticProperties();

    public abstract ObjectType getSchema();

    protected abstract boolean enableSecurityTrimming();

    public DataSource createDataSource(String id, String collection, Map<String, Object> settings) {
        Map<String, Object> properties = new HashMap<>();
        properties.put("chunkSize", 100);
        properties.put("diagnosticMode", false);
        properties.putAll(getGlobalStaticProperties());
        List<String> own = new ArrayList<>(Arrays.asList(getFetcherProperties()));
        own.addAll(Arrays.asList(getLimitDocumentsProps()));
        settings.forEach((name, value) -> { if (!own.contains(name)) properties.put(name, value); });
        Map<String, Object> defaults = getSchema().getProperties();
        for (String name : own)
            properties.put("f." + name, settings.containsKey(name) ? settings.get(name) : defaults.get(name));
        if (enableSecurityTrimming())
            properties.putIfAbsent("enable_security_trimming", new HashMap<>());
        return new DataSource(id, collection, properties);
    }
}
