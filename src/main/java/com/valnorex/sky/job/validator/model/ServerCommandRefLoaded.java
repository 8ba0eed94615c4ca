package com.valnorex.sky.job.validator.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * An algorithm installed on the server, as listed in the installed-algorithms JSON.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ServerCommandRefLoaded
{
    /**
     * Read from a JSON number; other fields of an entry are ignored.
     */
    private double version;

    public double getVersion()
    {
        return version;
    }
}
