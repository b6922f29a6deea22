// Stand-in for the platform's crawler framework (host): settings, the fetcher's own under "f." + name.
package crawler.common.config;

import com.google.inject.Injector;
import com.ixsadex.apollo.pipeline.parse.api.ParsingComponent;
import com.ixsadex.connectors.models.DataSource;

public class CrawlConfig {
	public interface Splitter {
		ParsingComponent getParser();
	}

	private final DataSource dataSource;
	private final Injector injector;
	private final ParsingComponent parser;

	public CrawlConfig(DataSource dataSource, Injector injector, ParsingComponent parser) {
		this.dataSource = dataSource;
		this.injector = injector;
		this.parser = parser;
	}

	public Injector getInjector() { return injector; }

	public View getView() { return new View(); }

	public class View {
		public String getID() { return dataSource.getId(); }

		public CrawlConfig getFullConfig() { return CrawlConfig.this; }

		public Splitter getSplitter() { return parser == null ? null : () -> parser; }

		public Object getGlobal(String name) { return dataSource.getProperty(name); }

		public boolean getGlobalBoolean(String name) { return Boolean.TRUE.equals(getGlobal(name)); }

		public int getGlobalInteger(String name) { return ((Number) getGlobal(name)).intValue(); }

		public String getString(String name) { return get(name) == null ? null : get(name).toString(); }

		public String[] getStringArray(String name) { return (String[]) get(name); }

		public boolean getBoolean(String name) { return getBoolean(name, false); }

		public boolean getBoolean(String name, boolean defaultValue) { return get(name) == null ? defaultValue : (Boolean) get(name); }

		public Integer getInteger(String name) { return getInteger(name, null); }

		public Integer getInteger(String name, Integer defaultValue) { return get(name) == null ? defaultValue : (Integer) ((Number) get(name)).intValue(); }

		public Long getLong(String name) { return get(name) == null ? null : ((Number) get(name)).longValue(); }

		private Object get(String name) { return getGlobal("f." + name); }
	}
}
