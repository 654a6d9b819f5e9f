/*
 * Checks Dictionary after loading it with the test application: phrase lookups fold spelling
 * variants, English words gloss to Arabic, unmatched words are kept when at least one other word
 * matched, and blank input gives null from word but an empty string from line.
 */
package com.alvaza.kibord;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DictionaryTest {
  @Test public void glossesFoldedPhrasesThenWordByWord() {
    Dictionary.load(RuntimeEnvironment.getApplication());
    assertEquals("Coffeepot", Dictionary.line("إبريق القهوة", true)); // hamza, teh marbuta folded
    assertEquals("Sanitaria", Dictionary.word(" مستشفى ", true));
    // Case and the doubled space are folded away, while the unknown "qwzx" stays as typed.
    assertEquals("qwzx كبير القطّة", Dictionary.line("qwzx BIG  cat", false));
    assertNull(Dictionary.line("qwzx zzqv", false));
    assertNull(Dictionary.word("  ", true));
    assertEquals("", Dictionary.line("  ", true));
  }
}
