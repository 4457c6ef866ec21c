/*
 * FreeMarker template loader that takes templates from developer working files when the path's
 * first segment names an application known to the dev lookup, and from the classpath under
 * /templates otherwise. findTemplateSource makes that choice; getLastModified, getReader and
 * closeTemplateSource dispatch on whether the source is a FileTemplateSource, so each source is
 * handled by the loader that produced it. FreeMarker calls find first, then getLastModified or
 * getReader, and finally close for a source.
 */
package com.e1c.g5rt.server.http.server.internal.templates;

import com.e1c.annotations.Nonnull;
import com.e1c.annotations.Nullable;

import freemarker.cache.ClassTemplateLoader;
import freemarker.cache.TemplateLoader;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.Objects;

import com.e1c.g5rt.server.http.server.internal.dev.WebDevFileLookup;

import net.jcip.annotations.GuardedBy;
import net.jcip.annotations.Immutable;
import net.jcip.annotations.ThreadSafe;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component ("HttpServer.SmartTemplateLoader")
class DevAwareTemplateLoader implements TemplateLoader
{
	private static final Logger log = LoggerFactory.getLogger (DevAwareTemplateLoader.class);

	// Template names resolve below /templates on the classpath, for example "shop/index.ftl"
	// becomes "/templates/shop/index.ftl".
	private final TemplateLoader classpathLoader = new ClassTemplateLoader (getClass ().getClassLoader (),
			"/templates");
	private final WebDevFileLookup devResources;

	@Autowired
	DevAwareTemplateLoader (WebDevFileLookup devResources)
	{
		this.devResources = devResources;
	}

	@Override
	@Nullable
	public Object findTemplateSource (String templatePath) throws IOException
	{
		log.debug ("findTemplateSource(templatePath={})", templatePath);

		// Splits at the first slash: "shop/pages/index.ftl" gives application "shop" and resource
		// "/pages/index.ftl"; a name with no slash has no application.
		final TemplatePath path = TemplatePath.parse (templatePath);
		final String appName = path.getAppName ();
		if (appName != null && this.devResources.hasApplication (appName))
		{
			// When the dev lookup returns no file, null is returned, which FreeMarker treats as
			// template not found; there is no classpath fallback for dev applications.
			return FileTemplateSource.of (this.devResources.findFile (appName, path.getResourcePath ()));
		}
		else
		{
			// The unsplit path, including its application segment, is passed on.
			return this.classpathLoader.findTemplateSource (templatePath);
		}
	}

	@Override
	public long getLastModified (Object templateSource)
	{
		log.debug ("getLastModified(templateSource={})", templateSource);

		if (templateSource instanceof FileTemplateSource)
		{
			// File.lastModified gives 0 for a missing file; FreeMarker compares this value to
			// decide whether to reload.
			return ((FileTemplateSource)templateSource).lastModified ();
		}
		else
		{
			return this.classpathLoader.getLastModified (templateSource);
		}
	}

	@Override
	@Nonnull
	public Reader getReader (Object templateSource, String encoding) throws IOException
	{
		log.debug ("getReader(templateSource={}, encoding={})", templateSource, encoding);

		if (templateSource instanceof FileTemplateSource)
		{
			// The file is read as UTF-8 whatever encoding FreeMarker requests.
			return ((FileTemplateSource)templateSource).openReader ();
		}
		else
		{
			return this.classpathLoader.getReader (templateSource, encoding);
		}
	}

	@Override
	public void closeTemplateSource (Object templateSource) throws IOException
	{
		log.debug ("closeTemplateSource(templateSource={})", templateSource);

		if (templateSource instanceof FileTemplateSource)
		{
			((FileTemplateSource)templateSource).close ();
		}
		else
		{
			this.classpathLoader.closeTemplateSource (templateSource);
		}
	}

	@ThreadSafe
	private static final class FileTemplateSource implements AutoCloseable
	{
		private final File file;
		/**
		 * Guards the reader field, which is opened lazily and cleared on close.
		 */
		private final Object readerStateLock = new Object ();

		@GuardedBy ("readerStateLock")
		private Reader reader;

		private FileTemplateSource (File file)
		{
			this.file = file;
		}

		@Nullable
		static FileTemplateSource of (File file)
		{
			return file == null ? null : new FileTemplateSource (file);
		}

		long lastModified ()
		{
			return this.file.lastModified ();
		}

		@Nonnull
		Reader openReader () throws IOException
		{
			synchronized (this.readerStateLock)
			{
				// Repeated calls before close return the same reader, at whatever position earlier
				// reads left it.
				if (this.reader == null)
				{
					this.reader = new FileReader (this.file, StandardCharsets.UTF_8);
				}
				return this.reader;
			}
		}

		@Override
		public void close () throws IOException
		{
			synchronized (this.readerStateLock)
			{
				if (this.reader != null)
				{
					this.reader.close ();
					// Clearing the field lets a later openReader open a fresh reader on the same
					// file.
					this.reader = null;
				}
			}
		}

		@Override
		public String toString ()
		{
			final StringBuilder stringBuilder = new StringBuilder ();

			stringBuilder.append ("TemplateResource [");
			stringBuilder.append ("file=[").append (this.file).append (']');
			synchronized (this.readerStateLock)
			{
				stringBuilder.append (", reader=[").append (this.reader).append (']');
			}
			stringBuilder.append (']');

			return stringBuilder.toString ();
		}

		@Override
		public boolean equals (Object o)
		{
			if (this == o)
			{
				return true;
			}
			if (o == null || getClass () != o.getClass ())
			{
				return false;
			}

			final FileTemplateSource that = (FileTemplateSource)o;
			// Equality depends only on the file, so two sources for one file are equal regardless
			// of reader state.
			return this.file.equals (that.file);
		}

		@Override
		public int hashCode ()
		{
			return Objects.hash (this.file);
		}
	}

	@Immutable
	private static final class TemplatePath
	{
		private final String appName;
		private final String resourcePath;

		private TemplatePath (String appName, String resourcePath)
		{
			this.appName = appName;
			this.resourcePath = resourcePath;
		}

		@Nonnull
		static TemplatePath parse (String s)
		{
			// Both a null name and a name without a slash give a path with no application, which
			// sends the lookup to the classpath.
			if (s == null)
			{
				return new TemplatePath (null, null);
			}

			final int index = s.indexOf ('/');
			if (index == -1)
			{
				return new TemplatePath (null, null);
			}
			else
			{
				final String appName = s.substring (0, index);
				// substring from the slash keeps the leading slash on the resource path.
				final String path = s.substring (index);
				return new TemplatePath (appName, path);
			}
		}

		@Nullable
		String getAppName ()
		{
			return this.appName;
		}

		@Nullable
		String getResourcePath ()
		{
			return this.resourcePath;
		}
	}
}
