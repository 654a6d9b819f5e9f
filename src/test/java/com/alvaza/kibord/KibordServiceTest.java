package com.alvaza.kibord;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethod;
import android.widget.EditText;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class KibordServiceTest {
  KibordService service;
  View keyboard;
  EditText editor;

  /**
   * Plays the host: an editor hands its InputConnection to the service, whose view is shown in a
   * window.
   */
  void bind(String text) {
    Activity window = Robolectric.buildActivity(Activity.class).setup().get();
    editor = new EditText(window);
    editor.setText(text);
    editor.setSelection(text.length());
    EditorInfo info = new EditorInfo();
    service = Robolectric.buildService(KibordService.class).create().get();
    ((InputMethod) service.onCreateInputMethodInterface())
        .startInput(editor.onCreateInputConnection(info), info);
    keyboard = service.onCreateInputView();
    window.setContentView(keyboard);
    service.onStartInputView(info, false);
  }

  void tap(String label) { SetupActivityTest.find(keyboard, label).performClick(); }

  /** Lets a background lookup post its result to the main thread; the view with text, or null. */
  View shown(String text) throws InterruptedException {
    for (int i = 0; i < 1200 && SetupActivityTest.find(keyboard, text) == null; i++) {
      Thread.sleep(50);
      shadowOf(Looper.getMainLooper()).idle();
    }
    return SetupActivityTest.find(keyboard, text);
  }

  @Test public void arabicTyping() {
    bind("");
    tap("ب");
    tap("ت");
    tap("ء");
    assertEquals("بتء", editor.getText().toString());
  }

  @Test public void translatePanelGlossesAndInserts() throws InterruptedException {
    bind("مَرْحَبًا"); // the vowelled spelling finds the folded head
    tap("⇄");
    shown("حط الترجمة").performClick();
    assertEquals("مَرْحَبًاAve, Howdy, Hi, Hello", editor.getText().toString());

    bind("Thank you");
    tap("🌐");
    tap("⇄");
    shown("insert").performClick();
    assertEquals("Thank youإشكر أنت", editor.getText().toString());

    bind("qwzx");
    tap("⇄");
    assertNotNull(shown("الكلمة دي مش في القاموس"));
  }
}
