/*
 * Sends session create, update and refresh requests to a remote service over a shared WebClient,
 * building each URL from the base URI that AddressService returns for the chosen address. Each
 * method returns a lazy Mono that makes the HTTP call only when subscribed and decodes the JSON
 * reply into an OcarinaSession. Both collaborators arrive through setter injection, so they must
 * be set before any method is called.
 */
package cz.alvidor.eforce.ocarinaclient.client;

import cz.alvidor.eforce.ocarinaclient.model.OcarinaSession;
import cz.alvidor.eforce.ocarinaclient.service.AddressService;

import java.net.URI;
import java.util.UUID;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.security.oauth2.client.OAuth2AuthorizedClient;
import org.springframework.security.oauth2.client.web.reactive.function.client.ServerOAuth2AuthorizedClientExchangeFilterFunction;
import org.springframework.stereotype.Component;
import org.springframework.web.reactive.function.client.WebClient;

import reactor.core.publisher.Mono;

@Component
public class CanGuiClient {

    private WebClient client;
    private AddressService addressService;

    /**
     * POSTs the session to the base URI plus /api/session; with retrieve(), a 4xx or 5xx reply
     * reaches the subscriber as an error signal instead of a session.
     */
    public Mono<OcarinaSession> createSession(AddressService.CanGuiAddress address, OcarinaSession session) {
        return client.post()
                .uri(URI.create(addressService.getCanGuiURI(address) + "/api/session"))
                .bodyValue(session)
                .accept(MediaType.APPLICATION_JSON)
                .retrieve()
                .bodyToMono(OcarinaSession.class);
    }

    public Mono<OcarinaSession> updateSession(AddressService.CanGuiAddress address, UUID id, OcarinaSession session) {
        return client.put()
                .uri(URI.create(addressService.getCanGuiURI(address) + "/api/session/" + id))
                .bodyValue(session)
                .accept(MediaType.APPLICATION_JSON)
                .retrieve()
                .bodyToMono(OcarinaSession.class);
    }

    /**
     * Sends a PUT with no body to the session's refresh path; the authorized client rides along as
     * a request attribute, so an OAuth2 exchange filter registered on the WebClient, if any, can
     * use its access token.
     */
    public Mono<OcarinaSession> refreshSession(AddressService.CanGuiAddress address, UUID id,
            OAuth2AuthorizedClient authorizedClient) {
        return client.put()
                .uri(URI.create(addressService.getCanGuiURI(address) + "/api/session/" + id + "/refresh"))
                .attributes(ServerOAuth2AuthorizedClientExchangeFilterFunction.oauth2AuthorizedClient(authorizedClient))
                .accept(MediaType.APPLICATION_JSON)
                .retrieve()
                .bodyToMono(OcarinaSession.class);
    }

    @Autowired
    public void setClient(WebClient client) {
        this.client = client;
    }

    @Autowired
    public void setAddressService(AddressService addressService) {
        this.addressService = addressService;
    }

}
