package com.valnorex.sky.job.validator.model;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

/**
 * Json in raw string format. Useful when the expected Json object format is unknown
 */
@JsonDeserialize(using = RawJsonDeserializer.class)
public class RawJson
{
    /**
     * Holds the exact JSON text of the node, re-serialised as Jackson writes it rather than as
     * received.
     */
    private final String rawJson;
    
    public RawJson(String rawJson)
    {
        this.rawJson = rawJson;
    }

    public String getRawJson()
    {
        return rawJson;
    }
}
