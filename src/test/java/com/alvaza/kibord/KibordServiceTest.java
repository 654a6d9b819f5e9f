package com.alvaza.kibord;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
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

  /** Plays the host: an editor hands its InputConnection to the service, which builds its view. */
  void bind(String text) {
    editor = new EditText(Robolectric.buildActivity(Activity.class).setup().get());
    editor.setText(text);
    editor.setSelection(text.length());
    EditorInfo info = new EditorInfo();
    service = Robolectric.buildService(KibordService.class).create().get();
    ((InputMethod) service.onCreateInputMethodInterface())
        .startInput(editor.onCreateInputConnection(info), info);
    keyboard = service.onCreateInputView();
    service.onStartInputView(info, false);
  }

  void tap(String label) { SetupActivityTest.find(keyboard, label).performClick(); }

  @Test public void arabicTyping() {
    bind("");
    tap("ب");
    tap("ت");
    tap("ء");
    assertEquals("بتء", editor.getText().toString());
  }
}
