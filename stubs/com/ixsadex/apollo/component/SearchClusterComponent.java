// Stand-in for the platform (host): the search cluster, in memory; a query is *:*, field:value or field:*.
package com.ixsadex.apollo.component;

import com.ixsadex.apollo.solr.client.SolrClient;

import java.util.*;
import java.util.stream.Collectors;

public class SearchClusterComponent {
    private final Map<String, Map<String, Map<String, Object>>> collections = new HashMap<>();

    public boolean hasCollection(String name) { return collections.containsKey(name); }

    public void createCollection(String name) { collections.putIfAbsent(name, new LinkedHashMap<>()); }

    public SolrClient getSolrClientForCollection(String name) {
        collection(name);
        return new SolrClient(this);
    }

    public void add(String collection, Map<String, Object> doc) { collection(collection).put(String.valueOf(doc.get("id")), doc); }

    /** The documents that match every query. */
    public List<Map<String, Object>> find(String collection, String... queries) {
        return collection(collection).values().stream()
                .filter(doc -> Arrays.stream(queries).allMatch(q -> matches(doc, q))).collect(Collectors.toList());
    }

    public void delete(String collection, String query) { collection(collection).values().removeIf(doc -> matches(doc, query)); }

    private Map<String, Map<String, Object>> collection(String name) {
        Map<String, Map<String, Object>> collection = collections.get(name);
        if (collection == null)
            throw new IllegalArgumentException("Collection " + name + " not found");
        return collection;
    }

    private static boolean matches(Map<String, Object> doc, String query) {
        if (query.equals("*:*"))
            return true;
        int colon = query.indexOf(':');
        Object value = doc.get(query.substring(0, colon));
        String wanted = query.substring(colon + 1);
        if (value == null || wanted.equals("*"))
            return value != null;
        String plain = wanted.replaceAll("^\"(.*)\"$", "$1").replaceAll("\\\\(.)", "$1");
        return (value instanceof List ? (List<?>) value : List.of(value)).stream().anyMatch(v -> plain.equals(String.valueOf(v)));
    }
}
