/*
 * Serves account-level HTTP routes against the shared in-memory `db` tables, with billing fixed to
 * a free tier whose orders stay at zero amount and are closed once looked up. Cloud usage is the
 * sum of `ciphertext_size_bytes` from `blob_refs` reached through each fingerprint's `_share`
 * tokens, and releasing an album deletes those refs and their blobs. Feedback threads keep a
 * `_messages` list and show as unread when the latest staff timestamp sorts after `_read_at`,
 * which opening a thread sets. A grace-mode deletion is stored on the user, while immediate mode
 * removes the user's rows across tables. Export writes its JSON blob at once but answers
 * "pending".
 */
package com.sysatra.stubs.server;

import com.sysatra.stubs.server.StubServer.ApiError;
import com.sysatra.stubs.server.StubServer.Req;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * App config, model catalogue, billing (always unpaid), cloud storage, feedback threads, push
 * tokens, addresses, account deletion and data export.
 */
final class AccountRoutes extends Routes {
    AccountRoutes(StubServer srv) {
        super(srv);
    }

    /** Limits of the free tier, the only tier anyone has here. */
    private static Map<String, Object> freeTier() {
        return obj(
            "can_create_share_album", true,
            "max_owned_shared_albums", 3,
            "max_album_members", 10,
            "max_family_members", 6,
            "max_custom_groups_owned", 3,
            "max_custom_group_members", 10,
            "max_friends_album_invites", 10,
            "max_private_wishlists", 5,
            "max_places_per_wishlist", 50,
            "max_public_wishlists", 3,
            "max_followed_wishlists", 20,
            "cloud_quota_gb", 1,
            "restore_2k_per_month", Credits.MONTHLY_RESTORES,
            "restore_4k_per_month", 0,
            "realtime_restore", false,
            "credit_discount_bps", 0,
            "caption_credits_per_month", Credits.MONTHLY_CREDITS,
            "caption_daily_cap", Credits.MONTHLY_CREDITS);
    }

    /** Restore packs on offer (id -> price and restorations); buying one never completes here. */
    private static Map<String, Object> restorePacks() {
        return obj(
            "restore_2k_1", obj("amount_fen", 300, "count_2k", 1, "count_4k", 0),
            "restore_2k_5", obj("amount_fen", 1200, "count_2k", 5, "count_4k", 0),
            "restore_4k_1", obj("amount_fen", 600, "count_2k", 0, "count_4k", 1),
            "restore_4k_3", obj("amount_fen", 1500, "count_2k", 0, "count_4k", 3));
    }

    private static final long QUOTA_BYTES = 1L << 30;

