/*
 * Keeps one CANgui session and the attached devices, and carries CAN traffic between them. create
 * registers the session through CanGuiClient, then opens a STOMP connection over WebSocket to the
 * chosen server, with a bearer token for the remote one; once connected, a refresh runs every half
 * session timeout. stop disconnects STOMP, clears the session and cancels the refresh; switching
 * server address stops a live session first. send routes incoming frames to the STOMP destination
 * named after the session ID and outgoing frames to the device on the matching bus.
 */
package cz.alvidor.eforce.ocarinaclient.service;

import cz.alvidor.eforce.ocarinaclient.client.CanGuiClient;
import cz.alvidor.eforce.ocarinaclient.exception.InvalidDataException;
import cz.alvidor.eforce.ocarinaclient.model.CanMessage;
import cz.alvidor.eforce.ocarinaclient.model.Ocarina;
import cz.alvidor.eforce.ocarinaclient.model.OcarinaSession;
import cz.alvidor.eforce.ocarinaclient.security.SecurityUtils;
import cz.alvidor.eforce.ocarinaclient.util.OcarinaSessionHandler;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ScheduledFuture;

import javax.annotation.PreDestroy;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.messaging.converter.MappingJackson2MessageConverter;
import org.springframework.messaging.simp.stomp.StompSession;
import org.springframework.scheduling.TaskScheduler;
import org.springframework.security.core.context.SecurityContext;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.oauth2.client.OAuth2AuthorizedClient;
import org.springframework.security.oauth2.client.OAuth2AuthorizedClientService;
import org.springframework.security.oauth2.client.authentication.OAuth2AuthenticationToken;
import org.springframework.stereotype.Service;
import org.springframework.util.concurrent.ListenableFuture;
import org.springframework.web.socket.WebSocketHttpHeaders;
import org.springframework.web.socket.client.WebSocketClient;
import org.springframework.web.socket.client.standard.StandardWebSocketClient;
import org.springframework.web.socket.messaging.WebSocketStompClient;

@Service
public class SessionService {

    private static final Logger logger = LoggerFactory.getLogger(SessionService.class);

    private CanGuiClient client;
    private AddressService addressService;
    private OcarinaService ocarinaService;
    /**
     * Non-null from create until stop or a failed STOMP connect; create, update and stop check it
     * to enforce that order.
     */
    private OcarinaSession session;
    private Map<String, Ocarina> ocarinas = new HashMap<>();
    private AddressService.CanGuiAddress canGuiAddress = AddressService.CanGuiAddress.REMOTE;
    private OAuth2AuthorizedClientService clientService;
    /**
     * Loaded only when connecting to the REMOTE server, and passed to every session refresh.
     */
    private OAuth2AuthorizedClient ownerClient;
    private StompSession stompSession;
    private TaskScheduler scheduler;
    private ScheduledFuture<?> refreshTask;

    /**
     * The refresh period is half of this in milliseconds, by integer division: 60000 refreshes
     * every 30000 ms.
     */
    @Value("${ocarina.session.timeout}")
    private int sessionTimeout;

    public SessionService() {
    }

    /**
     * stop runs only when a STOMP session is set, since stop throws if no session was created;
     * devices are disconnected in either case.
     */
    @PreDestroy
    public void shutdownCallback() {
        logger.info("Shutting down Session Service");
        if (stompSession != null) {
            stop();
        }
        ocarinas.values().forEach(o -> ocarinaService.disconnect(o));
    }

    /**
     * Incoming messages go to the session's stomp destination and are dropped while none is
     * connected. Each device's listener thread sends here, and the stomp session takes one write
     * at a time, so incoming sends are made one by one. Outgoing ones go to the device whose bus
     * matches.
     */
    public void send(CanMessage message) {
        if (message.getDirection() == CanMessage.Direction.INCOMING) {
            synchronized (this) {
                if (stompSession != null && stompSession.isConnected()) {
                    // A session ID of abc gives the destination /abc.
                    stompSession.send("/" + session.getId(), message);
                }
            }
        } else {
            // No device on that bus gives null here, and sendMessage then throws
            // InvalidDataException.
            ocarinaService.sendMessage(getOcarina(message.getBus()), message);
        }
    }

    /**
     * Devices are keyed by system port name, so adding a second Ocarina for the same port replaces
     * the first; removing one does not disconnect it.
     */
    public void addOcarina(Ocarina ocarina) {
        if (ocarina != null) {
            logger.info("Adding Ocarina - Port {}", ocarina.getPort().getSystemPortName());
            ocarinas.put(ocarina.getPort().getSystemPortName(), ocarina);
        }
    }

    public void removeOcarina(Ocarina ocarina) {
        if (ocarina != null) {
            logger.info("Removing Ocarina - Port {}", ocarina.getPort().getSystemPortName());
            ocarinas.remove(ocarina.getPort().getSystemPortName());
        }
    }

    public Ocarina getOcarina(String systemPortName) {
        return ocarinas.get(systemPortName);
    }

    /**
     * Returns the first device whose bus equals busId; HashMap order decides which when two share
     * a bus.
     */
    public Ocarina getOcarina(Integer busId) {
        if (busId == null) {
            return null;
        }
        return ocarinas.values().stream().filter(o -> busId.equals(o.getBus())).findFirst().orElse(null);
    }

    /**
     * The live map is returned, so callers see and can change the registered devices.
     */
    public Map<String, Ocarina> getOcarinas() {
        return ocarinas;
    }

