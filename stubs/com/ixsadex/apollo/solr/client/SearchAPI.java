// Stand-in for the platform (host): search of the in-memory cluster, with fq, sort and rows (whole documents: fl is not applied).
package com.ixsadex.apollo.solr.client;

import com.ixsadex.apollo.component.SearchClusterComponent;

import java.util.*;
import java.util.stream.*;

import org.apache.solr.common.params.ModifiableSolrParams;

public class SearchAPI {
    public static class SearchRequest {
        public final String collection;
        public final String q;
        public final ModifiableSolrParams additionalParams = new ModifiableSolrParams();

        public SearchRequest(String collection, String q, String handler) {
            this.collection = collection;
            this.q = q;
        }
    }

    public static class Response {
        public long numFound;
        public List<Map<String, Object>> docs = new ArrayList<>();
    }

    public static class SearchResponse {
        public final Response response = new Response();
    }

    private final SearchClusterComponent cluster;

    SearchAPI(SearchClusterComponent cluster) {
        this.cluster = cluster;
    }

    public SearchResponse doSearch(SearchRequest request) {
        ModifiableSolrParams params = request.additionalParams;
        String[] fq = params.getParams("fq");
        List<Map<String, Object>> docs = cluster.find(request.collection,
                Stream.concat(Stream.of(request.q), fq == null ? Stream.empty() : Arrays.stream(fq)).toArray(String[]::new));
        if (params.get("sort") != null) {
            String[] sort = params.get("sort").split(" ");
            Comparator<Map<String, Object>> order = Comparator.comparing(doc -> (Comparable) doc.get(sort[0]),
                    Comparator.nullsFirst(Comparator.naturalOrder()));
            docs.sort(sort[1].equals("desc") ? order.reversed() : order);
        }
        SearchResponse response = new SearchResponse();
        response.response.numFound = docs.size();
        response.response.docs.addAll(docs.subList(0, Math.min(params.getInt("rows", 10), docs.size())));
        return response;
    }
}
