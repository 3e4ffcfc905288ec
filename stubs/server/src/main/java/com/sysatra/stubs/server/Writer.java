/*
 * Builds fixed, rule-based JSON-shaped maps and lists for each AI endpoint from the request fields
 * alone, reading loosely typed input through the Routes helpers. The two caption builders that
 * take a batch, captionV2 and longformVariants, share contextLines, while placeRecognition and
 * contextLines share factLine. As a result, the topic, hints, weather, capture summary and each
 * photo's vision facts feed titles, bodies and hashtags in one order, with repeats dropped.
 * visionFacts averages a sampled grid of pixels. Apart from the nearby lookup handed to
 * wishlistDraft, output depends only on the arguments, so the same request yields the same text.
 */
package com.sysatra.stubs.server;

import static com.sysatra.stubs.server.Routes.firstNonBlank;
import static com.sysatra.stubs.server.Routes.list;
import static com.sysatra.stubs.server.Routes.map;
import static com.sysatra.stubs.server.Routes.obj;
import static com.sysatra.stubs.server.Routes.str;
import static com.sysatra.stubs.server.Routes.strings;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiFunction;
import javax.imageio.ImageIO;

/**
 * The stand-in for the AI services. It has no model: every text is put together from what the
 * request carries (topic, places, people, dates, photo facts, the user's own words), and photo
 * facts come from the pixels sent (size, orientation, brightness and colour).
 */
final class Writer {
    private Writer() {}

    // ---- photos ----

    /** Facts for one sent JPEG, shaped as VisionPhotoFacts. */
    static Map<String, Object> visionFacts(int index, String assetRef, String base64Jpeg) {
        BufferedImage img = null;
        try {
            if (base64Jpeg != null && !base64Jpeg.isBlank()) img = ImageIO.read(new ByteArrayInputStream(Base64.getMimeDecoder().decode(base64Jpeg)));
        } catch (Exception ignored) {
            // unreadable image: facts stay empty
        }
        if (img == null) {
            return obj("index", index, "asset_ref", assetRef, "scene", "", "people", "", "location_visual", "", "action", "",
                "visible_objects", "", "mood", "", "color", "", "style", "", "season", "", "narrative", "");
        }
        int w = img.getWidth();
        int h = img.getHeight();
        long r = 0, g = 0, b = 0, n = 0;
        int step = Math.max(1, Math.min(w, h) / 64);
        for (int y = 0; y < h; y += step) {
            for (int x = 0; x < w; x += step) {
                int rgb = img.getRGB(x, y);
                r += (rgb >> 16) & 0xff;
                g += (rgb >> 8) & 0xff;
                b += rgb & 0xff;
                n++;
            }
        }
        double rr = (double) r / n, gg = (double) g / n, bb = (double) b / n;
        double light = (rr * 0.299 + gg * 0.587 + bb * 0.114) / 255.0;
        String tone = rr > bb + 12 ? "暖色调" : bb > rr + 12 ? "冷色调" : "中性色调";
        String brightness = light > 0.62 ? "明亮" : light < 0.35 ? "偏暗" : "柔和";
        String frame = w > h * 1.2 ? "横幅" : h > w * 1.2 ? "竖幅" : "方形构图";
        String dominant = gg > rr && gg > bb ? "绿色较多" : bb > rr && bb > gg ? "蓝色较多" : "红黄色较多";
        String mood = light > 0.62 ? "轻快" : light < 0.35 ? "安静" : "平和";
        return obj(
            "index", index,
            "asset_ref", assetRef,
            "scene", frame + "画面，" + dominant,
            "people", "",
            "location_visual", "",
            "action", "",
            "visible_objects", "",
            "mood", mood,
            "color", brightness + "的" + tone,
            "style", frame,
            "season", "",
            "narrative", brightness + "、" + tone + "的" + frame + "照片（" + w + "×" + h + "）");
    }

