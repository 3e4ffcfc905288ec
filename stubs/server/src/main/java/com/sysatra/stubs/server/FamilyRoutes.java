/*
 * Registers the handlers for families and custom groups, each kept as a map in the "groups" table
 * whose members sub-map is keyed by user id and holds a role and a joined_at. newGroup makes the
 * caller the owner. Family groups start with require_approval set to true, and custom groups start
 * with it set to false. Joining by code goes through byCode, which trims and upper-cases the code
 * and answers 404 for an unknown or disabled code and 410 for an expired one. Before creating,
 * joining or approving into a family, familyOf is checked so that a user who is already in a
 * family gets 409. Management calls pass through managed, which requires the owner or an admin.
 * Role changes, ownership transfer and dissolving check for the owner. Join requests sit in
 * "join_requests", are linked by _group_id, and move from pending to approved or rejected.
 */
package com.sysatra.stubs.server;

import com.sysatra.stubs.server.StubServer.ApiError;
import com.sysatra.stubs.server.StubServer.Req;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** Families and custom groups: members, roles, invite codes and join requests. */
final class FamilyRoutes extends Routes {
    FamilyRoutes(StubServer srv) {
        super(srv);
    }

    @Override
    void register() {
        get("me/family", r -> {
            Map<String, Object> fam = familyOf(r.uid());
            if (fam == null) throw new ApiError(404, "no family");
            return familyDto(fam);
        });
        post("families", r -> {
            if (familyOf(r.uid()) != null) throw new ApiError(409, "already in a family");
            Map<String, Object> g = newGroup(r.uid(), clip(r.need("name").trim(), 40), "family");
            return obj("id", g.get("id"), "invite_code", g.get("invite_code"), "member_count", members(g).size());
        });
        post("families/join", r -> {
            Map<String, Object> g = byCode(r.need("invite_code"));
            if (!"family".equals(g.get("group_type"))) throw new ApiError(400, "not a family invite code");
            Map<String, Object> current = familyOf(r.uid());
            if (current != null && current != g) throw new ApiError(409, "already in a family");
            addMember(g, r.uid(), "member");
            return obj("id", g.get("id"), "name", g.get("name"), "member_count", members(g).size());
        });
        get("family/original-consent", r -> {
            Map<String, Object> fam = familyOf(r.uid());
            if (fam == null) throw new ApiError(404, "no family");
            return obj("family_id", fam.get("id"), "enabled", isTrue(fam.get("original_consent")));
        });
        put("family/original-consent", r -> {
            Map<String, Object> fam = familyOf(r.uid());
            if (fam == null) throw new ApiError(404, "no family");
            if (!canManageGroup(fam, r.uid())) throw forbidden("only the family owner or an admin can change this");
            fam.put("original_consent", isTrue(r.b("enabled")));
            return obj("family_id", fam.get("id"), "enabled", isTrue(fam.get("original_consent")));
        });

        get("me/groups", r -> {
            List<Object> out = new ArrayList<>();
            for (Map<String, Object> g : db.where("groups", g -> isMember(g, r.uid()))) out.add(groupSummary(g));
            return obj("groups", out);
        });
        post("groups", r -> {
            String type = r.s("group_type", "custom");
            if ("family".equals(type) && familyOf(r.uid()) != null) throw new ApiError(409, "already in a family");
            return groupSummary(newGroup(r.uid(), clip(r.need("name").trim(), 40), type));
        });
        patch("groups/{group_id}", r -> {
            Map<String, Object> g = managed(r);
            if (r.s("name") != null && !r.s("name").isBlank()) g.put("name", clip(r.s("name").trim(), 40));
            if (r.b("require_approval") != null) g.put("require_approval", r.b("require_approval"));
            if (r.b("invite_code_enabled") != null) g.put("invite_code_enabled", r.b("invite_code_enabled"));
            if (r.l("invite_code_expires_in_days") != null) {
                long days = r.l("invite_code_expires_in_days");
                g.put("invite_code_expires_at", days > 0 ? inDays((int) days) : null);
            }
            return groupSummary(g);
        });
        get("groups/{group_id}/members", r -> {
            Map<String, Object> g = group(r.p("group_id"));
            if (!isMember(g, r.uid())) throw forbidden("not a family member");
            List<Object> out = new ArrayList<>();
            for (Map.Entry<String, Object> e : members(g).entrySet()) {
                Map<String, Object> m = map(e.getValue());
                out.add(obj(
                    "user_id", e.getKey(),
                    "display_name", displayName(e.getKey()),
                    "role", m.get("role"),
                    "joined_at", m.get("joined_at")));
            }
            return obj("members", out);
        });
        post("groups/{group_id}/invite-code/reset", r -> {
            Map<String, Object> g = managed(r);
            g.put("invite_code", newInviteCode());
            g.put("invite_code_enabled", true);
            return groupSummary(g);
        });
        post("invite-codes/resolve", this::resolve);
        post("groups/join-requests", this::apply);
        get("groups/{group_id}/join-requests", r -> {
            Map<String, Object> g = managed(r);
            List<Object> out = new ArrayList<>();
            for (Map<String, Object> jr : db.where("join_requests", j -> g.get("id").equals(j.get("_group_id")))) {
                jr.put("display_name", displayName(str(jr.get("user_id"))));
                out.add(jr);
            }
            return obj("join_requests", out);
        });
        post("groups/{group_id}/join-requests/{request_id}/approve", r -> {
            Map<String, Object> g = managed(r);
            Map<String, Object> jr = pendingRequest(g, r.p("request_id"));
            String uid = str(jr.get("user_id"));
            if ("family".equals(g.get("group_type")) && familyOf(uid) != null) throw new ApiError(409, "already in a family");
            jr.put("status", "approved");
            addMember(g, uid, "member");
            return null;
        });
        post("groups/{group_id}/join-requests/{request_id}/reject", r -> {
            pendingRequest(managed(r), r.p("request_id")).put("status", "rejected");
            return null;
        });
        delete("groups/{group_id}/join-requests/{request_id}", r -> {
            Map<String, Object> jr = db.get("join_requests", r.p("request_id"));
            if (jr == null || !r.uid().equals(jr.get("user_id"))) throw notFound("join request");
            db.remove("join_requests", r.p("request_id"));
            return null;
        });
        patch("groups/{group_id}/members/{user_id}/role", r -> {
            Map<String, Object> g = group(r.p("group_id"));
            if (!r.uid().equals(g.get("owner_id"))) throw forbidden("only the owner can change roles");
            String role = r.need("role");
            if (!List.of("admin", "member").contains(role)) throw new ApiError(400, "invalid role");
            Map<String, Object> m = map(members(g).get(r.p("user_id")));
            if (m.isEmpty() || r.p("user_id").equals(g.get("owner_id"))) throw notFound("member");
            m.put("role", role);
            return null;
        });
        delete("groups/{group_id}/members/{user_id}", r -> {
            Map<String, Object> g = managed(r);
            String target = r.p("user_id");
            if (target.equals(g.get("owner_id"))) throw forbidden("owner cannot be removed");
            if (members(g).remove(target) == null) throw notFound("member");
            return null;
        });
        post("groups/{group_id}/transfer-ownership", r -> {
            Map<String, Object> g = group(r.p("group_id"));
            if (!r.uid().equals(g.get("owner_id"))) throw forbidden("only the owner can transfer ownership");
            String to = r.need("new_owner_id");
            if (!isMember(g, to)) throw notFound("member");
            map(members(g).get(r.uid())).put("role", "admin");
            map(members(g).get(to)).put("role", "owner");
            g.put("owner_id", to);
            return groupSummary(g);
        });
        post("groups/{group_id}/leave", r -> {
            Map<String, Object> g = group(r.p("group_id"));
            if (!isMember(g, r.uid())) throw forbidden("not a family member");
            if (r.uid().equals(g.get("owner_id"))) throw forbidden("owner cannot leave");
            members(g).remove(r.uid());
            return null;
        });
        post("groups/{group_id}/dissolve", r -> {
            Map<String, Object> g = group(r.p("group_id"));
            if (!r.uid().equals(g.get("owner_id"))) throw forbidden("only the owner can dissolve");
            if ("family".equals(g.get("group_type")) && members(g).size() > 1) throw forbidden("transfer ownership before dissolve");
            db.remove("groups", r.p("group_id"));
            for (Map<String, Object> a : db.all("albums")) sub(a, "_groups").remove(r.p("group_id"));
            return null;
        });
    }

