/*
 * Mutable holder for one batch job's workflow definition: the workflow URL, named parameter value
 * lists and folders to delete, with value-based equality over all three.
 */
package com.valnorex.sky.job.validator.model;

import java.util.List;
import java.util.Map;

public class BatchJobDefinitionSubmitRequest
{

    private String workflowUrl;
    /**
     * Each key maps to a list of values; BatchInterpreter scans every value for references to
     * other jobs' outputs and passes the whole map into the workflow definition.
     */
    private Map<String, List<String>> parameters;
    private List<String> deleteFolders;

    /**
     * Leaves all three fields null until the setters run.
     */
    public BatchJobDefinitionSubmitRequest()
    {
        super();
    }

    public BatchJobDefinitionSubmitRequest(String workflowUrl, Map<String, List<String>> parameters,
            List<String> deleteFolders)
    {
        super();
        this.workflowUrl = workflowUrl;
        this.parameters = parameters;
        this.deleteFolders = deleteFolders;
    }

    public String getWorkflowUrl()
    {
        return workflowUrl;
    }

    public Map<String, List<String>> getParameters()
    {
        return parameters;
    }

    public List<String> getDeleteFolders()
    {
        return deleteFolders;
    }

    public void setWorkflowUrl(String workflowUrl)
    {
        this.workflowUrl = workflowUrl;
    }

    public void setParameters(Map<String, List<String>> parameters)
    {
        this.parameters = parameters;
    }

    public void setDeleteFolders(List<String> deleteFolders)
    {
        this.deleteFolders = deleteFolders;
    }

    /**
     * Combines the three fields in a fixed order with multiplier 31 and counts a null field as 0,
     * so it agrees with equals.
     */
    @Override
    public int hashCode()
    {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((deleteFolders == null) ? 0 : deleteFolders.hashCode());
        result = prime * result + ((parameters == null) ? 0 : parameters.hashCode());
        result = prime * result + ((workflowUrl == null) ? 0 : workflowUrl.hashCode());
        return result;
    }

    /**
     * Requires the exact same class, so a subclass instance never equals this one; two null fields
     * count as equal.
     */
    @Override
    public boolean equals(Object obj)
    {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        BatchJobDefinitionSubmitRequest other = (BatchJobDefinitionSubmitRequest) obj;
        if (deleteFolders == null)
        {
            if (other.deleteFolders != null)
                return false;
        }
        else if (!deleteFolders.equals(other.deleteFolders))
            return false;
        if (parameters == null)
        {
            if (other.parameters != null)
                return false;
        }
        else if (!parameters.equals(other.parameters))
            return false;
        if (workflowUrl == null)
        {
            if (other.workflowUrl != null)
                return false;
        }
        else if (!workflowUrl.equals(other.workflowUrl))
            return false;
        return true;
    }
}
