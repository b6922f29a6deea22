/*
 * Drives the Confluence connector end to end against a stub HTTP server, started once for the
 * class on a free port and serving a site described in a JSON file. Each test builds datasources
 * through the connector type with host, port and credentials, plus extra settings given as name
 * and value pairs. It then runs fetchers or whole crawls into a search cluster component wired
 * through a Guice injector. The tests check links, fields, discard reasons, ACL fields, cached
 * user groups, security filters and reset behaviour.
 */
package crawler.fetch.impl.confluence;

import static org.junit.Assert.*;

import com.google.inject.Injector;
import com.ixsadex.apollo.client.FusionClient;
import com.ixsadex.apollo.component.SearchClusterComponent;
import com.ixsadex.apollo.pipeline.parse.api.ParsingComponent;
import com.ixsadex.apollo.security.Subject;
import com.ixsadex.connectors.anda.*;
import com.ixsadex.connectors.anda.type.ConfluenceAndaType;
import com.ixsadex.connectors.models.DataSource;
import com.ixsadex.fusion.connector.plugin.api.security.SecurityFilter;
import com.sun.net.httpserver.HttpServer;

import confluence.ConfluenceServer;
import crawler.common.*;
import crawler.common.config.*;
import example.ConfluenceExample;

import java.util.*;

import javax.cache.*;
import javax.cache.configuration.MutableConfiguration;

import org.junit.*;

public class ConfluenceConnectorTest {

	private static HttpServer confluence;
	private final SearchClusterComponent cluster = new SearchClusterComponent();
	private final Injector injector = ConfluenceExample.injector(cluster);

	@BeforeClass
	public static void startConfluence() throws Exception {
		// Port 0 lets the system pick a free port, which dataSource reads back from the server's
		// address.
		confluence = ConfluenceServer.start(0, "stubs/confluence/site.json");
	}

	@AfterClass
	public static void stopConfluence() {
		confluence.stop(0);
	}

	private DataSource dataSource(String id, Object... settings) {
		Map<String, Object> all = new HashMap<>(Map.of("confluenceHost", "127.0.0.1", "confluencePort", confluence.getAddress().getPort(),
				"confluenceUsername", "admin", "confluencePassword", "admin"));
		// Settings come as name and value pairs, and later values override the defaults. For
		// example, "confluencePort", 1 replaces the stub's port. An odd count of arguments throws
		// ArrayIndexOutOfBoundsException.
		for (int i = 0; i < settings.length; i += 2)
			all.put((String) settings[i], settings[i + 1]);
		return new ConfluenceAndaType().createDataSource(id, "wiki", all);
	}

	private ConfluenceFetcher fetcher(DataSource ds) throws Exception {
		ConfluenceFetcher fetcher = new ConfluenceFetcher();
		// Unlike the validateConfig calls, init gets the shared injector and a parsing component.
		fetcher.init(new CrawlConfig(ds, injector, new ParsingComponent()).getView());
		return fetcher;
	}

	private ConfluenceFetcher fetcher(Object... settings) throws Exception {
		return fetcher(dataSource("ds1", settings));
	}

	private Map<String, Content> crawl(DataSource ds) throws Exception {
		// The collection name matches the one given to createDataSource, so crawled documents have
		// a place to go.
		cluster.createCollection("wiki");
		return ConfluenceExample.crawl(fetcher(ds), ds, new FusionClient(cluster));
	}

	private static Object values(EmbeddedContent content, String field) {
		// This returns null when the field was never set, which lets assertions check absent
		// fields with assertNull.
		return content.getField(field) == null ? null : content.getField(field).getValues();
	}

