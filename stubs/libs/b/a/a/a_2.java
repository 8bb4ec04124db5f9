// Stand-in for the rate prompt library: counts the checks made at launch in shared preferences and,
// once the count is reached, asks the user to rate the app in a dialog. Rating opens the app's store
// page and ends the prompts; closing it starts the count again.
package b.a.a;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cytaria.app.R;

public class a_2 {
    private final Activity activity;
    private final SharedPreferences preferences;
    private int launches;
    private c_2 theme = c_2.DARK;
    private b_2 listener;
    private int text;

    private a_2(Activity activity) {
        this.activity = activity;
        this.preferences = activity.getSharedPreferences("b.a.a", Context.MODE_PRIVATE);
    }

    public static a_2 a(Activity activity) {
        return new a_2(activity);
    }

    /** Number of launches after which the prompt shows. */
    public a_2 b(int launches) {
        this.launches = launches;
        return this;
    }

    /** Only incremental counting exists: each a() counts one launch. */
    public a_2 a(j mode) {
        return this;
    }

    public a_2 a(c_2 theme) {
        this.theme = theme;
        return this;
    }

    public a_2 a(b_2 listener) {
        this.listener = listener;
        return this;
    }

    /** String resource of the prompt's text. */
    public a_2 a(int text) {
        this.text = text;
        return this;
    }

    /** Counts this launch and shows the prompt when the count is reached. */
    public void a() {
        if (preferences.getBoolean("rated", false)) {
            return;
        }
        int count = preferences.getInt("launches", 0) + 1;
        preferences.edit().putInt("launches", count).commit();
        if (count >= launches) {
            show();
        }
    }

    private void show() {
        LinearLayout view = new LinearLayout(activity);
        view.setId(R.id.dar_container);
        view.setOrientation(LinearLayout.VERTICAL);
        int padding = (int) (16 * activity.getResources().getDisplayMetrics().density);
        view.setPadding(padding, padding, padding, padding);
        TextView message = new TextView(activity);
        message.setText(text);
        view.addView(message);
        Button close = new Button(activity);
        close.setId(R.id.closeRate);
        close.setText(android.R.string.cancel);
        view.addView(close);

        final AlertDialog dialog = new AlertDialog.Builder(activity, theme.theme)
                .setView(view)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which) {
                        preferences.edit().putBoolean("rated", true).commit();
                        try {
                            activity.startActivity(new Intent(Intent.ACTION_VIEW,
                                    Uri.parse("market://details?id=" + activity.getPackageName())));
                        } catch (ActivityNotFoundException e) {
                            // No store on this device.
                        }
                        if (listener != null) {
                            listener.a();
                        }
                    }
                })
                .create();
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                preferences.edit().putInt("launches", 0).commit();
                dialog.dismiss();
                if (listener != null) {
                    listener.b();
                }
            }
        });
        dialog.show();
        if (listener != null) {
            listener.a(this, view);
        }
    }
}
