/*
 * Page content; its request reads one page by ID, narrowed to type page and a space key.
 */
package crawler.fetch.impl.confluence.model;

public class ConfluencePage extends ConfluenceContent<ConfluencePage> {

	public static ConfluenceRequest<ConfluencePage> pageRequest() {
		return ConfluenceRequest.of("/content/{id}?type=page&spaceKey={spaceKey}", ConfluencePage.class);
	}
}
