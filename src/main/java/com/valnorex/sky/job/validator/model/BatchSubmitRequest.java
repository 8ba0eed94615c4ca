/*
 * Mutable request model for a whole batch: template version, name, description, batch failure
 * strategy, a shared priority, the destination for outputs, an optional tag and the jobs keyed by
 * their id inside the batch. BatchInterpreter reads it once per submission and applies the
 * priority, tag and destination to every job. The Swagger annotations describe the fields for the
 * API documentation.
 */
package com.valnorex.sky.job.validator.model;

import com.valnorex.sky.services.job.manager.domain.Batch;
import com.valnorex.sky.services.job.manager.domain.JobPriority;
import com.valnorex.sky.utilities.url.CloudDataPointer;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.Map;

@ApiModel(description = "Contains all the information needed when submitting a new batch.")
public class BatchSubmitRequest
{

    /**
     * The allowed value is documented here, but nothing in this class checks it.
     */
    @ApiModelProperty(
            required = true,
            value = "The version of the template",
            position = 1,
            allowableValues = "1")
    private String batchTemplateVersion;

    @ApiModelProperty(
            required = true,
            value = "The batch name can be any text that is JSON compliant. Strings up to a size of 256 characters are accepted. There is no requirement of uniqueness, but it is likely convenient for the user if the batch name is sufficiently unique to be able to identify the batch during its lifetime.",
            example = "Batch_1",
            position = 2)
    private String batchName;

    @ApiModelProperty(
            required = true,
            value = "The batch description can be any text that is JSON compliant. Strings up to a size of 1024 characters are accepted.",
            example = "Variant analysis of batch 872139172",
            position = 3)
    private String batchDescription;

    /**
     * Batch-level strategy, a different type from the per-job Job.FailureStrategy in
     * BatchJobSubmitRequest.
     */
    @ApiModelProperty(
            required = true,
            value = "The action if a job fails.",
            position = 4)
    private Batch.FailureStrategy failureStrategy;

    /**
     * Starts as MEDIUM under both constructors and changes only through setBatchPriority;
     * BatchInterpreter gives this single priority to every job.
     */
    @ApiModelProperty(
            value = "The priority of the jobs in the batch. Default value is MEDIUM. This determines which priority queue the jobs are placed in. The ASAP queue is executed first. Jobs in the HIGH, MEDIUM and LOW queues are then executed probabilistically, where HIGH is given the highest execution probability.",
            position = 5)
    private JobPriority batchPriority = JobPriority.MEDIUM;

    /**
     * Kept as a string; BatchInterpreter puts it into every job's workflow definition.
     */
    @ApiModelProperty(
            required = true,
            value = "The S3 folder where output of the jobs in the batch will be stored.",
            position = 6)
    private String destinationUrl;

    /**
     * BatchInterpreter uses it as both the batch tag and each job's tag.
     */
    @ApiModelProperty(
            value = "Optional tag for the batch and the jobs in the batch",
            position = 7)
    private String tag;

    /**
     * Keys are the batch job ids that output references name, and they also key every map
     * BatchInterpreter builds.
     */
    @ApiModelProperty(
            required = true,
            value = "The jobs of the batch. The key is the id of the job inside the batch used for referencing job outputs.",
            position = 8)
    private Map<String, BatchJobSubmitRequest> jobs;

    /**
     * Leaves every field null except batchPriority, which keeps MEDIUM.
     */
    public BatchSubmitRequest()
    {
        super();
    }

    /**
     * Takes a CloudDataPointer and stores its string form; the batch priority is not a parameter,
     * so it keeps its MEDIUM default.
     */
    public BatchSubmitRequest(String batchTemplateVersion, String batchName, String batchDescription,
            Batch.FailureStrategy failureStrategy, CloudDataPointer destinationUrl, String tag,
            Map<String, BatchJobSubmitRequest> jobs)
    {
        this.batchTemplateVersion = batchTemplateVersion;
        this.batchName = batchName;
        this.batchDescription = batchDescription;
        this.failureStrategy = failureStrategy;
        // A null destinationUrl throws NullPointerException here because toString is called on it.
        this.destinationUrl = destinationUrl.toString();
        this.tag = tag;
        this.jobs = jobs;
    }

    public String getBatchTemplateVersion()
    {
        return batchTemplateVersion;
    }

    public String getBatchDescription()
    {
        return batchDescription;
    }

    public Batch.FailureStrategy getFailureStrategy()
    {
        return failureStrategy;
    }

    public JobPriority getBatchPriority()
    {
        return batchPriority;
    }

    public void setBatchPriority(JobPriority batchPriority)
    {
        this.batchPriority = batchPriority;
    }

    public String getDestinationUrl()
    {
        return destinationUrl;
    }

    public String getTag()
    {
        return tag;
    }

    public Map<String, BatchJobSubmitRequest> getJobs()
    {
        return jobs;
    }

    public void setBatchTemplateVersion(String batchTemplateVersion)
    {
        this.batchTemplateVersion = batchTemplateVersion;
    }

    public void setBatchDescription(String batchDescription)
    {
        this.batchDescription = batchDescription;
    }

    public void setFailureStrategy(Batch.FailureStrategy failureStrategy)
    {
        this.failureStrategy = failureStrategy;
    }

    public void setDestinationUrl(String destinationUrl)
    {
        this.destinationUrl = destinationUrl;
    }

    public void setTag(String tag)
    {
        this.tag = tag;
    }

    public void setJobs(Map<String, BatchJobSubmitRequest> jobs)
    {
        this.jobs = jobs;
    }

    public String getBatchName()
    {
        return batchName;
    }

    public void setBatchName(String batchName)
    {
        this.batchName = batchName;
    }
}
