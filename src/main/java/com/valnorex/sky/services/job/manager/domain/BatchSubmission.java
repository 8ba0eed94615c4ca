/*
 * The constructor stores every value as passed. The maps are not copied, so a caller's later
 * changes show through the getters. Only the two maps can be read back; the name, description, tag
 * and failure strategy are kept without getters.
 */
package com.valnorex.sky.services.job.manager.domain;

import java.util.Map;

/**
 * A batch as the job manager receives it: its jobs and their JSON job definitions, both keyed by
 * batch job id.
 */
public class BatchSubmission
{
    private final String batchName;
    private final String description;
    private final String tag;
    private final Batch.FailureStrategy failureStrategy;
    private final Map<String, JobSubmission> batchJobIdToJobSubmission;
    private final Map<String, String> batchJobIdToJobDefinition;

    public BatchSubmission(String batchName, String description, String tag, Batch.FailureStrategy failureStrategy,
            Map<String, JobSubmission> batchJobIdToJobSubmission, Map<String, String> batchJobIdToJobDefinition)
    {
        this.batchName = batchName;
        this.description = description;
        this.tag = tag;
        this.failureStrategy = failureStrategy;
        // Callers look up a job's definition in the other map with the same batch job id, so both
        // maps need the same keys.
        this.batchJobIdToJobSubmission = batchJobIdToJobSubmission;
        this.batchJobIdToJobDefinition = batchJobIdToJobDefinition;
    }

    public Map<String, JobSubmission> getBatchJobIdToJobSubmission()
    {
        return batchJobIdToJobSubmission;
    }

    public Map<String, String> getBatchJobIdToJobDefinition()
    {
        return batchJobIdToJobDefinition;
    }
}