    /** The facts the app already has for a photo, or, for a sent image, facts from its pixels. */
    static String factLine(Map<String, Object> facts) {
        List<String> parts = new ArrayList<>();
        for (String k : List.of("scene", "location_visual", "action", "visible_objects", "mood", "color", "narrative")) {
            String v = str(facts.get(k));
            if (v != null && !v.isBlank() && !parts.contains(v)) parts.add(v);
        }
        return String.join("，", parts);
    }

    // ---- captions ----

    /** Topic, context lines and per-photo facts of a PhotoBatchCaptionContext. */
    static List<String> contextLines(Map<String, Object> batch) {
        List<String> lines = new ArrayList<>();
        String topic = str(batch.get("topic"));
        if (topic != null && !topic.isBlank()) lines.add(topic.trim());
        for (String s : strings(batch.get("publish_context_lines"))) if (!s.isBlank()) lines.add(s.trim());
        for (String s : strings(batch.get("batch_hints"))) if (!s.isBlank()) lines.add(s.trim());
        Map<String, Object> env = map(batch.get("environment"));
        if (str(env.get("weather_summary")) != null) lines.add(str(env.get("weather_summary")));
        if (str(batch.get("capture_summary")) != null) lines.add(str(batch.get("capture_summary")));
        for (Object o : list(batch.get("photos"))) {
            String line = factLine(map(map(o).get("vision")));
            if (!line.isBlank()) lines.add(line);
        }
        return new ArrayList<>(new LinkedHashSet<>(lines));
    }

    static List<String> hashtags(List<String> lines, List<String> dropped) {
        Set<String> tags = new LinkedHashSet<>();
        for (String line : lines) {
            for (String word : line.split("[\\s，,。.；;、！!？?：:]+")) {
                String w = word.replaceAll("[#＃]", "").trim();
                if (w.length() >= 2 && w.length() <= 8 && !dropped.contains(w)) tags.add(w);
                if (tags.size() >= 5) return new ArrayList<>(tags);
            }
        }
        return new ArrayList<>(tags);
    }

    /** CaptionV2APIResult built from a CaptionV2APIRequest (or the same fields of a caption job). */
    static Map<String, Object> captionV2(Map<String, Object> req, String generationId, int creditsLeft) {
        Map<String, Object> batch = map(req.get("batch_context"));
        List<String> lines = contextLines(batch);
        String topic = firstNonBlank(str(batch.get("topic")), lines.isEmpty() ? null : lines.get(0), "这一组照片");
        int target = req.get("target_body_chars") instanceof Number ? ((Number) req.get("target_body_chars")).intValue() : 120;
        List<Map<String, Object>> angles = new ArrayList<>();
        for (Object o : list(req.get("variant_angle_presets"))) angles.add(map(o));
        if (angles.isEmpty()) {
            angles.add(obj("id", "v1", "label", "记录"));
            angles.add(obj("id", "v2", "label", "感受"));
        }
        Map<String, Object> refine = map(req.get("refine"));
        String anchor = str(refine.get("anchor_body_text"));
        List<String> products = new ArrayList<>();
        for (Object o : list(req.get("products"))) products.add(str(map(o).get("name"), ""));
        List<Object> bodies = new ArrayList<>();
        int k = 0;
        for (Map<String, Object> angle : angles) {
            StringBuilder b = new StringBuilder();
            if (anchor != null && !anchor.isBlank()) b.append(anchor.trim()).append(' ');
            b.append(topic);
            int from = k % Math.max(1, lines.size());
            for (int i = 0; i < lines.size() && b.length() < target; i++) {
                String line = lines.get((from + i) % lines.size());
                if (!line.equals(topic)) b.append("。").append(line);
            }
            if (!products.isEmpty()) b.append("。").append(String.join("、", products));
            String instruction = str(angle.get("instruction"));
            if (instruction != null && !instruction.isBlank() && b.length() < target) b.append("。（").append(instruction.trim()).append("）");
            b.append("。");
            bodies.add(obj("id", str(angle.get("id"), "v" + (k + 1)), "label", str(angle.get("label"), "版本" + (k + 1)), "text", b.toString()));
            k++;
        }
        List<String> titles = new ArrayList<>();
        titles.add(Routes.clip(topic, 20));
        if (lines.size() > 1) titles.add(Routes.clip(lines.get(1), 20));
        return obj(
            "generation_id", generationId,
            "titles", titles,
            "bodies", bodies,
            "hashtags", hashtags(lines, strings(req.get("dropped_hashtags"))),
            "flagged_terms", new ArrayList<>(),
            "credits_remaining", creditsLeft,
            "credits_monthly_available", creditsLeft,
            "quotes", new ArrayList<>());
    }

