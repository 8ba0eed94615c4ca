/*
 * Unchecked exception for failures inside the validator itself; the cause-only constructor reuses
 * the cause's own message.
 */
package com.valnorex.sky.job.validator.exceptions;

public class InternalValidationErrorException extends RuntimeException
{
	private static final long serialVersionUID = 1L;

	public InternalValidationErrorException(String message)
    {
        super(message);
    }
	
	public InternalValidationErrorException(String message, Throwable cause)
    {
        super(message, cause);
    }

    /**
     * A null cause throws NullPointerException here, because its message is read while building
     * the super call.
     */
    public InternalValidationErrorException(Throwable cause)
    {
        super(cause.getMessage(), cause);
    }
}
