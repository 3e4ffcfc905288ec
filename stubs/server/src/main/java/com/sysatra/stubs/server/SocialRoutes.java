package com.sysatra.stubs.server;

import com.sysatra.stubs.server.StubServer.ApiError;
import com.sysatra.stubs.server.StubServer.Req;
import com.sysatra.stubs.server.StubServer.Resp;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * The social-publish services: captions (single, v2 and jobs), vision digests, quotes, long-form
 * jobs and article drafts, style personas, memoir sketches and place recognition. Texts come from
 * {@link Writer}; each generation takes credits from the free allowance.
 */
final class SocialRoutes extends Routes {
    private static final int MAX_PERSONAS = 20;

    SocialRoutes(StubServer srv) {
        super(srv);
    }

    @Override
    void register() {
        // ---- captions ----
        get("social/caption/quota", r -> {
            int left = Credits.left(r.user);
            return obj("credits_remaining", left, "credits_daily", left, "credits_monthly_available", left);
        });
        post("social/caption", r -> {
            Credits.charge(r.user, 1);
            return Writer.caption(r.json());
        });
        // Two clients post here: the POI review caption (SysaTraApi) and the social caption v2.
        post("social/caption/v2", r -> r.json().containsKey("poi_id") || r.json().containsKey("place_name") ? poiCaption(r) : captionV2(r));
        post("social/vision-digest", r -> {
            List<Object> photos = new ArrayList<>();
            for (Object o : r.list("images")) {
                Map<String, Object> img = map(o);
                Map<String, Object> facts = Writer.visionFacts(num(img.get("index")), str(img.get("asset_ref")), str(img.get("base64_jpeg")));
                remember(str(img.get("base64_jpeg")), facts);
                photos.add(facts);
            }
            int left = Credits.charge(r.user, photos.isEmpty() ? 0 : 1);
            return obj("batch_id", r.s("batch_id", ""), "photos", photos, "credits_remaining", left);
        });
        post("social/vision-facts/recover", r -> {
            List<Object> items = new ArrayList<>();
            List<Object> missing = new ArrayList<>();
            for (String sha : r.strings("image_sha256s")) {
                Map<String, Object> facts = db.get("vision_facts", sha);
                if (facts == null) missing.add(sha);
                else items.add(obj("image_sha256", sha, "facts", facts));
            }
            return obj("items", items, "missing", missing);
        });
        post("social/caption-jobs", r -> Resp.json(202, obj("job_id", startJob(r, "caption"))));
        get("social/caption-jobs/{job_id}", r -> pollJob(r, "caption"));
        post("social/caption-jobs/{job_id}/retry", r -> {
            Map<String, Object> j = ownJob(r, "caption");
            j.put("status", "queued");
            j.put("attempt", num(j.get("attempt")) + 1);
            return Resp.json(202, obj("job_id", j.get("job_id")));
        });
        delete("social/caption-jobs/{job_id}", r -> {
            ownJob(r, "caption").put("status", "deleted");
            return obj("ok", true);
        });
        post("social/quote-match", r -> {
            int left = isTrue(r.b("charge_credits")) ? Credits.charge(r.user, 1) : Credits.left(r.user);
            return obj("quotes", Writer.quotes(r.s("query"), r.strings("mood_tags"), r.strings("exclude_ids")),
                "credits_remaining", left, "credits_monthly_available", left);
        });
        post("social/quote-match/adopt", r -> {
            subList(r.user, "_adopted_quotes").add(r.need("quote_id"));
            return obj("ok", true);
        });

        // ---- long-form jobs ----
        post("social/longform-jobs", r -> Resp.json(202, obj("job_id", startJob(r, "longform"))));
        get("social/longform-jobs/active", r -> {
            Map<String, Object> j = db.first("social_jobs", x -> "longform".equals(x.get("_type")) && r.uid().equals(x.get("_user"))
                && !List.of("succeeded", "failed", "deleted").contains(x.get("status")));
            if (j == null) throw notFound("active job");
            return pollJob(r, j);
        });
        get("social/longform-jobs/{job_id}", r -> pollJob(r, "longform"));
        post("social/longform-jobs/{job_id}/assets-ready", r -> {
            ownJob(r, "longform").put("_assets_ready", true);
            return Resp.json(202, obj());
        });
        delete("social/longform-jobs/{job_id}", r -> {
            ownJob(r, "longform").put("status", "deleted");
            return obj("ok", true);
        });
        post("social/longform-grouping", this::grouping);

        // ---- style personas ----
        get("me/personas", r -> obj("personas", personas(r.uid())));
        post("me/personas", r -> {
            if (personas(r.uid()).size() >= MAX_PERSONAS) {
                return Resp.json(403, obj("error", "persona limit", "max_personas_per_user", MAX_PERSONAS));
            }
            return Resp.json(201, savePersona(r.uid(), null, r.json()));
        });
        put("me/personas/sync", r -> {
            db.table("personas").values().removeIf(p -> r.uid().equals(p.get("_user")));
            for (Object o : r.list("personas")) savePersona(r.uid(), null, map(o));
            return obj("personas", personas(r.uid()));
        });
        put("me/personas/{persona_id}", r -> {
            Map<String, Object> p = db.get("personas", r.p("persona_id"));
            if (p == null || !r.uid().equals(p.get("_user"))) throw notFound("persona");
            return savePersona(r.uid(), p, r.json());
        });
        delete("me/personas/{persona_id}", r -> {
            Map<String, Object> p = db.get("personas", r.p("persona_id"));
            if (p == null || !r.uid().equals(p.get("_user"))) throw notFound("persona");
            db.remove("personas", r.p("persona_id"));
            return obj("ok", true);
        });
        post("social/style-persona/sample", r -> {
            int left = Credits.charge(r.user, 1);
            int max = r.l("max_chars") == null ? 120 : r.l("max_chars").intValue();
            String text = Writer.styled(r.s("seed_text"), r.s("persona_prompt"), max);
            return obj("styled_text", text, "sample_text", text, "credits_consumed", 1, "credits_remaining", left);
        });

        // ---- memoir ----
        get("social/memoir/status", r -> obj("first_generation_used", isTrue(r.user.get("_memoir_first_used"))));
        post("social/memoir/sketch", r -> {
            if ("paid".equals(r.s("mode")) || isTrue(r.user.get("_memoir_first_used"))) Credits.charge(r.user, 1);
            r.user.put("_memoir_first_used", true);
            return obj("sketch_text", Writer.characterSketch(r.m("summary")));
        });

        // ---- place recognition ----
        get("photos/place-recognition", r -> {
            Map<String, Object> hit = db.get("place_recognitions", r.uid() + "|" + r.q("image_sha256"));
            if (hit == null) throw notFound("recognition");
            Map<String, Object> out = new LinkedHashMap<>(hit);
            out.put("from_cache", true);
            out.put("credits_charged", 0);
            out.put("credits_remaining", Credits.left(r.user));
            return out;
        });
        post("photos/place-recognition", r -> {
            String sha = r.need("image_sha256");
            Map<String, Object> facts = Writer.visionFacts(0, sha, r.s("base64_jpeg"));
            int left = Credits.charge(r.user, 1);
            Map<String, Object> result = Writer.placeRecognition(r.json(), facts);
            result.put("credits_charged", 1);
            result.put("credits_remaining", left);
            result.put("from_cache", false);
            db.put("place_recognitions", r.uid() + "|" + sha, result);
            return result;
        });
        delete("photos/place-recognition", r -> {
            db.remove("place_recognitions", r.uid() + "|" + r.q("image_sha256"));
            return obj("ok", true);
        });

        // ---- article drafts ----
        post("social/article-drafts", r -> {
            Map<String, Object> d = newDraft(r.uid(), r.s("title", ""), r.list("blocks"), r.json());
            d.put("_grouping_session", r.s("grouping_session_id"));
            return draftDto(d);
        });
        get("social/article-drafts", r -> {
            String segment = r.q("segment");
            List<Object> out = new ArrayList<>();
            for (Map<String, Object> d : db.where("drafts", d -> r.uid().equals(d.get("_user")))) {
                boolean published = "published".equals(d.get("lifecycle"));
                if ("published".equals(segment) && !published || "drafts".equals(segment) && published) continue;
                out.add(obj("token", d.get("token"), "title", d.get("title"), "revision", d.get("revision"),
                    "image_count", list(d.get("image_pool")).size(), "lifecycle", d.get("lifecycle"), "compose_url", d.get("compose_url"),
                    "expires_at_iso", d.get("expires_at_iso"), "updated_at_iso", d.get("_updated"), "published_at_iso", d.get("_published")));
            }
            return obj("drafts", out);
        });
        post("social/article-drafts/from-album", this::fromAlbum);
        delete("social/article-drafts/{token}", r -> {
            ownDraft(r);
            db.remove("drafts", r.p("token"));
            return obj("ok", true);
        });
        get("social/article-drafts/{token}/billing-preview", r -> {
            Map<String, Object> d = ownDraft(r);
            int images = list(d.get("image_pool")).size();
            int target = r.qi("target_text_length", num(d.get("target_text_length")));
            int text = Math.max(1, target / 1000);
            return obj("billable_image_count", images, "included_text_quota", 1000, "target_text_length", target,
                "required_image_credits", images, "required_text_credits", text, "image_delta", images - num(d.get("image_credits_charged")),
                "text_delta", text - num(d.get("text_credits_charged")), "total_credits", images + text, "regenerate_credits", text,
                "billable_photo_consumption", images);
        });
        post("social/article-drafts/{token}/images/upload-init", r -> {
            ownDraft(r);
            return obj("asset_id", r.need("asset_id"), "upload", MediaRoutes.plainSlot(this, "image/jpeg"));
        });
        post("social/article-drafts/{token}/images/upload-complete", r -> {
            Map<String, Object> d = ownDraft(r);
            String key = r.need("oss_key");
            if (!db.blobs.containsKey(key)) throw new ApiError(400, "blob was not uploaded");
            String asset = r.need("asset_id");
            List<Object> pool = subList(d, "image_pool");
            pool.removeIf(o -> asset.equals(map(o).get("asset_id")));
            pool.add(obj("asset_id", asset, "url", srv.origin() + StubServer.PREFIX + "blobs/" + key,
                "width", r.l("width"), "height", r.l("height"), "phash", null));
            bump(d);
            return draftDto(d);
        });
        post("social/article-drafts/{token}/generate", r -> {
            Map<String, Object> d = ownDraft(r);
            int left = Credits.charge(r.user, 1);
            d.put("text_credits_charged", num(d.get("text_credits_charged")) + 1);
            List<String> assets = new ArrayList<>();
            for (Object o : list(d.get("image_pool"))) assets.add(str(map(o).get("asset_id")));
            List<Object> variants = Writer.longformVariants(r.m("batch_context"), assets, firstNonBlank(r.s("topic"), str(d.get("title"))),
                num(d.get("target_text_length")), "版本");
            return obj("variants", variants, "flagged_terms", new ArrayList<>(), "ai_labeled", true);
        });
        post("social/article-drafts/{token}/fork-platform", r -> {
            Map<String, Object> src = ownDraft(r);
            Map<String, Object> copy = newDraft(r.uid(), str(src.get("title")), list(src.get("blocks")), obj(
                "target_text_length", src.get("target_text_length"), "target_preset", r.need("target_preset")));
            copy.put("image_pool", new ArrayList<>(list(src.get("image_pool"))));
            List<Object> variants = null;
            if (isTrue(r.b("regenerate_text"))) {
                Credits.charge(r.user, 1);
                variants = Writer.longformVariants(obj("topic", src.get("title")), assets(copy), str(src.get("title")),
                    num(copy.get("target_text_length")), str(copy.get("target_preset")));
            }
            return obj("draft", draftDto(copy), "variants", variants);
        });
        open("GET", "public/article-drafts/{token}", r -> draftDto(draft(r.p("token"))));
        open("PATCH", "public/article-drafts/{token}", r -> {
            Map<String, Object> d = draft(r.p("token"));
            String ifMatch = r.header("if-match");
            if (ifMatch != null && !ifMatch.trim().equals(String.valueOf(d.get("revision")))) throw new ApiError(409, "revision conflict");
            if (r.s("title") != null) d.put("title", r.s("title"));
            d.put("blocks", r.list("blocks"));
            if (r.l("target_text_length") != null) d.put("target_text_length", r.l("target_text_length"));
            if (r.s("place_name") != null) d.put("place_name", r.s("place_name"));
            bump(d);
            return draftDto(d);
        });
        open("POST", "public/article-drafts/{token}/mark-published", r -> {
            Map<String, Object> d = draft(r.p("token"));
            d.put("lifecycle", "published");
            d.put("_published", now());
            bump(d);
            return draftDto(d);
        });
    }