    /** CaptionAPIResult for the older single-call caption request (CloudLLMRequest). */
    static Map<String, Object> caption(Map<String, Object> req) {
        List<String> lines = new ArrayList<>();
        String topic = str(req.get("topic"), "");
        if (!topic.isBlank()) lines.add(topic);
        for (Object o : list(req.get("image_digests"))) {
            Map<String, Object> d = map(o);
            for (String k : List.of("scene_summary", "location", "time_context", "dominant_tone")) {
                String v = str(d.get(k));
                if (v != null && !v.isBlank() && !lines.contains(v)) lines.add(v);
            }
        }
        for (String s : strings(req.get("real_context_hints"))) lines.add(s);
        for (String s : strings(req.get("publish_context_lines"))) lines.add(s);
        String body = lines.isEmpty() ? "" : String.join("。", lines) + "。";
        boolean variants = "VARIANTS".equals(req.get("generation_mode"));
        List<Object> vs = new ArrayList<>();
        if (variants) {
            for (int k = 0; k < Math.min(3, Math.max(1, lines.size())); k++) {
                List<String> rotated = new ArrayList<>(lines.subList(k, lines.size()));
                rotated.addAll(lines.subList(0, k));
                vs.add(obj("id", "v" + (k + 1), "label", "版本" + (k + 1), "body", String.join("。", rotated) + "。"));
            }
        }
        return obj("body", body, "variants", variants ? vs : null, "ai_labeled", true, "flagged_terms", new ArrayList<>());
    }

    /** Long-form article variants: a heading, then one paragraph and image per photo. */
    static List<Object> longformVariants(Map<String, Object> batch, List<String> assetIds, String topic, int targetLength, String presetLabel) {
        List<String> lines = contextLines(batch);
        String title = firstNonBlank(topic, str(batch.get("topic")), lines.isEmpty() ? null : lines.get(0), "我的记录");
        List<Object> photos = list(batch.get("photos"));
        List<Object> variants = new ArrayList<>();
        for (int v = 0; v < 2; v++) {
            List<Object> blocks = new ArrayList<>();
            blocks.add(obj("id", "b0", "kind", "heading", "text", title));
            int per = Math.max(20, targetLength / Math.max(1, Math.max(photos.size(), assetIds.size())));
            int count = Math.max(photos.size(), assetIds.size());
            for (int i = 0; i < count; i++) {
                Map<String, Object> p = i < photos.size() ? map(photos.get(i)) : Map.of();
                String fact = factLine(map(p.get("vision")));
                Map<String, Object> meta = map(p.get("metadata"));
                StringBuilder para = new StringBuilder();
                for (String key : List.of("place", "location", "date", "time", "city")) {
                    if (str(meta.get(key)) != null) para.append(str(meta.get(key))).append("，");
                }
                para.append(fact.isBlank() ? (i < lines.size() ? lines.get(i) : title) : fact);
                para.append("。");
                String text = v == 1 && i == 0 ? title + "：" + para : para.toString();
                blocks.add(obj("id", "p" + i, "kind", "paragraph", "text", Routes.clip(text, per * 2)));
                if (i < assetIds.size()) blocks.add(obj("id", "i" + i, "kind", "image", "image_asset_id", assetIds.get(i)));
            }
            variants.add(obj("id", "lv" + (v + 1), "label", presetLabel + (v + 1), "title", v == 0 ? title : title + "·记", "blocks", blocks));
        }
        return variants;
    }

    // ---- quotes, personas, memoir ----

