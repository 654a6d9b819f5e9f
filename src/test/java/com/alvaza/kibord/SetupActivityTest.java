package com.alvaza.kibord;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import java.util.function.Predicate;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SetupActivityTest {
  /** The first view, depth first, that matches. */
  static View first(View v, Predicate<View> match) {
    if (match.test(v)) return v;
    if (v instanceof ViewGroup)
      for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
        View f = first(((ViewGroup) v).getChildAt(i), match);
        if (f != null) return f;
      }
    return null;
  }

  static View find(View v, String text) {
    return first(v, x -> x instanceof TextView && ((TextView) x).getText().toString().equals(text));
  }

  @Test public void launchShowsRealScreenWithIconAndVersion() {
    SetupActivity a = Robolectric.buildActivity(SetupActivity.class).setup().get();
    View root = a.findViewById(android.R.id.content);
    assertNull(find(root, "حصلت مشكلة في شاشة التفعيل"));
    assertNotNull(((ImageView) first(root, ImageView.class::isInstance)).getDrawable());
    assertNotNull(find(root, "الإصدار 1.0"));
    assertEquals("كيبورد الدلع", a.getString(R.string.app_name));
  }
}
