/*
 * Starts CallGeneratorService, addressed by explicit class and package, on every broadcast this
 * receiver gets; the intent's action is not checked.
 */
package oz.mobile.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class PackageUpdateReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Intent  serviceIntent = new Intent(CallGeneratorService.class.getName());
        serviceIntent.setClass(context, CallGeneratorService.class);
        serviceIntent.setPackage(CallGeneratorService.class.getPackage().getName());
        context.startService(serviceIntent);
    }
}
