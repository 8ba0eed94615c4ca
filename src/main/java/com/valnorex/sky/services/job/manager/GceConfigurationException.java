package com.valnorex.sky.services.job.manager;

/**
 * The job manager's configuration could not be read.
 */
public class GceConfigurationException extends Exception
{
    /**
     * This exception is checked, so every caller of isSigningRequired must catch or declare it.
     */
    private static final long serialVersionUID = 1L;

    public GceConfigurationException(String message)
    {
        super(message);
    }
}
