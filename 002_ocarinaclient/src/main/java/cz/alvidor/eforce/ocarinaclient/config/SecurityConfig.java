package cz.alvidor.eforce.ocarinaclient.config;

import cz.alvidor.eforce.ocarinaclient.security.SecurityConstants;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.http.HttpStatus;
import org.springframework.security.config.annotation.method.configuration.EnableGlobalMethodSecurity;
import org.springframework.security.config.annotation.web.builders.HttpSecurity;
import org.springframework.security.oauth2.client.AuthorizedClientServiceOAuth2AuthorizedClientManager;
import org.springframework.security.oauth2.client.OAuth2AuthorizedClientService;
import org.springframework.security.oauth2.client.registration.ClientRegistrationRepository;
import org.springframework.security.oauth2.client.web.reactive.function.client.ServletOAuth2AuthorizedClientExchangeFilterFunction;
import org.springframework.security.web.SecurityFilterChain;
import org.springframework.security.web.authentication.HttpStatusEntryPoint;
import org.springframework.security.web.util.matcher.AntPathRequestMatcher;
import org.springframework.web.reactive.function.client.WebClient;

/**
 * Everything stays open; changes to the session are checked per method through the
 * SessionAuthorization bean. The user signs in through oauth2Login and is named by the email
 * claim.
 */
@Configuration
@EnableGlobalMethodSecurity(prePostEnabled = true)
public class SecurityConfig {

    @Bean
    public SecurityFilterChain securityFilterChain(HttpSecurity http) throws Exception {
        http.authorizeRequests().anyRequest().permitAll()
                .and().csrf().ignoringAntMatchers("/api/**", SecurityConstants.LOGOUT_URI)
                // A refused API call answers 403 instead of a redirect to the sign-in page.
                .and().exceptionHandling().defaultAuthenticationEntryPointFor(new HttpStatusEntryPoint(HttpStatus.FORBIDDEN), new AntPathRequestMatcher("/api/**"))
                .and().oauth2Login().authorizationEndpoint().baseUri(SecurityConstants.AUTHORIZATION_EP)
                .and().and().logout().logoutRequestMatcher(new AntPathRequestMatcher(SecurityConstants.LOGOUT_URI)).logoutSuccessUrl("/");
        return http.build();
    }

    /**
     * Client for CANgui's REST API. A request carries the bearer token of the authorized client
     * attached to it, or else of the user signed in on the current request; with neither it goes
     * without a token. The authorized clients are looked up in the service, so a request from a
     * scheduled task works too.
     */
    @Bean
    public WebClient webClient(WebClient.Builder builder, ClientRegistrationRepository registrations,
            OAuth2AuthorizedClientService clientService) {
        ServletOAuth2AuthorizedClientExchangeFilterFunction oauth2 = new ServletOAuth2AuthorizedClientExchangeFilterFunction(
                new AuthorizedClientServiceOAuth2AuthorizedClientManager(registrations, clientService));
        oauth2.setDefaultOAuth2AuthorizedClient(true);
        return builder.apply(oauth2.oauth2Configuration()).build();
    }
}
