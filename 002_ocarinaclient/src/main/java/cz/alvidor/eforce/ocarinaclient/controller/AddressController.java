/*
 * Exposes GET /api/address/cangui, which takes the address mode currently held by SessionService
 * and turns it into a base URI through AddressService. That is the same base that CanGuiClient
 * prefixes its session paths with, so the answer follows whatever mode was last set on the
 * session.
 */
package cz.alvidor.eforce.ocarinaclient.controller;

import cz.alvidor.eforce.ocarinaclient.service.AddressService;
import cz.alvidor.eforce.ocarinaclient.service.SessionService;

import java.net.URI;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api/address")
public class AddressController {

    private AddressService service;
    private SessionService sessionService;

    @GetMapping("/cangui")
    public URI getCanGuiAddress() {
        return service.getCanGuiURI(sessionService.getCanGuiAddress());
    }

    @Autowired
    public void setService(AddressService service) {
        this.service = service;
    }

    @Autowired
    public void setSessionService(SessionService sessionService) {
        this.sessionService = sessionService;
    }

}
