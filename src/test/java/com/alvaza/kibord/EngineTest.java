/*
 * Calls Engine's translate, suggest, learn and fix directly and compares each result with an exact
 * expected value. Any change to the built-in word lists, the ranking or the fix rules shows up
 * here as a changed string or list order.
 */
package com.alvaza.kibord;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class EngineTest {
  /**
   * JUnit builds a new test object for each test method, so every test starts with an Engine that
   * has learnt nothing.
   */
  Engine engine = new Engine();

  @Test public void translateTakesLongestPhraseArticleAndBothDirections() {
    assertEquals("أشوفك بعدين", engine.translate("see you later", false));
    // "thank you" is matched as one phrase first, and the words after it come back unchanged.
    assertEquals("شكرا very much", engine.translate("thank you very much", false));
    assertEquals("Good morning يا home", engine.translate("صباح الخير يا بيت", true));
    assertEquals("the money", engine.translate("الفلوس", true));
    assertEquals("الكتاب", engine.translate("الكتاب", true)); // no row for the rest: kept
    assertEquals("", engine.translate("  ", true));
  }

  @Test public void suggestCompletesCorrectsAndPredicts() {
    assertEquals(asList("worse", "work", "world"), engine.suggest("wor"));
    assertEquals(asList("زي", "مرحبا", "أهلا"), engine.suggest("ازي")); // one edit, then topped up
    assertEquals("am", engine.suggest("I ").get(0));
    assertEquals("عليكم", engine.suggest("السلام ").get(0));
    assertEquals(asList("the", "be", "to"), engine.suggest(""));
    // When there is no completion, correction or prediction, the list is empty rather than filled
    // with common words.
    assertEquals(asList(), engine.suggest("qwzx"));
  }

  @Test public void learntWordsRankFirstButShortOnesAreSkipped() {
    engine.learn(" world ");
    // Two letters is too short to be learnt, so "zq" is never offered.
    engine.learn("zq");
    assertEquals("world", engine.suggest("wo").get(0));
    assertFalse(engine.suggest("z").contains("zq"));
    engine.learn("hello there");
    engine.learn("hello world"); // same score: both stay
    // Both learnt phrases come ahead of the built-in "hello", in the order they were learnt.
    assertEquals(asList("hello there", "hello world", "hello"), engine.suggest("hel"));
  }

  @Test public void fixMendsTyposGluedWordsAndSpacingWithNotes() {
    assertArrayEquals(new String[] {"the cat, ok", "teh ← the"}, engine.fix("teh  cat ,ok"));
    assertArrayEquals(new String[] {"a lot of", "alotof ← a lot of"}, engine.fix("alotof"));
    // The doubled "the" is removed, and the note is the fixed Arabic label rather than an "old ←
    // new" pair.
    assertArrayEquals(new String[] {"the end", "مسافات وعلامات"}, engine.fix("the the end"));
    assertEquals("إن شاء الله", engine.fix("انشالله")[0]);
    // When nothing changes, the array holds only the text and no note.
    assertArrayEquals(new String[] {"qwertyzx 12!"}, engine.fix("qwertyzx 12!")); // no split
    // Null input is treated as empty text.
    assertArrayEquals(new String[] {""}, engine.fix(null));
  }
}
