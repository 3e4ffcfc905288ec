/*
 * Serves album HTTP routes over maps in the `db` "albums" table, keeping each album's state in
 * `items` and in underscore keys such as `_pgroups`, `_person_tags`, `_faces`, `_removed` and
 * `_reactions`. Family-scoped routes call `familyFor` first and then share their handler with the
 * unscoped route. `addItems` skips photos whose fingerprint id or `content_fingerprint_id` is
 * already in the album. A presentation group with a known burst key is reused, and `applyGroup`
 * marks member items with the group id, representative flag and position. Photo pages use the
 * numeric cursor string as an offset, and one invite code per album is reused until it is revoked.
 */
package com.sysatra.stubs.server;

import com.sysatra.stubs.server.StubServer.ApiError;
import com.sysatra.stubs.server.StubServer.Req;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Albums: family and personal albums, photos (fingerprints), presentation groups, participants,
 * roles, group access, invites, reactions, person tags, descriptions and membership lookups.
 */
final class AlbumRoutes extends Routes {
    AlbumRoutes(StubServer srv) {
        super(srv);
    }

    @Override
    void register() {
        // ---- lists and creation ----
        get("families/{family_id}/albums", r -> {
            Map<String, Object> fam = familyFor(r);
            return obj("items", dtos(db.where("albums", a -> fam.get("id").equals(a.get("family_id")) && roleOf(a, r.uid()) != null), r.uid()));
        });
        post("families/{family_id}/albums", r -> albumDto(create(r, str(familyFor(r).get("id"))), r.uid()));
        get("me/albums", r -> obj("items", dtos(db.where("albums", a -> r.uid().equals(a.get("created_by"))), r.uid())));
        post("me/albums", r -> {
            Map<String, Object> fam = familyOf(r.uid());
            return albumDto(create(r, fam == null ? null : str(fam.get("id"))), r.uid());
        });
        get("me/albums/shared", r -> obj("items", dtos(db.where("albums",
            a -> !r.uid().equals(a.get("created_by")) && roleOf(a, r.uid()) != null), r.uid())));

        // ---- one album ----
        get("families/{family_id}/albums/{album_id}", r -> {
            familyFor(r);
            return detail(album(r.p("album_id"), r.uid()), r.uid(), r.q("visibility"));
        });
        get("albums/{album_id}", r -> detail(album(r.p("album_id"), r.uid()), r.uid(), r.q("visibility")));
        patch("albums/{album_id}", r -> {
            Map<String, Object> a = albumForManage(r.p("album_id"), r.uid());
            if (r.s("title") != null && !r.s("title").isBlank()) a.put("title", clip(r.s("title").trim(), 60));
            if (r.s("visibility") != null) a.put("visibility", r.s("visibility"));
            if (!r.m("policies").isEmpty()) a.put("policies", mergePolicies(map(a.get("policies")), r.m("policies")));
            touch(a);
            return albumDto(a, r.uid());
        });
        put("albums/{album_id}/cover", r -> {
            Map<String, Object> a = albumForWrite(r.p("album_id"), r.uid());
            String fp = r.s("fingerprint_id");
            if (fp != null && findItem(a, fp) == null) throw notFound("photo");
            a.put("cover_fingerprint_id", fp);
            a.put("cover_is_manual", fp != null);
            touch(a);
            return albumDto(a, r.uid());
        });
        delete("families/{family_id}/albums/{album_id}", r -> {
            familyFor(r);
            return deleteAlbum(r);
        });
        delete("albums/{album_id}", this::deleteAlbum);
        post("albums/{album_id}/leave", r -> {
            Map<String, Object> a = album(r.p("album_id"), r.uid());
            if (r.uid().equals(a.get("created_by"))) throw forbidden("owner cannot leave");
            participants(a).remove(r.uid());
            sub(a, "_left").put(r.uid(), now());
            return obj("left", true);
        });

        // ---- photos ----
        get("families/{family_id}/albums/{album_id}/photos", r -> {
            familyFor(r);
            return page(r);
        });
        get("albums/{album_id}/photos", this::page);
        post("families/{family_id}/albums/{album_id}/photos", r -> {
            familyFor(r);
            return add(albumForWrite(r.p("album_id"), r.uid()), r);
        });
        post("albums/{album_id}/photos", r -> add(albumForWrite(r.p("album_id"), r.uid()), r));
        post("albums/{album_id}/contribute/photos", r -> add(albumForWrite(r.p("album_id"), r.uid()), r));
        post("families/{family_id}/albums/{album_id}/photos/remove", r -> {
            familyFor(r);
            return remove(r, false);
        });
        post("albums/{album_id}/photos/remove", r -> remove(r, false));
        post("albums/{album_id}/contribute/photos/remove", r -> remove(r, true));
        post("families/{family_id}/albums/membership", r -> {
            familyFor(r);
            return membership(r);
        });
        post("me/albums/membership", this::membership);
        get("me/albums/my-memberships", r -> memberships(r, null));
        get("families/{family_id}/albums/my-memberships", r -> memberships(r, str(familyFor(r).get("id"))));
        get("families/{family_id}/albums/{album_id}/person-filter", r -> {
            familyFor(r);
            return personFilter(r);
        });
        get("albums/{album_id}/person-filter", this::personFilter);

        // ---- presentation groups ----
        get("families/{family_id}/albums/{album_id}/presentation-groups/{group_id}/members", r -> {
            familyFor(r);
            return groupMembers(r);
        });
        get("albums/{album_id}/presentation-groups/{group_id}/members", this::groupMembers);
        patch("families/{family_id}/albums/{album_id}/presentation-groups/{group_id}", r -> {
            familyFor(r);
            return patchGroup(r);
        });
        patch("albums/{album_id}/presentation-groups/{group_id}", this::patchGroup);
        post("scene-mutations", this::sceneMutations);

        // ---- people on the album ----
        get("albums/{album_id}/participants", r -> obj("participants", participantList(album(r.p("album_id"), r.uid()))));
        patch("albums/{album_id}/participants/{user_id}/role", r -> {
            Map<String, Object> a = albumForManage(r.p("album_id"), r.uid());
            String role = r.need("role");
            if (!List.of("viewer", "contributor", "admin").contains(role)) throw new ApiError(400, "invalid role");
            Map<String, Object> p = map(participants(a).get(r.p("user_id")));
            if (p.isEmpty()) throw notFound("participant");
            p.put("role", role);
            return obj("role", role);
        });
        delete("albums/{album_id}/participants/{user_id}", r -> {
            Map<String, Object> a = albumForManage(r.p("album_id"), r.uid());
            if (participants(a).remove(r.p("user_id")) == null) throw notFound("participant");
            return obj("removed", true);
        });
        get("albums/{album_id}/group-access", r -> {
            Map<String, Object> a = album(r.p("album_id"), r.uid());
            List<Object> grants = new ArrayList<>();
            for (Map.Entry<String, Object> e : sub(a, "_groups").entrySet()) {
                Map<String, Object> g = db.get("groups", e.getKey());
                if (g == null) continue;
                grants.add(obj(
                    "group_id", g.get("id"),
                    "group_name", g.get("name"),
                    "group_type", g.get("group_type"),
                    "role", map(e.getValue()).get("role"),
                    "member_count", members(g).size(),
                    "created_at", map(e.getValue()).get("created_at")));
            }
            return obj("grants", grants, "can_add_group_grant", canManage(roleOf(a, r.uid())));
        });
        put("albums/{album_id}/group-access/{group_id}", r -> {
            Map<String, Object> a = albumForManage(r.p("album_id"), r.uid());
            Map<String, Object> g = group(r.p("group_id"));
            if (!isMember(g, r.uid())) throw forbidden("not a group member");
            String role = r.need("role");
            sub(a, "_groups").put(r.p("group_id"), obj("role", role, "created_at", now()));
            touch(a);
            return obj("group_id", g.get("id"), "role", role);
        });
        delete("albums/{album_id}/group-access/{group_id}", r -> {
            Map<String, Object> a = albumForManage(r.p("album_id"), r.uid());
            if (sub(a, "_groups").remove(r.p("group_id")) == null) throw notFound("grant");
            return obj("removed", true);
        });
        post("albums/{album_id}/notify-group-share", r -> notifyShare(r, false));
        post("albums/{album_id}/notify-family-share", r -> notifyShare(r, true));

        // ---- invites ----
        post("albums/{album_id}/invites", r -> {
            Map<String, Object> a = album(r.p("album_id"), r.uid());
            String role = roleOf(a, r.uid());
            boolean membersInvite = isTrue(map(map(a.get("policies")).get("collaboration")).get("members_can_invite"));
            if (!canManage(role) && !membersInvite) throw forbidden("not allowed");
            Map<String, Object> inv = db.first("album_invites", i -> a.get("id").equals(i.get("album_id")));
            if (inv == null) {
                // The app shows the token as the invite code that people type, so it is the short code.
                String token = db.random(8, "ABCDEFGHJKLMNPQRSTUVWXYZ23456789");
                inv = db.put("album_invites", token, obj(
                    "token", token,
                    "code", token,
                    "album_id", a.get("id"),
                    "created_by", r.uid(),
                    "binding_mode", r.s("binding_mode", "none"),
                    "expires_at", inDays(7)));
            }
            return obj(
                "token", inv.get("token"),
                "invite_url", srv.origin() + "/invite/album/" + inv.get("token"),
                "album_id", a.get("id"));
        });
        delete("albums/{album_id}/invites", r -> {
            Map<String, Object> a = albumForManage(r.p("album_id"), r.uid());
            boolean any = false;
            for (Map<String, Object> i : db.where("album_invites", i -> a.get("id").equals(i.get("album_id")))) {
                db.remove("album_invites", str(i.get("token")));
                any = true;
            }
            return obj("revoked", any);
        });
        post("album-invites/accept", r -> {
            String token = r.need("token").trim();
            Map<String, Object> inv = db.first("album_invites",
                i -> token.equals(i.get("token")) || token.equals(i.get("mp_share_token")) || token.equalsIgnoreCase(str(i.get("code"))));
            if (inv == null || str(inv.get("expires_at")).compareTo(now()) <= 0) throw new ApiError(404, "invite not found or expired");
            Map<String, Object> a = db.get("albums", str(inv.get("album_id")));
            if (a == null) throw new ApiError(404, obj("error", "ALBUM_NOT_FOUND", "message", "album not found"));
            if (roleOf(a, r.uid()) == null) {
                String role = str(map(map(a.get("policies")).get("collaboration")).get("default_member_role"), "contributor");
                participants(a).put(r.uid(), obj("role", role, "granted_via", "invite", "joined_at", now()));
                sub(a, "_left").remove(r.uid());
                if ("first_opener".equals(inv.get("binding_mode"))) db.remove("album_invites", str(inv.get("token")));
            }
            return obj("album_id", a.get("id"), "owner_user_id", a.get("created_by"), "title", a.get("title"), "type", a.get("type"));
        });
        get("albums/{album_id}/sharing", r -> {
            Map<String, Object> a = album(r.p("album_id"), r.uid());
            Map<String, Object> inv = db.first("album_invites", i -> a.get("id").equals(i.get("album_id")));
            return obj(
                "participants", participantList(a),
                "invite", obj("active", inv != null, "expires_at", inv == null ? null : inv.get("expires_at")),
                "can_create_invite", canManage(roleOf(a, r.uid())),
                "friends_invite_limit", 10,
                "friends_invited_count", participants(a).size());
        });
        post("albums/{album_id}/mp-share", r -> {
            Map<String, Object> a = album(r.p("album_id"), r.uid());
            String token = r.need("invite_token");
            Map<String, Object> inv = db.get("album_invites", token);
            if (inv == null || !a.get("id").equals(inv.get("album_id"))) throw notFound("invite");
            String mpToken = str(inv.get("mp_share_token"));
            if (mpToken == null) {
                mpToken = "mp" + db.token();
                inv.put("mp_share_token", mpToken);
            }
            return obj("mp_share_token", mpToken, "album_id", a.get("id"));
        });

        // ---- reactions and person tags ----
        post("albums/{album_id}/reactions", r -> {
            Map<String, Object> a = album(r.p("album_id"), r.uid());
            String fp = r.need("fingerprint_id");
            String code = r.need("preset_code");
            List<Object> reactions = subList(a, "_reactions");
            reactions.removeIf(o -> fp.equals(map(o).get("fingerprint_id")) && r.uid().equals(map(o).get("reactor_id")) && code.equals(map(o).get("preset_code")));
            reactions.add(obj("fingerprint_id", fp, "reactor_id", r.uid(), "preset_code", code, "created_at", now()));
            return obj("ok", true);
        });
        delete("albums/{album_id}/reactions", r -> {
            Map<String, Object> a = album(r.p("album_id"), r.uid());
            String fp = r.need("fingerprint_id");
            String code = r.s("preset_code");
            boolean removed = subList(a, "_reactions").removeIf(o -> fp.equals(map(o).get("fingerprint_id"))
                && r.uid().equals(map(o).get("reactor_id")) && (code == null || code.equals(map(o).get("preset_code"))));
            return obj("ok", true, "removed", removed);
        });
        get("albums/{album_id}/reactions", r -> {
            Map<String, Object> a = album(r.p("album_id"), r.uid());
            List<Object> out = new ArrayList<>();
            for (Object o : subList(a, "_reactions")) {
                Map<String, Object> x = new LinkedHashMap<>(map(o));
                x.put("reactor_name", displayName(str(x.get("reactor_id"))));
                out.add(x);
            }
            return obj("reactions", out);
        });
        post("albums/{album_id}/person-tags/publish", r -> {
            Map<String, Object> a = albumForWrite(r.p("album_id"), r.uid());
            int written = 0;
            for (Object o : r.list("tags")) {
                Map<String, Object> t = map(o);
                String fp = str(t.get("fingerprint_id"));
                if (fp == null || findItem(a, fp) == null) continue;
                sub(a, "_person_tags").put(fp, strings(t.get("person_ids")));
                written++;
            }
            touch(a);
            return obj("written", written);
        });

        // ---- description ----
        get("albums/{album_id}/description", r -> {
            Map<String, Object> a = album(r.p("album_id"), r.uid());
            return obj("text", str(a.get("description_text"), ""), "meta", a.get("description_meta"), "updated_at", a.get("description_updated_at"));
        });
        put("albums/{album_id}/description", r -> {
            Map<String, Object> a = albumForWrite(r.p("album_id"), r.uid());
            String text = clip(r.s("text", "").trim(), 2000);
            Map<String, Object> snap = r.m("generation_snapshot");
            Map<String, Object> meta = obj("edited_by_user", true, "edited_at", now());
            if (!snap.isEmpty()) {
                meta.putAll(snap);
                meta.put("generated_by", "ai");
            }
            a.put("description_text", text);
            a.put("description_meta", meta);
            a.put("description_updated_at", now());
            touch(a);
            return obj("text", text, "updated_at", a.get("description_updated_at"));
        });
        delete("albums/{album_id}/description", r -> {
            Map<String, Object> a = albumForWrite(r.p("album_id"), r.uid());
            a.remove("description_text");
            a.remove("description_meta");
            a.put("description_updated_at", now());
            return obj("ok", true);
        });
        post("albums/{album_id}/description/generate", r -> {
            album(r.p("album_id"), r.uid());
            int left = Credits.charge(r.user, 1);
            return obj("candidates", Writer.albumDescriptions(r.json()), "credits_remaining", left, "credits_monthly_available", left);
        });

        // ---- event-album date rules ----
        get("album-auto-collect-settings", r -> {
            List<Object> out = new ArrayList<>();
            for (Map<String, Object> a : db.all("albums")) {
                Map<String, Object> rule = map(sub(a, "_date_rules").get(r.uid()));
                if (!rule.isEmpty() && roleOf(a, r.uid()) != null) out.add(rule);
            }
            return obj("settings", out);
        });
        put("album-auto-collect-settings/{albumId}", r -> {
            Map<String, Object> a = album(r.p("albumId"), r.uid());
            Map<String, Object> rules = sub(a, "_date_rules");
            Map<String, Object> existing = map(rules.get(r.uid()));
            if (isTrue(r.b("if_missing")) && !existing.isEmpty()) return existing;
            Map<String, Object> rule = obj(
                "album_id", a.get("id"),
                "is_enabled", isTrue(r.b("is_enabled")),
                "window_start_ms", r.l("window_start_ms"),
                "window_end_ms", r.l("window_end_ms"));
            rules.put(r.uid(), rule);
            return rule;
        });
    }

