/*
 * Loads places.tsv into the "pois" table at construction, then registers the wishlist, POI,
 * hotel-stay and city-map endpoints, which read and write the shared db and the caller's user map.
 * Each wishlist keeps its places, covers and followers inside its own map, and edits to its
 * fields, places or covers bump a version that forms the etag the places-batch call compares.
 * Added places and identity items resolve to a POI through poiFor, which creates one when none
 * matches. City maps group the user's saved, visited and wishlisted POIs by a hash of country code
 * and city.
 */
package com.sysatra.stubs.server;

import com.sysatra.stubs.server.StubServer.ApiError;
import com.sysatra.stubs.server.StubServer.Req;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Places: wishlists and their places, follows, covers, routes, the POIs the server holds (the
 * place catalogue places.tsv, and every place saved into a wishlist or identified by the app) with
 * search, reviews and photos, reverse geocoding from those POIs, hotel stays and the "my city" maps.
 */
final class PlaceRoutes extends Routes {
    PlaceRoutes(StubServer srv) {
        super(srv);
        loadCatalogue();
    }

    /** Puts the rows of places.tsv (name, address, city, province, country, country code, lat, lng, category) into the POIs. */
    private void loadCatalogue() {
        try (BufferedReader in = new BufferedReader(new InputStreamReader(PlaceRoutes.class.getResourceAsStream("/places.tsv"), StandardCharsets.UTF_8))) {
            for (String line = in.readLine(); line != null; line = in.readLine()) {
                if (line.isBlank() || line.startsWith("#")) continue;
                String[] f = line.split("\t");
                String id = db.id("poi");
                db.put("pois", id, obj("id", id, "name", f[0], "address", f[1], "city", f[2], "province", f[3], "country", f[4],
                    "country_code", f[5], "lat", Double.parseDouble(f[6]), "lng", Double.parseDouble(f[7]), "category", f[8]));
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Override
    void register() {
        // ---- wishlists ----
        get("me/wishlists", r -> listResponse(db.where("wishlists", w -> r.uid().equals(w.get("_owner"))), r.uid()));
        get("me/wishlists/followed", r -> listResponse(db.where("wishlists",
            w -> sub(w, "_followers").containsKey(r.uid()) && isTrue(w.get("is_public"))), r.uid()));
        get("me/wishlists/discover", r -> {
            String q = lower(r.q("q"));
            String category = r.q("category");
            List<Map<String, Object>> found = db.where("wishlists", w -> isTrue(w.get("is_public"))
                && (category == null || category.equals(w.get("category")))
                && (q.isEmpty() || lower(str(w.get("name"))).contains(q) || lower(str(w.get("description"))).contains(q)
                    || places(w).stream().anyMatch(p -> lower(str(map(p).get("display_name"))).contains(q) || lower(str(map(p).get("city"))).contains(q))));
            int offset = Math.max(0, r.qi("offset", 0));
            int limit = Math.max(1, r.qi("limit", 20));
            List<Object> items = new ArrayList<>();
            for (int k = offset; k < found.size() && items.size() < limit; k++) items.add(summary(found.get(k), r.uid()));
            return obj("items", items, "total", found.size());
        });
        post("me/wishlists", r -> {
            String id = db.id("wl");
            Map<String, Object> w = db.put("wishlists", id, obj(
                "id", id,
                "name", clip(r.need("name").trim(), 60),
                "description", r.s("description", ""),
                "category", r.need("category"),
                "is_route_enabled", isTrue(r.b("is_route_enabled")),
                "is_public", false,
                "view_count", 0,
                "created_at", now(),
                "_owner", r.uid()));
            w.put("_places", new ArrayList<>());
            return summary(w, r.uid());
        });
        get("me/wishlists/{wishlist_id}", r -> detail(mine(r), r.uid()));
        patch("me/wishlists/{wishlist_id}", r -> {
            Map<String, Object> w = mine(r);
            if (r.s("name") != null && !r.s("name").isBlank()) w.put("name", clip(r.s("name").trim(), 60));
            w.put("description", r.s("description", ""));
            if (r.s("category") != null) w.put("category", r.s("category"));
            w.put("is_route_enabled", isTrue(r.b("is_route_enabled")));
            changed(w);
            return summary(w, r.uid());
        });
        put("me/wishlists/{wishlist_id}/visibility", r -> {
            Map<String, Object> w = mine(r);
            w.put("is_public", isTrue(r.b("is_public")));
            changed(w);
            return summary(w, r.uid());
        });
        delete("me/wishlists/{wishlist_id}", r -> {
            Map<String, Object> w = mine(r);
            if (!sub(w, "_followers").isEmpty() && "1".equals(r.q("detach_followers"))) {
                // Followers keep a copy of their own, as if each had copied it.
                for (String follower : sub(w, "_followers").keySet()) copy(w, follower);
            }
            db.remove("wishlists", str(w.get("id")));
            return obj("ok", true);
        });
        post("me/wishlists/{wishlist_id}/places", r -> {
            Map<String, Object> w = mine(r);
            Map<String, Object> poi = poiFor(r.json());
            String id = db.id("wp");
            Map<String, Object> p = obj(
                "id", id,
                "poi_id", poi.get("id"),
                "display_name", clip(r.need("display_name").trim(), 80),
                "blurb", r.s("blurb", ""),
                "category", r.s("category", str(poi.get("category"), "")),
                "country", r.s("country", str(poi.get("country"), "")),
                "province", r.s("province", str(poi.get("province"), "")),
                "city", r.s("city", str(poi.get("city"), "")),
                "address", r.s("address", str(poi.get("address"), "")),
                "scope", r.s("scope", "poi"),
                "city_qid", r.s("city_qid", ""),
                "kind", "city".equals(r.s("scope")) ? "city" : "poi",
                "lodging_mark", r.s("lodging_mark", ""),
                "points", points(r.list("points"), str(poi.get("id"))),
                "added_at", now());
            places(w).add(p);
            changed(w);
            return placeDto(w, p, r.uid());
        });
        patch("me/wishlists/{wishlist_id}/places/{place_id}", r -> {
            Map<String, Object> w = mine(r);
            Map<String, Object> p = place(w, r.p("place_id"));
            p.put("blurb", clip(r.s("blurb", ""), 500));
            changed(w);
            return placeDto(w, p, r.uid());
        });
        delete("me/wishlists/{wishlist_id}/places/{place_id}", r -> {
            Map<String, Object> w = mine(r);
            places(w).remove(place(w, r.p("place_id")));
            changed(w);
            return obj("ok", true);
        });
        put("me/wishlists/{wishlist_id}/places/reorder", r -> {
            Map<String, Object> w = mine(r);
            List<Object> ordered = new ArrayList<>();
            for (String id : r.strings("place_ids")) ordered.add(place(w, id));
            for (Object p : places(w)) if (!ordered.contains(p)) ordered.add(p);
            w.put("_places", ordered);
            changed(w);
            return obj("ok", true);
        });
        post("me/wishlists/{wishlist_id}/places/{place_id}/visit", r -> {
            Map<String, Object> w = mine(r);
            Map<String, Object> p = place(w, r.p("place_id"));
            String at = now();
            String source = r.s("source", "manual");
            sub(visits(r.user), str(p.get("poi_id"))).putAll(obj("visited_at", at, "source", source, "wishlist_id", w.get("id")));
            return obj("id", db.id("visit"), "item_id", p.get("id"), "visited_at", at, "source", source);
        });
        delete("me/wishlists/{wishlist_id}/places/{place_id}/visit", r -> {
            Map<String, Object> p = place(mine(r), r.p("place_id"));
            visits(r.user).remove(str(p.get("poi_id")));
            return obj("ok", true);
        });
        get("me/wishlists/{wishlist_id}/route", r -> route(mine(r)));
        get("me/wishlists/{wishlist_id}/covers", r -> obj("items", covers(mine(r))));
        put("me/wishlists/{wishlist_id}/covers", r -> {
            Map<String, Object> w = mine(r);
            List<Object> keep = new ArrayList<>();
            for (String id : r.strings("ids")) for (Object c : list(w.get("_covers"))) if (id.equals(map(c).get("id"))) keep.add(c);
            for (int k = 0; k < keep.size(); k++) map(keep.get(k)).put("position", k);
            w.put("_covers", keep);
            changed(w);
            return obj("items", covers(w));
        });
        post("me/wishlists/{wishlist_id}/covers/upload-init", r -> {
            mine(r);
            return MediaRoutes.plainSlot(this, "image/jpeg");
        });
        post("me/wishlists/{wishlist_id}/covers/upload-complete", r -> {
            Map<String, Object> w = mine(r);
            String key = uploaded(r.need("oss_key"));
            Map<String, Object> c = obj(
                "id", db.id("cov"),
                "position", list(w.get("_covers")).size(),
                "review_status", "approved",
                "client_asset_id", r.s("client_asset_id", ""),
                "url", blobUrl(key));
            subList(w, "_covers").add(c);
            changed(w);
            return c;
        });
        post("me/wishlists/places-batch", r -> {
            Map<String, Object> known = r.m("known_etags");
            List<Object> out = new ArrayList<>();
            for (String id : r.strings("ids")) {
                Map<String, Object> w = db.get("wishlists", id);
                if (w == null || !(r.uid().equals(w.get("_owner")) || isTrue(w.get("is_public")))) continue;
                String etag = etag(w);
                boolean changed = !etag.equals(known.get(id));
                List<Object> ps = new ArrayList<>();
                if (changed) {
                    for (Object o : places(w)) {
                        Map<String, Object> p = map(o);
                        List<Object> pts = new ArrayList<>();
                        for (Object pt : list(p.get("points"))) {
                            Map<String, Object> x = map(pt);
                            pts.add(obj("lat", x.get("lat"), "lng", x.get("lng"), "category", p.get("category"), "label", x.get("label"), "poi_id", p.get("poi_id")));
                        }
                        ps.add(obj("poi_id", p.get("poi_id"), "display_name", p.get("display_name"), "kind", p.get("kind"),
                            "scope", p.get("scope"), "city_qid", p.get("city_qid"), "points", pts));
                    }
                }
                out.add(obj("wishlist_id", id, "changed", changed, "places", ps, "etag", etag));
            }
            return obj("items", out);
        });
        post("me/wishlist-city-signals", r -> {
            subList(r.user, "_city_signals").add(obj("kind", r.need("kind"), "city_name", r.need("city_name"), "country_code", r.s("country_code"), "at", now()));
            return obj("status", "ok");
        });
        post("me/wishlist-route/preview", r -> {
            List<Map<String, Object>> stops = new ArrayList<>();
            int k = 0;
            for (Object o : r.list("points")) {
                Map<String, Object> p = map(o);
                stops.add(obj("place_id", "p" + (k++), "lat", p.get("lat"), "lng", p.get("lng")));
            }
            return routeOf(stops, 0, 0);
        });
        post("me/wishlist-place-suggestions", r -> {
            List<Object> out = new ArrayList<>();
            for (Object o : r.list("anchors")) {
                Map<String, Object> a = map(o);
                List<Object> near = new ArrayList<>();
                for (Map<String, Object> poi : nearby(dbl(a.get("lat")), dbl(a.get("lng")), 5000, 10)) {
                    near.add(obj("poi_id", poi.get("id"), "name", poi.get("name"), "type", poi.get("category"),
                        "lat", poi.get("lat"), "lng", poi.get("lng"),
                        "distance_m", (int) meters(dbl(a.get("lat")), dbl(a.get("lng")), dbl(poi.get("lat")), dbl(poi.get("lng"))),
                        "province", poi.get("province"), "city", poi.get("city")));
                }
                out.add(obj("id", a.get("id"), "places", near));
            }
            return obj("anchors", out);
        });
        post("me/wishlists/ai-draft", r -> {
            int charged = Math.max(1, (int) (r.l("expected_credits") == null ? 1 : r.l("expected_credits")));
            int left = Credits.charge(r.user, charged);
            Map<String, Object> draft = Writer.wishlistDraft(r.json(), this::nearbyForDraft);
            draft.put("credits_remaining", left);
            draft.put("credits_charged", charged);
            draft.put("free_remaining", left);
            return draft;
        });
        post("wishlists/{wishlist_id}/follow", r -> {
            Map<String, Object> w = publicWishlist(r);
            if (r.uid().equals(w.get("_owner"))) throw new ApiError(400, "cannot follow your own wishlist");
            boolean changed = sub(w, "_followers").put(r.uid(), now()) == null;
            return obj("changed", changed, "is_following", true, "follow_count", sub(w, "_followers").size());
        });
        post("wishlists/{wishlist_id}/unfollow", r -> {
            Map<String, Object> w = db.get("wishlists", r.p("wishlist_id"));
            if (w == null) throw notFound("wishlist");
            boolean changed = sub(w, "_followers").remove(r.uid()) != null;
            return obj("changed", changed, "is_following", false, "follow_count", sub(w, "_followers").size());
        });
        post("wishlists/{wishlist_id}/copy", r -> {
            Map<String, Object> w = publicWishlist(r);
            return summary(copy(w, r.uid()), r.uid());
        });
        post("wishlists/{wishlist_id}/report", r -> {
            publicWishlist(r);
            db.put("reports", db.id("rep"), obj("target", r.p("wishlist_id"), "reason", r.need("reason"), "by", r.uid(), "at", now()));
            return obj("ok", true);
        });
        get("wishlists/{wishlist_id}", r -> {
            Map<String, Object> w = publicWishlist(r);
            if (!"0".equals(r.q("count_view")) && !r.uid().equals(w.get("_owner"))) w.put("view_count", num(w.get("view_count")) + 1);
            return detail(w, r.uid());
        });
        get("wishlists/{wishlist_id}/route", r -> route(publicWishlist(r)));

        // ---- POIs ----
        get("poi/search", r -> search(r.q("q"), r.qd("lat"), r.qd("lng"), r.q("radius") == null ? null : r.qi("radius", 0)));
        get("poi/catalog/search", r -> search(r.q("q"), null, null, null));
        get("poi/resolve", r -> {
            List<Object> items = list(map(search(r.q("q"), r.qd("lat"), r.qd("lng"), null)).get("items"));
            return obj("item", items.isEmpty() ? null : items.get(0));
        });
        post("poi/identity", r -> {
            List<Object> out = new ArrayList<>();
            for (Object o : r.list("items")) {
                Map<String, Object> it = map(o);
                Map<String, Object> poi = poiFor(obj("source_key", it.get("source_key"), "display_name", it.get("name"),
                    "points", it.get("lat") == null ? List.of() : List.of(obj("lat", it.get("lat"), "lng", it.get("lng")))));
                out.add(obj("poi_id", poi.get("id")));
            }
            return obj("items", out);
        });
        get("poi/regeo", r -> {
            Map<String, Object> place = regeo(r.qd("lat"), r.qd("lng"));
            if (place == null) throw notFound("place");
            return place;
        });
        post("poi/regeo/batch", r -> {
            List<Object> out = new ArrayList<>();
            for (Object o : r.list("items")) {
                Map<String, Object> it = map(o);
                Map<String, Object> place = regeo(dbl(it.get("latitude")), dbl(it.get("longitude")));
                out.add(obj("cluster_id", it.get("cluster_id"), "status", place == null ? "noServerResult" : "resolved", "place", place));
            }
            return obj("items", out);
        });
        post("me/pois/{poi_id}/review", r -> {
            Map<String, Object> poi = poi(r.p("poi_id"));
            Map<String, Object> rev = sub(sub(poi, "_reviews"), r.uid());
            if (rev.isEmpty()) rev.put("id", db.id("rev"));
            rev.put("rating", r.d("rating") == null ? 0.0 : r.d("rating"));
            rev.put("comment", clip(r.s("comment", ""), 1000));
            rev.put("updated_at", now());
            rev.put("review_status", "approved");
            return reviewDto(poi, r.uid(), rev, r.uid());
        });
        delete("me/pois/{poi_id}/review", r -> {
            if (sub(poi(r.p("poi_id")), "_reviews").remove(r.uid()) == null) throw notFound("review");
            return null;
        });
        get("pois/{poi_id}/reviews", r -> {
            Map<String, Object> poi = poi(r.p("poi_id"));
            List<Object> all = new ArrayList<>();
            for (Map.Entry<String, Object> e : sub(poi, "_reviews").entrySet()) all.add(reviewDto(poi, e.getKey(), map(e.getValue()), r.uid()));
            int offset = Math.max(0, r.qi("offset", 0));
            int limit = Math.max(1, r.qi("limit", 50));
            return obj("items", new ArrayList<>(all.subList(Math.min(offset, all.size()), Math.min(all.size(), offset + limit))), "total", all.size());
        });
        get("me/poi-reviews", r -> {
            List<Object> all = new ArrayList<>();
            for (Map<String, Object> poi : db.all("pois")) {
                Map<String, Object> rev = map(sub(poi, "_reviews").get(r.uid()));
                if (rev.isEmpty()) continue;
                Map<String, Object> img = map(sub(poi, "_media").get(r.uid()));
                all.add(obj(
                    "id", rev.get("id"), "poi_id", poi.get("id"), "display_name", poi.get("name"), "category", poi.get("category"),
                    "country", poi.get("country"), "country_code", poi.get("country_code"), "province", poi.get("province"),
                    "city", poi.get("city"), "kind", "poi", "points", poiPoints(poi),
                    "rating", rev.get("rating"), "comment", rev.get("comment"), "review_status", rev.get("review_status"),
                    "updated_at", rev.get("updated_at"), "my_image", img.isEmpty() ? null : imageDto(poi, r.uid(), r.uid())));
            }
            int offset = Math.max(0, r.qi("offset", 0));
            int limit = Math.max(1, r.qi("limit", 50));
            return obj("items", new ArrayList<>(all.subList(Math.min(offset, all.size()), Math.min(all.size(), offset + limit))), "total", all.size());
        });
        post("pois/community", r -> {
            List<Object> out = new ArrayList<>();
            for (String id : r.strings("poi_ids")) {
                Map<String, Object> poi = db.get("pois", id);
                if (poi != null) out.add(community(poi, r.uid()));
            }
            return obj("items", out);
        });
        post("pois/ugc/{target_type}/{target_id}/report", r -> {
            db.put("reports", db.id("rep"), obj("target_type", r.p("target_type"), "target", r.p("target_id"), "reason", r.need("reason"), "by", r.uid(), "at", now()));
            return obj("accepted", true);
        });
        post("me/pois/{poi_id}/media/upload-init", r -> {
            poi(r.p("poi_id"));
            return MediaRoutes.plainSlot(this, "image/jpeg");
        });
        post("me/pois/{poi_id}/media/upload-complete", r -> {
            Map<String, Object> poi = poi(r.p("poi_id"));
            String key = uploaded(r.need("oss_key"));
            sub(poi, "_media").put(r.uid(), obj("id", db.id("img"), "url", blobUrl(key), "uploaded_at", now(), "evidence", r.m("evidence")));
            return imageDto(poi, r.uid(), r.uid());
        });
        delete("me/pois/{poi_id}/media", r -> {
            if (sub(poi(r.p("poi_id")), "_media").remove(r.uid()) == null) throw notFound("media");
            return null;
        });
        post("me/pois/{poi_id}/visit", r -> {
            poi(r.p("poi_id"));
            String at = now();
            sub(visits(r.user), r.p("poi_id")).putAll(obj("visited_at", at, "source", "manual"));
            return obj("poi_id", r.p("poi_id"), "visited_at", at, "source", "manual");
        });

        // ---- hotels: no hotel catalogue is held here; stays are the user's own records ----
        get("hotel-history/search", r -> obj("version", "0", "items", new ArrayList<>()));
        get("hotel-history/catalog", r -> obj("version", "0", "items", new ArrayList<>()));
        post("me/hotel-stays", r -> saveStay(r, null));
        patch("me/hotel-stays/{stay_id}", r -> saveStay(r, r.p("stay_id")));
        get("me/hotel-stays", r -> {
            List<Object> out = new ArrayList<>(db.where("hotel_stays", s -> r.uid().equals(s.get("user_id"))));
            return obj("items", out, "next_cursor", "", "properties", obj());
        });
        delete("me/hotel-stays/{stay_id}", r -> {
            Map<String, Object> s = db.get("hotel_stays", r.p("stay_id"));
            if (s == null || !r.uid().equals(s.get("user_id"))) throw notFound("stay");
            db.remove("hotel_stays", r.p("stay_id"));
            return obj("ok", true);
        });

        // ---- my city maps, built from the places the user saved, visited or wishlisted ----
        get("me/city-maps/cities", r -> {
            List<Object> out = new ArrayList<>();
            for (Map.Entry<String, List<Map<String, Object>>> e : cities(r.user).entrySet()) out.add(citySummary(e.getKey(), e.getValue(), r.user));
            return obj("cities", out, "mapAvailable", true);
        });
        get("me/city-maps/cities/{city_id}", r -> {
            List<Map<String, Object>> pois = cityPois(r);
            String category = r.q("category");
            int limit = Math.max(1, r.qi("limit", 40));
            Map<String, Object> groups = new LinkedHashMap<>();
            for (String g : List.of("visited", "want", "discover")) {
                List<Object> ps = new ArrayList<>();
                for (Map<String, Object> poi : pois) if (groupOf(poi, r.user).equals(g) && (category == null || category.equals(poi.get("category")))) ps.add(cityPlace(poi, r.user));
                groups.put(g, obj("count", ps.size(), "located", ps.size(), "inViewport", ps.size(), "shown", Math.min(limit, ps.size()),
                    "places", new ArrayList<>(ps.subList(0, Math.min(limit, ps.size())))));
            }
            List<Object> pts = new ArrayList<>();
            for (Map<String, Object> poi : pois) {
                if (poi.get("lat") == null || pts.size() >= limit) continue;
                pts.add(obj("poiId", poi.get("id"), "name", poi.get("name"), "category", str(poi.get("category"), ""), "group", groupOf(poi, r.user),
                    "lat", poi.get("lat"), "lng", poi.get("lng"), "brandKey", "", "brandRank", 0));
            }
            return obj(
                "city", citySummary(r.p("city_id"), pois, r.user),
                "unlock", unlock(r.user, r.p("city_id")),
                "groups", groups,
                "map", obj("limit", limit, "total", pois.size(), "shown", pts.size(), "points", pts),
                "quota", obj("tier", "free", "limit", 3));
        });
        get("me/city-maps/cities/{city_id}/places", r -> {
            String group = r.q("group");
            List<Object> ps = new ArrayList<>();
            for (Map<String, Object> poi : cityPois(r)) {
                if (group != null && !group.equals(groupOf(poi, r.user))) continue;
                if (r.q("category") != null && !r.q("category").equals(poi.get("category"))) continue;
                ps.add(cityPlace(poi, r.user));
            }
            int offset = AlbumRoutes.parseInt(r.q("cursor"));
            int limit = Math.max(1, r.qi("limit", 50));
            List<Object> page = new ArrayList<>(ps.subList(Math.min(offset, ps.size()), Math.min(ps.size(), offset + limit)));
            int next = offset + page.size();
            return obj("group", str(group, ""), "places", page, "total", ps.size(), "nextCursor", next < ps.size() ? String.valueOf(next) : null);
        });
        post("me/city-maps/unlock/location", r -> {
            Double lat = r.d("lat");
            Double lng = r.d("lng");
            String best = null;
            double bestD = 50_000;
            for (Map.Entry<String, List<Map<String, Object>>> e : cities(r.user).entrySet()) {
                double[] c = center(e.getValue());
                if (c == null || lat == null || lng == null) continue;
                double d = meters(lat, lng, c[0], c[1]);
                if (d < bestD) {
                    bestD = d;
                    best = e.getKey();
                }
            }
            if (best == null) return obj("ok", true, "unlocked", false, "cityId", "", "source", "location", "created", false);
            boolean created = sub(r.user, "_city_unlocks").putIfAbsent(best, obj("source", "location", "createdAt", now())) == null;
            return obj("ok", true, "unlocked", true, "cityId", best, "source", "location", "created", created);
        });
        get("me/city-maps/guess-link", r -> {
            String city = str(r.q("city_id"), "");
            String path = "pages/city/index";
            String query = city.isEmpty() ? "" : "city_id=" + city;
            return obj("urlLink", srv.origin() + "/city/" + city, "path", path, "query", query, "cityId", city);
        });
        post("me/city-maps/cities/{city_id}/saves", r -> {
            Map<String, Object> poi = poi(r.need("poi_id"));
            boolean created = sub(r.user, "_city_saves").put(str(poi.get("id")), obj("city_id", r.p("city_id"), "savedAt", now())) == null;
            return obj("saved", true, "created", created);
        });
        delete("me/city-maps/cities/{city_id}/saves/{poi_id}", r -> {
            boolean removed = sub(r.user, "_city_saves").remove(r.p("poi_id")) != null;
            return obj("saved", false, "created", removed);
        });
    }

    // ---- wishlist helpers ----

    static List<Object> places(Map<String, Object> w) {
        return subList(w, "_places");
    }

    private Map<String, Object> mine(Req r) {
        Map<String, Object> w = db.get("wishlists", r.p("wishlist_id"));
        if (w == null || !r.uid().equals(w.get("_owner"))) throw notFound("wishlist");
        return w;
    }

    private Map<String, Object> publicWishlist(Req r) {
        Map<String, Object> w = db.get("wishlists", r.p("wishlist_id"));
        if (w == null || !(isTrue(w.get("is_public")) || r.uid().equals(w.get("_owner")))) throw notFound("wishlist");
        return w;
    }

    private static Map<String, Object> place(Map<String, Object> w, String id) {
        for (Object o : places(w)) if (id.equals(map(o).get("id"))) return map(o);
        throw notFound("place");
    }

    private static void changed(Map<String, Object> w) {
        w.put("_version", num(w.get("_version")) + 1);
        w.put("updated_at", now());
    }

    private static String etag(Map<String, Object> w) {
        return w.get("id") + "-" + num(w.get("_version"));
    }

    private static Map<String, Object> visits(Map<String, Object> user) {
        return sub(user, "_visits");
    }

    private Map<String, Object> copy(Map<String, Object> w, String userId) {
        String id = db.id("wl");
        Map<String, Object> c = db.put("wishlists", id, obj(
            "id", id, "name", w.get("name"), "description", w.get("description"), "category", w.get("category"),
            "is_route_enabled", w.get("is_route_enabled"), "is_public", false, "source_id", w.get("id"), "view_count", 0,
            "created_at", now(), "_owner", userId));
        List<Object> ps = new ArrayList<>();
        for (Object o : places(w)) {
            Map<String, Object> p = new LinkedHashMap<>(map(o));
            p.put("id", db.id("wp"));
            ps.add(p);
        }
        c.put("_places", ps);
        c.put("source_place_count", ps.size());
        c.put("copied_place_count", ps.size());
        return c;
    }

    private Object listResponse(List<Map<String, Object>> ws, String viewer) {
        List<Object> items = new ArrayList<>();
        for (Map<String, Object> w : ws) items.add(summary(w, viewer));
        return obj("items", items, "total", items.size());
    }

    private Map<String, Object> summary(Map<String, Object> w, String viewer) {
        String owner = str(w.get("_owner"));
        Map<String, Object> fam = familyOf(owner);
        List<Object> preview = new ArrayList<>();
        boolean cityScope = false;
        for (Object o : places(w)) {
            Map<String, Object> p = map(o);
            cityScope |= "city".equals(p.get("scope"));
            List<Object> pts = list(p.get("points"));
            if (!pts.isEmpty() && preview.size() < 20) preview.add(pts.get(0));
        }
        List<Object> coverUrls = new ArrayList<>();
        for (Object c : covers(w)) coverUrls.add(map(c).get("url"));
        return obj(
            "id", w.get("id"),
            "name", w.get("name"),
            "description", w.get("description"),
            "category", w.get("category"),
            "owner_name", displayName(owner),
            "is_route_enabled", isTrue(w.get("is_route_enabled")),
            "is_public", isTrue(w.get("is_public")),
            "source_id", w.get("source_id"),
            "view_count", num(w.get("view_count")),
            "follow_count", sub(w, "_followers").size(),
            "family_key", fam == null ? "" : fam.get("id"),
            "family_name", fam == null ? "" : fam.get("name"),
            "is_following", sub(w, "_followers").containsKey(viewer),
            "place_count", places(w).size(),
            "has_city_scope", cityScope,
            "cover_image_urls", coverUrls,
            "route_preview", preview,
            "route_stop_count", preview.size(),
            "clone_truncated", false,
            "source_place_count", w.get("source_place_count"),
            "copied_place_count", w.get("copied_place_count"));
    }

    private Map<String, Object> detail(Map<String, Object> w, String viewer) {
        Map<String, Object> d = summary(w, viewer);
        List<Object> ps = new ArrayList<>();
        for (Object o : places(w)) ps.add(placeDto(w, map(o), viewer));
        d.put("places", ps);
        d.put("etag", etag(w));
        d.put("changed", true);
        return d;
    }

    private Map<String, Object> placeDto(Map<String, Object> w, Map<String, Object> p, String viewer) {
        Map<String, Object> poi = db.get("pois", str(p.get("poi_id")));
        Map<String, Object> d = new LinkedHashMap<>(p);
        d.remove("added_at");
        d.remove("lodging_mark");
        d.put("sort_order", places(w).indexOf(p));
        d.put("official_images", new ArrayList<>());
        d.put("official_image_credits", new ArrayList<>());
        d.put("poi_images", new ArrayList<>());
        if (poi != null) d.putAll(community(poi, viewer));
        else d.putAll(obj("user_images", new ArrayList<>(), "rating_avg", 0.0, "rating_count", 0, "my_comment", "", "contribution_eligible", true));
        d.put("member_regions", new ArrayList<>());
        d.put("my_visited_at", map(visits(map(user(viewer))).get(str(p.get("poi_id")))).get("visited_at"));
        d.put("search_aliases", new ArrayList<>());
        return d;
    }

    private List<Object> covers(Map<String, Object> w) {
        return new ArrayList<>(list(w.get("_covers")));
    }

    private Object route(Map<String, Object> w) {
        List<Map<String, Object>> stops = new ArrayList<>();
        int unlocated = 0;
        int container = 0;
        for (Object o : places(w)) {
            Map<String, Object> p = map(o);
            if ("city".equals(p.get("scope"))) {
                container++;
                continue;
            }
            List<Object> pts = list(p.get("points"));
            if (pts.isEmpty()) {
                unlocated++;
                continue;
            }
            stops.add(obj("place_id", p.get("id"), "lat", map(pts.get(0)).get("lat"), "lng", map(pts.get(0)).get("lng")));
        }
        return routeOf(stops, unlocated, container);
    }

    /** Straight legs between consecutive stops, timed at 30 km/h; flagged as a fallback route. */
    private static Map<String, Object> routeOf(List<Map<String, Object>> stops, int unlocated, int container) {
        List<Object> legs = new ArrayList<>();
        for (int k = 0; k + 1 < stops.size(); k++) {
            Map<String, Object> a = stops.get(k);
            Map<String, Object> b = stops.get(k + 1);
            double d = meters(dbl(a.get("lat")), dbl(a.get("lng")), dbl(b.get("lat")), dbl(b.get("lng")));
            legs.add(obj("from_index", k, "to_index", k + 1, "fallback", true, "distance_m", (int) d, "duration_s", (int) (d / (30_000.0 / 3600)),
                "polyline", List.of(obj("lat", a.get("lat"), "lng", a.get("lng")), obj("lat", b.get("lat"), "lng", b.get("lng")))));
        }
        return obj("stops", new ArrayList<>(stops), "legs", legs, "unlocated_place_count", unlocated, "container_place_count", container);
    }

    private String uploaded(String key) {
        if (!db.blobs.containsKey(key)) throw new ApiError(400, "blob was not uploaded");
        Map<String, Object> meta = db.get("blob_meta", key);
        if (meta != null) meta.remove("pending");
        return key;
    }

    private String blobUrl(String key) {
        return srv.origin() + StubServer.PREFIX + "blobs/" + key;
    }

    // ---- POIs ----

    private Map<String, Object> poi(String id) {
        Map<String, Object> p = db.get("pois", id);
        if (p == null) throw notFound("poi");
        return p;
    }

    /** The POI a written place or identity item stands for, created from it when unknown. */
    private Map<String, Object> poiFor(Map<String, Object> place) {
        String poiId = str(place.get("poi_id"));
        if (poiId != null && !poiId.isBlank() && db.get("pois", poiId) != null) return db.get("pois", poiId);
        String source = str(place.get("source_key"), "");
        Map<String, Object> bySource = source.isEmpty() ? null : db.first("pois", p -> strings(p.get("_sources")).contains(source));
        if (bySource != null) return bySource;
        // A place picked from the POI search carries that POI's id as its source key.
        if (db.get("pois", source) != null) return db.get("pois", source);
        String id = poiId == null || poiId.isBlank() ? db.id("poi") : poiId;
        List<Object> pts = list(place.get("points"));
        Map<String, Object> first = pts.isEmpty() ? Map.of() : map(pts.get(0));
        Map<String, Object> poi = db.put("pois", id, obj(
            "id", id,
            "name", str(place.get("display_name"), ""),
            "category", str(place.get("category"), ""),
            "address", str(place.get("address"), ""),
            "lat", first.get("lat"),
            "lng", first.get("lng"),
            "country", str(place.get("country"), ""),
            "country_code", str(place.get("country_code"), ""),
            "province", str(place.get("province"), ""),
            "city", str(place.get("city"), "")));
        if (!source.isEmpty()) subList(poi, "_sources").add(source);
        return poi;
    }

    private static List<Object> points(List<Object> written, String poiId) {
        List<Object> out = new ArrayList<>();
        for (Object o : written) {
            Map<String, Object> p = map(o);
            out.add(obj("lat", p.get("lat"), "lng", p.get("lng"), "label", str(p.get("label"), ""), "poi_id", poiId));
        }
        return out;
    }

    private static List<Object> poiPoints(Map<String, Object> poi) {
        if (poi.get("lat") == null) return new ArrayList<>();
        return new ArrayList<>(List.of(obj("lat", poi.get("lat"), "lng", poi.get("lng"), "label", poi.get("name"), "poi_id", poi.get("id"),
            "country", poi.get("country"), "country_code", poi.get("country_code"), "province", poi.get("province"), "city", poi.get("city"))));
    }

    private Object search(String q, Double lat, Double lng, Integer radius) {
        String needle = lower(q);
        List<Map<String, Object>> found = new ArrayList<>();
        for (Map<String, Object> p : db.all("pois")) {
            // A search result always has coordinates, so places without any are left out.
            if (p.get("lat") == null) continue;
            boolean text = needle.isEmpty() || lower(str(p.get("name"))).contains(needle) || lower(str(p.get("address"))).contains(needle)
                || lower(str(p.get("city"))).contains(needle);
            if (!text) continue;
            if (radius != null && radius > 0 && lat != null && lng != null) {
                if (meters(lat, lng, dbl(p.get("lat")), dbl(p.get("lng"))) > radius) continue;
            }
            found.add(p);
        }
        if (lat != null && lng != null) {
            found.sort(Comparator.comparingDouble(p -> meters(lat, lng, dbl(p.get("lat")), dbl(p.get("lng")))));
        }
        List<Object> items = new ArrayList<>();
        for (Map<String, Object> p : found.subList(0, Math.min(30, found.size()))) {
            Integer dist = lat == null || lng == null ? null : (int) meters(lat, lng, dbl(p.get("lat")), dbl(p.get("lng")));
            items.add(obj("id", p.get("id"), "poi_id", p.get("id"), "name", p.get("name"), "address", p.get("address"),
                "lat", p.get("lat"), "lng", p.get("lng"), "distance_m", dist, "type", p.get("category"),
                "province", p.get("province"), "city", p.get("city"), "country", p.get("country")));
        }
        return obj("items", items, "hints", new ArrayList<>());
    }

    private List<Map<String, Object>> nearby(double lat, double lng, double radius, int max) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (Map<String, Object> p : db.all("pois")) {
            if (p.get("lat") != null && meters(lat, lng, dbl(p.get("lat")), dbl(p.get("lng"))) <= radius) out.add(p);
        }
        out.sort(Comparator.comparingDouble(p -> meters(lat, lng, dbl(p.get("lat")), dbl(p.get("lng")))));
        return out.subList(0, Math.min(max, out.size()));
    }

    private List<Map<String, Object>> nearbyForDraft(double lat, double lng) {
        return nearby(lat, lng, 20_000, 6);
    }

    /** Names for a coordinate, taken from the nearest POI held within 30 km. */
    private Map<String, Object> regeo(Double lat, Double lng) {
        if (lat == null || lng == null) throw new ApiError(400, "lat and lng are required");
        List<Map<String, Object>> near = nearby(lat, lng, 30_000, 1);
        if (near.isEmpty()) return null;
        Map<String, Object> p = near.get(0);
        return obj(
            "province", p.get("province"),
            "city", p.get("city"),
            "district", null,
            "formatted_address", firstNonBlank(str(p.get("address")), str(p.get("name"))),
            "locality", p.get("city"),
            "administrative_area", p.get("province"),
            "country", p.get("country"),
            "iso_country_code", p.get("country_code"),
            "name_language", "zh");
    }

    private Map<String, Object> reviewDto(Map<String, Object> poi, String author, Map<String, Object> rev, String viewer) {
        return obj("id", rev.get("id"), "poi_id", poi.get("id"), "author_name", displayName(author), "rating", rev.get("rating"),
            "comment", rev.get("comment"), "updated_at", rev.get("updated_at"), "is_mine", viewer.equals(author));
    }

    private Map<String, Object> imageDto(Map<String, Object> poi, String author, String viewer) {
        Map<String, Object> img = map(sub(poi, "_media").get(author));
        Map<String, Object> rev = map(sub(poi, "_reviews").get(author));
        return obj("id", img.get("id"), "url", img.get("url"), "is_mine", viewer.equals(author), "review_status", "approved",
            "author_name", displayName(author), "rating", rev.isEmpty() ? 0.0 : rev.get("rating"), "comment", str(rev.get("comment"), ""),
            "reviewed_at", rev.get("updated_at"), "uploaded_at", img.get("uploaded_at"));
    }

    private Map<String, Object> community(Map<String, Object> poi, String viewer) {
        double sum = 0;
        int count = 0;
        for (Object o : sub(poi, "_reviews").values()) {
            sum += dbl(map(o).get("rating"));
            count++;
        }
        List<Object> images = new ArrayList<>();
        for (String author : sub(poi, "_media").keySet()) images.add(imageDto(poi, author, viewer));
        Map<String, Object> mine = map(sub(poi, "_reviews").get(viewer));
        return obj(
            "poi_id", poi.get("id"),
            "rating_avg", count == 0 ? 0.0 : sum / count,
            "rating_count", count,
            "my_rating", mine.get("rating"),
            "my_comment", str(mine.get("comment"), ""),
            "my_review_status", mine.get("review_status"),
            "contribution_eligible", true,
            "user_images", images);
    }

    // ---- hotel stays ----

    private Object saveStay(Req r, String id) {
        Map<String, Object> body = r.json();
        if (!r.uid().equals(body.get("user_id"))) throw forbidden("user_id does not match");
        Map<String, Object> stay;
        if (id == null) {
            id = str(body.get("id"));
            if (id == null || id.isBlank() || db.get("hotel_stays", id) != null) id = db.id("stay");
            stay = db.put("hotel_stays", id, obj("id", id, "revision", 0, "created_at", now()));
        } else {
            stay = db.get("hotel_stays", id);
            if (stay == null || !r.uid().equals(stay.get("user_id"))) throw notFound("stay");
            if (body.get("expected_revision") != null && num(body.get("expected_revision")) != num(stay.get("revision"))) {
                throw new ApiError(409, "revision conflict");
            }
        }
        for (String k : List.of("user_id", "property_id", "identity_id", "hotel_name", "brand", "group", "check_in", "check_out", "note", "catalog_version", "confirmed")) {
            if (body.containsKey(k)) stay.put(k, body.get(k));
        }
        stay.put("revision", num(stay.get("revision")) + 1);
        stay.put("updated_at", now());
        return stay;
    }

    // ---- my city ----

    /** The user's POIs grouped by city id. */
    private Map<String, List<Map<String, Object>>> cities(Map<String, Object> user) {
        String uid = str(user.get("id"));
        Set<String> ids = new LinkedHashSet<>(sub(user, "_city_saves").keySet());
        ids.addAll(visits(user).keySet());
        for (Map<String, Object> w : db.where("wishlists", w -> uid.equals(w.get("_owner")))) for (Object p : places(w)) ids.add(str(map(p).get("poi_id")));
        Map<String, List<Map<String, Object>>> out = new LinkedHashMap<>();
        for (String id : ids) {
            Map<String, Object> poi = db.get("pois", id);
            if (poi == null || str(poi.get("city"), "").isBlank()) continue;
            out.computeIfAbsent(cityId(poi), k -> new ArrayList<>()).add(poi);
        }
        return out;
    }

    private static String cityId(Map<String, Object> poi) {
        return "city_" + MediaRoutes.sha256(str(poi.get("country_code"), "") + "|" + str(poi.get("city"))).substring(0, 12);
    }

    private List<Map<String, Object>> cityPois(Req r) {
        List<Map<String, Object>> pois = cities(r.user).get(r.p("city_id"));
        if (pois == null) throw notFound("city");
        return pois;
    }

    private String groupOf(Map<String, Object> poi, Map<String, Object> user) {
        String id = str(poi.get("id"));
        // The app's tabs: places checked in, places saved to see, and the rest of the city.
        if (visits(user).containsKey(id)) return "visited";
        if (sub(user, "_city_saves").containsKey(id)) return "want";
        return "discover";
    }

    private Map<String, Object> cityPlace(Map<String, Object> poi, Map<String, Object> user) {
        String id = str(poi.get("id"));
        List<Object> sources = new ArrayList<>();
        Map<String, Object> save = map(sub(user, "_city_saves").get(id));
        if (!save.isEmpty()) sources.add(obj("kind", "save", "savedAt", save.get("savedAt")));
        Map<String, Object> visit = map(visits(user).get(id));
        if (!visit.isEmpty()) sources.add(obj("kind", "visit", "visitSource", str(visit.get("source"), ""), "visitedAt", visit.get("visited_at")));
        for (Map<String, Object> w : db.where("wishlists", w -> user.get("id").equals(w.get("_owner")))) {
            for (Object p : places(w)) {
                if (id.equals(map(p).get("poi_id"))) sources.add(obj("kind", "wishlist", "wishlistId", w.get("id"), "wishlistName", w.get("name"), "ownership", "mine"));
            }
        }
        return obj("id", id, "name", poi.get("name"), "category", str(poi.get("category"), ""), "lat", poi.get("lat"), "lng", poi.get("lng"),
            "unlocated", poi.get("lat") == null, "brandKey", "", "brandRank", 0, "group", groupOf(poi, user), "sources", sources, "mapSelected", false);
    }

    private static double[] center(List<Map<String, Object>> pois) {
        double lat = 0;
        double lng = 0;
        int n = 0;
        for (Map<String, Object> p : pois) {
            if (p.get("lat") == null) continue;
            lat += dbl(p.get("lat"));
            lng += dbl(p.get("lng"));
            n++;
        }
        return n == 0 ? null : new double[] {lat / n, lng / n};
    }

    private Map<String, Object> unlock(Map<String, Object> user, String cityId) {
        Map<String, Object> u = map(sub(user, "_city_unlocks").get(cityId));
        return u.isEmpty() ? obj("source", "", "createdAt", "") : u;
    }

    private Map<String, Object> citySummary(String cityId, List<Map<String, Object>> pois, Map<String, Object> user) {
        Map<String, Object> first = pois.get(0);
        double[] c = center(pois);
        double minLat = 90, minLng = 180, maxLat = -90, maxLng = -180;
        int located = 0;
        int hotel = 0, attraction = 0, restaurant = 0;
        for (Map<String, Object> p : pois) {
            String cat = lower(str(p.get("category"), ""));
            if (cat.contains("hotel")) hotel++;
            else if (cat.contains("restaurant") || cat.contains("food")) restaurant++;
            else attraction++;
            if (p.get("lat") == null) continue;
            located++;
            minLat = Math.min(minLat, dbl(p.get("lat")));
            maxLat = Math.max(maxLat, dbl(p.get("lat")));
            minLng = Math.min(minLng, dbl(p.get("lng")));
            maxLng = Math.max(maxLng, dbl(p.get("lng")));
        }
        String uid = str(user.get("id"));
        int wishlists = 0;
        for (Map<String, Object> w : db.where("wishlists", w -> uid.equals(w.get("_owner")))) {
            for (Object p : places(w)) {
                Map<String, Object> poi = db.get("pois", str(map(p).get("poi_id")));
                if (poi != null && cityId.equals(cityId(poi))) {
                    wishlists++;
                    break;
                }
            }
        }
        return obj(
            "cityId", cityId,
            "name", first.get("city"),
            "nameEn", "",
            "province", str(first.get("province"), ""),
            "countryCode", str(first.get("country_code"), ""),
            "center", c == null ? obj("lat", 0.0, "lng", 0.0) : obj("lat", c[0], "lng", c[1]),
            "bounds", located == 0 ? obj() : obj("minLat", minLat, "minLng", minLng, "maxLat", maxLat, "maxLng", maxLng),
            "counts", obj("poi", pois.size(), "locatable", located, "unlocated", pois.size() - located, "hotel", hotel,
                "attraction", attraction, "restaurant", restaurant, "wishlists", wishlists),
            "vectorReady", false,
            "unlock", unlock(user, cityId));
    }

    // ---- geometry ----

    static double dbl(Object v) {
        return v instanceof Number ? ((Number) v).doubleValue() : 0.0;
    }

    static double meters(double lat1, double lng1, double lat2, double lng2) {
        double r = 6_371_000;
        double dLat = Math.toRadians(lat2 - lat1);
        double dLng = Math.toRadians(lng2 - lng1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
            + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 2 * r * Math.asin(Math.min(1, Math.sqrt(a)));
    }

    /** Lower-case trimmed text; "" for null. */
    private static String lower(String s) {
        return s == null ? "" : s.trim().toLowerCase(Locale.ROOT);
    }
}
