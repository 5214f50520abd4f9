/*
 * Drives BluetoothActivity through Robolectric and checks what each screen shows: the
 * bonded-device list on the main screen, editing and saving channel names in setup, the help
 * screen, and rotation between layouts. Portrait and landscape use separate view ids (PORT… and
 * LAND…), so each test looks up only the ids of its own orientation, and the other set is null.
 * Tests start from launch(), click through screens with performClick, and read results back
 * through the view, text, image and row helpers.
 */
package com.dravavo.Raxiom;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.dravavo.trigger.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Collections;

public class ScreensTest extends Phone {

    @Test
    public void mainScreenListsBondedDevicesOrSaysThereAreNone() {
        launch();
        // The activity points its menuListView field at whichever list the current layout holds,
        // so the field's id tells which layout is bound.
        assertEquals(R.id.menuListView, activity.menuListView.getId());
        // One bonded device gives exactly one row, with the name and a status line joined by a
        // newline.
        assertEquals(1, activity.menuListView.getAdapter().getCount());
        assertEquals("Trigger\nHave Bonded", row(0));
        assertEquals(View.VISIBLE, view(R.id.PORTGO1).getVisibility());
        // On a fresh launch no state has arrived and this button is disabled; the rotation test
        // shows a power button enabled after a state frame.
        assertFalse(view(R.id.PORTButtonpower11).isEnabled());

        // With the bonded set emptied and the activity launched again, row 0 holds a message in
        // place of a device.
        shadowOf(adapter).setBondedDevices(Collections.<BluetoothDevice>emptySet());
        launch();
        assertEquals("No Bluetooth devices were found", row(0));
    }

    @Test
    @Config(qualifiers = "land")
    public void mainScreenInLandscape() {
        launch();
        assertEquals(R.id.LAND1menuListView, activity.menuListView.getId());
        assertEquals("Trigger\nHave Bonded", row(0));
        assertEquals(View.VISIBLE, view(R.id.LANDGO1).getVisibility());
        assertFalse(view(R.id.LANDButtonstrobe14).isEnabled());
        // Under the land qualifier the portrait ids are not inflated at all.
        assertNull(view(R.id.PORTGO1));
    }

    @Test
    public void setupSavesTheNamesTheMainScreenShows() throws Exception {
        launch();
        view(R.id.PORTGO1).performClick();
        view(R.id.PORTmainButtonsetup).performClick();
        // The save icon is dimmed while nothing has changed, turns bright once a name is edited,
        // and dims again after saving, when the name fields also stop taking focus.
        assertEquals(R.drawable.savelow, image(R.id.PORT1ACCsave));
        ((EditText) view(R.id.PORTeditAAC11Name)).setText("Stage left, above the door");
        ((EditText) view(R.id.PORTeditAAC14Name)).setText("Floor");
        assertEquals(R.drawable.save, image(R.id.PORT1ACCsave));
        run(600);
        view(R.id.PORT1Buttonsave).performClick();
        assertEquals(R.drawable.savelow, image(R.id.PORT1ACCsave));
        assertFalse(view(R.id.PORTeditAAC11Name).isFocusable());

        view(R.id.PORT1setButtonhome).performClick();
        // The 26-character name comes back on the main screen cut to its first 20 characters,
        // while the 5-character "Floor" is shown whole.
        assertEquals("Stage left, above th", text(R.id.PORTACC11));
        assertEquals("Floor", text(R.id.PORTACC14));
        view(R.id.PORTmainButtonsetup).performClick();
        // Going back to setup shows the saved name, not just the text typed before.
        assertEquals("Floor", text(R.id.PORTeditAAC14Name));
    }

    @Test
    public void helpOpensFromSetupAndGoesBackToIt() throws Exception {
        launch();
        view(R.id.PORTGO1).performClick();
        view(R.id.PORTmainButtonsetup).performClick();
        // The tap button on setup opens help, whose text is the tap string in a scrollable view.
        view(R.id.PORTButtontap1).performClick();
        TextView help = (TextView) view(R.id.PORTtapTextview);
        assertEquals(activity.getString(R.string.tap), help.getText().toString());
        assertTrue(help.getMovementMethod() instanceof ScrollingMovementMethod);
        run(600);
        view(R.id.PORT1tapButtonsetup).performClick();
        // The help screen's setup button leads back to setup, shown by the name field being
        // present again.
        assertNotNull(view(R.id.PORTeditAAC11Name));
    }

    @Test
    @Config(qualifiers = "land")
    public void landscapeSetupAndHelp() throws Exception {
        launch();
        view(R.id.LANDGO1).performClick();
        view(R.id.LAND1mainButtonsetup).performClick();
        ((EditText) view(R.id.LANDeditAAC12Name)).setText("Stage right");
        assertEquals(R.drawable.save, image(R.id.LAND1setACCsave));
        view(R.id.LAND1setButtonsave).performClick();
        view(R.id.LAND1setButtoninfo).performClick();
        assertEquals(activity.getString(R.string.tap), text(R.id.LANDtapTextview));
        run(600);
        view(R.id.LAND1tapButtonsetup).performClick();
        // A name edited and saved before opening help is still in the field after the round trip,
        // and the main screen then shows it.
        assertEquals("Stage right", text(R.id.LANDeditAAC12Name));
        view(R.id.LAND1setButtonhome).performClick();
        assertEquals("Stage right", text(R.id.LANDACC12));
    }

    @Test
    public void rotationBindsTheOtherLayoutWithItsListAndButtons() throws Exception {
        // Built through a controller rather than launch() so the test can apply configuration
        // changes to the same activity.
        ActivityController<BluetoothActivity> controller = Robolectric.buildActivity(BluetoothActivity.class).setup();
        activity = controller.get();
        // The activity field is not reassigned after the change, so every later check reads the
        // first instance, which has to rebind the new layout itself.
        RuntimeEnvironment.setQualifiers("+land");
        controller.configurationChange();
        assertEquals(R.id.LAND1menuListView, activity.menuListView.getId());
        assertEquals("Trigger\nHave Bonded", row(0));
        run(600);

        // Reading 0x81 as the state bitmask from LightController's frame layout, bit 0 turns
        // channel 1's power on and bit 7 turns channel 4's strobe on, while channel 3's strobe
        // stays off.
        frame(0x81, 0x33, 0x11);
        assertEquals(R.drawable.ios7_switch_on, image(R.id.LANDpower11_image));
        assertEquals(R.drawable.ios7_switch_on, image(R.id.LANDstrobe14_image));
        assertEquals(R.drawable.ios7_switch_off, image(R.id.LANDstrobe13_image));
        assertTrue(view(R.id.LANDButtonpower11).isEnabled());

        ListView list = activity.menuListView;
        // Tapping a device row opens a dialog that offers connecting or disconnecting.
        list.performItemClick(null, 0, 0);
        assertArrayEquals(new CharSequence[]{"Connected", "Unconnected"},
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems());
        // The shadow must first report that a bond was created; the long press then removes the
        // bond, leaving BOND_NONE.
        shadowOf(trigger).setCreatedBond(true);
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        assertEquals(BluetoothDevice.BOND_NONE, trigger.getBondState());

        // Rotating back has to bind the portrait list and buttons again.
        RuntimeEnvironment.setQualifiers("+port");
        controller.configurationChange();
        assertEquals(R.id.menuListView, activity.menuListView.getId());
        assertEquals(View.VISIBLE, view(R.id.PORTGO1).getVisibility());
    }
}