    // ---- helpers ----

    private List<Object> dtos(List<Map<String, Object>> albums, String viewer) {
        List<Object> out = new ArrayList<>();
        albums.sort((x, y) -> str(y.get("updated_at"), "").compareTo(str(x.get("updated_at"), "")));
        for (Map<String, Object> a : albums) out.add(albumDto(a, viewer));
        return out;
    }

    private Map<String, Object> create(Req r, String familyId) {
        String id = r.s("id");
        if (id != null && db.get("albums", id) != null) {
            Map<String, Object> existing = db.get("albums", id);
            if (r.uid().equals(existing.get("created_by"))) return existing;
            throw new ApiError(409, "album id in use");
        }
        if (id == null || id.isBlank()) id = db.id("alb");
        String visibility = r.s("visibility", "family");
        Map<String, Object> a = db.put("albums", id, obj(
            "id", id,
            "family_id", familyId,
            "title", clip(r.need("title").trim(), 60),
            "type", r.s("type", "user"),
            "visibility", visibility,
            "created_by", r.uid(),
            "policies", obj(
                "upload", obj("wifi_only", false, "include_live_motion", true, "include_video", true),
                "original", obj("mode", "on_request", "ttl_days", 7, "allow_batch_request", true),
                "collaboration", obj("default_member_role", "contributor", "members_can_invite", false),
                "privacy", obj("show_contributor_names", true, "strip_location_for_viewers", false),
                "notify", obj("on_photo_added", "digest")),
            "created_at", now(),
            "updated_at", now()));
        String initial = r.s("initial_fingerprint_id");
        if (initial != null) addItems(a, r.uid(), List.of(initial), "userPinned", new ArrayList<>());
        for (Object o : r.list("person_tags")) {
            Map<String, Object> t = map(o);
            sub(a, "_person_tags").put(str(t.get("fingerprint_id")), strings(t.get("person_ids")));
        }
        return a;
    }

