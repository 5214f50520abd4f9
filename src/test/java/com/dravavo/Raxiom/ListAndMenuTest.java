/*
 * Exercises the device list, the options menu and the back key of BluetoothActivity on Phone's
 * fake adapter. Rows come from the bonded set. A tap either offers a dialog or shows a toast
 * depending on bond state and whether Bluetooth is on. A long press pairs or unpairs, and
 * bond-change broadcasts update or append rows. Menu items are checked for visibility and enabled
 * state against the adapter's state, and open and close are checked to show a wait dialog until
 * the adapter answers.
 */
package com.dravavo.Raxiom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.Menu;
import android.widget.AdapterView;
import android.widget.ListView;

import com.dravavo.trigger.R;

import org.junit.Test;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.concurrent.TimeUnit;

public class ListAndMenuTest extends Phone {

    /**
     * The menu item ids the tests pass to findItem after onPrepareOptionsMenu has filled the menu.
     */
    private static final int OPEN = 1, CLOSE = 2, DISCOVERABLE = 3, SEARCH = 4;

    private final BluetoothDevice lamp = device("66:77:88:99:AA:BB", "Lamp", BluetoothDevice.BOND_NONE);
    private final BluetoothDevice busy = device("66:77:88:99:AA:CC", "Busy", BluetoothDevice.BOND_BONDING);

    private void tap(int position) {
        // Goes through the click listener bound in BaseMenuActivity.setContentView, so it reaches
        // dealOnClick.
        activity.menuListView.performItemClick(null, position, position);
    }

    @Test
    public void tappingABondedDeviceOffersToConnectOrLockTheButtons() throws Exception {
        launch();
        tap(0);
        // Item 0 connects, proven by the first 0xde poll. Item 1 then locks the buttons that a
        // frame had enabled.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        assertEquals(Integer.valueOf(0xde), sent.poll(5, TimeUnit.SECONDS));
        frame(0x01, 0x33, 0x11);
        assertTrue(view(R.id.PORTButtonpower11).isEnabled());

        tap(0);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        assertFalse(view(R.id.PORTButtonpower11).isEnabled());
    }

    @Test
    public void tappingDependsOnBluetoothAndTheRow() {
        // With no bonded devices, tapping the first row opens no dialog.
        shadowOf(adapter).setBondedDevices(Collections.<BluetoothDevice>emptySet());
        launch();
        tap(0);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        shadowOf(adapter).setBondedDevices(Collections.singleton(lamp));
        launch();
        tap(0);
        assertEquals("Bond Succese And Connect...", ShadowToast.getTextOfLatestToast());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // The frame enables the buttons first, so the next tap with Bluetooth off visibly locks
        // them again.
        frame(0, 0x33, 0x11);
        shadowOf(adapter).setEnabled(false);
        tap(0);
        assertEquals("No Bluetooth Opened", ShadowToast.getTextOfLatestToast());
        assertFalse(view(R.id.PORTButtonpower11).isEnabled());
    }

    @Test
    public void rowsShowTheBondStateAndFollowBondChanges() {
        // A LinkedHashSet keeps the rows in insertion order: Trigger, Lamp, Busy.
        shadowOf(adapter).setBondedDevices(new LinkedHashSet<BluetoothDevice>(Arrays.asList(trigger, lamp, busy)));
        launch();
        assertEquals("Trigger\nHave Bonded", row(0));
        assertEquals("Lamp\nNo Bonded", row(1));
        assertEquals("Busy\nBonding...", row(2));

        frame(0, 0x33, 0x11);
        shadowOf(busy).setBondState(BluetoothDevice.BOND_BONDED);
        bondChanged(busy);
        assertEquals("Busy\nHave Bonded", row(2));
        assertFalse("an unbonded row locks the buttons", view(R.id.PORTButtonpower11).isEnabled());

        // A bonded device that isn't listed yet is appended as a new fourth row.
        bondChanged(device("66:77:88:99:AA:DD", "Spot", BluetoothDevice.BOND_BONDED));
        assertEquals(4, activity.menuListView.getAdapter().getCount());
        assertEquals("Spot\nHave Bonded", row(3));

        view(R.id.PORTmainButtonsetup).performClick();
        bondChanged(lamp);
        assertNotNull("setup stays open", view(R.id.PORTeditAAC11Name));
    }

