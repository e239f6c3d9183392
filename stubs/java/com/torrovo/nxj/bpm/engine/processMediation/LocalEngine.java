package com.torrovo.nxj.bpm.engine.processMediation;

import com.torrovo.nxj.bpm.engine.BPMObjectId;
import com.torrovo.nxj.bpm.engine.BPMObjects;
import com.torrovo.nxj.bpm.engine.BPMResponse;
import com.torrovo.nxj.bpm.engine.LabelPath;
import com.torrovo.nxj.bpm.engine.client.BPMProxyException;
import com.torrovo.nxj.bpm.engine.client.QueryCriteria;
import com.torrovo.nxj.bpm.engine.requests.WorklistQuery;
import com.torrovo.nxj.bpm.engine.requests.WorklistQueryResponse;
import com.torrovo.nxj.bpm.util.UniqueId;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Stand-in for the workflow engine (not available): a small engine in the
 * memory of this JVM, shared by every proxy. Its users come from
 * engine-users.txt and its process definitions from engine-definitions.xml
 * on the classpath (stubs/resources). It writes the audit rows of what it
 * does into the audit data source (see EngineDatabase).
 * <p>
 * Instances run by their change conditions: an activity without a start
 * condition starts with its root; whenever a status is added or an activity
 * stops, every condition of the instance is evaluated again, and the root
 * completes when none of its activities is running any more.
 */
public class LocalEngine
{
    static final int UNSTARTED = 1, RUNNING = 2, FINISHED = 3;
    static final int USER = 3, TITLE = 4, GROUP = 5, ROLE = 6;
    /** the role of the entries allowed to start a root definition, when it has any */
    static final String INITIATOR_ROLE = "Process Initiator";

    private static LocalEngine instance;

