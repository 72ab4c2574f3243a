/*
 * Robolectric tests of the products screen: categories, groups and products being added, edited,
 * shared, linked to stock and deleted, plus a sold-out item shown in the order screen. Each test
 * signs up a company of the kind in shop, optionally uploads rows, logs in and drives the views.
 * Results are checked by downloading the company's data from the test server. The tests find views
 * with their own visibility-aware search: top keeps the last visible match, so an open popup wins
 * over the screen beneath it. The tests call newSecond before every add because the app takes new
 * ids from the current second.
 */
package obronor.com.products;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import obronor.com.DBAsync.Base.MyLogin;
import obronor.com.DBAsync.DataMaterials;
import obronor.com.DBAsync.DataSales;
import obronor.com.DBAsync.DataStores;
import obronor.com.DBAsync.DataUnits;
import obronor.com.DBAsync.MyMenus;
import obronor.com.Harness;
import obronor.com.restaurant.R;

public class MenusTest extends Harness {
    /**
     * The company signed up by logInWith, or by a test itself. row and material download that
     * company's data with it.
     */
    String email;
    Activity pos; // the activity in front
    /**
     * logInWith reads this at sign-up, so a test that wants a retail shop sets it before opening
     * the products screen.
     */
    int shop = 2; // a restaurant; 3 = a retail shop, whose POS opens on the order

    /**
     * A fresh app process for the caches these screens read: the app keeps them across logins and
     * never reloads an empty cache left by an earlier company.
     */
    @Before
    public void freshCaches() throws Exception {
        // products() treats MyMenus categories being non-null as a finished load. That only holds
        // once the cached instance from an earlier test is dropped.
        forget(MyMenus.class, DataUnits.class, DataSales.class, DataStores.class, DataMaterials.class);
    }

    /** The products screen of a fresh restaurant whose server already holds these rows (upload key, row). */
    void openProducts(String... rows) throws Exception {
        logInWith(rows);
        products();
    }

    /**
     * rows holds pairs of upload key then row JSON. For example ("tblUnits", "{unitid:7,...}",
     * "tblSales", "{...}") makes two uploads at i = 0 and i = 2. An odd count runs past the end on
     * rows[i + 1].
     */
    void logInWith(String... rows) throws Exception {
        email = signUp(newEmail(), "secret1", shop);
        for (int i = 0; i < rows.length; i += 2)
            up(email, rows[i], rows[i + 1]);
        pos = logIn(email, "secret1");
    }

    void products() {
        click(pos, R.id.vTap3);
        // The screen opens before its data, so the test waits for both the add-category button and
        // the loaded categories.
        waitFor(() -> pos.findViewById(R.id.bAddCatGroup) != null && MyMenus.getInstance().categories != null);
    }

    /** The view with this id on the screen in front (the popup the user last opened). */
    View top(int id) {
        // The one-element array lets the recursion hand back a result. Each match overwrites it,
        // so the match found last in depth-first order is returned.
        View[] r = new View[1];
        front(pos.getWindow().getDecorView(), id, r);
        return r[0];
    }

