// Stand-in for the obfuscated support library ViewCompat (z; c = postInvalidateOnAnimation).
package android.support.v4.view;

import android.view.View;

public class z {

    /** postInvalidateOnAnimation. */
    public static void c(View view) {
        view.postInvalidateOnAnimation();
    }
}
