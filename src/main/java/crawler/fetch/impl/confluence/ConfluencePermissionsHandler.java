/*
 * Works out who may read a crawled item as an ordered list of levels. The space's read permissions
 * come first, then one level for each ID in the item's ancestors_ss field, then, for a page or
 * blog post, the item itself. Each level after the space is built from Confluence's read
 * restrictions. The item's ID is matched against the fetcher's page, blog post and space patterns
 * to find the space key and content ID. The same client also lists a user's groups or every
 * group's members. The constructor flags decide whether names are kept for getPermittedUsers,
 * while ifUsersPrivateSpace always asks for both.
 */
package crawler.fetch.impl.confluence;

import com.ixsadex.connectors.models.DataSource;

import crawler.common.ComponentInitException;
import crawler.common.Content;
import crawler.common.config.CrawlConfig;
import crawler.fetch.impl.confluence.model.ConfluenceRequest;
import crawler.fetch.impl.confluence.model.acl.PermissionsSet;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.codehaus.jackson.JsonNode;

/** Who may read content, a level each (space, ancestor pages, the content itself), and users' groups. */
public class ConfluencePermissionsHandler {

	/**
	 * This marker name is added to the space level's users whenever a read permission allows
	 * anonymous access, so a filter can match it like any user name.
	 */
	public static final String ANONYMOUS = "_lw_confluence_anonymous_";

	/**
	 * getLevels reads group 1 of whichever pattern matches as the space key. For pages and blog
	 * posts, it reads group 2 as the content ID.
	 */
	private static final Pattern PAGE = Pattern.compile(ConfluenceFetcher.PAGE_PATTERN);
	private static final Pattern BLOG_POST = Pattern.compile(ConfluenceFetcher.BLOG_POST_PATTERN);
	private static final Pattern SPACE = Pattern.compile(ConfluenceFetcher.SPACE_PATTERN);

	private final ConfluenceClient client;
	private final boolean indexUserPermissions;
	private final boolean indexGroupPermissions;

	/** The timeout is the one the client already applies to each request. */
	public ConfluencePermissionsHandler(ConfluenceClient client, boolean indexUserPermissions, boolean indexGroupPermissions, long timeout) {
		this.client = client;
		this.indexUserPermissions = indexUserPermissions;
		this.indexGroupPermissions = indexGroupPermissions;
	}

	/** With a client of its own, logged in with the datasource's settings. */
	public ConfluencePermissionsHandler(DataSource dataSource, boolean indexUserPermissions, boolean indexGroupPermissions) throws ComponentInitException {
		// The config is built without an injector or parsing component, only so its settings can
		// be read. The login happens once here, and later requests re-login through doGet as
		// needed.
		this(ConfluenceFetcher.setupClient(new CrawlConfig(dataSource, null, null).getView()), indexUserPermissions, indexGroupPermissions, 0);
		ConfluenceFetcher.login(client);
	}

	public List<PermissionsSet> getPermittedUsers(Content content) {
		// Index 0 is the space, and each following index is one level. For a page with two
		// ancestors, that gives 0 for the space, 1 and 2 for the ancestors, and 3 for the page
		// itself.
		return getLevels(content, indexUserPermissions, indexGroupPermissions);
	}

	/** Whether some level lets exactly one user read, besides the crawl account, and no group nor anonymous. */
	public boolean ifUsersPrivateSpace(Content content, String username) {
		for (PermissionsSet level : getLevels(content, true, true)) {
			List<String> users = new ArrayList<>(level.getPermittedUsers());
			// This removes only the first occurrence of the crawl account. For example, users
			// [admin, u1] with no groups leave [u1], which gives true. [admin] alone leaves
			// nothing, which gives false, and a lone anonymous marker also gives false.
			users.remove(username);
			if (users.size() == 1 && !users.contains(ANONYMOUS) && level.getPermittedGroups().isEmpty())
				return true;
		}
		return false;
	}

