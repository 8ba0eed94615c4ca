package com.valnorex.sky.job.validator;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.valnorex.sky.job.validator.exceptions.InternalValidationErrorException;
import com.valnorex.sky.job.validator.model.ServerCommandRefLoaded;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.Map;

/**
 * Reads the installed-algorithms JSON from a file: URL on every call, so a changed file is seen at
 * once. The file maps a class key to its entry, such as {"align_reads": {"version": 1.2}}.
 */
public class ServerCommandRefsLoadedRetrieverFileImpl implements ServerCommandRefsLoadedRetriever {
    /**
     * The anonymous subclass keeps the generic Map type for Jackson at runtime. It is shared with
     * the S3 reader so that both read one format.
     */
    static final TypeReference<Map<String, ServerCommandRefLoaded>> INSTALLED_ALGOS_TYPE = new TypeReference<Map<String, ServerCommandRefLoaded>>() {
    };
    private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();
    private final String url;

    /**
     * The URL is not checked here. A malformed URL fails on the first call.
     */
    public ServerCommandRefsLoadedRetrieverFileImpl(String url) {
        this.url = url;
    }

    @Override
    public Map<String, ServerCommandRefLoaded> getServerCommandRefLoaded() {
        // URI.create throws IllegalArgumentException on malformed text, and so does toURL for a
        // relative URI. Both are caught and thrown again as InternalValidationErrorException, as
        // read errors are.
        try (InputStream inputStream = URI.create(url).toURL().openStream()) {
            return OBJECT_MAPPER.readValue(inputStream, INSTALLED_ALGOS_TYPE);
        } catch (IOException | IllegalArgumentException e) {
            throw new InternalValidationErrorException("Could not read the installed algorithms from " + url, e);
        }
    }
}
