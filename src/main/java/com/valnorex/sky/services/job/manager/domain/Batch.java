package com.valnorex.sky.services.job.manager.domain;

/**
 * This class only holds Batch.FailureStrategy, which is separate from Job.FailureStrategy despite
 * the same constants.
 */
public class Batch
{
    /**
     * What the batch does when one of its jobs fails.
     */
    public enum FailureStrategy
    {
        FAIL_FAST,
        CONTINUE
    }
}
