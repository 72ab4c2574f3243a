/*
 * Shows a slide-in menu picker with two pages: a group list beside an expandable menu, and a full
 * expandable menu or a search result list. Selected items are handed to the MyEvents delegate.
 * MyMenus supplies the data. onReloadData builds the adapters once and calls setCategories.
 * setCategories then feeds the current category to every adapter and refreshes the search.
 * setOrder and setCategories recompute the combo taken from the order. isLocked, the sile price
 * flag and viewStyleIndex are shared by every adapter, so rows and clicks agree on which items are
 * locked and which price is shown.
 */
package obronor.com.zapos.products;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.BaseExpandableListAdapter;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import obronor.com.DBAsync.Base.DBAsync;
import obronor.com.DBAsync.Base.MyLogin;
import obronor.com.DBAsync.Base.ZScreen;
import obronor.com.DBAsync.Class.CCategories;
import obronor.com.DBAsync.Class.CMenuGroups;
import obronor.com.DBAsync.Class.CMenuItems;
import obronor.com.DBAsync.Class.COrders;
import obronor.com.DBAsync.Class.CSales;
import obronor.com.DBAsync.DB.MyAdapterMenuGroups;
import obronor.com.DBAsync.MyMenus;
import obronor.com.events.MyEvents;
import obronor.com.restaurant.R;
import obronor.com.server.untils.MySaveLocal;
import obronor.com.view.BaseMainView;
import obronor.com.view.BaseView;
import obronor.com.zaposvn.LoginActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * Is created hidden inside the given screen container. setFocusExt reveals it and loads data on
 * first show, and setUnFocusExt slides it out again. The data hookup in onReloadData runs only
 * after the first reveal, so every adapter field stays null until then.
 */
public class MyMenuView extends BaseMainView {

    /**
     * Inflates the layout and holds the view references that the outer class drives. It is created
     * once, by the outer constructor.
     */
    class MyMenuNib {

        public ViewGroup bIcon;
        public ViewGroup bClearAll;
        public ViewGroup vLeft;
        public ViewGroup vMain;
        public EditText tfSearchText;
        public ViewGroup bSwithStyle;
        public ExpandableListView table1;
        public ViewPager mViewPager;

        public ExpandableListView table2;
        public ListView tableSearch;
        public Switch swSile;
        public ViewGroup vCat;
        public ViewGroup scroll;
        public ViewGroup bGroupAll;
        public ListView tableGroup;
        ViewPagerAdapter mPagerAdapter;

        /**
         * This is the host container passed in. The outer view hides or shows it to open and close
         * the whole menu, rather than hiding mView itself.
         */
        ViewGroup screen;


        /**
         * Assigns the outer mView field as a side effect, so it must run before any outer code
         * touches mView. It finishes by attaching mView to the screen and hiding that screen.
         */
        public MyMenuNib(Activity context, ViewGroup screen) {

            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            mView = (ViewGroup) inflater.inflate(R.layout.a1_zapos_group_menus, null);

            bIcon = (ViewGroup) mView.findViewById(R.id.bIcon);
            bClearAll = (ViewGroup) mView.findViewById(R.id.bClearAll);
            vLeft = (ViewGroup) mView.findViewById(R.id.vLeft);
            vMain = (ViewGroup) mView.findViewById(R.id.vMain);
            tfSearchText = (EditText) mView.findViewById(R.id.tfSearchText);
            bSwithStyle = (ViewGroup) mView.findViewById(R.id.bSwithStyle);
            mViewPager = (ViewPager) mView.findViewById(R.id.mViewPager);

            vCat = (ViewGroup) mView.findViewById(R.id.vCat);
            scroll = (ViewGroup) mView.findViewById(R.id.scroll);

            // Page 0 holds the group list and table1. Page 1 holds table2 and the search list,
            // which share one slot and are swapped by visibility.
            ViewGroup[] pages = new ViewGroup[2];

            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            ViewGroup aa_page1_menugroup = (ViewGroup) inflater.inflate(R.layout.aa_page1_menugroup, null);
            tableGroup = (ListView) aa_page1_menugroup.findViewById(R.id.tableGroup);
            bGroupAll = (ViewGroup) aa_page1_menugroup.findViewById(R.id.bGroupAll);
            table1 = (ExpandableListView) aa_page1_menugroup.findViewById(R.id.table);
            pages[0] = aa_page1_menugroup;

            ViewGroup aa_page2_menuitem = (ViewGroup) inflater.inflate(R.layout.aa_page2_menuitem, null);
            table2 = (ExpandableListView) aa_page2_menuitem.findViewById(R.id.table);
            tableSearch = (ListView) aa_page2_menuitem.findViewById(R.id.tableSearch);
            pages[1] = aa_page2_menuitem;

            // init viewpager
            mPagerAdapter = new ViewPagerAdapter(context, pages);
            mViewPager.setAdapter(mPagerAdapter);
            mViewPager.setCurrentItem(0, true);

            swSile = (Switch) mView.findViewById(R.id.swSile);
            // The "all groups" button is always hidden here. The clear button stays hidden until
            // search text is entered, and the text watcher toggles it against bIcon.
            bGroupAll.setVisibility(View.GONE);
            bClearAll.setVisibility(View.GONE);

            // When the company's typeid is below 3, the whole row holding the price switch is
            // hidden, so sile stays false unless it is set elsewhere.
            if (MyLogin.getInstance().company.typeid < 3) {
                ((ViewGroup) swSile.getParent()).setVisibility(View.GONE);
            }


            // Filling the parent and being clickable keeps touches on the menu from falling
            // through to views under it in the screen.
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            mView.setLayoutParams(layoutParams);
            mView.setClickable(true);
            screen.addView(mView);
            ZScreen.applyScreenSize(mView);

            this.screen = screen;
            // Hidden until setFocusExt finds the screen GONE and reveals it.
            screen.setVisibility(View.GONE);
        }

    }

