package cz.alvidor.eforce.cangui.config;

import cz.alvidor.eforce.cangui.security.SecurityConstants;
import cz.alvidor.eforce.cangui.util.CustomRequestCache;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.http.HttpStatus;
import org.springframework.security.config.annotation.method.configuration.EnableGlobalMethodSecurity;
import org.springframework.security.config.annotation.web.builders.HttpSecurity;
import org.springframework.security.oauth2.server.resource.authentication.JwtAuthenticationConverter;
import org.springframework.security.web.SecurityFilterChain;
import org.springframework.security.web.authentication.HttpStatusEntryPoint;
import org.springframework.security.web.util.matcher.AntPathRequestMatcher;

/**
 * Everything stays open to anonymous users; the session rules are checked per method through the
 * SessionAuthorization bean. Browsers sign in through oauth2Login, API and WebSocket clients send
 * a bearer JWT. Both name the user by the email claim.
 */
@Configuration
@EnableGlobalMethodSecurity(prePostEnabled = true)
public class SecurityConfig {

    @Bean
    public SecurityFilterChain securityFilterChain(HttpSecurity http) throws Exception {
        JwtAuthenticationConverter jwtConverter = new JwtAuthenticationConverter();
        jwtConverter.setPrincipalClaimName("email");

        http.authorizeRequests().anyRequest().permitAll()
                .and().csrf().ignoringAntMatchers("/api/**", "/ws/**", SecurityConstants.LOGOUT_URI)
                // A refused API call answers 403 instead of a redirect to the sign-in page.
                .and().exceptionHandling().defaultAuthenticationEntryPointFor(new HttpStatusEntryPoint(HttpStatus.FORBIDDEN), new AntPathRequestMatcher("/api/**"))
                .and().requestCache().requestCache(new CustomRequestCache())
                .and().oauth2Login().authorizationEndpoint().baseUri(SecurityConstants.AUTHORIZATION_EP)
                .and().and().logout().logoutRequestMatcher(new AntPathRequestMatcher(SecurityConstants.LOGOUT_URI)).logoutSuccessUrl("/")
                .and().oauth2ResourceServer().jwt().jwtAuthenticationConverter(jwtConverter);
        return http.build();
    }
}
