/*
 * On every call, parses the configured URL into a bucket and key, fetches that object through the
 * injected S3 client and reads it with the map type shared with the file retriever. Parsing, S3
 * and JSON errors all come out as an InternalValidationErrorException that names the URL.
 */
package com.valnorex.sky.job.validator;

import com.amazonaws.SdkClientException;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.model.S3Object;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.valnorex.sky.job.validator.exceptions.InternalValidationErrorException;
import com.valnorex.sky.job.validator.model.ServerCommandRefLoaded;
import com.valnorex.sky.utilities.url.CloudDataPointerFactory;
import com.valnorex.sky.utilities.url.S3DataPointer;

import java.io.IOException;
import java.util.Map;

/**
 * Reads the installed-algorithms JSON from an s3:// object on every call, in the same format as
 * ServerCommandRefsLoadedRetrieverFileImpl.
 */
public class ServerCommandRefsLoadedRetrieverS3Impl implements ServerCommandRefsLoadedRetriever {
    private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();
    private final String url;
    private final AmazonS3 s3Client;

    public ServerCommandRefsLoadedRetrieverS3Impl(String url, AmazonS3 s3Client) {
        this.url = url;
        this.s3Client = s3Client;
    }

    @Override
    public Map<String, ServerCommandRefLoaded> getServerCommandRefLoaded() {
        try {
            S3DataPointer s3DataPointer = (S3DataPointer) CloudDataPointerFactory.parse(url);
            // Closing the S3Object releases its connection; that close can throw IOException,
            // which is also caught below.
            try (S3Object s3Object = s3Client.getObject(s3DataPointer.getBucket(), s3DataPointer.getKey())) {
                return OBJECT_MAPPER.readValue(s3Object.getObjectContent(), ServerCommandRefsLoadedRetrieverFileImpl.INSTALLED_ALGOS_TYPE);
            }
        } catch (IOException | SdkClientException | IllegalArgumentException e) {
            throw new InternalValidationErrorException("Could not read the installed algorithms from " + url, e);
        }
    }
}
