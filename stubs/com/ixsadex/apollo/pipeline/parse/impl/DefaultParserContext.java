// Stand-in for the platform's parsing stage (host): the metadata a parse gathers.
package com.ixsadex.apollo.pipeline.parse.impl;

import java.util.HashMap;

public class DefaultParserContext extends HashMap<String, Object> {
    public void setInitialResourceName(String name) { put("resourceName", name); }
}