    private static Map<String, Object> mergePolicies(Map<String, Object> old, Map<String, Object> update) {
        Map<String, Object> out = new LinkedHashMap<>(old);
        for (Map.Entry<String, Object> e : update.entrySet()) {
            Map<String, Object> section = new LinkedHashMap<>(map(old.get(e.getKey())));
            for (Map.Entry<String, Object> f : map(e.getValue()).entrySet()) if (f.getValue() != null) section.put(f.getKey(), f.getValue());
            out.put(e.getKey(), section);
        }
        return out;
    }

    private Object deleteAlbum(Req r) {
        Map<String, Object> a = album(r.p("album_id"), r.uid());
        if (!r.uid().equals(a.get("created_by"))) throw forbidden("only the owner can delete the album");
        db.remove("albums", r.p("album_id"));
        for (Map<String, Object> i : db.where("album_invites", i -> r.p("album_id").equals(i.get("album_id")))) db.remove("album_invites", str(i.get("token")));
        return null;
    }

    private Map<String, Object> detail(Map<String, Object> a, String viewer, String visibility) {
        Map<String, Object> d = albumDto(a, viewer);
        d.remove("recent_contributions");
        List<Object> photos = new ArrayList<>();
        for (Map<String, Object> it : visibleItems(a, visibility)) photos.add(photoDto(a, it));
        d.put("photos", photos);
        d.put("removed_fingerprint_ids", new ArrayList<>(strings(a.get("_removed"))));
        return d;
    }