    static List<Object> quotes(String query, List<String> moods, List<String> exclude) {
        List<Object> out = new ArrayList<>();
        List<String> words = new ArrayList<>();
        for (String w : (query == null ? "" : query).split("[\\s，,。.、]+")) if (!w.isBlank()) words.add(w.trim());
        words.addAll(moods);
        for (int k = 0; k < Math.min(3, words.size()); k++) {
            String id = "q_" + MediaRoutes.sha256(words.get(k)).substring(0, 10);
            if (exclude.contains(id)) continue;
            String text = words.get(k) + (moods.isEmpty() ? "" : "，" + String.join("，", moods)) + "。";
            out.add(obj("id", id, "type", "line", "text", text, "source", query));
        }
        return out;
    }

    static String styled(String seed, String personaPrompt, int maxChars) {
        String prompt = personaPrompt == null ? "" : personaPrompt.trim();
        String voice = prompt.isEmpty() ? "" : "（" + Routes.clip(prompt, 24) + "）";
        return Routes.clip(voice + (seed == null ? "" : seed.trim()), Math.max(10, maxChars));
    }

    static String characterSketch(Map<String, Object> summary) {
        List<String> cities = new ArrayList<>();
        for (Object o : list(summary.get("cities"))) {
            Map<String, Object> c = map(o);
            String name = firstNonBlank(str(c.get("name")), str(c.get("city_name")), str(c.get("city")));
            if (!name.isBlank()) cities.add(name);
        }
        List<String> cats = new ArrayList<>();
        for (Object o : list(summary.get("place_categories"))) {
            Map<String, Object> c = map(o);
            String name = firstNonBlank(str(c.get("name")), str(c.get("label")), str(c.get("category")));
            if (!name.isBlank()) cats.add(name);
        }
        StringBuilder b = new StringBuilder();
        b.append(str(summary.get("year_span"), "这些年")).append("里，你留下了")
            .append(str(summary.get("total_photos"), "0")).append("张照片、")
            .append(str(summary.get("total_events"), "0")).append("段经历");
        if (!cities.isEmpty()) b.append("，足迹到过").append(String.join("、", cities.subList(0, Math.min(5, cities.size()))));
        if (!cats.isEmpty()) b.append("，常去").append(String.join("、", cats.subList(0, Math.min(3, cats.size()))));
        return b.append("。").toString();
    }

    // ---- places ----

    static Map<String, Object> placeRecognition(Map<String, Object> body, Map<String, Object> facts) {
        String country = str(body.get("country"), "");
        String province = str(body.get("province"), "");
        String city = str(body.get("city"), "");
        String note = str(body.get("note"), "").trim();
        String name = firstNonBlank(note, city, province, country);
        boolean recognized = !name.isBlank();
        List<Object> evidence = new ArrayList<>();
        if (!note.isBlank()) evidence.add("用户备注：" + note);
        if (!city.isBlank() || !province.isBlank()) evidence.add("照片位置：" + String.join(" ", List.of(country, province, city)).trim());
        String look = factLine(facts);
        if (!look.isBlank()) evidence.add("画面：" + look);
        String where = String.join("", List.of(province, city)).trim();
        return obj(
            "recognized", recognized,
            "place_name", name,
            "map_name", name,
            "country", country,
            "province", province,
            "city", city,
            "confidence", recognized ? (note.isBlank() ? "low" : "medium") : "none",
            "evidence", evidence,
            "knowledge", obj(
                "address", where,
                "history", "",
                "architecture", "",
                "current_use", "",
                "surroundings", look),
            "image_sha256", str(body.get("image_sha256"), ""));
    }

