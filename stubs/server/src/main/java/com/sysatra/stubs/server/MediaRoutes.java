/*
 * Serves encrypted blob uploads, original-photo requests and restoration jobs over one in-memory
 * store. init makes a fresh blob key and upload token and marks blob_meta as pending. Its reply is
 * either a single PUT URL or multipart parts for sizes above 8 MiB, where the part count rounds
 * up, so 12 MiB gives 3 parts of 5 MiB. If the target slot already points at a stored blob, init
 * answers already_present with skip_put. The bytes arrive through the bearer-free PUT routes, and
 * parts are stored as key#n. complete joins the parts in part_number order, records a blob_refs
 * entry whose dl_ token goes into the Target slot, and for originals calls settle. An original
 * request moves from pending to uploading or rejected on respond. settle then moves it to
 * available or unfulfillable, fetching URLs moves it to downloading, and acknowledging every
 * uploaded photo moves it to fulfilled. Restoration charges one restore through Credits, succeeds
 * immediately and keeps the sent body as the final artifact.
 */
package com.sysatra.stubs.server;

import com.sysatra.stubs.server.StubServer.ApiError;
import com.sysatra.stubs.server.StubServer.Req;
import com.sysatra.stubs.server.StubServer.Resp;
import java.io.ByteArrayOutputStream;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Photo fingerprints, encrypted blob uploads (init / PUT / part / complete) and their download,
 * original-photo requests and uploads, restoration jobs, print intents and orders.
 */
final class MediaRoutes extends Routes {
    /** Above this ciphertext size an upload goes in parts. */
    private static final long MULTIPART_THRESHOLD = 8L << 20;
    private static final long PART_SIZE = 5L << 20;

    MediaRoutes(StubServer srv) {
        super(srv);
    }

