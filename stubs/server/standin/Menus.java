package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import static standin.StandInServer.fail;
import static standin.StandInServer.ok;

/**
 * Menu photos (RES_UPLOAD key "uploadmenuphoto": the image is kept where serverphoto serves it and named on the item) and
 * recipes: a product's links to materials are one set, edited from the product (tblMenuItems "materials") or from the
 * material (tblMaterials "menuitems").
 */
final class Menus {
    private Menus() {
    }

    static void register(StandInServer s) {
        StandInServer.Action up = s.actions.get("RES_UPLOAD");
        s.actions.put("RES_UPLOAD", r -> {
            if (r.get("key").equals("uploadmenuphoto")) return photo(s, r);
            JsonObject o = up.run(r);
            JsonElement d = Lenient.parse(r.get("data"));
            if (r.get("key").equals("tblMaterials") && o.get("status").getAsInt() == 0 && d.getAsJsonObject().has("menuitems"))
                link(r.c, o.get("idd").getAsLong(), d.getAsJsonObject().getAsJsonArray("menuitems"));
            return o;
        });
    }

    /** Each product's link to this material becomes the one in the material's list, or goes. */
    static void link(Company c, long material, JsonArray links) {
        for (JsonObject m : c.list("tblMenuItems", -1)) {
            JsonArray was = m.getAsJsonArray("materials"), now = new JsonArray();
            for (JsonElement e : was) if (e.getAsJsonObject().get("materialid").getAsLong() != material) now.add(e);
            for (JsonElement e : links)
                if (e.getAsJsonObject().get("menuitemid").getAsLong() == m.get("menuitemid").getAsLong()) {
                    e.getAsJsonObject().addProperty("materialid", material);
                    now.add(e);
                }
            if (!now.equals(was)) {
                m.add("materials", now);
                c.put("tblMenuItems", m);
            }
        }
    }

    static JsonObject photo(StandInServer s, StandInServer.Req r) {
        String name = r.get("photoname");
        byte[] image = r.files.get("image");
        JsonObject m = r.c.get("tblMenuItems", r.num("menuitemid", -1));
        if (m == null || image == null || name.length() <= 5 || name.contains("/")) return fail("invalid data");
        s.files.put("/files/menuphoto/" + name.substring(0, 5) + "/" + name, image);
        m.addProperty("photoname", name);
        r.c.put("tblMenuItems", m);
        return ok();
    }
}
