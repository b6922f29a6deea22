// The platform's part (host): cluster, injector, a datasource of ConfluenceAndaType, a crawl, filters, a reset.
// Usage: ConfluenceExample <confluence host> <port> <username> <password> [user to build a filter for ...]
package example;

import com.google.inject.*;
import com.ixsadex.apollo.client.FusionClient;
import com.ixsadex.apollo.component.*;
import com.ixsadex.apollo.pipeline.parse.api.ParsingComponent;
import com.ixsadex.apollo.security.Subject;
import com.ixsadex.connectors.anda.*;
import com.ixsadex.connectors.anda.type.ConfluenceAndaType;
import com.ixsadex.connectors.models.DataSource;
import com.ixsadex.fusion.connector.plugin.api.security.SecurityFilter;

import crawler.common.*;
import crawler.common.config.CrawlConfig;
import crawler.fetch.Fetcher;

import java.util.*;
import java.util.stream.Collectors;

import javax.cache.*;
import javax.cache.configuration.MutableConfiguration;

public class ConfluenceExample {
    public static Injector injector(SearchClusterComponent cluster) {
        return Guice.createInjector(binder -> {
            binder.bind(SearchClusterComponent.class).toInstance(cluster);
            binder.bind(FusionClient.class).toInstance(new FusionClient(cluster));
            binder.bind(SolrClientFactory.class).toInstance(new SolrClientFactory(cluster));
        });
    }

    /** Crawls from the datasource's start links, following links; prints and indexes what is not discarded. */
    public static Map<String, Content> crawl(Fetcher fetcher, DataSource ds, FusionClient fusionClient) throws Exception {
        Map<String, Content> crawled = new LinkedHashMap<>();
        Deque<String> queue = new ArrayDeque<>(Arrays.asList((String[]) ds.getProperty("startLinks")));
        while (!queue.isEmpty()) {
            String id = queue.poll();
            if (crawled.containsKey(id))
                continue;
            Content content = fetcher.fetch(id, 0, null);
            crawled.put(id, content);
            queue.addAll(content.getLinks());
            System.out.println(id + (content.isDiscarded() ? "  discarded: " + content.getDiscardReason() : ""));
            if (content.isDiscarded())
                continue;
            List<EmbeddedContent> items = new ArrayList<>(List.of(content));
            if (content.hasEmbeddedContent())
                content.getEmbeddedContent().forEach(items::add);
            List<Map<String, Object>> docs = new ArrayList<>();
            for (EmbeddedContent item : items) {
                Map<String, Object> doc = new LinkedHashMap<>(Map.of("id", item.getID(), "_lw_data_source_s", ds.getId()));
                for (String name : item.getFieldNames()) {
                    List<Object> values = item.getField(name).getValues();
                    doc.put(name, name.endsWith("_ss") ? values : values.get(0));
                }
                docs.add(doc);
                System.out.println("  " + item.getID() + "  title: " + doc.get("title_t") + doc.entrySet().stream()
                        .filter(e -> e.getKey().startsWith("acl_")).map(e -> "  " + e).collect(Collectors.joining()));
            }
            fusionClient.index(ds.getCollection(), docs);
        }
        return crawled;
    }

    public static void main(String[] args) throws Exception {
        SearchClusterComponent cluster = new SearchClusterComponent();
        Injector injector = injector(cluster);
        ConfluenceAndaType type = new ConfluenceAndaType();
        DataSource ds = type.createDataSource("confluence", "confluence", Map.of("confluenceHost", args[0],
                "confluencePort", Integer.parseInt(args[1]), "confluenceUsername", args[2], "confluencePassword", args[3],
                "enable_security_trimming", Map.of("f.cacheUserGroups", true)));
        cluster.createCollection(ds.getCollection());
        CrawlConfig config = new CrawlConfig(ds, injector, new ParsingComponent());
        Fetcher fetcher = type.getFetcherClass().getDeclaredConstructor().newInstance();
        fetcher.validateConfig(config.getView());
        fetcher.init(config.getView());
        crawl(fetcher, ds, injector.getInstance(FusionClient.class));
        fetcher.shutdown();

        Cache<String, SecurityFilter> cache = Caching.getCachingProvider().getCacheManager()
                .createCache("securityFilters", new MutableConfiguration<String, SecurityFilter>());
        ConfluenceSecurityFilter securityFilter = injector.getInstance(ConfluenceSecurityFilter.class);
        for (int i = 4; i < args.length; i++)
            System.out.println("Filter for " + args[i] + ": " + securityFilter.buildSecurityFilter(ds, new Subject(args[i]), cache).getFilter());

        ConfluenceConnector connector = injector.getInstance(ConfluenceConnector.class);
        connector.addDataSource(ds);
        connector.reset(ds.getId());
        System.out.println("User-group documents left after reset: " + cluster.find("confluence_usr_grp", "ds_id_s:" + ds.getId()).size());
    }
}
