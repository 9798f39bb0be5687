/*
 * Stores the request that triggered authentication in the HTTP session so it can be read back and
 * cleared later. Requests whose servlet path begins with /api or /ws are never stored. saveRequest
 * writes one session attribute, getRequest reads it and removeRequest deletes it. The read and
 * delete paths never create a session.
 */
package cz.alvidor.eforce.cangui.util;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.springframework.security.web.PortResolver;
import org.springframework.security.web.PortResolverImpl;
import org.springframework.security.web.savedrequest.DefaultSavedRequest;
import org.springframework.security.web.savedrequest.RequestCache;
import org.springframework.security.web.savedrequest.SavedRequest;

public class CustomRequestCache implements RequestCache {

    final static String sessionAttrName = "SAVED_REQUEST";
    private PortResolver portResolver = new PortResolverImpl();

    @Override
    public void saveRequest(HttpServletRequest httpServletRequest, HttpServletResponse httpServletResponse) {
        DefaultSavedRequest savedRequest = new DefaultSavedRequest(httpServletRequest, portResolver);
        // The test is on the prefix, so a path such as /apiX is skipped too. getSession() here
        // creates a session if none exists, unlike the lookups below, which pass false.
        if(!savedRequest.getServletPath().startsWith("/api") && !savedRequest.getServletPath().startsWith("/ws"))
            httpServletRequest.getSession().setAttribute(sessionAttrName, savedRequest);
    }

    @Override
    public SavedRequest getRequest(HttpServletRequest httpServletRequest, HttpServletResponse httpServletResponse) {
        final HttpSession session = httpServletRequest.getSession(false);
        if (session != null) {
            return (SavedRequest) session.getAttribute(sessionAttrName);
        }
        return null;
    }

    @Override
    public HttpServletRequest getMatchingRequest(HttpServletRequest httpServletRequest, HttpServletResponse httpServletResponse) {
        // Reports no match for every request, whatever is stored.
        return null;
    }

    @Override
    public void removeRequest(HttpServletRequest httpServletRequest, HttpServletResponse httpServletResponse) {
        final HttpSession session = httpServletRequest.getSession(false);
        if(session != null)
            session.removeAttribute(sessionAttrName);
    }

}
