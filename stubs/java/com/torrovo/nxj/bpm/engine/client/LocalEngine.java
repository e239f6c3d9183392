package com.torrovo.nxj.bpm.engine.client;

import com.torrovo.nxj.bpm.engine.BPMObjectId;
import com.torrovo.nxj.bpm.engine.BPMObjects;
import com.torrovo.nxj.bpm.engine.BPMResponse;
import com.torrovo.nxj.bpm.engine.requests.WorklistQuery;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the workflow engine (not available): a small engine in the
 * memory of this JVM, shared by every proxy. Its users come from the file
 * engine-users.txt on the classpath (stubs/resources).
 */
public class LocalEngine
{
    private static LocalEngine instance;

    /** user name -> User */
    private final Map users = new HashMap();
    /** session token -> user name */
    private final Map tokens = new ConcurrentHashMap();

    static class User
    {
        String name, password, email;
        List groups, titles, roles;
    }

    public static synchronized LocalEngine getInstance()
    {
        if (instance == null)
        {
            instance = new LocalEngine();
        }
        return instance;
    }

    private LocalEngine()
    {
        loadUsers();
    }

    private void loadUsers()
    {
        try (InputStream in = LocalEngine.class.getResourceAsStream("/engine-users.txt"))
        {
            BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
            String line;
            while ((line = reader.readLine()) != null)
            {
                line = line.trim();
                if (line.length() == 0 || line.startsWith("#"))
                {
                    continue;
                }
                String[] f = line.split("\\s+");
                User u = new User();
                u.name = f[0];
                u.password = f[1];
                u.email = f[2];
                u.groups = list(f[3]);
                u.titles = list(f[4]);
                u.roles = list(f[5]);
                users.put(u.name, u);
            }
        }
        catch (IOException | RuntimeException e)
        {
            throw new IllegalStateException("engine-users.txt is missing or malformed", e);
        }
    }

    private static List list(String field)
    {
        return "-".equals(field) ? Collections.EMPTY_LIST : Arrays.asList(field.replace('_', ' ').split(","));
    }

    User user(String name)
    {
        return (User)users.get(name);
    }

    String login(String name, String password) throws BPMProxyException
    {
        User u = user(name);
        if (u == null || !u.password.equals(password))
        {
            throw new BPMProxyException("Authentication failed for " + name, new BPMResponse(411));
        }
        String token = UUID.randomUUID().toString();
        tokens.put(token, name);
        return token;
    }

    void logout(String token)
    {
        if (token != null)
        {
            tokens.remove(token);
        }
    }

    String getUser(String token) throws BPMProxyException
    {
        String name = token == null ? null : (String)tokens.get(token);
        if (name == null)
        {
            throw new BPMProxyException("Invalid or expired token", new BPMResponse(410));
        }
        return name;
    }

    BPMObjects query(String user, QueryCriteria criteria, BPMObjects into) throws BPMProxyException
    {
        throw new BPMProxyException("query is not supported by this engine yet", new BPMResponse(501));
    }

    BPMResponse handleRequest(String user, WorklistQuery query) throws BPMProxyException
    {
        throw new BPMProxyException("worklists are not supported by this engine yet", new BPMResponse(501));
    }

    Object get(String user, BPMObjectId id) throws BPMProxyException
    {
        throw new BPMProxyException("No object " + id, new BPMResponse(404));
    }
}
