/*
 * Serves the people endpoints over the db "people" table: a person is visible to its creator and,
 * when flagged shared, to users whose family includes the creator, and only the creator may edit
 * it or merge it away. Merge suggestions pair visible people whose trimmed names match ignoring
 * case, skipping pairs the user dismissed under an order-independent key. A merge moves every
 * album's person tags and face assignments from the alias id to the visible canonical one, then
 * deletes the alias.
 */
package com.sysatra.stubs.server;

import com.sysatra.stubs.server.StubServer.ApiError;
import com.sysatra.stubs.server.StubServer.Req;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** People (named faces): the user's own and those a family member shared, merges and suggestions. */
final class PeopleRoutes extends Routes {
    PeopleRoutes(StubServer srv) {
        super(srv);
    }

    @Override
    void register() {
        get("me/people", r -> {
            boolean centroid = "1".equals(r.q("include_centroid"));
            List<Object> out = new ArrayList<>();
            for (Map<String, Object> p : visible(r.uid())) out.add(dto(p, r.uid(), centroid));
            return obj("people", out);
        });
        post("me/people", r -> {
            String id = db.id("per");
            Map<String, Object> p = db.put("people", id, obj(
                "id", id,
                "display_name", clip(r.need("display_name").trim(), 40),
                "shared", isTrue(r.b("shared")),
                "created_by", r.uid(),
                "created_at", now()));
            apply(p, r);
            return dto(p, r.uid(), true);
        });
        patch("me/people/{person_id}", r -> {
            Map<String, Object> p = own(r.p("person_id"), r.uid());
            if (r.s("display_name") != null && !r.s("display_name").isBlank()) p.put("display_name", clip(r.s("display_name").trim(), 40));
            if (r.b("shared") != null) p.put("shared", r.b("shared"));
            apply(p, r);
            return dto(p, r.uid(), true);
        });
        get("me/people/merge-suggestions", r -> {
            List<Map<String, Object>> people = visible(r.uid());
            List<Object> out = new ArrayList<>();
            for (int i = 0; i < people.size(); i++) {
                for (int j = i + 1; j < people.size(); j++) {
                    Map<String, Object> a = people.get(i);
                    Map<String, Object> b = people.get(j);
                    boolean sameName = str(a.get("display_name"), "").trim().equalsIgnoreCase(str(b.get("display_name"), "").trim());
                    if (!sameName || dismissed(r.uid(), str(a.get("id")), str(b.get("id")))) continue;
                    out.add(obj(
                        "person_a_id", a.get("id"), "person_a_display_name", a.get("display_name"),
                        "person_b_id", b.get("id"), "person_b_display_name", b.get("display_name"),
                        "similarity", 1.0, "same_name", true));
                }
            }
            return obj("suggestions", out);
        });
        post("me/people/merge-suggestions/dismiss", r -> {
            subList(r.user, "_dismissed_merges").add(pairKey(r.need("person_a_id"), r.need("person_b_id")));
            return null;
        });
        post("me/people/merge", r -> {
            Map<String, Object> alias = own(r.need("alias_person_id"), r.uid());
            Map<String, Object> canonical = db.get("people", r.need("canonical_person_id"));
            if (canonical == null || !visible(r.uid()).contains(canonical)) throw notFound("person");
            if (alias == canonical) throw new ApiError(400, "cannot merge a person into itself");
            String from = str(alias.get("id"));
            String to = str(canonical.get("id"));
            for (Map<String, Object> a : db.all("albums")) {
                for (Map.Entry<String, Object> e : sub(a, "_person_tags").entrySet()) {
                    List<String> ids = new ArrayList<>(strings(e.getValue()));
                    if (ids.remove(from) && !ids.contains(to)) ids.add(to);
                    e.setValue(ids);
                }
                for (Object faces : sub(a, "_faces").values()) {
                    for (Object f : list(faces)) if (from.equals(map(f).get("person_id"))) map(f).put("person_id", to);
                }
            }
            db.remove("people", from);
            return null;
        });
    }

    private List<Map<String, Object>> visible(String userId) {
        Map<String, Object> fam = familyOf(userId);
        return db.where("people", p -> userId.equals(p.get("created_by"))
            || (isTrue(p.get("shared")) && fam != null && isMember(fam, str(p.get("created_by")))));
    }

    private Map<String, Object> own(String id, String userId) {
        Map<String, Object> p = db.get("people", id);
        if (p == null) throw notFound("person");
        if (!userId.equals(p.get("created_by"))) throw forbidden("not your person");
        return p;
    }

    private void apply(Map<String, Object> p, Req r) {
        if (r.s("centroid_b64") != null) {
            p.put("centroid_b64", r.s("centroid_b64"));
            p.put("centroid_model", r.s("centroid_model"));
        }
        if (!r.list("exemplars_b64").isEmpty()) p.put("_exemplars", r.list("exemplars_b64"));
        String name = str(p.get("display_name"), "");
        String mine = str(r.user.get("display_name"), "");
        if (!mine.isBlank() && name.equals(mine)) p.put("me_for_user_id", r.uid());
    }

    private Map<String, Object> dto(Map<String, Object> p, String viewer, boolean centroid) {
        String owner = str(p.get("created_by"));
        String meFor = str(p.get("me_for_user_id"));
        return obj(
            "id", p.get("id"),
            "display_name", p.get("display_name"),
            "shared", isTrue(p.get("shared")),
            "has_centroid", p.get("centroid_b64") != null,
            "centroid_model", p.get("centroid_model"),
            "centroid_b64", centroid ? p.get("centroid_b64") : null,
            "created_by", owner,
            "created_by_display_name", displayName(owner),
            "is_owned_by_me", viewer.equals(owner),
            "me_for_user_id", meFor,
            "is_me_for_current_user", viewer.equals(meFor),
            "me_display_name", meFor == null ? null : displayName(meFor));
    }

    private static String pairKey(String a, String b) {
        return a.compareTo(b) < 0 ? a + "|" + b : b + "|" + a;
    }

    private boolean dismissed(String userId, String a, String b) {
        return strings(map(user(userId)).get("_dismissed_merges")).contains(pairKey(a, b));
    }
}
