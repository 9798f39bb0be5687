/*
 * Manages ocarinas, serial devices named by their system port name, over REST under /api/ocarina.
 * Listing available ports and connecting go through OcarinaService. Every other endpoint first
 * looks the ocarina up in SessionService and throws NotFoundException if it is absent, so a device
 * must be connected before it can be configured or queried. Configuration endpoints return the
 * same session-held Ocarina object. Query endpoints only send the request and return no body.
 */
package cz.alvidor.eforce.ocarinaclient.controller;

import com.fazecast.jSerialComm.SerialPort;

import cz.alvidor.eforce.ocarinaclient.exception.InvalidDataException;
import cz.alvidor.eforce.ocarinaclient.exception.NotFoundException;
import cz.alvidor.eforce.ocarinaclient.model.Bitrate;
import cz.alvidor.eforce.ocarinaclient.model.Ocarina;
import cz.alvidor.eforce.ocarinaclient.service.OcarinaService;
import cz.alvidor.eforce.ocarinaclient.service.SessionService;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api/ocarina")
public class OcarinaController {

    private OcarinaService service;
    private SessionService sessionService;

    @GetMapping(produces = MediaType.APPLICATION_JSON_VALUE)
    public Map<String, Ocarina> getSyncedOcarinas() {
        // Connect and disconnect also return this map, so their responses show the session after
        // the change.
        return sessionService.getOcarinas();
    }

    @GetMapping(value = "/available", produces = MediaType.APPLICATION_JSON_VALUE)
    public List<String> getConnectedOcarinas() {
        // Lists the port names the service currently detects, whether or not they are in the
        // session; these names are what the /{name} endpoints accept.
        return service.getConnectedOcarinasStream()
                .map(SerialPort::getSystemPortName)
                .collect(Collectors.toList());
    }

    /**
     * Lookup goes through the service because the ocarina is not in the session yet. The port is
     * opened and the ocarina joins the session before the version and error flags are queried, so
     * the port listener finds it when the replies arrive. Forwarding is enabled last.
     */
    @PostMapping("/{name}")
    public Map<String, Ocarina> connectOcarina(@PathVariable String name) throws InvalidDataException {
        Ocarina ocarina = service.getOcarinaBySystemPortName(name);
        if (ocarina == null) {
            throw NotFoundException.create("Ocarina", name);
        }

        service.connect(ocarina);
        sessionService.addOcarina(ocarina);

        service.queryVersion(ocarina);
        service.queryErrorFlags(ocarina);
        service.enableReceivedDataForwarding(ocarina, true);

        return getSyncedOcarinas();
    }

    @DeleteMapping("/{name}")
    public Map<String, Ocarina> disconnectOcarina(@PathVariable String name) {
        // The lookup throws before anything is closed if the name is not in the session. The port
        // is then disconnected before the ocarina is dropped from the session.
        Ocarina ocarina = getOcarina(name);
        service.disconnect(ocarina);
        sessionService.removeOcarina(ocarina);

        return getSyncedOcarinas();
    }

    @PutMapping("/{name}/bus")
    public Ocarina setBus(@PathVariable String name, @RequestBody(required = false) Integer busId) {
        Ocarina ocarina = getOcarina(name);
        ocarina.setBus(busId);

        return ocarina;
    }

    @PutMapping("/{name}/bitrate")
    public Ocarina setBitrate(@PathVariable String name, @RequestBody Bitrate bitrate) {
        Ocarina ocarina = getOcarina(name);
        // Unlike the bus, the bitrate is handed to the service rather than set on the object
        // directly.
        service.setBitrate(ocarina, bitrate);

        return ocarina;
    }

    @PutMapping("/{name}/loopback")
    public Ocarina setLoopback(@PathVariable String name, @RequestBody boolean loopback) {
        Ocarina ocarina = getOcarina(name);
        service.enableLoopbackMode(ocarina, loopback);

        return ocarina;
    }

    @PutMapping("/{name}/silent")
    public Ocarina setSilent(@PathVariable String name, @RequestBody boolean silent) {
        Ocarina ocarina = getOcarina(name);
        service.enableSilentMode(ocarina, silent);

        return ocarina;
    }

    @GetMapping("/{name}/errors")
    public void queryErrors(@PathVariable String name) {
        // The flags are not part of this response; the endpoint returns no body.
        Ocarina ocarina = getOcarina(name);
        service.queryErrorFlags(ocarina);
    }

    @GetMapping("/{name}/version")
    public void queryVersion(@PathVariable String name) {
        service.queryVersion(getOcarina(name));
    }

    @GetMapping("/{name}/config")
    public void queryConfig(@PathVariable String name) {
        service.queryConfig(getOcarina(name));
    }

    @GetMapping("/{name}/counters")
    public void queryCounters(@PathVariable String name) {
        service.queryCounters(getOcarina(name));
    }

    @DeleteMapping("/{name}/counters")
    public void resetCounters(@PathVariable String name) {
        service.resetCounters(getOcarina(name));
    }

    /**
     * Shared lookup for every endpoint except connect: only ocarinas already in the session are
     * found. NotFoundException is unchecked, since no method here declares it.
     */
    public Ocarina getOcarina(String systemPortName) {
        Ocarina ocarina = sessionService.getOcarina(systemPortName);
        if (ocarina == null) {
            throw NotFoundException.create("Ocarina", systemPortName);
        }

        return ocarina;
    }

    @Autowired
    public void setService(OcarinaService service) {
        this.service = service;
    }

    @Autowired
    public void setSessionService(SessionService sessionService) {
        this.sessionService = sessionService;
    }

}
