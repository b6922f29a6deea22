/*
 * Holds the defaults a new Confluence datasource starts with, one public field per setting and no
 * logic of its own.
 */
package com.ixsadex.connectors.anda.type;

/**
 * The Confluence datasource form: one field per fetcher property, holding the default a new datasource gets.
 */
public class ConfluenceConfig {
    public String confluenceHost;
    public String confluenceUsername;
    public String confluencePassword;
    public String confluenceAuthType = "basic";
    public int confluencePort = 8090;
    public String confluenceCtxPath = "";
    public boolean useHttps = false;
    public long timeout = 60000;
    /**
     * ConfluenceClient compares sessionTTL with elapsed System.currentTimeMillis(), so it is read
     * in milliseconds, and 1800000 is half an hour.
     */
    public long sessionTTL = 1800000;
    public String[] excludedSpaces = {};
    public String[] includedSpaces = {};
    public boolean crawlPersonalSpaces = false;
    public boolean indexSpacesAsDocs = true;
    public boolean crawlPages = true;
    public boolean crawlBlogPosts = true;
    public boolean crawlAttachments = true;
    public boolean crawlComments = true;
    /**
     * The connector test also uses "Embedded JSON", which puts a page's comments into its
     * comments_ss field.
     */
    public String commentFormat = "Separate doc";
    public boolean indexNonCurrentContent = false;
    public boolean verify_access = true;
    public int attachmentMaxSizeBytes = 0;
    public boolean includePrivateContent = true;
    public boolean includeArchivedSpaces = true;
}
