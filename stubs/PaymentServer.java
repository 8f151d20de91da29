/*
 * PaymentServer: a stand-in for the payment server that the TMT client talks to, so that the client can be
 * run and tested on this machine without the real server. It is written from what the client sends and
 * parses (RequestController, PaymentRequest, PaymentSession and the other readers in src/main/java).
 *
 *   java stubs/PaymentServer.java <port> <jad> [data.xml]
 *
 * Binds 127.0.0.1:<port>. POST /xml takes the client's <request> XML and answers <response result="..">
 * with one element per request element, each with its own result; GET /tmt.jad serves the file <jad> with a
 * Content-Length (the client's version check reads it). Seed data (terminal and credentials, agents and
 * balances, groups, providers with their pages, commission profiles, news, result codes, earlier payments)
 * comes from stubs/data.xml (or the third argument); the state lives in memory, so each run starts afresh.
 * Operations that change state (payments, transfers, cancels, status queries) run before the others of the
 * same request, so a balance asked for in that request already shows their effect.
 * Payment statuses as the client reads them: 0 refused (result says why), 1 accepted (amount taken),
 * 2 final (a status query hands an accepted payment to the provider), 5 cancelled (amount returned);
 * a requisites check answers 3 when the account is valid. Transfers to sub-agents are final at once.
 * One line per request goes to stdout. JDK classes only.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.Executors;
import java.util.function.Predicate;
import java.util.regex.Pattern;
import java.util.zip.GZIPOutputStream;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

public class PaymentServer {
    // Result codes this server answers with; their texts are the <results> of the data file.
    static final int OK = 0, UNKNOWN_PROVIDER = 3, BAD_ACCOUNT = 4, NO_ACCOUNT = 5, PROVIDER_REFUSED = 6,
            BAD_COMMISSION = 133, AUTH_FAILED = 150, MALFORMED = 202, NOT_FOUND = 210, NOT_CANCELABLE = 212,
            NO_FUNDS = 220, NO_AGENT = 230, BAD_CURRENCY = 231, FOREIGN_TERMINAL = 233, BAD_AMOUNT = 241,
            UNKNOWN_REQUEST = 300, NO_JOB = 301;
    // Payment statuses as the client reads them (a check answers 3 for valid requisites).
    static final int REFUSED = 0, ACCEPTED = 1, DONE = 2, CHECKED = 3, CANCELLED = 5;
    static final Set<String> MUTATING = Set.of("addOfflinePayment", "transferFunds", "cancelPayment", "getPaymentStatus");
    static final Set<String> OPS = Set.of("getBalance", "getAgents", "transferFunds", "getCommissions",
            "getCommissionProfiles", "getLastIds", "getLastId", "getResultCodes", "getNews", "getGroups",
            "getUIProviders", "checkPaymentRequisites", "addOfflinePayment", "getPaymentStatus", "cancelPayment",
            "getPayments");
    static final DateTimeFormatter TS = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssxxx");

    static final class Terminal { String id, login, password; Agent agent; }
    static final class Agent { int id, parent; String name; long balance, overdraft; }
    static final class Provider { int id; Element ui; Pattern account, refuse; long min, max;
        final Map<String, Map<String, String>> customers = new LinkedHashMap<>(); }
    static final class Period { int order; long fromHour, toHour, fromAmount, toAmount, percent, fix, min, max; }
    static final class News { int id; Instant date; String anons, text; }
    static final class Payment { long id, uid, receipt; String terminal, account; boolean transfer; int provider, agent;
        long from, to; int status, result; Instant created, changed; Map<String, String> extras = Map.of(); }
    static final class Job { long quid; String terminal, kind; Instant readyAt; Predicate<Payment> filter; }
    /** A request element (or a part of it) that cannot be served: its element gets this result. */
    static final class Refusal extends RuntimeException {
        final int code;
        Refusal(int code) { super("result " + code, null, false, false); this.code = code; }
    }
    record Ctx(Terminal terminal, ZoneOffset zone, Instant now, String host) {}

    final Map<String, Terminal> terminals = new LinkedHashMap<>();
    final Map<Integer, Agent> agents = new LinkedHashMap<>();
    final Map<Integer, Provider> providers = new LinkedHashMap<>();
    final List<Element> groups = new ArrayList<>(), commissionRows = new ArrayList<>(), profileXml = new ArrayList<>();
    final Map<Integer, long[]> commissions = new HashMap<>();          // provider -> {profile id, fix-com}
    final Map<Integer, List<Period>> profiles = new HashMap<>();
    final List<News> news = new ArrayList<>();
    final Map<Integer, String> results = new TreeMap<>();
    final Map<String, Payment> payments = new LinkedHashMap<>();      // "terminal:client id" -> payment, in order taken
    final Map<Long, Job> jobs = new HashMap<>();
    final Path jad;
    int currency = 643;
    long asyncDelay = 500, nextUid = 700001, nextQuid = 5001;
    boolean gzip = true;

    PaymentServer(Path data, Path jad) throws Exception {
        this.jad = jad;
        Element root = parse(Files.readAllBytes(data));
        Instant start = Instant.now();
        for (Element e : kids(root, "server")) {
            currency = Integer.parseInt(attr(e, "currency", "643"));
            asyncDelay = Long.parseLong(attr(e, "async-delay-ms", "500"));
            gzip = !"false".equals(e.getAttribute("gzip"));
        }
        for (Element e : kids(child(root, "agents"), "agent")) {
            Agent a = new Agent();
            a.id = Integer.parseInt(e.getAttribute("id"));
            a.parent = Integer.parseInt(attr(e, "parent", "0"));
            a.name = e.getAttribute("name");
            a.balance = amount(e.getAttribute("balance"));
            a.overdraft = amount(attr(e, "overdraft", "0"));
            agents.put(a.id, a);
        }
        for (Element e : kids(root, "terminal")) {
            Terminal t = new Terminal();
            t.id = e.getAttribute("id");
            t.login = e.getAttribute("login");
            t.password = e.getAttribute("password");
            t.agent = agents.get(Integer.parseInt(e.getAttribute("agent")));
            if (t.agent == null) throw new IllegalArgumentException("terminal " + t.id + ": unknown agent");
            terminals.put(t.id, t);
        }
        groups.addAll(kids(child(root, "groups"), "group"));
        for (Element e : kids(child(root, "commissions"), "row")) {
            commissionRows.add(e);
            commissions.put(Integer.parseInt(e.getAttribute("prv-id")),
                    new long[] {Long.parseLong(e.getAttribute("profile-id")), amount(e.getAttribute("fix-com"))});
        }
        for (Element e : kids(child(root, "profiles"), "profile")) {
            profileXml.add(e);
            List<Period> list = new ArrayList<>();
            for (Element d : kids(e, "profile-data")) {
                Period p = new Period();
                p.order = Integer.parseInt(d.getAttribute("order"));
                p.fromHour = hms(d.getAttribute("from-hour"));
                p.toHour = hms(d.getAttribute("to-hour"));
                p.fromAmount = amount(attr(d, "from-amount", "0"));
                p.toAmount = amount(attr(d, "to-amount", "0"));
                p.percent = amount(attr(d, "com-percent", "0"));
                p.fix = amount(attr(d, "com-fix", "0"));
                p.min = amount(attr(d, "com-min", "0"));
                p.max = amount(attr(d, "com-max", "0"));
                list.add(p);
            }
            list.sort((a, b) -> Integer.compare(a.order, b.order));
            profiles.put(Integer.parseInt(e.getAttribute("id")), list);
        }
        for (Element e : kids(child(root, "providers"), "provider")) {
            Provider p = new Provider();
            p.id = Integer.parseInt(e.getAttribute("id"));
            p.ui = e;
            Element rule = child(e, "rule");
            p.account = Pattern.compile(rule == null ? ".+" : attr(rule, "account", ".+"));
            p.refuse = rule == null || !rule.hasAttribute("refuse") ? null : Pattern.compile(rule.getAttribute("refuse"));
            p.min = rule == null ? 1 : amount(attr(rule, "min", "0.01"));
            p.max = rule == null ? 0 : amount(attr(rule, "max", "0"));
            for (Element c : kids(e, "customer")) p.customers.put(c.getAttribute("account"), attrs(c));
            providers.put(p.id, p);
        }
        for (Element e : kids(child(root, "news"), "item")) {
            News n = new News();
            n.id = Integer.parseInt(e.getAttribute("id"));
            n.date = when(e.getAttribute("date"), start);
            n.anons = e.getAttribute("anons");
            n.text = e.getAttribute("text");
            news.add(n);
        }
        for (Element e : kids(child(root, "results"), "result"))
            results.put(Integer.parseInt(e.getAttribute("code")), e.getAttribute("text"));
        for (Element e : kids(child(root, "payments"), "payment")) {
            Payment x = new Payment();
            x.terminal = e.getAttribute("terminal");
            x.created = x.changed = when(e.getAttribute("date"), start);
            x.id = Long.parseLong(attr(e, "id", String.valueOf(x.created.toEpochMilli())));
            x.uid = nextUid++;
            x.receipt = Long.parseLong(attr(e, "receipt", "0"));
            x.provider = Integer.parseInt(e.getAttribute("provider"));
            x.account = e.getAttribute("account");
            x.from = amount(e.getAttribute("from"));
            x.to = amount(e.getAttribute("to"));
            x.status = Integer.parseInt(e.getAttribute("status"));
            x.result = Integer.parseInt(attr(e, "result", "0"));
            payments.put(x.terminal + ":" + x.id, x);
        }
    }

    // ---- HTTP ----

    void serve(HttpExchange ex) {
        String method = ex.getRequestMethod(), path = ex.getRequestURI().getPath();
        StringBuilder log = new StringBuilder(LocalTime.now().truncatedTo(ChronoUnit.SECONDS) + " " + method + " " + path);
        try {
            if (path.equals("/tmt.jad") && method.equals("GET")) {
                byte[] body;
                try { body = Files.readAllBytes(jad); } catch (IOException e) { body = null; }
                if (body == null) reply(ex, 404, "text/plain", "no descriptor\n".getBytes(), false, log);
                else reply(ex, 200, "text/vnd.sun.j2me.app-descriptor; charset=utf-8", body, false, log);
            } else if (path.equals("/xml") && method.equals("POST")) {
                byte[] body = ex.getRequestBody().readAllBytes();
                String host = ex.getRequestHeaders().getFirst("Host");
                byte[] out = xml(body, host == null ? "localhost" : host, log);
                String enc = ex.getRequestHeaders().getFirst("Accept-Encoding");
                reply(ex, 200, "text/xml; charset=utf-8", out, gzip && enc != null && enc.contains("gzip"), log);
            } else {
                reply(ex, 404, "text/plain", "not found\n".getBytes(), false, log);
            }
        } catch (Exception e) {
            log.append(" failed: ").append(e);
        } finally {
            ex.close();
            System.out.println(log);
        }
    }

    static void reply(HttpExchange ex, int code, String type, byte[] body, boolean gz, StringBuilder log) throws IOException {
        if (gz) {
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            try (GZIPOutputStream z = new GZIPOutputStream(buf)) { z.write(body); }
            body = buf.toByteArray();
            ex.getResponseHeaders().set("Content-Encoding", "gzip");
        }
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream os = ex.getResponseBody()) { os.write(body); }
        log.append(" -> ").append(code).append(", ").append(body.length).append(" B").append(gz ? " gzip" : "");
    }

    // ---- the XML protocol ----

    synchronized byte[] xml(byte[] body, String host, StringBuilder log) {
        X resp = new X("response").a("result", OK);
        Element req;
        try { req = parse(body); } catch (Exception e) { req = null; }
        Element client = req == null ? null : child(req, "client"), auth = req == null ? null : child(req, "auth");
        if (req == null || !req.getTagName().equals("request") || client == null || auth == null) {
            log.append(" malformed");
            return resp.a("result", MALFORMED).document();
        }
        Terminal t = terminals.get(client.getAttribute("terminal"));
        log.append(" trm=").append(client.getAttribute("terminal"));
        if (t == null || !t.login.equals(auth.getAttribute("login")) || !"MD5".equalsIgnoreCase(auth.getAttribute("signAlg"))
                || !md5(t.password).equalsIgnoreCase(auth.getAttribute("sign"))) {
            log.append(" auth failed");
            return resp.a("result", AUTH_FAILED).document();
        }
        Ctx c = new Ctx(t, zone(client.getAttribute("timezone")), Instant.now(), host);
        List<Element> ins = new ArrayList<>();
        List<X> outs = new ArrayList<>();
        collect(req, resp, ins, outs);
        for (int pass = 0; pass < 2; pass++)
            for (int i = 0; i < ins.size(); i++) {
                Element in = ins.get(i);
                if (MUTATING.contains(in.getTagName()) != (pass == 0)) continue;
                X out = outs.get(i);
                int code;
                try {
                    code = run(in, out, c);
                } catch (Refusal r) {
                    code = r.code;
                } catch (RuntimeException e) {      // unparsable numbers, dates, ...
                    code = MALFORMED;
                    log.append(" [").append(in.getTagName()).append(": ").append(e).append(']');
                }
                if (code != OK) out.kids.clear();
                out.a("result", code);
            }
        for (X out : outs)
            log.append(' ').append(out.name).append('=').append(out.attrs.get("result"))
               .append(out.attrs.containsKey("status") && !out.name.startsWith("check") ? "/st" + out.attrs.get("status") : "")
               .append(out.kids.isEmpty() ? "" : "(" + out.kids.size() + ")");
        return resp.document();
    }

    /** Mirrors the request's grouping elements (agents, providers, ...) and lists the operation elements. */
    void collect(Element parent, X out, List<Element> ins, List<X> outs) {
        for (Element e : kids(parent, null)) {
            String n = e.getTagName();
            if (n.equals("client") || n.equals("auth")) continue;
            if (OPS.contains(n) || kids(e, null).isEmpty()) {
                ins.add(e);
                outs.add(out.add(new X(n).a("result", OK)));
            } else {
                collect(e, out.add(new X(n)), ins, outs);
            }
        }
    }

    int run(Element in, X out, Ctx c) {
        switch (in.getTagName()) {
            case "getBalance": return getBalance(in, out, c);
            case "getAgents":
                for (Agent a : agents.values())
                    if (a.parent == c.terminal.agent.id) out.add(new X("row").a("agt_id", a.id).a("agt_name", a.name));
                return OK;
            case "transferFunds":
                for (Element p : payments(in)) out.add(reply(transfer(p, c), c));
                return OK;
            case "getCommissions":
                commissionRows.forEach(e -> out.add(copy(e)));
                return OK;
            case "getCommissionProfiles":
                profileXml.forEach(e -> out.add(copy(e)));
                return OK;
            case "getLastIds": case "getLastId": {   // the client reads the reply as <getLastId>
                out.name = "getLastId";
                Payment last = null;
                for (Payment x : payments.values())
                    if (!x.transfer && x.terminal.equals(c.terminal.id) && (last == null || !x.created.isBefore(last.created)))
                        last = x;
                if (last != null) out.add(new X("last-payment").a("id", last.id).a("receipt-number", last.receipt));
                return OK;
            }
            case "getResultCodes":
                results.forEach((k, v) -> out.add(new X("row").a("err_id", k).a("err_text", v)));
                return OK;
            case "getNews": {
                String idFrom = text(in, "id-from"), from = text(in, "date-from"), to = text(in, "date-to");
                Instant f = from == null ? null : timestamp(from, c), t = to == null ? null : timestamp(to, c);
                for (News n : news) {
                    boolean wanted = idFrom != null ? n.id > Integer.parseInt(idFrom)
                            : (f == null || !n.date.isBefore(f)) && (t == null || !n.date.isAfter(t));
                    if (wanted)
                        out.add(new X("row").a("news_id", n.id).a("news_date", ts(n.date, c)).a("news_anons", n.anons).a("news_text", n.text));
                }
                return OK;
            }
            case "getGroups":
                groups.forEach(e -> out.add(copy(e)));
                return OK;
            case "getUIProviders": return async(in, out, c);
            case "getPayments": return async(in, out, c);
            case "checkPaymentRequisites":
                for (Element p : payments(in)) out.add(check(p, c));
                return OK;
            case "addOfflinePayment":
                for (Element p : payments(in)) out.add(reply(accept(p, c), c));
                return OK;
            case "getPaymentStatus":
                for (Element p : payments(in)) out.add(status(Long.parseLong(p.getAttribute("id")), c));
                return OK;
            case "cancelPayment": return cancel(in, out, c);
            default: return UNKNOWN_REQUEST;
        }
    }

    int getBalance(Element in, X out, Ctx c) {
        Agent a = c.terminal.agent;
        String target = text(in, "target-agent");
        if (target != null) {
            a = agents.get(Integer.parseInt(target));
            if (a == null || !(a == c.terminal.agent || below(a, c.terminal.agent))) return NO_AGENT;
        }
        out.add(new X("balance").text(money(a.balance)));
        out.add(new X("overdraft").text(money(a.overdraft)));
        out.add(new X("tree-balance").text(money(tree(a, 0))));
        return OK;
    }

    boolean below(Agent a, Agent top) {
        for (int depth = 0; a != null && depth < 100; depth++) {
            a = agents.get(a.parent);
            if (a == top) return true;
        }
        return false;
    }

    long tree(Agent a, int depth) {
        long sum = a.balance;
        for (Agent b : agents.values())
            if (b.parent == a.id && b != a && depth < 100) sum += tree(b, depth + 1);
        return sum;
    }

    /** A transfer between the terminal's agent and one of its sub-agents: enroll gives, charge takes back. */
    Payment transfer(Element p, Ctx c) {
        long id = Long.parseLong(p.getAttribute("id"));
        Payment old = payments.get(c.terminal.id + ":" + id);
        if (old != null) return old;                           // a repeated send: answer what was done
        boolean enroll = p.hasAttribute("enroll");
        long amount = amount(enroll ? p.getAttribute("enroll") : p.getAttribute("charge"));
        int agentId = Integer.parseInt(p.getAttribute("agent")), cur = Integer.parseInt(p.getAttribute("currency"));
        Payment x = record(c, id, true);
        x.agent = agentId;
        x.from = x.to = enroll ? amount : -amount;
        Agent own = c.terminal.agent, sub = agents.get(agentId);
        if (sub == null || !below(sub, own)) return refuse(x, NO_AGENT);
        if (cur != currency) return refuse(x, BAD_CURRENCY);
        if (amount <= 0) return refuse(x, BAD_AMOUNT);
        Agent src = enroll ? own : sub, dst = enroll ? sub : own;
        if (src.balance - amount < src.overdraft) return refuse(x, NO_FUNDS);
        src.balance -= amount;
        dst.balance += amount;
        x.status = DONE;
        return x;
    }

    /** What PaymentRequest.toXml sends. */
    static final class Req {
        long id, from, to, receipt;
        int service, fromCur, toCur;
        String account;
        Map<String, String> extras;
    }

    Req req(Element p) {
        Element from = child(p, "from"), to = child(p, "to");
        if (from == null || to == null) throw new Refusal(MALFORMED);
        Req r = new Req();
        r.id = Long.parseLong(p.getAttribute("id"));
        r.from = amount(from.getAttribute("amount"));
        r.fromCur = Integer.parseInt(from.getAttribute("currency"));
        r.to = amount(to.getAttribute("amount"));
        r.toCur = Integer.parseInt(to.getAttribute("currency"));
        r.service = Integer.parseInt(to.getAttribute("service"));
        r.account = to.hasAttribute("account") ? to.getAttribute("account").trim() : null;
        Element receipt = child(p, "receipt");
        r.receipt = receipt == null ? 0 : Long.parseLong(attr(receipt, "id", "0"));
        Element extras = child(p, "extras");
        r.extras = extras == null ? Map.of() : attrs(extras);
        return r;
    }

    int accountCheck(Provider p, String account) {
        if (account == null || !p.account.matcher(account).matches()) return BAD_ACCOUNT;
        if (!p.customers.isEmpty() && !p.customers.containsKey(account)) return NO_ACCOUNT;
        return OK;
    }

    /** checkPaymentRequisites: the amounts are placeholders (the client masks them), only the account counts. */
    X check(Element p, Ctx c) {
        Req r = req(p);
        Provider pr = providers.get(r.service);
        int code = pr == null ? UNKNOWN_PROVIDER : accountCheck(pr, r.account);
        X out = new X("payment").a("id", r.id).a("status", code == OK ? CHECKED : REFUSED).a("result", code)
                .a("date", ts(c.now, c));
        if (code == OK) {
            X extras = out.add(new X("extras")).a("AUTH_HOST", c.host);
            pr.customers.getOrDefault(r.account, Map.of()).forEach((k, v) -> { if (!k.equals("account")) extras.a(k, v); });
        }
        return out;
    }

    /** addOfflinePayment: checks the payment and takes the amount with commission from the agent's balance. */
    Payment accept(Element p, Ctx c) {
        Req r = req(p);
        Payment old = payments.get(c.terminal.id + ":" + r.id);
        if (old != null) return old;                           // a repeated send: answer what was done
        Payment x = record(c, r.id, false);
        x.provider = r.service;
        x.account = r.account;
        x.from = r.from;
        x.to = r.to;
        x.receipt = r.receipt;
        x.extras = r.extras;
        Provider pr = providers.get(r.service);
        if (pr == null) return refuse(x, UNKNOWN_PROVIDER);
        if (r.fromCur != currency || r.toCur != currency) return refuse(x, BAD_CURRENCY);
        int code = accountCheck(pr, r.account);
        if (code != OK) return refuse(x, code);
        if (r.to <= 0 || r.from < r.to || r.to < pr.min || (pr.max > 0 && r.to > pr.max)) return refuse(x, BAD_AMOUNT);
        if (!commissionOk(r, c)) return refuse(x, BAD_COMMISSION);
        Agent a = c.terminal.agent;
        if (a.balance - r.from < a.overdraft) return refuse(x, NO_FUNDS);
        a.balance -= r.from;
        x.status = ACCEPTED;
        return x;
    }

    /** getPaymentStatus: an accepted payment is handed to the provider now and becomes final. */
    X status(long id, Ctx c) {
        Payment x = payments.get(c.terminal.id + ":" + id);
        if (x == null) return new X("payment").a("id", id).a("status", REFUSED).a("result", NOT_FOUND).a("date", ts(c.now, c));
        if (x.status == ACCEPTED) {
            Provider pr = providers.get(x.provider);
            x.changed = c.now;
            if (pr != null && pr.refuse != null && x.account != null && pr.refuse.matcher(x.account).matches()) {
                refuse(x, PROVIDER_REFUSED);
                terminals.get(x.terminal).agent.balance += x.from;
            } else {
                x.status = DONE;
            }
        }
        return reply(x, c);
    }

    /** cancelPayment: a final (status 2) provider payment is cancelled and its amount returned to the balance.
     *  The client takes any <payment> in the reply as cancelled, so a refusal is the element's result. */
    int cancel(Element in, X out, Ctx c) {
        int refusal = OK;
        for (Element p : payments(in)) {
            Payment x = payments.get(c.terminal.id + ":" + Long.parseLong(p.getAttribute("id")));
            int code = x == null ? NOT_FOUND : x.transfer || x.status != DONE ? NOT_CANCELABLE : OK;
            if (code != OK) {
                if (refusal == OK) refusal = code;
                continue;
            }
            x.status = CANCELLED;
            x.changed = c.now;
            terminals.get(x.terminal).agent.balance += x.from;
            out.add(reply(x, c));
        }
        return out.kids.isEmpty() ? refusal : OK;
    }

    /** getUIProviders and getPayments: the first ask starts a job (quid, status 1), polls get status 2 until it
     *  is done, then status 3 with rows start..end. Without mode="async" the rows come at once. */
    int async(Element in, X out, Ctx c) {
        String kind = in.getTagName(), quid = in.getAttribute("quid");
        Job job;
        if (quid.isEmpty()) {
            job = new Job();
            job.kind = kind;
            job.terminal = c.terminal.id;
            job.readyAt = c.now.plusMillis(asyncDelay);
            if (kind.equals("getPayments")) job.filter = reportFilter(in, c);
            if (!"async".equals(in.getAttribute("mode"))) return rows(in, out, job, c);
            jobs.values().removeIf(j -> j.readyAt.isBefore(c.now.minus(Duration.ofHours(1))));
            job.quid = nextQuid++;
            jobs.put(job.quid, job);
            out.a("quid", job.quid).a("status", 1);
            return OK;
        }
        job = jobs.get(Long.parseLong(quid));
        if (job == null || !job.kind.equals(kind) || !job.terminal.equals(c.terminal.id)) return NO_JOB;
        out.a("quid", job.quid);
        if (c.now.isBefore(job.readyAt)) {
            out.a("status", 2);
            return OK;
        }
        return rows(in, out, job, c);
    }

    int rows(Element in, X out, Job job, Ctx c) {
        out.a("status", 3);
        List<X> rows = new ArrayList<>();
        if (job.kind.equals("getUIProviders")) {
            for (Provider p : providers.values()) rows.add(copy(p.ui));
        } else {
            for (Payment x : payments.values())
                if (job.filter.test(x))
                    rows.add(new X("row").a("id", x.id).a("uid", x.uid).a("to-prv-id", x.provider).a("to-account", x.account)
                            .a("from-amount", money(x.from)).a("to-amount", money(x.to)).a("txn-date", ts(x.created, c))
                            .a("trm-id", x.terminal).a("status", x.status).a("error-code", x.result));
        }
        int start = Integer.parseInt(attr(in, "start", "1"));
        int end = Integer.parseInt(attr(in, "end", String.valueOf(rows.size())));
        for (int i = Math.max(1, start); i <= Math.min(end, rows.size()); i++) out.add(rows.get(i - 1));
        return OK;
    }

    Predicate<Payment> reportFilter(Element in, Ctx c) {
        String trm = text(in, "terminal"), prv = text(in, "provider"), from = text(in, "date-from"), to = text(in, "date-to");
        String terminal = trm == null ? c.terminal.id : trm;
        Terminal t = terminals.get(terminal);
        if (t == null || t.agent != c.terminal.agent) throw new Refusal(FOREIGN_TERMINAL);
        Integer provider = prv == null ? null : Integer.valueOf(prv);
        Instant f = from == null ? null : timestamp(from, c), u = to == null ? null : timestamp(to, c);
        return x -> !x.transfer && x.terminal.equals(terminal) && (provider == null || x.provider == provider)
                && (f == null || !x.created.isBefore(f)) && (u == null || !x.created.isAfter(u));
    }

    // ---- payments ----

    Payment record(Ctx c, long id, boolean transfer) {
        Payment x = new Payment();
        x.terminal = c.terminal.id;
        x.id = id;
        x.uid = nextUid++;
        x.transfer = transfer;
        x.created = x.changed = c.now;
        payments.put(x.terminal + ":" + id, x);
        return x;
    }

    static Payment refuse(Payment x, int code) {
        x.status = REFUSED;
        x.result = code;
        return x;
    }

    X reply(Payment x, Ctx c) {
        return new X("payment").a("id", x.id).a("uid", x.uid).a("status", x.status).a("result", x.result).a("date", ts(x.changed, c));
    }

    /** The client computes the commission from the gross amount (typed in field 54) or from the net one (55). */
    boolean commissionOk(Req r, Ctx c) {
        long paid = r.from - r.to, timeOfDay = LocalTime.ofInstant(c.now, c.zone).toSecondOfDay() * 1000L;
        return Math.abs(paid - commission(r.service, r.from, true, timeOfDay)) <= 1
                || Math.abs(paid - commission(r.service, r.to, false, timeOfDay)) <= 1;
    }

    long commission(int provider, long amount, boolean fromGross, long timeOfDay) {
        long[] row = commissions.get(provider);
        if (row == null) return 0;
        List<Period> periods = profiles.get((int) row[0]);
        if (periods == null) return fromGross ? fee(amount, row[1], 0) : gross(amount, row[1], 0);
        for (Period p : periods) {
            if ((p.fromHour == 0 || timeOfDay >= p.fromHour) && (p.toHour == 0 || timeOfDay <= p.toHour)
                    && (p.fromAmount == 0 || amount >= p.fromAmount) && (p.toAmount == 0 || amount <= p.toAmount)) {
                long f = fromGross ? fee(amount, p.percent, p.fix) : gross(amount, p.percent, p.fix);
                if (p.min != 0 && f < p.min) f = p.min;
                if (p.max != 0 && f > p.max) f = p.max;
                return f;
            }
        }
        return 0;
    }

    static long fee(long amount, long percent, long fix) { return (10 * (amount * percent / 10000 + fix) + 5) / 10; }

    static long gross(long amount, long percent, long fix) {
        return (10 * ((amount + fix) * 10000 / (10000 - percent) - amount) + 5) / 10;
    }

    List<Element> payments(Element in) {
        List<Element> list = kids(in, "payment");
        if (list.isEmpty()) throw new Refusal(MALFORMED);
        return list;
    }

    // ---- formats: amounts as CurrencyFormat.formatDecimal, times as TimeUtil.formatTimestamp / parseHms ----

    static String money(long minor) { return BigDecimal.valueOf(minor, 2).toPlainString(); }

    static long amount(String s) {
        return new BigDecimal(s.trim().replace(" ", "").replace(',', '.')).movePointRight(2)
                .setScale(0, RoundingMode.DOWN).longValueExact();
    }

    static long hms(String s) {
        String[] p = s.trim().split("[^0-9]+");
        long ms = 0;
        for (int i = 0; i < 3 && i < p.length; i++) ms += Long.parseLong(p[i]) * new long[] {3600000, 60000, 1000}[i];
        return ms;
    }

    static String ts(Instant t, Ctx c) { return OffsetDateTime.ofInstant(t.truncatedTo(ChronoUnit.SECONDS), c.zone).format(TS); }

    /** "YYYY-MM-DDThh:mm:ss" plus an optional offset; without one it is the client's local time. */
    static Instant timestamp(String s, Ctx c) {
        LocalDateTime local = LocalDateTime.parse(s.substring(0, 19));
        String rest = s.substring(19).trim();
        return local.toInstant(rest.isEmpty() ? c.zone : ZoneOffset.of(rest));
    }

    static ZoneOffset zone(String tz) {
        try {
            return ZoneOffset.of(tz.startsWith("GMT") ? tz.substring(3) : tz);
        } catch (RuntimeException e) {
            return ZoneOffset.UTC;
        }
    }

    /** Data file dates: "now", "+2h"/"-3d"/"-90m"/"-30s" from the start, or ISO with or without offset (UTC). */
    static Instant when(String s, Instant start) {
        if (s.equals("now")) return start;
        if (s.matches("[+-]\\d+[smhd]")) {
            long n = Long.parseLong(s.substring(0, s.length() - 1));
            ChronoUnit unit = switch (s.charAt(s.length() - 1)) {
                case 's' -> ChronoUnit.SECONDS;
                case 'm' -> ChronoUnit.MINUTES;
                case 'h' -> ChronoUnit.HOURS;
                default -> ChronoUnit.DAYS;
            };
            return start.plus(n, unit);
        }
        return s.length() > 19 ? OffsetDateTime.parse(s).toInstant() : LocalDateTime.parse(s).toInstant(ZoneOffset.UTC);
    }

    static String md5(String s) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))) hex.append(String.format("%02x", b));
            return hex.toString();
        } catch (Exception e) { throw new IllegalStateException(e); }
    }

    // ---- DOM in, X out ----

    static final DocumentBuilderFactory DOM = DocumentBuilderFactory.newInstance();
    static {
        try { DOM.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true); } catch (Exception ignored) { }
    }

    static synchronized Element parse(byte[] xml) throws Exception {
        javax.xml.parsers.DocumentBuilder builder = DOM.newDocumentBuilder();
        builder.setErrorHandler(new org.xml.sax.helpers.DefaultHandler());   // throws on errors, prints nothing
        return builder.parse(new ByteArrayInputStream(xml)).getDocumentElement();
    }

    static List<Element> kids(Element e, String name) {
        List<Element> list = new ArrayList<>();
        if (e == null) return list;
        for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling())
            if (n instanceof Element k && (name == null || k.getTagName().equals(name))) list.add(k);
        return list;
    }

    static Element child(Element e, String name) {
        List<Element> list = kids(e, name);
        return list.isEmpty() ? null : list.get(0);
    }

    /** Trimmed text of a child element, or null when it is missing or empty. */
    static String text(Element e, String name) {
        Element k = child(e, name);
        String s = k == null ? "" : k.getTextContent().trim();
        return s.isEmpty() ? null : s;
    }

    static String attr(Element e, String name, String fallback) { return e.hasAttribute(name) ? e.getAttribute(name) : fallback; }

    static Map<String, String> attrs(Element e) {
        Map<String, String> map = new LinkedHashMap<>();
        NamedNodeMap a = e.getAttributes();
        for (int i = 0; i < a.getLength(); i++) map.put(a.item(i).getNodeName(), a.item(i).getNodeValue());
        return map;
    }

    /** Copies a data element for the client, without the parts that stay on the server. */
    static X copy(Element e) {
        X x = new X(e.getTagName());
        attrs(e).forEach(x::a);
        for (Element k : kids(e, null))
            if (!k.getTagName().equals("rule") && !k.getTagName().equals("customer")) x.add(copy(k));
        return x;
    }

    /** Output element, written the way the client's XmlParser reads: no line breaks inside a tag. */
    static final class X {
        String name, text;
        final Map<String, String> attrs = new LinkedHashMap<>();
        final List<X> kids = new ArrayList<>();
        static final Set<String> warned = new HashSet<>();

        X(String name) { this.name = name; }
        X a(String k, Object v) { if (v != null) attrs.put(k, String.valueOf(v)); return this; }
        X add(X k) { kids.add(k); return k; }
        X text(String t) { text = t; return this; }

        byte[] document() {
            StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n");
            write(sb);
            return sb.toString().getBytes(StandardCharsets.UTF_8);
        }

        void write(StringBuilder sb) {
            sb.append('<').append(name);
            attrs.forEach((k, v) -> {
                // XmlParser.getAttributeValue searches names and values alike.
                if (attrs.containsKey(v) && warned.add(name + "/" + v))
                    System.err.println("warning: <" + name + "> has the value \"" + v + "\", also an attribute name");
                sb.append(' ').append(k).append("=\"").append(esc(v)).append('"');
            });
            if (kids.isEmpty() && text == null) { sb.append("/>\n"); return; }
            sb.append('>');
            if (text != null) sb.append(esc(text));
            else { sb.append('\n'); kids.forEach(k -> k.write(sb)); }
            sb.append("</").append(name).append(">\n");
        }

        static String esc(String s) {
            StringBuilder sb = new StringBuilder(s.length());
            for (char ch : s.toCharArray())
                switch (ch) {
                    case '&' -> sb.append("&amp;"); case '<' -> sb.append("&lt;"); case '>' -> sb.append("&gt;");
                    case '"' -> sb.append("&quot;"); case '\'' -> sb.append("&apos;");
                    default -> sb.append(ch < ' ' ? ' ' : ch);   // the client's reader drops control characters
                }
            return sb.toString();
        }
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 2) {
            System.err.println("usage: java stubs/PaymentServer.java <port> <jad> [data.xml]");
            System.exit(2);
        }
        int port = Integer.parseInt(args[0]);
        String source = System.getProperty("jdk.launcher.sourcefile");
        Path data = args.length > 2 ? Path.of(args[2])
                : source != null ? Path.of(source).toAbsolutePath().resolveSibling("data.xml") : Path.of("stubs", "data.xml");
        PaymentServer server;
        try {
            server = new PaymentServer(data, Path.of(args[1]));
        } catch (Exception e) {
            System.err.println("PaymentServer: cannot load " + data + ": " + e);
            System.exit(2);
            return;
        }
        HttpServer http;
        try {
            http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 32);
        } catch (IOException e) {
            System.err.println("PaymentServer: cannot listen on 127.0.0.1:" + port + ": " + e.getMessage());
            System.exit(1);
            return;
        }
        http.createContext("/", server::serve);
        http.setExecutor(Executors.newFixedThreadPool(4));
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            http.stop(0);
            System.out.println("PaymentServer stopped");
        }));
        http.start();
        System.out.println("PaymentServer on http://127.0.0.1:" + port + "/xml (descriptor /tmt.jad = " + args[1]
                + ", data " + data + ", terminals " + server.terminals.keySet() + ")");
    }
}
