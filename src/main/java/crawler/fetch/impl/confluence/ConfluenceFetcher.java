/*
 * Crawls a Confluence server through its REST API for the crawler's Fetcher contract. init must
 * run first: it reads the config and builds the client, the parser and, when needed, the
 * permissions handler. Each fetch then handles one ID. The root ID yields links to the spaces that
 * pass the filters, a space ID yields links to its pages and blog posts, and a page or blog post
 * ID yields its body, child-page links, attachments, comments and ACL fields. IDs are path strings
 * built with the *_FORMAT constants and parsed back by makeRequest with the matching *_PATTERN
 * regexes.
 */
package crawler.fetch.impl.confluence;

import com.google.inject.Injector;
import com.ixsadex.apollo.client.FusionClient;
import com.ixsadex.apollo.component.SearchClusterComponent;
import com.ixsadex.apollo.pipeline.parse.api.ParsingComponent;
import com.ixsadex.apollo.pipeline.parse.impl.DefaultParserContext;
import com.ixsadex.connectors.anda.type.AuthenticationType;

import crawler.common.ComponentInitException;
import crawler.common.Content;
import crawler.common.EmbeddedContent;
import crawler.common.config.CrawlConfig;
import crawler.common.config.CrawlConfigException;
import crawler.fetch.Fetcher;
import crawler.fetch.impl.confluence.model.ConfluenceAttachment;
import crawler.fetch.impl.confluence.model.ConfluenceBlogPost;
import crawler.fetch.impl.confluence.model.ConfluenceComment;
import crawler.fetch.impl.confluence.model.ConfluenceContent;
import crawler.fetch.impl.confluence.model.ConfluencePage;
import crawler.fetch.impl.confluence.model.ConfluenceRequest;
import crawler.fetch.impl.confluence.model.ConfluenceResponse;
import crawler.fetch.impl.confluence.model.ConfluenceSpace;
import crawler.fetch.impl.confluence.model.acl.PermissionsSet;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.codec.binary.Base64;
import org.apache.http.client.methods.HttpGet;
import org.codehaus.jackson.map.ObjectMapper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConfluenceFetcher implements Fetcher {
	
	private static final Logger LOG = LoggerFactory.getLogger(ConfluenceFetcher.class);
	
	/**
	 * Fixed ID of the crawl entry point; fetch sends it to fetchRoot instead of makeRequest.
	 */
	public static final String START_LINK = "__root__";
	public static final String SPACE_FORMAT = "/%s";
	/**
	 * Each pattern is used with Matcher.matches(), so the whole ID must fit; for example, "/DOC"
	 * fits SPACE_PATTERN but "/DOC/pages/12" does not, because the group excludes '/'.
	 */
	public static final String SPACE_PATTERN = "/([^/]+)$";
	public static final String PAGE_FORMAT = "/%s/pages/%s";
	public static final String PAGE_PATTERN = "/([^/]+)/pages/([0-9]+)$";
	public static final String BLOG_POST_FORMAT = "/%s/blog-posts/%s";
	public static final String BLOG_POST_PATTERN = "/([^/]+)/blog-posts/([0-9]+)$";
	
	/**
	 * A Matcher keeps per-use state and is not thread-safe, so each thread gets its own instance,
	 * which makeRequest resets on every call.
	 */
	private static final ThreadLocal<Matcher> PAGE_MATCHER		= setupMatcher(PAGE_PATTERN);
	private static final ThreadLocal<Matcher> SPACE_MATCHER		= setupMatcher(SPACE_PATTERN);
	private static final ThreadLocal<Matcher> BLOG_POST_MATCHER	= setupMatcher(BLOG_POST_PATTERN);
	
	/**
	 * The expand lists grow with the need: links need only space and metadata, the currency and
	 * modified checks add history, and the full fetch adds children, the rendered body and
	 * ancestors.
	 */
	private static final String EXPAND_LINK			 = "space,metadata";
	private static final String EXPAND_METADATA		 = "space,metadata,history,history.lastUpdated,metadata.labels";
	private static final String EXPAND_CONTENT		 = "space,metadata,history,history.lastUpdated,children,body.view,ancestors,metadata.labels";
	
	// Params for permissions
	private static final String ANDA_PROP_PREFIX				= "f.";
	/**
	 * Keys read from the global "enable_security_trimming" map; every key carries the "f." prefix.
	 */
	private static final String ENABLE_TRIMMING					= ANDA_PROP_PREFIX + "enableSecurityTrimming";
    private static final String INDEX_USER_PERMISSIONS_PROP		= ANDA_PROP_PREFIX + "indexUserPermissions";
    private static final String INDEX_GROUP_PERMISSIONS_PROP	= ANDA_PROP_PREFIX + "indexGroupPermissions";
	private static final String CACHE_USER_GROUPS				= ANDA_PROP_PREFIX + "cacheUserGroups";
	private static final String USER_GROUP_CACHE_COLLECTION_NAME= ANDA_PROP_PREFIX + "userGroupCacheCollectionName";
	private static final String CACHE_USER_GROUP_LIMIT			= ANDA_PROP_PREFIX + "cacheUserGroupLimit";
	 
	
	/**
	 * Matched against both the key and the name of a space in fetchRoot; an empty set means the
	 * filter is off.
	 */
	private Set<String> excludedSpaces;
	private Set<String> includedSpaces;
	private boolean crawlPersonalSpaces;
	private boolean indexSpacesAsDocs;
	private boolean crawlPages;
	private boolean crawlBlogPosts;
	private boolean crawlAttachments;
	private boolean crawlComments;
	private String commentFormat;
	private boolean indexNonCurrentContent;
	private boolean indexGroupPermissions;
	private boolean indexUserPermissions;
	private String chunkSize;
	private boolean diagnosticMode;
	private int attachmentMaxSize;
	private boolean includePrivateSpaces;
	private boolean includeArchivedSpaces;
	private boolean cacheUserGroups;
	private int cacheUserGroupLimit;
	private String userGroupCacheCollectionName;
	private Injector injector;
	private String datasourceId;
	/**
	 * Raw global map holding the security trimming settings; when it is null, trimming stays off
	 * and both permission flags keep their false default.
	 */
	private Map<String, Object> securityTrimmingContainer;
	private boolean securityTrimming;

	private ConfluenceClient client;
	private ObjectMapper mapper;
	private ConfluencePermissionsHandler permissionsHandler;
	private ParsingComponent parser;

	private String confluenceUsername;
	/**
	 * Refreshed on every non-root fetch and read by checkIfArchived.
	 */
	private List<ConfluenceSpace> archivedSpaces;
	private UserGroupCache userGroupCache;
	/**
	 * Set only after the cache has been saved, inside the synchronized builder, so a build that
	 * throws is tried again on the next fetch.
	 */
	private boolean userGroupCacheBuiltOrBuilding = false;

	public ConfluenceFetcher() {
		// Passes nulls so that init builds the client, takes the injector from the config and
		// creates the permissions handler itself.
		this(null, null, null);
	}
	
	/**
	 * Values given here take precedence in init: a given client is neither rebuilt nor logged in,
	 * and a given handler is kept.
	 */
	public ConfluenceFetcher(ConfluenceClient client, ConfluencePermissionsHandler permissionsHandler, Injector injector) {
		this.client				= client;
		this.permissionsHandler = permissionsHandler;
		this.injector			= injector;
	}

	@Override
	public void init(CrawlConfig.View config) throws ComponentInitException {
		final String[] excSpaces = config.getStringArray("excludedSpaces");
		// A missing or empty array leaves the filter empty, which fetchRoot treats as no filter.
		if (null == excSpaces || 0 == excSpaces.length)
			this.excludedSpaces = Collections.<String>emptySet();
		else
			this.excludedSpaces = new HashSet<String>(Arrays.asList(excSpaces));
		
		final String[] incSpaces = config.getStringArray("includedSpaces");
		if (null == incSpaces || 0 == incSpaces.length)
			this.includedSpaces = Collections.<String>emptySet();
		else
			this.includedSpaces = new HashSet<String>(Arrays.asList(incSpaces));
		
		this.crawlPersonalSpaces	= config.getBoolean("crawlPersonalSpaces");
		this.indexSpacesAsDocs		= config.getBoolean("indexSpacesAsDocs");
		this.crawlPages				= config.getBoolean("crawlPages");
		this.crawlBlogPosts			= config.getBoolean("crawlBlogPosts");
		this.crawlAttachments		= config.getBoolean("crawlAttachments");
		this.crawlComments			= config.getBoolean("crawlComments");
		this.commentFormat			= config.getString("commentFormat");
		this.indexNonCurrentContent	= config.getBoolean("indexNonCurrentContent");
		// Stored as a string because it is only ever sent as the "limit" query parameter.
		this.chunkSize				= Integer.toString(config.getGlobalInteger("chunkSize"));
		this.diagnosticMode			= config.getGlobalBoolean("diagnosticMode");
		// A value of 0 turns off the attachment size limit; see fetchAttachments.
		this.attachmentMaxSize		= config.getInteger("attachmentMaxSizeBytes", 0);
		this.includePrivateSpaces	= config.getBoolean("includePrivateContent", true);
		this.includeArchivedSpaces	= config.getBoolean("includeArchivedSpaces", true);
		this.confluenceUsername		= config.getString("confluenceUsername");
		
		//instantiate the complex objects
		this.mapper = new ObjectMapper();
		// Without a splitter the parser stays null, and parseContent and parseEmbeddedContent then
		// do nothing.
		if (config.getSplitter() != null) {
			this.parser = config.getSplitter().getParser();
		}
		//Set the security trimming params
		this.securityTrimmingContainer = (Map<String, Object>) config.getGlobal("enable_security_trimming");
		// Trimming is on when the map exists and either lacks the enable key or sets it to true;
		// the cache limit default of -1 is passed unchanged to getAllUserGroups.
		this.securityTrimming = securityTrimmingContainer != null &&
				(boolean)securityTrimmingContainer.getOrDefault(ENABLE_TRIMMING, true);
		if (securityTrimming) {
			this.indexUserPermissions	= (boolean)securityTrimmingContainer.getOrDefault(INDEX_USER_PERMISSIONS_PROP,	true);
			this.indexGroupPermissions	= (boolean)securityTrimmingContainer.getOrDefault(INDEX_GROUP_PERMISSIONS_PROP, true);
			this.cacheUserGroups		= (boolean)securityTrimmingContainer.getOrDefault(CACHE_USER_GROUPS,			false);
			this.userGroupCacheCollectionName
										= (String)securityTrimmingContainer.getOrDefault(USER_GROUP_CACHE_COLLECTION_NAME, "confluence_usr_grp");
			this.cacheUserGroupLimit	= (int)securityTrimmingContainer.getOrDefault(CACHE_USER_GROUP_LIMIT,			-1);
		}
		datasourceId = config.getID();
		// The injector from the constructor wins; otherwise the one from the full config is used,
		// and init fails if neither exists.
		injector = (injector == null) ? config.getFullConfig().getInjector() : injector;

		if (null == injector) {
			throw new ComponentInitException("Could not get guice injector for ConfluenceFetcher");
		} else if (null == client) {
			this.client = setupClient(config);
			login(client);
		}

		// The handler is also needed when private spaces are excluded, because fetch calls
		// ifUsersPrivateSpace in that case even if no ACLs are indexed.
		if (this.indexGroupPermissions || this.indexUserPermissions || !this.includePrivateSpaces){
			this.permissionsHandler = (this.permissionsHandler == null)
					? new ConfluencePermissionsHandler(this.client, this.indexUserPermissions, this.indexGroupPermissions, config.getLong("timeout"))
					: this.permissionsHandler;
		}
	}

	@Override
	public Content fetch(String id, long lastModified, String signature) throws Exception {
		// The root ID costs a single space listing; every other ID goes through at least one
		// metadata request first.
		if (id.equals(START_LINK))
			return fetchRoot();
		else {
			// This first request uses the short metadata expansion, so past versions and
			// unmodified items are skipped before the costly body, children and ancestors are
			// requested.
			ConfluenceRequest<?> req = makeRequest(id, EXPAND_METADATA);
			ConfluenceResponse<?> resp = req.execute(client);
			// Throws on an empty result, so the get(0) below always has an element.
			checkResults(resp);

			// An empty spaceKey with status=archived lists the archived spaces, which
			// checkIfArchived then searches.
			this.archivedSpaces = ConfluenceSpace.spaceRequest(null)
					.withQueryParam("status", "archived")
					.withPathParam("spaceKey", "")
					.executeForSpaces(client).getResults();

			ConfluenceContent<?> cc = (ConfluenceContent) resp.getResults().get(0);
			// Returns a Content with a null third argument and a reason string; the same form is
			// used for every skip case below.
			if (!cc.isCurrent() && !indexNonCurrentContent)
				return new Content(id, lastModified, null, "Past Version");
			else if (!cc.isModified(lastModified, signature))
				return new Content(id, lastModified, null, "Unmodified");
			
			Content content = cc.toContent(id);
			// The private-space check runs on the metadata-only content, before the full content
			// is requested.
			if(!includePrivateSpaces && this.permissionsHandler.ifUsersPrivateSpace(content, confluenceUsername)) {
				LOG.debug("Skipping private content and/or space: '{}'", content.getID());
				return new Content(id, lastModified, null, "Private space");
			}
			if (cc instanceof ConfluenceSpace) {
				if(!includeArchivedSpaces && checkIfArchived((ConfluenceSpace)cc)) {
					LOG.debug("Skipping archived space: '{}'", content.getID());
					return new Content(id, lastModified, null, "Archived space");
				}
				// The space itself is not indexed in this case, but links are still added to the
				// replacement Content so the crawl reaches the space's pages and blog posts.
				if (!this.indexSpacesAsDocs)
					content = new Content(id, lastModified, null, "Space");
				fetchSpaceLinks(content, (ConfluenceSpace) cc);
			} else {
				// The second request uses the full expansion, and its result replaces both cc and
				// content.
				req = makeRequest(id, EXPAND_CONTENT);
				resp = req.execute(client);
				checkResults(resp);
				
				cc = (ConfluenceContent) resp.getResults().get(0);
				content = cc.toContent(id);

				// Failures in child pages, attachments or comments are logged and swallowed, so
				// the page is still returned without those parts.
				if (this.crawlPages && cc.hasChildren())
					try {
						fetchPageLinks(content, cc);
					} catch (Exception e) {
						LOG.warn("Failed to fetch child pages for '{}'", id, e);
					}
				if (this.crawlAttachments && cc.hasAttachments())
					try {
						fetchAttachments(content, cc);
					} catch (Exception e) {
						LOG.warn("Failed to fetch attachments for '{}'", id, e);
					}
				if (this.crawlComments && cc.hasComments())
					try {
						fetchComments(content, cc);
					} catch (Exception e) {
						LOG.warn("Failed to fetch comments for '{}'", id, e);
					}
			}

			// Runs after attachments and comments have been added, so fetchPermissions can copy
			// the ACL fields onto them as well.
			if (this.indexGroupPermissions || this.indexUserPermissions){
				try {
					fetchPermissions(content);
				} catch (Throwable throwable) {
					LOG.error("Failed to fetch permissions for '{}", id, throwable);
					// Permission failures are rethrown instead of returning content without its
					// ACL fields.
					throw new Exception("Failed to fetch permissions for '" + id + "'", throwable);
				}
				buildUserGroupCacheIfNeeded();
			}

			return content;
		}
	}

	/**
	 * Synchronized so that concurrent fetches build the cache at most once; callers that arrive
	 * during a build wait for it, then see the flag and return.
	 */
	private synchronized void buildUserGroupCacheIfNeeded() {
		if (this.cacheUserGroups && ! this.userGroupCacheBuiltOrBuilding) {
			FusionClient fusionClient = injector.getInstance(FusionClient.class);
			SearchClusterComponent searchClusterComponent = injector.getInstance(SearchClusterComponent.class);
			this.userGroupCache = new UserGroupCacheImpl();
			this.userGroupCache.createUserGroupCacheCollectionIfNeeded(searchClusterComponent, fusionClient, this.datasourceId, this.userGroupCacheCollectionName);
			// Reads all users and groups through the permissions handler, up to
			// cacheUserGroupLimit, and stores them in the named collection for this datasource.
			Map<String, Set<String>> allUserGroups = permissionsHandler.getAllUserGroups(this.datasourceId, this.cacheUserGroupLimit);
			this.userGroupCache.saveUserGroupCache(searchClusterComponent, fusionClient, this.datasourceId, this.userGroupCacheCollectionName, allUserGroups);
			userGroupCacheBuiltOrBuilding = true;
		}
	}

	/**
	 * Content carrying the skip form and a null handler are both left without ACL fields.
	 */
	protected void fetchPermissions(Content content) throws Throwable{
        if (!content.isDiscarded() && this.permissionsHandler != null) {
            LOG.info("Fetching permissions for '{}'", content.getID());
            List<PermissionsSet> permissions = this.permissionsHandler.getPermittedUsers(content);
            // Each permission set i becomes its own pair of fields; for example, two sets give
            // acl_users_0_ss, acl_groups_0_ss, acl_users_1_ss and acl_groups_1_ss on the document
            // and on each embedded item.
            for (int i = 0; i < permissions.size(); i++) {
                content.set(String.format("acl_users_%d_ss",  i), new Object[] {permissions.get(i).getPermittedUsers()});
                content.set(String.format("acl_groups_%d_ss", i), new Object[] {permissions.get(i).getPermittedGroups()});

                if(content.getEmbeddedContent() != null) {
                    // The embedded list is rebuilt from the same items after the fields are set,
                    // once for each permission set.
                    List<EmbeddedContent> embeddedContent = new ArrayList<>();
                    for (EmbeddedContent ec : content.getEmbeddedContent()) {
                        ec.set(String.format("acl_users_%d_ss", i), new Object[] {permissions.get(i).getPermittedUsers()});
                        ec.set(String.format("acl_groups_%d_ss", i), new Object[] {permissions.get(i).getPermittedGroups()});
                        embeddedContent.add(ec);
                    }
                    content.setEmbeddedContent(embeddedContent);
                }
            }
        }
    }

	@Override
	public void validateConfig(final CrawlConfig.View testConfig) throws CrawlConfigException {
		// Only when verify_access is true does this build and log in a client, and that client
		// replaces any existing one; otherwise no check is made.
		final boolean verifyAccess = testConfig.getBoolean("verify_access");
		if (verifyAccess) try {
			this.client = setupClient(testConfig);
			login(client);
		} catch (Exception e) {
			throw new CrawlConfigException("verify_access", "Failed to connect or login to Confluence; disable 'verify_access' to skip connectivity check", e);
		}
	}

	@Override
	public void shutdown() {
		if (null != userGroupCache) {
			userGroupCache.close();
		}
		if (null != client) {
			client.shutdown();
		}
	}
	
	private boolean checkIfArchived(ConfluenceSpace space) {
		// Space keys are compared ignoring case.
		return archivedSpaces.stream().anyMatch(as -> (space.getKey().equalsIgnoreCase(as.getKey())));
	}
	
	private Content fetchRoot() throws Exception {
		// Makes a single request capped at chunkSize; only the spaces in this one response become
		// links.
		ConfluenceResponse<ConfluenceSpace> resp = ConfluenceSpace.spaceRequest(null)
																  .withPathParam("spaceKey", "")
																  .withQueryParam("limit", this.chunkSize)
																  .withQueryParam("expand", EXPAND_LINK)
																  .execute(client);
		
		Content content = new Content(START_LINK, System.currentTimeMillis(), null, "Root");
		List<ConfluenceSpace> spaces = resp.getResults();
		for (ConfluenceSpace space : spaces) {
			// Filters run in order personal, excluded, included, and each match skips the space;
			// for example, a space listed in both the included and excluded sets is skipped as
			// excluded.
			if (!this.crawlPersonalSpaces && space.isPersonal()) {
				if (this.diagnosticMode)
					LOG.info("Skipping personal space: '{}'", space.getKey());
				continue;
			} else if (!this.excludedSpaces.isEmpty()
					&& (this.excludedSpaces.contains(space.getKey()) || this.excludedSpaces.contains(space.getName()))) {
				if (this.diagnosticMode)
					LOG.info("Skipping excluded space: '{}'", space.getKey());
				continue;
			} else if (!this.includedSpaces.isEmpty()
					&& !this.includedSpaces.contains(space.getKey())
					&& !this.includedSpaces.contains(space.getName())) {
				if (this.diagnosticMode)
					LOG.info("Skipping non-included space: '{}'", space.getKey());
				continue;
			}

			// A kept space with key DOC becomes the link "/DOC", which SPACE_PATTERN parses back.
			content.addLink(String.format(SPACE_FORMAT, space.getKey()));
		}

		return content;
	}
	
	private void fetchSpaceLinks(Content content, ConfluenceSpace space) throws Exception {
		if (this.crawlPages) {
			ConfluenceResponse<ConfluencePage> resp = ConfluencePage.pageRequest()
																	.withPathParam("spaceKey", space.getKey())
																	.withPathParam("id", "")
																	.withQueryParam("limit", this.chunkSize)
																	.withQueryParam("expand", EXPAND_LINK)
																	.execute(client);
			for (ConfluencePage page : resp.getResults())
				content.addLink(String.format(PAGE_FORMAT, page.getSpace().getKey(), page.getID()));
		}
		if (this.crawlBlogPosts) {
			ConfluenceResponse<ConfluenceBlogPost> resp = ConfluenceBlogPost.blogPostRequest()
																			.withPathParam("spaceKey", space.getKey())
																			.withPathParam("id", "")
																			.withQueryParam("limit", this.chunkSize)
																			.withQueryParam("expand", EXPAND_LINK)
																			.execute(client);
			for (ConfluenceBlogPost post : resp.getResults())
				content.addLink(String.format(BLOG_POST_FORMAT, post.getSpace().getKey(), post.getID()));
		}
	}

	private void fetchPageLinks(Content content, ConfluenceContent<?> cc) throws Exception {
		// Child pages use their own endpoint, so this is an inline request type with that path and
		// the generic content model.
		ConfluenceResponse<ConfluenceContent> resp = new ConfluenceRequest<ConfluenceContent>() {

			@Override
			public String getAPI() {
				return "/content/{id}/child/page";
			}

			@Override
			public Class<ConfluenceContent> getModel() {
				return ConfluenceContent.class;
			}

		}.withPathParam("id", cc.getID())
		 .withQueryParam("limit", this.chunkSize)
		 .withQueryParam("expand", EXPAND_LINK)
		 .execute(client);
		
		for (ConfluenceContent child : resp.getResults())
			content.addLink(String.format(PAGE_FORMAT, child.getSpace().getKey(), child.getID()));
	}

	private void fetchAttachments(Content content, ConfluenceContent<?> cc) throws Exception {
		ConfluenceResponse<ConfluenceAttachment> resp = ConfluenceAttachment.attachmentRequest()
															   				.withPathParam("spaceKey", cc.getSpace().getKey())
															   				.withPathParam("id", cc.getID())
															   				.withQueryParam("limit", "1")
															   				.withQueryParam("expand", EXPAND_METADATA)
															   				.execute(client);
		
		List<ConfluenceAttachment> results = resp.getResults();
		if (!results.isEmpty()) {
			List<EmbeddedContent> ecs = new ArrayList<EmbeddedContent>(results.size());
			for (ConfluenceAttachment att : results) {
				String attID = att.getID();
				// An attachment is skipped only when its size is known, a limit is set and the
				// size exceeds it; an attachment without a download URL is kept but gets no body.
				if(null != att.getFileSize() && this.attachmentMaxSize > 0 && att.getFileSize() > this.attachmentMaxSize) {
					LOG.info("Skipped attachment '{}' ({}). It is too large: {} bytes. Max allowed attachment size is {} bytes"
							, attID, att.getDownloadURL(), att.getFileSize(), this.attachmentMaxSize);
					continue;
				} else if (null != att.getDownloadURL()) {
					// The download path is relative to the site, so the first "/rest/api" is cut
					// from the API root before it is added; a root ending in "/wiki/rest/api" thus
					// becomes ".../wiki" plus the download path.
					att.setBody(this.client.doGet(new HttpGet(this.client.getRootURL().replaceFirst(Pattern.quote("/rest/api"), "") + att.getDownloadURL()), true));
				}

				// Embedded IDs use the parent ID, then "^/attachments/", then the attachment ID;
				// the item is parsed on its own before it is stored.
				EmbeddedContent ec = att.toEmbeddedContent(content.getID() + "^/attachments/" + attID);
				parseEmbeddedContent(ec);
				ecs.add(ec);
			}

			// Appends to any embedded content already present instead of replacing it.
			saveECS(content, ecs);
		}
		content.set("hasAttachments_b", new Object[] {(!results.isEmpty())});
		// Also parses the page's own raw body, which ends early if an earlier call has already
		// parsed it.
		parseContent(content);
	}

	private void fetchComments(Content content, ConfluenceContent<?> cc) throws Exception {
		ConfluenceResponse<ConfluenceComment> resp = ConfluenceComment.commentRequest()
																		.withPathParam("spaceKey", cc.getSpace().getKey())
																		.withPathParam("id", cc.getID())
																		.withQueryParam("limit", this.chunkSize)
																		.withQueryParam("expand", EXPAND_CONTENT)
																		.execute(client);
		
		List<ConfluenceComment> results = resp.getResults();
		if (!results.isEmpty()) {
			List<EmbeddedContent> ecs = new ArrayList<EmbeddedContent>(results.size());
			for (ConfluenceComment cmt : results) {
				ecs.add(cmt.toEmbeddedContent(content.getID() + "^/comments/" + cmt.getID()));
				// Recurses into replies with the same content, so replies are saved before the
				// comments at this level; nested calls also set hasComments_b, and the outermost
				// call sets it last.
				fetchComments(content,cmt);
			}

			// "Separate doc" adds the comments as embedded items, "Embedded JSON" writes them as
			// JSON strings into comments_ss, and any other value fetches them but stores nothing.
			switch (this.commentFormat) {
				case "Separate doc":
					saveECS(content, ecs);
					break;
				case "Embedded JSON":
					saveJSON(content, ecs, mapper, "comments_ss");
					break;
				default:
					break;
			}


		}
		content.set("hasComments_b", new Object[] {(!results.isEmpty())});
		parseContent(content);
	}

	/**
	 * Keeps existing items first; for example, two attachments already present plus three comments
	 * give a list of five in that order.
	 */
	private static void saveECS(Content c, Iterable<EmbeddedContent> ecs) {
		List<EmbeddedContent> all;
        if (c.hasEmbeddedContent()) {
            all = new ArrayList<>();
            for (EmbeddedContent ec1 : c.getEmbeddedContent())
                all.add(ec1);
            for (EmbeddedContent ec2 : ecs)
                all.add(ec2);
            ecs = all;
        }
        c.setEmbeddedContent(ecs);
	}

	private static void saveJSON(Content c, List<EmbeddedContent> ecs, ObjectMapper mapper, String field) throws IOException {
		List<String> json = new ArrayList<>(ecs.size());
		Map<String, Object> ecMap = null;
		for (EmbeddedContent ec : ecs) {
			// Each item becomes one JSON object of its field values, with any raw bytes
			// Base64-encoded under "_raw_content_".
			ecMap = new HashMap<>();
			if (ec.hasRawContent()) {
				ecMap.put("_raw_content_", Base64.encodeBase64String(ec.getRawContent()));
			}
			for (String f : ec.getFieldNames()) {
				ecMap.put(f, ec.getField(f).getValues());
			}
			json.add(mapper.writeValueAsString(ecMap));
		}
		if (c.getField(field) != null) // keep what an earlier call saved, such as the replies to these comments
			c.getField(field).getValues().forEach(v -> json.add((String) v));
		// The field is set only when at least one string exists.
		if (!json.isEmpty()) {
			c.setStrings(field, json);
		}
	}

	/**
	 * Sends the raw bytes to the parser and, on success, copies its document fields and its
	 * metadata (under the "_lw_parser_" prefix) onto the content, then drops the raw bytes so
	 * later calls return at once.
	 */
	protected void parseContent(Content content) throws IOException {
		if (parser == null || !content.hasRawContent()){
			return;
		}
		DefaultParserContext parserContext = new DefaultParserContext();
		parserContext.setInitialResourceName(content.getID());
		InputStream is = null;
		try {
			is = new ByteArrayInputStream(content.getRawContent());
			this.parser.parse(is, parserContext, (doc, ctx) -> {
				LOG.debug("Applying Parser 'content' fields to document");
				for (String name : doc.getFieldNames())
					content.set(name, doc.getFieldValues(name));
				LOG.debug("Applying Parser 'metadata' fields to document");
				for (String name : ctx.keySet()){
					LOG.debug("Setting parsed metadata {} to document", name);
					content.set("_lw_parser_" + name, ctx.get(name));
				}
				content.nullifyRawContent();
			}, (e, ctx) -> LOG.error("Error while parsing", e), false);
		} finally {
			if (is != null) is.close();
		}
	}

	/**
	 * Same flow as parseContent, applied to a single embedded attachment or comment.
	 */
	protected void parseEmbeddedContent(EmbeddedContent ec) throws IOException {
		if (parser == null || !ec.hasRawContent()){
			return;
		}
		DefaultParserContext parserContext = new DefaultParserContext();
		parserContext.setInitialResourceName(ec.getID());
		InputStream is = null;
		try {
			is = new ByteArrayInputStream(ec.getRawContent());
			this.parser.parse(is, parserContext, (doc, ctx) -> {
				LOG.debug("Applying Parser 'content' fields to document");
				for (String name : doc.getFieldNames())
					ec.set(name, doc.getFieldValues(name));
				LOG.debug("Applying Parser 'metadata' fields to document");
				for (String name : ctx.keySet()){
					LOG.debug("Setting parsed metadata {} to document", name);
					ec.set("_lw_parser_" + name, ctx.get(name));
				}
				ec.nullifyRawContent();
			}, (e, ctx) -> LOG.error("Error while parsing", e), false);
		} finally {
			if (is != null) is.close();
		}
	}

	/**
	 * Tries page, then blog post, then space; for example, "/DOC/blog-posts/77" gives a content
	 * request for id 77, and the space key in group 1 is not sent for pages or blog posts.
	 */
	protected ConfluenceRequest<?> makeRequest(String id, String expansion) {
		Matcher pm = PAGE_MATCHER.get();
		pm.reset(id);
		if (pm.matches()){
			final String pageID = pm.group(2);
			return ConfluenceContent.contentRequest()
														.withPathParam("id", pageID)
														.withQueryParam("expand", expansion);
		}
		Matcher bpm = BLOG_POST_MATCHER.get();
		bpm.reset(id);
		if (bpm.matches()){
			final String blogPostID = bpm.group(2);
			return ConfluenceContent.contentRequest()
														.withPathParam("id", blogPostID)
														.withQueryParam("expand", expansion);
		}
		Matcher sm = SPACE_MATCHER.get();
		sm.reset(id);
		if (sm.matches()){
			final String spaceKey = sm.group(1);
			return ConfluenceSpace.spaceRequest(null)
														.withPathParam("spaceKey", spaceKey)
														.withQueryParam("expand", expansion);
		}
		// Any ID that fits none of the three patterns ends here.
		throw new IllegalArgumentException("Invalid ID: '" + id + "'; (possible bug)");
	}

	/**
	 * Shared by init and validateConfig; every connection setting, including HTTPS, session TTL
	 * and timeout, comes from the same config view.
	 */
	static ConfluenceClient setupClient(CrawlConfig.View config) throws ComponentInitException {
		return ConfluenceClient.builder()
												        .host(config.getString("confluenceHost"))
												        .port(config.getInteger("confluencePort"))
												        .username(config.getString("confluenceUsername"))
												        .password(config.getString("confluencePassword"))
												        .authenticationType(AuthenticationType.valueOfIgnoreCase(config.getString("confluenceAuthType")))
												        .context(config.getString("confluenceCtxPath"))
												        .useHttps(config.getBoolean("useHttps"))
												        .sessionTTL(config.getLong("sessionTTL"))
												        .timeout(config.getLong("timeout"))
												        .diagnosticMode(config.getGlobalBoolean("diagnosticMode"))
												        .build();
	}

	/**
	 * Wraps any login failure with the API root and the username, not the password, so init and
	 * validateConfig report a single exception type.
	 */
	protected static void login(final ConfluenceClient client) throws ComponentInitException {
		try {
			client.login(true);
		} catch (Exception e) {
			throw new ComponentInitException("Failed to connect or login to Confluence at '" + 
					client.getRootURL() + "'; username=" + client.getUserName(), e);
		}
	}

	/**
	 * A null list and an empty list fail alike.
	 */
	private static void checkResults(ConfluenceResponse<?> resp) {
		if (null == resp.getResults() || resp.getResults().isEmpty())
			throw new IllegalStateException("Empty results[] returned from Confluence");
	}
	
	/**
	 * Each thread compiles the pattern once, on its first get, and keeps an empty-input matcher
	 * that callers reset.
	 */
	private static ThreadLocal<Matcher> setupMatcher(String regex) {
		return new ThreadLocal<Matcher>() {
			
			@Override
			public Matcher initialValue() {
				return Pattern.compile(regex).matcher("");
			}
			
		};
	}
	
}
