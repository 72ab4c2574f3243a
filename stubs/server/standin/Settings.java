package standin;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import javax.imageio.ImageIO;

import static standin.StandInServer.fail;
import static standin.StandInServer.ok;

/** The company profile, its QR picture, and the checks on user accounts. */
final class Settings {
    private Settings() {
    }

    static void register(StandInServer s) {
        s.actions.put("RES_COMPANYPROFILE", Settings::profile);
        StandInServer.Action upload = s.actions.get("RES_UPLOAD");
        s.actions.put("RES_UPLOAD", r -> r.get("key").equals("QRCOM") ? qr(s, r) : r.get("key").equals("tblWorkers") ? worker(s, r, upload) : upload.run(r));
        StandInServer.Action login = s.actions.get("RES_LOGINZAPOS");
        s.actions.put("RES_LOGINZAPOS", r -> token(s, r, login.run(r)));
    }

    /** Keeps the device's push token on the account that logged in. */
    static JsonObject token(StandInServer s, StandInServer.Req r, JsonObject o) {
        if (o.get("status").getAsInt() == 0 && !r.get("devicetoken").isEmpty()) {
            StandInServer.Session ss = s.sessions.get(o.get("keycode").getAsString());
            ss.c.get("tblWorkers", ss.workerId).addProperty("devicetoken", r.get("devicetoken"));
        }
        return o;
    }

    static JsonObject profile(StandInServer.Req r) {
        Company c = r.c;
        long local = c.parse(r.get("localtime"));
        if (local > 0) c.offset = Math.round((local + c.offset - System.currentTimeMillis()) / 900000.0) * 900000;
        for (String k : new String[]{"companyname", "address", "telephone", "fax", "website", "email"}) c.info.addProperty(k, Core.enc(r.get(k)));
        for (String k : new String[]{"currencyunitid", "hourbegin", "taxid"}) c.info.addProperty(k, r.num(k, c.info.get(k).getAsLong()));
        return ok();
    }

    /** Draws the company's code "C|id" as a PNG of black and white squares (its bits, 8 to a row) where the app fetches it. */
    static JsonObject qr(StandInServer s, StandInServer.Req r) throws Exception {
        s.files.put("/files/QRCODE/" + r.c.id + "/QRCOM" + r.c.id + ".png", png("C|" + r.c.id));
        return ok();
    }

    /** The code's bits as a PNG of black and white squares. */
    static byte[] png(String text) throws Exception {
        // Unlike a real QR code, which carries finder patterns and error correction, this picture
        // only lays out the UTF-8 bytes as rows of eight squares inside a one-cell white border,
        // so a QR scanner will not read it; "C|1" has 3 bytes, which gives 10 by 5 cells, or 80 by
        // 40 pixels.
        byte[] code = text.getBytes(StandardCharsets.UTF_8);
        int cell = 8;
        BufferedImage img = new BufferedImage((8 + 2) * cell, (code.length + 2) * cell, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < img.getHeight(); y++)
            for (int x = 0; x < img.getWidth(); x++) {
                int row = y / cell - 1, bit = x / cell - 1;
                boolean on = row >= 0 && row < code.length && bit >= 0 && bit < 8 && (code[row] >> (7 - bit) & 1) == 1;
                img.setRGB(x, y, on ? 0 : 0xFFFFFF);
            }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    /** An account's e-mail is its login: no other live account may have it. */
    static JsonObject worker(StandInServer s, StandInServer.Req r, StandInServer.Action upload) throws Exception {
        JsonElement e = Lenient.parse(r.get("data"));
        if (e != null && e.isJsonObject()) {
            JsonObject w = e.getAsJsonObject();
            String email = Core.str(w, "email").trim();
            boolean gone = "DE".equals(Core.str(w, "status"));
            for (Object[] x : Core.workers(s, email))
                if (!gone && !email.isEmpty() && (x[0] != r.c || ((JsonObject) x[1]).get("workerid").getAsLong() != w.get("workerid").getAsLong()))
                    return fail("This email is already used by another account");
        }
        return upload.run(r);
    }
}
