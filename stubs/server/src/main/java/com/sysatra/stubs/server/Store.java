package com.sysatra.stubs.server;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

/**
 * In-memory tables of JSON-shaped records (table name -> id -> record), plus uploaded blob bytes.
 * Callers hold the store's monitor while they use it.
 */
final class Store {
    private final Map<String, Map<String, Map<String, Object>>> tables = new HashMap<>();
    final Map<String, byte[]> blobs = new HashMap<>();
    private final SecureRandom random = new SecureRandom();
    private long seq = 1000;

    Map<String, Map<String, Object>> table(String name) {
        return tables.computeIfAbsent(name, k -> new LinkedHashMap<>());
    }

    Map<String, Object> get(String table, String id) {
        return id == null ? null : table(table).get(id);
    }

    Map<String, Object> put(String table, String id, Map<String, Object> record) {
        table(table).put(id, record);
        return record;
    }

    Map<String, Object> remove(String table, String id) {
        return table(table).remove(id);
    }

    List<Map<String, Object>> all(String table) {
        return new ArrayList<>(table(table).values());
    }

    List<Map<String, Object>> where(String table, Predicate<Map<String, Object>> p) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (Map<String, Object> r : table(table).values()) if (p.test(r)) out.add(r);
        return out;
    }

    Map<String, Object> first(String table, Predicate<Map<String, Object>> p) {
        for (Map<String, Object> r : table(table).values()) if (p.test(r)) return r;
        return null;
    }

    /** A new id such as "alb_1001". */
    String id(String prefix) {
        return prefix + "_" + (++seq);
    }

    long nextLong() {
        return ++seq;
    }

    /** Random text from [alphabet], for tokens, invite codes and SMS codes. */
    String random(int length, String alphabet) {
        StringBuilder b = new StringBuilder();
        for (int k = 0; k < length; k++) b.append(alphabet.charAt(random.nextInt(alphabet.length())));
        return b.toString();
    }

    String token() {
        return random(32, "abcdefghijklmnopqrstuvwxyz0123456789");
    }
}