	@Test
	public void crawlsTheSiteWithTheDefaults() throws Exception {
		Map<String, Content> crawled = crawl(dataSource("ds1"));
		// The root document links to spaces in the order the stub lists them.
		assertEquals(List.of("/DEV", "/PUB", "/OLD"), crawled.get("__root__").getLinks());
		assertEquals(List.of("/DEV/pages/101", "/DEV/pages/102", "/DEV/pages/103", "/DEV/pages/104", "/DEV/blog-posts/201"),
				crawled.get("/DEV").getLinks());
		Content home = crawled.get("/DEV/pages/101");
		assertEquals(List.of(List.of("Dev Home"), List.of("Welcome developers")), List.of(values(home, "title_t"), values(home, "body_t")));
		assertEquals(List.of("/DEV/pages/102", "/DEV/pages/104"), home.getLinks());
		StringBuilder embedded = new StringBuilder();
		// Embedded IDs are the parent ID, a ^, then the child's path. Replacing the parent prefix
		// with a space turns the four IDs into one comparable string, with attachments before
		// comments.
		home.getEmbeddedContent().forEach(ec -> embedded.append(ec.getID().replace("/DEV/pages/101^", " ")));
		assertEquals(" /attachments/301 /attachments/302 /comments/402 /comments/401", embedded.toString());
		// Page 103 has two ancestors, so its ancestor count is 2.
		assertEquals(List.of(2), values(crawled.get("/DEV/pages/103"), "ancestorsCount_i"));
		assertEquals(List.of("Release 1.0"), values(crawled.get("/DEV/blog-posts/201"), "title_t"));
		// With default settings, the non-current page 104 comes back as a document with a discard
		// reason instead of its content.
		assertEquals("Past Version", crawled.get("/DEV/pages/104").getDiscardReason());

		// Port 1 is unreachable. Validation passes when verify_access is false, and it throws
		// CrawlConfigException under the default of true.
		new ConfluenceFetcher().validateConfig(new CrawlConfig(dataSource("ds1", "confluencePort", 1, "verify_access", false), null, null).getView());
		assertThrows(CrawlConfigException.class,
				() -> new ConfluenceFetcher().validateConfig(new CrawlConfig(dataSource("ds1", "confluencePort", 1), null, null).getView()));
	}

	@Test
	public void spacesAttachmentsCommentsAndSkipsFollowTheSettings() throws Exception {
		// Here excludedSpaces is matched against the space name Development, and includedSpaces is
		// matched against keys, including a personal space key.
		assertEquals(List.of("/PUB", "/OLD"), fetcher("excludedSpaces", new String[] {"Development"}).fetch("__root__", 0, null).getLinks());
		assertEquals(List.of("/DEV", "/~bob"), fetcher("includedSpaces", new String[] {"DEV", "~bob"}, "crawlPersonalSpaces", true)
				.fetch("__root__", 0, null).getLinks());

		// The first embedded item is attachment 301, which still carries its body_t with a 20-byte
		// limit. "Embedded JSON" puts both comments into comments_ss.
		Content home = fetcher("attachmentMaxSizeBytes", 20, "commentFormat", "Embedded JSON").fetch("/DEV/pages/101", 0, null);
		EmbeddedContent attachment = home.getEmbeddedContent().iterator().next();
		assertEquals(List.of("/DEV/pages/101^/attachments/301", List.of("Meeting notes")), List.of(attachment.getID(), values(attachment, "body_t")));
		assertEquals(2, ((List<?>) values(home, "comments_ss")).size());

		// This fetcher uses form login, skips private content and archived spaces, and turns
		// security trimming off.
		ConfluenceFetcher fetcher = fetcher("confluenceAuthType", "request", "includePrivateContent", false, "includeArchivedSpaces", false,
				"enable_security_trimming", Map.of("f.enableSecurityTrimming", false));
		assertEquals("Private space", fetcher.fetch("/DEV/pages/102", 0, null).getDiscardReason());
		assertEquals("Archived space", fetcher.fetch("/OLD", 0, null).getDiscardReason());
		// A lastModified of now is later than the stub page's version time, so the page is
		// reported as unmodified.
		assertEquals("Unmodified", fetcher.fetch("/DEV/pages/101", System.currentTimeMillis(), null).getDiscardReason());
		// Init logs in, so a wrong password fails at construction with ComponentInitException.
		assertThrows(ComponentInitException.class, () -> fetcher("confluencePassword", "wrong"));
	}

