package crawler.fetch.impl.confluence.model.acl;

import java.util.List;

/** Who may read at one level of the hierarchy (the space, an ancestor page, the content itself). */
public class PermissionsSet {

	private final List<String> permittedUsers;
	private final List<String> permittedGroups;

	/**
	 * The lists are held and returned as given, so callers may add to them, as getLevels does for
	 * the space level.
	 */
	public PermissionsSet(List<String> permittedUsers, List<String> permittedGroups) {
		this.permittedUsers = permittedUsers;
		this.permittedGroups = permittedGroups;
	}

	public List<String> getPermittedUsers() {
		return permittedUsers;
	}

	public List<String> getPermittedGroups() {
		return permittedGroups;
	}
}
