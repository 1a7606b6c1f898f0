/*
 * Checks HelpFonActivity, which shows help on letting the app work in the background and opens the
 * device maker's settings screen. The MANUFACTURER extra selects the text, the picture and the
 * screen to open. Returning from that screen stores FON_DA in SONGFILE and closes the activity. A
 * missing extra closes it with an error toast.
 */
package ru.fenrivel.remind_task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class HelpFonActivityTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * The extra is added only when non-null, so the last test can start without it. setup() runs
     * create through resume, so the views are ready.
     */
    private HelpFonActivity start(String manufacturer) {
        Intent intent = new Intent(context, HelpFonActivity.class);
        if (manufacturer != null) intent.putExtra("MANUFACTURER", manufacturer);
        return Robolectric.buildActivity(HelpFonActivity.class, intent).setup().get();
    }

    @Test
    public void huaweiShowsHelpAndStoresFonDaOnReturn() {
        HelpFonActivity activity = start("huawei");
        assertEquals(context.getString(R.string.esag_help), ((TextView) activity.findViewById(R.id.helpik_tv)).getText().toString());
        Button next = activity.findViewById(R.id.but_open_setfon);
        assertEquals(context.getString(R.string._ponyal), next.getText().toString());
        assertNotNull(((ImageView) activity.findViewById(R.id.imv_helpfon)).getDrawable());

        // The button starts the maker's screen for a result, which is what lets the return be
        // caught.
        next.performClick();
        Intent started = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals("com.huawei.systemmanager", started.getComponent().getPackageName());
        // Even a cancelled result leads to FON_DA true and finish, so the flag does not depend on
        // what the user did there.
        shadowOf(activity).receiveResult(started, Activity.RESULT_CANCELED, null);
        assertTrue(context.getSharedPreferences("SONGFILE", 0).getBoolean("FON_DA", false));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void xiaomiOpensAppDetails() {
        HelpFonActivity activity = start("xiaomi");
        Button next = activity.findViewById(R.id.but_open_setfon);
        assertEquals(context.getString(R.string.open_setting), next.getText().toString());
        assertNotNull(((ImageView) activity.findViewById(R.id.imv_helpfon)).getDrawable());
        next.performClick();
        Intent started = shadowOf(activity).getNextStartedActivityForResult().intent;
        // Xiaomi gets the standard app-details screen, with a "package:" URI naming this app.
        assertEquals(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, started.getAction());
        assertEquals("package:" + context.getPackageName(), started.getData().toString());
    }

    @Test
    public void missingManufacturerClosesWithError() {
        HelpFonActivity activity = start(null);
        // Without the extra, the activity shows the unexpected-error toast and finishes instead of
        // showing help.
        assertEquals(context.getString(R.string.unexpexterror), ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }
}