    @Override
    void register() {
        // ---- fingerprints ----
        post("families/{family_id}/fingerprints/batch", r -> {
            familyFor(r);
            return fingerprintBatch(r);
        });
        post("albums/{album_id}/contribute/fingerprints/batch", r -> {
            albumForWrite(r.p("album_id"), r.uid());
            return fingerprintBatch(r);
        });
        put("me/fingerprints/{fingerprint_id}/metadata", r -> {
            Map<String, Object> fp = ownFingerprint(r.p("fingerprint_id"), r.uid(), true);
            mergeFingerprint(fp, r.json());
            return obj("id", fp.get("id"));
        });

        // ---- blob uploads, addressed by the path of what they attach to ----
        for (String kind : List.of("share-image", "share-video", "live-motion")) {
            String mine = "me/fingerprints/{fingerprint_id}/" + kind + "/";
            String contrib = "albums/{album_id}/contribute/fingerprints/{fingerprint_id}/" + kind + "/";
            post(mine + "upload-init", r -> init(r, fingerprintTarget(r, kind)));
            post(mine + "upload-part", r -> part(r));
            post(mine + "upload-complete", r -> complete(r, fingerprintTarget(r, kind)));
            post(contrib + "upload-init", r -> init(r, fingerprintTarget(r, kind)));
            post(contrib + "upload-part", r -> part(r));
            post(contrib + "upload-complete", r -> complete(r, fingerprintTarget(r, kind)));
        }
        String orig = "original-requests/{id}/uploads/{photo_id}/";
        post(orig + "upload-init", r -> init(r, originalTarget(r, "original")));
        post(orig + "upload-part", r -> part(r));
        post(orig + "upload-complete", r -> complete(r, originalTarget(r, "original")));
        post(orig + "live-motion/upload-init", r -> init(r, originalTarget(r, "live")));
        post(orig + "live-motion/upload-part", r -> part(r));
        post(orig + "live-motion/upload-complete", r -> complete(r, originalTarget(r, "live")));

        // Presigned-style storage: the key in the URL is the capability, so no bearer is needed.
        open("PUT", "blobs/{key}", r -> store(r, r.p("key"), r.bytes));
        open("PUT", "blobs/{key}/parts/{n}", r -> store(r, r.p("key") + "#" + r.p("n"), r.bytes));
        open("GET", "blobs/{key}", r -> {
            byte[] data = db.blobs.get(r.p("key"));
            if (data == null) throw notFound("blob");
            Map<String, Object> meta = db.get("blob_meta", r.p("key"));
            return Resp.bytes(200, data, str(meta == null ? null : meta.get("content_type"), "application/octet-stream"));
        });
        post("media/blob-download", r -> {
            Map<String, Object> ref = db.get("blob_refs", r.need("download_token"));
            if (ref == null || !db.blobs.containsKey(str(ref.get("key")))) throw notFound("blob");
            return obj("download_url", blobUrl(str(ref.get("key"))));
        });

        // ---- original-photo requests ----
        post("original-requests", this::createRequest);
        get("original-requests", r -> {
            String role = r.q("role");
            String status = r.q("status");
            List<Object> out = new ArrayList<>();
            for (Map<String, Object> q : db.all("original_requests")) {
                boolean mine = "photographer".equals(role) ? r.uid().equals(q.get("photographer_user_id")) : r.uid().equals(q.get("requester_user_id"));
                if (mine && (status == null || status.equals(q.get("status")))) out.add(requestDto(q, r.uid()));
            }
            return obj("requests", out);
        });
        get("original-requests/{id}/download-urls", r -> {
            Map<String, Object> q = request(r, false);
            List<Object> urls = new ArrayList<>();
            for (Map.Entry<String, Object> e : sub(q, "_uploads").entrySet()) {
                Map<String, Object> up = map(e.getValue());
                Map<String, Object> blob = db.get("blob_refs", str(up.get("original")));
                if (blob == null) continue;
                Map<String, Object> live = db.get("blob_refs", str(up.get("live")));
                urls.add(obj(
                    "photo_id", e.getKey(),
                    "download_token", blob.get("token"),
                    "expires_at_iso", inDays(1),
                    "dek_wrapped", blob.get("dek_wrapped"),
                    "nonce", blob.get("nonce"),
                    "tag", blob.get("tag"),
                    "ciphertext_size_bytes", blob.get("ciphertext_size_bytes"),
                    "live_motion_download_token", live == null ? null : live.get("token"),
                    "live_motion_ciphertext_size_bytes", live == null ? null : live.get("ciphertext_size_bytes"),
                    "live_motion_dek_wrapped", live == null ? null : live.get("dek_wrapped"),
                    "live_motion_nonce", live == null ? null : live.get("nonce"),
                    "live_motion_tag", live == null ? null : live.get("tag")));
            }
            if (!urls.isEmpty() && "available".equals(q.get("status"))) q.put("status", "downloading");
            return obj("urls", urls);
        });
        post("original-requests/{id}/downloads/ack", r -> {
            Map<String, Object> q = request(r, false);
            String photo = r.need("photo_id");
            List<Object> done = subList(q, "_downloaded");
            if (!done.contains(photo)) done.add(photo);
            if (done.size() >= sub(q, "_uploads").size() && !sub(q, "_uploads").isEmpty()) q.put("status", "fulfilled");
            return obj("ok", true);
        });
        patch("original-requests/{id}/respond", r -> {
            Map<String, Object> q = request(r, true);
            if (!"pending".equals(q.get("status"))) throw new ApiError(409, "request is not pending");
            String action = r.need("action");
            List<String> photos = strings(q.get("photo_ids"));
            List<String> approved;
            List<String> rejected;
            if ("reject".equals(action)) {
                approved = List.of();
                rejected = photos;
            } else if ("partial".equals(action)) {
                approved = new ArrayList<>(r.strings("approved_photo_ids"));
                approved.retainAll(photos);
                rejected = new ArrayList<>(photos);
                rejected.removeAll(approved);
            } else {
                approved = photos;
                rejected = List.of();
            }
            q.put("_approved", approved);
            q.put("rejected_photo_ids", rejected);
            q.put("rejection_reason", r.s("rejection_reason"));
            q.put("status", approved.isEmpty() ? "rejected" : "uploading");
            q.put("_approved_at", now());
            q.put("ttl_expires_at", inDays(7));
            return requestDto(q, r.uid());
        });
        delete("original-requests/{id}", r -> {
            Map<String, Object> q = request(r, false);
            if (!r.uid().equals(q.get("requester_user_id"))) throw forbidden("only the requester can cancel");
            q.put("status", "cancelled");
            return requestDto(q, r.uid());
        });
        post("original-requests/{id}/uploads/{photo_id}/unfulfillable", r -> {
            Map<String, Object> q = request(r, true);
            List<Object> un = subList(q, "unfulfillable_photo_ids");
            if (!un.contains(r.p("photo_id"))) un.add(r.p("photo_id"));
            settle(q);
            return obj("photo_id", r.p("photo_id"), "status", "unfulfillable");
        });
        get("me/original-uploads", r -> {
            List<Object> out = new ArrayList<>();
            for (Map<String, Object> q : db.where("original_requests", q -> r.uid().equals(q.get("photographer_user_id")) && !sub(q, "_uploads").isEmpty())) {
                long total = 0;
                List<Object> photos = new ArrayList<>();
                for (Map.Entry<String, Object> e : sub(q, "_uploads").entrySet()) {
                    Map<String, Object> blob = db.get("blob_refs", str(map(e.getValue()).get("original")));
                    long bytes = blob == null ? 0 : ((Number) blob.getOrDefault("ciphertext_size_bytes", 0L)).longValue();
                    total += bytes;
                    photos.add(obj("photo_id", e.getKey(), "bytes", bytes));
                }
                Map<String, Object> a = db.get("albums", str(q.get("album_id")));
                boolean revoked = "revoked".equals(q.get("status"));
                out.add(obj(
                    "request_id", q.get("request_id"),
                    "album_id", q.get("album_id"),
                    "album_name", a == null ? "" : a.get("title"),
                    "requester", obj("user_id", q.get("requester_user_id"), "display_name", displayName(str(q.get("requester_user_id")))),
                    "approved_at", q.get("_approved_at"),
                    "ttl_expires_at", q.get("ttl_expires_at"),
                    "photo_count", strings(q.get("photo_ids")).size(),
                    "uploaded_count", photos.size(),
                    "downloaded_count", list(q.get("_downloaded")).size(),
                    "bytes_total", total,
                    "can_revoke", !revoked,
                    "revoke_blocked_reason", revoked ? "ALREADY_REVOKED" : null,
                    "photos", photos));
            }
            return obj("items", out);
        });
        post("me/original-uploads/{request_id}/revoke", r -> {
            Map<String, Object> q = ownUploads(r);
            if ("revoked".equals(q.get("status"))) throw new ApiError(409, "ALREADY_REVOKED");
            long freed = 0;
            for (String photo : new ArrayList<>(sub(q, "_uploads").keySet())) freed += dropUpload(q, photo);
            q.put("status", "revoked");
            return obj("request_id", q.get("request_id"), "status", "revoked", "deleted_at", now(), "bytes_freed", freed);
        });
        delete("me/original-uploads/{request_id}/photos/{photo_id}", r -> {
            Map<String, Object> q = ownUploads(r);
            if (!sub(q, "_uploads").containsKey(r.p("photo_id"))) throw notFound("upload");
            long freed = dropUpload(q, r.p("photo_id"));
            boolean all = sub(q, "_uploads").isEmpty();
            if (all) q.put("status", "revoked");
            return obj("request_id", q.get("request_id"), "photo_id", r.p("photo_id"), "request_status", q.get("status"),
                "deleted_at", now(), "bytes_freed", freed, "request_revoked", all);
        });

        // ---- restoration jobs (the stand-in returns the sent image as the final artifact) ----
        post("families/{family_id}/restoration-jobs", this::createRestoration);
        get("families/{family_id}/restoration-jobs/{job_id}", r -> restorationDto(job(r)));
        post("families/{family_id}/restoration-jobs/{job_id}/cancel", r -> {
            Map<String, Object> j = job(r);
            if (!"succeeded".equals(j.get("status")) && !"failed".equals(j.get("status"))) {
                j.put("status", "cancelled");
                j.put("updated_at", now());
            }
            return restorationDto(j);
        });
        get("families/{family_id}/restoration-jobs/{job_id}/artifacts/{name}", r -> {
            Map<String, Object> j = job(r);
            byte[] data = db.blobs.get(str(sub(j, "_artifacts").get(r.p("name"))));
            if (data == null) throw notFound("artifact");
            return Resp.bytes(200, data, str(j.get("_content_type"), "image/jpeg"));
        });

        // ---- prints: nothing can be ordered here, so the lists hold only what exists ----
        get("families/{family_id}/print-intents", r -> {
            Map<String, Object> fam = familyFor(r);
            return obj("items", new ArrayList<>(db.where("print_intents", p -> fam.get("id").equals(p.get("_family_id")))));
        });
        get("families/{family_id}/orders", r -> {
            Map<String, Object> fam = familyFor(r);
            return obj("items", new ArrayList<>(db.where("print_orders", p -> fam.get("id").equals(p.get("_family_id")))));
        });
    }