    /**
     * This receives OnSelectChanged for every unlocked item clicked in any of the three lists. A
     * null delegate makes clicks do nothing.
     */
    MyEvents delegate = null;
    MyMenuNib view;

    /**
     * combo is derived from order via comboIndexOfOrder, in setOrder and again in each
     * setCategories call. isLocked and all row pricing read it.
     */
    COrders order = null;
    CSales combo = null;

    /**
     * All four adapters are created lazily. The first three are made in the data-changed callback,
     * and the filter adapter on the first non-empty search. Each is checked for null before use.
     */
    MyAdapterMenuGroups mMyAdapterMenuGroups = null;
    MyAdapterMenus mMyAdapterMenus = null;
    MyAdapterMenus mMyAdapterMenusFull = null;

    MyAdapterFilterMenus mMyAdapterFilterMenus = null;

    /**
     * The category currently shown. It stays null until the first data load, and setFocusExt uses
     * that null to decide whether a load is still needed.
     */
    CCategories categories = null;
    CMenuGroups group = null;
    /**
     * 0 shows the small photo box, 1 shows no photo, and 2 shows vlPhoto100 in the expandable
     * lists. The search list shows its photo for any value but 1.
     */
    int viewStyleIndex = 0;

    /**
     * Hides the left panel, so only the main area of the menu stays on screen.
     */
    public void setFullScreen() {
        view.vLeft.setVisibility(View.GONE);
    }

