package com.valnorex.sky.workflow.api;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;
import java.util.Map;
import java.util.Optional;

/**
 * The JSON job definition that the workflow executor runs: the workflow, its parameter values, the
 * S3 folder for the output, the output folders to delete afterwards and, for a job of a batch, the
 * batch name. Jackson reads and writes the fields, so no extra Jackson module is needed for the
 * Optional getter.
 */
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY, getterVisibility = JsonAutoDetect.Visibility.NONE,
        isGetterVisibility = JsonAutoDetect.Visibility.NONE)
public class WorkflowExecutorJobDefinition
{
    private final String workflowUrl;
    private final Map<String, List<String>> parameters;
    private final String destinationUrl;
    private final List<String> deleteFolders;
    /**
     * There is no getter, but the field is still written as "batchName" because fields are visible
     * to Jackson.
     */
    private final String batchName;

    public WorkflowExecutorJobDefinition(String workflowUrl, Map<String, List<String>> parameters,
            String destinationUrl, List<String> deleteFolders)
    {
        // For a job outside a batch: batchName is null.
        this(workflowUrl, parameters, destinationUrl, deleteFolders, null);
    }

    /**
     * The property names match the field names, so reading and writing use the same JSON keys.
     */
    @JsonCreator
    public WorkflowExecutorJobDefinition(@JsonProperty("workflowUrl") String workflowUrl,
            @JsonProperty("parameters") Map<String, List<String>> parameters,
            @JsonProperty("destinationUrl") String destinationUrl,
            @JsonProperty("deleteFolders") List<String> deleteFolders,
            @JsonProperty("batchName") String batchName)
    {
        this.workflowUrl = workflowUrl;
        this.parameters = parameters;
        this.destinationUrl = destinationUrl;
        this.deleteFolders = deleteFolders;
        this.batchName = batchName;
    }

    public String getWorkflowUrl()
    {
        return workflowUrl;
    }

    /**
     * parameters may be absent from the JSON, so it is wrapped here. Getters are hidden from
     * Jackson, so this Optional is never written.
     */
    public Optional<Map<String, List<String>>> getParameters()
    {
        return Optional.ofNullable(parameters);
    }

    public String getDestinationUrl()
    {
        return destinationUrl;
    }

    public List<String> getDeleteFolders()
    {
        return deleteFolders;
    }
}
