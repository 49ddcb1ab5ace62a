// Stand-in for the app's backend (used by the tests and the start command): the account
// endpoints - register, log in, token refresh, /me, device ban and update checks, device
// fingerprint and integrity reports, password reset by mailed code, account status, push-device
// registration, profile and profile photo.
package stubserver;

import static stubserver.Http.fail;
import static stubserver.Http.obj;

import java.util.Locale;
import org.json.JSONObject;

final class Accounts {
    private Accounts() {
    }

    static final String BANNED = "Your account has been banned.";
    private static final int MAX_PHOTO_BYTES = 2 * 1024 * 1024;

    /** POST /register_v2.php, form-urlencoded. */
    static JSONObject register(State s, Http.Req r) {
        String username = r.str("username");
        String password = r.str("password");
        String email = r.str("email");
        String phone = r.str("phone");
        String deviceId = r.str("deviceid");
        String referred = r.str("referedperson");
        if (username.length() < 3 || !username.matches("[A-Za-z0-9_.]+")) {
            throw fail(400, "Username must be at least 3 letters, digits, '_' or '.'");
        }
        if (password.length() < 6) {
            throw fail(400, "Password must be at least 6 characters");
        }
        if (!validEmail(email)) {
            throw fail(400, "Invalid email address");
        }
        if (phone.isEmpty()) {
            throw fail(400, "Phone number is required");
        }
        if (s.bannedDevices.contains(deviceId) || s.bannedDevices.contains(r.str("hardware_hash"))) {
            throw fail(403, "This device has been banned.");
        }
        if (taken(s, username, 0)) {
            throw fail(409, "Username already exists");
        }
        if (emailTaken(s, email, 0)) {
            throw fail(409, "Email already registered");
        }
        State.User referer = null;
        if (!referred.isEmpty()) {
            referer = s.findUser(referred);
            if (referer == null || !referer.username.equalsIgnoreCase(referred)) {
                throw fail(400, "Referral username not found");
            }
        }
        State.User u = new State.User();
        for (State.User other : s.users.values()) {
            u.id = Math.max(u.id, other.id);
        }
        u.id++;
        u.username = username;
        u.password = password;
        u.email = email;
        u.phone = phone;
        u.refererId = referer == null ? 0 : referer.id;
        s.users.put(u.id, u);
        JSONObject answer = s.newSession(u);
        Http.put(answer, "success", true);
        Http.put(answer, "device_id", deviceId.isEmpty() ? "device-" + u.id : deviceId);
        Http.put(answer, "username", u.username);
        Http.put(answer, "user_id", u.id);
        return answer;
    }

    /** POST /auth_login_v2.php, signed. Refusals are HTTP 200 with `error` (the app shows it). */
    static JSONObject login(State s, Http.Req r) {
        String username = r.str("username");
        String password = r.param("password") == null ? "" : r.param("password");
        if (username.isEmpty() || password.isEmpty()) {
            return obj("success", false, "error", "Username and password are required");
        }
        State.User u = s.findUser(username);
        if (u == null || !u.password.equals(password)) {
            return obj("success", false, "error", "Invalid username or password");
        }
        if (u.banned) {
            return obj("success", false, "error", BANNED);
        }
        JSONObject answer = s.newSession(u);
        Http.put(answer, "success", true);
        Http.put(answer, "device_id", r.str("device_id").isEmpty() ? "device-" + u.id : r.str("device_id"));
        Http.put(answer, "username", u.username);
        Http.put(answer, "user_id", u.id);
        Http.put(answer, "message", "Login successful");
        return answer;
    }

    /** POST /auth_refresh_v2.php, signed: rotates the pair; the old refresh token dies. */
    static JSONObject refresh(State s, Http.Req r) {
        String old = r.str("refresh_token");
        State.Token t = s.live(old, true);
        if (t == null) {
            throw StubServer.unauthorized("Invalid or expired refresh token");
        }
        State.User u = s.users.get(t.userId);
        if (u == null || u.banned) {
            throw new Http.Fail(403, obj("success", false, "error", BANNED));
        }
        s.tokens.remove(old);
        return obj("success", true,
                "access_token", s.issue(u.id, t.session, false),
                "refresh_token", s.issue(u.id, t.session, true),
                "device_id", r.str("device_id"),
                "expires_in", State.ACCESS_TOKEN_MILLIS / 1000);
    }

    /** GET /me.php. */
    static JSONObject me(State s, Http.Req r) {
        State.User u = r.user;
        return obj("success", true, "user", obj("user_id", u.id, "username", u.username, "email", u.email,
                "phone", u.phone));
    }

