package com.valnorex.sky.services.job.manager.domain;

import java.util.Collections;
import java.util.Set;
import java.util.UUID;

/**
 * One job of a batch as the job manager receives it. Its id is made here, so the jobs of a batch
 * can name each other as dependencies before they are stored.
 */
public class JobSubmission
{
    /**
     * Each new object gets a fresh random id. Two submissions made from the same request therefore
     * differ, so dependencies must name the ids of the instances that are kept.
     */
    private final UUID id = UUID.randomUUID();
    private final String jobName;
    private final String tag;
    private final String userId;
    private final JobPriority priority;
    private final String batchJobId;
    private final Job.FailureStrategy failureStrategy;
    /**
     * Both sets start empty and cannot be added to. The setters replace the whole set and store it
     * as given.
     */
    private Set<UUID> dependencies = Collections.emptySet();
    private Set<String> requiredOutputFoldersForDependentJobs = Collections.emptySet();

    /**
     * The id is not a parameter; it is always made when the object is created.
     */
    public JobSubmission(String jobName, String tag, String userId, JobPriority priority, String batchJobId,
            Job.FailureStrategy failureStrategy)
    {
        this.jobName = jobName;
        this.tag = tag;
        this.userId = userId;
        this.priority = priority;
        this.batchJobId = batchJobId;
        this.failureStrategy = failureStrategy;
    }

    public UUID getId()
    {
        return id;
    }

    /**
     * The ids of the jobs whose output this job reads; it may start only after they have run.
     */
    public Set<UUID> getDependencies()
    {
        return dependencies;
    }

    public void setDependencies(Set<UUID> dependencies)
    {
        this.dependencies = dependencies;
    }

    /**
     * The output folders of this job that later jobs of the batch read.
     */
    public Set<String> getRequiredOutputFoldersForDependentJobs()
    {
        return requiredOutputFoldersForDependentJobs;
    }

    public void setRequiredOutputFoldersForDependentJobs(Set<String> requiredOutputFoldersForDependentJobs)
    {
        this.requiredOutputFoldersForDependentJobs = requiredOutputFoldersForDependentJobs;
    }
}
