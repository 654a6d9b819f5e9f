/*
 * Drives KibordService through Robolectric the way a host app would. Each bind builds an activity
 * with an EditText, starts a fresh service, hands it the editor's InputConnection, shows the
 * service's input view, and runs onStartInputView. Tests then find keys by their visible labels,
 * click them, and read back the editor text. This covers typing, suggestions, the fix key, panels,
 * settings and translation end to end. Choices made in one bind survive a second bind in the same
 * test, so saved settings are read back by a new service. Translation results arrive later on the
 * main looper, so shown polls for them.
 */
package com.alvaza.kibord;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.text.InputType;
import android.view.HapticFeedbackConstants;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnectionWrapper;
import android.view.inputmethod.InputMethod;
import android.widget.EditText;
import java.util.function.Consumer;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class KibordServiceTest {
  /**
   * Together with keyboard, editor and info, this is replaced on every bind, so the helpers always
   * act on the most recent binding.
   */
  KibordService service;
  View keyboard;
  EditText editor;
  EditorInfo info;

  void bind(String text) { bind(text, e -> {}); }

  /**
   * Plays the host: an editor, set up first, hands its InputConnection to the service, whose view
   * is shown in a window. Robolectric's window does not route an input method's key events, so
   * the host hands them to the editor.
   */
  void bind(String text, Consumer<EditText> setUp) {
    // setup() brings the activity to resumed, so the keyboard view can be attached and clicked.
    Activity window = Robolectric.buildActivity(Activity.class).setup().get();
    editor = new EditText(window);
    // setUp runs before onCreateInputConnection fills info, so the input type and IME options it
    // sets are what the service receives.
    setUp.accept(editor);
    editor.setText(text);
    // The caret is placed at the end, so taps append and the service sees the whole text before
    // the cursor.
    editor.setSelection(text.length());
    info = new EditorInfo();
    service = Robolectric.buildService(KibordService.class).create().get();
    ((InputMethod) service.onCreateInputMethodInterface())
        .startInput(new InputConnectionWrapper(editor.onCreateInputConnection(info), true) {
          // Key events the service sends are dispatched straight to the editor, so its action
          // listener and newline handling run.
          @Override public boolean sendKeyEvent(KeyEvent event) { return editor.dispatchKeyEvent(event); }
        }, info);
    keyboard = service.onCreateInputView();
    window.setContentView(keyboard);
    // Called after the view exists, so the theme and layout settings are applied to it;
    // nextInputViewTakesThemeFromSetup calls it again to make the service reread the theme.
    service.onStartInputView(info, false);
  }

  /**
   * Uses the same depth-first search as SetupActivityTest: the first view whose text equals the
   * label exactly, or null if there is none.
   */
  View find(String label) { return SetupActivityTest.find(keyboard, label); }

  void tap(String... labels) { for (String l : labels) find(l).performClick(); }

  String text() { return editor.getText().toString(); }

  /**
   * Assumes the input view's background is a plain ColorDrawable; any other drawable makes the
   * cast fail.
   */
  int background() { return ((ColorDrawable) keyboard.getBackground()).getColor(); }

  /** Lets a background lookup post its result to the main thread; the view with text, or null. */
  View shown(String text) throws InterruptedException {
    // Up to 1200 rounds of 50 ms, about a minute: the sleep lets the worker finish, and idle runs
    // whatever it posted to the main thread.
    for (int i = 0; i < 1200 && find(text) == null; i++) {
      Thread.sleep(50);
      shadowOf(Looper.getMainLooper()).idle();
    }
    return find(text);
  }

  @Test public void arabicTypingAndEnter() {
    // A one-element array, so the listener lambda can record the action id.
    int[] action = {-1};
    bind("", e -> e.setOnEditorActionListener((v, id, event) -> { action[0] = id; return true; }));
    tap("ب", "ت", "ء", "١", "٠", "العربية", ".", "٣٢١");
    assertEquals("بتء١٠ .١", text());
    tap("→");
    // With the editor's default options, → is delivered to the listener as IME_ACTION_DONE.
    assertEquals(EditorInfo.IME_ACTION_DONE, action[0]);

    // With no action and a multi-line input type, → inserts a newline instead.
    bind("سطر", e -> {
      e.setImeOptions(EditorInfo.IME_ACTION_NONE);
      e.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
    });
    tap("→");
    assertEquals("سطر\n", text());
  }

  @Test public void englishLayoutShiftsOneLetter() {
    bind("");
    tap("🌐");
    assertNotNull(find("English"));
    // Keys are found by their current labels, so after ⇧ the letter reads "H", and after one
    // shifted letter it reads "i" again. ⇪ pressed right after ⇧ leaves q lowercase.
    tap("1", "0", "⇧", "H", "i", "⇧", "⇪", "q", "⇧", "Z", "m");
    assertEquals("10HiqZm", text());
  }

  @Test public void backspaceDeletesCharSelectionOrTwelve() {
    bind("abcdefghijklmnopqrstuvwxyz");
    tap("⌫");
    // Trace: the first tap removed "z", and this selection makes the next tap remove "abcde",
    // leaving 20 letters.
    editor.setSelection(0, 5);
    tap("⌫");
    assertEquals("fghijklmnopqrstuvwxy", text());
    editor.setSelection(text().length());
    // The long press removes twelve characters from the end: 20 − 12 leaves "fghijklm".
    find("⌫").performLongClick();
    assertEquals("fghijklm", text());
  }

  @Test public void suggestionsCompleteLearnPredictAndHint() {
    bind("wo");
    tap("🌐");
    // Right after binding, no "world" chip is shown; it appears only once "r" is typed in the
    // English layout.
    assertNull(find("world"));
    tap("r", "world");
    // Tapping a suggestion replaces the partial word and adds a trailing space.
    assertEquals("world ", text());
    tap("w", "o");
    assertNotNull(find("world")); // learnt from the tap

    bind("thank ");
    // Text ending in a space gets next-word predictions.
    assertNotNull(find("you"));
    bind("qwzx");
    // Text with no suggestion shows the hint label instead.
    assertNotNull(find("اكتب وهتلاقي الاقتراحات هنا"));
  }

  @Test public void fixRewritesTextBeforeCursor() {
    bind("teh  cat ,ok");
    tap("✨");
    assertEquals("the cat, ok", text());
    bind("goodmorning friend");
    tap("✨");
    assertEquals("good morning friend", text());
    bind("teh, dont.\nprice 3.50 at 10:30 in file.txt together");
    tap("✨");
    // Only "teh" and "dont" change; the newline, decimal, time and file name are kept as typed.
    assertEquals("the, don't.\nprice 3.50 at 10:30 in file.txt together", text());
    bind("   ");
    tap("✨");
    // Blank text is left untouched.
    assertEquals("   ", text());
  }

  @Test public void clipboardPastesFirstItemAndCloses() {
    bind("x");
    // With an empty clipboard, pasting inserts nothing but still closes the panel.
    tap("📋", "الصق من الجهاز");
    assertEquals("x", text());
    assertFalse(find("الصق من الجهاز").isShown());
    ClipData clip = ClipData.newPlainText("copied", "نسخة");
    // Only the first clip item is pasted; "second" is ignored.
    clip.addItem(new ClipData.Item("second"));
    ((ClipboardManager) service.getSystemService(Context.CLIPBOARD_SERVICE)).setPrimaryClip(clip);
    tap("📋", "الصق من الجهاز");
    assertEquals("xنسخة", text());
  }

  @Test public void emojiPanelCommitsAndHidesOtherPanels() {
    bind("");
    tap("⚙", "📋", "😊"); // the key comes before the panel's own 😊
    // Opening the emoji panel hides the settings and clipboard panels.
    assertFalse(find("إعدادات الكيبورد").isShown());
    assertFalse(find("الصق من الجهاز").isShown());
    tap("🔥", "👍");
    assertEquals("🔥👍", text());
  }

  @Test public void settingsSaveAndReadBack() {
    bind("");
    tap("ب");
    // Before light vibration is turned on, a key tap performs no KEYBOARD_TAP haptic.
    assertNotEquals(HapticFeedbackConstants.KEYBOARD_TAP, shadowOf(keyboard).lastHapticFeedbackPerformed());
    // Picking a theme in the settings panel recolours the keyboard at once.
    tap("⚙", Pal.name(1));
    assertEquals(Pal.bg(1), background());
    // A ✓ in a label marks an option as on, so this tap turns off the number row, and the next
    // turns on light vibration.
    tap("✓ صف الأرقام فوق الحروف", "اهتزاز خفيف", "ب");
    assertNull(find("١"));
    assertEquals(HapticFeedbackConstants.KEYBOARD_TAP, shadowOf(keyboard).lastHapticFeedbackPerformed());

    // A fresh service reads back the theme, the hidden number row and the vibration setting.
    bind("");
    assertEquals(Pal.bg(1), background());
    assertNull(find("١"));
    tap("⚙");
    assertNotNull(find("✓ اهتزاز خفيف"));
    tap("صف الأرقام فوق الحروف");
    assertNotNull(find("١"));
    tap("شاشة التفعيل والإعدادات");
    // The last settings button starts SetupActivity.
    assertEquals(SetupActivity.class.getName(),
        shadowOf(service).getNextStartedActivity().getComponent().getClassName());
  }

  @Test public void nextInputViewTakesThemeFromSetup() {
    bind("");
    SharedPreferences prefs = service.getSharedPreferences("alvaza", Context.MODE_PRIVATE);
    // commit() writes synchronously, so the next onStartInputView already sees index 2.
    prefs.edit().putInt("themeidx", 2).commit();
    service.onStartInputView(info, false);
    assertEquals(Pal.bg(2), background());
    // An out-of-range index falls back to theme 0.
    prefs.edit().putInt("themeidx", 999).commit();
    service.onStartInputView(info, false);
    assertEquals(Pal.bg(0), background());
  }

  @Test public void translatePanelGlossesAndInserts() throws InterruptedException {
    bind("مَرْحَبًا"); // the vowelled spelling finds the folded head
    tap("⇄");
    shown("حط الترجمة").performClick();
    // The gloss is inserted at the cursor with no separator.
    assertEquals("مَرْحَبًاAve, Howdy, Hi, Hello", text());

    bind("Thank you");
    // 🌐 switches to English first, so the insert button has the English label.
    tap("🌐", "⇄");
    shown("insert").performClick();
    assertEquals("Thank youإشكر أنت", text());

    bind("qwzx");
    tap("⇄");
    // A word with no entry shows a message instead of an insert button.
    assertNotNull(shown("الكلمة دي مش في القاموس"));
  }
}