    // ---- fingerprints ----

    private Object fingerprintBatch(Req r) {
        String device = r.s("device_id", "");
        List<Object> out = new ArrayList<>();
        int dupes = 0;
        for (Object o : r.list("items")) {
            Map<String, Object> item = map(o);
            String local = str(item.get("local_asset_id"));
            Map<String, Object> fp = db.first("fingerprints",
                f -> r.uid().equals(f.get("user_id")) && device.equals(f.get("device_id")) && local != null && local.equals(f.get("local_asset_id")));
            if (fp == null) {
                String id = db.id("fp");
                fp = db.put("fingerprints", id, obj("id", id, "user_id", r.uid(), "device_id", device, "created_at", now()));
            }
            mergeFingerprint(fp, item);
            if (r.s("embedding_model") != null) fp.put("embedding_model", r.s("embedding_model"));
            String content = str(fp.get("content_fingerprint_id"));
            Map<String, Object> self = fp;
            if (db.first("fingerprints", f -> f != self && content.equals(f.get("content_fingerprint_id"))) != null) dupes++;
            out.add(obj("local_asset_id", local, "fingerprint_id", fp.get("id")));
        }
        return obj("synced", out.size(), "duplicate_groups_updated", dupes, "items", out);
    }

    private void mergeFingerprint(Map<String, Object> fp, Map<String, Object> data) {
        for (String k : List.of("local_asset_id", "device_id", "cloud_asset_id", "phash", "exif_hash", "feature_print",
            "embedding_model", "taken_at", "latitude", "longitude", "width", "height", "is_video")) {
            if (data.get(k) != null) fp.put(k, data.get(k));
        }
        String phash = str(fp.get("phash"));
        String exif = str(fp.get("exif_hash"), "");
        fp.put("content_fingerprint_id", phash == null || phash.isBlank() ? "cfp_" + fp.get("id") : "cfp_" + sha256(phash + "|" + exif).substring(0, 24));
    }

