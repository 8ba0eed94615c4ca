/*
 * Describes one job inside a batch request: its name, its workflow definition, a tag and a per-job
 * failure strategy for when output from jobs it depends on is missing. Fields are set only through
 * the constructor and read through getters, and equality covers all four.
 */
package com.valnorex.sky.job.validator.model;

import com.valnorex.sky.services.job.manager.domain.Job;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

@ApiModel(description = "Contains all the information needed when submitting a new job.")
public class BatchJobSubmitRequest
{
    /**
     * BatchInterpreter copies this name into the job's JobSubmission.
     */
    @ApiModelProperty(
            required = true, 
            value = "The job name can be any text that does not contain spaces and is JSON compliant. Strings up to a size of 256 characters are accepted. There is no requirement of uniqueness, but it is likely convenient for the user if the job name is sufficiently unique to be able to identify the job during its lifetime.", 
            example = "Job_1",
            position = 1)
    private String jobName;
    
    /**
     * Holds the parameters that BatchInterpreter scans to find this job's dependencies on other
     * jobs in the batch.
     */
    @ApiModelProperty(
            required = true,
            position = 2)
    private BatchJobDefinitionSubmitRequest jobDefinition;

    @ApiModelProperty(
            value = "User defined tag that is carried through to the job result. Strings up to a size of 256 characters are accepted.", 
            example = "Sample_c1af5cb049f223b1cf0ac3",
            position = 4)
    private String jobTag;
    
    /**
     * Passed unchanged into the job's JobSubmission; it may be null, since nothing here sets a
     * default.
     */
    @ApiModelProperty(value = "Failure strategy if ouput from dependent jobs are missing", 
            example = "FAIL_FAST",
            position = 5)
    private Job.FailureStrategy failureStrategy;

   
    
    
    
    public BatchJobSubmitRequest(String jobName, BatchJobDefinitionSubmitRequest jobDefinition, String jobTag, Job.FailureStrategy failureStrategy)
    {
        super();
        this.jobName = jobName;
        this.jobDefinition = jobDefinition;
        this.jobTag = jobTag;
        this.failureStrategy = failureStrategy;
    }

    /**
     * Private and leaves every field null; the class has no setters, so the public constructor is
     * the only other way fields get values.
     */
    private BatchJobSubmitRequest()
    {
    }

    public String getJobName()
    {
        return jobName;
    }

    public BatchJobDefinitionSubmitRequest getJobDefinition()
    {
        return jobDefinition;
    }

    public String getJobTag()
    {
        return jobTag;
    }

    public Job.FailureStrategy getFailureStrategy()
    {
        return failureStrategy;
    }

    /**
     * Folds the four fields in a fixed order with multiplier 31 and counts nulls as 0; the
     * definition's own hashCode is used, so this stays consistent with equals.
     */
    @Override
    public int hashCode()
    {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((failureStrategy == null) ? 0 : failureStrategy.hashCode());
        result = prime * result + ((jobDefinition == null) ? 0 : jobDefinition.hashCode());
        result = prime * result + ((jobName == null) ? 0 : jobName.hashCode());
        result = prime * result + ((jobTag == null) ? 0 : jobTag.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj)
    {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        BatchJobSubmitRequest other = (BatchJobSubmitRequest) obj;
        // The failure strategy is compared by reference with !=, while the other three fields use
        // equals with explicit null checks.
        if (failureStrategy != other.failureStrategy)
            return false;
        if (jobDefinition == null)
        {
            if (other.jobDefinition != null)
                return false;
        }
        else if (!jobDefinition.equals(other.jobDefinition))
            return false;
        if (jobName == null)
        {
            if (other.jobName != null)
                return false;
        }
        else if (!jobName.equals(other.jobName))
            return false;
        if (jobTag == null)
        {
            if (other.jobTag != null)
                return false;
        }
        else if (!jobTag.equals(other.jobTag))
            return false;
        return true;
    }
}
