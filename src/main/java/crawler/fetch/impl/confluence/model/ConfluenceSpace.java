/*
 * A space bound from the REST API, with key and name on top of the shared content fields. It
 * stands as its own space, always counts as current and modified, and takes its document title
 * from the space name.
 */
package crawler.fetch.impl.confluence.model;

import crawler.common.Content;

/** A Confluence space; its type is "global" or "personal", its status "current" or "archived". */
public class ConfluenceSpace extends ConfluenceContent<ConfluenceSpace> {

	public String key;
	public String name;

	public static ConfluenceRequest<ConfluenceSpace> spaceRequest(String type) {
		ConfluenceRequest<ConfluenceSpace> request = ConfluenceRequest.of("/space/{spaceKey}", ConfluenceSpace.class);
		// With no type, no query is added, and the unfilled key leaves /space listing every space.
		return type == null ? request : request.withQueryParam("type", type);
	}

	public String getKey() {
		return key;
	}

	public String getName() {
		return name;
	}

	public boolean isPersonal() {
		return "personal".equals(type);
	}

	@Override
	public ConfluenceSpace getSpace() {
		return this;
	}

	@Override
	public boolean isCurrent() {
		return true;
	}

	@Override
	public boolean isModified(long lastModified, String signature) {
		return true;
	}

	@Override
	public Content toContent(String id) {
		Content content = super.toContent(id);
		content.set("title_t", name);
		return content;
	}
}
