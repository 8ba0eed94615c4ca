/*
 * Describes one job of a batch: its name, tag, workflow URL, delete folders and parameters.
 * Setting the parameters also scans every string found in their values for job output references.
 * The parsed references are kept per parameter name, so they can be read later without parsing
 * again.
 */
package com.valnorex.sky.job.validator;

import com.valnorex.sky.job.validator.exceptions.ValidationErrorException;
import com.valnorex.sky.job.validator.exceptions.ValidationStatusCode;
import com.valnorex.sky.services.job.manager.domain.InvalidJobReferenceExpressionException;
import com.valnorex.sky.services.job.manager.domain.JobOutputReference;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

class DetailedBatchJob {

    private String jobName;
    private String jobTag;
    private String workflowUrl;

    /**
     * Both parameter maps stay null until setParameters is called. After that, the reference map
     * holds only names that have at least one reference.
     */
    private Map<String, List<String>> parameterNameToValues;
    private Map<String, List<JobOutputReference>> parameterNameToJobReferences;
    private List<String> deleteFolders;

    public void setJobName(String jobName) {
        this.jobName = jobName;
    }

    public void setJobTag(String jobTag) {
        this.jobTag = jobTag;
    }

    public void setWorkflowUrl(String workflowUrl) {
        this.workflowUrl = workflowUrl;
    }

    /**
     * Rebuilds the reference map from scratch on each call, and parameters must not be null. A
     * value that parse reports as no reference is skipped. A malformed reference aborts with
     * INVALID_JOB_OUTPUT_REFERENCE, and the reference map is left holding whatever was added
     * before it.
     */
    public void setParameters(Map<String, List<String>> parameters) {
        this.parameterNameToValues = parameters;
        this.parameterNameToJobReferences = new HashMap<>();
        parameters.forEach((name, values) -> {
            for (String value : extractStringValues(values)) {
                try {
                    Optional<JobOutputReference> jobOutputReference = JobOutputReference.parse(value);
                    if (jobOutputReference.isPresent()) {
                        parameterNameToJobReferences.computeIfAbsent(name, k -> new ArrayList<>()).add(jobOutputReference.get());
                    }
                } catch (InvalidJobReferenceExpressionException e) {
                    throw new ValidationErrorException(ValidationStatusCode.INVALID_JOB_OUTPUT_REFERENCE, e.getMessage(), e);
                }
            }
        });
    }

    /**
     * Flattens nested values depth first into their strings: a map contributes its keys and then
     * its values, a collection its elements, and anything else nothing. For example, ["a", {"k":
     * "v"}, 3] yields ["a", "k", "v"].
     */
    private List<String> extractStringValues(Object values) {
        List<String> result = new ArrayList<>();
        if (values instanceof String) {
            return Collections.singletonList((String) values);
        } else if (values instanceof Map) {
            Map<?, ?> keyValue = (Map<?, ?>) values;
            result.addAll(extractStringValues(keyValue.keySet()));
            result.addAll(extractStringValues(keyValue.values()));
        } else if (values instanceof Collection) {
            Collection<?> collection = (Collection<?>) values;
            for (Object element : collection) {
                result.addAll(extractStringValues(element));
            }
        }
        return result;
    }

    public void setDeleteFolders(List<String> deleteFolders) {
        this.deleteFolders = deleteFolders;
    }

    public String getJobName() {
        return jobName;
    }

    public String getJobTag() {
        return jobTag;
    }

    public String getWorkflowUrl() {
        return workflowUrl;
    }

    public Map<String, List<String>> getParameterNameToValues() {
        return parameterNameToValues;
    }

    public Map<String, List<JobOutputReference>> getParameterNameToJobReferences() {
        return parameterNameToJobReferences;
    }

    public List<String> getDeleteFolders() {
        return deleteFolders;
    }
}
