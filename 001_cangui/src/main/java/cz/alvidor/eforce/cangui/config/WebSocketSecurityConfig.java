/*
 * Sets up a STOMP broker over WebSocket at /ws/session and routes every inbound client frame
 * through SessionAuthorizationInterceptor, which does the per-session access checks. Spring
 * Security's own message rules permit everything. The simple broker and the application
 * destination prefixes are both empty, so they match every destination. A SEND can therefore reach
 * the @MessageMapping handlers while subscriptions are served by the broker. The scheduler and
 * interceptor arrive through setter injection and are used only inside the configure callbacks. A
 * custom error handler turns refusals thrown by the interceptor into STOMP ERROR frames that carry
 * the refusal's reason.
 */
package cz.alvidor.eforce.cangui.config;

import cz.alvidor.eforce.cangui.security.SessionAuthorizationInterceptor;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Configuration;
import org.springframework.lang.Nullable;
import org.springframework.messaging.Message;
import org.springframework.messaging.simp.config.ChannelRegistration;
import org.springframework.messaging.simp.config.MessageBrokerRegistry;
import org.springframework.messaging.simp.stomp.StompHeaderAccessor;
import org.springframework.messaging.support.ChannelInterceptor;
import org.springframework.messaging.support.MessageBuilder;
import org.springframework.scheduling.TaskScheduler;
import org.springframework.security.config.annotation.web.messaging.MessageSecurityMetadataSourceRegistry;
import org.springframework.security.config.annotation.web.socket.AbstractSecurityWebSocketMessageBrokerConfigurer;
import org.springframework.web.socket.config.annotation.EnableWebSocketMessageBroker;
import org.springframework.web.socket.config.annotation.StompEndpointRegistry;
import org.springframework.web.socket.messaging.StompSubProtocolErrorHandler;
import org.springframework.web.socket.server.RequestUpgradeStrategy;
import org.springframework.web.socket.server.standard.TomcatRequestUpgradeStrategy;
import org.springframework.web.socket.server.support.DefaultHandshakeHandler;

@Configuration
@EnableWebSocketMessageBroker
public class WebSocketSecurityConfig extends AbstractSecurityWebSocketMessageBrokerConfigurer {
    /**
     * Drives the broker heartbeats; without a scheduler the broker cannot send or check them.
     */
    private TaskScheduler scheduler;
    /**
     * Registered on the inbound channel so every frame from a client passes its preSend before any
     * handler sees it.
     */
    private SessionAuthorizationInterceptor interceptor;
    /**
     * Pages of other origins that may open /ws/session; CANgui's own page always may, and so may
     * clients that send no Origin header, such as the Ocarina client.
     */
    @Value("${websocket.allowed-origins:}")
    private String[] allowedOrigins;

    @Override
    public void configureMessageBroker(MessageBrokerRegistry config) {
        // Each side promises a heartbeat every 10 000 ms and expects one from the other every 10
        // 000 ms, which lets dead connections be noticed.
        config.enableSimpleBroker("")
                .setTaskScheduler(scheduler)
                .setHeartbeatValue(new long[] {10000, 10000});

        // With an empty prefix a SEND to /{id} is matched by SessionController.sendMessage, which
        // rebroadcasts it to /session/{id}.
        config.setApplicationDestinationPrefixes("");
    }

    @Override
    public void registerStompEndpoints(StompEndpointRegistry registry) {
        // One upgrade strategy is shared by both endpoint registrations below.
        final RequestUpgradeStrategy upgradeStrategy = new TomcatRequestUpgradeStrategy();

        // SockJS variant for browsers that need the fallback transports.
        registry.addEndpoint("/ws/session")
                .setHandshakeHandler(new DefaultHandshakeHandler(upgradeStrategy))
                .setAllowedOrigins(allowedOrigins)
                .withSockJS();

        // The same path registered again without SockJS, so clients that speak plain WebSocket
        // connect directly.
        registry.addEndpoint("/ws/session")
                .setHandshakeHandler(new DefaultHandshakeHandler(upgradeStrategy))
                .setAllowedOrigins(allowedOrigins);

        registry.setErrorHandler(new StompSubProtocolErrorHandler() {
            @Override
            protected Message<byte[]> handleInternal(StompHeaderAccessor errorHeaderAccessor, byte[] errorPayload, @Nullable Throwable cause, @Nullable StompHeaderAccessor clientHeaderAccessor) {
                // A refusal comes wrapped, so its reason is the cause's message; any other error
                // keeps its own message.
                if (cause != null && cause.getCause() != null) {
                    // For example, the interceptor's AccessDeniedException arrives wrapped in a
                    // delivery exception. Its text, such as "... is unauthorized to join session
                    // ...", becomes the message header of the ERROR frame.
                    errorHeaderAccessor.setMessage(cause.getCause().getMessage());
                }

                // Rebuilds the frame so the modified headers are the ones sent to the client.
                return MessageBuilder.createMessage(errorPayload, errorHeaderAccessor.getMessageHeaders());
            }
        });
    }

    @Override
    public void customizeClientInboundChannel(ChannelRegistration registration) {
        registration.interceptors(interceptor);
    }

    @Override
    protected void configureInbound(MessageSecurityMetadataSourceRegistry messages) {
        // Authorization is left to the interceptor; this layer refuses nothing.
        messages.anyMessage().permitAll();
    }

    /**
     * CONNECT frames need no CSRF token: the Ocarina client signs in with a bearer token, and pages
     * of other origins are already refused at the handshake by allowedOrigins.
     */
    @Override
    protected boolean sameOriginDisabled() {
        return true;
    }

    @Autowired
    public void setScheduler(TaskScheduler scheduler) {
        this.scheduler = scheduler;
    }

    @Autowired
    public void setInterceptor(SessionAuthorizationInterceptor interceptor) {
        this.interceptor = interceptor;
    }
}