	@Test
	public void indexesAclsAndFiltersByConfluenceOrCachedGroups() throws Exception {
		// f.cacheUserGroups makes the crawl save user groups into the confluence_usr_grp
		// collection.
		DataSource cached = dataSource("ds1", "enable_security_trimming", Map.of("f.cacheUserGroups", true));
		Map<String, Content> crawled = crawl(cached);
		Content page = crawled.get("/DEV/pages/103");
		// For page 103, level 0 is the space, 1 and 2 are its ancestors and 3 is the page. Level 1
		// has no user restriction, so acl_users_1_ss is never set.
		assertEquals(List.of(List.of("admin"), List.of("developers"), List.of("alice"), List.of("developers")), List.of(values(page, "acl_users_0_ss"),
				values(page, "acl_groups_0_ss"), values(page, "acl_users_2_ss"), values(page, "acl_groups_3_ss")));
		assertNull(values(page, "acl_users_1_ss"));
		assertEquals(List.of("_lw_confluence_anonymous_"), values(crawled.get("/PUB"), "acl_users_0_ss"));
		// The cache document ID is the datasource ID, an underscore and the user name, and its
		// groups are kept in the order gathered.
		assertEquals(List.of("confluence-users", "developers"), cluster.find("confluence_usr_grp", "id:ds1_alice").get(0).get("groups_ss"));

		ConfluenceSecurityFilter securityFilter = injector.getInstance(ConfluenceSecurityFilter.class);
		// A fresh cache name on each run keeps filters from another run from being reused.
		Cache<String, SecurityFilter> cache = Caching.getCachingProvider().getCacheManager()
				.createCache("filters" + System.nanoTime(), new MutableConfiguration<String, SecurityFilter>());
		// The datasource with cached groups and ds2, which asks Confluence directly, must give the
		// same filter. It covers levels 0 to 3 and nothing at level 4.
		for (DataSource ds : List.of(cached, dataSource("ds2"))) {
			String filter = securityFilter.buildSecurityFilter(ds, new Subject("alice"), cache).getFilter();
			assertTrue(filter, filter.contains("acl_groups_0_ss:\"developers\"") && filter.contains("acl_users_3_ss:alice") && !filter.contains("_4_"));
		}
		// With an unreachable port, building the filter fails with ComponentInitException.
		assertThrows(ComponentInitException.class, () -> securityFilter.buildSecurityFilter(dataSource("ds3", "confluencePort", 1), new Subject("alice"), cache));
		// With trimming disabled, or with no settings at all, the filter matches every document.
		for (DataSource untrimmed : List.of(dataSource("ds4", "enable_security_trimming", Map.of("f.enableSecurityTrimming", false)), new DataSource("ds5", "wiki", Map.of())))
			assertEquals("*:*", securityFilter.buildSecurityFilter(untrimmed, new Subject("alice"), cache).getFilter());
	}

	@Test
	public void resetClearsTheDatasourcesCachedGroupsOnly() throws Exception {
		ConfluenceConnector connector = injector.getInstance(ConfluenceConnector.class);
		DataSource ds1 = dataSource("ds1", "enable_security_trimming", Map.of("f.cacheUserGroups", true));
		connector.addDataSource(ds1);
		cluster.createCollection("wiki");
		// This reset runs before any crawl, so it must cope with a datasource that has no cached
		// groups yet.
		connector.reset("ds1");
		crawl(ds1);
		crawl(dataSource("ds2", "enable_security_trimming", Map.of("f.cacheUserGroups", true)));
		// The recrawl with a limit of 2 replaces ds2's earlier cache documents, which leaves
		// exactly two.
		crawl(dataSource("ds2", "enable_security_trimming", Map.of("f.cacheUserGroups", true, "f.cacheUserGroupLimit", 2)));
		connector.reset("ds1");
		// After resetting ds1, neither its cache documents nor its crawled wiki documents remain,
		// while ds2's two cache documents are untouched.
		assertEquals(List.of(0, 2, 0), List.of(cluster.find("confluence_usr_grp", "ds_id_s:ds1").size(),
				cluster.find("confluence_usr_grp", "ds_id_s:ds2").size(), cluster.find("wiki", "_lw_data_source_s:ds1").size()));
	}
}
