package com.e1c.g5rt.server.http.server.internal.statics;

import com.e1c.annotations.Nonnull;

import org.springframework.http.MediaType;
import org.springframework.http.MediaTypeFactory;

/**
 * Content types of static files, told by the file name's extension.
 */
final class MimeTypes
{
	private MimeTypes ()
	{
	}

	/**
	 * Returns application/octet-stream for an extension that is not known.
	 */
	@Nonnull
	static String contentTypeOf (String fileName)
	{
		return MediaTypeFactory.getMediaType (fileName).orElse (MediaType.APPLICATION_OCTET_STREAM).toString ();
	}
}
