/*
 * Keeps the device list's rows and the adapter that draws them apart from any one layout, so a
 * list survives a switch between portrait and landscape. onCreate loads the rows from initMenuItem
 * and picks the layout. The overridden setContentView then finds whichever list that layout holds
 * and points it at the shared adapter and click forwarding. Subclasses supply the default rows,
 * the right-icon visibility and the tap handling. They swap rows through refreshMenuItems.
 */
package com.dravavo.Raxiom;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dravavo.trigger.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Main screen with the device list. The list's rows and listeners outlive the layout, so every
 * setContentView that shows a list binds the new list to them again.
 */
public abstract class BaseMenuActivity extends Activity {

    /**
     * The list bound last by setContentView. It is null until a layout with either list id has
     * been shown.
     */
    protected ListView menuListView;

    /**
     * Replaced whole rather than edited. The adapter reads it on every call, so it must be set
     * before any list is bound, which is why onCreate fills it before setContentView.
     */
    private List<ItemAdapter> menuItems;

    /**
     * A single adapter shared by every list this activity binds, so notifyDataSetChanged reaches
     * whichever list is on screen.
     */
    private final BaseAdapter menuAdapter = new BaseAdapter() {
        @Override
        public int getCount() {
            return menuItems.size();
        }

        @Override
        public Object getItem(int position) {
            return menuItems.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Reuses a recycled row when the list offers one and only inflates when it doesn't.
            View row = convertView != null ? convertView
                    : getLayoutInflater().inflate(R.layout.menu_item, parent, false);
            ItemAdapter item = menuItems.get(position);
            setIcon((ImageView) row.findViewById(R.id.menu_img), item.icon, View.VISIBLE);
            ((TextView) row.findViewById(R.id.menu_title)).setText(item.text);
            // The right icon takes the subclass's visibility, while the left icon is always shown
            // unless it is -1.
            setIcon((ImageView) row.findViewById(R.id.menuItemIcon), item.rightIcon, getItemIconVisable());
            return row;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        menuItems = initMenuItem();
        setContentView(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE
                ? R.layout.land1 : R.layout.menu_main);
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        ListView list = (ListView) findViewById(R.id.menuListView);
        if (list == null) list = (ListView) findViewById(R.id.LAND1menuListView);
        if (list == null) return;
        // Copies a long-click listener from the previous list to the new one. The first list has
        // nothing to copy. The click listener is simply made again, since it only forwards to
        // dealOnClick.
        if (menuListView != null) list.setOnItemLongClickListener(menuListView.getOnItemLongClickListener());
        list.setAdapter(menuAdapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                dealOnClick(parent, view, position, id);
            }
        });
        // Assigned last so that the copy above still reads the old list.
        menuListView = list;
    }

    private void setIcon(ImageView view, int icon, int visibility) {
        // -1 hides the view whatever visibility is asked for. For example, a rightIcon of -1 stays
        // GONE even when getItemIconVisable returns VISIBLE.
        if (icon == -1) {
            view.setVisibility(View.GONE);
        } else {
            view.setImageResource(icon);
            view.setVisibility(visibility);
        }
    }

    protected abstract void dealOnClick(AdapterView<?> parent, View view, int position, long id);

    /** Visibility of each row's right-hand icon. */
    protected abstract int getItemIconVisable();

    /** The rows shown while there is nothing to list. */
    protected abstract List<ItemAdapter> initMenuItem();

    /**
     * Each row must be {Integer, String, Integer, anything}. A shorter row or other types throw
     * ArrayIndexOutOfBounds or ClassCastException, and a null icon throws on unboxing. For
     * example, {icon, "Lamp", -1, device} gives a row with no right icon.
     */
    protected List<ItemAdapter> bulidMenuItemList(Object[][] rows) {
        List<ItemAdapter> items = new ArrayList<ItemAdapter>();
        for (Object[] row : rows) {
            items.add(new ItemAdapter((Integer) row[0], (String) row[1], (Integer) row[2], row[3]));
        }
        return items;
    }

    /** Shows the given rows, or initMenuItem's rows when given null. */
    protected void refreshMenuItems(Object[][] rows) {
        menuItems = rows == null ? initMenuItem() : bulidMenuItemList(rows);
        menuAdapter.notifyDataSetChanged();
    }
}