    private Map<String, Object> newGroup(String ownerId, String name, String type) {
        String id = db.id("family".equals(type) ? "fam" : "grp");
        Map<String, Object> g = db.put("groups", id, obj(
            "id", id,
            "group_type", type,
            "name", name,
            "invite_code", newInviteCode(),
            "owner_id", ownerId,
            "require_approval", !"family".equals(type) ? false : true,
            "invite_code_enabled", true,
            "invite_code_expires_at", null,
            "created_at", now()));
        members(g).put(ownerId, obj("role", "owner", "joined_at", now()));
        return g;
    }

    private void addMember(Map<String, Object> g, String userId, String role) {
        if (!isMember(g, userId)) members(g).put(userId, obj("role", role, "joined_at", now()));
    }

    private boolean canManageGroup(Map<String, Object> g, String userId) {
        String role = str(map(members(g).get(userId)).get("role"));
        return "owner".equals(role) || "admin".equals(role);
    }

    private Map<String, Object> managed(Req r) {
        Map<String, Object> g = group(r.p("group_id"));
        if (!isMember(g, r.uid())) throw forbidden("not a family member");
        if (!canManageGroup(g, r.uid())) throw forbidden("only the owner or an admin can do this");
        return g;
    }

    private Map<String, Object> pendingRequest(Map<String, Object> g, String id) {
        Map<String, Object> jr = db.get("join_requests", id);
        if (jr == null || !g.get("id").equals(jr.get("_group_id")) || !"pending".equals(jr.get("status"))) throw notFound("join request");
        return jr;
    }

