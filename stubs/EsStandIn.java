// Stand-in for an Elasticsearch 8 server, for the tests and the example: none can be had on these
// machines. It keeps indices and documents in memory and answers the REST calls that the 8.x Java
// client sends for Spring Data Elasticsearch 5.4: index, bulk, get, mget, exists, update, delete by
// query, search, msearch, scroll, clear scroll, count, index exists and delete index; queries
// match_all, ids, term, match, query_string (plain words) and bool. Basic auth only, http and https.
// Usage: java -cp <build classpath> stubs/EsStandIn.java httpPort httpsPort user password keystore storepass
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.security.KeyStore;
import java.util.*;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import static java.nio.charset.StandardCharsets.UTF_8;

public class EsStandIn {

    static final ObjectMapper M = new ObjectMapper();
    static final Map<String, Map<String, Doc>> INDICES = new HashMap<>();
    static final Map<String, Scroll> SCROLLS = new HashMap<>();
    static long seqNo, scrollCount;
    static String auth;

    record Doc(JsonNode source, long version, long seqNo) {}

    record Scroll(Deque<JsonNode> rest, int size, int total) {}

    record Answer(int status, JsonNode body) {}

    static class EsError extends RuntimeException {
        final int status;
        final String type;

        EsError(int status, String type, String reason) {
            super(reason);
            this.status = status;
            this.type = type;
        }
    }

