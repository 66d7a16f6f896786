/*
 * Supplies Jersey with one shared Jackson ObjectMapper for every type. Unknown JSON properties are
 * ignored on input, and null fields are left out on output. Modules found by service loading are
 * registered, and the Java time, parameter-names and JDK 8 modules are added explicitly.
 */
package com.lanlafen.n6platform.eassist.rest;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.datatype.jdk8.Jdk8Module;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;
import com.fasterxml.jackson.module.paramnames.ParameterNamesModule;

import jakarta.ws.rs.ext.ContextResolver;
import jakarta.ws.rs.ext.Provider;

@Provider
public class ObjectMapperProvider implements ContextResolver<ObjectMapper> {

    private final ObjectMapper objectMapper;

    public ObjectMapperProvider() {
        this.objectMapper = createDefaultMapper();
    }

    @Override
    public ObjectMapper getContext(Class<?> type) {
        return objectMapper;
    }

    private static ObjectMapper createDefaultMapper() {
        ObjectMapper objectMapper = new ObjectMapper();
        objectMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        objectMapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);
        objectMapper.findAndRegisterModules();
        // Jackson by default skips a module already registered under the same type id, so these
        // explicit registrations do not duplicate ones found by service loading.
        objectMapper.registerModules(new JavaTimeModule(), new ParameterNamesModule(), new Jdk8Module());

        return objectMapper;
    }
}