    /** user name -> User */
    private final Map users = new HashMap();
    /** session token -> user name */
    private final Map tokens = new HashMap();
    /** id -> Process, Operand, Status or Policy */
    private final Map objects = new LinkedHashMap();
    private final EngineDatabase database = new EngineDatabase();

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
        database.createAuditTables();
        new DefinitionLoader(this).load("/engine-definitions.xml");
    }

    // ------------------------------------------------------------------ users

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

    static BPMProxyException failure(int code, String message)
    {
        return new BPMProxyException(message, new BPMResponse(code));
    }

    public synchronized String login(String name, String password) throws BPMProxyException
    {
        User u = (User)users.get(name);
        if (u == null || !u.password.equals(password))
        {
            throw failure(411, "Authentication failed for " + name);
        }
        String token = UUID.randomUUID().toString();
        tokens.put(token, name);
        return token;
    }

    public synchronized void logout(String token)
    {
        if (token != null)
        {
            tokens.remove(token);
        }
    }

    public synchronized String getUser(String token) throws BPMProxyException
    {
        String name = token == null ? null : (String)tokens.get(token);
        if (name == null)
        {
            throw failure(410, "Invalid or expired token");
        }
        return name;
    }

    /** @return the e-mail address of a user, or null for an unknown user */
    public synchronized String getEmail(String name)
    {
        User u = (User)users.get(name);
        return u == null ? null : u.email;
    }

    /** @return true when the entry names the user, or with expand one of the user's titles, groups or roles */
    boolean names(ACE ace, String user, boolean expand)
    {
        if (ace.getType() == USER)
        {
            return user.equals(ace.getName());
        }
        User u = (User)users.get(user);
        if (!expand || u == null)
        {
            return false;
        }
        List names = ace.getType() == TITLE ? u.titles : ace.getType() == GROUP ? u.groups
            : ace.getType() == ROLE ? u.roles : Collections.EMPTY_LIST;
        return names.contains(ace.getName());
    }

    /** @return true when the access list gives the user one of the roles */
    private boolean granted(ACL acl, String user, Set roles, boolean expand)
    {
        for (Iterator i = acl.iterator(); i.hasNext();)
        {
            ACE ace = (ACE)i.next();
            if (roles.contains(ace.getRole()) && names(ace, user, expand))
            {
                return true;
            }
        }
        return false;
    }

    // ---------------------------------------------------------------- objects

    static Object copy(Object o)
    {
        try
        {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            ObjectOutputStream out = new ObjectOutputStream(bytes);
            out.writeObject(o);
            out.close();
            return new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
        }
        catch (IOException | ClassNotFoundException e)
        {
            throw new IllegalStateException("cannot copy " + o, e);
        }
    }

    /** @return the id of a process, operand, status or policy */
    public static String idOf(Object o)
    {
        if (o instanceof Process) return ((Process)o).id;
        if (o instanceof Operand) return ((Operand)o).id;
        if (o instanceof Status) return ((Status)o).id;
        return ((Policy)o).id;
    }

    /** Adds a new object of the engine (definitions loading and cloning). */
    void put(Object o)
    {
        objects.put(idOf(o), o);
    }

    /** @return the engine's own object with that id, not a copy */
    Object find(BPMObjectId id)
    {
        return id == null ? null : objects.get(id.getId());
    }

    private Process process(BPMObjectId id) throws BPMProxyException
    {
        Object o = find(id);
        if (!(o instanceof Process))
        {
            throw failure(404, "No process " + id);
        }
        return (Process)o;
    }

    private Process root(Process p)
    {
        Process root = (Process)find(p.rootProcess);
        return root == null ? p : root;
    }

    /** @return the process and all its subprocesses, by id */
    private Map tree(Process p)
    {
        Map tree = new LinkedHashMap();
        addTree(p, tree);
        return tree;
    }

    private void addTree(Process p, Map tree)
    {
        tree.put(p.id, p);
        for (Iterator i = p.subprocesses.iterator(); i.hasNext();)
        {
            Object sub = find((BPMObjectId)i.next());
            if (sub instanceof Process)
            {
                addTree((Process)sub, tree);
            }
        }
    }

    private Process subprocess(Process p, String label)
    {
        for (Iterator i = p.subprocesses.iterator(); i.hasNext();)
        {
            Object sub = find((BPMObjectId)i.next());
            if (sub instanceof Process && label.equals(((Process)sub).label))
            {
                return (Process)sub;
            }
        }
        return null;
    }

    private Object member(Set ids, String label, Class type)
    {
        for (Iterator i = ids.iterator(); i.hasNext();)
        {
            Object o = find((BPMObjectId)i.next());
            if (type.isInstance(o) && label.equals(type == Operand.class ? ((Operand)o).label : ((Status)o).label))
            {
                return o;
            }
        }
        return null;
    }

    private List roots(String label, String appPackage)
    {
        List roots = new ArrayList();
        for (Iterator i = objects.values().iterator(); i.hasNext();)
        {
            Object o = i.next();
            if (o instanceof Process && ((Process)o).parent == null && ((Process)o).label.equals(label)
                && (appPackage == null || appPackage.equals(((Process)o).appPackage)))
            {
                roots.add(o);
            }
        }
        return roots;
    }

    /** Finds what a label path names. */
    private Object resolve(LabelPath path) throws BPMProxyException
    {
        String[] labels = path.getLabelArray();
        Process p;
        int next = 0;
        if (path.getBase() != null)
        {
            p = process(new BPMObjectId(path.getBase()));
        }
        else
        {
            List roots = roots(labels.length > 0 ? labels[0] : "", path.getAppPackage());
            p = roots.isEmpty() ? null : (Process)roots.get(0);
            next = 1;
        }
        int last = path.getType() == LabelPath.PROCESS ? labels.length : labels.length - 1;
        for (; p != null && next < last; next++)
        {
            p = subprocess(p, labels[next]);
        }
        Object found = p;
        if (p != null && path.getType() != LabelPath.PROCESS && labels.length > 0)
        {
            found = member(path.getType() == LabelPath.OPERAND ? p.operands : p.statuses, labels[labels.length - 1],
                path.getType() == LabelPath.OPERAND ? Operand.class : Status.class);
        }
        else if (path.getType() != LabelPath.PROCESS)
        {
            found = null;
        }
        if (found == null)
        {
            throw failure(404, "Nothing at " + path);
        }
        return found;
    }

    public synchronized Object get(String token, BPMObjectId id) throws BPMProxyException
    {
        getUser(token);
        Object o = find(id);
        if (o == null)
        {
            throw failure(404, "No object " + id);
        }
        return copy(o);
    }

    public synchronized Object get(String token, LabelPath path) throws BPMProxyException
    {
        getUser(token);
        return copy(resolve(path));
    }

    // ----------------------------------------------------------------- query

    public synchronized BPMObjects query(String token, QueryCriteria c, BPMObjects into) throws BPMProxyException
    {
        String user = getUser(token);
        List matches = new ArrayList();
        if (c.getProcessId() != null)
        {
            Object o = find(c.getProcessId());
            if (o instanceof Process)
            {
                matches.add(o);
            }
        }
        else if (c.getProcessLabelPath() != null)
        {
            String[] labels = c.getProcessLabelPath().getLabelArray();
            matches.addAll(roots(labels.length > 0 ? labels[0] : "", c.getProcessLabelPath().getAppPackage()));
        }
        else
        {
            for (Iterator i = objects.values().iterator(); i.hasNext();)
            {
                Object o = i.next();
                if (o instanceof Process)
                {
                    matches.add(o);
                }
            }
        }
        for (Iterator i = matches.iterator(); i.hasNext();)
        {
            if (!selects(c, (Process)i.next(), user))
            {
                i.remove();
            }
        }
        matches = page(matches, c.getSortOrder(), c.getSortDirection(), c.getFirstItem(), c.getMaxItems());

        Set processes = new LinkedHashSet();
        for (Iterator i = matches.iterator(); i.hasNext();)
        {
            Process p = (Process)i.next();
            processes.add(p);
            if (c.getDepth() != 0)
            {
                addSubprocesses(p, c.getDepth(), processes);
            }
            if (c.getIncludeParent() && find(p.parent) != null)
            {
                processes.add(find(p.parent));
            }
        }
        for (Iterator i = processes.iterator(); i.hasNext();)
        {
            Process p = (Process)i.next();
            into.add(copy(p));
            addMembers(into, c.getIncludeOperands() ? p.operands : Collections.EMPTY_SET);
            addMembers(into, c.getIncludeStatuses() ? p.statuses : Collections.EMPTY_SET);
            addMembers(into, c.getIncludePolicies() ? p.policies : Collections.EMPTY_SET);
        }
        return into;
    }

    private boolean selects(QueryCriteria c, Process p, String user)
    {
        if ((c.getMustBeDefinition() && !p.definition) || (c.getMustBeInstance() && p.definition)
            || (c.getMustBeRoot() && p.parent != null) || (c.getStateEquals() != 0 && p.state != c.getStateEquals()))
        {
            return false;
        }
        if (c.getHasDefinitionLabel() != null)
        {
            Process definition = (Process)find(p.processDefinition);
            if (definition == null || !c.getHasDefinitionLabel().equals(root(definition).label))
            {
                return false;
            }
        }
        if (c.getHasAssociatedOperandLabel() != null)
        {
            Operand o = (Operand)member(p.operands, c.getHasAssociatedOperandLabel(), Operand.class);
            if (o == null || (c.getHasAssociatedOperandValue() != null && !c.getHasAssociatedOperandValue().equals(o.text)))
            {
                return false;
            }
        }
        if (c.getACE() != null)
        {
            return granted(p.acl, c.getACE().getName(), Collections.singleton(c.getACE().getRole()), c.getExpandUser());
        }
        return true;
    }

    private void addSubprocesses(Process p, int depth, Set into)
    {
        for (Iterator i = p.subprocesses.iterator(); i.hasNext();)
        {
            Object sub = find((BPMObjectId)i.next());
            if (sub instanceof Process)
            {
                into.add(sub);
                if (depth != 1)
                {
                    addSubprocesses((Process)sub, depth - 1, into);
                }
            }
        }
    }

    private void addMembers(BPMObjects into, Set ids)
    {
        for (Iterator i = ids.iterator(); i.hasNext();)
        {
            Object o = find((BPMObjectId)i.next());
            if (o != null)
            {
                into.add(copy(o));
            }
        }
    }

    /** @return the value a process is sorted by: label, title, parentLabel, startDate, endDate, dateModified */
    private Comparable sortValue(Process p, String key)
    {
        Object v;
        if ("title".equals(key))
        {
            v = title(p);
        }
        else if ("parentLabel".equals(key))
        {
            v = definitionLabel(p);
        }
        else if ("endDate".equals(key))
        {
            v = p.endDate;
        }
        else if ("dateModified".equals(key))
        {
            v = p.getAttribute("dateModified");
        }
        else if ("label".equals(key))
        {
            v = p.label;
        }
        else
        {
            v = p.startDate;
        }
        return v instanceof String ? ((String)v).toLowerCase() : (Comparable)v;
    }

    /** @return the label of the root definition of the instance, empty where it has none */
    private String definitionLabel(Process p)
    {
        Process definition = (Process)find(p.processDefinition);
        return definition == null ? "" : root(definition).label;
    }

    /** @return the title of the instance: its Process Title, or else the label of its root */
    private String title(Process p)
    {
        Process root = root(p);
        Operand title = (Operand)member(root.operands, "Process Title", Operand.class);
        return title != null && title.text != null ? title.text : root.label;
    }

    private List page(List processes, final String key, int direction, int first, int max)
    {
        if (key != null)
        {
            final int sign = direction == 2 ? -1 : 1;
            Collections.sort(processes, new Comparator()
            {
                public int compare(Object a, Object b)
                {
                    Comparable x = sortValue((Process)a, key), y = sortValue((Process)b, key);
                    return sign * (x == null ? (y == null ? 0 : -1) : y == null ? 1 : x.compareTo(y));
                }
            });
        }
        int from = Math.min(Math.max(first, 0), processes.size());
        int to = max > 0 ? Math.min(from + max, processes.size()) : processes.size();
        return new ArrayList(processes.subList(from, to));
    }

    // -------------------------------------------------------------- worklist

    public synchronized BPMResponse handleRequest(String token, WorklistQuery q) throws BPMProxyException
    {
        String user;
        try
        {
            user = getUser(q.getAuthToken() == null ? token : q.getAuthToken());
        }
        catch (BPMProxyException e)
        {
            return new BPMResponse(410);
        }
        List activities = new ArrayList();
        for (Iterator i = objects.values().iterator(); i.hasNext();)
        {
            Object o = i.next();
            if (o instanceof Process && !((Process)o).definition && ((Process)o).parent != null
                && ((Process)o).state == RUNNING && onWorklist((Process)o, q.getACEs(), user, q.getExpandUser()))
            {
                activities.add(o);
            }
        }
        activities = page(activities, q.getOrder(), q.getSortDirection(), q.getFirstItem(), q.getMaxItems());
        List list = new ArrayList();
        Map titles = new HashMap();
        Map defLabels = new HashMap();
        for (Iterator i = activities.iterator(); i.hasNext();)
        {
            Process p = (Process)i.next();
            list.add(copy(p));
            titles.put(p.id, title(p));
            defLabels.put(p.id, definitionLabel(p));
        }
        return new WorklistQueryResponse(list, titles, defLabels);
    }

    private boolean onWorklist(Process p, ACE[] aces, String user, boolean expand)
    {
        for (int i = 0; i < aces.length; i++)
        {
            if (user.equals(aces[i].getName()) && granted(p.acl, user, Collections.singleton(aces[i].getRole()), expand))
            {
                return true;
            }
        }
        return false;
    }

    // ---------------------------------------------------------------- update

    public synchronized void setObjects(String token, Set changed) throws BPMProxyException
    {
        String user = getUser(token);
        for (Iterator i = changed.iterator(); i.hasNext();)
        {
            Object o = copy(i.next());
            Object old = objects.get(idOf(o));
            if (o instanceof Process)
            {
                if (old == null)
                {
                    throw failure(404, "No process " + idOf(o));
                }
                updateProcess(user, (Process)old, (Process)o);
                continue;
            }
            if (o instanceof Operand && (old == null || !String.valueOf(((Operand)old).text).equals(String.valueOf(((Operand)o).text))))
            {
                Operand operand = (Operand)o;
                database.event(user, "OperandUpdated", "BPM_OperandUpdated",
                    new String[] {"operand_id", "operand_label", "index_value"},
                    new Object[] {operand.id, operand.label, operand.text});
            }
            objects.put(idOf(o), o);
            BPMObjectId owner = o instanceof Operand ? ((Operand)o).process : o instanceof Status ? ((Status)o).process
                : ((Policy)o).process;
            Object p = find(owner);
            if (old == null && p instanceof Process)
            {
                (o instanceof Operand ? ((Process)p).operands : o instanceof Status ? ((Process)p).statuses
                    : ((Process)p).policies).add(new BPMObjectId(idOf(o)));
            }
        }
    }

    /** Takes what the portal may change; state, dates and the tree stay the engine's. */
    private void updateProcess(String user, Process p, Process changed)
    {
        p.label = changed.label;
        p.attributes = changed.attributes;
        p.operands = changed.operands;
        p.statuses = changed.statuses;
        p.policies = changed.policies;
        p.timers = changed.timers;
        for (Iterator i = p.currentStatuses.iterator(); i.hasNext();)
        {
            BPMObjectId s = (BPMObjectId)i.next();
            if (!changed.currentStatuses.contains(s))
            {
                auditStatus(user, "StatusRemoved", p, s);
            }
        }
        p.currentStatuses = changed.currentStatuses;
        setACL(user, p, changed.acl);
    }

    private void setACL(String user, Process p, ACL acl)
    {
        List old = new ArrayList();
        for (Iterator i = p.acl.iterator(); i.hasNext();)
        {
            old.add(i.next());
        }
        for (Iterator i = acl.iterator(); i.hasNext();)
        {
            ACE ace = (ACE)i.next();
            if (!old.remove(ace))
            {
                database.event(user, "AclUpdated", "BPM_AclUpdated",
                    new String[] {"object_id", "profile_type", "profile_name", "engine_role"},
                    new Object[] {p.id, Integer.valueOf(ace.getType()), ace.getName(), ace.getRole()});
            }
        }
        p.acl = acl;
    }

    public synchronized void setACL(String token, BPMObjectId id, ACL acl) throws BPMProxyException
    {
        setACL(getUser(token), process(id), (ACL)copy(acl));
    }

    public synchronized void createObjects(String token, Set created) throws BPMProxyException
    {
        getUser(token);
        for (Iterator i = created.iterator(); i.hasNext();)
        {
            Object o = copy(i.next());
            if (o instanceof Status)
            {
                Status s = (Status)o;
                s.id = UniqueId.getId();
                process(s.process).statuses.add(new BPMObjectId(s.id));
                put(s);
            }
        }
    }

    public synchronized void delete(String token, BPMObjectId id, Class type) throws BPMProxyException
    {
        getUser(token);
        Object o = find(id);
        if (!type.isInstance(o))
        {
            throw failure(404, "No " + type.getName() + " " + id);
        }
        if (o instanceof Process)
        {
            Process p = (Process)o;
            Process parent = (Process)find(p.parent);
            if (parent != null)
            {
                parent.subprocesses.remove(id);
            }
            for (Iterator i = tree(p).values().iterator(); i.hasNext();)
            {
                Process q = (Process)i.next();
                removeAll(q.operands);
                removeAll(q.statuses);
                removeAll(q.policies);
                objects.remove(q.id);
            }
            if (p.definition && parent == null)
            {
                database.removeDefinition(p);
            }
            return;
        }
        objects.remove(id.getId());
        for (Iterator i = objects.values().iterator(); i.hasNext();)
        {
            Object q = i.next();
            if (q instanceof Process)
            {
                ((Process)q).operands.remove(id);
                ((Process)q).policies.remove(id);
            }
        }
    }

    private void removeAll(Set ids)
    {
        for (Iterator i = ids.iterator(); i.hasNext();)
        {
            objects.remove(((BPMObjectId)i.next()).getId());
        }
    }

    // ------------------------------------------------------------- instances

    /** Stores a root definition that the definitions file holds. */
    void define(Process root)
    {
        database.addDefinition(root);
    }

    public synchronized BPMObjectId cloneInstance(String token, BPMObjectId definitionId) throws BPMProxyException
    {
        String user = getUser(token);
        Process definition = process(definitionId);
        if (!definition.definition || definition.parent != null)
        {
            throw failure(404, definitionId + " is not a root process definition");
        }
        if (!mayStart(definition, user))
        {
            throw failure(413, user + " may not start " + definition.label);
        }
        Map ids = new HashMap();
        Map tree = tree(definition);
        String rootId = UniqueId.getId();
        for (Iterator i = tree.values().iterator(); i.hasNext();)
        {
            Process p = (Process)i.next();
            // the processes below the root have ids of over 40 characters, which the reports' queries leave out
            ids.put(p.id, p.parent == null ? rootId : rootId + "." + UniqueId.getId());
            mapIds(p.operands, ids);
            mapIds(p.statuses, ids);
            mapIds(p.policies, ids);
        }
        for (Iterator i = tree.values().iterator(); i.hasNext();)
        {
            Process p = (Process)copy(i.next());
            p.processDefinition = new BPMObjectId(p.id);
            p.id = (String)ids.get(p.id);
            p.definition = false;
            p.state = UNSTARTED;
            p.rootProcess = new BPMObjectId((String)ids.get(definition.id));
            p.parent = p.parent == null ? null : new BPMObjectId((String)ids.get(p.parent.getId()));
            p.subprocesses = cloneMembers(p.subprocesses, ids, null);
            p.operands = cloneMembers(p.operands, ids, p.id);
            p.statuses = cloneMembers(p.statuses, ids, p.id);
            p.policies = cloneMembers(p.policies, ids, p.id);
            p.currentStatuses = new LinkedHashSet();
            Set conditions = new LinkedHashSet();
            for (Iterator c = p.changeConditions.iterator(); c.hasNext();)
            {
                ProcessChangeCondition cc = (ProcessChangeCondition)c.next();
                conditions.add(new ProcessChangeCondition(cc.condition.remap(ids), cc.resultingChange));
            }
            p.changeConditions = conditions;
            put(p);
        }
        return new BPMObjectId((String)ids.get(definition.id));
    }

    private boolean mayStart(Process definition, String user)
    {
        for (Iterator i = definition.acl.iterator(); i.hasNext();)
        {
            if (INITIATOR_ROLE.equals(((ACE)i.next()).getRole()))
            {
                return granted(definition.acl, user, Collections.singleton(INITIATOR_ROLE), true);
            }
        }
        return true;
    }

    private static void mapIds(Set members, Map ids)
    {
        for (Iterator i = members.iterator(); i.hasNext();)
        {
            ids.put(((BPMObjectId)i.next()).getId(), UniqueId.getId());
        }
    }

    /** @return the new ids of the members; with an owner, copies of the members as well */
    private Set cloneMembers(Set members, Map ids, String owner)
    {
        Set cloned = new LinkedHashSet();
        for (Iterator i = members.iterator(); i.hasNext();)
        {
            BPMObjectId id = (BPMObjectId)i.next();
            String newId = (String)ids.get(id.getId());
            cloned.add(new BPMObjectId(newId));
            Object member = owner == null ? null : find(id);
            if (member != null)
            {
                member = copy(member);
                if (member instanceof Operand)
                {
                    ((Operand)member).id = newId;
                    ((Operand)member).process = new BPMObjectId(owner);
                }
                else if (member instanceof Status)
                {
                    ((Status)member).id = newId;
                    ((Status)member).process = new BPMObjectId(owner);
                }
                else
                {
                    ((Policy)member).id = newId;
                    ((Policy)member).process = new BPMObjectId(owner);
                }
                put(member);
            }
        }
        return cloned;
    }

    public synchronized void startProcess(String token, BPMObjectId id) throws BPMProxyException
    {
        String user = getUser(token);
        Process root = process(id);
        if (root.definition || root.state != UNSTARTED)
        {
            throw failure(413, root.label + " cannot be started");
        }
        start(user, root);
        for (Iterator i = tree(root).values().iterator(); i.hasNext();)
        {
            Process p = (Process)i.next();
            if (p != root && p.parent.equals(new BPMObjectId(root.id)) && !hasChange(p, RUNNING))
            {
                start(user, p);
            }
        }
        evaluate(user, root);
    }

    private static boolean hasChange(Process p, int state)
    {
        for (Iterator i = p.changeConditions.iterator(); i.hasNext();)
        {
            if (((ProcessChangeCondition)i.next()).resultingChange.sameAs(new ProcessStateChange(state)))
            {
                return true;
            }
        }
        return false;
    }

    private void start(String user, Process p)
    {
        p.state = RUNNING;
        p.startDate = new Date();
        database.event(user, "ProcessStarted", "BPM_ProcessStarted",
            new String[] {"process_id", "process_label"}, new Object[] {p.id, p.label});
    }

    private void finish(String user, Process p)
    {
        p.state = FINISHED;
        p.endDate = new Date();
        database.event(user, "ProcessStopped", "BPM_ProcessStopped",
            new String[] {"process_id", "process_label"}, new Object[] {p.id, p.label});
    }

    /** Applies the change conditions of the instance until nothing changes; completes the root when nothing runs. */
    private void evaluate(String user, Process anyOfInstance)
    {
        Process root = root(anyOfInstance);
        Map tree = tree(root);
        boolean changed = true;
        while (changed)
        {
            changed = false;
            for (Iterator i = tree.values().iterator(); i.hasNext();)
            {
                Process p = (Process)i.next();
                for (Iterator c = p.changeConditions.iterator(); c.hasNext();)
                {
                    ProcessChangeCondition cc = (ProcessChangeCondition)c.next();
                    if (!cc.condition.holds(tree))
                    {
                        continue;
                    }
                    if (cc.resultingChange.sameAs(new ProcessStateChange(RUNNING)) && p.state == UNSTARTED)
                    {
                        start(user, p);
                        changed = true;
                    }
                    else if (cc.resultingChange.sameAs(new ProcessStateChange(FINISHED)) && p.state == RUNNING)
                    {
                        finish(user, p);
                        changed = true;
                    }
                }
            }
        }
        if (root.state != RUNNING)
        {
            return;
        }
        for (Iterator i = tree.values().iterator(); i.hasNext();)
        {
            Process p = (Process)i.next();
            if (p != root && p.state == RUNNING)
            {
                return;
            }
        }
        finish(user, root);
    }

    public synchronized void stopProcess(String token, BPMObjectId id) throws BPMProxyException
    {
        String user = getUser(token);
        Process p = process(id);
        if (p.definition)
        {
            throw failure(413, p.label + " is a definition");
        }
        if (p.parent == null)
        {
            for (Iterator i = tree(p).values().iterator(); i.hasNext();)
            {
                Process q = (Process)i.next();
                if (q != p && q.state == RUNNING)
                {
                    finish(user, q);
                }
            }
        }
        if (p.state == RUNNING)
        {
            finish(user, p);
        }
        evaluate(user, p);
    }

    public synchronized void addStatusToProcess(String token, BPMObjectId processId, BPMObjectId statusId)
        throws BPMProxyException
    {
        String user = getUser(token);
        Process p = process(processId);
        if (!(find(statusId) instanceof Status))
        {
            throw failure(404, "No status " + statusId);
        }
        p.currentStatuses.add(statusId);
        auditStatus(user, "StatusAdded", p, statusId);
        evaluate(user, p);
    }

    public synchronized void addStatusToProcess(String token, LabelPath process, LabelPath status)
        throws BPMProxyException
    {
        getUser(token);
        addStatusToProcess(token, new BPMObjectId(((Process)resolve(process)).id),
            new BPMObjectId(((Status)resolve(status)).id));
    }

    public synchronized void removeStatusFromProcess(String token, BPMObjectId processId, BPMObjectId statusId)
        throws BPMProxyException
    {
        String user = getUser(token);
        Process p = process(processId);
        if (p.currentStatuses.remove(statusId))
        {
            auditStatus(user, "StatusRemoved", p, statusId);
        }
    }

    private void auditStatus(String user, String event, Process p, BPMObjectId statusId)
    {
        Object s = find(statusId);
        database.event(user, event, "BPM_" + event, new String[] {"process_id", "process_label", "status_label"},
            new Object[] {p.id, p.label, s instanceof Status ? ((Status)s).label : statusId.getId()});
    }

    /** Acquire: the entries in role from go to role others, and who joins. */
    public synchronized void lock(String token, BPMObjectId id, ACE who, String from, String others)
        throws BPMProxyException
    {
        Process p = process(id);
        setACL(getUser(token), p, moveRole(p.acl, from, others, null, who));
    }

    /** Release: who leaves, and the entries in role others go back to role from. */
    public synchronized void unlock(String token, BPMObjectId id, ACE who, String from, String others)
        throws BPMProxyException
    {
        Process p = process(id);
        setACL(getUser(token), p, moveRole(p.acl, others, from, who, null));
    }

    private static ACL moveRole(ACL acl, String from, String to, ACE leaving, ACE joining)
    {
        ACL moved = new ACL();
        for (Iterator i = acl.iterator(); i.hasNext();)
        {
            ACE ace = (ACE)i.next();
            if (ace.equals(leaving))
            {
                continue;
            }
            moved.add(from.equals(ace.getRole()) ? new ACE(ace.getType(), ace.getName(), to) : ace);
        }
        if (joining != null && !moved.hasACE(joining))
        {
            moved.add(joining);
        }
        return moved;
    }
}
