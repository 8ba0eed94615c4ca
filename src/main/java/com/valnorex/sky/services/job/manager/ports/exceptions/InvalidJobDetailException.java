package com.valnorex.sky.services.job.manager.ports.exceptions;

/**
 * A job in a submission has details that cannot be turned into a job.
 */
public class InvalidJobDetailException extends Exception
{
    private static final long serialVersionUID = 1L;

    /**
     * Checked, unlike InvalidJobReferenceExpressionException, so callers must handle it.
     */
    public InvalidJobDetailException(String message)
    {
        super(message);
    }
}
