/*
 * Binds each servlet session to a BPM engine authentication token before the request goes down the
 * filter chain. doFilter takes the token from one of three sources: a Base64 "nxjAuth" parameter
 * holding user and password, which is logged in through an EJB proxy; a plain "bpmAuthToken"
 * parameter; or, when SSO security is on, the SSO authenticator reading the request. A token that
 * differs from the one stored in the session invalidates that session and starts a new one. A
 * newly accepted token is stored as an Authentication under "engine.authentication", and, with
 * security on, recorded as the SSO cookie that addSSOCookie and ssoLogout share through the
 * session.
 */
package com.torrovo.nxj.bpm.portal.filter;

import com.torrovo.nxj.bpm.engine.BPMProperties;
import com.torrovo.nxj.bpm.engine.client.BPMProxy;
import com.torrovo.nxj.bpm.engine.client.BPMProxyException;
import com.torrovo.nxj.bpm.engine.client.EJBBPMProxy;
import com.torrovo.nxj.bpm.portal.Authentication;
import com.torrovo.nxj.security.NXJHttpAuthenticator;
import com.torrovo.util.UBase64;

import java.io.IOException;
import java.util.Properties;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * Filter for executed by every request in the portal.  
 * Performs 2 tasks: 1.) Ties the servlet session to the NXJ BPM Engine.  
 *                    2.) Integrates with the UNIFY NXJ SSO plumbing. 
 *
 */
public final class AuthFilter implements Filter {
    /**
     * Set in init; doFilter uses it only to log through the servlet context, so doFilter relies on
     * init having run first.
     */
    private FilterConfig filterConfig = null;
    
    /**
     * Read once at class load; any value other than "true" (case ignored) turns off the SSO cookie
     * check, cookie writing and SSO logout for every request.
     */
    public static final boolean useNxjSecurity;
    
    static {
        Properties props = BPMProperties.getProperties("Portal.properties");
        
        // By default, "true" is returned.
        useNxjSecurity = "true".equalsIgnoreCase(props.getProperty("use.nxj.security", "true"));
    }
    
    @Override
	public void init(FilterConfig filterConfig) throws ServletException {
        this.filterConfig = filterConfig;
    }

    @Override
	public void destroy() {
        this.filterConfig = null;
    }

