// Stand-in for the platform's parsing stage (host), plain: the text with its tags removed goes into body_t.
package com.ixsadex.apollo.pipeline.parse.api;

import com.ixsadex.apollo.pipeline.parse.impl.DefaultParserContext;

import java.io.*;
import java.nio.charset.StandardCharsets;
import java.util.function.BiConsumer;

import org.apache.solr.common.SolrInputDocument;

public class ParsingComponent {
    public void parse(InputStream in, DefaultParserContext context, BiConsumer<SolrInputDocument, DefaultParserContext> onDoc,
                      BiConsumer<Exception, DefaultParserContext> onError, boolean ignored) {
        try {
            SolrInputDocument doc = new SolrInputDocument();
            doc.addField("body_t", new String(in.readAllBytes(), StandardCharsets.UTF_8).replaceAll("\\s*<[^>]*>\\s*", " ").trim());
            onDoc.accept(doc, context);
        } catch (IOException e) {
            onError.accept(e, context);
        }
    }
}