    /**
     * Focusing the search field and requesting the soft keyboard only works once the view is
     * visible. Passing false does nothing: it neither clears focus nor hides the keyboard.
     */
    public void setSearch(boolean b) {
        if (b) {
            view.tfSearchText.requestFocus();
            InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(view.tfSearchText, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    /**
     * Builds the views, restores the saved view style and wires the switch, style button,
     * outside-tap, clear button and search field. No data is loaded here.
     */
    public MyMenuView(final Activity context, ViewGroup screen, final MyEvents event) {
        super(context);
        isDialog = true;
        view = new MyMenuNib(context, screen);

        // The style is kept as a string in local storage. An empty or missing value leaves the
        // default 0, and a stored "2" restores style 2.
        String s = MySaveLocal.get(context, "viewStyleIndex");
        if (s != null && !s.equals("")) {
            viewStyleIndex = Integer.parseInt(s);
        }

        delegate = event;

        // Flipping the switch sets the shared sile flag, which selects obj.prices instead of
        // obj.price in isLocked and every row. Only table1's adapter is redrawn here, and its
        // label is swapped between two string resources.
        view.swSile.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                sile = isChecked;
                view.swSile.setText(isChecked ? context.getResources().getString(R.string.zapos_giasi) : context.getResources().getString(R.string.zapos_giale));
                if (mMyAdapterMenus != null) mMyAdapterMenus.notifyDataSetChanged();
            }
        });

        view.bSwithStyle.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // Cycles 0, 1, 2 and back to 0. setCategories then resets adapter data and
                // re-expands groups so rows rebind with the new layout, and the new value is saved
                // for the next launch.
                viewStyleIndex++;
                if (viewStyleIndex > 2) {
                    viewStyleIndex = 0;
                }
                setCategories(categories);

                MySaveLocal.Save(context, "viewStyleIndex", "" + viewStyleIndex);
            }
        });

        // Consumes every touch on the left area. Lifting the finger closes the menu, as a tap
        // outside a dialog would.
        view.vLeft.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    setUnFocusExt();
                }
                return true;
            }
        });

        // Clearing the text goes through the text watcher's empty branch, which restores table2,
        // shows bIcon and hides this button.
        view.bClearAll.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    view.tfSearchText.setText("");
                }

                return true;
            }
        });

        view.tfSearchText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {

                // A non-empty query swaps table2 for the search list, switches to page 1 and shows
                // the clear button. An empty query restores the browse state but leaves the pager
                // on its current page.
                if (!s.toString().equals("")) {

                    // The filter adapter and its click handler are made once, here or in
                    // setCategories, whichever sees text first.
                    if (mMyAdapterFilterMenus == null) {
                        mMyAdapterFilterMenus = new MyAdapterFilterMenus(context);
                        view.tableSearch.setAdapter(mMyAdapterFilterMenus);
                        view.tableSearch.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                            @Override
                            public void onItemClick(AdapterView<?> arg0, View arg1, int postion, long arg3) {

                                CMenuItems obj = (CMenuItems) mMyAdapterFilterMenus.getItem(postion);
                                // Locked rows are shown but clicks on them are ignored, and the
                                // same rule applies in both expandable tables.
                                if (isLocked(obj)) return;

                                if (delegate != null) {
                                    delegate.OnSelectChanged(obj);
                                }
                            }
                        });
                    }

                    mMyAdapterFilterMenus.getFilter().filter(s.toString());
                    view.table2.setVisibility(View.GONE);
                    view.tableSearch.setVisibility(View.VISIBLE);

                    // show MenuItems screen
                    if (view.mViewPager.getCurrentItem() != 1) {
                        view.mViewPager.setCurrentItem(1, true);
                    }

                    view.bIcon.setVisibility(View.GONE);
                    view.bClearAll.setVisibility(View.VISIBLE);
                } else {
                    view.bIcon.setVisibility(View.VISIBLE);
                    view.bClearAll.setVisibility(View.GONE);
                    view.table2.setVisibility(View.VISIBLE);
                    view.tableSearch.setVisibility(View.GONE);
                }
            }
        });
    }

    /**
     * Wraps onReloadData so that any exception thrown while hooking up data is swallowed instead
     * of crashing the posted callback.
     */
    Runnable load = new Runnable() {
        @Override
        public void run() {
            try {
                onReloadData();
            } catch (Exception e) {

            }
        }
    };

    @Override
    public void setFocusExt(BaseView prevScreen, boolean animation) {
        // Does nothing if the screen is already visible. Data is only requested while categories
        // is null, that is before the first successful load, so later opens reuse the adapters.
        if (view.screen.getVisibility() == View.GONE) {
            view.screen.setVisibility(View.VISIBLE);
            mView.bringToFront();
            if (animation) {
                view.vMain.clearAnimation();
                Animation a = AnimationUtils.loadAnimation(context, R.anim.slide_in_right);
                a.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        // do it after animation
                        if (categories == null) {
                            // With animation, loading waits until the slide-in ends, then is
                            // posted 10 ms later on the current thread's looper so the adapter
                            // work does not stall the animation.
                            new Handler().postDelayed(load, 10);
                        }
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }
                });

                view.vMain.setAnimation(a);
            } else {
                // Without animation, the same delayed load is posted at once.
                if (categories == null) {
                    new Handler().postDelayed(load, 10);
                }
            }
        }
    }

    @Override
    public void setUnFocusExt() {


        // The screen is set GONE only when the slide-out animation ends, so the content stays
        // visible while it slides away.
        if (view.screen.getVisibility() == View.VISIBLE) {
            view.vMain.clearAnimation();
            Animation a = AnimationUtils.loadAnimation(context, R.anim.slide_out_right);
            a.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    view.screen.setVisibility(View.GONE);

                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
            view.vMain.setAnimation(a);
        }

        // Runs even when the screen is already hidden, so closing always drops the keyboard.
        hideKeyboard();

    }

    @Override
    public void onReloadData() {

        // Registers a callback with MyMenus. The work below runs in OnDataChanged, with obj
        // telling which kind of data changed.
        MyMenus.getInstance().setEvent(context, new MyEvents(this) {
            @Override
            public void OnDataChanged(Object obj) {
                super.OnDataChanged(obj);

                // The adapters are created once. Later data changes reuse them and only refresh
                // through setCategories at the end.
                if (mMyAdapterMenuGroups == null) {
                    mMyAdapterMenuGroups = new MyAdapterMenuGroups(context);
                    view.tableGroup.setAdapter(mMyAdapterMenuGroups);
                    view.tableGroup.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> arg0, View arg1, int pos, long arg3) {
                            group = (CMenuGroups) mMyAdapterMenuGroups.getItem(pos);
                            // Both tables use flat positions, in which each group header takes one
                            // row before its children. getIndexByGroup counts rows that way, and
                            // this matches because setCategories expands every group.
                            if (mMyAdapterMenus != null) view.table1.setSelection(mMyAdapterMenus.getIndexByGroup(group));
                            if (mMyAdapterMenusFull != null) view.table2.setSelection(mMyAdapterMenusFull.getIndexByGroup(group));

                        }
                    });
                }

                // table2 is the full menu on page 1, and table1 is the menu next to the group list
                // on page 0.
                if (mMyAdapterMenusFull == null) {
                    mMyAdapterMenusFull = new MyAdapterMenus(context);
                    view.table2.setAdapter(mMyAdapterMenusFull);
                    view.table2.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
                        @Override
                        public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
                            CMenuItems obj = (CMenuItems) mMyAdapterMenusFull.getChild(groupPosition, childPosition);
                            // Clicks apply the same rule as the row display: a row drawn locked is
                            // not passed to the delegate.
                            if (isLocked(obj)) return false;
                            if (delegate != null) {
                                delegate.OnSelectChanged(obj);
                            }
                            return false;
                        }
                    });
                }

                if (mMyAdapterMenus == null) {
                    mMyAdapterMenus = new MyAdapterMenus(context);
                    view.table1.setAdapter(mMyAdapterMenus);
                    view.table1.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
                        @Override
                        public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
                            CMenuItems obj = (CMenuItems) mMyAdapterMenus.getChild(groupPosition, childPosition);
                            // Only table1 stamps the current sile flag on the item before it is
                            // checked and handed to the delegate.
                            obj.sile = sile;

                            if (isLocked(obj)) return false;

                            if (delegate != null) {
                                delegate.OnSelectChanged(obj);
                            }
                            return false;
                        }
                    });
                }

                if (MyMenus.getInstance().categories != null) {
                    // The category chips are rebuilt only for category or whole-menu changes.
                    // Other change types keep the existing chips.
                    if (obj instanceof CCategories || obj instanceof MyMenus) {
                        view.scroll.removeAllViews();
                        // The chip bar is shown only with two or more categories. With one
                        // category or none it is hidden.
                        if (MyMenus.getInstance().categories.size() > 1) {
                            for (final CCategories cat : MyMenus.getInstance().categories) {
                                view.scroll.addView(cat.getView(context, new MyEvents() {
                                    @Override
                                    public void OnSelectChanged(Object obj) {
                                        super.OnSelectChanged(obj);

                                        setCategories((CCategories) obj);
                                    }
                                }, false));
                                // After a reload the previously chosen category is matched by id.
                                // The new instance gets the focus and replaces the stale
                                // reference, so later setCategories calls use fresh groups.
                                if (categories != null && categories.getCategoriesid() == cat.getCategoriesid()) {
                                    cat.focus();
                                    categories = cat;
                                }
                            }
                            view.vCat.setVisibility(View.VISIBLE);
                        } else {
                            view.vCat.setVisibility(View.GONE);
                        }
                    }
                }


                // On the first load, or if no match was kept, the first category becomes current.
                // An empty category list leaves categories null, and setCategories then shows all
                // groups.
                if (categories == null && MyMenus.getInstance().categories != null && MyMenus.getInstance().categories.size() > 0) {
                    categories = MyMenus.getInstance().categories.get(0);
                    categories.focus();
                }

                // Pushes the chosen category to every adapter, expands all groups and re-applies
                // any search text.
                setCategories(categories);

                // On devices flagged as iPad-style in LoginActivity, the keyboard is dropped after
                // each reload.
                if (LoginActivity.isIpad) hideKeyboard();
            }
        });
    }

    /**
     * The rule that draws a row locked in MyAdapterMenus and MyAdapterFilterMenus.
     */
    boolean isLocked(CMenuItems obj) {
        // An item with a negative saleid that is not yet in the combo's menu would be added at the
        // combo price. For example, with combo.salevalue 50 and saleid -1 not in the menu, price
        // is 50 and the row is open.
        boolean isComboWillAdd = combo != null && obj.saleid < 0 && !combo.checkInMenu(obj.menuitemid);
        double price = isComboWillAdd ? combo.salevalue : (sile ? obj.prices : obj.price);
        // With a combo at 50, an item with saleid 3 and price 40 is locked because 40 <= 50, while
        // one at 60 stays open. A typeid 1 item priced 0 is locked, and so is any "OF" item,
        // whatever combo is set.
        return obj.menustatus.equals("OF") || (combo != null && !isComboWillAdd && price <= combo.salevalue) || (obj.typeid == 1 && price == 0);
    }

    public void setOrder(COrders obj) {
        // mapp combo

        try {
            // A null order clears the combo. The three adapters are redrawn only when
            // comboIndexOfOrder returns a different object than the current combo, and any
            // exception leaves the state as far as it got.
            order = obj;
            CSales newCombo = null;
            if (order != null) {
                newCombo = order.comboIndexOfOrder();
            }
            if (newCombo != combo) {
                combo = newCombo;
                if (mMyAdapterMenus != null) {
                    mMyAdapterMenus.notifyDataSetChanged();
                }

                if (mMyAdapterMenusFull != null) {
                    mMyAdapterMenusFull.notifyDataSetChanged();
                }

                if (mMyAdapterFilterMenus != null) {
                    mMyAdapterFilterMenus.notifyDataSetChanged();
                }
            }
        } catch (Exception ex) {

        }
    }

    /**
     * false selects obj.price and true selects obj.prices, in isLocked, in row prices and, for
     * table1 clicks, on the item itself.
     */
    boolean sile = false;

    public void setCategories(CCategories obj) {
        // Accepts null, which the menus adapter treats as all groups. The combo is recomputed here
        // as well, so a style change or category switch also picks up order changes.
        categories = obj;

        // mapp combo
        if (order != null) {
            combo = order.comboIndexOfOrder();
        } else {
            combo = null;
        }


        if (mMyAdapterMenuGroups != null) {
            mMyAdapterMenuGroups.setData(categories);
        }

        // Every group is expanded so that flat positions from getIndexByGroup line up with what
        // the list shows. The loop runs i from 1 to len and expands indexes 0 to len-1.
        if (mMyAdapterMenus != null) {
            mMyAdapterMenus.setData(categories);
            int len = mMyAdapterMenus.getGroupCount();
            for (int i = 1; i <= len; i++) {
                view.table1.expandGroup(i - 1);
            }
        }

        if (mMyAdapterMenusFull != null) {
            mMyAdapterMenusFull.setData(categories);
            int len = mMyAdapterMenusFull.getGroupCount();
            for (int i = 1; i <= len; i++) {
                view.table2.expandGroup(i - 1);
            }
        }

        // Keeps an active search in place across category changes. Unlike the text watcher, it
        // always moves the pager to page 1.
        if (!view.tfSearchText.getText().toString().equals("")) {

            if (mMyAdapterFilterMenus == null) {
                mMyAdapterFilterMenus = new MyAdapterFilterMenus(context);
                view.tableSearch.setAdapter(mMyAdapterFilterMenus);
                view.tableSearch.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> arg0, View arg1, int postion, long arg3) {

                        CMenuItems obj = (CMenuItems) mMyAdapterFilterMenus.getItem(postion);
                        if (isLocked(obj)) return;

                        if (delegate != null) {
                            delegate.OnSelectChanged(obj);
                        }
                    }
                });
            }

            mMyAdapterFilterMenus.getFilter().filter(view.tfSearchText.getText().toString());
            view.table2.setVisibility(View.GONE);
            view.tableSearch.setVisibility(View.VISIBLE);
            // show MenuItems screen
            view.mViewPager.setCurrentItem(1, true);
        } else {
            view.table2.setVisibility(View.VISIBLE);
            view.tableSearch.setVisibility(View.GONE);
        }
    }

    /**
     * Serves the two pre-built page views. Pages are added to the pager when it asks for them and
     * removed when it drops them, and they are never recreated.
     */
    class ViewPagerAdapter extends PagerAdapter {

        private ViewGroup pages[];
        private Context mContext;

        public ViewPagerAdapter(Context context, ViewGroup[] layouts) {
            mContext = context;
            this.pages = layouts;
        }

        @Override
        public int getCount() {
            return pages.length;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Returns the page view itself as the key object, which is what isViewFromObject
            // compares by identity.
            container.addView(pages[position]);
            return pages[position];
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }
    }

    /**
     * Lists the category names straight from MyMenus on every call, so its count and items follow
     * that list as it changes.
     */
    class MyAdapterCategories extends BaseAdapter {
        private Context context;

        public MyAdapterCategories(Context context) {
            this.context = context;
        }

        @Override
        public int getCount() {
            return MyMenus.getInstance().categories.size();
        }

        @Override
        public Object getItem(int position) {
            return MyMenus.getInstance().categories.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            CCategories obj = MyMenus.getInstance().categories.get(position);

            if (convertView == null) {
                LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = vi.inflate(R.layout.a1_zapos_item_menu_groups, null);

            }

            TextView lbName = (TextView) convertView.findViewById(R.id.lbName);

            lbName.setText(obj.getCategoriesname());
            return convertView;
        }

    }

    /**
     * Search results over the whole MyMenus item list, regardless of the current category. Rows
     * are drawn with the same price and lock rules as the expandable menu.
     */
    class MyAdapterFilterMenus extends BaseAdapter implements Filterable {

        private Context context;
        /**
         * Starts empty and is replaced as a whole by each published filter result, never changed
         * in place.
         */
        List<CMenuItems> listfilter = null;

        public MyAdapterFilterMenus(Context context) {
            this.context = context;
            listfilter = new ArrayList<CMenuItems>();
        }

        @Override
        public int getCount() {
            return listfilter.size();
        }

        @Override
        public Object getItem(int pos) {
            return listfilter.get(pos);
        }

        @Override
        public long getItemId(int pos) {
            return pos;
        }

        @Override
        public View getView(int pos, View convertView, ViewGroup parent) {
            ViewHolder holder;
            CMenuItems obj = listfilter.get(pos);

            if (convertView == null) {
                holder = new ViewHolder();
                LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = vi.inflate(R.layout.a1_zapos_item_menu, null);
                holder.photo = (ImageView) convertView.findViewById(R.id.photo);
                holder.edit = (ImageView) convertView.findViewById(R.id.bEditAdd);
                holder.txtID = (TextView) convertView.findViewById(R.id.txtID);
                holder.lbName = (TextView) convertView.findViewById(R.id.lbName);
                holder.txtStatus = (TextView) convertView.findViewById(R.id.txtStatus);
                holder.txtPrice = (TextView) convertView.findViewById(R.id.txtPrice);
                holder.vlPhoto = (ViewGroup) convertView.findViewById(R.id.vlPhoto);
                convertView.setTag(holder);
                ZScreen.applyScreenSize(convertView);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // The status label reads locked only for "OF". Other locked rows, such as combo-priced
            // ones, still say ready but are drawn grey with a lock icon.
            holder.txtStatus.setText(context.getString(obj.menustatus.equals("OF") ? R.string.zapos_locked : R.string.zapos_ready));

            boolean isComboWillAdd = false;
            if (combo != null) {
                if (obj.saleid < 0 && !combo.checkInMenu(obj.menuitemid)) {
                    isComboWillAdd = true;
                }
            }

            // The same price choice as isLocked: the combo value when the item would join the
            // combo, otherwise price or prices depending on sile.
            double price = 0;
            if (isComboWillAdd) {
                price = combo.salevalue;
            } else {
                if (sile) {
                    price = obj.prices;
                } else {
                    price = obj.price;
                }
            }

            if (isLocked(obj)) {
                holder.lbName.setText(obj.getMenuname());
                holder.txtID.setText("" + obj.getMenuitemno());
                holder.txtPrice.setText("" + DBAsync.numberFormat(price));
                holder.edit.setImageResource(R.drawable.za_icon_lock);

                holder.lbName.setTextColor(Color.GRAY);
                holder.txtID.setTextColor(Color.GRAY);
                holder.txtStatus.setTextColor(Color.RED);
            } else {
                holder.edit.setImageResource(R.drawable.za_icon_add_black);

                holder.lbName.setText(obj.getMenuname());
                holder.txtID.setText("" + obj.getMenuitemno());
                holder.txtPrice.setText("" + DBAsync.numberFormat(price));

                holder.lbName.setTextColor(Color.parseColor("#2489ae"));
                holder.txtID.setTextColor(Color.BLACK);
                holder.txtStatus.setTextColor(Color.GRAY);
            }

            try {
                obj.loadPhoto(holder.photo);
            } catch (Exception ex) {

            }


            // Any style other than 1, including 2, shows the small photo box here. This layout has
            // no vlPhoto100 handling.
            if (viewStyleIndex != 1) {
                holder.vlPhoto.setVisibility(View.VISIBLE);
            } else {
                holder.vlPhoto.setVisibility(View.GONE);
            }

            return convertView;
        }

        class ViewHolder {
            ImageView photo;
            TextView lbName;
            TextView txtID;
            TextView txtStatus;
            TextView txtPrice;
            ImageView edit;
            ViewGroup vlPhoto;
        }

        @Override
        public Filter getFilter() {

            Filter filter = new Filter() {
                @Override
                protected FilterResults performFiltering(CharSequence constraint) {
                    // Android runs this step on a worker thread. Only locals and the MyMenus item
                    // list are used here, and the shared listfilter is set in publishResults.
                    FilterResults filterResults = new FilterResults();
                    List<CMenuItems> filterObject = new ArrayList<CMenuItems>();
                    // The query is lowercased before matching. Whether the match is case-blind
                    // depends on indexOfText.
                    constraint = constraint.toString().toLowerCase();

                    for (int i = 0; i < MyMenus.getInstance().menus.size(); i++) {
                        CMenuItems item = MyMenus.getInstance().menus.get(i);
                        // Items with their own locked flag set are left out of results entirely,
                        // unlike isLocked rows, which are shown greyed out.
                        if (item.locked) continue;
                        if (item.indexOfText(constraint.toString())) {
                            filterObject.add(item);
                        }
                    }

                    filterResults.count = filterObject.size();
                    filterResults.values = filterObject;
                    return filterResults;
                }

                @SuppressWarnings("unchecked")
                @Override
                protected void publishResults(CharSequence constraint, FilterResults results) {
                    // Runs on the UI thread and swaps in the new list before redrawing, so getView
                    // never sees a list that is half built.
                    listfilter = (List<CMenuItems>) results.values;
                    notifyDataSetChanged();
                }
            };

            return filter;
        }
    }

    /**
     * The expandable menu, with groups as headers and their menuitems as children, used for both
     * table1 and table2. A null menuitems list counts as a group with no children.
     */
    class MyAdapterMenus extends BaseExpandableListAdapter {

        private List<CMenuGroups> groups;
        private Context context;

        public MyAdapterMenus(Context context) {
            this.context = context;
            this.groups = new ArrayList<CMenuGroups>();
        }

        /**
         * Shows just one group. This and setGroups replace the list reference and redraw.
         */
        public void setData(CMenuGroups group) {
            groups = new ArrayList<CMenuGroups>();
            groups.add(group);
            notifyDataSetChanged();
        }

        public void setGroups(List<CMenuGroups> groups) {
            this.groups = groups;
            notifyDataSetChanged();
        }

        /**
         * A null category or one with id -1 shows every group from MyMenus. A category with null
         * groups shows nothing, and a null result from MyMenus also becomes an empty list.
         */
        public void setData(CCategories cat) {
            if (cat != null && cat.getCategoriesid() != -1) {
                if (cat.groups != null) {
                    groups = cat.groups;
                } else {
                    groups = new ArrayList<CMenuGroups>();
                }
            } else {
                groups = MyMenus.getInstance().groups;
            }
            if (groups == null) {
                groups = new ArrayList<CMenuGroups>();
            }

            notifyDataSetChanged();
        }

        /**
         * Returns the flat row of a group's header, counting one header row plus its children for
         * each earlier group. With groups A (3 items) and B (2), C is at (3+1)+(2+1) = 7. A group
         * that is not found gives the row just past the last child.
         */
        public int getIndexByGroup(CMenuGroups obj) {
            int s = 0;
            for (int i = 0, len = getGroupCount(); i < len; i++) {
                CMenuGroups item = (CMenuGroups) getGroup(i);
                if (item.menugroupid == obj.menugroupid) break;
                s = s + getChildrenCount(i) + 1;
            }
            return s;
        }

        @Override
        public Object getChild(int groupPosition, int childPosition) {
            // Returns null for a group without items. getChildrenCount reports 0 for such groups,
            // so the list never asks for their children.
            if (groups.get(groupPosition).menuitems == null) return null;
            return groups.get(groupPosition).menuitems.get(childPosition);
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            CMenuItems obj = (CMenuItems) getChild(groupPosition, childPosition);
            // Child ids are menu item ids, which is why hasStableIds can return true for children.
            // Group ids are plain positions.
            if (obj == null) return -1;
            return obj.menuitemid;
        }

        @Override
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {

            final CMenuItems obj = (CMenuItems) getChild(groupPosition, childPosition);
            ViewHolder holder;

            if (convertView == null) {
                holder = new ViewHolder();

                LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = vi.inflate(R.layout.a1_zapos_item_menu, null);
                holder.photo = (ImageView) convertView.findViewById(R.id.photo);
                holder.photo100 = (ImageView) convertView.findViewById(R.id.photo100);
                holder.edit = (ImageView) convertView.findViewById(R.id.bEditAdd);
                holder.txtID = (TextView) convertView.findViewById(R.id.txtID);
                holder.lbName = (TextView) convertView.findViewById(R.id.lbName);
                holder.txtStatus = (TextView) convertView.findViewById(R.id.txtStatus);
                holder.txtPrice = (TextView) convertView.findViewById(R.id.txtPrice);
                holder.vlPhoto100 = (ViewGroup) convertView.findViewById(R.id.vlPhoto100);
                holder.vlPhoto = (ViewGroup) convertView.findViewById(R.id.vlPhoto);

                convertView.setTag(holder);
                ZScreen.applyScreenSize(convertView);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // Rows are recycled, so every text, colour and icon is set on each bind in both
            // branches to clear what the previous row left behind.
            holder.txtStatus.setText(context.getString(obj.menustatus.equals("OF") ? R.string.zapos_locked : R.string.zapos_ready));
            boolean isComboWillAdd = false;
            if (combo != null) {
                if (obj.saleid < 0 && !combo.checkInMenu(obj.menuitemid)) {
                    isComboWillAdd = true;
                }
            }

            double price = 0;
            if (isComboWillAdd) {
                price = combo.salevalue;
            } else {
                if (sile) {
                    price = obj.prices;
                } else {
                    price = obj.price;
                }
            }
            // A row is shown locked (grey text, lock icon) when the item's menustatus is "OF", or
            // when a combo is active, the item is not priced at the combo value and its current
            // price is at or below combo.salevalue, or when typeid is 1 and the shown price is 0
            // (isLocked, which MyAdapterFilterMenus.getView and the click handlers use too).
            if (isLocked(obj)) {
                holder.lbName.setText(obj.getMenuname());
                holder.txtID.setText("" + obj.getMenuitemno());
                holder.txtPrice.setText("" + DBAsync.numberFormat(price));
                holder.edit.setImageResource(R.drawable.za_icon_lock);

                holder.lbName.setTextColor(Color.GRAY);
                holder.txtID.setTextColor(Color.GRAY);
                holder.txtStatus.setTextColor(Color.RED);
            } else {

                holder.edit.setImageResource(R.drawable.za_icon_add_black);

                holder.lbName.setText(obj.getMenuname());
                holder.txtID.setText("" + obj.getMenuitemno());
                holder.txtPrice.setText("" + DBAsync.numberFormat(price));

                holder.lbName.setTextColor(Color.parseColor("#2489ae"));
                holder.txtID.setTextColor(Color.BLACK);
                holder.txtStatus.setTextColor(Color.GRAY);
            }

            // Style 0 loads the small photo, style 1 hides both photo boxes and skips loading, and
            // style 2 or any other value loads into photo100. Photo load failures are swallowed,
            // so a bad image leaves the row without one.
            switch (viewStyleIndex) {
                case 0: {
                    try {
                        obj.loadPhoto(holder.photo);
                    } catch (Exception ex) {
                    }
                    holder.vlPhoto.setVisibility(View.VISIBLE);
                    holder.vlPhoto100.setVisibility(View.GONE);
                }
                break;

                case 1: {
                    holder.vlPhoto.setVisibility(View.GONE);
                    holder.vlPhoto100.setVisibility(View.GONE);

                }
                break;
                case 2:
                default: {
                    try {
                        obj.loadPhoto(holder.photo100);
                    } catch (Exception ex) {

                    }
                    holder.vlPhoto.setVisibility(View.GONE);
                    holder.vlPhoto100.setVisibility(View.VISIBLE);
                }
            }

            return convertView;
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            if (groups.get(groupPosition).menuitems == null) return 0;
            return groups.get(groupPosition).menuitems.size();
        }

        @Override
        public Object getGroup(int groupPosition) {
            return groups.get(groupPosition);
        }

        @Override
        public int getGroupCount() {
            return groups.size();
        }

        @Override
        public long getGroupId(int groupPosition) {
            return groupPosition;
        }

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
            CMenuGroups obj = (CMenuGroups) getGroup(groupPosition);

            if (convertView == null) {
                LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = vi.inflate(R.layout.a1_zapos_item_menu_groups, null);
                ZScreen.applyScreenSize(convertView);

            }

            // The view is looked up on each bind because group rows keep no holder. The name is
            // reset every time, since a recycled header may have shown another group.
            TextView lbName = (TextView) convertView.findViewById(R.id.lbName);

            lbName.setText(obj.getGroupname());
            return convertView;
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            return true;
        }

        class ViewHolder {
            ImageView photo;
            ImageView photo100;
            TextView lbName;
            TextView txtID;
            TextView txtStatus;
            TextView txtPrice;
            ImageView edit;
            ViewGroup vlPhoto;
            ViewGroup vlPhoto100;
        }
    }
}
