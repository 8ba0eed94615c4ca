/*
 * Jackson deserializer that reads whatever JSON value is at the parser's position as a tree and
 * writes it back out as a string, so RawJson can hold any object shape.
 */
package com.valnorex.sky.job.validator.model;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.deser.std.StdDeserializer;

import java.io.IOException;

public class RawJsonDeserializer extends StdDeserializer<RawJson>
{

    private static final long serialVersionUID = 1L;

    protected RawJsonDeserializer()
    {
        this(null);
    }

    protected RawJsonDeserializer(Class<?> valueClass)
    {
        super(valueClass);
    }
    
    @Override
    public RawJson deserialize(JsonParser parser, DeserializationContext context) throws IOException, JsonProcessingException
    {
        // Consumes the whole value, so nested objects and arrays are kept; the text is the tree's
        // compact form, not the original spacing.
        JsonNode node = parser.getCodec().readTree(parser);
        return new RawJson(node.toString());
    }
}
