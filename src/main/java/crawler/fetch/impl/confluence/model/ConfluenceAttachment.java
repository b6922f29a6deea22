package crawler.fetch.impl.confluence.model;

/** A file attached to a page or blog post; its raw content is the downloaded file. */
public class ConfluenceAttachment extends ConfluenceContent<ConfluenceAttachment> {

	private byte[] body;

	public static ConfluenceRequest<ConfluenceAttachment> attachmentRequest() {
		// Lists the attachments of the content whose id fills {id}.
		return ConfluenceRequest.of("/content/{id}/child/attachment", ConfluenceAttachment.class);
	}

	/**
	 * Null when extensions.fileSize is missing or not a number.
	 */
	public Long getFileSize() {
		return node("extensions", "fileSize").isNumber() ? node("extensions", "fileSize").getLongValue() : null;
	}

	public String getDownloadURL() {
		return node("_links", "download").getTextValue();
	}

	public void setBody(byte[] body) {
		this.body = body;
	}

	@Override
	protected byte[] getRawContent() {
		return body;
	}
}