    // ---- captions ----

    private Object captionV2(Req r) {
        int cost = r.l("expected_credits") == null ? 1 : Math.max(1, r.l("expected_credits").intValue());
        int left = Credits.charge(r.user, cost);
        return Writer.captionV2(r.json(), db.id("gen"), left);
    }

    private Object poiCaption(Req r) {
        int cost = r.l("expected_credits") == null ? 1 : Math.max(0, r.l("expected_credits").intValue());
        int left = Credits.charge(r.user, cost);
        return obj("replies", Writer.poiReviewReplies(r.json()), "credits_charged", obj("generation", cost),
            "credits_remaining", left, "poi_review_free_remaining", left);
    }

    private void remember(String base64, Map<String, Object> facts) {
        if (base64 == null || base64.isBlank()) return;
        try {
            db.put("vision_facts", MediaRoutes.sha256Bytes(Base64.getMimeDecoder().decode(base64)), facts);
        } catch (IllegalArgumentException ignored) {
            // not base64: nothing to remember
        }
    }

    // ---- jobs ----

    private String startJob(Req r, String type) {
        if ("longform".equals(type)) {
            Map<String, Object> active = db.first("social_jobs", x -> "longform".equals(x.get("_type")) && r.uid().equals(x.get("_user"))
                && !List.of("succeeded", "failed", "deleted").contains(x.get("status")));
            if (active != null) throw new ApiError(409, obj("error", "job already running", "job_id", active.get("job_id")));
        }
        int cost = r.l("expected_credits") == null ? 1 : Math.max(1, r.l("expected_credits").intValue());
        if (cost > Credits.left(r.user)) throw new ApiError(402, "insufficient credits");
        String id = db.id("job");
        db.put("social_jobs", id, obj("job_id", id, "status", "queued", "phase", "queued", "attempt", 1, "_type", type,
            "_user", r.uid(), "_request", r.json(), "_cost", cost));
        return id;
    }

