/*
 * Receives a SystemResourceMonitor and a MainResource value as its resource policy.
 */
package com.samsung.sdraw;

interface ResourceListener {
    void setResourceMonitor(SystemResourceMonitor resourceMonitor);

    void setResourcePolicy(SystemResourceMonitor.MainResource mainResource);
}
