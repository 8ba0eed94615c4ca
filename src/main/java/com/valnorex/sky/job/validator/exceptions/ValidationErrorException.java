/*
 * Unchecked exception that carries a ValidationStatusCode alongside its message, so a catcher can
 * read it through getStatusCode; the code is fixed at construction and may be null.
 */
package com.valnorex.sky.job.validator.exceptions;

public class ValidationErrorException extends RuntimeException
{
	private static final long serialVersionUID = -8923466808693362437L;

	private final ValidationStatusCode errorCode;
    
    public ValidationErrorException(ValidationStatusCode errorCode, String message)
    {
        super(message);
        this.errorCode = errorCode;
    }

    public ValidationErrorException(ValidationStatusCode errorCode, String message, Throwable cause)
    {
        super(message, cause);
        this.errorCode = errorCode;
    }

    public ValidationStatusCode getStatusCode()
    {
        return errorCode;
    }    
}
