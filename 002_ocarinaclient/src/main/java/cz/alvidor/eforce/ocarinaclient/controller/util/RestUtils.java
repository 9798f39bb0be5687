package cz.alvidor.eforce.ocarinaclient.controller.util;

import java.net.URI;

import org.springframework.http.HttpHeaders;
import org.springframework.web.servlet.support.ServletUriComponentsBuilder;

public class RestUtils {

    /**
     * Appends specified path to request URI parses parameters into path variables and constructs URI location header.
     *
     * @param path              Path to be appended to current request URI
     * @param uriVariableValues URI variables
     * @return HTTP headers with location header
     */
    public static HttpHeaders createLocationHeaderFromCurrentUri(String path, Object... uriVariableValues) {
        // The assert is checked only when assertions are enabled. Without them, a null path goes
        // on to the builder.
        assert path != null;

        // This must run on a request thread, because fromCurrentRequestUri reads the bound
        // request. For example, /api/session with path "/{id}" and value 5 gives /api/session/5.
        URI location = ServletUriComponentsBuilder
                .fromCurrentRequestUri()
                .path(path)
                .buildAndExpand(uriVariableValues)
                .toUri();

        HttpHeaders headers = new HttpHeaders();

        // toASCIIString percent-encodes non-ASCII characters, which keeps the header value plain
        // ASCII.
        headers.set(HttpHeaders.LOCATION, location.toASCIIString());
        return headers;
    }
}
