/*
 * Chat request body; a null, empty or whitespace-only message fails validation.
 */
package com.lanlafen.n6platform.eassist.model;

import jakarta.validation.constraints.NotBlank;

public record ChatRequest(@NotBlank String message) {
}
