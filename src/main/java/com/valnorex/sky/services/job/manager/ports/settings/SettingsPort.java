package com.valnorex.sky.services.job.manager.ports.settings;

import com.valnorex.sky.services.job.manager.GceConfigurationException;

/**
 * The job manager's settings. The job manager service implements this port and hands it to the
 * validators.
 */
public interface SettingsPort
{
    /**
     * True when the policy allows only signed URLs, not plain s3:// URIs, for workflows and
     * inputs.
     */
    boolean isSigningRequired() throws GceConfigurationException;
}
