package com.alvaza.kibord;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SetupActivityTest {
  static View find(View v, String text) {
    if (v instanceof TextView && ((TextView) v).getText().toString().equals(text)) return v;
    if (v instanceof ViewGroup)
      for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
        View f = find(((ViewGroup) v).getChildAt(i), text);
        if (f != null) return f;
      }
    return null;
  }

  static <T extends View> T first(View v, Class<T> type) {
    if (type.isInstance(v)) return type.cast(v);
    if (v instanceof ViewGroup)
      for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
        T f = first(((ViewGroup) v).getChildAt(i), type);
        if (f != null) return f;
      }
    return null;
  }

  @Test public void launchShowsRealScreenWithIconAndVersion() {
    SetupActivity a = Robolectric.buildActivity(SetupActivity.class).setup().get();
    View root = a.findViewById(android.R.id.content);
    assertNull(find(root, "حصلت مشكلة في شاشة التفعيل"));
    assertNotNull(first(root, ImageView.class).getDrawable());
    assertNotNull(find(root, "الإصدار 1.0"));
    assertEquals("كيبورد الدلع", a.getString(R.string.app_name));
  }
}
