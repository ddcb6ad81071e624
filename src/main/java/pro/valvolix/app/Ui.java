/*
 * Builds in code the views shared by every screen, in fixed colours: blue buttons, navy main text,
 * grey secondary text, and white cards and fields. Sizes given in dp pass through dp to become
 * pixels, so spacing scales with screen density.
 */
package pro.valvolix.app;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

/** Builds the views that every screen shares, in the app's colours. */
public final class Ui {
    /**
     * The colours are ARGB ints with full alpha; the tests compare chat text colours directly
     * against BLUE and NAVY.
     */
    public static final int BLUE = 0xFF1E6FD9;
    public static final int NAVY = 0xFF0B2545;
    private static final int GREY = 0xFF5B6B80;

    private Ui() { }

    public static int dp(Context ctx, int value) {
        // Multiplies by the display density and rounds, so 12 dp at density 1.5 gives 18 px.
        return Math.round(value * ctx.getResources().getDisplayMetrics().density);
    }

    public static TextView title(Context ctx, String text) {
        // Reuses muted for the text and then overrides size, weight and colour, so titles end up
        // bold navy at 22 sp rather than grey.
        TextView view = muted(ctx, text);
        view.setTextSize(22);
        view.setTypeface(Typeface.DEFAULT_BOLD);
        view.setTextColor(NAVY);
        return view;
    }

    public static TextView muted(Context ctx, String text) {
        TextView view = new TextView(ctx);
        view.setText(text);
        view.setTextColor(GREY);
        return view;
    }

    public static EditText field(Context ctx, String hint) {
        EditText field = new EditText(ctx);
        field.setHint(hint);
        field.setTextColor(NAVY);
        field.setBackgroundColor(Color.WHITE);
        int padding = dp(ctx, 12);
        field.setPadding(padding, padding, padding, padding);
        return field;
    }

    public static Button button(Context ctx, String text) {
        Button button = new Button(ctx);
        button.setText(text);
        // Keeps the label in the case it was given, so it matches its text exactly, as the tests
        // do when finding buttons.
        button.setAllCaps(false);
        button.setTextColor(Color.WHITE);
        button.setBackgroundColor(BLUE);
        return button;
    }

    /** A white card that keeps a gap below it in a vertical list. */
    public static LinearLayout card(Context ctx) {
        LinearLayout card = new LinearLayout(ctx);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setBackgroundColor(Color.WHITE);
        int padding = dp(ctx, 12);
        card.setPadding(padding, padding, padding, padding);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // The gap below is a bottom margin in LinearLayout params, so it only takes effect when
        // the card's parent is a LinearLayout.
        params.bottomMargin = dp(ctx, 8);
        card.setLayoutParams(params);
        return card;
    }

    public static void gap(LinearLayout column, int height) {
        // An empty full-width view of the given height acts as vertical spacing. The height is in
        // pixels, so callers pass a Ui.dp value.
        column.addView(new View(column.getContext()), new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, height));
    }
}