    private Object page(Req r) {
        Map<String, Object> a = album(r.p("album_id"), r.uid());
        List<Map<String, Object>> all = visibleItems(a, r.q("visibility"));
        int offset = Math.max(0, parseInt(r.q("cursor")));
        int limit = Math.max(1, r.qi("limit", 60));
        List<Object> out = new ArrayList<>();
        for (int k = offset; k < all.size() && out.size() < limit; k++) out.add(photoDto(a, all.get(k)));
        int next = offset + out.size();
        return obj("items", out, "next_cursor", next < all.size() ? String.valueOf(next) : null, "raw_member_count", items(a).size());
    }

    static int parseInt(String s) {
        try {
            return s == null ? 0 : Integer.parseInt(s);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    static Map<String, Object> findItem(Map<String, Object> a, String fp) {
        for (Object o : items(a)) if (fp.equals(map(o).get("fingerprint_id"))) return map(o);
        return null;
    }

    private Map<String, Object> add(Map<String, Object> a, Req r) {
        List<Object> already = new ArrayList<>();
        int added = addItems(a, r.uid(), r.strings("fingerprint_ids"), r.s("origin", "userPinned"), already);
        for (Object o : r.list("presentation_groups")) definePresentationGroup(a, map(o));
        for (Object o : r.list("person_tags")) {
            Map<String, Object> t = map(o);
            String fp = str(t.get("fingerprint_id"));
            if (fp != null) sub(a, "_person_tags").put(fp, strings(t.get("person_ids")));
        }
        for (Object o : r.list("faces")) {
            Map<String, Object> f = map(o);
            String fp = str(f.get("fingerprint_id"));
            if (fp == null) continue;
            List<Object> faces = new ArrayList<>();
            for (Object x : list(f.get("faces"))) {
                Map<String, Object> face = map(x);
                String pid = str(face.get("person_id"));
                Map<String, Object> person = db.get("people", pid);
                faces.add(obj(
                    "face_id", face.get("face_id") == null ? db.id("face") : face.get("face_id"),
                    "person_id", pid,
                    "display_name", person == null ? null : person.get("display_name"),
                    "bbox", face.get("bbox")));
            }
            sub(a, "_faces").put(fp, faces);
        }
        List<Object> unready = new ArrayList<>();
        for (String fp : r.strings("fingerprint_ids")) {
            Map<String, Object> rec = db.get("fingerprints", fp);
            if (rec != null && isTrue(rec.get("is_video")) && shareBlob(rec, "video") == null) unready.add(fp);
        }
        touch(a);
        return obj("added", added, "already_in_album", already.size(), "already_in_album_items", already, "unready_video_fingerprint_ids", unready);
    }

    /** Adds [fps] not yet in the album; the ones already in it go to [already]. */
    int addItems(Map<String, Object> a, String userId, List<String> fps, String origin, List<Object> already) {
        int added = 0;
        Set<String> contents = new HashSet<>();
        for (Object o : items(a)) {
            Map<String, Object> fp = db.get("fingerprints", str(map(o).get("fingerprint_id")));
            if (fp != null && fp.get("content_fingerprint_id") != null) contents.add(str(fp.get("content_fingerprint_id")));
        }
        for (String fpId : fps) {
            Map<String, Object> fp = db.get("fingerprints", fpId);
            String content = fp == null ? null : str(fp.get("content_fingerprint_id"));
            if (findItem(a, fpId) != null || (content != null && contents.contains(content))) {
                already.add(obj("content_fingerprint_id", content == null ? fpId : content, "local_asset_id", fp == null ? "" : str(fp.get("local_asset_id"), "")));
                continue;
            }
            items(a).add(obj("fingerprint_id", fpId, "added_by", userId, "added_at", now(), "origin", origin, "sort_order", items(a).size()));
            subList(a, "_removed").remove(fpId);
            if (content != null) contents.add(content);
            added++;
        }
        return added;
    }

    private void definePresentationGroup(Map<String, Object> a, Map<String, Object> g) {
        String key = str(g.get("owner_burst_group_key"));
        List<String> memberIds = strings(g.get("member_fingerprint_ids"));
        String rep = str(g.get("representative_fingerprint_id"));
        Map<String, Object> groups = sub(a, "_pgroups");
        String groupId = null;
        for (Map.Entry<String, Object> e : groups.entrySet()) if (key != null && key.equals(map(e.getValue()).get("owner_burst_group_key"))) groupId = e.getKey();
        if (groupId == null) groupId = String.valueOf(db.nextLong());
        groups.put(groupId, obj("owner_burst_group_key", key, "representative", rep, "members", memberIds));
        applyGroup(a, Long.parseLong(groupId));
    }

    /** Marks the album items that belong to presentation group [groupId]. */
    private void applyGroup(Map<String, Object> a, long groupId) {
        Map<String, Object> g = map(sub(a, "_pgroups").get(String.valueOf(groupId)));
        List<String> memberIds = strings(g.get("members"));
        for (Object o : items(a)) {
            Map<String, Object> it = map(o);
            String fp = str(it.get("fingerprint_id"));
            int pos = memberIds.indexOf(fp);
            if (pos >= 0) {
                it.put("presentation_group_id", groupId);
                it.put("is_representative", fp.equals(g.get("representative")));
                it.put("presentation_sort", pos);
            } else if (Long.valueOf(groupId).equals(it.get("presentation_group_id"))) {
                it.remove("presentation_group_id");
                it.remove("is_representative");
                it.remove("presentation_sort");
            }
        }
    }

    private void dissolveGroup(Map<String, Object> a, String groupId) {
        sub(a, "_pgroups").remove(groupId);
        for (Object o : items(a)) {
            Map<String, Object> it = map(o);
            if (groupId.equals(str(it.get("presentation_group_id")))) {
                it.remove("presentation_group_id");
                it.remove("is_representative");
                it.remove("presentation_sort");
            }
        }
    }

    private Object remove(Req r, boolean ownOnly) {
        Map<String, Object> a = albumForWrite(r.p("album_id"), r.uid());
        boolean manager = canManage(roleOf(a, r.uid()));
        Set<String> ids = new HashSet<>(r.strings("fingerprint_ids"));
        int[] removed = {0};
        items(a).removeIf(o -> {
            Map<String, Object> it = map(o);
            boolean mine = r.uid().equals(it.get("added_by"));
            if (ids.contains(str(it.get("fingerprint_id"))) && (mine || (manager && !ownOnly))) {
                subList(a, "_removed").add(it.get("fingerprint_id"));
                removed[0]++;
                return true;
            }
            return false;
        });
        if (ids.contains(str(a.get("cover_fingerprint_id")))) {
            a.remove("cover_fingerprint_id");
            a.put("cover_is_manual", false);
        }
        touch(a);
        return obj("removed", removed[0]);
    }

    private Object membership(Req r) {
        String fp = r.need("fingerprint_id");
        List<Object> in = new ArrayList<>();
        Map<String, Object> by = new LinkedHashMap<>();
        for (String id : r.strings("album_ids")) {
            Map<String, Object> a = db.get("albums", id);
            if (a == null || roleOf(a, r.uid()) == null) continue;
            Map<String, Object> it = findItem(a, fp);
            if (it != null) {
                in.add(id);
                by.put(id, it.get("added_by"));
            }
        }
        return obj("contained_in", in, "uploaded_by", by);
    }

    private Object memberships(Req r, String familyId) {
        List<Object> rows = new ArrayList<>();
        for (Map<String, Object> a : db.all("albums")) {
            if (familyId != null && !familyId.equals(a.get("family_id"))) continue;
            if (roleOf(a, r.uid()) == null) continue;
            for (Object o : items(a)) {
                Map<String, Object> fp = db.get("fingerprints", str(map(o).get("fingerprint_id")));
                if (fp == null || !r.uid().equals(fp.get("user_id")) || fp.get("local_asset_id") == null) continue;
                rows.add(obj("album_id", a.get("id"), "local_asset_id", fp.get("local_asset_id"), "fingerprint_id", fp.get("id")));
            }
        }
        int offset = Math.max(0, parseInt(r.q("cursor")));
        int limit = Math.max(1, r.qi("limit", 500));
        List<Object> page = rows.subList(Math.min(offset, rows.size()), Math.min(rows.size(), offset + limit));
        int next = offset + page.size();
        return obj("items", new ArrayList<>(page), "next_cursor", next < rows.size() ? String.valueOf(next) : null);
    }

    private Object personFilter(Req r) {
        Map<String, Object> a = album(r.p("album_id"), r.uid());
        Set<String> wanted = new HashSet<>();
        for (String s : str(r.q("person_ids"), "").split(",")) if (!s.isBlank()) wanted.add(s.trim());
        List<Object> out = new ArrayList<>();
        for (Object o : items(a)) {
            String fp = str(map(o).get("fingerprint_id"));
            Set<String> tagged = new HashSet<>(strings(sub(a, "_person_tags").get(fp)));
            for (Object f : list(sub(a, "_faces").get(fp))) if (map(f).get("person_id") != null) tagged.add(str(map(f).get("person_id")));
            if (!wanted.isEmpty() && tagged.containsAll(wanted)) out.add(fp);
        }
        return obj("fingerprint_ids", out);
    }

    private Object groupMembers(Req r) {
        Map<String, Object> a = album(r.p("album_id"), r.uid());
        List<Object> out = new ArrayList<>();
        for (Object o : items(a)) {
            Map<String, Object> it = map(o);
            if (r.p("group_id").equals(str(it.get("presentation_group_id")))) out.add(photoDto(a, it));
        }
        out.sort((x, y) -> Integer.compare(num(map(x).get("presentation_sort")), num(map(y).get("presentation_sort"))));
        return obj("items", out);
    }

    private Object patchGroup(Req r) {
        Map<String, Object> a = albumForWrite(r.p("album_id"), r.uid());
        if (!sub(a, "_pgroups").containsKey(r.p("group_id"))) throw notFound("presentation group");
        boolean dissolved = isTrue(r.b("dissolved"));
        if (dissolved) dissolveGroup(a, r.p("group_id"));
        touch(a);
        return obj("dissolved", dissolved);
    }

    private Object sceneMutations(Req r) {
        List<Object> applied = new ArrayList<>();
        for (Object o : r.list("mutations")) {
            Map<String, Object> m = map(o);
            String key = str(m.get("owner_burst_group_key"));
            Set<String> affected = new HashSet<>(strings(m.get("affected_fingerprint_ids")));
            affected.addAll(strings(m.get("member_fingerprint_ids")));
            for (Map<String, Object> a : db.all("albums")) {
                if (!canWrite(roleOf(a, r.uid()))) continue;
                boolean touches = false;
                for (Object i : items(a)) touches |= affected.contains(str(map(i).get("fingerprint_id")));
                if (!touches) continue;
                Long groupId = null;
                List<String> memberIds = strings(m.get("member_fingerprint_ids"));
                if (memberIds.size() > 1) {
                    definePresentationGroup(a, obj(
                        "owner_burst_group_key", key,
                        "representative_fingerprint_id", m.get("representative_fingerprint_id") == null ? memberIds.get(0) : m.get("representative_fingerprint_id"),
                        "member_fingerprint_ids", memberIds));
                    for (Map.Entry<String, Object> e : sub(a, "_pgroups").entrySet()) {
                        if (key != null && key.equals(map(e.getValue()).get("owner_burst_group_key"))) groupId = Long.valueOf(e.getKey());
                    }
                } else {
                    for (Map.Entry<String, Object> e : new ArrayList<>(sub(a, "_pgroups").entrySet())) {
                        if (key != null && key.equals(map(e.getValue()).get("owner_burst_group_key"))) dissolveGroup(a, e.getKey());
                    }
                }
                List<String> detached = strings(m.get("detached_fingerprint_ids"));
                for (Map.Entry<String, Object> e : sub(a, "_pgroups").entrySet()) {
                    Map<String, Object> g = map(e.getValue());
                    List<String> mem = new ArrayList<>(strings(g.get("members")));
                    if (mem.removeAll(detached)) {
                        g.put("members", mem);
                        applyGroup(a, Long.parseLong(e.getKey()));
                    }
                }
                touch(a);
                applied.add(obj("album_id", a.get("id"), "family_id", a.get("family_id"), "presentation_updated", true, "presentation_group_id", groupId));
            }
        }
        return obj("applied", applied, "push_sent", 0);
    }

    private List<Object> participantList(Map<String, Object> a) {
        List<Object> out = new ArrayList<>();
        String owner = str(a.get("created_by"));
        out.add(obj("user_id", owner, "display_name", displayName(owner), "role", "owner", "granted_via", "owner", "joined_at", a.get("created_at")));
        for (Map.Entry<String, Object> e : participants(a).entrySet()) {
            Map<String, Object> p = map(e.getValue());
            out.add(obj("user_id", e.getKey(), "display_name", displayName(e.getKey()), "role", p.get("role"), "granted_via", p.get("granted_via"), "joined_at", p.get("joined_at")));
        }
        return out;
    }

    private Object notifyShare(Req r, boolean family) {
        Map<String, Object> a = album(r.p("album_id"), r.uid());
        int groups = family ? (a.get("family_id") != null && "family".equals(a.get("visibility")) ? 1 : 0) : sub(a, "_groups").size();
        return obj("notified", groups > 0, "groups", groups);
    }
}
