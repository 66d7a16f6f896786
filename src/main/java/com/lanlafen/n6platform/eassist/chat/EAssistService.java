/*
 * Chat resource at /chat. It wraps the validated message as a single user message in a
 * chat-completions request and posts it to the URL in Eassist.llm.url. The first choice's message
 * content comes back as the reply, and failures of the outgoing call propagate as exceptions.
 */
package com.lanlafen.n6platform.eassist.chat;

import com.fasterxml.jackson.databind.JsonNode;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.markit.n6platform.server.core.config.ModuleProperty;
import com.markit.n6platform.server.core.config.types.StringConfig;
import com.lanlafen.n6platform.eassist.model.ChatRequest;
import com.lanlafen.n6platform.eassist.model.ChatResponse;

import java.util.List;
import java.util.Map;

import jakarta.validation.Valid;
import jakarta.validation.constraints.NotNull;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.client.Client;
import jakarta.ws.rs.client.ClientBuilder;
import jakarta.ws.rs.client.Entity;
import jakarta.ws.rs.core.MediaType;

@Singleton
@Path("/chat")
public class EAssistService {
    private final StringConfig llmUrl;
    private final Client client = ClientBuilder.newClient();

    @Inject
    public EAssistService(@ModuleProperty("Eassist.llm.url") StringConfig llmUrl) {
        this.llmUrl = llmUrl;
    }

    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public ChatResponse chat(@Valid @NotNull ChatRequest request) {
        // For the message "Sum A1:A3" the body sent is {"messages":[{"role":"user","content":"Sum
        // A1:A3"}]}.
        Map<String, Object> completionRequest = Map.of("messages", List.of(Map.of("role", "user", "content", request.message())));
        // A post with a response type throws a ProcessingException when no connection can be made,
        // and a WebApplicationException for a non-2xx answer.
        JsonNode completion = client.target(llmUrl.get())
                .request(MediaType.APPLICATION_JSON)
                .post(Entity.json(completionRequest), JsonNode.class);
        // An absent path gives a missing node whose asText is empty, so an unexpected answer shape
        // yields an empty reply, not an error.
        return new ChatResponse(completion.at("/choices/0/message/content").asText());
    }
}