    /**
     * Only the new state is put in. MBluetoothManager then reports the old state as
     * BluetoothDevice.ERROR.
     */
    private static void bondChanged(BluetoothDevice device) {
        broadcast(new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, device)
                .putExtra(BluetoothDevice.EXTRA_BOND_STATE, device.getBondState()));
    }

    @Test
    public void longPressUnpairsPairsOrWaitsForTheBond() {
        shadowOf(adapter).setBondedDevices(new LinkedHashSet<BluetoothDevice>(Arrays.asList(trigger, lamp, busy)));
        // Lets the shadow's createBond succeed, which the lamp's BONDED state below relies on.
        shadowOf(trigger).setCreatedBond(true);
        shadowOf(lamp).setCreatedBond(true);
        launch();
        ListView list = activity.menuListView;
        // Taken from the list currently bound, which is where setContentView keeps the long-click
        // listener.
        AdapterView.OnItemLongClickListener longPress = list.getOnItemLongClickListener();
        // A bonded row unpairs and the press is consumed. The unbonded Lamp pairs, and Busy, still
        // bonding, only gets a toast.
        assertTrue(longPress.onItemLongClick(list, null, 0, 0));
        assertEquals("Cancel Bond...", ShadowToast.getTextOfLatestToast());
        assertEquals(BluetoothDevice.BOND_NONE, trigger.getBondState());
        longPress.onItemLongClick(list, null, 1, 1);
        assertEquals("Starting Bond...", ShadowToast.getTextOfLatestToast());
        assertEquals(BluetoothDevice.BOND_BONDED, lamp.getBondState());
        longPress.onItemLongClick(list, null, 2, 2);
        assertEquals("Bonding...", ShadowToast.getTextOfLatestToast());
    }

    private Menu menu() {
        // A fresh empty menu each time, so onPrepareOptionsMenu reflects the adapter's state at
        // that moment.
        Menu menu = new RoboMenu(activity);
        activity.onPrepareOptionsMenu(menu);
        return menu;
    }

    @Test
    public void optionsMenuFitsTheAdaptersState() {
        launch();
        Menu menu = menu();
        assertFalse(menu.findItem(OPEN).isVisible());
        assertTrue(menu.findItem(CLOSE).isVisible());
        assertTrue(menu.findItem(SEARCH).isEnabled());
        assertTrue(menu.findItem(DISCOVERABLE).isEnabled());

        // Already connectable and discoverable, which disables DISCOVERABLE, matching
        // MBluetoothManager.isDiscovery.
        shadowOf(adapter).setScanMode(BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE);
        assertFalse(menu().findItem(DISCOVERABLE).isEnabled());

        shadowOf(adapter).setEnabled(false);
        menu = menu();
        assertTrue(menu.findItem(OPEN).isVisible());
        assertFalse(menu.findItem(CLOSE).isVisible());
        assertFalse(menu.findItem(SEARCH).isEnabled());
        assertFalse(menu.findItem(DISCOVERABLE).isEnabled());
    }

    @Test
    public void openAndCloseWaitUntilTheAdapterAnswers() {
        launch();
        activity.onOptionsItemSelected(menu().findItem(CLOSE));
        assertFalse(adapter.isEnabled());
        // The wait dialog can't be cancelled. Only the STATE_OFF broadcast closes it.
        Dialog wait = ShadowDialog.getLatestDialog();
        assertTrue(wait.isShowing());
        assertFalse(shadowOf(wait).isCancelable());
        broadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
        assertFalse(wait.isShowing());

        activity.onOptionsItemSelected(menu().findItem(OPEN));
        assertTrue(wait.isShowing());
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.intent.getAction());
        assertEquals(0, request.requestCode);
        // A cancelled enable request, with request code 0, closes the wait dialog without any
        // broadcast.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_CANCELED, null);
        assertFalse(wait.isShowing());

        activity.onOptionsItemSelected(menu().findItem(OPEN));
        int toasts = ShadowToast.shownToastCount();
        shadowOf(adapter).setEnabled(true);
        // STATE_ON closes the dialog and shows exactly one toast.
        broadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
        assertFalse(wait.isShowing());
        assertEquals(toasts + 1, ShadowToast.shownToastCount());
        assertEquals("Data Initialization ", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void searchListsBondedDevicesAndDiscoverableAsksForTwoMinutes() {
        shadowOf(adapter).setBondedDevices(Collections.<BluetoothDevice>emptySet());
        launch();
        // The bonded set changes after launch, so a search must read it again to list Trigger.
        shadowOf(adapter).setBondedDevices(Collections.singleton(trigger));
        activity.onOptionsItemSelected(menu().findItem(SEARCH));
        assertTrue(adapter.isDiscovering());
        assertEquals("Trigger\nHave Bonded", row(0));

        activity.onOptionsItemSelected(menu().findItem(DISCOVERABLE));
        Intent request = shadowOf(activity).getNextStartedActivity();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE, request.getAction());
        // Discoverable asks the system for 120 seconds.
        assertEquals(120, request.getIntExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, 0));
    }

    @Test
    public void backAsksBeforeExitingAndCancelStays() {
        launch();
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        AlertDialog exit = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.exit_message), shadowOf(exit).getMessage());
        // The neutral button dismisses the exit dialog and leaves the activity running.
        exit.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        idle();
        assertFalse(exit.isShowing());
        assertFalse(activity.isFinishing());
    }
}