    /** The user's fingerprint [id]; created when [create] and it is unknown. */
    private Map<String, Object> ownFingerprint(String id, String userId, boolean create) {
        Map<String, Object> fp = db.get("fingerprints", id);
        if (fp == null) {
            if (!create) throw notFound("fingerprint");
            fp = db.put("fingerprints", id, obj("id", id, "user_id", userId, "created_at", now()));
            mergeFingerprint(fp, Map.of());
        }
        if (!userId.equals(fp.get("user_id"))) throw forbidden("not your photo");
        return fp;
    }

    // ---- uploads ----

    /** Where a finished upload is attached: a fingerprint's share blob or an original upload. */
    private record Target(String kind, String ownerKey, Map<String, Object> slot, String slotKey) {}

    private Target fingerprintTarget(Req r, String kind) {
        if (r.p("album_id") != null) albumForWrite(r.p("album_id"), r.uid());
        Map<String, Object> fp = ownFingerprint(r.p("fingerprint_id"), r.uid(), true);
        String slotKey = switch (kind) {
            case "share-video" -> "video";
            case "live-motion" -> "live";
            default -> "image";
        };
        return new Target(kind, str(fp.get("id")), sub(fp, "_share"), slotKey);
    }

    private Target originalTarget(Req r, String slotKey) {
        Map<String, Object> q = request(r, true);
        String photo = r.p("photo_id");
        if (!strings(q.get("_approved")).contains(photo)) throw forbidden("photo not approved for upload");
        return new Target("original", str(q.get("request_id")), sub(sub(q, "_uploads"), photo), slotKey);
    }

