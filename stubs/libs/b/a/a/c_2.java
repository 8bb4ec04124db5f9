// Stand-in for the rate prompt library's dialog theme.
package b.a.a;

import android.app.AlertDialog;

public enum c_2 {
    DARK(AlertDialog.THEME_DEVICE_DEFAULT_DARK);

    final int theme;

    c_2(int theme) {
        this.theme = theme;
    }
}
