/*
 * Single-constant enum implementing the platform's FunctionalArea interface for this module.
 */
package com.lanlafen.n6platform.eassist;

import com.markit.n6platform.server.core.incidents.FunctionalArea;

public enum EassistFunctionalArea implements FunctionalArea {
    INSTANCE
}
