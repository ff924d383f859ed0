package com.ralrelix.context;

import com.ralrelix.internal.stats.reporting.StatsReporter;
import com.ralrelix.proximity.core.service.client.ProximityServiceClient;

/**
 * Holds the service clients of the SDK.
 */
public final class Services {
    private static final Services instance = new Services();

    private ProximityServiceClient serviceClient;
    private StatsReporter statsReporter;

    private Services() {
    }

    public static Services getInstance() {
        return instance;
    }

    public ProximityServiceClient getServiceClient() {
        return serviceClient;
    }

    public void setServiceClient(ProximityServiceClient serviceClient) {
        this.serviceClient = serviceClient;
    }

    public StatsReporter getStatsReporter() {
        return statsReporter;
    }

    public void setStatsReporter(StatsReporter statsReporter) {
        this.statsReporter = statsReporter;
    }
}
