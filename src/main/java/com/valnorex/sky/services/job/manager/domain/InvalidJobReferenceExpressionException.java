package com.valnorex.sky.services.job.manager.domain;

/**
 * A parameter value starts like a job output reference but does not name both a batch job id and
 * an output folder.
 */
public class InvalidJobReferenceExpressionException extends RuntimeException
{
    private static final long serialVersionUID = 1L;

    /**
     * Unchecked, so it passes out of JobOutputReference.parse without a throws clause.
     */
    public InvalidJobReferenceExpressionException(String message)
    {
        super(message);
    }
}
