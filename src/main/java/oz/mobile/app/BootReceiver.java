/*
 * Starts CallGeneratorService on each broadcast this receiver gets. It uses an explicit intent
 * that names the service class and its package, with the class name as the action.
 */
package oz.mobile.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class BootReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Intent serviceIntent = new Intent(CallGeneratorService.class.getName());
        serviceIntent.setClass(context, CallGeneratorService.class);
        serviceIntent.setPackage(CallGeneratorService.class.getPackage().getName());
        context.startService(serviceIntent);
    }
	
}
