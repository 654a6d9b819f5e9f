/*
 * Builds, entirely in code, a scrollable setup screen for the keyboard service. The screen has a
 * header, a dictionary credit, a live status line, buttons that open the system input-method
 * settings and picker, a theme chooser dialog and a typing test field. onCreate reads the version
 * name and builds the layout, and shows a stack-trace screen instead if building throws. onResume
 * calls refreshStatus, which checks whether the service is enabled and selected, then rewrites the
 * status text, its colour and the primary button label. The theme dialog stores the chosen index
 * under "themeidx" in the private "alvaza" preferences.
 */
package com.alvaza.kibord;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.text.InputType;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.List;

/** Setup screen with an RTL Arabic onboarding guide and live activation status. */
public class SetupActivity extends Activity {
  private static final String TAG = "AlvazaSetup";
  /**
   * Name of the private SharedPreferences file opened by prefs(); openThemes reads and writes the
   * "themeidx" key in it.
   */
  private static final String PREFS = "alvaza";

  /**
   * Opaque ARGB colours (alpha FF) used across the screen, the error view and the status states.
   */
  private static final int BG = 0xFFFDF3F8;
  private static final int INK = 0xFF1A1016;
  private static final int MUTED = 0xFF7A6B73;
  private static final int CARD = 0xFFFFFFFF;
  private static final int BRAND = 0xFFD63D86;
  private static final int OK = 0xFF1F9D5C;
  private static final int WARN = 0xFFB45309;

  /**
   * Created in buildUi; it stays null if building throws first, which is why setStatus and the
   * other field users check for null.
   */
  private TextView status;
  private Button primary;
  private Button themeBtn;
  /**
   * Filled in onCreate before buildUi runs, because the version label reads it only once, while
   * the layout is being built.
   */
  private String versionName = "";

  /**
   * Converts dp to pixels, rounding to the nearest pixel; at density 2.75, dp(14) is 38.5, which
   * rounds to 39.
   */
  private int dp(int v) { return Math.round(v * getResources().getDisplayMetrics().density); }
  private SharedPreferences prefs() { return getSharedPreferences(PREFS, MODE_PRIVATE); }

  /**
   * Builds the short component id "package/.Class" when the service class sits inside the app
   * package; only the package length is cut, so the leading dot stays, giving
   * "com.alvaza.kibord/.KibordService".
   */
  private String ourImeId() {
    String cls = KibordService.class.getName();
    if (cls.startsWith(getPackageName() + "."))
      cls = cls.substring(getPackageName().length());
    return getPackageName() + "/" + cls;
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // If the package lookup fails, versionName stays empty and the label shows only its prefix.
    try {
      PackageInfo pi =
          getPackageManager().getPackageInfo(getPackageName(), 0);
      versionName = pi.versionName == null ? "" : pi.versionName;
    } catch (Throwable ignored) {}
    // Any Throwable from building, resource errors included, is logged and replaced by the error
    // view, so the activity is never left without content.
    try {
      setContentView(buildUi());
    } catch (Throwable t) {
      Log.e(TAG, "buildUi failed", t);
      setContentView(errorView(t));
    }
  }

  /** Last-resort screen: never leave the user on a blank/native-error screen. */
  private View errorView(Throwable t) {
    LinearLayout l = new LinearLayout(this);
    l.setOrientation(LinearLayout.VERTICAL);
    l.setBackgroundColor(BG);
    l.setPadding(dp(20), dp(60), dp(20), dp(20));
    TextView h = new TextView(this);
    h.setText("حصلت مشكلة في شاشة التفعيل");
    h.setTextColor(INK);
    h.setTextSize(19);
    h.setTypeface(Typeface.DEFAULT_BOLD);
    l.addView(h);
    TextView msg = new TextView(this);
    // The full stack trace becomes plain text, and the outer ScrollView lets a trace taller than
    // the screen be read.
    StringWriter sw = new StringWriter();
    t.printStackTrace(new PrintWriter(sw));
    msg.setText(sw.toString());
    msg.setTextSize(11);
    msg.setTextColor(MUTED);
    msg.setPadding(0, dp(12), 0, 0);
    l.addView(msg);
    ScrollView sv = new ScrollView(this);
    sv.addView(l);
    return sv;
  }

