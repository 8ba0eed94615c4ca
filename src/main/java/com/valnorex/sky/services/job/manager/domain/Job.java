package com.valnorex.sky.services.job.manager.domain;

/**
 * This class only holds Job.FailureStrategy, which is separate from Batch.FailureStrategy.
 */
public class Job
{
    /**
     * What a job does when output from a job it depends on is missing.
     */
    public enum FailureStrategy
    {
        FAIL_FAST,
        CONTINUE
    }
}
