// Stand-in for the N6 platform server's functional area of an incident.
package com.markit.n6platform.server.core.incidents;

public interface FunctionalArea {
}