    @Override
    void register() {
        open("GET", "app/config", r -> obj(
            "min_android_version_code", 0,
            "android_force_update", false,
            "android_apk_url", "",
            "android_apk_sha256", "",
            "android_apk_size_bytes", 0,
            "android_version_name", "",
            "android_release_notes", "",
            "support_email", "support@help.example"));
        open("GET", "models/catalog", r -> obj("packs", new ArrayList<>()));
        post("me/app-open", r -> {
            r.user.put("_last_open", now());
            return null;
        });

        // ---- billing: nothing is ever paid ----
        get("billing/entitlement", r -> {
            Map<String, Object> e = new LinkedHashMap<>(freeTier());
            e.put("tier", "free");
            e.put("owned_shared_albums_count", db.where("albums", a -> r.uid().equals(a.get("created_by")) && !"private".equals(a.get("visibility"))).size());
            e.put("owned_private_wishlists_count", db.where("wishlists", w -> r.uid().equals(w.get("_owner")) && !isTrue(w.get("is_public"))).size());
            e.put("owned_public_wishlists_count", db.where("wishlists", w -> r.uid().equals(w.get("_owner")) && isTrue(w.get("is_public"))).size());
            e.put("followed_wishlists_count", db.where("wishlists", w -> sub(w, "_followers").containsKey(r.uid())).size());
            e.put("cloud_quota_bytes", QUOTA_BYTES);
            e.put("cloud_used_bytes", usedBytes(r.uid()));
            e.put("cloud_used_share_bytes", usedBytes(r.uid()));
            e.put("cloud_used_original_host_bytes", 0L);
            e.put("cloud_state", "ok");
            e.put("cloud_is_family_sponsor", false);
            e.put("restore_2k_left", Credits.restoresLeft(r.user));
            e.put("restore_4k_left", 0);
            e.put("restore_2k_pack_left", 0);
            e.put("restore_4k_pack_left", 0);
            e.put("restore_free_grants", new ArrayList<>());
            e.put("caption_credits_left", Credits.left(r.user));
            e.put("subscription_status", "none");
            e.put("subscription_auto_renew", false);
            return e;
        });
        get("billing/credit", r -> obj("balance_paid", 0, "balance_bonus", Credits.left(r.user), "balance_total", Credits.left(r.user)));
        get("billing/config", r -> obj(
            "caption_credit_per_generation", 1,
            "caption_credit_per_advanced_generation", 2,
            "tiers", obj("free", freeTier()),
            "recharge_skus", obj(),
            "restore_pack_skus", restorePacks(),
            "subscription_skus", obj(),
            "invitee_signup_bonus", 0,
            "inviter_per_activate_bonus", 0,
            "paid_credit_valid_days", 0,
            "bonus_credit_valid_days", 30,
            "apple_subscription_products", obj(),
            "apple_recharge_products", obj(),
            "apple_restore_pack_products", obj()));
        get("billing/subscription/quote", r -> obj(
            "intent", "new", "pay_flow", "unavailable", "current_tier", "free", "current_period", "",
            "target_tier", str(r.q("tier"), ""), "target_period", str(r.q("period"), ""),
            "list_price_fen", 0, "credit_fen", 0, "payable_fen", 0, "credit_months", 0));
        post("billing/subscription/orders", r -> {
            Map<String, Object> o = order(r, "subscription");
            o.putAll(obj("list_price_fen", 0, "credit_fen", 0, "payable_fen", 0, "is_upgrade", false, "pay_flow", "unavailable",
                "tier", r.s("tier", ""), "period", r.s("period", "")));
            return o;
        });
        post("billing/recharge/orders", r -> {
            Map<String, Object> o = order(r, "recharge");
            o.putAll(obj("credits_base", 0, "credits_bonus", 0));
            return o;
        });
        post("billing/restore-pack/orders", r -> {
            Object pack = restorePacks().get(r.need("sku"));
            if (pack == null) throw notFound("restore pack");
            Map<String, Object> o = order(r, "restore_pack");
            o.putAll(obj("count_2k", ((Map<?, ?>) pack).get("count_2k"), "count_4k", ((Map<?, ?>) pack).get("count_4k")));
            return o;
        });
        get("billing/orders/{order_no}", r -> {
            Map<String, Object> o = db.get("orders", r.p("order_no"));
            if (o == null || !r.uid().equals(o.get("_user"))) throw notFound("order");
            // No payment ever arrives, so an order that was looked up is closed unpaid.
            o.put("status", "closed");
            return obj("order_no", o.get("order_no"), "kind", o.get("kind"), "status", o.get("status"), "channel", o.get("channel"),
                "amount_fen", 0, "tier", o.get("tier"));
        });

        // ---- cloud storage ----
        get("me/cloud-storage", r -> obj(
            "cloud_quota_bytes", QUOTA_BYTES,
            "cloud_used_bytes", usedBytes(r.uid()),
            "cloud_personal_share_bytes", usedBytes(r.uid()),
            "cloud_family_sponsor_bytes", 0L,
            "cloud_used_original_host_bytes", 0L,
            "cloud_original_hosting_count", 0,
            "cloud_state", "ok",
            "cloud_is_family_sponsor", false));
        get("me/cloud-storage/albums", r -> {
            List<Object> out = new ArrayList<>();
            for (Map<String, Object> a : db.all("albums")) {
                if (roleOf(a, r.uid()) == null) continue;
                long bytes = 0;
                int count = 0;
                for (Map<String, Object> fp : myFingerprints(a, r.uid())) {
                    long b = shareBytes(fp);
                    if (b > 0) {
                        bytes += b;
                        count++;
                    }
                }
                if (count > 0) out.add(obj("album_id", a.get("id"), "title", a.get("title"), "photo_count", count, "share_bytes", bytes));
            }
            return obj("items", out);
        });
        post("me/cloud-storage/albums/{album_id}/release-share-photos", r -> {
            Map<String, Object> a = album(r.p("album_id"), r.uid());
            int released = 0;
            long freed = 0;
            for (Map<String, Object> fp : myFingerprints(a, r.uid())) {
                long b = shareBytes(fp);
                if (b == 0) continue;
                for (Object token : sub(fp, "_share").values()) {
                    Map<String, Object> ref = db.remove("blob_refs", str(token));
                    if (ref != null) db.blobs.remove(str(ref.get("key")));
                }
                sub(fp, "_share").clear();
                released++;
                freed += b;
            }
            return obj("released_count", released, "bytes_freed", freed);
        });

        // ---- feedback ----
        post("feedback", r -> {
            String id = db.id("fb");
            Map<String, Object> f = db.put("feedback", id, obj("id", id, "body", clip(r.need("body"), 4000), "created_at", now(),
                "_user", r.uid(), "_app_version", r.s("app_version"), "_os_version", r.s("os_version"), "_device_model", r.s("device_model")));
            subList(f, "_messages").add(obj("id", db.id("fbm"), "author_role", "user", "body", f.get("body"), "created_at", f.get("created_at")));
            return null;
        });
        get("feedback", r -> {
            List<Object> out = new ArrayList<>();
            for (Map<String, Object> f : db.where("feedback", f -> r.uid().equals(f.get("_user")))) {
                List<Object> msgs = list(f.get("_messages"));
                Map<String, Object> last = map(msgs.get(msgs.size() - 1));
                String staffAt = null;
                for (Object m : msgs) if ("staff".equals(map(m).get("author_role"))) staffAt = str(map(m).get("created_at"));
                out.add(obj("id", f.get("id"), "body", f.get("body"), "created_at", f.get("created_at"),
                    "unread", staffAt != null && staffAt.compareTo(str(f.get("_read_at"), "")) > 0,
                    "latest_preview", clip(str(last.get("body")), 80), "latest_staff_at", staffAt));
            }
            return obj("items", out);
        });
        get("feedback/{feedback_id}", r -> {
            Map<String, Object> f = feedback(r);
            f.put("_read_at", now());
            return obj("id", f.get("id"), "body", f.get("body"), "created_at", f.get("created_at"), "messages", list(f.get("_messages")));
        });
        post("feedback/{feedback_id}/messages", r -> {
            Map<String, Object> f = feedback(r);
            subList(f, "_messages").add(obj("id", db.id("fbm"), "author_role", "user", "body", clip(r.need("body"), 4000), "created_at", now()));
            return null;
        });

        // ---- devices ----
        post("devices/push-token", r -> {
            db.put("push_tokens", r.uid() + "|" + r.need("device_id"), obj("user_id", r.uid(), "device_id", r.s("device_id"),
                "platform", r.s("platform"), "push_provider", r.s("push_provider"), "token", r.need("token"), "updated_at", now()));
            return null;
        });
        delete("devices/push-token", r -> {
            db.remove("push_tokens", r.uid() + "|" + r.need("device_id"));
            return null;
        });

        // ---- addresses ----
        get("me/addresses", r -> obj("items", new ArrayList<>(addresses(r.uid()))));
        post("me/addresses", r -> {
            String id = db.id("addr");
            Map<String, Object> a = db.put("addresses", id, obj("id", id, "_user", r.uid()));
            return writeAddress(a, r);
        });
        patch("me/addresses/{address_id}", r -> writeAddress(address(r), r));
        delete("me/addresses/{address_id}", r -> {
            Map<String, Object> a = address(r);
            db.remove("addresses", str(a.get("id")));
            if (isTrue(a.get("is_default")) && !addresses(r.uid()).isEmpty()) addresses(r.uid()).get(0).put("is_default", true);
            return null;
        });
        post("me/addresses/{address_id}/default", r -> {
            Map<String, Object> a = address(r);
            for (Map<String, Object> x : addresses(r.uid())) x.put("is_default", x == a);
            return a;
        });

        // ---- deletion and export ----
        get("me/deletion", r -> {
            Map<String, Object> d = map(r.user.get("_deletion"));
            Map<String, Object> fam = familyOf(r.uid());
            String admin = fam == null || r.uid().equals(fam.get("owner_id")) ? null : displayName(str(fam.get("owner_id")));
            if (d.isEmpty()) return obj("state", "active", "family_admin_name", admin);
            return obj("state", d.get("state"), "mode", d.get("mode"), "requested_at", d.get("requested_at"), "purge_after", d.get("purge_after"),
                "family_admin_name", admin);
        });
        post("me/deletion", r -> {
            r.need("confirmation");
            String mode = r.s("mode", "grace");
            if ("immediate".equals(mode)) {
                deleteUser(r.uid());
                return obj("state", "deleted", "mode", mode, "message", "account deleted");
            }
            Map<String, Object> d = obj("state", "deletion_pending", "mode", mode, "requested_at", now(), "purge_after", inDays(15));
            r.user.put("_deletion", d);
            return obj("state", d.get("state"), "mode", mode, "purge_after", d.get("purge_after"));
        });
        delete("me/deletion", r -> {
            if (r.user.remove("_deletion") == null) throw new ApiError(409, "no deletion pending");
            return obj("state", "active");
        });
        post("me/export", r -> {
            String id = db.id("exp");
            String key = "x" + db.token();
            db.blobs.put(key, Json.write(export(r.user)).getBytes(StandardCharsets.UTF_8));
            db.put("blob_meta", key, obj("content_type", "application/json"));
            db.put("exports", id, obj("job_id", id, "status", "ready", "_user", r.uid(), "download_url", srv.origin() + StubServer.PREFIX + "blobs/" + key));
            return obj("job_id", id, "status", "pending");
        });
        get("me/export/{job_id}", r -> {
            Map<String, Object> e = db.get("exports", r.p("job_id"));
            if (e == null || !r.uid().equals(e.get("_user"))) throw notFound("export");
            return obj("job_id", e.get("job_id"), "status", e.get("status"), "download_url", e.get("download_url"), "expires_at", inDays(1));
        });
    }

