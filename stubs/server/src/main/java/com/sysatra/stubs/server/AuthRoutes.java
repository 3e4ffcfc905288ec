/*
 * Registers sign-in and credential routes whose users, SMS codes, access and refresh tokens,
 * WeChat temporary tokens and merge tokens all live as entries in the shared db store; each
 * sign-in route ends in session, which issues a fresh access and refresh token pair, and refresh
 * removes the presented pair before issuing a new one.
 */
package com.sysatra.stubs.server;

import com.sysatra.stubs.server.StubServer.ApiError;
import com.sysatra.stubs.server.StubServer.Req;
import com.sysatra.stubs.server.StubServer.Resp;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Sign-in and credentials: SMS codes (printed to the log), WeChat exchange, tokens and refresh,
 * profile, bound credentials.
 */
final class AuthRoutes extends Routes {
    AuthRoutes(StubServer srv) {
        super(srv);
    }

    @Override
    void register() {
        open("POST", "auth/sms/send", r -> sendCode(r.need("phone")));
        open("POST", "auth/sms/verify", r -> {
            String phone = r.need("phone");
            checkCode(phone, r.need("code"), 401, true);
            return session(userForPhone(phone, true));
        });
        open("POST", "auth/refresh", this::refresh);
        open("POST", "auth/wechat/exchange", this::wechatExchange);
        open("POST", "auth/wechat/bind-phone", this::wechatBindPhone);
        open("POST", "auth/wechat/confirm-merge", r -> {
            Map<String, Object> temp = wechatTemp(r.need("wechat_temp_token"));
            String phone = r.need("phone");
            checkCode(phone, r.need("sms_code"), 401, true);
            // With merge_target_user_id WeChat joins the phone's account; without it WeChat gets an
            // account of its own and the phone stays where it is.
            String target = r.s("merge_target_user_id");
            Map<String, Object> u = target == null ? newUser(null) : userForPhone(phone, false);
            if (u == null || (target != null && !target.equals(u.get("id")))) throw new ApiError(400, "invalid merge target");
            u.put("wechat_id", temp.get("wechat_id"));
            credentials(u).put("wechat", now());
            db.remove("wechat_temp", r.s("wechat_temp_token"));
            return session(u);
        });

        patch("me/profile", r -> {
            String name = r.need("display_name").trim();
            r.user.put("display_name", clip(name, 40));
            return userDto(r.user);
        });
        get("me/credentials", r -> {
            List<Object> out = new ArrayList<>();
            for (Map.Entry<String, Object> e : credentials(r.user).entrySet()) {
                String provider = e.getKey();
                out.add(obj(
                    "provider", provider,
                    "display", "phone".equals(provider) ? mask(str(r.user.get("phone"))) : null,
                    "is_primary", "phone".equals(provider),
                    "can_unbind", !"phone".equals(provider) && credentials(r.user).size() > 1,
                    "linked_at", e.getValue()));
            }
            return obj("credentials", out);
        });
        post("me/credentials/phone/send", r -> sendCode(r.need("phone")));
        post("me/credentials/phone/rebind/send-new", r -> {
            String phone = r.need("phone");
            if (db.first("users", u -> phone.equals(u.get("phone"))) != null) throw new ApiError(409, "phone already in use");
            return sendCode(phone);
        });
        post("me/credentials/phone/verify", r -> {
            String phone = r.need("phone");
            checkCode(phone, r.need("sms_code"));
            Map<String, Object> other = db.first("users", u -> phone.equals(u.get("phone")));
            if (other != null && !other.get("id").equals(r.uid())) {
                String token = db.token();
                db.put("merge_tokens", token, obj("user_id", r.uid(), "other_id", other.get("id"), "phone", phone));
                return obj("status", "phone_conflict", "merge_token", token, "existing_user", mergeSummary(other));
            }
            r.user.put("phone", phone);
            credentials(r.user).put("phone", now());
            return obj("status", "bound");
        });
        post("me/credentials/phone/rebind/confirm", r -> {
            String phone = r.need("new_phone");
            checkCode(phone, r.need("new_code"));
            if (db.first("users", u -> phone.equals(u.get("phone")) && !u.get("id").equals(r.uid())) != null) {
                throw new ApiError(409, "phone already in use");
            }
            r.user.put("phone", phone);
            credentials(r.user).put("phone", now());
            return obj("status", "rebound", "phone", mask(phone));
        });
        post("me/credentials/confirm-merge", r -> {
            Map<String, Object> m = db.remove("merge_tokens", r.need("merge_token"));
            if (m == null || !r.uid().equals(m.get("user_id"))) throw new ApiError(400, "invalid merge token");
            if (!"cancel".equalsIgnoreCase(r.s("action"))) {
                Map<String, Object> other = user(str(m.get("other_id")));
                if (other != null) {
                    other.remove("phone");
                    credentials(other).remove("phone");
                }
                r.user.put("phone", m.get("phone"));
                credentials(r.user).put("phone", now());
            }
            return null;
        });
        post("me/credentials/wechat", r -> {
            // As in wechatExchange, the bound WeChat id comes straight from the code rather than
            // from an exchange with WeChat.
            String wx = "wx_" + r.need("code");
            Map<String, Object> owner = db.first("users", u -> wx.equals(u.get("wechat_id")));
            if (owner != null && !owner.get("id").equals(r.uid())) throw new ApiError(409, "wechat already bound");
            r.user.put("wechat_id", wx);
            credentials(r.user).put("wechat", now());
            return null;
        });
        post("me/credentials/apple", r -> {
            r.user.put("apple_id", firstNonBlank(r.s("apple_user_id"), r.s("identity_token")));
            credentials(r.user).put("apple", now());
            return null;
        });
        delete("me/credentials/{provider}", r -> {
            String provider = r.p("provider");
            if ("phone".equals(provider) || credentials(r.user).size() < 2) throw new ApiError(400, "cannot unbind the last credential");
            if (credentials(r.user).remove(provider) == null) throw notFound("credential");
            r.user.remove(provider + "_id");
            return null;
        });
    }