    public OcarinaSession create(OcarinaSession session) {
        if (this.session == null) {
            logger.info("Creating new Ocarina Session");
            session.setOwner(SecurityUtils.getCurrentUser());
            // block() waits here for the server's reply, and the returned session, with its server
            // ID, replaces the argument.
            session = client.createSession(canGuiAddress, session).block();
            logger.info("Session ID is {}", session.getId());
            this.session = session;

            // The STOMP connect finishes asynchronously, so create returns before stompSession is
            // set and incoming messages are dropped until then.
            initializeStompSession().addCallback(
                    connected -> {
                        if (this.session == null) {
                            // The session was stopped while connecting, so nothing is refreshed.
                            connected.disconnect();
                            return;
                        }
                        logger.info("Initialized Stomp session successfully");
                        this.stompSession = connected;
                        this.refreshTask = scheduler.scheduleAtFixedRate(() -> {
                            logger.info("Refreshing Ocarina Session");
                            // this.session is read on each run, so the ID comes from the session
                            // held at refresh time.
                            client.refreshSession(canGuiAddress, this.session.getId(), ownerClient).subscribe();
                        }, sessionTimeout / 2);
                    },
                    failure -> {
                        logger.warn("Failed to initialize Stomp session");
                        // Clearing the session lets create be called again after a failed connect.
                        this.ownerClient = null;
                        this.session = null;
                    });
            return this.session;
        } else {
            throw InvalidDataException.create("Ocarina Session already created");
        }
    }

    public OcarinaSession update(OcarinaSession session) {
        if (this.session != null) {
            logger.info("Updating Ocarina Session");
            session.setOwner(SecurityUtils.getCurrentUser());
            // The update targets the existing session ID and the server's reply replaces the held
            // session; the owner is reset to the current user.
            session = client.updateSession(canGuiAddress, this.session.getId(), session).block();
            this.session = session;
            return session;
        } else {
            throw InvalidDataException.create("You must first create an Ocarina Session before being able to update it");
        }
    }

    public void stop() {
        if (session != null) {
            logger.info("Stopping Ocarina Session");
            if (stompSession != null) {
                try {
                    // Disconnect errors are ignored so the fields below are still cleared.
                    stompSession.disconnect();
                } catch (Exception ignore) {
                }
            }
            this.stompSession = null;
            this.session = null;
            if (refreshTask != null) {
                // Cancelling with true interrupts a refresh that is running; cancelling an already
                // cancelled future has no effect.
                refreshTask.cancel(true);
            }
        } else {
            throw InvalidDataException.create("Cannot stop Ocarina Session that has not been created yet");
        }
    }

    /**
     * A new WebSocket and STOMP client is built per call, with Jackson converting payloads and the
     * shared scheduler given to the STOMP client for heartbeats.
     */
    private ListenableFuture<StompSession> initializeStompSession() {
        logger.info("Initializing Ocarina Session (Stomp Session)");
        WebSocketClient client = new StandardWebSocketClient();
        WebSocketStompClient stompClient = new WebSocketStompClient(client);
        stompClient.setMessageConverter(new MappingJackson2MessageConverter());
        stompClient.setTaskScheduler(scheduler);
        OcarinaSessionHandler sessionHandler = new OcarinaSessionHandler(session.getId(), this);

        WebSocketHttpHeaders headers = new WebSocketHttpHeaders();
        if (canGuiAddress == AddressService.CanGuiAddress.REMOTE) {
            // The current authentication must be an OAuth2AuthenticationToken, read from the
            // calling thread's security context, so this must run on the thread that called
            // create.
            SecurityContext context = SecurityContextHolder.getContext();
            OAuth2AuthenticationToken oauthToken = (OAuth2AuthenticationToken) context.getAuthentication();
            ownerClient = clientService.loadAuthorizedClient(
                    oauthToken.getAuthorizedClientRegistrationId(), oauthToken.getName());
            String accessToken = ownerClient.getAccessToken().getTokenValue();
            headers.add("Authorization", "Bearer " + accessToken);
        }
        return stompClient.connect(addressService.getCanGuiWsURI(canGuiAddress).toString(), headers, sessionHandler);
    }

    public AddressService.CanGuiAddress getCanGuiAddress() {
        return canGuiAddress;
    }

    public void setCanGuiAddress(AddressService.CanGuiAddress canGuiAddress) {
        // Choosing the current address again does nothing; a real switch stops a live session
        // first, so no STOMP connection or refresh stays on the old server.
        if (canGuiAddress != this.canGuiAddress) {
            logger.info("Switching to {} CANgui server", canGuiAddress);
            if (session != null) {
                stop();
            }
            this.canGuiAddress = canGuiAddress;
        }
    }

    public OcarinaSession getSession() {
        return session;
    }

    @Autowired
    public void setClient(CanGuiClient client) {
        this.client = client;
    }

    @Autowired
    public void setAddressService(AddressService addressService) {
        this.addressService = addressService;
    }

    @Autowired
    public void setClientService(OAuth2AuthorizedClientService clientService) {
        this.clientService = clientService;
    }

    @Autowired
    public void setOcarinaService(OcarinaService ocarinaService) {
        this.ocarinaService = ocarinaService;
    }

    @Autowired
    public void setScheduler(TaskScheduler scheduler) {
        this.scheduler = scheduler;
    }
}