  /**
   * Sizes are in sp; the extra line spacing is 4dp converted to pixels, added to the normal line
   * height.
   */
  private TextView text(String s, float sizeSp, int color, boolean bold) {
    TextView t = new TextView(this);
    t.setText(s);
    t.setTextSize(TypedValue.COMPLEX_UNIT_SP, sizeSp);
    t.setTextColor(color);
    if (bold) t.setTypeface(Typeface.DEFAULT_BOLD);
    t.setLineSpacing(dp(4), 1f);
    return t;
  }

  /**
   * Width is MATCH_PARENT and height is fixed at heightDp; callers that put buttons side by
   * side replace these layout params afterwards.
   */
  private Button button(String label, int bg, int fg, float sizeSp, int heightDp,
                        View.OnClickListener l) {
    Button b = new Button(this);
    b.setText(label);
    b.setTextSize(TypedValue.COMPLEX_UNIT_SP, sizeSp);
    b.setTextColor(fg);
    b.setTypeface(Typeface.DEFAULT_BOLD);
    b.setAllCaps(false);
    GradientDrawable r = new GradientDrawable();
    r.setCornerRadius(dp(14));
    r.setColor(bg);
    b.setBackground(r);
    b.setOnClickListener(l);
    // The View minimum and the TextView minimum height are separate, and either could keep the
    // button taller than the requested heightDp, so both are cleared.
    b.setMinimumHeight(0);
    b.setMinHeight(0);
    LinearLayout.LayoutParams lp =
        new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(heightDp));
    lp.setMargins(0, dp(6), 0, 0);
    b.setLayoutParams(lp);
    return b;
  }

  private View buildUi() {
    // Top-level = ScrollView on the background colour with padded content.
    ScrollView scroll = new ScrollView(this);
    scroll.setBackgroundColor(BG);

    LinearLayout root = new LinearLayout(this);
    root.setOrientation(LinearLayout.VERTICAL);
    root.setPadding(dp(22), dp(30), dp(22), dp(34));
    root.setGravity(Gravity.CENTER_HORIZONTAL);
    root.setBackgroundColor(BG);

    // App icon at top (mipmap), fall back to coloured block if missing.
    boolean iconOk = false;
    // iconOk turns true only after the image view is added, so a failure in either the resource
    // load or addView brings up the lettered fallback block.
    try {
      ImageView iv = new ImageView(this);
      iv.setImageResource(R.mipmap.ic_launcher);
      root.addView(iv, new LinearLayout.LayoutParams(dp(84), dp(84)));
      iconOk = true;
    } catch (Throwable ignored) {}
    if (!iconOk) {
      TextView logo = text("د", 34, Color.WHITE, true);
      logo.setGravity(Gravity.CENTER);
      GradientDrawable lr = new GradientDrawable();
      lr.setCornerRadius(dp(20));
      lr.setColor(BRAND);
      logo.setBackground(lr);
      root.addView(logo, new LinearLayout.LayoutParams(dp(76), dp(76)));
    }

    TextView h1 = text("كيبورد الدلع", 26, INK, true);
    h1.setGravity(Gravity.CENTER);
    h1.setPadding(0, dp(14), 0, dp(4));
    root.addView(h1);
    TextView sub = text("كيبورد مصري بيفهمك، ويصلّح قبل ما تبعث.", 14,
        MUTED, false);
    sub.setGravity(Gravity.CENTER);
    root.addView(sub);

    // Visible version label so the user knows exactly which build they're on.
    TextView ver = text("الإصدار " + versionName, 12, MUTED, false);
    ver.setGravity(Gravity.CENTER);
    ver.setPadding(0, dp(8), 0, 0);
    root.addView(ver);

    // Attribution for the FreeDict Arabic/English dictionary data (Arabeyes.org, GPL v2.0+).
    TextView about = text("القاموس: FreeDict — Arabic-English 0.6.3"
        + " و English-Arabic 0.6.3، بيانات من Arabeyes.org، حقوق"
        + " النشر © 1999–2017 لمؤلفين متعددين، رخصة GNU GPL الإصدار"
        + " 2.0 أو أحدث.", 10.5f, MUTED, false);
    about.setGravity(Gravity.CENTER);
    about.setPadding(dp(4), dp(10), dp(4), 0);
    about.setLineSpacing(dp(2), 1f);
    root.addView(about);
    TextView link = text("FreeDict ara-eng / eng-ara 0.6.3 · GPL v2.0 or later"
        + " · freedict.org", 10.5f, BRAND, false);
    link.setGravity(Gravity.CENTER);
    link.setPadding(dp(4), dp(2), dp(4), 0);
    link.setPaintFlags(link.getPaintFlags()
        | Paint.UNDERLINE_TEXT_FLAG);
    // Opens the dictionary page in a browser; if no app can handle the intent, the tap does
    // nothing.
    link.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        try {
          startActivity(new Intent(Intent.ACTION_VIEW,
              Uri.parse("https://freedict.org/dictionaries/ara-eng/")));
        } catch (Throwable ignored) {}
      }
    });
    root.addView(link);

    // ---- Status (live) ----
    status = text("بنتحقق من التفعيل…", 13.5f, MUTED, true);
    status.setGravity(Gravity.CENTER);
    status.setPadding(0, dp(18), 0, dp(6));
    root.addView(status);

    // ---- Activate (primary) ----
    primary = button("تفعيل الكيبورد", BRAND, Color.WHITE, 17, 56,
        new View.OnClickListener() {
          @Override public void onClick(View v) {
            // Enabled but not the default: the label offers the list, so the picker opens.
            if (isEnabledInSystem() && !isCurrentKeyboard()) { openImePicker(); return; }
            try {
              startActivity(new Intent(Settings.ACTION_INPUT_METHOD_SETTINGS));
            } catch (Throwable t) {
              try {
                startActivity(new Intent(Settings.ACTION_SETTINGS));
              } catch (Throwable t2) {
                setStatus("مش قادر أفتح الإعدادات على الجهاز ده: "
                    + t2.getClass().getSimpleName(), WARN);
              }
            }
          }
        });
    root.addView(primary);

    // ---- Pick + Themes (two columns) ----
    LinearLayout row = new LinearLayout(this);
    row.setOrientation(LinearLayout.HORIZONTAL);
    LinearLayout.LayoutParams rlp = new LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
    rlp.setMargins(0, dp(8), 0, 0);
    root.addView(row, rlp);

    Button pick = button("اختار الكيبورد من القائمة", CARD, INK,
        14, 50, new View.OnClickListener() {
          @Override public void onClick(View v) { openImePicker(); }
        });
    // Zero width with weight 1 splits the row evenly between the two buttons, and the 5dp margins
    // on the inner sides leave a 10dp gap.
    LinearLayout.LayoutParams lp1 = new LinearLayout.LayoutParams(0, dp(50), 1);
    lp1.setMargins(0, 0, dp(5), 0);
    pick.setLayoutParams(lp1);
    row.addView(pick);

    themeBtn = button("الثيمات", CARD, BRAND, 14, 50,
        new View.OnClickListener() {
          @Override public void onClick(View v) { openThemes(); }
        });
    LinearLayout.LayoutParams lp2 = new LinearLayout.LayoutParams(0, dp(50), 1);
    lp2.setMargins(dp(5), 0, 0, 0);
    themeBtn.setLayoutParams(lp2);
    row.addView(themeBtn);

    // Refreshes first, so the toast reads the status text just computed rather than the old one.
    Button check = button("تمام — اتحقق تاني", CARD, INK, 14, 48,
        new View.OnClickListener() {
          @Override public void onClick(View v) {
            refreshStatus();
            Toast.makeText(SetupActivity.this, status.getText(),
                Toast.LENGTH_SHORT).show();
          }
        });
    root.addView(check);

    // ---- How-to ----
    TextView how = text(
        "١. دوس «تفعيل الكيبورد» وعلّم على كيبورد الدلع في القائمة.\n"
        + "٢. ارجع هنا، دوس «تمام» — الحالة بتتقرأ من النظام نفسه، مش تخمين.\n"
        + "٣. دوس «اختار الكيبورد من القائمة» واختار كيبورد الدلع.\n"
        + "٤. الثيمات: دوس «الثيمات» هنا أو ⚙ جوه الكيبورد.",
        13.5f, INK, false);
    how.setPadding(0, dp(18), 0, dp(6));
    root.addView(how);

    // ---- Try area (RTL typing test) ----
    TextView tryTitle = text("جرّبه هنا:", 14, INK, true);
    tryTitle.setPadding(0, dp(18), 0, dp(6));
    root.addView(tryTitle);
    // Declared final so the "open keyboard" listener below can capture it.
    final EditText test = new EditText(this);
    test.setHint("اكتب أي حاجة…");
    test.setHintTextColor(MUTED);
    test.setTextColor(INK);
    test.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
    test.setInputType(InputType.TYPE_CLASS_TEXT
        | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
    test.setMinLines(3);
    test.setBackgroundColor(CARD);
    test.setPadding(dp(12), dp(12), dp(12), dp(12));
    root.addView(test, new LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.MATCH_PARENT, dp(110)));

    Button open = button("افتح الكيبورد في الخانة", CARD, INK,
        14, 48, new View.OnClickListener() {
          // The field is focused before showSoftInput, because the input method manager shows the
          // keyboard for the view that has focus.
          @Override public void onClick(View v) {
            try {
              test.requestFocus();
              InputMethodManager imm =
                  (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
              if (imm != null)
                imm.showSoftInput(test, InputMethodManager.SHOW_IMPLICIT);
            } catch (Throwable t) {
              setStatus("مش قادر أفتح الكيبورد", WARN);
            }
          }
        });
    root.addView(open);

    scroll.addView(root, new ViewGroup.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT,
        ViewGroup.LayoutParams.WRAP_CONTENT));
    return scroll;
  }

  // ================================================================
  // Activation flow:
  //   1) System input-method settings, to enable the keyboard.
  //   2) System input-method picker, to select it.
  // ================================================================

  private void openImePicker() {
    try {
      InputMethodManager imm =
          (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
      if (imm != null) { imm.showInputMethodPicker(); return; }
    } catch (Throwable t) {
      Log.e(TAG, "picker failed", t);
    }
    try { startActivity(new Intent(Settings.ACTION_INPUT_METHOD_SETTINGS)); }
    catch (Throwable t) {
      setStatus("مش قادر أفتح قايمة الكيبوردات", WARN);
    }
  }

  /**
   * Reads the colon-separated secure setting of enabled input-method ids. An entry counts as this
   * keyboard if it matches the short id or the full class id, ignoring case, or if it starts with
   * "package/" and ends with "kibordservice". When the setting is present and non-empty, its
   * result is final; the manager query below runs only when it is missing, empty or unreadable.
   */
  private boolean isEnabledInSystem() {
    try {
      String enabled = Settings.Secure.getString(getContentResolver(),
          "enabled_input_methods");
      if (enabled != null && enabled.length() > 0) {
        String ours = ourImeId();
        String pkgPrefix = getPackageName() + "/";
        for (String s : enabled.split(":")) {
          s = s.trim();
          if (s.equalsIgnoreCase(ours)) return true;
          if (s.equalsIgnoreCase(getPackageName()
              + "/" + KibordService.class.getName())) return true;
          if (s.toLowerCase().startsWith(pkgPrefix.toLowerCase())
              && s.toLowerCase().endsWith("kibordservice")) return true;
        }
        return false;
      }
    } catch (Throwable t) {
      Log.e(TAG, "enabled read failed", t);
    }
    // Setting missing or unreadable: ask the input method manager instead.
    try {
      // The fallback is looser: any enabled input method from this package counts, whatever its
      // class.
      InputMethodManager imm =
          (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
      if (imm == null) return false;
      List<InputMethodInfo> list = imm.getEnabledInputMethodList();
      if (list == null) return false;
      for (InputMethodInfo info : list)
        if (getPackageName().equals(info.getPackageName())) return true;
    } catch (Throwable t2) { Log.e(TAG, "imm fallback failed", t2); }
    return false;
  }

  /**
   * Applies the same three matching rules to the single id in the default-input-method setting; a
   * missing or empty value, or a read failure, means not current.
   */
  private boolean isCurrentKeyboard() {
    try {
      String cur = Settings.Secure.getString(getContentResolver(),
          "default_input_method");
      if (cur == null || cur.length() == 0) return false;
      String ours = ourImeId();
      if (cur.equalsIgnoreCase(ours)) return true;
      if (cur.equalsIgnoreCase(getPackageName()
          + "/" + KibordService.class.getName())) return true;
      return cur.toLowerCase().startsWith((getPackageName() + "/").toLowerCase())
          && cur.toLowerCase().endsWith("kibordservice");
    } catch (Throwable t) {
      Log.e(TAG, "default read failed", t);
      return false;
    }
  }

  /**
   * Checks for selection only once the keyboard is enabled, giving three states. For example, if
   * it is enabled but another keyboard is the default, the status turns amber and the primary
   * label asks the user to pick from the list.
   */
  private void refreshStatus() {
    boolean enabled = isEnabledInSystem();
    boolean current = enabled && isCurrentKeyboard();
    if (current) {
      setStatus("✓ الكيبورد اتفعّل وهو المختار دلوقتي", OK);
      if (primary != null) primary.setText("إعدادات الكيبورد");
    } else if (enabled) {
      setStatus("الكيبورد مفعّل بس لسه مش مختار — اختاره من القائمة", WARN);
      if (primary != null) primary.setText("اختار الكيبورد من القائمة");
    } else {
      setStatus("الكيبورد لسه مش مفعّل — دوس «تفعيل الكيبورد»", WARN);
      if (primary != null) primary.setText("تفعيل الكيبورد");
    }
    if (themeBtn != null)
      themeBtn.setText("الثيمات · " + Pal.count());
  }

  /**
   * Does nothing when status is null, so callers may use it even if the UI failed to build.
   */
  private void setStatus(String s, int color) {
    if (status != null) { status.setText(s); status.setTextColor(color); }
  }

  // ================================================================
  // Themes picker — grid of all Pal themes, three per row. Tapping a tile
  // saves the index to prefs and closes the dialog.
  // ================================================================

  private void openThemes() {
    // Clamps the stored index into 0 to count-1; a stored 12 with 8 themes becomes 7. With zero
    // themes, min gives -1 and max raises it to 0.
    final int cur = Math.max(0, Math.min(Pal.count() - 1, prefs().getInt("themeidx", 0)));

    LinearLayout root = new LinearLayout(this);
    root.setOrientation(LinearLayout.VERTICAL);
    root.setBackgroundColor(BG);
    root.setPadding(dp(14), dp(14), dp(14), dp(14));

    TextView h = text("ثيمات الكيبورد · " + Pal.count(), 16, INK, true);
    h.setPadding(0, 0, 0, dp(4));
    root.addView(h);
    TextView s = text("دوس على أي ثيم، وهيتطبق على الكيبورد.", 12.5f, MUTED, false);
    s.setPadding(0, 0, 0, dp(10));
    root.addView(s);

    // A one-slot array lets the tile listeners, created before the dialog exists, dismiss it
    // later; the slot is filled before show(), so it is set by the time any tap can happen.
    final AlertDialog[] holder = new AlertDialog[1];
    LinearLayout grid = new LinearLayout(this);
    grid.setOrientation(LinearLayout.VERTICAL);
    LinearLayout row = null;
    for (int i = 0; i < Pal.count(); i++) {
      // Starts a new row at indices 0, 3, 6 and so on; a last row with fewer tiles shares its
      // width among them through weight 1.
      if (i % 3 == 0) {
        row = new LinearLayout(this);
        row.setOrientation(LinearLayout.HORIZONTAL);
        grid.addView(row);
      }
      LinearLayout tile = new LinearLayout(this);
      tile.setOrientation(LinearLayout.VERTICAL);
      tile.setPadding(dp(4), dp(4), dp(4), dp(4));

      GradientDrawable bg = new GradientDrawable();
      bg.setCornerRadius(dp(12));
      bg.setColor(Pal.key(i));
      // The current theme gets a 3dp border in its accent colour; the others get a 1dp border in
      // their own background colour.
      bg.setStroke(dp(i == cur ? 3 : 1), i == cur ? Pal.accent(i) : Pal.bg(i));
      TextView sw = text("أ ب ت", 15, Pal.keyInk(i), true);
      sw.setGravity(Gravity.CENTER);
      sw.setBackground(bg);
      sw.setPadding(0, dp(12), 0, dp(12));
      tile.addView(sw, new LinearLayout.LayoutParams(
          LinearLayout.LayoutParams.MATCH_PARENT, dp(52)));

      TextView nm = text(Pal.name(i), 11, INK, i == cur);
      nm.setGravity(Gravity.CENTER);
      nm.setSingleLine(true);
      nm.setPadding(0, dp(3), 0, dp(6));
      tile.addView(nm);

      final int idx = i;
      tile.setOnClickListener(new View.OnClickListener() {
        @Override public void onClick(View v) {
          // apply() writes in the background; the dialog then closes, and the button label is
          // rebuilt with the same count.
          prefs().edit().putInt("themeidx", idx).apply();
          Toast.makeText(SetupActivity.this,
              "الثيم اتغيّر: " + Pal.name(idx), Toast.LENGTH_SHORT).show();
          if (holder[0] != null) holder[0].dismiss();
          if (themeBtn != null) themeBtn.setText("الثيمات · " + Pal.count());
        }
      });
      tile.setLayoutParams(new LinearLayout.LayoutParams(
          0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
      // Row is always set here, because index 0 creates the first row before any tile is added.
      if (row != null) row.addView(tile);
    }
    ScrollView sv = new ScrollView(this);
    sv.addView(grid);
    // The grid scrolls inside a fixed 380dp height, so the dialog size does not grow with the
    // number of themes.
    root.addView(sv, new LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.MATCH_PARENT, dp(380)));

    holder[0] = new AlertDialog.Builder(this)
        .setView(root)
        .setNegativeButton("قفل", new DialogInterface.OnClickListener() {
          @Override public void onClick(DialogInterface d, int w) { d.dismiss(); }
        })
        .create();
    holder[0].show();
  }

  @Override
  protected void onResume() {
    // Runs on every return to the screen, for example coming back from system settings, so the
    // status matches the current system state; any failure is shown as the exception's class name.
    super.onResume();
    try { refreshStatus(); }
    catch (Throwable t) {
      setStatus("مشكلة في قراءة حالة التفعيل: "
          + t.getClass().getSimpleName(), WARN);
    }
  }
}
