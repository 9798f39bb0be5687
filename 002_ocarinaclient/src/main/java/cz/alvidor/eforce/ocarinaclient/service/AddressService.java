/*
 * Builds URIs for this application's own HTTP address and for the CANgui server's HTTP and
 * WebSocket endpoints, picking the configured local or remote host by the CanGuiAddress passed in;
 * only the remote host switches to https and wss, when cangui.remote.secure is true.
 */
package cz.alvidor.eforce.ocarinaclient.service;

import java.net.URI;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

@Service
public class AddressService {

    /**
     * Host addresses are configured without a scheme, since each method prepends one.
     */
    @Value("${cangui.local.address}")
    private String canGuiLocal;

    @Value("${cangui.remote.address}")
    private String canGuiRemote;

    @Value("${cangui.remote.secure}")
    private boolean remoteSecure;

    @Value("${server.port}")
    private int localPort;

    public enum CanGuiAddress {
        LOCAL,
        REMOTE
    }

    public AddressService() {
    }

    public URI getLocalURI() {
        return URI.create("http://localhost:" + localPort);
    }

    public URI getCanGuiURI(CanGuiAddress address) {
        if (address == CanGuiAddress.LOCAL) {
            return URI.create("http://" + canGuiLocal);
        } else {
            String protocol = remoteSecure ? "https://" : "http://";
            return URI.create(protocol + canGuiRemote);
        }
    }

    public URI getCanGuiWsURI(CanGuiAddress address) {
        if (address == CanGuiAddress.LOCAL) {
            return URI.create("ws://" + canGuiLocal + "/ws/session");
        } else {
            String protocol = remoteSecure ? "wss://" : "ws://";
            return URI.create(protocol + canGuiRemote + "/ws/session");
        }
    }


}
