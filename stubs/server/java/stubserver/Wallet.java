// Stand-in for the app's backend (used by the tests and the start command): wallet endpoints -
// balance, payment numbers, add money by transaction id, history, withdraw settings and requests -
// plus the refer message and the developer page.
package stubserver;

import static stubserver.Http.fail;
import static stubserver.Http.obj;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Answers wallet requests from the shared in-memory State and the caller attached to the request,
 * always as JSON objects whose success flag reports the outcome; only a request to add money with
 * no id or method throws instead. Adding money takes the last payment that matches both the id and
 * the method (ignoring case), credits its amount to the balance, and stores the caller's id on the
 * payment so a repeat is refused. Withdrawing deducts from the withdrawable amount and counts
 * today's Withdraw rows against the daily limit. Both actions append a history row, which the
 * history request reads back newest first.
 */
final class Wallet {
    private Wallet() {
    }

    /** GET /get_wallet_balance.php (field names of the app's WalletEntity). */
    static JSONObject balance(State s, Http.Req r) {
        State.User u = r.user;
        return obj("success", true, "wallet", obj("user_id", u.id, "username", u.username,
                "amountwon", u.amountWon, "balance", u.balance, "bonus", u.bonus, "kill", u.kills,
                "paid", u.paid, "totalplayed", u.totalPlayed, "transaction", u.transactions,
                "withdrawableamount", u.withdrawable, "referer_id", u.refererId));
    }

    /** GET /paymentinstruction.php */
    static JSONObject paymentInstruction(State s, Http.Req r) {
        JSONArray list = new JSONArray().put(s.paymentInfo);
        return obj("success", true, "data", list);
    }

    /**
     * POST /addmoneyauto.php {txnid, method}: credits a matching unused incoming payment once.
     * An unknown or used id is refused with `success: false, error` (HTTP 200); a request without
     * id or method is HTTP 400.
     */
    static JSONObject addMoney(State s, Http.Req r) {
        String txnid = r.str("txnid");
        String method = r.str("method");
        if (txnid.isEmpty() || method.isEmpty()) {
            throw fail(400, "Transaction ID and method are required");
        }
        State.Payment found = null;
        for (State.Payment p : s.payments) {
            if (p.txnid.equalsIgnoreCase(txnid) && p.method.equalsIgnoreCase(method)) {
                found = p;
            }
        }
        if (found == null) {
            return obj("success", false, "error",
                    "No " + method + " payment with transaction ID " + txnid + " was found");
        }
        if (found.usedBy != 0) {
            return obj("success", false, "error", "This transaction ID has already been used");
        }
        State.User u = r.user;
        found.usedBy = u.id;
        u.balance += found.amount;
        u.transactions++;
        s.addHistory(u, "AddMoney", found.txnid, found.amount, "Success", found.method, found.sender, State.now());
        return obj("success", true, "message", found.amount + " TK has been added to your balance.",
                "amount", found.amount, "balance", u.balance);
    }

    /** POST /get_myhistory.php {type, limit, page}: the caller's rows of that type, newest first. */
    static JSONObject history(State s, Http.Req r) {
        String type = r.str("type");
        if (!type.equals("AddMoney") && !type.equals("MatchEntry") && !type.equals("Withdraw")) {
            return obj("success", false, "error", "type must be AddMoney, MatchEntry or Withdraw");
        }
        List<State.HistoryRow> rows = new ArrayList<>();
        for (int i = s.history.size() - 1; i >= 0; i--) { // newest first, also among equal times
            State.HistoryRow h = s.history.get(i);
            if (h.userId == r.user.id && h.type.equals(type)) {
                rows.add(h);
            }
        }
        rows.sort((a, b) -> Long.compare(b.time, a.time));
        JSONObject answer = Matches.page(r, rows, "history", h -> obj("txnid", h.txnid, "amount", h.amount,
                "status", h.status, "timeanddate", State.stamp(h.time), "method", h.method,
                "mobilenumber", h.mobile));
        Http.put(answer, "type", type);
        return answer;
    }

    private static int withdrawalsToday(State s, State.User u) {
        int n = 0;
        for (State.HistoryRow h : s.history) {
            if (u != null && h.userId == u.id && h.type.equals("Withdraw") && State.isToday(h.time)) {
                n++;
            }
        }
        return n;
    }

    /** GET /withdraw_settings.php (API-Key; with a Bearer token, today's use of the caller). */
    static JSONObject withdrawSettings(State s, Http.Req r) {
        int used = withdrawalsToday(s, r.user);
        return obj("success", true, "minimum_withdraw_amount", s.minWithdraw,
                "daily_withdraw_request_limit", s.dailyWithdrawLimit,
                "daily_withdraw_request_used", used,
                "daily_withdraw_request_remaining", Math.max(0, s.dailyWithdrawLimit - used));
    }

    /**
     * POST /request_withdraw_yes.php {mobile_number, amount, method}: takes the amount from the
     * withdrawable winnings; `data` is the JSON text {"user_id","txnid","amount"}.
     */
    static JSONObject withdraw(State s, Http.Req r) {
        State.User u = r.user;
        String method = r.str("method");
        String number = r.str("mobile_number");
        int amount = r.integer("amount", 0);
        String m = method.toLowerCase(Locale.ROOT);
        if (!m.equals("bkash") && !m.equals("nagad") && !m.equals("rocket")) {
            return obj("success", false, "error", "Choose bKash, Nagad or Rocket");
        }
        if (!number.matches("\\+?[0-9]{10,14}")) {
            return obj("success", false, "error", "Enter a valid mobile number");
        }
        if (amount < s.minWithdraw) {
            return obj("success", false, "error", "Minimum withdraw amount is " + s.minWithdraw + " TK");
        }
        if (s.dailyWithdrawLimit > 0 && withdrawalsToday(s, u) >= s.dailyWithdrawLimit) {
            return obj("success", false, "error",
                    "Daily withdraw request limit reached (" + s.dailyWithdrawLimit + " per day)");
        }
        if (amount > u.withdrawable) {
            return obj("success", false, "error",
                    "Insufficient withdrawable balance (" + u.withdrawable + " TK available)");
        }
        u.withdrawable -= amount;
        u.transactions++;
        String txnid = s.newTxnId("WD");
        s.addHistory(u, "Withdraw", txnid, amount, "Pending", method, number, State.now());
        String data = obj("user_id", u.id, "txnid", txnid, "amount", amount).toString();
        return obj("success", true, "message", "Withdraw request submitted", "data", data);
    }

    /** GET /referinformation.php. */
    static JSONObject referInformation(State s, Http.Req r) {
        return obj("success", true, "data",
                new JSONArray().put(obj("status", "active", "refermessage", s.referMessage)));
    }

    /** GET /developers.php: HTML. */
    static JSONObject developers(State s, Http.Req r) {
        return obj("success", true, "data", s.developerHtml);
    }
}
