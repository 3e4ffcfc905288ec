package com.sysatra.stubs.server;

import com.sysatra.stubs.server.StubServer.ApiError;
import com.sysatra.stubs.server.StubServer.Handler;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Base of the handler groups: JSON helpers and the records several groups share (users, families,
 * albums and their photos).
 */
abstract class Routes {
    final StubServer srv;
    final Store db;

    Routes(StubServer srv) {
        this.srv = srv;
        this.db = srv.db;
    }

    abstract void register();

    void get(String path, Handler h) { srv.on("GET", path, true, h); }
    void post(String path, Handler h) { srv.on("POST", path, true, h); }
    void put(String path, Handler h) { srv.on("PUT", path, true, h); }
    void patch(String path, Handler h) { srv.on("PATCH", path, true, h); }
    void delete(String path, Handler h) { srv.on("DELETE", path, true, h); }
    void open(String method, String path, Handler h) { srv.on(method, path, false, h); }

    // ---- JSON helpers ----

    /** An ordered map from key/value pairs; null values are kept (the writer leaves them out). */
    static Map<String, Object> obj(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int k = 0; k + 1 < kv.length; k += 2) m.put((String) kv[k], kv[k + 1]);
        return m;
    }

    @SuppressWarnings("unchecked")
    static List<Object> list(Object v) {
        return v instanceof List ? (List<Object>) v : new ArrayList<>();
    }

    static List<String> strings(Object v) {
        List<String> out = new ArrayList<>();
        for (Object o : list(v)) if (o != null) out.add(String.valueOf(o));
        return out;
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> map(Object v) {
        return v instanceof Map ? (Map<String, Object>) v : new LinkedHashMap<>();
    }

    /** The map stored under [key] in [m], created when missing. */
    @SuppressWarnings("unchecked")
    static Map<String, Object> sub(Map<String, Object> m, String key) {
        return (Map<String, Object>) m.computeIfAbsent(key, k -> new LinkedHashMap<String, Object>());
    }

    @SuppressWarnings("unchecked")
    static List<Object> subList(Map<String, Object> m, String key) {
        return (List<Object>) m.computeIfAbsent(key, k -> new ArrayList<>());
    }

    static String str(Object v) {
        return v == null ? null : String.valueOf(v);
    }

    static String str(Object v, String def) {
        return v == null ? def : String.valueOf(v);
    }

    static int num(Object v) {
        return v instanceof Number ? ((Number) v).intValue() : 0;
    }

    static boolean isTrue(Object v) {
        return Boolean.TRUE.equals(v);
    }

    static String now() {
        return Instant.now().truncatedTo(ChronoUnit.MILLIS).toString();
    }

    static String inDays(int days) {
        return Instant.now().plus(days, ChronoUnit.DAYS).truncatedTo(ChronoUnit.SECONDS).toString();
    }

    static ApiError notFound(String what) {
        return new ApiError(404, what + " not found");
    }

    static ApiError forbidden(String why) {
        return new ApiError(403, why);
    }

    /** Up to [max] characters of [text], whole. */
    static String clip(String text, int max) {
        if (text == null) return "";
        return text.length() <= max ? text : text.substring(0, max);
    }

    static String firstNonBlank(String... values) {
        for (String v : values) if (v != null && !v.isBlank()) return v.trim();
        return "";
    }

    // ---- users ----

    Map<String, Object> user(String id) {
        return db.get("users", id);
    }

    String displayName(String userId) {
        Map<String, Object> u = user(userId);
        return u == null ? "" : str(u.get("display_name"), "");
    }

    Map<String, Object> userDto(Map<String, Object> u) {
        return obj("id", u.get("id"), "display_name", u.get("display_name"));
    }

    // ---- families and groups (a family is a group with group_type "family") ----

    static Map<String, Object> members(Map<String, Object> group) {
        return sub(group, "_members");
    }

    static boolean isMember(Map<String, Object> group, String userId) {
        return group != null && members(group).containsKey(userId);
    }

    Map<String, Object> familyOf(String userId) {
        return db.first("groups", g -> "family".equals(g.get("group_type")) && isMember(g, userId));
    }

    Map<String, Object> familyDto(Map<String, Object> g) {
        return obj(
            "id", g.get("id"),
            "name", g.get("name"),
            "invite_code", g.get("invite_code"),
            "member_count", members(g).size(),
            "owner_id", g.get("owner_id"),
            "require_approval", g.get("require_approval"));
    }

    Map<String, Object> groupSummary(Map<String, Object> g) {
        return obj(
            "id", g.get("id"),
            "group_type", g.get("group_type"),
            "name", g.get("name"),
            "invite_code", g.get("invite_code"),
            "owner_id", g.get("owner_id"),
            "member_count", members(g).size(),
            "require_approval", g.get("require_approval"),
            "invite_code_enabled", g.get("invite_code_enabled"),
            "invite_code_expires_at", g.get("invite_code_expires_at"));
    }

    String newInviteCode() {
        while (true) {
            String code = db.random(8, "ABCDEFGHJKLMNPQRSTUVWXYZ23456789");
            if (db.first("groups", g -> code.equals(g.get("invite_code"))) == null) return code;
        }
    }

    Map<String, Object> group(String id) {
        Map<String, Object> g = db.get("groups", id);
        if (g == null) throw notFound("group");
        return g;
    }

    /** A family path id the user belongs to; otherwise 403 "not a family member". */
    Map<String, Object> familyFor(StubServer.Req r) {
        Map<String, Object> g = db.get("groups", r.p("family_id"));
        if (g == null || !isMember(g, r.uid())) throw forbidden("not a family member");
        return g;
    }

    // ---- albums ----

    static Map<String, Object> participants(Map<String, Object> album) {
        return sub(album, "_participants");
    }

    static List<Object> items(Map<String, Object> album) {
        return subList(album, "_items");
    }

    /** The viewer's role on the album, or null when the album is not visible to them. */
    String roleOf(Map<String, Object> album, String userId) {
        if (userId.equals(album.get("created_by"))) return "owner";
        Map<String, Object> p = map(participants(album).get(userId));
        if (!p.isEmpty()) return str(p.get("role"), "viewer");
        if (sub(album, "_left").containsKey(userId)) return null;
        String best = null;
        for (Map.Entry<String, Object> e : sub(album, "_groups").entrySet()) {
            Map<String, Object> g = db.get("groups", e.getKey());
            if (isMember(g, userId)) best = stronger(best, str(map(e.getValue()).get("role"), "viewer"));
        }
        if (best != null) return best;
        if ("family".equals(album.get("visibility"))) {
            Map<String, Object> fam = db.get("groups", str(album.get("family_id")));
            if (isMember(fam, userId)) return "contributor";
        }
        return null;
    }

    static String stronger(String a, String b) {
        if (a == null) return b;
        List<String> order = List.of("viewer", "contributor", "admin", "owner");
        return order.indexOf(b) > order.indexOf(a) ? b : a;
    }

    static boolean canWrite(String role) {
        return "owner".equals(role) || "admin".equals(role) || "contributor".equals(role);
    }

    static boolean canManage(String role) {
        return "owner".equals(role) || "admin".equals(role);
    }

    /** The album when [userId] may see it; 404 when it does not exist, 403 when it is not theirs. */
    Map<String, Object> album(String albumId, String userId) {
        Map<String, Object> a = db.get("albums", albumId);
        if (a == null) throw new ApiError(404, obj("error", "ALBUM_NOT_FOUND", "message", "album not found"));
        if (roleOf(a, userId) == null) throw forbidden("NOT_A_MEMBER");
        return a;
    }

    Map<String, Object> albumForWrite(String albumId, String userId) {
        Map<String, Object> a = album(albumId, userId);
        if (!canWrite(roleOf(a, userId))) throw forbidden("not allowed");
        return a;
    }

    Map<String, Object> albumForManage(String albumId, String userId) {
        Map<String, Object> a = album(albumId, userId);
        if (!canManage(roleOf(a, userId))) throw forbidden("not allowed");
        return a;
    }

    Map<String, Object> blobCrypto(Map<String, Object> blob) {
        if (blob == null) return null;
        return obj(
            "dek_wrapped", blob.get("dek_wrapped"),
            "nonce", blob.get("nonce"),
            "tag", blob.get("tag"),
            "mime_type", blob.get("mime_type"),
            "plaintext_size_bytes", blob.get("plaintext_size_bytes"));
    }

    /** The blob record attached to a fingerprint under [kind] ("image", "video" or "live"). */
    Map<String, Object> shareBlob(Map<String, Object> fp, String kind) {
        if (fp == null) return null;
        return db.get("blob_refs", str(sub(fp, "_share").get(kind)));
    }

    Map<String, Object> albumDto(Map<String, Object> a, String viewerId) {
        String role = roleOf(a, viewerId);
        List<Object> items = items(a);
        Map<String, Object> m = new LinkedHashMap<>();
        for (String k : List.of("id", "family_id", "title", "type", "visibility")) m.put(k, a.get(k));
        m.put("print_status", "none");
        m.put("photo_count", items.size());
        m.put("printed_count", 0);
        m.put("unprinted_count", items.size());
        m.put("created_by", a.get("created_by"));
        m.put("is_owned_by_me", viewerId.equals(a.get("created_by")));
        m.put("can_contribute", canWrite(role));
        m.put("my_role", role);
        m.put("has_user_grant", participants(a).containsKey(viewerId));
        boolean viaGroup = false;
        for (String gid : sub(a, "_groups").keySet()) viaGroup |= isMember(db.get("groups", gid), viewerId);
        m.put("has_group_access", viaGroup);
        m.put("owner_display_name", displayName(str(a.get("created_by"))));
        String coverFp = coverFingerprint(a);
        if (coverFp != null) {
            Map<String, Object> blob = shareBlob(db.get("fingerprints", coverFp), "image");
            m.put("cover", obj(
                "fingerprint_id", coverFp,
                "share_download_token", blob == null ? null : blob.get("token"),
                "share_crypto", blobCrypto(blob),
                "is_manual", isTrue(a.get("cover_is_manual"))));
        }
        m.put("cover_is_manual", isTrue(a.get("cover_is_manual")));
        List<Object> recent = new ArrayList<>();
        for (int k = items.size() - 1; k >= 0 && recent.size() < 5; k--) {
            Map<String, Object> it = map(items.get(k));
            recent.add(obj("fingerprint_id", it.get("fingerprint_id"), "contributor_id", it.get("added_by"), "added_at", it.get("added_at")));
        }
        m.put("recent_contributions", recent);
        m.put("policies", a.get("policies"));
        m.put("audience_summary", audience(a));
        m.put("created_at", a.get("created_at"));
        m.put("updated_at", a.get("updated_at"));
        m.put("cover_fingerprint_id", coverFp);
        m.put("description_text", a.get("description_text"));
        m.put("description_meta", a.get("description_meta"));
        m.put("description_updated_at", a.get("description_updated_at"));
        return m;
    }

    String coverFingerprint(Map<String, Object> a) {
        String fp = str(a.get("cover_fingerprint_id"));
        if (fp != null) return fp;
        List<Object> items = items(a);
        return items.isEmpty() ? null : str(map(items.get(0)).get("fingerprint_id"));
    }

    Map<String, Object> audience(Map<String, Object> a) {
        boolean family = "family".equals(a.get("visibility")) && a.get("family_id") != null;
        int custom = 0;
        java.util.Set<String> people = new java.util.HashSet<>(participants(a).keySet());
        for (String gid : sub(a, "_groups").keySet()) {
            Map<String, Object> g = db.get("groups", gid);
            if (g == null) continue;
            if (!"family".equals(g.get("group_type"))) custom++;
            people.addAll(members(g).keySet());
        }
        if (family) people.addAll(members(map(db.get("groups", str(a.get("family_id"))))).keySet());
        people.remove(str(a.get("created_by")));
        return obj(
            "shared_with_family", family,
            "custom_group_count", custom,
            "friend_count", participants(a).size(),
            "total_people", people.size());
    }

    /** One album item as AlbumPhotoDto. */
    Map<String, Object> photoDto(Map<String, Object> album, Map<String, Object> item) {
        String fpId = str(item.get("fingerprint_id"));
        Map<String, Object> fp = db.get("fingerprints", fpId);
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("fingerprint_id", fpId);
        Map<String, Object> image = shareBlob(fp, "image");
        Map<String, Object> video = shareBlob(fp, "video");
        Map<String, Object> live = shareBlob(fp, "live");
        if (fp != null) {
            m.put("content_fingerprint_id", fp.get("content_fingerprint_id"));
            m.put("device_id", fp.get("device_id"));
            m.put("local_asset_id", fp.get("local_asset_id"));
            m.put("taken_at", fp.get("taken_at"));
        }
        m.put("sort_order", item.get("sort_order"));
        if (image != null) {
            m.put("share_download_token", image.get("token"));
            m.put("share_crypto", blobCrypto(image));
            m.put("share_image_url", srv.origin() + StubServer.PREFIX + "blobs/" + image.get("key"));
        }
        if (video != null) {
            m.put("share_video_download_token", video.get("token"));
            m.put("share_video_crypto", blobCrypto(video));
            m.put("share_video_duration_ms", video.get("duration_ms"));
        }
        if (live != null) {
            m.put("live_motion_download_token", live.get("token"));
            m.put("live_motion_crypto", blobCrypto(live));
        }
        Object groupId = item.get("presentation_group_id");
        m.put("is_presentation_representative", groupId != null && isTrue(item.get("is_representative")));
        m.put("presentation_group_id", groupId);
        if (groupId != null) {
            Map<String, Object> pg = map(sub(album, "_pgroups").get(String.valueOf(groupId)));
            m.put("presentation_member_count", strings(pg.get("members")).size());
            m.put("presentation_sort", item.get("presentation_sort"));
            m.put("owner_burst_group_key", pg.get("owner_burst_group_key"));
        }
        List<Object> tags = new ArrayList<>();
        for (String pid : strings(sub(album, "_person_tags").get(fpId))) {
            Map<String, Object> p = db.get("people", pid);
            if (p != null) tags.add(obj("person_id", pid, "display_name", p.get("display_name")));
        }
        m.put("person_tags", tags);
        m.put("faces", list(sub(album, "_faces").get(fpId)));
        m.put("uploaded_by", item.get("added_by"));
        m.put("uploaded_by_display_name", displayName(str(item.get("added_by"))));
        m.put("hi_res_user_id", fp == null ? item.get("added_by") : fp.get("user_id"));
        m.put("added_at", item.get("added_at"));
        m.put("face_tag_status", tags.isEmpty() ? "none" : "tagged");
        m.put("origin", item.get("origin"));
        return m;
    }

    /** Album items as listed for [visibility]: "all" keeps every member of a presentation group. */
    List<Map<String, Object>> visibleItems(Map<String, Object> album, String visibility) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (Object o : items(album)) {
            Map<String, Object> it = map(o);
            if (!"all".equals(visibility) && it.get("presentation_group_id") != null && !isTrue(it.get("is_representative"))) continue;
            out.add(it);
        }
        return out;
    }

    void touch(Map<String, Object> album) {
        album.put("updated_at", now());
    }
}
