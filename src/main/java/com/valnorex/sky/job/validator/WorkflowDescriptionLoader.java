package com.valnorex.sky.job.validator;

import com.valnorex.sky.utilities.url.CloudDataPointer;
import com.valnorex.sky.workflow.model.WorkflowDescription;

/**
 * Reads the workflow description out of a .cpw workflow file. A failure is thrown as a
 * ValidationErrorException whose status code says what went wrong.
 */
public interface WorkflowDescriptionLoader {
    /**
     * A missing object, refused access, or an absent or invalid description entry is each thrown
     * with its own status code.
     */
    WorkflowDescription loadFromCPW(CloudDataPointer cloudDataPointer);
}
