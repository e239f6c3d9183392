package com.torrovo.nxj.security;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Stand-in for the NXJ single sign-on library (not available): the SSO cookie
 * holds the engine token of the logged-in user.
 */
public class NXJHttpAuthenticator
{
    private static final String COOKIE = "NXJSSO";

    /**
     * @return the token of the SSO cookie, null without one, or "" when the
     *         response is already committed
     */
    public static String authenticate(HttpServletRequest req, HttpServletResponse rsp)
    {
        if (rsp.isCommitted())
        {
            return "";
        }
        Cookie[] cookies = req.getCookies();
        for (int i = 0; cookies != null && i < cookies.length; i++)
        {
            if (COOKIE.equals(cookies[i].getName()) && cookies[i].getValue().length() > 0)
            {
                return cookies[i].getValue();
            }
        }
        return null;
    }

    public static void addSSOCookie(HttpServletResponse rsp, String token)
    {
        Cookie cookie = new Cookie(COOKIE, token);
        cookie.setPath("/");
        rsp.addCookie(cookie);
    }

    public static void logout(HttpServletResponse rsp, String token)
    {
        Cookie cookie = new Cookie(COOKIE, "");
        cookie.setPath("/");
        cookie.setMaxAge(0);
        rsp.addCookie(cookie);
    }
}
