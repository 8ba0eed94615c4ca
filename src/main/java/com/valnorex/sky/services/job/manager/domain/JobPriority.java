package com.valnorex.sky.services.job.manager.domain;

/**
 * The priority queue a job is placed in. ASAP runs first; HIGH, MEDIUM and LOW are then picked
 * with falling probability.
 */
public enum JobPriority
{
    /**
     * Declared in falling priority, so reordering the constants changes ordinal() and compareTo.
     */
    ASAP,
    HIGH,
    MEDIUM,
    LOW
}
