package com.telberia.confluence.plugins.restextender.exception;

import com.atlassian.confluence.rest.v2.api.exception.ServiceExceptionMapper;

import jakarta.ws.rs.ext.Provider;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Registered as a JAX-RS provider so the base service exception mapping applies to this plugin's
 * resources.
 */
@Provider
public class RestExceptionMapper extends ServiceExceptionMapper {
    private static final Logger log = LoggerFactory.getLogger(RestExceptionMapper.class);

    // Marker hook of the base mapper; this subclass carries the @Provider annotation.
    protected void _annotateThisClassWithProvider() {
    }

}
