// Stand-in for the platform's crawler framework (host): a fetched document, its links and embedded items.
package crawler.common;

import java.util.*;

public class Content extends EmbeddedContent {
	private final String discardReason;
	private final List<String> links = new ArrayList<>();
	private Iterable<EmbeddedContent> embeddedContent;

	public Content(String id, long lastModified, byte[] rawContent, String discardReason) {
		super(id);
		this.discardReason = discardReason;
		setRawContent(rawContent);
	}

	public String getDiscardReason() { return discardReason; }

	public boolean isDiscarded() { return discardReason != null; }

	public void addLink(String link) { links.add(link); }

	public List<String> getLinks() { return links; }

	public Iterable<EmbeddedContent> getEmbeddedContent() { return embeddedContent; }

	public void setEmbeddedContent(Iterable<EmbeddedContent> embeddedContent) { this.embeddedContent = embeddedContent; }

	public boolean hasEmbeddedContent() { return embeddedContent != null && embeddedContent.iterator().hasNext(); }
}
