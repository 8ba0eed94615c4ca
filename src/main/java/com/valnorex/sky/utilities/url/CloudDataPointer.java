package com.valnorex.sky.utilities.url;

/**
 * Where a file in the cloud is: a signed http(s) URL here, or an S3 object in the subclass. Two
 * pointers are equal when their URLs are, and toString gives the URL back.
 */
public class CloudDataPointer
{
    private final String url;

    /**
     * Package-private, so pointers from outside the package come only from
     * CloudDataPointerFactory.
     */
    CloudDataPointer(String url)
    {
        this.url = url;
    }

    @Override
    public boolean equals(Object obj)
    {
        // Comparing classes means an S3DataPointer never equals a plain pointer with the same URL.
        // Bucket and key follow from the URL, so they need no separate check.
        return obj != null && getClass() == obj.getClass() && url.equals(((CloudDataPointer) obj).url);
    }

    @Override
    public int hashCode()
    {
        // url is never null here, because the factory refuses a null URL.
        return url.hashCode();
    }

    @Override
    public String toString()
    {
        return url;
    }
}