    private Object init(Req r, Target t) {
        Map<String, Object> existing = db.get("blob_refs", str(t.slot.get(t.slotKey)));
        if (existing != null && db.blobs.containsKey(str(existing.get("key")))) {
            return obj("oss_key", existing.get("key"), "expires_at_iso", inDays(1), "status", "already_present",
                "skip_put", true, "fingerprint_id", "original".equals(t.kind) ? null : t.ownerKey);
        }
        long size = r.l("ciphertext_size_bytes") == null ? 0 : r.l("ciphertext_size_bytes");
        String key = "b" + db.token();
        String token = "ut_" + db.token();
        boolean multipart = size > MULTIPART_THRESHOLD;
        db.put("uploads", token, obj("key", key, "user_id", r.uid(), "multipart", multipart));
        db.put("blob_meta", key, obj("content_type", "application/octet-stream", "pending", true));
        Map<String, Object> resp = obj(
            "oss_key", key,
            "upload_token", token,
            "expires_at_iso", inDays(1),
            "headers", obj("Content-Type", "application/octet-stream"),
            "upload_mode", multipart ? "multipart" : "single",
            "fingerprint_id", "original".equals(t.kind) ? null : t.ownerKey);
        if (multipart) {
            resp.put("upload_id", "up_" + db.token());
            resp.put("part_size", PART_SIZE);
            resp.put("part_count", (int) ((size + PART_SIZE - 1) / PART_SIZE));
        } else {
            resp.put("upload_url", blobUrl(key));
        }
        return resp;
    }

    private Object part(Req r) {
        Map<String, Object> up = db.get("uploads", r.need("upload_token"));
        if (up == null || !r.uid().equals(up.get("user_id"))) throw new ApiError(400, "invalid upload token");
        long n = r.l("part_number") == null ? 1 : r.l("part_number");
        return obj("part_number", n, "upload_url", blobUrl(up.get("key") + "/parts/" + n), "expires_at_iso", inDays(1));
    }

    private Object complete(Req r, Target t) {
        String key = r.need("oss_key");
        Map<String, Object> up = db.first("uploads", u -> key.equals(u.get("key")) && r.uid().equals(u.get("user_id")));
        if (up == null) throw new ApiError(400, "unknown upload");
        if ("multipart".equals(r.s("upload_mode")) || isTrue(up.get("multipart"))) {
            ByteArrayOutputStream all = new ByteArrayOutputStream();
            List<Object> parts = r.list("parts");
            parts.sort((x, y) -> Integer.compare(num(map(x).get("part_number")), num(map(y).get("part_number"))));
            for (Object o : parts) {
                byte[] b = db.blobs.remove(key + "#" + num(map(o).get("part_number")));
                if (b == null) throw new ApiError(400, "missing part " + num(map(o).get("part_number")));
                all.writeBytes(b);
            }
            db.blobs.put(key, all.toByteArray());
        }
        byte[] data = db.blobs.get(key);
        if (data == null) throw new ApiError(400, "blob was not uploaded");
        String token = "dl_" + db.token();
        db.put("blob_refs", token, obj(
            "token", token,
            "key", key,
            "dek_wrapped", r.s("dek_wrapped"),
            "nonce", r.s("nonce"),
            "tag", r.s("tag"),
            "mime_type", r.s("mime_type", "application/octet-stream"),
            "plaintext_size_bytes", r.l("plaintext_size_bytes"),
            "ciphertext_size_bytes", (long) data.length,
            "duration_ms", r.l("duration_ms"),
            "user_id", r.uid()));
        db.get("blob_meta", key).remove("pending");
        t.slot.put(t.slotKey, token);
        db.table("uploads").values().removeIf(u -> key.equals(u.get("key")));
        if ("original".equals(t.kind)) {
            settle(db.get("original_requests", t.ownerKey));
        } else if (!r.m("fingerprint").isEmpty()) {
            mergeFingerprint(db.get("fingerprints", t.ownerKey), r.m("fingerprint"));
        }
        return obj("ok", true, "download_token", token);
    }