    static void front(View v, int id, View[] r) {
        // A view that is not VISIBLE stops the descent, so views of hidden screens and closed
        // panels never match.
        if (v.getVisibility() != View.VISIBLE) return;
        if (v.getId() == id) r[0] = v;
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) front(((ViewGroup) v).getChildAt(i), id, r);
    }

    void tap(int id) {
        top(id).performClick();
    }

    void touch(int id) {
        // Only an ACTION_UP at (0, 0) is sent, for views that act on a touch release rather than
        // on a click listener.
        top(id).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
    }

    void fill(int id, String text) {
        ((TextView) top(id)).setText(text);
    }

    /** The visible text view showing this text under root, or null. */
    static View findVisible(View root, String text) {
        if (root.getVisibility() != View.VISIBLE) return null;
        // contentEquals compares the characters of any CharSequence, so styled text still matches
        // by content.
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText())) return root;
        if (root instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
            View v = findVisible(((ViewGroup) root).getChildAt(i), text);
            if (v != null) return v;
        }
        return null;
    }

    /** Taps the row showing this text as a user would: a list row, a clickable row or a touch row. */
    static void tapText(View root, String text) {
        View[] f = new View[1];
        // The found view is stored through the array because the lambda cannot assign a local, and
        // the wait covers rows that render late.
        waitFor(() -> (f[0] = findVisible(root, text)) != null);
        View v = f[0];
        // The climb goes from the text upward. At each level a parent that is an AdapterView gets
        // an item click at this view's position. Otherwise a view with click listeners is clicked.
        // Otherwise the climb stops at the first view that consumes a touch release. If none does,
        // it ends silently at the root.
        for (; v.getParent() instanceof View; v = (View) v.getParent()) {
            if (v.getParent() instanceof AdapterView) {
                AdapterView<?> l = (AdapterView<?>) v.getParent();
                l.performItemClick(v, l.getPositionForView(v), 0);
                return;
            }
            if (v.hasOnClickListeners()) {
                v.performClick();
                return;
            }
            if (v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0))) return;
        }
    }

    static void pick(String text) {
        // A dialog has to be open, since the latest dialog's window is searched.
        tapText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), text);
    }

    /** The app makes new ids from the clock's second: a user never adds two records within one. */
    static void newSecond() {
        // Suppose the call comes at millisecond 41900. now is 41, and the wait lasts until the
        // clock reaches 42000, so two adds never share an id.
        long now = System.currentTimeMillis() / 1000;
        waitFor(() -> System.currentTimeMillis() / 1000 != now);
    }

    /** Gives a request the app might (wrongly) have queued the time to reach the server. */
    static void idle() {
        // This waits out a full second of wall time so that a request the app may still send can
        // land before the caller checks the server.
        long end = System.currentTimeMillis() + 1000;
        waitFor(() -> System.currentTimeMillis() > end);
    }

    /** What the server holds: every row of the menus (deleted ones too) with this name in this list. */
    JsonObject row(String list, String key, String name) {
        JsonObject o;
        try {
            // The early fromtime makes the download return every row since then, deleted ones
            // included. Checked exceptions are wrapped so that this can run inside waitFor
            // lambdas.
            o = JsonParser.parseString(server.call(email, "RES_DOWNLOAD", Map.of("key", "menus", "fromtime", "00:00 01/01/2000"))).getAsJsonObject();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        // The first row whose field equals name is returned, compared in stored form, so a name
        // with a space is looked up as "Cold#20drinks". null means no such row, which the
        // duplicate-code test relies on.
        for (JsonElement e : o.getAsJsonArray(list)) if (e.getAsJsonObject().get(key).getAsString().equals(name)) return e.getAsJsonObject();
        return null;
    }

    View screen(int id) {
        // Unlike top, this is a plain id lookup on the activity, without the visibility filter.
        return pos.findViewById(id);
    }

    /** Adds a category from the products screen and selects it. */
    int addCategory(String name) throws Exception {
        newSecond();
        click(pos, R.id.bAddCatGroup);
        fill(R.id.tfName, name);
        tap(R.id.bSave);
        waitFor(() -> findVisible(screen(R.id.scroll), name) != null);
        // Selecting the new category makes it the parent of the groups added next. Its id is then
        // read from the server row.
        tapText(screen(R.id.scroll), name);
        return row("categories", "categoriesname", name).get("categoriesid").getAsInt();
    }

    /** A view in the list row that shows this text. */
    static View inRow(View list, String text, int id) {
        waitFor(() -> findVisible(list, text) != null);
        View v = findVisible(list, text);
        while (!(v.getParent() instanceof AdapterView)) v = (View) v.getParent();
        return v.findViewById(id);
    }

    void editGroup(String name) {
        inRow(screen(R.id.table), name, R.id.bEdit).performClick();
    }

    void addGroup(String name) {
        newSecond();
        click(pos, R.id.bAddGroup);
        fill(R.id.tfName, name);
        tap(R.id.bSave);
        // The group is created under whichever category is selected, and shows up in the group
        // list.
        waitFor(() -> findVisible(screen(R.id.tableGroup), name) != null);
    }

    /** Opens a new product, fills its name, code and price and picks its group. */
    void newProduct(String name, String code, String price, String group) {
        newSecond();
        click(pos, R.id.bAdd);
        fill(R.id.tfName, name);
        fill(R.id.tfNo, code);
        fill(R.id.tfPrice, price);
        tap(R.id.vGroup);
        // The editor stays open after this, so callers set type, unit, stock or toppings before
        // saving.
        pick(group);
    }

    JsonObject saved(String name) throws Exception {
        waitFor(() -> findVisible(screen(R.id.table), name) != null);
        return row("menus", "menuname", name);
    }

    /** What the server holds for the materials (stock goods). */
    JsonObject material(String name) throws Exception {
        // The materials download is by page and only page 0 is searched, which is enough for the
        // few materials a test creates.
        for (JsonElement e : JsonParser.parseString(server.call(email, "RES_DOWNLOAD", Map.of("key", "materials", "page", "0"))).getAsJsonObject().getAsJsonArray("materials"))
            if (e.getAsJsonObject().get("materialname").getAsString().equals(name)) return e.getAsJsonObject();
        return null;
    }

    @Test
    public void categoriesAreAddedRenamedSharedAndDeleted() throws Exception {
        pos = logIn(email = signUp(newEmail(), "secret1", 2), "secret1");
        click(pos, R.id.vTap4); // the departments are listed (and loaded) under Settings, users
        waitFor(() -> pos.findViewById(R.id.vQuanLyTaiKhoan) != null);
        click(pos, R.id.vQuanLyTaiKhoan);
        // The departments have to be loaded here before the share popup can offer "Admin".
        waitFor(() -> findVisible(pos.getWindow().getDecorView(), "Admin") != null);
        products();
        click(pos, R.id.bAddCatGroup);
        fill(R.id.tfName, "Drinks");
        tap(R.id.bSave);
        waitFor(() -> findVisible(pos.findViewById(R.id.scroll), "Drinks") != null);
        // A category that is not shared is stored with partid -1.
        assertEquals(-1, row("categories", "categoriesname", "Drinks").get("partid").getAsInt());

        tapText(pos.findViewById(R.id.scroll), "Drinks");
        click(pos, R.id.bEditCategories);
        fill(R.id.tfName, "Cold drinks");
        tap(R.id.vSharePart);
        pick("Admin");
        assertEquals("Admin", ((TextView) top(R.id.lbByPartName)).getText().toString());
        tap(R.id.bSave);
        waitFor(() -> findVisible(pos.findViewById(R.id.scroll), "Cold drinks") != null);
        // After sharing with Admin, partid is 1. The renamed row is looked up by its stored name,
        // with #20 for the space.
        assertEquals(1, row("categories", "categoriesname", "Cold#20drinks").get("partid").getAsInt());

        click(pos, R.id.bEditCategories);
        tap(R.id.bDel);
        ShadowDialog.getLatestDialog().findViewById(R.id.mTapOk).performClick();
        waitFor(() -> findVisible(pos.findViewById(R.id.scroll), "Cold drinks") == null);
        // Deleting keeps the row on the server with status DE, which the full download still
        // returns.
        assertEquals("DE", row("categories", "categoriesname", "Cold#20drinks").get("status").getAsString());
    }

    @Test
    public void groupsAreAddedMovedAndDeleted() throws Exception {
        openProducts();
        // Food is added last and so stays selected, and the group added next goes under it.
        int lunch = addCategory("Lunch"), food = addCategory("Food");
        click(pos, R.id.bAddGroup);
        fill(R.id.tfName, "Soups");
        tap(R.id.bSave);
        waitFor(() -> findVisible(screen(R.id.tableGroup), "Soups") != null);
        assertEquals(food, row("groups", "menugroupname", "Soups").get("categoriesid").getAsInt());

        editGroup("Soups");
        tap(R.id.vCategories);
        pick("Lunch");
        tap(R.id.bSave);
        // After the move the group leaves both lists, because Food is still the selected category.
        waitFor(() -> findVisible(screen(R.id.tableGroup), "Soups") == null && findVisible(screen(R.id.table), "Soups") == null);
        assertEquals(lunch, row("groups", "menugroupname", "Soups").get("categoriesid").getAsInt());

        tapText(screen(R.id.scroll), "Lunch");
        editGroup("Soups");
        tap(R.id.bDel);
        ShadowDialog.getLatestDialog().findViewById(R.id.mTapOk).performClick();
        waitFor(() -> findVisible(screen(R.id.table), "Soups") == null);
        assertEquals("DE", row("groups", "menugroupname", "Soups").get("status").getAsString());
    }

    @Test
    public void productIsSavedWithItsUnitDiscountPhotoAndToppingThenDeleted() throws Exception {
        // The uploaded rows give unit 7 "Slice" and sale 8 "Happy hour", which are picked by name
        // below.
        openProducts("tblUnits", "{unitid:7,unitname:Slice}", "tblSales", "{saleid:8,salename:Happy#20hour,salevalue:10}");
        addCategory("Food");
        addGroup("Pizza");
        newProduct("Cheese", "T1", "2", "Pizza");
        tap(R.id.vType);
        pick(str(R.string.zapos_topping));
        tap(R.id.bSave);
        int cheese = saved("Cheese").get("menuitemid").getAsInt();
        // A product saved with the topping type is stored with typeid 1.
        assertEquals(1, row("menus", "menuname", "Cheese").get("typeid").getAsInt());

        newProduct("Margherita", "P1", "9.5", "Pizza");
        tap(R.id.lbUnitValue);
        pick("Slice");
        tap(R.id.vSaleOF);
        pick("Happy hour");
        tap(R.id.photo);
        // Tapping the photo starts an activity for a result. The test answers it with a 480x360
        // PNG file as a successful result.
        ShadowActivity.IntentForResult crop = shadowOf(pos).getNextStartedActivityForResult();
        File f = File.createTempFile("pic", ".png");
        try (FileOutputStream o = new FileOutputStream(f)) {
            Bitmap.createBitmap(480, 360, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, o);
        }
        shadowOf(pos).receiveResult(crop.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(f)));
        tap(R.id.tabTopping);
        tap(R.id.bChooseToppingForMenu);
        // The topping picker lists products, and turning on Cheese's switch attaches Cheese as a
        // topping.
        inRow(top(R.id.table), "Cheese", R.id.swOnOFF).performClick();
        tap(R.id.bExit);
        tap(R.id.bSave);
        JsonObject p = saved("Margherita");
        // The string checks the code, unit 7, sale 8, typeid 0 (no type was chosen) and price 9.5
        // in a single comparison.
        assertEquals("P1 7 8 0 9.5", p.get("menuitemno").getAsString() + " " + p.get("unitid") + " " + p.get("saleid") + " " + p.get("typeid") + " " + p.get("price"));
        assertEquals(cheese, p.getAsJsonArray("topping").get(0).getAsJsonObject().get("refmenuitemid").getAsInt());
        // The photo name can arrive after the product row. The check for more than five characters
        // matters because the first five characters form the folder in the photo URL built next.
        waitFor(() -> findVisible(screen(R.id.table), "Margherita") != null && row("menus", "menuname", "Margherita").get("photoname").getAsString().length() > 5);
        String photo = row("menus", "menuname", "Margherita").get("photoname").getAsString();
        try (InputStream in = new URL(MyLogin.getInstance().serverPhoto + "/menuphoto/" + photo.substring(0, 5) + "/" + photo).openStream()) {
            assertTrue(in.readAllBytes().length > 0);
        }

        tapText(screen(R.id.table), "Margherita");
        tap(R.id.bDel);
        ShadowDialog.getLatestDialog().findViewById(R.id.mTapOk).performClick();
        waitFor(() -> findVisible(screen(R.id.table), "Margherita") == null);
        // Deleted products keep their row, with menustatus DE.
        assertEquals("DE", row("menus", "menuname", "Margherita").get("menustatus").getAsString());
    }

    @Test
    public void directSaleProductRefusedForLackingAStoreSavesItsMaterialOnceAStoreIsPicked() throws Exception {
        openProducts();
        addCategory("Drinks");
        addGroup("Bottles");
        newProduct("Water", "W1", "1.5", "Bottles");
        tap(R.id.bUpdate); // the stock type: direct sale of bought-in goods
        fill(R.id.tfPriceIn, "0.4");
        tap(R.id.bSave);
        // The stock type needs a store, so the save is refused with the invalid-data toast.
        assertEquals(str(R.string.zapos_invalid_data), ShadowToast.getTextOfLatestToast());
        tap(R.id.vStoreIn);
        pick("Main"); // the store a new company starts with
        fill(R.id.tfPriceIn, "");
        tap(R.id.bSave); // an emptied buying price is refused, not a crash
        assertEquals(str(R.string.zapos_invalid_data), ShadowToast.getTextOfLatestToast());
        fill(R.id.tfPriceIn, "0.4");
        tap(R.id.bSave);
        JsonObject link = saved("Water").getAsJsonArray("materials").get(0).getAsJsonObject();
        JsonObject m = material("Water");
        assertEquals("W1 0.4", m.get("materialno").getAsString() + " " + m.get("price"));
        // The new material gets the product's code and buying price. The product links to it with
        // store 1 (the "Main" picked above) and quantity 1.0.
        assertEquals(m.get("materialid") + " 1 1.0", link.get("materialid") + " " + link.get("storeid") + " " + link.get("quantity").getAsDouble());
    }

    @Test
    public void recipeLinksTheProductToStockMaterials() throws Exception {
        openProducts("tblMaterials", "{materialid:11,materialname:Flour,price:2}");
        addCategory("Food");
        addGroup("Bakery");
        newProduct("Bread", "B1", "3", "Bakery");
        tap(R.id.bUpdate);
        tap(R.id.vProductType);
        // The processed type is picked by its string resource, which opens the recipe section with
        // bAddMaterial.
        pick(str(R.string.zapos_processed___processed_products));
        tap(R.id.bAddMaterial);
        tapText(top(R.id.lst_list), "Flour");
        fill(R.id.tfQty, "0.25");
        tap(R.id.vStoreIn);
        pick("Main");
        // The apply button acts on a touch release, so touch is used instead of a click.
        touch(R.id.bApply);
        waitFor(() -> findVisible(top(R.id.table), "Flour") != null);
        tap(R.id.bSave);
        JsonObject link = saved("Bread").getAsJsonArray("materials").get(0).getAsJsonObject();
        // The link stores material 11, the quantity as entered and store 1.
        assertEquals("11 0.25 1", link.get("materialid") + " " + link.get("quantity") + " " + link.get("storeid"));
    }

    @Test
    public void selfMadeProductTakesTheNewSourceAndQuantity() throws Exception {
        logInWith("tblMaterials", "{materialid:11,materialname:Flour,price:2}", "tblMaterials", "{materialid:12,materialname:Rye,price:3}",
                "tblCategories", "{categoriesid:1,categoriesname:Food}", "tblMenuGroups", "{menugroupid:2,menugroupname:Bakery,categoriesid:1}",
                "tblMenuItems", "{menuitemid:3,menugroupid:2,menuname:Bread,price:3,proid:1,materials:[{materialid:11,menuitemid:3,quantity:1,storeid:1}]}");
        products();
        tapText(screen(R.id.table), "Bread");
        tap(R.id.vSPGoc);
        tapText(top(R.id.lst_list), "Rye");
        fill(R.id.tfDinhMuc, "0.5");
        tap(R.id.bSave);
        // The wait is on the server holding material 12, because the save completes after the tap
        // returns.
        waitFor(() -> row("menus", "menuname", "Bread").getAsJsonArray("materials").get(0).getAsJsonObject().get("materialid").getAsInt() == 12);
        JsonObject link = row("menus", "menuname", "Bread").getAsJsonArray("materials").get(0).getAsJsonObject();
        assertEquals("12 0.5 1", link.get("materialid") + " " + link.get("quantity") + " " + link.get("storeid"));
    }

    @Test
    public void aCodeAlreadyUsedIsRefused() throws Exception {
        openProducts();
        addCategory("Food");
        addGroup("Pizza");
        newProduct("Margherita", "P1", "9", "Pizza");
        tap(R.id.bSave);
        saved("Margherita");
        newProduct("Marinara", "P1", "8", "Pizza");
        tap(R.id.bSave);
        // The second product reuses code P1, so the save is refused.
        assertEquals(str(R.string.zapos_invalid_data), ShadowToast.getTextOfLatestToast());
        idle();
        // After the idle second, no Marinara row may exist on the server.
        assertNull(row("menus", "menuname", "Marinara"));
    }

    @Test
    public void aSoldOutItemShowsSoWhenTakingAnOrder() throws Exception {
        shop = 3;
        openProducts("tblCategories", "{categoriesid:1,categoriesname:Drinks}", "tblMenuGroups", "{menugroupid:2,menugroupname:Soda,categoriesid:1}",
                "tblMenuItems", "{menuitemid:3,menugroupid:2,menuname:Cola,price:2}");
        // Turning the switch off marks the item sold out. Its text changes to the locked label,
        // and the server stores menustatus OF.
        inRow(screen(R.id.table), "Cola", R.id.swOnOFF).performClick();
        waitFor(() -> str(R.string.zapos_locked).contentEquals(((TextView) inRow(screen(R.id.table), "Cola", R.id.swOnOFF)).getText()));
        assertEquals("OF", row("menus", "menuname", "Cola").get("menustatus").getAsString());

        click(pos, R.id.vTap1);
        click(pos, R.id.vTapM); // add items to the new order
        // In a retail shop the order opens at once. The menu popup shows Cola's row with the
        // locked status.
        assertEquals(str(R.string.zapos_locked), ((TextView) inRow(top(R.id.vMenu), "Cola", R.id.txtStatus)).getText().toString());
    }

    @Test
    public void recipeLinkedFromTheMaterialShowsOnTheProduct() throws Exception {
        logInWith("tblMaterials", "{materialid:11,materialname:Flour,price:2}",
                "tblCategories", "{categoriesid:1,categoriesname:Food}", "tblMenuGroups", "{menugroupid:2,menugroupname:Bakery,categoriesid:1}",
                "tblMenuItems", "{menuitemid:3,menugroupid:2,menuname:Bread,price:3,proid:2}");
        click(pos, R.id.iMenu);
        click(pos, R.id.mnuStores);
        // The stores screen is a new activity, so pos moves to it for top and screen to search.
        pos = next(pos);
        tap(R.id.vTapMaterials);
        tapText(top(R.id.table), "Flour");
        tap(R.id.bAdd);
        tapText(top(R.id.vMenu), "Bread");
        fill(R.id.tfQty, "0.5");
        tap(R.id.vStoreIn);
        pick("Main");
        touch(R.id.bApply);
        tap(R.id.bSave);
        // The wait lasts until the server holds exactly one material link for Bread.
        waitFor(() -> row("menus", "menuname", "Bread").getAsJsonArray("materials").size() == 1);
        JsonObject link = row("menus", "menuname", "Bread").getAsJsonArray("materials").get(0).getAsJsonObject();
        assertEquals("11 0.5 1", link.get("materialid") + " " + link.get("quantity") + " " + link.get("storeid"));
    }
}
