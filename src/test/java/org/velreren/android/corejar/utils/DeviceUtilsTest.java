/*
 * Checks in one sequence how DeviceUtils derives, stores and reloads the V2 id. The id is made
 * from the hex forms of the imei, the android id and the mac address, and is kept in memory, in
 * the phone_id preferences and in a file; a saved value overrides it. forgetMemory resets the
 * static in-memory copy between steps, so each later read has to come from storage.
 */
package org.velreren.android.corejar.utils;

import android.content.Context;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.velreren.basecore.utils.CommonUtils;

import java.lang.reflect.Field;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class DeviceUtilsTest {

    private static void forgetMemory() throws Exception {
        // Clears the static field by reflection, so the next getQyIdV2 cannot answer from memory.
        Field field = DeviceUtils.class.getDeclaredField("mQyidV2");
        field.setAccessible(true);
        field.set(null, null);
    }

    @Test
    public void qyIdIsGeneratedSavedAndReadBackInOrder() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2");
        forgetMemory();

        String id = DeviceUtils.getQyIdV2(context);
        String mac = CommonUtils.getPhoneId(context, "macaddr");
        // Expected input: the hex of "0", of the android id and of the mac, joined by underscores.
        // The id is its MD5 in upper case, 32 characters long, while the preferences hold it in
        // lower case.
        String ids = DeliverUtils.getHexString("0") + "_" + DeliverUtils.getHexString("a1b2") + "_"
                + DeliverUtils.getHexString(mac);
        assertEquals(DeviceUtils.md5(ids).toUpperCase(), id);
        assertEquals(32, id.length());
        assertEquals(id.toLowerCase(), CommonUtils.getPhoneId(context, "md5_qyid"));
        assertEquals(id, DeviceUtils.getQyIdV2(context));

        // preferences cleared: the file under Downloads/.ids still holds it
        context.getSharedPreferences("phone_id", Context.MODE_PRIVATE).edit().clear().commit();
        forgetMemory();
        assertEquals(id, DeviceUtils.getQyIdV2(context));
        assertEquals(id.toLowerCase(), CommonUtils.getPhoneId(context, "md5_qyid"));

        // A saved value comes back in upper case. Saving an empty string leaves the stored value
        // in place, and it is still there after memory is cleared.
        DeviceUtils.saveQyIdV2(context, "abc");
        assertEquals("ABC", DeviceUtils.getQyIdV2(context));
        DeviceUtils.saveQyIdV2(context, "");
        assertEquals("ABC", DeviceUtils.getQyIdV2(context));
        forgetMemory();
        assertEquals("ABC", DeviceUtils.getQyIdV2(context));

        // no imei from the platform: "0"
        assertEquals(DeliverUtils.getHexString("0") + "_" + DeliverUtils.getHexString("a1b2") + "_"
                + DeliverUtils.getHexString(mac), DeviceUtils.getOriginIds(context));
    }
}
