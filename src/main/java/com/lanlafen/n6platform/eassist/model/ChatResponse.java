/*
 * Chat response body, written as {"reply": "..."} with the LLM's text.
 */
package com.lanlafen.n6platform.eassist.model;

public record ChatResponse(String reply) {
}
