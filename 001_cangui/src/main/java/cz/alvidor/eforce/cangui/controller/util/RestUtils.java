/*
 * Builds a Location header by appending a path to the URI of the current servlet request, filling
 * its placeholders in order.
 */
package cz.alvidor.eforce.cangui.controller.util;

import java.net.URI;

import org.springframework.http.HttpHeaders;
import org.springframework.web.servlet.support.ServletUriComponentsBuilder;

public class RestUtils {

    public static HttpHeaders createLocationHeaderFromCurrentUri(String path, Object... uriVariableValues) {
        assert (path != null);
        // For example, request /api/session with path "/{id}" and value 42 gives /api/session/42.
        URI location = ServletUriComponentsBuilder.fromCurrentRequestUri().path(path).buildAndExpand(uriVariableValues).toUri();
        HttpHeaders headers = new HttpHeaders();
        headers.set(HttpHeaders.LOCATION, location.toASCIIString());
        return headers;
    }
}
