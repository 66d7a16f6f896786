// Stand-in for the N6 platform server's incident tracker: it logs the incident.
package com.markit.n6platform.server.core.incidents;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class IncidentTracker {
    public void track(Class<?> source, String message, String details, FunctionalArea area, Exception exception) {
        log.error("Incident in {} ({}): {} {}", source.getSimpleName(), area, message, details, exception);
    }
}