    public static void main(String[] args) throws Exception {
        auth = "Basic " + Base64.getEncoder().encodeToString((args[2] + ":" + args[3]).getBytes(UTF_8));
        InetAddress loopback = InetAddress.getLoopbackAddress();
        HttpServer http = HttpServer.create(new InetSocketAddress(loopback, Integer.parseInt(args[0])), 0);
        HttpsServer https = HttpsServer.create(new InetSocketAddress(loopback, Integer.parseInt(args[1])), 0);
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(args[4])) {
            keyStore.load(in, args[5].toCharArray());
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keyStore, args[5].toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keyManagers.getKeyManagers(), null, null);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        for (HttpServer server : List.of(http, https)) {
            server.createContext("/", EsStandIn::handle);
            server.start();
        }
    }

    static synchronized void handle(HttpExchange exchange) throws IOException {
        Answer answer;
        try {
            if (!auth.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
                exchange.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"stand-in\"");
                throw new EsError(401, "security_exception", "missing or wrong credentials");
            }
            String[] path = Arrays.stream(exchange.getRequestURI().getRawPath().split("/"))
                    .filter(s -> !s.isEmpty()).map(s -> URLDecoder.decode(s, UTF_8)).toArray(String[]::new);
            String query = Objects.toString(exchange.getRequestURI().getRawQuery(), "");
            // Any scroll parameter keeps every hit left after the first page until it is cleared,
            // with no expiry, unlike Elasticsearch, which drops a scroll context once its
            // keep-alive runs out.
            String scroll = query.matches("(.*&)?scroll=.*") ? "yes" : null;
            answer = route(exchange.getRequestMethod(), path, new String(exchange.getRequestBody().readAllBytes(), UTF_8), scroll);
        } catch (EsError e) {
            ObjectNode cause = obj("type", e.type, "reason", e.getMessage());
            answer = new Answer(e.status, obj("error", cause.deepCopy().set("root_cause", M.createArrayNode().add(cause)), "status", e.status));
        } catch (Exception e) {
            answer = new Answer(500, obj("error", obj("type", "exception", "reason", String.valueOf(e)), "status", 500));
        }
        byte[] bytes = answer.body() == null || exchange.getRequestMethod().equals("HEAD") ? null : M.writeValueAsBytes(answer.body());
        exchange.getResponseHeaders().add("X-Elastic-Product", "Elasticsearch");
        exchange.getResponseHeaders().add("Content-Type", "application/json");
        exchange.sendResponseHeaders(answer.status(), bytes == null ? -1 : bytes.length);
        if (bytes != null) {
            exchange.getResponseBody().write(bytes);
        }
        exchange.close();
    }

    static Answer route(String method, String[] p, String body, String scroll) throws IOException {
        if (p.length == 2 && p[0].equals("_search") && p[1].equals("scroll")) {
            return method.equals("DELETE") ? clearScroll(read(body)) : ok(scroll(read(body)));
        }
        if (p.length > 0 && p[0].startsWith("_")) {
            p = Stream.concat(Stream.of((String) null), Arrays.stream(p)).toArray(String[]::new);
        }
        String op = p.length > 1 ? p[1] : "";
        if (p.length == 1 && method.equals("HEAD")) {
            return new Answer(INDICES.containsKey(p[0]) ? 200 : 404, null);
        }
        if (p.length == 1 && method.equals("DELETE")) {
            index(p[0]);
            INDICES.remove(p[0]);
            return ok(obj("acknowledged", true));
        }
        switch (op) {
            case "_bulk":
                return bulk(p[0], body);
            case "_search":
                return ok(search(p[0], read(body), scroll));
            case "_msearch":
                ArrayNode responses = M.createArrayNode();
                List<String> lines = body.lines().filter(l -> !l.isBlank()).toList();
                for (int i = 0; i + 1 < lines.size(); i += 2) {
                    JsonNode index = read(lines.get(i)).path("index");
                    String indices = index.isArray() ? StreamSupport.stream(index.spliterator(), false)
                            .map(JsonNode::asText).collect(Collectors.joining(",")) : index.asText(p[0]);
                    // A failing search here fails the whole msearch request, unlike Elasticsearch,
                    // which gives that one search an error entry among the responses.
                    responses.add(search(indices, read(lines.get(i + 1)), null).put("status", 200));
                }
                return ok(obj("took", 0, "responses", responses));
            case "_count":
                return ok(obj("count", matching(p[0], read(body).path("query")).size(), "_shards", shards()));
            case "_mget":
                ArrayNode docs = M.createArrayNode();
                JsonNode request = read(body);
                for (JsonNode id : request.path("ids")) {
                    docs.add(get(p[0], id.asText()));
                }
                for (JsonNode doc : request.path("docs")) {
                    docs.add(get(doc.path("_index").asText(p[0]), doc.path("_id").asText()));
                }
                return ok(obj("docs", docs));
            case "_delete_by_query":
                Map<String, Doc> all = index(p[0]);
                JsonNode query = read(body).path("query");
                int before = all.size();
                all.entrySet().removeIf(e -> matches(query, e.getKey(), e.getValue().source()));
                int deleted = before - all.size();
                return ok(obj("took", 0, "timed_out", false, "total", deleted, "deleted", deleted, "batches", 1,
                        "version_conflicts", 0, "noops", 0, "retries", obj("bulk", 0, "search", 0), "throttled_millis", 0,
                        "requests_per_second", -1.0, "throttled_until_millis", 0, "failures", M.createArrayNode()));
            case "_update":
                return ok(update(p[0], p[2], read(body)));
            case "_doc":
                if (method.equals("PUT") || method.equals("POST")) {
                    return ok(put(p[0], p.length > 2 ? p[2] : null, read(body)));
                }
                if (method.equals("HEAD")) {
                    return new Answer(INDICES.getOrDefault(p[0], Map.of()).containsKey(p[2]) ? 200 : 404, null);
                }
                if (method.equals("GET")) {
                    ObjectNode doc = get(p[0], p[2]);
                    return new Answer(doc.path("found").asBoolean() ? 200 : 404, doc);
                }
        }
        throw new EsError(400, "illegal_argument_exception", "not served by the stand-in: " + method + " /" + String.join("/", p));
    }

    static Map<String, Doc> index(String name) {
        Map<String, Doc> docs = INDICES.get(name);
        if (docs == null) {
            throw new EsError(404, "index_not_found_exception", "no such index [" + name + "]");
        }
        return docs;
    }

    static ObjectNode put(String name, String id, JsonNode source) {
        Map<String, Doc> docs = INDICES.computeIfAbsent(name, n -> new LinkedHashMap<>());
        id = id == null ? UUID.randomUUID().toString() : id;
        Doc old = docs.get(id);
        // One sequence number is shared by all indices, unlike Elasticsearch, which counts per
        // shard; documents can be read at once, with no refresh.
        Doc doc = new Doc(source, old == null ? 1 : old.version() + 1, ++seqNo);
        docs.put(id, doc);
        return obj("_index", name, "_id", id, "_version", doc.version(), "result", old == null ? "created" : "updated",
                "status", old == null ? 201 : 200, "_shards", obj("total", 1, "successful", 1, "failed", 0),
                "_seq_no", doc.seqNo(), "_primary_term", 1);
    }

    static ObjectNode get(String name, String id) {
        Doc doc = index(name).get(id);
        ObjectNode answer = obj("_index", name, "_id", id, "found", doc != null);
        if (doc != null) {
            answer.setAll(obj("_version", doc.version(), "_seq_no", doc.seqNo(), "_primary_term", 1, "_source", doc.source()));
        }
        return answer;
    }

    static ObjectNode update(String name, String id, JsonNode request) {
        Doc old = index(name).get(id);
        if (old == null) {
            throw new EsError(404, "document_missing_exception", "[" + id + "]: document missing");
        }
        ObjectNode source = old.source().deepCopy();
        // Fields from "doc" replace whole top-level fields, unlike Elasticsearch, which merges
        // nested objects field by field; scripts and upserts are not read.
        source.setAll((ObjectNode) request.path("doc"));
        return put(name, id, source);
    }

    static Answer bulk(String defaultIndex, String body) throws IOException {
        ArrayNode items = M.createArrayNode();
        Iterator<String> lines = body.lines().filter(l -> !l.isBlank()).iterator();
        while (lines.hasNext()) {
            Map.Entry<String, JsonNode> action = read(lines.next()).fields().next();
            // Create, update and delete actions fail the whole bulk request with 400, unlike
            // Elasticsearch, which serves them and reports each item on its own.
            if (!action.getKey().equals("index")) {
                throw new EsError(400, "illegal_argument_exception", "bulk action not served: " + action.getKey());
            }
            JsonNode meta = action.getValue();
            String id = meta.hasNonNull("_id") ? meta.get("_id").asText() : null;
            items.add(obj("index", put(meta.path("_index").asText(defaultIndex), id, read(lines.next()))));
        }
        return ok(obj("took", 0, "errors", false, "items", items));
    }

    static List<JsonNode> matching(String indices, JsonNode query) {
        List<JsonNode> hits = new ArrayList<>();
        for (String name : indices.split(",")) {
            index(name).forEach((id, doc) -> {
                if (matches(query, id, doc.source())) {
                    // Every hit scores 1.0 and hits keep insertion order, unlike Elasticsearch,
                    // which scores by relevance; a sort in the request is not read.
                    hits.add(obj("_index", name, "_id", id, "_score", 1.0, "_version", doc.version(), "_seq_no", doc.seqNo(),
                            "_primary_term", 1, "_source", doc.source()));
                }
            });
        }
        return hits;
    }

    static ObjectNode search(String indices, JsonNode request, String scroll) {
        List<JsonNode> hits = matching(indices, request.path("query"));
        int from = Math.min(request.path("from").asInt(0), hits.size());
        int size = request.path("size").asInt(10);
        int to = Math.min(from + size, hits.size());
        ObjectNode answer = page(hits.size(), hits.subList(from, to));
        if (scroll != null) {
            String id = "scroll-" + ++scrollCount;
            SCROLLS.put(id, new Scroll(new ArrayDeque<>(hits.subList(to, hits.size())), size, hits.size()));
            answer.put("_scroll_id", id);
        }
        return answer;
    }

    static ObjectNode scroll(JsonNode request) {
        String id = request.path("scroll_id").asText();
        Scroll scroll = SCROLLS.get(id);
        if (scroll == null) {
            throw new EsError(404, "search_context_missing_exception", "No search context found for id [" + id + "]");
        }
        List<JsonNode> hits = new ArrayList<>();
        while (hits.size() < scroll.size() && !scroll.rest().isEmpty()) {
            hits.add(scroll.rest().poll());
        }
        return page(scroll.total(), hits).put("_scroll_id", id);
    }

    static Answer clearScroll(JsonNode request) {
        JsonNode ids = request.path("scroll_id");
        int freed = 0;
        for (JsonNode id : ids.isArray() ? ids : M.createArrayNode().add(ids)) {
            freed += SCROLLS.remove(id.asText()) == null ? 0 : 1;
        }
        return ok(obj("succeeded", true, "num_freed", freed));
    }

    static ObjectNode page(int total, List<JsonNode> hits) {
        return obj("took", 0, "timed_out", false, "_shards", shards(),
                "hits", obj("total", obj("value", total, "relation", "eq"), "max_score", 1.0, "hits", hits));
    }

    static boolean matches(JsonNode query, String id, JsonNode source) {
        if (query.isMissingNode() || query.isEmpty()) {
            return true;
        }
        Map.Entry<String, JsonNode> q = query.fields().next();
        JsonNode body = q.getValue();
        Map.Entry<String, JsonNode> field = body.fields().hasNext() ? body.fields().next() : null;
        switch (q.getKey()) {
            case "match_all":
                return true;
            case "ids":
                return StreamSupport.stream(body.path("values").spliterator(), false).anyMatch(v -> v.asText().equals(id));
            case "term":
                String term = (field.getValue().isObject() ? field.getValue().path("value") : field.getValue()).asText();
                boolean exact = field.getKey().endsWith(".keyword");
                // For a text value without ".keyword", the term must equal one lowercased word of
                // the value, standing in for the analyzed tokens of an Elasticsearch text field.
                return values(source, field.getKey()).anyMatch(v -> exact || !v.isTextual() ? v.asText().equals(term) : words(v.asText()).contains(term));
            case "match":
                JsonNode match = field.getValue();
                return words(source, field.getKey(), (match.isObject() ? match.path("query") : match).asText(), match.path("operator").asText("or"));
            case "query_string":
                // Only the first listed field is searched and the query is taken as plain words,
                // unlike Elasticsearch, which searches every listed field and parses query syntax
                // such as quotes, wildcards and field prefixes.
                String name = body.has("fields") ? body.path("fields").get(0).asText() : body.path("default_field").asText();
                return words(source, name, body.path("query").asText(), body.path("default_operator").asText("or"));
            case "bool":
                Predicate<JsonNode> matched = clause -> matches(clause, id, source);
                List<JsonNode> should = clauses(body, "should").toList();
                // Only a whole number is read here; a percentage such as "75%" gives 0, unlike
                // Elasticsearch, which accepts percentages.
                int minimum = body.has("minimum_should_match") ? body.path("minimum_should_match").asInt()
                        : body.has("must") || body.has("filter") ? 0 : 1;
                return clauses(body, "must").allMatch(matched) && clauses(body, "filter").allMatch(matched)
                        && clauses(body, "must_not").noneMatch(matched)
                        && (should.isEmpty() || should.stream().filter(matched).count() >= minimum);
        }
        throw new EsError(400, "parsing_exception", "query not served by the stand-in [" + q.getKey() + "]");
    }

    static Stream<JsonNode> clauses(JsonNode bool, String occur) {
        JsonNode clauses = bool.path(occur);
        return clauses.isArray() ? StreamSupport.stream(clauses.spliterator(), false) : clauses.isMissingNode() ? Stream.empty() : Stream.of(clauses);
    }

    static Stream<JsonNode> values(JsonNode source, String field) {
        JsonNode value = source;
        for (String part : field.replaceFirst("\\.keyword$", "").split("\\.")) {
            value = value.path(part);
        }
        return value.isArray() ? StreamSupport.stream(value.spliterator(), false) : value.isValueNode() ? Stream.of(value) : Stream.empty();
    }

    static boolean words(JsonNode source, String field, String text, String operator) {
        Set<String> present = values(source, field).flatMap(v -> words(v.asText()).stream()).collect(Collectors.toSet());
        List<String> wanted = words(text);
        return operator.equalsIgnoreCase("and") ? present.containsAll(wanted) : wanted.stream().anyMatch(present::contains);
    }

    static List<String> words(String text) {
        // Splitting on runs of anything but letters and digits and lowercasing comes near the
        // standard analyzer, without its handling of apostrophes and other special cases.
        return Arrays.stream(text.toLowerCase().split("[^\\p{L}\\p{N}]+")).filter(w -> !w.isEmpty()).toList();
    }

    static ObjectNode shards() {
        return obj("total", 1, "successful", 1, "skipped", 0, "failed", 0);
    }

    static Answer ok(JsonNode body) {
        return new Answer(200, body);
    }

    static JsonNode read(String text) throws IOException {
        return text.isBlank() ? M.createObjectNode() : M.readTree(text);
    }

    static ObjectNode obj(Object... pairs) {
        ObjectNode node = M.createObjectNode();
        for (int i = 0; i < pairs.length; i += 2) {
            node.set((String) pairs[i], M.valueToTree(pairs[i + 1]));
        }
        return node;
    }
}