    private Object sendCode(String phone) {
        String code = db.random(6, "0123456789");
        db.put("sms", phone, obj("code", code, "sent_at", System.currentTimeMillis()));
        StubServer.log("SMS code for " + phone + ": " + code);
        return obj("sent", true, "retry_after", 60);
    }

    private void checkCode(String phone, String code) {
        checkCode(phone, code, 400, true);
    }

    /** Sign-in routes answer a wrong code with 401; a code that is not consumed can be sent again. */
    private void checkCode(String phone, String code, int status, boolean consume) {
        Map<String, Object> sent = db.get("sms", phone);
        if (sent == null || !code.trim().equals(sent.get("code"))) throw new ApiError(status, "invalid code");
        if (consume) db.remove("sms", phone);
    }

    private Map<String, Object> userForPhone(String phone, boolean create) {
        Map<String, Object> u = db.first("users", x -> phone.equals(x.get("phone")));
        if (u != null || !create) return u;
        return newUser(phone);
    }

    /** A new account; without a phone it has no phone credential. */
    private Map<String, Object> newUser(String phone) {
        String id = db.id("usr");
        Map<String, Object> u = db.put("users", id, obj("id", id, "display_name", null, "phone", phone, "created_at", now()));
        if (phone != null) credentials(u).put("phone", now());
        return u;
    }

    static Map<String, Object> credentials(Map<String, Object> u) {
        return sub(u, "_credentials");
    }

    private static String mask(String phone) {
        if (phone == null || phone.length() < 8) return phone;
        return phone.substring(0, phone.length() - 8) + "****" + phone.substring(phone.length() - 4);
    }

    private Map<String, Object> mergeSummary(Map<String, Object> u) {
        return obj(
            "user_id", u.get("id"),
            "display_name", u.get("display_name"),
            "phone_masked", mask(str(u.get("phone"))),
            "has_family", familyOf(str(u.get("id"))) != null);
    }

    /** New access and refresh tokens for [u], shaped as AuthSessionResponse. */
    private Map<String, Object> session(Map<String, Object> u) {
        Map<String, Object> s = tokens(str(u.get("id")));
        s.put("user", userDto(u));
        Map<String, Object> fam = familyOf(str(u.get("id")));
        s.put("family", fam == null ? null : familyDto(fam));
        return s;
    }

    private Map<String, Object> tokens(String userId) {
        String access = "at_" + db.token();
        String refresh = "rt_" + db.token();
        db.put("access_tokens", access, obj("user_id", userId));
        db.put("refresh_tokens", refresh, obj("user_id", userId, "access", access));
        return obj("access_token", access, "refresh_token", refresh);
    }

    private Object refresh(Req r) {
        Map<String, Object> old = db.remove("refresh_tokens", r.need("refresh_token"));
        if (old == null || user(str(old.get("user_id"))) == null) throw new ApiError(401, "invalid token");
        db.remove("access_tokens", str(old.get("access")));
        Map<String, Object> t = tokens(str(old.get("user_id")));
        t.put("token_type", "Bearer");
        return t;
    }

    private Object wechatExchange(Req r) {
        // The WeChat id is made from the code itself by prefixing wx_, with no call to WeChat, so
        // sending the same code again finds the same user; in WeChat's OAuth flow a code is
        // single-use and must be exchanged with WeChat's servers for the user's openid.
        String wx = "wx_" + r.need("code");
        Map<String, Object> u = db.first("users", x -> wx.equals(x.get("wechat_id")));
        if (u != null) {
            Map<String, Object> s = session(u);
            s.put("status", "logged_in");
            return s;
        }
        String temp = db.token();
        db.put("wechat_temp", temp, obj("wechat_id", wx));
        return obj("status", "needs_phone_binding", "wechat_temp_token", temp, "wechat_profile", obj("nickname", null));
    }

    private Map<String, Object> wechatTemp(String token) {
        Map<String, Object> t = db.get("wechat_temp", token);
        if (t == null) throw new ApiError(401, "wechat session expired");
        return t;
    }

    private Object wechatBindPhone(Req r) {
        Map<String, Object> temp = wechatTemp(r.need("wechat_temp_token"));
        String phone = r.need("phone");
        Map<String, Object> existing = userForPhone(phone, false);
        checkCode(phone, r.need("sms_code"), 401, existing == null);
        if (existing != null) {
            // The app reads this 409 body as a WeChatBindPhoneResponse and offers the merge; the
            // merge step sends the same code again, so neither the code nor the temp token is used up.
            return Resp.json(409, obj(
                "status", "phone_conflict",
                "existing_user", mergeSummary(existing),
                "wechat_temp_token_renewed", r.s("wechat_temp_token")));
        }
        Map<String, Object> u = userForPhone(phone, true);
        u.put("wechat_id", temp.get("wechat_id"));
        credentials(u).put("wechat", now());
        db.remove("wechat_temp", r.s("wechat_temp_token"));
        Map<String, Object> s = session(u);
        s.put("status", "logged_in");
        return s;
    }
}
