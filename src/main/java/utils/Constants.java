/*
 * Groups fixed data in nested static classes. PROTECT_APP builds its Intent list once, when the
 * class is initialised, making each entry from a package and an activity class name through
 * screen. Arrays.asList makes the list fixed-size, but the Intents in it can still be changed by
 * whoever reads them.
 */
package utils;

import android.content.ComponentName;
import android.content.Intent;

import java.util.Arrays;
import java.util.List;

/**
 * Only a holder: it has no members of its own apart from PROTECT_APP.
 */
public class Constants {

    /**
     * Static and nested, so the list is reached as Constants.PROTECT_APP.POWERMANAGER_INTENTS
     * without any instance.
     */
    public static class PROTECT_APP {
        /**
         * The vendors' protected-apps, auto-start and battery screens, Huawei's first; the
         * settings try them in order and open the first that resolves.
         */
        public static final List<Intent> POWERMANAGER_INTENTS = Arrays.asList(
                screen("com.huawei.systemmanager", "com.huawei.systemmanager.optimize.process.ProtectActivity"),
                screen("com.huawei.systemmanager", "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity"),
                screen("com.huawei.systemmanager", "com.huawei.systemmanager.appcontrol.activity.StartupAppControlActivity"),
                screen("com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity"),
                screen("com.coloros.safecenter", "com.coloros.safecenter.permission.startup.StartupAppListActivity"),
                screen("com.oppo.safe", "com.oppo.safe.permission.startup.StartupAppListActivity"),
                screen("com.iqoo.secure", "com.iqoo.secure.ui.phoneoptimize.AddWhiteListActivity"),
                screen("com.vivo.permissionmanager", "com.vivo.permissionmanager.activity.BgStartUpManagerActivity"),
                screen("com.samsung.android.lool", "com.samsung.android.sm.ui.battery.BatteryActivity"),
                screen("com.letv.android.letvsafe", "com.letv.android.letvsafe.AutobootManageActivity"),
                screen("com.asus.mobilemanager", "com.asus.mobilemanager.MainActivity"));

        private static Intent screen(String packageName, String className) {
            // No action, data or category is set. The ComponentName alone picks the target, so the
            // Intent resolves only where that package and activity are installed.
            return new Intent().setComponent(new ComponentName(packageName, className));
        }
    }
}