    private Map<String, Object> ownJob(Req r, String type) {
        Map<String, Object> j = db.get("social_jobs", r.p("job_id"));
        if (j == null || !type.equals(j.get("_type")) || !r.uid().equals(j.get("_user"))) throw notFound("job");
        return j;
    }

    private Object pollJob(Req r, String type) {
        return pollJob(r, ownJob(r, type));
    }

    /** Runs a queued job when it is first polled, so a poll after creation finds it done. */
    private Object pollJob(Req r, Map<String, Object> j) {
        String status = str(j.get("status"));
        if ("queued".equals(status) || "running".equals(status)) run(r, j);
        Map<String, Object> out = new LinkedHashMap<>(j);
        out.putIfAbsent("retryable", false);
        out.put("credits_charged", num(j.get("credits_charged")));
        out.put("credits_remaining", Credits.left(r.user));
        out.put("credits_monthly_available", Credits.left(r.user));
        out.putIfAbsent("vision_photos", new ArrayList<>());
        if ("longform".equals(j.get("_type"))) {
            Map<String, Object> req = map(j.get("_request"));
            out.put("draft_token", str(req.get("draft_token"), ""));
            out.put("target_text_length", num(req.get("target_text_length")));
            out.put("target_preset", str(req.get("target_preset"), ""));
            int total = list(req.get("image_slots")).size();
            boolean done = "succeeded".equals(j.get("status"));
            out.put("progress_percent", done ? 100.0 : 50.0);
            out.put("vl_completed", done ? total : 0);
            out.put("vl_total", total);
        }
        return out;
    }

