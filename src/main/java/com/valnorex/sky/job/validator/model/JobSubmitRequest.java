/*
 * Request model for submitting a single job, holding its name, a tag and a job definition kept as
 * unparsed JSON, with a fixed priority.
 */
package com.valnorex.sky.job.validator.model;

import com.valnorex.sky.services.job.manager.domain.JobPriority;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

@ApiModel(description = "Contains all the information needed when submitting a new job.")
public class JobSubmitRequest
{
    @ApiModelProperty(
            required = true, 
            value = "The job name can be any text that does not contain spaces and is JSON compliant. Strings up to a size of 256 characters are accepted. There is no requirement of uniqueness, but it is likely convenient for the user if the job name is sufficiently unique to be able to identify the job during its lifetime.", 
            example = "Job_1",
            position = 1)
    private String jobName;
    
    /**
     * Stored as raw JSON text, while the dataType tells the API documentation to describe it as
     * WorkflowExecutorJobDefinition.
     */
    @ApiModelProperty(
            required = true,
            dataType = "com.valnorex.sky.workflow.api.WorkflowExecutorJobDefinition",
            position = 2)
    private RawJson jobDefinition;

    /**
     * Final, initialised to MEDIUM and with no setter, so neither constructor can give it another
     * value and getJobPriority returns MEDIUM for them.
     */
    @ApiModelProperty(
            value = "The priority of the job. Default value is MEDIUM. This determines which priority queue the job is placed in. The ASAP queue is executed first. Jobs in the HIGH, MEDIUM and LOW queues are then executed probabilistically, where HIGH is given the highest execution probability.",
            position = 3)
    private final JobPriority jobPriority = JobPriority.MEDIUM;

    @ApiModelProperty(
            value = "User defined tag that is carried through to the job result. Strings up to a size of 256 characters are accepted.", 
            example = "Sample_c1af5cb049f223b1cf0ac3",
            position = 4)
    private String jobTag;    
    
    /**
     * Private and leaves name, definition and tag null.
     */
    private JobSubmitRequest() {
    }
    
    public JobSubmitRequest(String jobName, RawJson jobDefinition, String jobTag)
    {
        this.jobName = jobName;
        // The RawJson is stored as given, without parsing or checking its text.
        this.jobDefinition = jobDefinition;
        this.jobTag = jobTag;
    }

    public JobPriority getJobPriority()
    {
        return jobPriority;
    }

    public String getJobName()
    {
        return jobName;
    }

    public RawJson getJobDefinition()
    {
        return jobDefinition;
    }

    public String getJobTag()
    {
        return jobTag;
    }  
}
