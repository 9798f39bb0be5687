/*
 * Runs the REST API, sign-in, sign-out and the static page through MockMvc against a full
 * application context, with the session timeout set to 2000 ms. Bearer tokens pass through a
 * mocked JwtDecoder, so any string is accepted and names the user "<token>@example.com". Sessions
 * are created over the API by create() and then read, updated or refreshed under different
 * callers.
 */
package cz.alvidor.eforce.cangui;

import static org.hamcrest.Matchers.containsString;
import static org.hamcrest.Matchers.notNullValue;
import static org.hamcrest.Matchers.startsWith;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.Mockito.when;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.forwardedUrl;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.header;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.jayway.jsonpath.JsonPath;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.mock.mockito.MockBean;
import org.springframework.http.MediaType;
import org.springframework.security.oauth2.jwt.Jwt;
import org.springframework.security.oauth2.jwt.JwtDecoder;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

/**
 * The REST API through the running application. The mocked decoder turns a bearer token "alice"
 * into a JWT with the email claim alice@example.com and another subject.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT, properties = "ocarina.session.timeout=2000")
@AutoConfigureMockMvc
class CanguiApplicationTests {

    @Autowired
    MockMvc mvc;
    /**
     * Replaces the context's JwtDecoder bean, so bearer tokens are never checked against a real
     * issuer.
     */
    @MockBean
    JwtDecoder decoder;

    /**
     * A null token leaves the request anonymous; otherwise the Authorization header makes the
     * resource server decode the token through the mock.
     */
    static MockHttpServletRequestBuilder as(String token, MockHttpServletRequestBuilder request) {
        return token == null ? request : request.header("Authorization", "Bearer " + token);
    }

    /**
     * Stubbed before each test because a MockBean is reset after each one and would otherwise
     * return null.
     */
    @BeforeEach
    void mockDecoder() {
        // The subject differs from the email, so a matching name proves the principal comes from
        // the email claim set in SecurityConfig.
        when(decoder.decode(anyString())).thenAnswer(i -> Jwt.withTokenValue(i.getArgument(0)).header("alg", "none")
                .subject("subject").claim("email", i.getArgument(0) + "@example.com").build());
    }

    /**
     * Creates a session and returns its id.
     */
    String create(String token, String body) throws Exception {
        // Even for the body "{}" the answer must be 201 with both id and expiration, so the server
        // fills them in.
        String json = mvc.perform(as(token, post("/api/session")).contentType(MediaType.APPLICATION_JSON).content(body))
                .andExpect(status().isCreated())
                .andExpect(jsonPath("$.id").value(notNullValue()))
                .andExpect(jsonPath("$.expiration").value(notNullValue()))
                .andReturn().getResponse().getContentAsString();
        // The id comes back as the JSON string form of the UUID.
        return JsonPath.read(json, "$.id");
    }

    @Test
    void userIsAnsweredForAnonymousAndNamedByTheTokensEmail() throws Exception {
        // Everything is permitAll, so an anonymous caller gets 200 rather than the 403 entry
        // point.
        mvc.perform(get("/api/user")).andExpect(status().isOk());
        mvc.perform(as("alice", get("/api/user"))).andExpect(jsonPath("$.email").value("alice@example.com"));
    }

    @Test
    void createIsAllowedForNoOwnerOrTheCallerOnly() throws Exception {
        // Creation without an owner is allowed anonymously; alice may name herself owner, but bob
        // naming alice is refused with 403.
        create(null, "{}");
        create("alice", "{\"owner\":{\"email\":\"alice@example.com\"}}");
        mvc.perform(as("bob", post("/api/session")).contentType(MediaType.APPLICATION_JSON)
                .content("{\"owner\":{\"email\":\"alice@example.com\"}}")).andExpect(status().isForbidden());
    }

    @Test
    void privilegeOfAnUnknownSessionIsNotFound() throws Exception {
        String id = create(null, "{}");
        // A session without owner gives anyone READ_WRITE, answered as a JSON string.
        mvc.perform(get("/api/session/" + id)).andExpect(content().string("\"READ_WRITE\""));
        // An id that was never created ends in NotFoundException's 404.
        mvc.perform(get("/api/session/00000000-0000-0000-0000-000000000000")).andExpect(status().isNotFound());
    }

    @Test
    void updateChecksOwnerIdAndOwnerAlsoWithoutOwner() throws Exception {
        String id = create(null, "{}");
        // "public" maps to setPublic, and the permittedUsers key is an email read back into a
        // User.
        String update = "{\"id\":\"" + id + "\",\"public\":true,\"permittedUsers\":{\"bob@example.com\":\"READ\"}}";
        mvc.perform(put("/api/session/" + id).contentType(MediaType.APPLICATION_JSON).content(update))
                .andExpect(status().isOk()).andExpect(jsonPath("$.permittedUsers['bob@example.com']").value("READ"));
        // A body id that differs from the path id gives 409 from MismatchException.
        mvc.perform(put("/api/session/" + id).contentType(MediaType.APPLICATION_JSON)
                .content("{\"id\":\"00000000-0000-0000-0000-000000000000\"}")).andExpect(status().isConflict());
        // Naming bob as owner differs from the stored empty owner, so even an unowned session
        // cannot gain an owner through an update.
        mvc.perform(put("/api/session/" + id).contentType(MediaType.APPLICATION_JSON)
                .content("{\"id\":\"" + id + "\",\"owner\":{\"email\":\"bob@example.com\"}}")).andExpect(status().isConflict());

        String owned = create("alice", "{\"owner\":{\"email\":\"alice@example.com\"}}");
        // Only the owner may update an owned session; bob gets 403.
        mvc.perform(as("bob", put("/api/session/" + owned)).contentType(MediaType.APPLICATION_JSON)
                .content("{\"id\":\"" + owned + "\",\"owner\":{\"email\":\"alice@example.com\"}}")).andExpect(status().isForbidden());
    }

    @Test
    void refreshKeepsTheSessionAndUnrefreshedOnesExpire() throws Exception {
        String kept = create("alice", "{\"owner\":{\"email\":\"alice@example.com\"}}");
        String expiring = create(null, "{}");
        // Refresh is owner-only too.
        mvc.perform(as("bob", put("/api/session/" + kept + "/refresh"))).andExpect(status().isForbidden());
        // Ten refreshes 500 ms apart take about 5000 ms, well past the 2000 ms timeout, so the
        // unrefreshed session must have expired meanwhile.
        for (int i = 0; i < 10; i++) {
            mvc.perform(as("alice", put("/api/session/" + kept + "/refresh"))).andExpect(status().isOk());
            Thread.sleep(500);
        }
        mvc.perform(get("/api/session/" + expiring)).andExpect(status().isNotFound());
    }

    @Test
    void signInGoesToTheProviderAndSignOutBackToThePage() throws Exception {
        // The oauth2Login base URI plus the registration id "signin" answers 302 to the provider's
        // authorize endpoint.
        mvc.perform(get("/login/oauth2/authorization/signin")).andExpect(status().isFound())
                .andExpect(header().string("Location", startsWith("http://localhost:8090/default/authorize")));
        // The logout matcher has no method, so a plain GET signs out and redirects to "/".
        mvc.perform(get("/j_spring_security_logout")).andExpect(header().string("Location", "/"));
    }

    @Test
    void pageIsServedWithItsStompClient() throws Exception {
        // The root path is forwarded to the page, which holds the STOMP endpoint address.
        mvc.perform(get("/")).andExpect(forwardedUrl("index.html"));
        mvc.perform(get("/index.html")).andExpect(content().string(containsString("/ws/session")));
        mvc.perform(get("/webjars/stomp-websocket/2.3.4/stomp.min.js")).andExpect(status().isOk());
        // A handshake from a foreign Origin is refused with 403.
        mvc.perform(get("/ws/session").header("Origin", "http://elsewhere.example")).andExpect(status().isForbidden());
    }
}