    private void run(Req r, Map<String, Object> j) {
        Map<String, Object> req = map(j.get("_request"));
        int cost = num(j.get("_cost"));
        try {
            Credits.charge(r.user, cost);
        } catch (ApiError e) {
            j.put("status", "failed");
            j.put("phase", "failed");
            j.put("error", obj("code", "INSUFFICIENT_CREDITS", "message", "insufficient credits"));
            return;
        }
        List<Object> vision = new ArrayList<>();
        List<String> assetRefs = new ArrayList<>();
        for (Object o : list(req.get("image_slots"))) {
            Map<String, Object> slot = map(o);
            Map<String, Object> facts = db.get("vision_facts", str(slot.get("image_sha256")));
            if (facts == null) {
                facts = Writer.visionFacts(num(slot.get("index")), str(slot.get("asset_ref")), str(slot.get("base64_jpeg")));
                if (slot.get("image_sha256") != null) db.put("vision_facts", str(slot.get("image_sha256")), facts);
            }
            vision.add(facts);
            assetRefs.add(str(slot.get("asset_ref")));
        }
        // Photos the batch context has no vision for get the facts computed from their pixels.
        Map<String, Object> batch = new LinkedHashMap<>(map(req.get("batch_context")));
        List<Object> photos = new ArrayList<>();
        for (Object o : list(batch.get("photos"))) {
            Map<String, Object> p = new LinkedHashMap<>(map(o));
            if (map(p.get("vision")).isEmpty()) {
                for (Object v : vision) if (str(p.get("asset_ref"), "").equals(map(v).get("asset_ref"))) p.put("vision", v);
            }
            photos.add(p);
        }
        batch.put("photos", photos);
        req.put("batch_context", batch);
        if ("caption".equals(j.get("_type"))) {
            j.put("result", Writer.captionV2(req, db.id("gen"), Credits.left(r.user)));
        } else {
            List<String> ordered = strings(req.get("ordered_asset_refs"));
            j.put("result", obj("variants", Writer.longformVariants(batch, ordered.isEmpty() ? assetRefs : ordered,
                str(req.get("topic")), num(req.get("target_text_length")), str(req.get("target_preset"), "版本"))));
        }
        j.put("vision_photos", vision);
        j.put("credits_charged", cost);
        j.put("status", "succeeded");
        j.put("phase", "done");
    }

