package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import static standin.StandInServer.ok;

/** Money: an account's timeline of notes and the income / expense report by category, both from the stored notes. */
final class Wallets {
    private Wallets() {
    }

    static final String N = "tblNoteMoneys";

    static void register(StandInServer s) {
        s.lists.put("timelinemoney_b", Wallets::timeline);
        s.lists.put("report_tasks", Wallets::report);
    }

    /** Server ms of a report time R ("MM/dd/yyyy HH:mm:ss", company local); def when absent. */
    static long r(Company c, String t, long def) {
        try {
            return new SimpleDateFormat("MM/dd/yyyy HH:mm:ss").parse(t.trim()).getTime() - c.offset;
        } catch (ParseException e) {
            return def;
        }
    }

    /** Live notes in the range of parts "from"/"to" that touch the account (-1 all). */
    static List<JsonObject> notes(StandInServer.Req r) {
        Company c = r.c;
        long from = r(c, r.get("from"), Long.MIN_VALUE), to = r(c, r.get("to"), Long.MAX_VALUE), acc = r.num("accountid", -1);
        List<JsonObject> l = new ArrayList<>();
        for (JsonObject n : c.list(N, -1)) {
            long t = c.parse(Core.str(n, "inotetime"));
            if (t >= from && t <= to && (acc < 0 || n.get("accountid").getAsLong() == acc || n.get("toaccountid").getAsLong() == acc)) l.add(n);
        }
        return l;
    }

    /** Notes newest first, 24 a page, by account and task (-1 = all). */
    static JsonObject timeline(StandInServer.Req r) {
        Company c = r.c;
        long task = r.num("taskid", -1);
        List<JsonObject> l = new ArrayList<>();
        for (JsonObject n : notes(r)) if (task < 0 || n.get("taskid").getAsLong() == task) l.add(n);
        l.sort((a, b) -> a.get("inotetime").equals(b.get("inotetime")) ? Long.compare(b.get("noteid").getAsLong(), a.get("noteid").getAsLong())
                : Long.compare(c.parse(Core.str(b, "inotetime")), c.parse(Core.str(a, "inotetime"))));
        JsonObject o = ok();
        o.add("list", Core.rows(c, N, Core.page(l, (int) r.num("page", 0), 24)));
        o.addProperty("iservertime", c.now());
        return o;
    }

    /** Every category with its sum over the range, plus -3 (sales from orders) and -2 (import costs from bills); all on page 0. */
    static JsonObject report(StandInServer.Req r) {
        Company c = r.c;
        List<JsonObject> tasks = new ArrayList<>();
        if (r.num("page", 0) == 0) {
            tasks.add(Company.obj("{taskid:-3,groupid:-3,taskname:'',money:0,status:ON}"));
            tasks.add(Company.obj("{taskid:-2,groupid:-2,taskname:'',money:0,status:ON}"));
            for (JsonObject t : c.list("tblTasks", -1)) {
                JsonObject o = t.deepCopy();
                o.addProperty("money", 0);
                tasks.add(o);
            }
            for (JsonObject n : notes(r)) {
                long id = n.get("orderid").getAsLong() >= 0 ? -3 : n.get("billid").getAsLong() >= 0 && n.get("inorout").getAsInt() == 1 ? -2 : n.get("taskid").getAsLong();
                for (JsonObject t : tasks)
                    if (t.get("taskid").getAsLong() == id) t.addProperty("money", t.get("money").getAsDouble() + n.get("totalmoney").getAsDouble());
            }
        }
        JsonObject o = ok();
        o.add("groups", new JsonArray());
        JsonArray a = new JsonArray();
        tasks.forEach(a::add);
        o.add("tasks", a);
        o.addProperty("iservertime", c.now());
        return o;
    }
}
