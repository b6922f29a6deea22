/*
 * Describes the Confluence connector type to the framework. It supplies display metadata, the
 * fetcher class, the configuration keys for that fetcher and for limiting documents, and fixed
 * crawler settings. It also provides a configuration schema generated from ConfluenceConfig and
 * enables security trimming for this type.
 */
package com.ixsadex.connectors.anda.type;

import com.ixsadex.apollo.pipeline.schema.ObjectType;
import com.ixsadex.apollo.pipeline.schema.SchemaGenerator;
import com.ixsadex.connectors.anda.AndaType;

import crawler.fetch.Fetcher;
import crawler.fetch.impl.confluence.ConfluenceFetcher;

import java.util.HashMap;
import java.util.Map;

public class ConfluenceAndaType extends AndaType {

	public ConfluenceAndaType()
	{
		super("Repository", "Atlassian Confluence Wiki CMS", "Confluence");
	}

	@Override
	public Class<? extends Fetcher> getFetcherClass()
	{
		return ConfluenceFetcher.class;
	}

	@Override
	public String[] getFetcherProperties()
	{
		// attachmentMaxSizeBytes appears both here and in the limit-documents list below.
		return new String[] {
				"confluenceHost",
				"confluenceUsername",
				"confluencePassword",
				"confluenceAuthType",
				"confluencePort",
				"confluenceCtxPath",
				"useHttps",
				"timeout",
				"sessionTTL",
				"excludedSpaces",
				"includedSpaces",
				"crawlPersonalSpaces",
				"indexSpacesAsDocs",
				"crawlPages",
				"crawlBlogPosts",
				"crawlAttachments",
				"crawlComments",
				"commentFormat",
				"indexNonCurrentContent",
				"verify_access",
				"attachmentMaxSizeBytes",
            "includePrivateContent",
            "includeArchivedSpaces"
		};
	}

	@Override
	protected String[] getLimitDocumentsProps()
	{
		return new String[] {
				"includeExtensions",
				"includeRegexes",
				"excludeExtensions",
				"excludeRegexes",
				"delete",
				"deleteErrorsAfter",
				"attachmentMaxSizeBytes"
		};
	}

	@Override
	public Map<String, Object> getGlobalStaticProperties() {
		// The double-brace initialiser creates an anonymous HashMap subclass, so each call returns
		// a new mutable map. Keys mapped to null are stored explicitly rather than left out.
		return new HashMap<String, Object>() {{
			// The only start link is the fetcher's START_LINK constant.
			put("startLinks", new String[]{ConfluenceFetcher.START_LINK});
			put("depth", -1);
			put("maxItems", -1);
			put("rewriteLinkScript", null);
			put("fetchDelayMSPerHost", false);
			put("restrictToTree", false);
			put("restrictToTreeAllowSubdomains", false);
			put("restrictToTreeUseHostAndPath", false);
			put("restrictToTreeIgnoredHostPrefixes", null);
			put("legalURISchemes", new String[]{"*"});
			put("trackEmbeddedIDs", false);
		}};
	}

	@Override
	public ObjectType getSchema()
	{
		// The schema is generated from the ConfluenceConfig class on each call rather than stored.
		return SchemaGenerator.processObject(ConfluenceConfig.class);
	}

    @Override
    protected boolean enableSecurityTrimming() {
        return true;
    }
}