    /** POST /check_ban_v2.php, signed: a banned Android id or hardware hash. */
    static JSONObject checkBan(State s, Http.Req r) {
        if (s.bannedDevices.contains(r.str("android_id")) || s.bannedDevices.contains(r.str("hardware_hash"))) {
            return obj("success", false, "banned", true, "message", "This device has been banned from using the app.");
        }
        return obj("success", true, "banned", false, "source", "device_check");
    }

    /** GET /get_app_update.php. */
    static JSONObject appUpdate(State s, Http.Req r) {
        String message = s.maintenance ? s.maintenanceMessage : "Version " + s.appVersion + " is available.";
        return obj("success", true, "update_info", obj(
                "appversion", s.appVersion,
                "appmaintenance", s.maintenance,
                "message", message,
                "applink", s.base + "/download/app-" + s.appVersion + ".apk",
                "changes", s.appChanges,
                "timeanddate", State.stamp(s.loadedAt)));
    }

    /** POST /device_fingerprint.php, signed + Bearer. */
    static JSONObject fingerprint(State s, Http.Req r) {
        r.user.fingerprint = r.json == null ? new JSONObject() : r.json;
        return obj("success", true, "fingerprint_stored", true);
    }

    /** POST /integrity_check.php: the SecurityDetector report. */
    static JSONObject integrity(State s, Http.Req r) {
        s.integrityReports.add(r.json == null ? new JSONObject() : r.json);
        return obj("success", true, "message", "Report stored");
    }

    /** POST /password_reset_secure.php, signed + API-Key: send_otp, verify_otp, reset_password. */
    static JSONObject passwordReset(State s, Http.Req r) {
        String action = r.str("action");
        String email = r.str("email").toLowerCase(Locale.ROOT);
        switch (action) {
            case "send_otp": {
                if (!validEmail(email)) {
                    return obj("ok", false, "msg", "Invalid email address");
                }
                State.User u = s.findUser(email);
                if (u == null || !u.email.equalsIgnoreCase(email)) {
                    return obj("ok", false, "msg", "Email not registered");
                }
                if (u.banned) {
                    return obj("ok", false, "msg", "Your account is suspended");
                }
                State.Otp last = s.otps.get(email);
                if (last != null && State.now() - last.sentAt < State.OTP_RESEND_MILLIS) {
                    throw new Http.Fail(429, obj("ok", false,
                            "msg", "Please wait 60 seconds before requesting a new code"));
                }
                State.Otp otp = new State.Otp();
                otp.userId = u.id;
                otp.code = State.randomDigits(6);
                otp.sentAt = State.now();
                otp.expiresAt = otp.sentAt + State.OTP_MILLIS;
                s.otps.put(email, otp);
                s.sendMail(u.email, "Your password reset code", otp.code,
                        "Hello " + u.username + ", your password reset code is " + otp.code
                                + ". It is valid for 10 minutes.");
                return obj("ok", true, "msg", "OTP sent to your email");
            }
            case "verify_otp": {
                State.Otp otp = validOtp(s, email, r.str("otp"));
                if (otp == null) {
                    return obj("ok", false, "msg", "Invalid or expired OTP");
                }
                State.User u = s.users.get(otp.userId);
                return obj("ok", true, "msg", "OTP verified", "user_id", u.id, "username", u.username);
            }
            case "reset_password": {
                String password = r.param("new_password") == null ? "" : r.param("new_password");
                if (password.length() < 6) {
                    return obj("ok", false, "msg", "Password must be at least 6 characters");
                }
                State.Otp otp = validOtp(s, email, r.str("otp"));
                if (otp == null || otp.userId != r.integer("user_id", -1)) {
                    return obj("ok", false, "msg", "Invalid session. Please request a new code.");
                }
                State.User u = s.users.get(otp.userId);
                u.password = password;
                otp.expiresAt = 0; // used up; the 60 s resend rule still holds
                s.endSessions(u.id, 0);
                return obj("ok", true, "msg", "Password updated successfully");
            }
            default:
                throw new Http.Fail(400, obj("ok", false, "msg", "Unknown action"));
        }
    }

    private static State.Otp validOtp(State s, String email, String code) {
        State.Otp otp = s.otps.get(email);
        return otp != null && otp.expiresAt > State.now() && otp.code.equals(code) ? otp : null;
    }

    /** POST /check_user_status.php. */
    static JSONObject userStatus(State s, Http.Req r) {
        return obj("success", true, "status", r.user.banned ? "ban" : "active");
    }

