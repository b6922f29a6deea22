/*
 * Blog post content; its request reads one post by ID, narrowed to type blogpost and a space key.
 */
package crawler.fetch.impl.confluence.model;

public class ConfluenceBlogPost extends ConfluenceContent<ConfluenceBlogPost> {

	public static ConfluenceRequest<ConfluenceBlogPost> blogPostRequest() {
		return ConfluenceRequest.of("/content/{id}?type=blogpost&spaceKey={spaceKey}", ConfluenceBlogPost.class);
	}
}
