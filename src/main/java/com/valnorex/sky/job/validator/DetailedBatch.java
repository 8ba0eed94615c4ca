/*
 * Holds the settings of one batch (description, failure strategy, priority, destination URL, tags)
 * together with its jobs, keyed by batch job id. Values are set through plain setters and read
 * back unchanged by the getters.
 */
package com.valnorex.sky.job.validator;

import com.valnorex.sky.services.job.manager.domain.Batch;
import com.valnorex.sky.services.job.manager.domain.JobPriority;

import java.util.HashMap;
import java.util.Map;

class DetailedBatch {
    private String batchDescription;
    private Batch.FailureStrategy failureStrategy;
    private JobPriority batchPriority;
    private String destinationUrl;
    private String tags;

    /**
     * Keyed by batch job id. The getter hands out this same map, so changes made through it are
     * seen here.
     */
    private final Map<String, DetailedBatchJob> batchJobIdToSpecifications = new HashMap<>();

    public void setDescription(String batchDescription) {
        this.batchDescription = batchDescription;
    }

    public void setFailureStrategy(Batch.FailureStrategy failureStrategy) {
        this.failureStrategy = failureStrategy;
    }

    public void setPriority(JobPriority batchPriority) {
        this.batchPriority = batchPriority;
    }

    public void setDestinationUrl(String destinationUrl) {
        this.destinationUrl = destinationUrl;
    }

    public void setTags(String tags) {
        this.tags = tags;
    }

    public String getBatchDescription() {
        return batchDescription;
    }

    public Batch.FailureStrategy getFailureStrategy() {
        return failureStrategy;
    }

    public JobPriority getBatchPriority() {
        return batchPriority;
    }

    public String getDestinationUrl() {
        return destinationUrl;
    }

    public String getTags() {
        return tags;
    }

    public Map<String, DetailedBatchJob> getBatchJobIdToSpecifications() {
        return batchJobIdToSpecifications;
    }

    /**
     * A second job under an id already present replaces the earlier one, as HashMap.put does.
     */
    public void addJob(String batchJobId, DetailedBatchJob job) {
        batchJobIdToSpecifications.put(batchJobId, job);
    }
}