    static List<Object> poiReviewReplies(Map<String, Object> req) {
        String place = str(req.get("place_name"), "这里");
        double rating = req.get("rating") instanceof Number ? ((Number) req.get("rating")).doubleValue() : 0;
        List<String> words = new ArrayList<>(strings(req.get("facets")));
        words.addAll(strings(req.get("custom_keywords")));
        String comment = str(req.get("user_comment"), "").trim();
        List<String> previous = strings(map(req.get("anti_repeat")).get("previous_bodies"));
        String verdict = rating >= 4 ? "值得再来" : rating >= 3 ? "整体还可以" : "有些地方还需改进";
        List<Object> out = new ArrayList<>();
        for (int k = 0; k < 3; k++) {
            StringBuilder b = new StringBuilder();
            b.append(place).append("，").append(String.format("%.1f", rating)).append("分");
            if (!words.isEmpty()) b.append("：").append(String.join("、", words.subList(k % words.size(), words.size())));
            if (!comment.isBlank()) b.append("。").append(comment);
            b.append("。").append(verdict).append(k == 0 ? "。" : k == 1 ? "！" : "～");
            if (!previous.contains(b.toString())) out.add(obj("text", b.toString()));
        }
        return out;
    }

    /** WishlistAiDraftResponse fields (without credits) from the anchors and chosen stops. */
    static Map<String, Object> wishlistDraft(Map<String, Object> req, BiFunction<Double, Double, List<Map<String, Object>>> nearby) {
        List<String> cities = strings(req.get("city_names"));
        List<Object> stops = new ArrayList<>();
        Set<String> seen = new LinkedHashSet<>();
        for (Object o : list(req.get("selected"))) {
            Map<String, Object> s = map(o);
            if (!seen.add(str(s.get("source_key")))) continue;
            stops.add(obj("source_key", s.get("source_key"), "name", s.get("name"), "address", s.get("address"), "type", s.get("type"),
                "lat", s.get("lat"), "lng", s.get("lng"), "kind", "poi", "blurb", "", "city", s.get("city"), "province", s.get("province"),
                "cluster_id", s.get("cluster_id")));
        }
        for (Object o : list(req.get("anchors"))) {
            Map<String, Object> a = map(o);
            for (Map<String, Object> poi : nearby.apply(PlaceRoutes.dbl(a.get("lat")), PlaceRoutes.dbl(a.get("lng")))) {
                String key = "poi:" + poi.get("id");
                if (!seen.add(key)) continue;
                stops.add(obj("source_key", key, "name", poi.get("name"), "address", poi.get("address"), "type", poi.get("category"),
                    "lat", poi.get("lat"), "lng", poi.get("lng"), "kind", "poi", "blurb", "", "city", poi.get("city"),
                    "province", poi.get("province"), "cluster_id", a.get("id")));
            }
        }
        String where = cities.isEmpty() ? "旅途" : String.join("、", cities);
        String dates = str(req.get("start_date"), "") + (req.get("end_date") == null ? "" : " – " + req.get("end_date"));
        return obj(
            "title", where + "心愿单",
            "description", (dates.isBlank() ? "" : dates + "，") + where + "，共" + stops.size() + "个地点。",
            "stops", stops);
    }

    // ---- albums ----

    static List<Object> albumDescriptions(Map<String, Object> req) {
        String title = str(req.get("title"), "");
        String hint = str(req.get("hint"), "").trim();
        Map<String, Object> facts = map(req.get("facts"));
        Map<String, Object> span = map(facts.get("time_span"));
        List<String> places = strings(facts.get("places"));
        Map<String, Object> people = map(facts.get("people"));
        List<String> named = strings(people.get("named"));
        String when = str(span.get("start")) == null ? "" : str(span.get("start")) + (str(span.get("end")) == null ? "" : "至" + str(span.get("end")));
        List<String> parts = new ArrayList<>();
        if (!when.isBlank()) parts.add(when);
        if (!places.isEmpty()) parts.add("在" + String.join("、", places));
        if (!named.isEmpty()) parts.add("和" + String.join("、", named) + "一起");
        String base = String.join("，", parts);
        String length = str(req.get("length"), "medium");
        List<Object> out = new ArrayList<>();
        out.add(obj("text", (base.isBlank() ? title : title + "：" + base) + "。" + (hint.isBlank() ? "" : hint), "poster_lead", title));
        if (!"short".equals(length)) {
            out.add(obj("text", (base.isBlank() ? "" : base + "，") + "留下了「" + title + "」。" + (hint.isBlank() ? "" : hint + "。"), "poster_lead", base.isBlank() ? title : base));
        }
        return out;
    }
}