    private Object store(Req r, String key, byte[] data) {
        String base = key.contains("#") ? key.substring(0, key.indexOf('#')) : key;
        Map<String, Object> meta = db.get("blob_meta", base);
        if (meta == null) throw notFound("upload slot");
        if (!key.contains("#")) {
            String ct = r.header("content-type");
            if (ct != null) meta.put("content_type", ct);
        }
        db.blobs.put(key, data);
        return Resp.json(200, obj()).header("ETag", "\"" + sha256Bytes(data).substring(0, 32) + "\"");
    }

    /** A plain upload slot (wishlist covers, POI media, article images) and its PUT address. */
    static Map<String, Object> plainSlot(Routes routes, String contentType) {
        String key = "b" + routes.db.token();
        routes.db.put("blob_meta", key, obj("content_type", contentType, "pending", true));
        return obj("oss_key", key, "upload_url", routes.srv.origin() + StubServer.PREFIX + "blobs/" + key,
            "expires_at_iso", inDays(1), "headers", obj("Content-Type", contentType));
    }

    private String blobUrl(String key) {
        return srv.origin() + StubServer.PREFIX + "blobs/" + key;
    }

    // ---- original requests ----

    private Object createRequest(Req r) {
        Map<String, Object> a = album(r.need("album_id"), r.uid());
        List<String> photos = r.strings("photo_ids");
        String scope = r.s("scope", "single");
        if ("album".equals(scope) && photos.isEmpty()) {
            for (Object o : items(a)) photos.add(str(map(o).get("fingerprint_id")));
        }
        if (photos.isEmpty()) throw new ApiError(400, "photo_ids is required");
        String photographer = r.s("photographer_id");
        if (photographer == null) {
            Map<String, Object> it = AlbumRoutes.findItem(a, photos.get(0));
            if (it == null) throw notFound("photo");
            photographer = str(it.get("added_by"));
        }
        if (photographer.equals(r.uid())) throw new ApiError(400, "cannot request your own originals");
        List<Object> contents = new ArrayList<>();
        for (String p : photos) {
            Map<String, Object> fp = db.get("fingerprints", p);
            if (fp != null) contents.add(fp.get("content_fingerprint_id"));
        }
        String id = db.id("orq");
        Map<String, Object> q = db.put("original_requests", id, obj(
            "request_id", id,
            "album_id", a.get("id"),
            "album_title", a.get("title"),
            "scope", scope,
            "photo_ids", photos,
            "photo_count", photos.size(),
            "content_fingerprint_ids", contents,
            "status", "pending",
            "purpose", r.s("purpose", "download"),
            "created_at", now(),
            "expires_at", inDays(7),
            "requester_user_id", r.uid(),
            "photographer_user_id", photographer));
        return requestDto(q, r.uid());
    }

    /** The request [id] when the user is a party to it; [photographerOnly] narrows that. */
    private Map<String, Object> request(Req r, boolean photographerOnly) {
        Map<String, Object> q = db.get("original_requests", r.p("id"));
        if (q == null) throw notFound("request");
        boolean photographer = r.uid().equals(q.get("photographer_user_id"));
        if (photographerOnly ? !photographer : !(photographer || r.uid().equals(q.get("requester_user_id")))) throw forbidden("not a party to this request");
        return q;
    }

    private Map<String, Object> ownUploads(Req r) {
        Map<String, Object> q = db.get("original_requests", r.p("request_id"));
        if (q == null || !r.uid().equals(q.get("photographer_user_id"))) throw notFound("request");
        return q;
    }