    private Map<String, Object> byCode(String code) {
        String c = code.trim().toUpperCase();
        Map<String, Object> g = db.first("groups", x -> c.equals(x.get("invite_code")));
        if (g == null || !isTrue(g.get("invite_code_enabled"))) throw new ApiError(404, "invite code not found");
        String exp = str(g.get("invite_code_expires_at"));
        if (exp != null && exp.compareTo(now()) <= 0) throw new ApiError(410, "invite code expired");
        return g;
    }

    private Map<String, Object> preview(Map<String, Object> g) {
        return obj(
            "name", g.get("name"),
            "owner_name", displayName(str(g.get("owner_id"))),
            "member_count", members(g).size(),
            "require_approval", g.get("require_approval"),
            "resolved_group_id", g.get("id"),
            "group_type", g.get("group_type"));
    }

    private Object resolve(Req r) {
        String code = r.need("invite_code").trim();
        Map<String, Object> invite = db.first("album_invites", i -> code.equals(i.get("token")) || code.equalsIgnoreCase(str(i.get("code"))));
        if (invite != null) {
            Map<String, Object> a = db.get("albums", str(invite.get("album_id")));
            if (a == null) throw new ApiError(404, "invite code not found");
            return obj(
                "type", "album",
                "target_id", a.get("id"),
                "token", invite.get("token"),
                "preview", obj(
                    "album_id", a.get("id"),
                    "album_title", a.get("title"),
                    "album_type", a.get("type"),
                    "is_member", roleOf(a, r.uid()) != null,
                    "name", a.get("title"),
                    "owner_name", displayName(str(a.get("created_by"))),
                    "member_count", participants(a).size() + 1));
        }
        Map<String, Object> g = byCode(code);
        return obj("type", "group", "group_type", g.get("group_type"), "target_id", g.get("id"), "preview", preview(g));
    }

    private Object apply(Req r) {
        Map<String, Object> g = byCode(r.need("invite_code"));
        if (isMember(g, r.uid())) return obj("status", "joined", "group", familyDto(g));
        if ("family".equals(g.get("group_type")) && familyOf(r.uid()) != null) throw new ApiError(409, "already in a family");
        if (!isTrue(g.get("require_approval"))) {
            addMember(g, r.uid(), "member");
            return obj("status", "joined", "group", familyDto(g));
        }
        Map<String, Object> jr = db.first("join_requests",
            j -> g.get("id").equals(j.get("_group_id")) && r.uid().equals(j.get("user_id")) && "pending".equals(j.get("status")));
        if (jr == null) {
            String id = db.id("jr");
            jr = db.put("join_requests", id, obj(
                "id", id,
                "user_id", r.uid(),
                "message", r.s("message"),
                "status", "pending",
                "created_at", now(),
                "display_name", r.user.get("display_name"),
                "_group_id", g.get("id")));
        }
        return obj("status", "pending", "join_request", jr, "group_preview", preview(g));
    }
}
