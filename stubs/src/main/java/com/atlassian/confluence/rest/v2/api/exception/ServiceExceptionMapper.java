// Stand-in for the host's API: answers a service exception with a JSON error body.
package com.atlassian.confluence.rest.v2.api.exception;

import com.atlassian.confluence.api.service.exceptions.ServiceException;

import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.ext.ExceptionMapper;

import java.util.Map;

public abstract class ServiceExceptionMapper implements ExceptionMapper<ServiceException> {
    @Override
    public Response toResponse(ServiceException exception) {
        String message = exception.getMessage() == null ? "" : exception.getMessage();
        // This stub answers every service exception with 400. The host answers by the exception's
        // kind, such as 404 for not found.
        return Response.status(Response.Status.BAD_REQUEST)
                .type(MediaType.APPLICATION_JSON)
                .entity(Map.of("statusCode", 400, "message", message))
                .build();
    }

    protected abstract void _annotateThisClassWithProvider();
}