    private Object grouping(Req r) {
        int left = Credits.charge(r.user, 1);
        Map<String, Object> meta = r.m("photo_metadata");
        TreeMap<String, List<Object>> byDay = new TreeMap<>();
        for (String ref : r.strings("photo_refs")) {
            Map<String, Object> m = map(meta.get(ref));
            String when = firstNonBlank(str(m.get("taken_at")), str(m.get("date")), str(m.get("captured_at")));
            String day = when.length() >= 10 ? when.substring(0, 10) : when.isBlank() ? "未标日期" : when;
            String place = firstNonBlank(str(m.get("place")), str(m.get("city")), str(m.get("location")));
            byDay.computeIfAbsent(day + (place.isBlank() ? "" : " " + place), k -> new ArrayList<>()).add(ref);
        }
        List<Object> sections = new ArrayList<>();
        int k = 0;
        for (Map.Entry<String, List<Object>> e : byDay.entrySet()) {
            sections.add(obj("id", "s" + (k++), "title", e.getKey(), "refs", e.getValue(), "annotation", e.getValue().size() + "张照片",
                "children", new ArrayList<>()));
        }
        int attempts = num(r.user.get("_grouping_attempts")) + 1;
        r.user.put("_grouping_attempts", attempts);
        return obj("grouping", obj("sections", sections), "photo_contexts", obj(), "credit_cost", 1, "remaining_credits", left,
            "paid_photo_cap", 0, "grouping_attempts", attempts, "max_attempts_per_tier", 10);
    }

    // ---- personas ----

    private List<Object> personas(String userId) {
        List<Object> out = new ArrayList<>(db.where("personas", p -> userId.equals(p.get("_user"))));
        out.sort((a, b) -> Integer.compare(num(map(a).get("sort_order")), num(map(b).get("sort_order"))));
        return out;
    }

