package com.valnorex.sky.utilities.url;

import java.net.URI;
import java.net.URISyntaxException;

/**
 * Reads a URL into a CloudDataPointer. Any text that is neither an s3:// URL with a bucket nor an
 * http(s) URL with a host is refused with an IllegalArgumentException.
 */
public class CloudDataPointerFactory
{
    private static final String S3_SCHEME = "s3://";

    private CloudDataPointerFactory()
    {
    }

    public static CloudDataPointer parse(String url)
    {
        if (url == null)
        {
            throw new IllegalArgumentException("The URL is null");
        }
        if (url.startsWith(S3_SCHEME))
        {
            String bucketAndKey = url.substring(S3_SCHEME.length());
            int slash = bucketAndKey.indexOf('/');
            String bucket = slash < 0 ? bucketAndKey : bucketAndKey.substring(0, slash);
            if (bucket.isEmpty())
            {
                throw new IllegalArgumentException("The S3 URL has no bucket: " + url);
            }
            return new S3DataPointer(url, bucket, slash < 0 ? "" : bucketAndKey.substring(slash + 1));
        }
        try
        {
            URI uri = new URI(url);
            // The scheme is compared ignoring case. URI.getHost is null for a host name it cannot
            // parse, such as one with an underscore, so such URLs are refused.
            if (("http".equalsIgnoreCase(uri.getScheme()) || "https".equalsIgnoreCase(uri.getScheme()))
                    && uri.getHost() != null)
            {
                // The URL text is kept as written, not normalized.
                return new CloudDataPointer(url);
            }
        }
        catch (URISyntaxException e)
        {
            throw new IllegalArgumentException("Not a URL: " + url, e);
        }
        throw new IllegalArgumentException("Not an s3 or http(s) URL: " + url);
    }
}
