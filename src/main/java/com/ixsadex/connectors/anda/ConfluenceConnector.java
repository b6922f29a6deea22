/*
 * Clears a data source's documents from its user/group cache collection before running the
 * inherited reset. The collection name comes from the data source's security-trimming properties,
 * with a fixed default when it is not set. If that collection does not exist, the cleanup is
 * skipped and the reset still proceeds.
 */
package com.ixsadex.connectors.anda;

import com.ixsadex.apollo.component.SolrClientFactory;
import com.ixsadex.connectors.models.DataSource;

import java.util.Map;

import javax.inject.Inject;

import org.apache.solr.client.solrj.SolrClient;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConfluenceConnector extends AndaConnector {

    private static final Logger LOG = LoggerFactory.getLogger(ConfluenceConnector.class);

    @Inject
    public ConfluenceConnector(SolrClientFactory solrClientFactory) {
        super(solrClientFactory);
    }

    @Override
    public void reset(String datasourceID) throws Exception {
        DataSource ds = getDataSource(datasourceID);
        String usergroupCollectionName = getCollectionName(ds);
        if (usergroupCollectionName == null)
            usergroupCollectionName = "confluence_usr_grp";
        try {
            SolrClient solrClient = solrClientFactory.getSolrServer(usergroupCollectionName);
            // Deletes every document whose ds_id_s field equals the data source id, for example
            // ds_id_s:ds1, and commits so the deletion takes effect.
            solrClient.deleteByQuery(String.format("%s:%s", "ds_id_s", datasourceID));
            solrClient.commit(usergroupCollectionName);
        } catch (IllegalArgumentException e) {
            // Only a collection-not-found error, recognised by its message suffix, is swallowed.
            // Any other IllegalArgumentException propagates, and the parent reset then does not
            // run.
            if (!e.getMessage().endsWith(usergroupCollectionName + " not found")) {
                throw e;
            }
        }
        super.reset(datasourceID);
    }

    /**
     * Returns null when the enable_security_trimming map is absent or has no collection-name key;
     * in both cases reset falls back to the default.
     */
    private String getCollectionName(DataSource ds) {
        Map<String,Object> properties = ds.getProperties();
        Map<String,Object> enableSecurityTrimming = (Map)properties.get("enable_security_trimming");
        if (enableSecurityTrimming == null)
            return null;
        return (String)enableSecurityTrimming.get("f.userGroupCacheCollectionName");
    }

}
