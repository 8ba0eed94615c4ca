/*
 * Checks that the tools a workflow was built with are installed on the server at the same version.
 * The installed tools come from a retriever, picked once at construction by the scheme of the
 * configured URL. Validation looks each tool up by its class key in the retriever's map and
 * compares versions numerically. The same map is also exposed to callers.
 */
package com.valnorex.sky.job.validator;

import com.amazonaws.services.s3.AmazonS3;
import com.valnorex.sky.job.validator.exceptions.ValidationErrorException;
import com.valnorex.sky.job.validator.exceptions.ValidationStatusCode;
import com.valnorex.sky.job.validator.model.ServerCommandRefLoaded;
import com.valnorex.sky.workflow.model.WorkflowDescription;

import java.math.BigDecimal;
import java.util.Map;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class InstalledAlgoValidator {
    private final ServerCommandRefsLoadedRetriever serverCommandRefsLoadedRetriever;

    public InstalledAlgoValidator(@Value("${jobmanager.installed_algos}") String installedAlgosUrl, AmazonS3 s3Client) {
        this.serverCommandRefsLoadedRetriever = initializeServerCommandRefsLoadedRetriever(installedAlgosUrl, s3Client);
    }

    /**
     * Only the prefixes file: and s3: are accepted, matched case-sensitively at the start of the
     * URL. A null or any other URL fails with IllegalArgumentException, so the component is not
     * created. The S3 client is passed only to the s3: retriever.
     */
    static ServerCommandRefsLoadedRetriever initializeServerCommandRefsLoadedRetriever(String installedAlgosUrl, AmazonS3 s3Client) {
        if (installedAlgosUrl == null) {
            throw new IllegalArgumentException("installAlogsUrl was null");
        }
        if (installedAlgosUrl.startsWith("file:")) {
            return new ServerCommandRefsLoadedRetrieverFileImpl(installedAlgosUrl);
        } else if (installedAlgosUrl.startsWith("s3:")) {
            return new ServerCommandRefsLoadedRetrieverS3Impl(installedAlgosUrl, s3Client);
        } else {
            throw new IllegalArgumentException("Could not parse installAlogsUrl: " + installedAlgosUrl);
        }
    }

    public Map<String, ServerCommandRefLoaded> getServerCommandRefLoaded() {
        return serverCommandRefsLoadedRetriever.getServerCommandRefLoaded();
    }

    /**
     * Every tool listed in the workflow must be installed and match the installed version in value,
     * so "2" and "2.0" are the same version; the first tool that fails stops the check.
     */
    void validateInstalledAlgos(WorkflowDescription workflowDescription) {
        // The installed map is read once per call. Every tool is then looked up by its class key,
        // not by its name.
        Map<String, ServerCommandRefLoaded> idToServerCommandRef = serverCommandRefsLoadedRetriever.getServerCommandRefLoaded();
        for (WorkflowDescription.CreatedBy.ToolsUsed.Tool tool : workflowDescription.getCreatedBy().getToolsUsed().getTool()) {
            ServerCommandRefLoaded serverCommandRef = idToServerCommandRef.get(tool.getClassKey());
            if (serverCommandRef == null) {
                throw new ValidationErrorException(ValidationStatusCode.ALGO_NOT_INSTALLED_ON_SERVER,
                        "An algo used in the workflow is not installed in the Genomics Cloud Engine: " + toString(tool));
            } else if (!isSameVersion(serverCommandRef.getVersion(), tool.getVersion())) {
                throw new ValidationErrorException(ValidationStatusCode.WRONG_ALGO_VERSION,
                        "The version of an algo in the workflow does not match the version installled in the Genomics Cloud Engine. " +
                                "Installed version=" + serverCommandRef.getVersion() + ". Version in workflow: " + toString(tool));
            }
        }
    }

    /**
     * A workflow version that is missing or not a number never matches.
     */
    private static boolean isSameVersion(double installedVersion, String workflowVersion) {
        try {
            // BigDecimal.compareTo ignores scale, unlike equals, so an installed 2.0 and "2"
            // compare as 0. BigDecimal.valueOf goes through Double.toString, so an installed 2.1
            // stays 2.1 and matches "2.10" rather than the double's binary expansion.
            return workflowVersion != null && BigDecimal.valueOf(installedVersion).compareTo(new BigDecimal(workflowVersion)) == 0;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /**
     * Formats the tool for error messages as its id, version and name. The plugin's id, version
     * and name are added in parentheses only when the tool has a plugin.
     */
    private String toString(WorkflowDescription.CreatedBy.ToolsUsed.Tool tool) {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("id=").append(tool.getClassKey());
        stringBuilder.append(", version=").append(tool.getVersion());
        stringBuilder.append(", name=").append(tool.getName());

        WorkflowDescription.CreatedBy.ToolsUsed.Tool.Plugin plugin = tool.getPlugin();
        if (plugin != null) {
            stringBuilder.append(", plugin=(");
            stringBuilder.append("id=").append(plugin.getId());
            stringBuilder.append(", version=").append(plugin.getVersion());
            stringBuilder.append(", name=").append(plugin.getName());
            stringBuilder.append(")");
        }
        return stringBuilder.toString();
    }
}
