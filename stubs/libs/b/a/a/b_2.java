// Stand-in for the rate prompt library's listener.
package b.a.a;

import android.view.View;

public interface b_2 {

    /** The prompt is shown; dialogView is its content, holding the views with ids dar_container and closeRate. */
    void a(a_2 dialog, View dialogView);

    /** The user chose to rate the app. */
    void a();

    /** The user closed the prompt. */
    void b();
}
