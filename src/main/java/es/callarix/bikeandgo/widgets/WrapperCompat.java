package es.callarix.bikeandgo.widgets;

import android.content.Context;
import android.os.Build;

/**
 * This is the class that will be used to encapsulate all methods that might not
 * be supported on all of the versions in use.
 * 
 */
public class WrapperCompat {

    private static WrapperCompat _INSTANCE;
    /**
     * Build.VERSION.SDK_INT values 5 and 11 are the API levels named by these flags.
     */
    private static boolean SUPPORTS_ECLAIR = Build.VERSION.SDK_INT >= Build.VERSION_CODES.ECLAIR;
    private static boolean SUPPORTS_HONEYCOMB = Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;

    private float mPlanoScale = 1;

    private WrapperCompat(Context ctx) {
    }

    /**
     * The class is synchronized and checks again, so two threads that both see null in getInstance
     * still create only one instance.
     */
    private synchronized static void createInstance(Context c) {
        if (_INSTANCE == null)
            _INSTANCE = new WrapperCompat(c);
    }

    public static WrapperCompat getInstance(Context c) {
        // This first check has no lock, so most calls skip the synchronization.
        if (_INSTANCE == null)
            createInstance(c);

        return _INSTANCE;
    }

    public float getImageScale() {
        return mPlanoScale;
    }
}