    /** POST /register_device.php: the push (OneSignal) id of the caller's device. */
    static JSONObject registerDevice(State s, Http.Req r) {
        String pushId = r.str("one_signal_id");
        if (pushId.isEmpty()) {
            throw fail(400, "one_signal_id is required");
        }
        if (r.integer("user_id", r.user.id) != r.user.id) {
            throw fail(403, "user_id does not match the token");
        }
        if (!r.user.pushIds.contains(pushId)) {
            r.user.pushIds.add(pushId);
        }
        return obj("success", true, "message", "Device registered");
    }

    /** POST /fetch_user_update.php: fetch_user, update_profile, update_password. */
    static JSONObject profile(State s, Http.Req r) {
        State.User u = r.user;
        switch (r.str("action")) {
            case "fetch_user":
                return obj("success", true, "user", userJson(s, u));
            case "update_profile": {
                String username = r.str("username");
                String email = r.str("email");
                String phone = r.str("phone");
                if (username.isEmpty() && email.isEmpty() && phone.isEmpty()) {
                    return obj("success", false, "error", "Nothing to update");
                }
                if (!username.isEmpty() && (username.length() < 3 || !username.matches("[A-Za-z0-9_.]+"))) {
                    return obj("success", false, "error", "Username must be at least 3 letters, digits, '_' or '.'");
                }
                if (!username.isEmpty() && taken(s, username, u.id)) {
                    return obj("success", false, "error", "Username already taken");
                }
                if (!email.isEmpty() && !validEmail(email)) {
                    return obj("success", false, "error", "Invalid email address");
                }
                if (!email.isEmpty() && emailTaken(s, email, u.id)) {
                    return obj("success", false, "error", "Email already registered");
                }
                if (!username.isEmpty()) {
                    u.username = username;
                }
                if (!email.isEmpty()) {
                    u.email = email;
                }
                if (!phone.isEmpty()) {
                    u.phone = phone;
                }
                return obj("success", true, "message", "Profile updated successfully", "user", userJson(s, u));
            }
            case "update_password": {
                String current = r.param("current_password") == null ? "" : r.param("current_password");
                String next = r.param("new_password") == null ? "" : r.param("new_password");
                if (!u.password.equals(current)) {
                    return obj("success", false, "error", "Current password is incorrect");
                }
                if (next.length() < 6) {
                    return obj("success", false, "error", "New password must be at least 6 characters");
                }
                u.password = next;
                // Other sessions end; this one keeps its refresh token and gets a new access token.
                int session = s.tokens.get(r.token).session;
                s.endSessions(u.id, session);
                s.tokens.remove(r.token);
                return obj("success", true, "message", "Password updated successfully",
                        "new_access_token", s.issue(u.id, session, false));
            }
            default:
                throw fail(400, "Unknown action");
        }
    }

    static JSONObject userJson(State s, State.User u) {
        return obj("user_id", u.id, "username", u.username, "phone", u.phone, "email", u.email,
                "profile_photo_url", s.photoUrl(u));
    }

    /** POST /upload_profile_photo.php, multipart part `photo`. */
    static JSONObject uploadPhoto(State s, Http.Req r) {
        Http.Part part = Http.multipart(r, "photo");
        if (part == null || part.data.length == 0) {
            throw fail(400, "No photo uploaded");
        }
        String type = part.contentType == null ? "" : part.contentType.toLowerCase(Locale.ROOT);
        String ext;
        if (type.equals("image/jpeg") || type.equals("image/jpg")) {
            ext = "jpg";
        } else if (type.equals("image/png")) {
            ext = "png";
        } else if (type.equals("image/webp")) {
            ext = "webp";
        } else {
            throw fail(400, "Only JPG, PNG or WEBP images are allowed");
        }
        if (part.data.length > MAX_PHOTO_BYTES) {
            throw fail(400, "Photo must be 2 MB or smaller");
        }
        State.User u = r.user;
        String name = "u" + u.id + "-" + (s.uploads.size() + 1) + "." + ext;
        s.uploads.put(name, new State.Upload(type.equals("image/jpg") ? "image/jpeg" : type, part.data));
        u.photo = name;
        return obj("success", true, "message", "Profile photo updated", "profile_photo_url", s.photoUrl(u));
    }

    private static boolean validEmail(String email) {
        return email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+");
    }

    private static boolean taken(State s, String username, int exceptId) {
        for (State.User u : s.users.values()) {
            if (u.id != exceptId && u.username.equalsIgnoreCase(username)) {
                return true;
            }
        }
        return false;
    }

    private static boolean emailTaken(State s, String email, int exceptId) {
        for (State.User u : s.users.values()) {
            if (u.id != exceptId && u.email.equalsIgnoreCase(email)) {
                return true;
            }
        }
        return false;
    }
}