    /** Moves an uploading request on once every approved photo is uploaded or unfulfillable. */
    private void settle(Map<String, Object> q) {
        if (q == null || !"uploading".equals(q.get("status"))) return;
        List<String> open = new ArrayList<>(strings(q.get("_approved")));
        open.removeAll(strings(q.get("unfulfillable_photo_ids")));
        Set<String> uploaded = sub(q, "_uploads").keySet();
        boolean any = false;
        for (String p : uploaded) any |= map(sub(q, "_uploads").get(p)).get("original") != null;
        List<String> missing = new ArrayList<>(open);
        for (String p : uploaded) if (map(sub(q, "_uploads").get(p)).get("original") != null) missing.remove(p);
        if (missing.isEmpty()) q.put("status", any ? "available" : "unfulfillable");
    }

    private long dropUpload(Map<String, Object> q, String photo) {
        long freed = 0;
        Map<String, Object> up = map(sub(q, "_uploads").remove(photo));
        for (Object token : up.values()) {
            Map<String, Object> ref = db.remove("blob_refs", str(token));
            if (ref == null) continue;
            byte[] b = db.blobs.remove(str(ref.get("key")));
            if (b != null) freed += b.length;
        }
        return freed;
    }

    private Map<String, Object> requestDto(Map<String, Object> q, String viewer) {
        Map<String, Object> m = new LinkedHashMap<>(q);
        boolean outgoing = viewer.equals(q.get("requester_user_id"));
        String other = str(outgoing ? q.get("photographer_user_id") : q.get("requester_user_id"));
        m.put("counterparty", obj("user_id", other, "display_name", displayName(other)));
        List<Object> available = new ArrayList<>();
        for (Map.Entry<String, Object> e : sub(q, "_uploads").entrySet()) if (map(e.getValue()).get("original") != null) available.add(e.getKey());
        m.put("available_photo_ids", available);
        m.put("thumb_urls", new ArrayList<>());
        m.put("local_is_outgoing", outgoing);
        return m;
    }

    // ---- restoration ----

    private Object createRestoration(Req r) {
        Map<String, Object> fam = familyFor(r);
        String key = r.header("idempotency-key");
        if (key != null) {
            Map<String, Object> same = db.first("restoration_jobs", j -> key.equals(j.get("_idempotency_key")) && r.uid().equals(j.get("_user_id")));
            if (same != null) return restorationDto(same);
        }
        if (r.bytes.length == 0) throw new ApiError(400, "image body is required");
        Credits.chargeRestore(r.user);
        String id = db.id("rjob");
        String artifact = "a" + db.token();
        db.blobs.put(artifact, r.bytes);
        String tool = r.q("tool");
        Map<String, Object> j = db.put("restoration_jobs", id, obj(
            "id", id,
            "family_id", fam.get("id"),
            "status", "succeeded",
            "current_step", "done",
            "preset", tool == null ? "repair" : tool,
            "tool", tool,
            "scan_id", r.header("x-scan-id"),
            "parent_job_id", r.header("x-parent-job-id"),
            "credits_charged", 1,
            "force_colorize", "true".equals(r.q("force_colorize")),
            "requested_print_size", str(r.q("print_size"), "4x6"),
            "input_filename", str(r.q("filename"), ""),
            "artifacts", obj("final", "families/" + fam.get("id") + "/restoration-jobs/" + id + "/artifacts/final"),
            "created_at", now(),
            "updated_at", now(),
            "started_at", now(),
            "completed_at", now(),
            "_idempotency_key", key,
            "_user_id", r.uid(),
            "_content_type", str(r.header("content-type"), "image/jpeg")));
        sub(j, "_artifacts").put("final", artifact);
        return restorationDto(j);
    }

    private Map<String, Object> job(Req r) {
        familyFor(r);
        Map<String, Object> j = db.get("restoration_jobs", r.p("job_id"));
        if (j == null || !r.p("family_id").equals(j.get("family_id"))) throw notFound("job");
        return j;
    }

    private Map<String, Object> restorationDto(Map<String, Object> j) {
        return new LinkedHashMap<>(j);
    }

    // ---- hashing ----

    static String sha256(String s) {
        return sha256Bytes(s.getBytes(java.nio.charset.StandardCharsets.UTF_8));
    }

    static String sha256Bytes(byte[] b) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(b));
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
