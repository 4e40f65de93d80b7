package oz.mobile.hal;

import android.hardware.Camera;

public class CameraUtils {
	
	private static final String TAG = "CameraUtils";

    private static boolean IsFlashLightOn = false;
    private static Camera CameraResource = null;
   
    public static boolean IsFlashOn() {
    	return IsFlashLightOn;
    }

    public static void TurnFlashOff() {
    	
    	if (CameraResource == null || !IsFlashLightOn) return;
    	
    	IsFlashLightOn = false;
    	
        CameraResource.stopPreview();
        // Release frees the camera for other apps, and clearing the field makes the next
        // TurnFlashOn open it again.
        CameraResource.release();
        CameraResource = null;
    }

    public static void TurnFlashOn() {
    	
    	try {
	    	if (CameraResource == null)
	    		CameraResource = Camera.open();
	    	
	    	// Camera.open() returns null when the device has no back-facing camera.
	    	if (CameraResource == null || IsFlashLightOn) return;
	        
	    	IsFlashLightOn = true;
	        
	    	Camera.Parameters cameraParameters = CameraResource.getParameters();
	    	cameraParameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
	        
	    	CameraResource.setParameters(cameraParameters);
	    	CameraResource.startPreview();
    	
    	}
    	catch(RuntimeException e) {
    		// Failures, such as the camera being in use, are logged, and a torch that did not
    		// start is turned off again so the flag and the camera are not held.
    		e.printStackTrace();
    		TurnFlashOff();
    	}
    }
}
