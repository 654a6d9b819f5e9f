/*
 * Tests SetupActivity through Robolectric, finding views by exact text or by type with a
 * depth-first search that KibordServiceTest reuses. Input-method status comes from the secure
 * settings default_input_method and enabled_input_methods. The tests write these directly, then
 * make the screen reread them with pause and resume or with the recheck button. Buttons are judged
 * by the intent they start, the toast they show, or the shared preferences they write. A shadow
 * InputMethodManager is installed only for the picker test.
 */
package com.alvaza.kibord;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import java.util.function.Predicate;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowInputMethodManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SetupActivityTest {
  /** The first view, depth first, that matches. */
  static View first(View v, Predicate<View> match) {
    // A parent is tested before its children, so a matching ancestor wins over its descendants;
    // the result is null when nothing in the tree matches.
    if (match.test(v)) return v;
    if (v instanceof ViewGroup)
      for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
        View f = first(((ViewGroup) v).getChildAt(i), match);
        if (f != null) return f;
      }
    return null;
  }

  static View find(View v, String text) {
    // Only TextView and its subclasses, such as Button and EditText, can match, and only on the
    // full text, so a partial label never matches.
    return first(v, x -> x instanceof TextView && ((TextView) x).getText().toString().equals(text));
  }

  /**
   * A new controller for each test; start() must run before root or tap are used.
   */
  ActivityController<SetupActivity> screen = Robolectric.buildActivity(SetupActivity.class);
  View root;

  SetupActivity start() {
    // The content frame holds the activity's own layout, so searches skip the window decor.
    root = screen.setup().get().findViewById(android.R.id.content);
    return screen.get();
  }

  void tap(String label) { find(root, label).performClick(); }

  @Test public void launchShowsRealScreenWithIconAndVersion() {
    SetupActivity a = start();
    // The error message's absence shows the real screen was built.
    assertNull(find(root, "حصلت مشكلة في شاشة التفعيل"));
    assertNotNull(((ImageView) first(root, ImageView.class::isInstance)).getDrawable());
    assertNotNull(find(root, "الإصدار 1.0"));
    assertEquals("كيبورد الدلع", a.getString(R.string.app_name));
  }

  @Test public void statusReadsSystemSettingsInThreeStates() {
    ContentResolver settings = start().getContentResolver();
    String ours = "com.alvaza.kibord/.KibordService";
    Settings.Secure.putString(settings, "default_input_method", ours);
    // Only the default is set, not the enabled list; pause and resume make the screen reread the
    // settings.
    screen.pause().resume(); // chosen but not enabled is still not enabled
    assertNotNull(find(root, "الكيبورد لسه مش مفعّل — دوس «تفعيل الكيبورد»"));
    // The first Button in the tree is the main action, and its label follows the status.
    Button primary = (Button) first(root, Button.class::isInstance);
    assertEquals("تفعيل الكيبورد", primary.getText().toString());

    // The enabled list is colon-separated; here it names this service by full class name while the
    // default is another IME, which means enabled but not chosen.
    Settings.Secure.putString(settings, "enabled_input_methods",
        "other.ime/.Ime:com.alvaza.kibord/com.alvaza.kibord.KibordService");
    Settings.Secure.putString(settings, "default_input_method", "other.ime/.Ime");
    // The recheck button rereads the status, shows it as a toast, and updates the text on screen.
    tap("تمام — اتحقق تاني");
    String picking = "الكيبورد مفعّل بس لسه مش مختار — اختاره من القائمة";
    assertEquals(picking, ShadowToast.getTextOfLatestToast());
    assertNotNull(find(root, picking));
    assertEquals("اختار الكيبورد من القائمة", primary.getText().toString());

    // Enabled and also the default: the screen reaches its finished state, and the main button
    // turns to keyboard settings.
    Settings.Secure.putString(settings, "default_input_method", ours);
    screen.pause().resume();
    assertNotNull(find(root, "✓ الكيبورد اتفعّل وهو المختار دلوقتي"));
    assertEquals("إعدادات الكيبورد", primary.getText().toString());
  }

  @Test public void activateOpensInputMethodSettings() {
    start();
    tap("تفعيل الكيبورد");
    // While the keyboard is not enabled, the main button opens the system input method settings.
    assertEquals(Settings.ACTION_INPUT_METHOD_SETTINGS,
        shadowOf(screen.get()).getNextStartedActivity().getAction());
  }

  /** Robolectric's input method manager has no picker; this one records that it was asked. */
  @Implements(InputMethodManager.class)
  public static class PickerHost extends ShadowInputMethodManager {
    /**
     * Static, so the test can read the flag without holding the shadow instance that Robolectric
     * creates.
     */
    static boolean pickerShown;

    @Implementation protected void showInputMethodPicker() { pickerShown = true; }
  }

  @Config(shadows = PickerHost.class)
  @Test public void pickButtonShowsSystemPicker() {
    start();
    tap("اختار الكيبورد من القائمة");
    assertTrue(PickerHost.pickerShown);
    // The picker is requested directly, with no activity started.
    assertNull(shadowOf(screen.get()).getNextStartedActivity());
  }

  @Test public void themesDialogListsAllAndSavesTapped() {
    start().getSharedPreferences("alvaza", Context.MODE_PRIVATE)
        .edit().putInt("themeidx", 999).commit(); // out of range, nothing is marked
    // The button label includes the theme count.
    tap("الثيمات · " + Pal.count());
    AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
    View tiles = dialog.getWindow().getDecorView();
    for (int i = 0; i < Pal.count(); i++) assertNotNull(find(tiles, Pal.name(i)));
    ((View) find(tiles, Pal.name(3)).getParent()).performClick();
    assertEquals(3, screen.get().getSharedPreferences("alvaza", Context.MODE_PRIVATE)
        .getInt("themeidx", 0));
    // Saving also shows a toast naming the chosen theme and closes the dialog.
    assertEquals("الثيم اتغيّر: " + Pal.name(3), ShadowToast.getTextOfLatestToast());
    assertFalse(dialog.isShowing());
  }

  @Test public void freeDictLinkOpensItsPage() {
    start();
    // The license credit is a link to the dictionary's page.
    tap("FreeDict ara-eng / eng-ara 0.6.3 · GPL v2.0 or later · freedict.org");
    Intent browse = shadowOf(screen.get()).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, browse.getAction());
    assertEquals("https://freedict.org/dictionaries/ara-eng/", browse.getDataString());
  }

  @Test public void openKeyboardFocusesFieldAndAsksForIt() {
    start();
    EditText field = (EditText) first(root, EditText.class::isInstance);
    // The button focuses the EditText and asks the input method manager to show the soft keyboard.
    tap("افتح الكيبورد في الخانة");
    assertTrue(field.hasFocus());
    InputMethodManager imm =
        (InputMethodManager) screen.get().getSystemService(Context.INPUT_METHOD_SERVICE);
    assertTrue(shadowOf(imm).isSoftInputVisible());
  }
}
