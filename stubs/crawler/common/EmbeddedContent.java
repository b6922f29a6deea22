// Stand-in for the platform's crawler framework (host): a crawled item with raw bytes and named fields.
package crawler.common;

import java.util.*;

public class EmbeddedContent {
	public interface Field {
		List<Object> getValues();
	}

	private final String id;
	private byte[] rawContent;
	private final Map<String, List<Object>> fields = new LinkedHashMap<>();

	public EmbeddedContent(String id) {
		this.id = id;
	}

	public String getID() { return id; }

	public boolean hasRawContent() { return rawContent != null; }

	public byte[] getRawContent() { return rawContent; }

	public void setRawContent(byte[] rawContent) { this.rawContent = rawContent; }

	public void nullifyRawContent() { rawContent = null; }

	public void set(String name, Object... values) {
		List<Object> list = new ArrayList<>();
		if (values != null)
			for (Object v : values)
				if (v instanceof Collection)
					list.addAll((Collection<?>) v);
				else if (v != null)
					list.add(v);
		if (list.isEmpty())
			fields.remove(name);
		else
			fields.put(name, list);
	}

	public void setStrings(String name, List<String> values) { set(name, values); }

	public Set<String> getFieldNames() { return fields.keySet(); }

	public Field getField(String name) {
		List<Object> values = fields.get(name);
		return values == null ? null : () -> values;
	}
}