    // ---- helpers ----

    private Map<String, Object> order(Req r, String kind) {
        String no = "ord" + db.nextLong();
        Map<String, Object> o = db.put("orders", no, obj("order_no", no, "kind", kind, "status", "pending", "channel", r.need("channel"),
            "tier", r.s("tier"), "_user", r.uid(), "created_at", now()));
        return obj("order_no", no, "amount_fen", 0, "channel", o.get("channel"), "status", "pending", "pay_params", null);
    }

    private long shareBytes(Map<String, Object> fp) {
        long total = 0;
        for (Object token : sub(fp, "_share").values()) {
            Map<String, Object> ref = db.get("blob_refs", str(token));
            if (ref != null && ref.get("ciphertext_size_bytes") instanceof Number) total += ((Number) ref.get("ciphertext_size_bytes")).longValue();
        }
        return total;
    }

    private long usedBytes(String userId) {
        long total = 0;
        for (Map<String, Object> fp : db.where("fingerprints", f -> userId.equals(f.get("user_id")))) total += shareBytes(fp);
        return total;
    }

    private List<Map<String, Object>> myFingerprints(Map<String, Object> album, String userId) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (Object o : items(album)) {
            Map<String, Object> fp = db.get("fingerprints", str(map(o).get("fingerprint_id")));
            if (fp != null && userId.equals(fp.get("user_id"))) out.add(fp);
        }
        return out;
    }

    private Map<String, Object> feedback(Req r) {
        Map<String, Object> f = db.get("feedback", r.p("feedback_id"));
        if (f == null || !r.uid().equals(f.get("_user"))) throw notFound("feedback");
        return f;
    }

    private List<Map<String, Object>> addresses(String userId) {
        return db.where("addresses", a -> userId.equals(a.get("_user")));
    }

    private Map<String, Object> address(Req r) {
        Map<String, Object> a = db.get("addresses", r.p("address_id"));
        if (a == null || !r.uid().equals(a.get("_user"))) throw notFound("address");
        return a;
    }

    private Map<String, Object> writeAddress(Map<String, Object> a, Req r) {
        for (String k : List.of("recipient_name", "phone", "province", "city", "district", "line1", "postal_code")) {
            a.put(k, r.s(k, str(a.get(k), "")));
        }
        boolean first = addresses(r.uid()).size() == 1;
        if (isTrue(r.b("is_default")) || first) {
            for (Map<String, Object> x : addresses(r.uid())) x.put("is_default", x == a);
        } else {
            a.putIfAbsent("is_default", false);
        }
        return a;
    }

    private void deleteUser(String userId) {
        db.remove("users", userId);
        db.table("access_tokens").values().removeIf(t -> userId.equals(t.get("user_id")));
        db.table("refresh_tokens").values().removeIf(t -> userId.equals(t.get("user_id")));
        for (Map<String, Object> g : db.all("groups")) {
            members(g).remove(userId);
            if (userId.equals(g.get("owner_id"))) {
                if (members(g).isEmpty()) {
                    db.remove("groups", str(g.get("id")));
                } else {
                    String next = members(g).keySet().iterator().next();
                    g.put("owner_id", next);
                    map(members(g).get(next)).put("role", "owner");
                }
            }
        }
        for (Map<String, Object> a : db.all("albums")) {
            if (userId.equals(a.get("created_by"))) db.remove("albums", str(a.get("id")));
            else participants(a).remove(userId);
        }
        db.table("people").values().removeIf(p -> userId.equals(p.get("created_by")));
        db.table("wishlists").values().removeIf(w -> userId.equals(w.get("_owner")));
        db.table("personas").values().removeIf(p -> userId.equals(p.get("_user")));
        db.table("addresses").values().removeIf(p -> userId.equals(p.get("_user")));
    }

    /** The user's own data, as the export file holds it. */
    private Map<String, Object> export(Map<String, Object> user) {
        String uid = str(user.get("id"));
        List<Object> albums = new ArrayList<>();
        for (Map<String, Object> a : db.where("albums", a -> uid.equals(a.get("created_by")))) albums.add(albumDto(a, uid));
        List<Object> wishlists = new ArrayList<>();
        for (Map<String, Object> w : db.where("wishlists", w -> uid.equals(w.get("_owner")))) {
            wishlists.add(obj("id", w.get("id"), "name", w.get("name"), "description", w.get("description"), "places", PlaceRoutes.places(w)));
        }
        return obj(
            "exported_at", now(),
            "user", userDto(user),
            "phone", user.get("phone"),
            "albums", albums,
            "people", new ArrayList<>(db.where("people", p -> uid.equals(p.get("created_by")))),
            "wishlists", wishlists,
            "addresses", new ArrayList<>(addresses(uid)),
            "feedback", new ArrayList<>(db.where("feedback", f -> uid.equals(f.get("_user")))));
    }
}
