package com.valnorex.sky.services.job.manager.domain;

import java.util.Optional;

/**
 * A reference from a parameter value to an output folder of another job in the same batch, written
 * as job-output://batchJobId/output/folder.
 */
public class JobOutputReference
{
    private static final String PREFIX = "job-output://";

    private final String batchJobId;
    private final String outputFolder;

    private JobOutputReference(String batchJobId, String outputFolder)
    {
        this.batchJobId = batchJobId;
        this.outputFolder = outputFolder;
    }

    /**
     * A value without the prefix is not a reference and gives an empty result. The folder keeps
     * its leading slash, so job-output://align/results gives the folder /results.
     */
    public static Optional<JobOutputReference> parse(String value)
    {
        // A null value is treated as plain text, not as a reference.
        if (value == null || !value.startsWith(PREFIX))
        {
            return Optional.empty();
        }
        String reference = value.substring(PREFIX.length());
        int slash = reference.indexOf('/');
        if (slash <= 0)
        {
            throw new InvalidJobReferenceExpressionException(
                    "A job output reference must name a Batch Job ID and an output folder: " + value);
        }
        return Optional.of(new JobOutputReference(reference.substring(0, slash), reference.substring(slash)));
    }

    public String getBatchJobId()
    {
        return batchJobId;
    }

    public String getOutputFolder()
    {
        return outputFolder;
    }
}
