/*
 * Binds one item of Confluence REST JSON. id, type, status, title and space go to fields, and
 * every other top-level property goes through the any-setter into an ObjectNode, which node()
 * walks. toContent and toEmbeddedContent turn the item into crawl documents with title, type,
 * space key, web URL, labels and ancestor IDs. The raw content is the rendered view body, and the
 * last-modified time comes from the version. Subclasses override the raw content, the request path
 * or these checks.
 */
package crawler.fetch.impl.confluence.model;

import crawler.common.Content;
import crawler.common.EmbeddedContent;

import java.nio.charset.StandardCharsets;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.annotate.JsonAnySetter;
import org.codehaus.jackson.node.JsonNodeFactory;
import org.codehaus.jackson.node.ObjectNode;

/** Confluence content as its REST API gives it; what no field binds is kept as JSON. */
public class ConfluenceContent<T> {

	public String id;
	public String type;
	public String status;
	public String title;
	public ConfluenceSpace space;
	private final ObjectNode json = JsonNodeFactory.instance.objectNode();

	public static ConfluenceRequest<ConfluenceContent> contentRequest() {
		return ConfluenceRequest.of("/content/{id}", ConfluenceContent.class);
	}

	@JsonAnySetter
	public void setOther(String name, JsonNode value) {
		json.put(name, value);
	}

	/**
	 * A missing step yields a missing node rather than null, so a chain ending in getTextValue()
	 * returns null instead of throwing.
	 */
	protected JsonNode node(String... path) {
		JsonNode node = json;
		for (String name : path)
			node = node.path(name);
		return node;
	}

	public String getID() {
		return id;
	}

	public ConfluenceSpace getSpace() {
		return space;
	}

	public boolean isCurrent() {
		return "current".equals(status);
	}

	/** Never fetched before, or changed since. */
	public boolean isModified(long lastModified, String signature) {
		// Only the version time decides the result. With lastModified 1000, a version at 2000
		// gives true and one at 1000 gives false. With no version time, getLastModified returns
		// now, which is later than any past value.
		return lastModified <= 0 || getLastModified() > lastModified;
	}

	public boolean hasChildren() {
		return hasChild("page");
	}

	public boolean hasAttachments() {
		return hasChild("attachment");
	}

	public boolean hasComments() {
		return hasChild("comment");
	}

	private boolean hasChild(String type) {
		// A child type counts whether it was expanded under children or only listed there under
		// _expandable.
		return node("children").has(type) || node("children", "_expandable").has(type);
	}

	public Content toContent(String id) {
		return fill(new Content(id, getLastModified(), getRawContent(), null));
	}

	public EmbeddedContent toEmbeddedContent(String id) {
		EmbeddedContent ec = fill(new EmbeddedContent(id));
		ec.setRawContent(getRawContent());
		return ec;
	}

	protected byte[] getRawContent() {
		String value = node("body", "view", "value").getTextValue();
		return value == null ? null : value.getBytes(StandardCharsets.UTF_8);
	}

	private long getLastModified() {
		String when = node("version", "when").getTextValue();
		// The version time must be an ISO-8601 date-time with an offset, or OffsetDateTime.parse
		// throws DateTimeParseException. A missing value falls back to the current time.
		return when == null ? System.currentTimeMillis() : OffsetDateTime.parse(when).toInstant().toEpochMilli();
	}

	private <C extends EmbeddedContent> C fill(C content) {
		List<String> labels = new ArrayList<>();
		for (JsonNode label : node("metadata", "labels", "results"))
			labels.add(label.path("name").getTextValue());
		List<String> ancestors = new ArrayList<>();
		for (JsonNode ancestor : node("ancestors"))
			ancestors.add(ancestor.path("id").asText());
		content.set("title_t", title);
		content.set("type_s", type);
		content.set("space_s", getSpace() == null ? null : getSpace().getKey());
		content.set("url_s", node("_links", "webui").getTextValue());
		content.set("labels_ss", labels);
		content.set("ancestors_ss", ancestors);
		content.set("ancestorsCount_i", ancestors.size());
		return content;
	}
}