    private Map<String, Object> savePersona(String userId, Map<String, Object> existing, Map<String, Object> body) {
        Map<String, Object> p = existing;
        if (p == null) {
            String id = db.id("psn");
            p = db.put("personas", id, obj("id", id, "created_at", now(), "_user", userId));
        }
        for (String k : List.of("display_name", "emoji", "sort_order", "content_focus", "audience", "taboos", "brief", "discloses_names",
            "style_examples", "layout_style", "caption_archetype", "detail_level", "source_template_id", "products", "shop_cards")) {
            if (body.containsKey(k)) p.put(k, body.get(k));
        }
        for (String k : List.of("display_name", "emoji", "content_focus", "audience", "brief", "layout_style", "caption_archetype", "detail_level")) p.putIfAbsent(k, "");
        p.putIfAbsent("sort_order", 0);
        p.putIfAbsent("taboos", new ArrayList<>());
        p.putIfAbsent("style_examples", new ArrayList<>());
        p.putIfAbsent("discloses_names", false);
        p.putIfAbsent("products", new ArrayList<>());
        p.putIfAbsent("shop_cards", new ArrayList<>());
        p.put("updated_at", now());
        return p;
    }

    // ---- drafts ----

    private Map<String, Object> newDraft(String userId, String title, List<Object> blocks, Map<String, Object> body) {
        String token = "d" + db.token().substring(0, 20);
        return db.put("drafts", token, obj(
            "token", token,
            "title", title,
            "blocks", new ArrayList<>(blocks),
            "image_pool", new ArrayList<>(),
            "revision", 1,
            "target_text_length", body.get("target_text_length") == null ? 1000 : body.get("target_text_length"),
            "target_preset", str(body.get("target_preset"), "standard"),
            "image_credits_charged", 0,
            "text_credits_charged", 0,
            "lifecycle", "draft",
            "compose_url", srv.origin() + "/p/" + token,
            "expires_at_iso", inDays(30),
            "_user", userId,
            "_updated", now()));
    }

    private Map<String, Object> draft(String token) {
        Map<String, Object> d = db.get("drafts", token);
        if (d == null) throw notFound("draft");
        return d;
    }

    private Map<String, Object> ownDraft(Req r) {
        Map<String, Object> d = draft(r.p("token"));
        if (!r.uid().equals(d.get("_user"))) throw notFound("draft");
        return d;
    }

    private static void bump(Map<String, Object> d) {
        d.put("revision", num(d.get("revision")) + 1);
        d.put("_updated", now());
    }

    private static List<String> assets(Map<String, Object> d) {
        List<String> out = new ArrayList<>();
        for (Object o : list(d.get("image_pool"))) out.add(str(map(o).get("asset_id")));
        return out;
    }

    private Map<String, Object> draftDto(Map<String, Object> d) {
        return new LinkedHashMap<>(d);
    }

    private Object fromAlbum(Req r) {
        Map<String, Object> a = album(r.need("album_id"), r.uid());
        int max = r.l("max_photos") == null ? 9 : r.l("max_photos").intValue();
        Map<String, Object> d = newDraft(r.uid(), firstNonBlank(r.s("title"), r.s("topic"), str(a.get("title"))), List.of(), r.json());
        d.put("source_album_id", a.get("id"));
        List<Object> pool = subList(d, "image_pool");
        int imported = 0;
        int skipped = 0;
        Map<String, Integer> byContributor = new LinkedHashMap<>();
        for (Object o : items(a)) {
            Map<String, Object> it = map(o);
            Map<String, Object> fp = db.get("fingerprints", str(it.get("fingerprint_id")));
            if (imported >= max || fp == null) {
                skipped++;
                continue;
            }
            pool.add(obj("asset_id", fp.get("id"), "width", num(fp.get("width")), "height", num(fp.get("height")), "phash", fp.get("phash")));
            byContributor.merge(str(it.get("added_by")), 1, Integer::sum);
            imported++;
        }
        List<Object> contributors = new ArrayList<>();
        byContributor.forEach((u, n) -> contributors.add(obj("user_id", u, "display_name", displayName(u), "photo_count", n)));
        d.put("collab", obj("album_id", a.get("id"), "album_title", a.get("title"), "template", r.s("template"), "contributors", contributors));
        List<Object> variants = null;
        if (isTrue(r.b("auto_generate"))) {
            Credits.charge(r.user, 1);
            variants = Writer.longformVariants(obj("topic", firstNonBlank(r.s("topic"), str(a.get("title")))), assets(d),
                str(d.get("title")), num(d.get("target_text_length")), "版本");
            d.put("blocks", list(map(variants.get(0)).get("blocks")));
        }
        return obj("draft", draftDto(d), "variants", variants, "images_imported", imported, "images_skipped", skipped);
    }
}
