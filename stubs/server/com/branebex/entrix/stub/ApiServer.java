/*
 * Stand-in for the maker's REST server: the API that data/WSRESTDataManager calls, on 127.0.0.1.
 * It checks the Basic auth header and the token (the phone hashed as AppSession.getVerificacionHash
 * does), keeps the SMS codes it "sends" (written to its log: the SMS gateway's stand-in), the
 * registered phones with their device token, the events and the contact forms it receives, and
 * serves each phone's installations and doors from a data file (stubs/server/accesos.json).
 * Answers {"resultado": true, ...} or {"resultado": false, "Error": {"numero": N}} with the numbers
 * the app reads: -2 token, -3 no code to verify, -4 invalid phone, -5 invalid device,
 * -6 event, -7 wrong code.
 */
package com.branebex.entrix.stub;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ApiServer {

    /** The secret the app appends to a phone before hashing it into the token. */
    public static final String VERIFICATION_SALT = "VERIFICATION_SALT_PLACEHOLDER";

    private final HttpServer http;
    private final String authHeader;
    private final JsonObject accesses;
    private final SecureRandom random = new SecureRandom();

    public volatile int buildVersionApp;
    public final Map<String, String> smsCodes = new ConcurrentHashMap<>();
    /** Phone to its last RegistrarTelefonoEntrix request. */
    public final Map<String, JsonObject> registrations = new ConcurrentHashMap<>();
    public final List<JsonObject> events = Collections.synchronizedList(new ArrayList<>());
    public final List<JsonObject> deviceEvents = Collections.synchronizedList(new ArrayList<>());
    public final List<JsonObject> contactForms = Collections.synchronizedList(new ArrayList<>());
    public final List<String> requests = Collections.synchronizedList(new ArrayList<>());

    /**
     * Listens on 127.0.0.1:port (0 for a free one). authHeader is the Authorization value the app
     * must send.
     */
    public ApiServer(int port, String authHeader, Path dataFile) throws IOException {
        this.authHeader = authHeader;
        accesses = JsonParser.parseString(Files.readString(dataFile)).getAsJsonObject();
        buildVersionApp = accesses.get("BuildVersionAPP").getAsInt();
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/api/", this::handle);
        http.start();
        log("listening on " + baseUrl());
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/api";
    }

    public void stop() {
        http.stop(0);
    }

    /** Takes the phone out of the data file's accesses, as an installer removing it would. */
    public void revoke(String telefono) {
        accesses.getAsJsonObject("Telefonos").remove(telefono);
    }

    private static void log(String line) {
        System.out.println("[server] " + line);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestURI().getPath().substring("/api/".length());
        requests.add(method);
        JsonObject reply;
        if (!"POST".equals(exchange.getRequestMethod())) {
            send(exchange, 405, "");
            return;
        }
        if (!authHeader.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
            send(exchange, 401, "");
            return;
        }
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).trim();
        // The ...String methods send the JSON between single quotes.
        if (method.endsWith("String") && body.startsWith("'") && body.endsWith("'"))
            body = body.substring(1, body.length() - 1);
        try {
            JsonObject request = JsonParser.parseString(body).getAsJsonObject();
            reply = answer(method, request);
        } catch (RuntimeException e) {
            send(exchange, 400, "");
            return;
        }
        if (reply == null) {
            send(exchange, 404, "");
            return;
        }
        log(method + " -> " + reply);
        send(exchange, 200, reply.toString());
    }

    private JsonObject answer(String method, JsonObject request) {
        switch (method) {
            case "TelefonoEntrixExist":
                return withPhone(request, telefono -> ok());
            case "EnviarSMSVerificacion":
                return withPhone(request, telefono -> {
                    String code = String.format("%06d", random.nextInt(1000000));
                    smsCodes.put(telefono, code);
                    log("SMS to " + telefono + ": code " + code);
                    return ok();
                });
            case "RegistrarTelefonoEntrix":
                return withPhone(request, telefono -> {
                    String code = smsCodes.get(telefono);
                    if (code == null) return error(-3);
                    if (!code.equals(string(request, "codigoVerificacion"))) return error(-7);
                    smsCodes.remove(telefono);
                    registrations.put(telefono, request);
                    return ok();
                });
            case "ObtenerAccesos":
                return withPhone(request, telefono -> {
                    JsonObject registration = registrations.get(telefono);
                    if (registration == null || !string(registration, "codigoTelefono").equals(string(request, "codigoTelefono")))
                        return error(-5);
                    JsonObject datos = phoneAccesses(telefono).deepCopy();
                    datos.addProperty("BuildVersionAPP", buildVersionApp);
                    JsonObject reply = ok();
                    reply.add("Datos", datos);
                    return reply;
                });
            case "EnviarEventos":
            case "EnviarEventosString":
                return receiveEvents(request, null, events);
            case "EnviarEventosDispositivos":
            case "EnviarEventosDispositivosString":
                return receiveEvents(request, string(request, "telefono"), deviceEvents);
            case "FormContacto":
                if (!token(string(request, "Telefono")).equals(string(request, "token"))) return error(-2);
                contactForms.add(request);
                return ok();
            default:
                return null;
        }
    }

    private interface PhoneAnswer {
        JsonObject answer(String telefono);
    }

    /** Checks the token and that the phone has accesses before answering. */
    private JsonObject withPhone(JsonObject request, PhoneAnswer answer) {
        String telefono = string(request, "telefono");
        if (!token(telefono).equals(string(request, "token"))) return error(-2);
        if (phoneAccesses(telefono) == null) return error(-4);
        return answer.answer(telefono);
    }

    /**
     * Each event names its phone (Telefono); without a telefono field the token must be that
     * phone's. Device events are those of other phones, reported by the caller's telefono.
     */
    private JsonObject receiveEvents(JsonObject request, String caller, List<JsonObject> into) {
        JsonElement list = request.get("ListaEventos");
        if (list == null || !list.isJsonArray()) return error(-6);
        List<JsonObject> received = new ArrayList<>();
        for (JsonElement element : list.getAsJsonArray()) {
            if (!element.isJsonObject()) return error(-6);
            JsonObject event = element.getAsJsonObject();
            if (string(event, "Telefono").isEmpty() || string(event, "CodigoDispositivo").isEmpty()) return error(-6);
            received.add(event);
        }
        String telefono = caller != null ? caller : received.isEmpty() ? "" : string(received.get(0), "Telefono");
        if (!token(telefono).equals(string(request, "token"))) return error(-2);
        if (registrations.get(telefono) == null) return error(-4);
        into.addAll(received);
        return ok();
    }

    private JsonObject phoneAccesses(String telefono) {
        JsonElement phone = accesses.getAsJsonObject("Telefonos").get(telefono);
        return phone != null ? phone.getAsJsonObject() : null;
    }

    static String token(String telefono) {
        try {
            byte[] hash = MessageDigest.getInstance("SHA-256").digest((telefono + VERIFICATION_SALT).getBytes(StandardCharsets.UTF_8));
            return Base64.getEncoder().encodeToString(hash);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String string(JsonObject object, String name) {
        JsonElement value = object.get(name);
        return value == null || value.isJsonNull() ? "" : value.getAsString();
    }

    private static JsonObject ok() {
        JsonObject reply = new JsonObject();
        reply.addProperty("resultado", true);
        return reply;
    }

    private static JsonObject error(int numero) {
        JsonObject reply = new JsonObject();
        reply.addProperty("resultado", false);
        JsonObject error = new JsonObject();
        error.addProperty("numero", numero);
        reply.add("Error", error);
        return reply;
    }

    private static void send(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