    @Override
	public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException,
            ServletException {
    	String nxjAuth = null;
    	try {
    		nxjAuth = request.getParameter("nxjAuth");
    	}
    	catch (NullPointerException exc) {
    		/* Reading the parameter may fail with a NullPointerException;
    		 * in that case the request is passed on unchanged.
    		 */
    		chain.doFilter(request, response);
    		return;
    	}
    	
        String bpmAuthToken = null;
        String username = null;
        HttpServletRequest req = (HttpServletRequest) request;
        HttpServletResponse rsp = (HttpServletResponse) response;
        HttpSession session = req.getSession();
        
        if (nxjAuth != null) {
            Object oldNxjAuth = session.getAttribute("unify.nxj.auth");
            // Different credentials from those this session was built with: the session is
            // discarded, and clearing oldNxjAuth forces a fresh login below.
            if ((oldNxjAuth != null) && !nxjAuth.equals(oldNxjAuth)) {
                session.invalidate();
                session = req.getSession();
                oldNxjAuth = null;
            }
            
            Object sessionAuth = session.getAttribute("engine.authentication");
            // A login runs only when this session has not yet seen these credentials or holds no
            // engine authentication; otherwise the stored token is reused, so repeat requests with
            // the same parameter skip the engine login.
            if (oldNxjAuth == null || sessionAuth == null) {
                String decodedStr = UBase64.decodeObject(nxjAuth);
                // The decoded form is user and password split at the first colon, so the password
                // may itself contain colons: "ann:a:b" gives user "ann" and password "a:b".
                // Without a colon no login happens and both token and username stay null.
                int colon = decodedStr.indexOf(':');
                
                if (colon >= 0) {
                    username = decodedStr.substring(0, colon);
                    String pw = decodedStr.substring(colon + 1);
                    try {
                		BPMProxy engineProxy = new EJBBPMProxy(); 
                		bpmAuthToken = engineProxy.login(username, pw); 
                    }
                    catch (BPMProxyException ex) {
                    	// A failed login leaves the token null, which with security on leads to
                    	// the SSO logout below.
                    	filterConfig.getServletContext().                    	    
                    	    log("Warning: SSO Login to NXJ BPM failed: username="  + username); 
                    }
                }
            } else {
                // the same credentials again: this session is logged in with them
                bpmAuthToken = ((Authentication) sessionAuth).getToken();
            }
        } else {
        	// This is the path for NXJ BPM Portal
            bpmAuthToken = req.getParameter("bpmAuthToken");
            if (bpmAuthToken == null && useNxjSecurity) {
                // check for SSO cookie...
                bpmAuthToken = NXJHttpAuthenticator.authenticate(req, rsp);
                if (bpmAuthToken == "") {
                    return;
                }
            }
        }
        
        // No token from any source: with security on, an SSO session recorded earlier is ended,
        // and the request still continues down the chain.
        if (bpmAuthToken == null) {
            if (useNxjSecurity) {
                ssoLogout(session, rsp);
            }
        } else {
            Object oldAuth = session.getAttribute("engine.authentication");
            boolean addToSession;
            
            // Same token as the stored Authentication means nothing is stored again; a different
            // token replaces the session so no data from the old identity survives.
            if (oldAuth == null) {
                addToSession = true;
            } else if ((oldAuth instanceof Authentication)
                    && bpmAuthToken.equals(((Authentication) oldAuth).getToken())) {
                // Already authenticated...
                addToSession = false;
            } else {
                // This is a different authToken than the one that we started with,
                // so we need a new session
                session.invalidate();
                session = req.getSession();
                addToSession = true;
            }
        
            if (addToSession) {
                // The username is known only after an nxjAuth login; for a parameter or SSO token
                // the engine is asked who owns it. If that fails, nothing is stored and the
                // request proceeds without an Authentication.
                if (username == null) {
                	try {
                		BPMProxy engineProxy = new EJBBPMProxy(); 
                		engineProxy.setAuthToken(bpmAuthToken);
                        username = engineProxy.getUser();
                    }
                    catch (Exception exc) {
                    	filterConfig.getServletContext().                    	    
                    	    log("Warning: Login to NXJ BPM failed", exc); 
                    }
                }

                if (username != null) {
                    // user is already logged in to UNIFY server
                    // add it to the session
                    Authentication auth = new Authentication();
                    auth.setUserName(username);
                    auth.setToken(bpmAuthToken);
                    session.setAttribute("engine.authentication", auth);
                    if (nxjAuth != null) {
                        // Storing the raw parameter lets the next request that carries the same
                        // value take the reuse branch above.
                        session.setAttribute("unify.nxj.auth", nxjAuth);
                    }
                    
                    if (useNxjSecurity) {
                        addSSOCookie(session, rsp, bpmAuthToken);
                    }
                }
            }
        }
        
        chain.doFilter(request, response);
    }

    /**
     * Records the token in the session so ssoLogout can find it later, and writes the cookie to
     * the response.
     */
    public static final void addSSOCookie(HttpSession session, HttpServletResponse rsp, String ssoCookie) {
        session.setAttribute("unify.nxj.sso.cookie", ssoCookie);
        NXJHttpAuthenticator.addSSOCookie(rsp, ssoCookie);
    }

    /**
     * Does nothing unless this session recorded an SSO cookie; otherwise it invalidates the
     * session and has the authenticator log out that cookie on the response.
     */
    public static final void ssoLogout(HttpSession session, HttpServletResponse rsp) {
        Object ssoCookie = session.getAttribute("unify.nxj.sso.cookie");
        if (ssoCookie != null) {
            session.invalidate();
            NXJHttpAuthenticator.logout(rsp, (String) ssoCookie);
        }
    }
}