	private List<PermissionsSet> getLevels(Content content, boolean users, boolean groups) {
		Matcher m = PAGE.matcher(content.getID());
		// A blog post ID is tried only when the page pattern fails. A space ID fails both and is
		// handled below.
		if (!m.matches())
			m = BLOG_POST.matcher(content.getID());
		List<Object> pageIDs = new ArrayList<>();
		// Ancestors are added before the item's own ID, so their levels come first in the result.
		if (content.getField("ancestors_ss") != null)
			pageIDs.addAll(content.getField("ancestors_ss").getValues());
		// For a space ID, m is rebound to the space matcher, so group(1) below is the space key in
		// every case. An ID that no pattern matches throws IllegalArgumentException.
		if (m.matches())
			pageIDs.add(m.group(2));
		else if (!(m = SPACE.matcher(content.getID())).matches())
			throw new IllegalArgumentException("Invalid ID: '" + content.getID() + "'");

		PermissionsSet space = new PermissionsSet(new ArrayList<>(), new ArrayList<>());
		// A single-object response comes back as a one-element list, hence get(0). Only
		// permissions whose operation is "read" count.
		for (JsonNode permission : get(api("/space/{key}?expand=permissions").withPathParam("key", m.group(1))).get(0).path("permissions"))
			if ("read".equals(permission.path("operation").path("operation").getTextValue())) {
				// When a flag is false, names returns an empty list, so the level is still present
				// but holds no names of that kind.
				space.getPermittedUsers().addAll(names(permission.path("subjects").path("user"), "username", users));
				space.getPermittedGroups().addAll(names(permission.path("subjects").path("group"), "name", groups));
				// The anonymous marker is added even when users is false.
				if (permission.path("anonymousAccess").asBoolean())
					space.getPermittedUsers().add(ANONYMOUS);
			}
		List<PermissionsSet> levels = new ArrayList<>(List.of(space));
		for (Object pageID : pageIDs) {
			// There is one request per ancestor and one for the item, so the number of calls grows
			// with page depth.
			JsonNode restrictions = get(api("/content/{id}/restriction/byOperation/read").withPathParam("id", pageID.toString()))
					.get(0).path("restrictions");
			levels.add(new PermissionsSet(names(restrictions.path("user"), "username", users), names(restrictions.path("group"), "name", groups)));
		}
		return levels;
	}

	/** The groups of a user; a limit of -1 means all. */
	public Set<String> getGroupsForUser(int start, int limit, String user) {
		ConfluenceRequest<JsonNode> request = api("/user/memberof").withQueryParam("username", user);
		// A negative start or limit is left out of the query, so the server's own default applies.
		if (start >= 0)
			request.withQueryParam("start", String.valueOf(start));
		if (limit >= 0)
			request.withQueryParam("limit", String.valueOf(limit));
		// The stream limit caps the result at limit even when the request followed several next
		// links. For example, limit 2 with three groups returned keeps the first two. The
		// LinkedHashSet drops duplicates and keeps the first-seen order.
		return get(request).stream().limit(limit < 0 ? Long.MAX_VALUE : limit).map(group -> group.path("name").getTextValue())
				.collect(Collectors.toCollection(LinkedHashSet::new));
	}

	/** Each user's groups, for at most limit users (-1: all). */
	public Map<String, Set<String>> getAllUserGroups(String datasourceId, int limit) {
		Map<String, Set<String>> userGroups = new LinkedHashMap<>();
		// One request lists the groups, then one more request per group lists its members.
		for (JsonNode group : get(api("/group"))) {
			String name = group.path("name").getTextValue();
			for (JsonNode member : get(api("/group/{name}/member").withPathParam("name", name))) {
				String user = member.path("username").getTextValue();
				// The limit counts distinct users. Once it is reached, new users are skipped, but
				// users already in the map still collect later groups. With limit 2, group A
				// {u1,u2,u3} and group B {u3,u1}, the result is u1 with [A,B] and u2 with [A].
				if (limit < 0 || userGroups.size() < limit || userGroups.containsKey(user))
					userGroups.computeIfAbsent(user, u -> new LinkedHashSet<>()).add(name);
			}
		}
		return userGroups;
	}

	private static List<String> names(JsonNode subjects, String field, boolean wanted) {
		List<String> names = new ArrayList<>();
		// A missing subjects path gives a node with nothing to iterate, so the result is an empty
		// list rather than an error.
		for (JsonNode subject : subjects.path("results"))
			if (wanted)
				names.add(subject.path(field).getTextValue());
		return names;
	}

	private static ConfluenceRequest<JsonNode> api(String api) {
		return ConfluenceRequest.of(api, JsonNode.class);
	}

	private List<JsonNode> get(ConfluenceRequest<JsonNode> request) {
		try {
			// An IOException is rethrown as UncheckedIOException with the original as its cause,
			// so the public methods declare no checked exception.
			return request.execute(client).getResults();
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}
}
