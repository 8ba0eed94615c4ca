package com.valnorex.sky.utilities.url;

/**
 * An object in S3, given as s3://bucket/key. The key is empty for the bucket itself.
 */
public class S3DataPointer extends CloudDataPointer
{
    private final String bucket;
    private final String key;

    /**
     * Bucket and key are taken from url, which keeps URL equality consistent with them.
     */
    S3DataPointer(String url, String bucket, String key)
    {
        super(url);
        this.bucket = bucket;
        this.key = key;
    }

    public String getBucket()
    {
        return bucket;
    }

    public String getKey()
    {
        // The key has no leading slash, and it is empty for the bucket itself.
        return key;
    }
}
