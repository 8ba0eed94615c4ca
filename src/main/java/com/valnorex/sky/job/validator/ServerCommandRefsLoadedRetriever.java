package com.valnorex.sky.job.validator;

import com.valnorex.sky.job.validator.model.ServerCommandRefLoaded;

import java.util.Map;

/**
 * Reads which algorithms are installed on the server, keyed by the algorithm's class key.
 */
public interface ServerCommandRefsLoadedRetriever {
    /**
     * Keys are class keys; each value carries the installed version.
     */
    Map<String, ServerCommandRefLoaded> getServerCommandRefLoaded();
}
