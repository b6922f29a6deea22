/*
 * Comment content; its request lists the comments under the content whose ID is filled in.
 */
package crawler.fetch.impl.confluence.model;

public class ConfluenceComment extends ConfluenceContent<ConfluenceComment> {

	public static ConfluenceRequest<ConfluenceComment> commentRequest() {
		return ConfluenceRequest.of("/content/{id}/child/comment", ConfluenceComment.class);
	}
}
