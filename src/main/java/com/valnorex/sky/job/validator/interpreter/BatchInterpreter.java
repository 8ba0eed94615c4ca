/*
 * Turns a BatchSubmitRequest into a BatchSubmission in two passes. The first pass visits each job,
 * creates its JobSubmission and serialises its workflow definition to JSON. It also scans the
 * job's parameters for output references, collecting the jobs it depends on and the output folders
 * it needs from each of them. The second pass runs once every submission exists, since a reference
 * may name a job visited later; it turns dependency keys into submission ids and attaches the
 * folders. All maps are keyed by batch job id, the key of the request's jobs map.
 */
package com.valnorex.sky.job.validator.interpreter;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.valnorex.sky.job.validator.model.BatchJobDefinitionSubmitRequest;
import com.valnorex.sky.job.validator.model.BatchJobSubmitRequest;
import com.valnorex.sky.job.validator.model.BatchSubmitRequest;
import com.valnorex.sky.services.job.manager.domain.BatchSubmission;
import com.valnorex.sky.services.job.manager.domain.JobOutputReference;
import com.valnorex.sky.services.job.manager.domain.JobSubmission;
import com.valnorex.sky.services.job.manager.ports.exceptions.InvalidJobDetailException;
import com.valnorex.sky.workflow.api.WorkflowExecutorJobDefinition;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class BatchInterpreter
{

    private final ObjectMapper objectMapper;

    @Autowired
    public BatchInterpreter(ObjectMapper objectMapper)
    {
        this.objectMapper = objectMapper;
    }

    /**
     * Batch tag, priority and userId are copied into every JobSubmission, while the name and
     * failure strategy come from the job.
     */
    public BatchSubmission interpret(BatchSubmitRequest request, String userId) throws InvalidJobDetailException
    {
        Map<String, BatchJobSubmitRequest> jobsInRequest = request.getJobs();
        Map<String, JobSubmission> batchJobIdToJobSubmission = new HashMap<>();
        Map<String, String> jobDefinitions = new HashMap<>();
        Map<String, Set<String>> jobDependencies = new HashMap<>();
        Map<String, Set<String>> batchJobIdToRequiredTempFolders = new HashMap<>();
        for (Map.Entry<String, BatchJobSubmitRequest> job : jobsInRequest.entrySet())
        {
            String batchJobId = job.getKey();
            BatchJobSubmitRequest jobRequest = job.getValue();
            // Parse model/contract contents into domain objects for internal batch services
            jobDependencies.put(batchJobId, findJobDependencies(jobRequest, batchJobIdToRequiredTempFolders));
            batchJobIdToJobSubmission.put(batchJobId,
                    new JobSubmission(jobRequest.getJobName(), request.getTag(), userId, request.getBatchPriority(),
                            batchJobId, jobRequest.getFailureStrategy()));
            jobDefinitions.put(batchJobId,
                    createJsonJobDefinition(request, batchJobId, jobRequest.getJobDefinition()));
        }
        // Add dependencies to job request
        addDependencyOnEachJob(batchJobIdToJobSubmission, jobDependencies);
        // Add the required temp output folders to each job
        addRequiredTempFoldersForEachJob(batchJobIdToJobSubmission, batchJobIdToRequiredTempFolders);
        return new BatchSubmission(request.getBatchName(), request.getBatchDescription(), request.getTag(),
                request.getFailureStrategy(), batchJobIdToJobSubmission, jobDefinitions);
    }

    /**
     * Every key here is a referenced batch job id; if it is missing from the request, get returns
     * null and the call throws NullPointerException.
     */
    private void addRequiredTempFoldersForEachJob(Map<String, JobSubmission> batchJobIdToJobSubmission,
            Map<String, Set<String>> batchJobIdToRequiredTempFolders)
    {
        batchJobIdToRequiredTempFolders.forEach((batchJobId, requiredTempFolders) -> batchJobIdToJobSubmission
                .get(batchJobId).setRequiredOutputFoldersForDependentJobs(requiredTempFolders));
    }

    /**
     * Maps each job's referenced batch job ids to the matching submission ids; a referenced id
     * missing from the request fails with NullPointerException. Example: if B references A twice,
     * B's set is {A}, so B gets one id. Jobs with no references get an empty set.
     */
    private void addDependencyOnEachJob(Map<String, JobSubmission> jobs, Map<String, Set<String>> jobDependencies)
    {
        for (Map.Entry<String, Set<String>> batchJobIdAndDependencies : jobDependencies.entrySet())
        {
            Set<UUID> jobIdDependencySet = new HashSet<>();
            for (String dependencyBatchJobId : batchJobIdAndDependencies.getValue())
            {
                jobIdDependencySet.add(jobs.get(dependencyBatchJobId).getId());
            }
            jobs.get(batchJobIdAndDependencies.getKey()).setDependencies(jobIdDependencySet);
        }
    }

    /**
     * Only values that JobOutputReference.parse accepts count, and repeats collapse because both
     * collections are sets. Example: if job B has a value referring to folder out of job A, this
     * returns {A} and A's folder set gains out.
     */
    private Set<String> findJobDependencies(BatchJobSubmitRequest jobRequest,
            Map<String, Set<String>> batchJobIdToRequiredTempFolders)
    {
        Set<String> dependencies = new HashSet<>();
        for (List<String> parameterValueList : jobRequest.getJobDefinition().getParameters().values())
        {
            for (String parameterValue : parameterValueList)
            {
                Optional<JobOutputReference> jobOutputReference = JobOutputReference.parse(parameterValue);
                if (jobOutputReference.isPresent())
                {
                    dependencies.add(jobOutputReference.get().getBatchJobId());
                    // Record the referenced output folder as required from the referenced job

                    batchJobIdToRequiredTempFolders
                            .computeIfAbsent(jobOutputReference.get().getBatchJobId(), k -> new HashSet<>())
                            .add(jobOutputReference.get().getOutputFolder());
                }
            }
        }
        return dependencies;
    }

    /**
     * Combines the job's workflow URL, parameters and delete folders with the batch destination
     * URL and name, then serialises the result with the injected ObjectMapper.
     */
    private String createJsonJobDefinition(BatchSubmitRequest request, String jobKey,
            BatchJobDefinitionSubmitRequest batchJobDefinition)
    {
        // First create the workflow request specific to a particular workflow.
        WorkflowExecutorJobDefinition jobDefinition = new WorkflowExecutorJobDefinition(
                batchJobDefinition.getWorkflowUrl(), batchJobDefinition.getParameters(), request.getDestinationUrl(),
                batchJobDefinition.getDeleteFolders(), request.getBatchName());
        try
        {
            return objectMapper.writeValueAsString(jobDefinition);
        }
        catch (JsonProcessingException e)
        {
            // Rewraps the checked Jackson error as unchecked and names the batch job key.
            throw new IllegalStateException("Unable to interpret job " + jobKey + " in the batch definition", e);
        }
    }
}
