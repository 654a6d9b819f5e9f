/*
 * Implements an Android soft keyboard that switches between an Arabic and an English letter layout
 * and sends every key press through the current InputConnection. onCreateInputView reads the saved
 * preferences and builds one vertical root holding a suggestion bar, the key rows and four hidden
 * panels (clipboard, emoji, translation, settings). Each panel is refilled from scratch every time
 * it opens. Every edit goes through commit or backspace, which then call updateSuggestions to ask
 * the Engine for candidates based on the text before the cursor. Colors come from the Pal row
 * chosen by themeIdx, which is saved in the "alvaza" preferences together with the number-row and
 * haptic flags.
 */
package com.alvaza.kibord;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.inputmethodservice.InputMethodService;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Input method service; all theme colors are read from the shared Pal class.
 */
public class KibordService extends InputMethodService {

    /**
     * Arabic letter rows, top to bottom; buildKeys appends a backspace key to the third row, and
     * each entry is committed exactly as written.
     */
    private static final String[] AR1 = {"ض","ص","ث","ق","ف","غ","ع","ه","خ","ح","ج"};
    private static final String[] AR2 = {"ش","س","ي","ب","ل","ا","ت","ن","م","ك","ط"};
    private static final String[] AR3 = {"ذ","ء","ؤ","ر","ى","ة","و","ز","ظ","د"};
    /**
     * English rows are stored in lowercase only; shift applies toUpperCase when a key is drawn and
     * when it is committed, so these arrays never change.
     */
    private static final String[] EN1 = {"q","w","e","r","t","y","u","i","o","p"};
    private static final String[] EN2 = {"a","s","d","f","g","h","j","k","l"};
    private static final String[] EN3 = {"z","x","c","v","b","n","m"};
    /**
     * Digit rows chosen by the arabic flag in buildKeys; both run 1 through 9 and then 0.
     */
    private static final String[] NUMS_AR = {"١","٢","٣","٤","٥","٦","٧","٨","٩","٠"};
    private static final String[] NUMS_EN = {"1","2","3","4","5","6","7","8","9","0"};

    /**
     * One Engine serves suggestions, sentence fixing and learning, so words accepted in
     * applySuggestion feed later suggest calls.
     */
    private final Engine engine = new Engine();
    /**
     * All of these are null until onCreateInputView runs, which is why updateSuggestions checks
     * suggRow and rebuildAll checks root and settingsPanel.
     */
    private LinearLayout root, keysRoot, suggRow, clipPanel, emojiPanel, trPanel, settingsPanel;
    /**
     * arabic picks the layout and the language of the labels; shift only affects the English
     * layout and is cleared after one uppercase letter.
     */
    private boolean arabic = true, shift = false;
    /**
     * Row index into Pal.PAL; onCreateInputView and onStartInputView both keep it within 0 to
     * Pal.count()-1, so pv never indexes outside the palette.
     */
    private int themeIdx = 0;
    private SharedPreferences prefs;
    /**
     * Fingerprint of the last drawn suggestion bar; setting it to null makes the next
     * updateSuggestions redraw unconditionally.
     */
    private String suggCacheKey = null;
    /**
     * These mirror the "numrow" and "haptic" preferences, and the defaults here match the defaults
     * used when reading them back.
     */
    private boolean numRow = true, haptic = false;

    // live color accessors backed by Pal
    private String pv(int i) { return Pal.PAL[themeIdx][i]; }
    /**
     * Parses column i of the current theme row on every call, so views built after a theme change
     * pick up the new colors at once; Color.parseColor throws IllegalArgumentException on a string
     * it cannot parse. The helpers below map column 1 to background, 2 and 3 to key fill and ink,
     * 4 and 5 to special-key fill and ink, and 7 to accent.
     */
    private int pc(int i)    { return Color.parseColor(pv(i)); }
    private int bg()      { return pc(1); }
    private int keyBg()   { return pc(2); }
    private int keyInk()  { return pc(3); }
    private int spBg()    { return pc(4); }
    private int spInk()   { return pc(5); }
    private int accent()  { return pc(7); }

    @Override
    public View onCreateInputView() {
        // Preferences are read again every time the input view is created, so values written by
        // savePrefs carry over to the next view.
        prefs = getSharedPreferences("alvaza", Context.MODE_PRIVATE);
        themeIdx = prefs.getInt("themeidx", 0);
        // A stored index outside the palette, for example 7 when Pal.count() is 5, falls back to
        // theme 0 instead of failing inside pv.
        if (themeIdx < 0 || themeIdx >= Pal.count()) themeIdx = 0;
        numRow = prefs.getBoolean("numrow", true);
        haptic = prefs.getBoolean("haptic", false);

        root = new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(bg()); root.setPadding(dp(4), dp(6), dp(4), dp(8));

        suggRow = new LinearLayout(this);
        suggRow.setOrientation(LinearLayout.HORIZONTAL); suggRow.setGravity(Gravity.CENTER_VERTICAL);
        // The suggestion bar has a fixed 38dp height, so the key area does not shift when the hint
        // is replaced by suggestion buttons.
        root.addView(suggRow, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(38)));

        keysRoot = new LinearLayout(this); keysRoot.setOrientation(LinearLayout.VERTICAL);
        root.addView(keysRoot, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        // Panels sit below the keys and start GONE; the toggle methods only change visibility and
        // refill contents, so the addView order here sets their order on screen.
        clipPanel = new LinearLayout(this); clipPanel.setOrientation(LinearLayout.VERTICAL); clipPanel.setVisibility(View.GONE);
        root.addView(clipPanel, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        emojiPanel = new LinearLayout(this); emojiPanel.setOrientation(LinearLayout.VERTICAL); emojiPanel.setVisibility(View.GONE);
        emojiPanel.setBackgroundColor(bg()); emojiPanel.setPadding(dp(8), dp(8), dp(8), dp(10));
        root.addView(emojiPanel, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        trPanel = new LinearLayout(this); trPanel.setOrientation(LinearLayout.VERTICAL); trPanel.setVisibility(View.GONE);
        trPanel.setBackgroundColor(bg()); trPanel.setPadding(dp(10), dp(10), dp(10), dp(12));
        root.addView(trPanel, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        settingsPanel = new LinearLayout(this); settingsPanel.setOrientation(LinearLayout.VERTICAL); settingsPanel.setVisibility(View.GONE);
        settingsPanel.setBackgroundColor(bg()); settingsPanel.setPadding(dp(10), dp(10), dp(10), dp(12));
        root.addView(settingsPanel, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        // buildKeys needs keysRoot and updateSuggestions needs suggRow, so both calls must come
        // after the views above are created.
        buildKeys(); updateSuggestions();
        return root;
    }

    /**
     * Converts dp to pixels with rounding; for example 46dp at density 2.0 gives 92px, and 46dp at
     * density 2.625 gives 120.75, which rounds to 121.
     */
    private int dp(int v){ return Math.round(v * getResources().getDisplayMetrics().density); }

    /**
     * Uses width 0 with weight 1 so the keys in a row share its width equally. Minimum sizes and
     * padding are set to zero so the Button defaults do not widen narrow keys. Callers that pass
     * other LayoutParams to addView replace this weight.
     */
    private Button mkKey(String t){
        Button b = new Button(this); b.setText(t); b.setTextSize(20); b.setTextColor(keyInk());
        b.setTypeface(Typeface.DEFAULT); b.setBackgroundColor(keyBg()); b.setAllCaps(false); b.setPadding(0,0,0,0);
        b.setMinWidth(0); b.setMinHeight(0); b.setMinimumWidth(0); b.setMinimumHeight(0);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, dp(46), 1f);
        lp.setMargins(dp(2), dp(2), dp(2), dp(2)); b.setLayoutParams(lp); return b;
    }
    /**
     * Special keys reuse mkKey and change only the text size and the two special-key colors.
     */
    private Button mkSpKey(String t){ Button b=mkKey(t); b.setTextSize(14f); b.setTextColor(spInk()); b.setBackgroundColor(spBg()); return b; }

    /**
     * Rebuilds every row from the current arabic, shift and numRow values, so each listener
     * captures the state that was current when its row was drawn.
     */
    private void buildKeys(){
        keysRoot.removeAllViews();
        // Rows are forced left to right, so Arabic keys appear in array order even when the system
        // layout direction is right to left.
        LinearLayout r0 = new LinearLayout(this); r0.setOrientation(LinearLayout.HORIZONTAL); r0.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
        if (numRow) {
            for (final String num : (arabic ? NUMS_AR : NUMS_EN)) {
                Button b = mkKey(num); b.setTextSize(17);
                b.setOnClickListener(new View.OnClickListener(){ public void onClick(View v){ commit(num); } });
                r0.addView(b);
            }
            keysRoot.addView(r0);
        }

        if (arabic) {
            keysRoot.addView(row(AR1));
            keysRoot.addView(row(AR2));
            LinearLayout r3 = row(AR3);
            // The backspace weight of 1.6 against 1 per letter gives it about 1.6/11.6 of this
            // 10-letter row.
            r3.addView(backKey(), wideParams(1.6f));
            keysRoot.addView(r3);
        } else {
            keysRoot.addView(row(EN1));
            keysRoot.addView(row(EN2));
            LinearLayout r3 = row(EN3);
            // The label shows the shift state: ⇪ when shift is on, ⇧ when it is off.
            Button shiftBtn = mkSpKey(shift ? "⇪" : "⇧");
            shiftBtn.setOnClickListener(new View.OnClickListener(){ public void onClick(View v){ shift = !shift; buildKeys(); } });
            r3.addView(shiftBtn, 0, wideParams(1.5f));
            r3.addView(backKey(), wideParams(1.5f));
            keysRoot.addView(r3);
        }

        // Bottom-row weights add up to 1.2+1.1+1+1+4.2+1.1+1.4 = 11, so the space bar gets 4.2/11,
        // about 38% of the width.
        LinearLayout r4 = new LinearLayout(this); r4.setOrientation(LinearLayout.HORIZONTAL); r4.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
        Button symBtn = mkSpKey(arabic ? "٣٢١" : "123");
        symBtn.setOnClickListener(new View.OnClickListener(){ public void onClick(View v){ commit(arabic ? "١" : "1"); } });
        r4.addView(symBtn, wideParams(1.2f));
        Button clipBtn = mkSpKey("📋");
        clipBtn.setOnClickListener(new View.OnClickListener(){ public void onClick(View v){ toggleClip(); } });
        r4.addView(clipBtn, wideParams(1.1f));
        Button globeBtn = mkSpKey("🌐");
        // Switching language also clears shift and refreshes suggestions, because both the hint
        // text and the cache key depend on arabic.
        globeBtn.setOnClickListener(new View.OnClickListener(){ public void onClick(View v){ arabic = !arabic; shift = false; buildKeys(); updateSuggestions(); } });
        r4.addView(globeBtn, wideParams(1f));
        Button emojiBtn = mkSpKey("😊"); emojiBtn.setTextSize(17f);
        emojiBtn.setOnClickListener(new View.OnClickListener(){ public void onClick(View v){ toggleEmoji(); } });
        r4.addView(emojiBtn, wideParams(1f));
        // The space bar label names the active language.
        Button spaceBtn = mkSpKey(arabic ? "العربية" : "English");
        spaceBtn.setOnClickListener(new View.OnClickListener(){ public void onClick(View v){ commit(" "); } });
        LinearLayout.LayoutParams spL = new LinearLayout.LayoutParams(0, dp(46), 4.2f);
        spL.setMargins(dp(2), dp(2), dp(2), dp(2)); r4.addView(spaceBtn, spL);
        Button dotBtn = mkSpKey(".");
        dotBtn.setOnClickListener(new View.OnClickListener(){ public void onClick(View v){ commit("."); } });
        r4.addView(dotBtn, wideParams(1.1f));
        Button enterBtn = mkSpKey("→");
        enterBtn.setOnClickListener(new View.OnClickListener(){ public void onClick(View v){ sendEnter(); } });
        r4.addView(enterBtn, wideParams(1.4f));
        keysRoot.addView(r4);
    }

    /**
     * Matches mkKey's 46dp height and 2dp margins but takes a weight from the caller.
     */
    private LinearLayout.LayoutParams wideParams(float w){ LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(0,dp(46),w); lp.setMargins(dp(2),dp(2),dp(2),dp(2)); return lp; }
    /** Backspace key: tap deletes one character, long-press deletes twelve. */
    private Button backKey(){
        Button b = mkSpKey("⌫"); b.setTextSize(18f);
        b.setOnClickListener(new View.OnClickListener(){ public void onClick(View v){ backspace(); } });
        b.setOnLongClickListener(new View.OnLongClickListener(){ public boolean onLongClick(View v){
            // Each pass calls backspace on its own. If text is selected, the first pass removes
            // the selection and the other eleven delete characters before the cursor. Returning
            // true stops the click listener from firing as well.
            for (int n = 0; n < 12; n++) backspace();
            return true;
        }});
        return b;
    }

    /**
     * Builds a left-to-right row with one mkKey per string, each committing its own label, upper
     * case while shift is on. Shift lasts for one letter: after an uppercase commit it is cleared
     * and the keys redrawn. For example, shift then "m" commits "M", and the next "m" commits "m".
     */
    private LinearLayout row(final String[] keys){
        LinearLayout r = new LinearLayout(this); r.setOrientation(LinearLayout.HORIZONTAL); r.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
        for (final String k : keys) { Button b=mkKey(shift ? k.toUpperCase() : k); b.setOnClickListener(new View.OnClickListener(){ public void onClick(View v){ commit(shift ? k.toUpperCase() : k); if (shift){ shift=false; buildKeys(); } } }); r.addView(b); }
        return r;
    }

    /**
     * getCurrentInputConnection can return null when no editor is bound, so every caller checks
     * before use.
     */
    private InputConnection ic(){ return getCurrentInputConnection(); }

    /**
     * A haptic failure is swallowed so typing still works. The new cursor position of 1 puts the
     * cursor after the inserted text, and suggestions are refreshed after every commit.
     */
    private void commit(String text){
        if (haptic) { try { root.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP); } catch (Throwable ig){} }
        InputConnection c = ic(); if (c==null) return;
        c.commitText(text, 1); updateSuggestions();
    }
    private void backspace(){
        InputConnection c = ic(); if (c==null) return;
        CharSequence sel = c.getSelectedText(0);
        // With a non-empty selection, committing an empty string replaces it, so one press removes
        // the whole selection; otherwise one character before the cursor is deleted.
        if (sel != null && sel.length()>0) c.commitText("",1); else c.deleteSurroundingText(1,0);
        updateSuggestions();
    }
    private void sendEnter(){
        InputConnection c = ic(); if (c==null) return;
        EditorInfo ei = getCurrentInputEditorInfo();
        // Keeps only the action bits of imeOptions. For example IME_ACTION_SEARCH performs a
        // search, while NONE or UNSPECIFIED falls back to a raw Enter down/up pair, which gives
        // multi-line fields a newline.
        int action = (ei==null)?EditorInfo.IME_ACTION_NONE : (ei.imeOptions & EditorInfo.IME_MASK_ACTION);
        if (action==EditorInfo.IME_ACTION_NONE || action==EditorInfo.IME_ACTION_UNSPECIFIED) {
            c.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
            c.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        } else c.performEditorAction(action);
    }

    /**
     * Returns up to 200 characters before the cursor, or an empty string when there is no
     * connection or the editor returns null, so callers never get null.
     */
    private String textBefore(){ InputConnection c=ic(); if(c==null) return ""; CharSequence b=c.getTextBeforeCursor(200,0); return b!=null?b.toString():""; }

    private void updateSuggestions(){
        if (suggRow==null) return;
        String before = textBefore();
        List<String> sugg;
        // An engine that throws is treated as having no suggestions, so the hint is shown instead.
        try { sugg = engine.suggest(before); } catch (Throwable t) { sugg = new ArrayList<String>(); }

        // The key combines the list, the language and the child count read before redrawing. The
        // first draw of a list stores count 0, so the next call with the same list sees, say, 6
        // children and redraws once more; after that, repeats match and return early.
        String cacheKey = (sugg==null? "null":sugg.toString())+"|"+arabic+"|"+suggRow.getChildCount();
        if (cacheKey.equals(suggCacheKey)) return;
        suggCacheKey = cacheKey;
        suggRow.removeAllViews();

        if (sugg!=null && !sugg.isEmpty()){
            // Shows at most the first three suggestions, each with equal weight.
            for (int i=0;i<sugg.size() && i<3;i++){ final String w=sugg.get(i);
                Button b=new Button(this); b.setText(w); b.setTextSize(15f); b.setTextColor(keyInk()); b.setBackgroundColor(Color.TRANSPARENT); b.setAllCaps(false);
                b.setOnClickListener(new View.OnClickListener(){ public void onClick(View v){ applySuggestion(w); } });
                suggRow.addView(b, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1f));
            }
        } else {
            // Shown only when there are no suggestions, in the active language.
            TextView hint=new TextView(this); hint.setText(arabic?"اكتب وهتلاقي الاقتراحات هنا":"type to see suggestions");
            hint.setTextSize(12f); hint.setTextColor(spInk()); hint.setGravity(Gravity.CENTER_VERTICAL); hint.setPadding(dp(10),0,dp(10),0);
            suggRow.addView(hint, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1f));
        }
        // The translate, settings and fix buttons are added again after the suggestions on every
        // redraw, so they always sit at the right end.
        Button tr=new Button(this); tr.setText("⇄"); tr.setTextSize(16f); tr.setTextColor(spInk()); tr.setBackgroundColor(spBg()); tr.setOnClickListener(new View.OnClickListener(){ public void onClick(View v){ toggleTranslate(); } });
        LinearLayout.LayoutParams trl=new LinearLayout.LayoutParams(dp(40), LinearLayout.LayoutParams.MATCH_PARENT); trl.setMargins(dp(2),dp(2),dp(2),dp(2)); suggRow.addView(tr, trl);
        Button s=new Button(this); s.setText("⚙"); s.setTextSize(15f); s.setTextColor(spInk()); s.setBackgroundColor(spBg()); s.setOnClickListener(new View.OnClickListener(){ public void onClick(View v){ toggleSettings(); } });
        LinearLayout.LayoutParams sl=new LinearLayout.LayoutParams(dp(40), LinearLayout.LayoutParams.MATCH_PARENT); sl.setMargins(dp(2),dp(2),dp(2),dp(2)); suggRow.addView(s, sl);
        Button fix=new Button(this); fix.setText("✨"); fix.setTextSize(15f); fix.setTextColor(Color.WHITE); fix.setBackgroundColor(accent());
        fix.setOnClickListener(new View.OnClickListener(){ public void onClick(View v){ fixSentence(); } });
        LinearLayout.LayoutParams fl=new LinearLayout.LayoutParams(dp(44), LinearLayout.LayoutParams.MATCH_PARENT); fl.setMargins(dp(4),dp(2),dp(2),dp(2)); suggRow.addView(fix, fl);
    }

    private void applySuggestion(String word){
        InputConnection c=ic(); if(c==null) return;
        // offset counts back over characters accepted by Engine.isWordChar and stops one past the
        // word. For "hello wor", if letters are accepted and the space is not, it stops at 4, so
        // wordLen is 3 and "wor" is deleted before the word and a trailing space are committed.
        String before=textBefore(); int offset=1;
        while (offset <= before.length() && Engine.isWordChar(before.charAt(before.length()-offset))) offset++;
        int wordLen = offset-1; if (wordLen>0) c.deleteSurroundingText(wordLen,0);
        // learn is called only for suggestions the user picks, after they are inserted.
        c.commitText(word,1); c.commitText(" ",1); engine.learn(word); updateSuggestions();
    }

    private void fixSentence(){
        InputConnection c=ic(); if(c==null) return;
        // Text that is empty or only whitespace is left alone.
        String before=textBefore(); if (before.trim().isEmpty()) return;
        String corrected;
        // Only element 0 of the engine's result is used; any exception keeps the text unchanged.
        // The glossary is loaded first, so fix keeps the words it knows whole.
        try { Dictionary.load(this); corrected = engine.fix(before)[0]; } catch (Throwable t) { corrected = before; }
        if (corrected==null || corrected.equals(before)) return;
        // Deletes the whole window read by textBefore and commits the corrected text; anything
        // further back than those 200 characters is never touched.
        c.deleteSurroundingText(before.length(),0); c.commitText(corrected,1); updateSuggestions();
    }

    private void toggleClip(){
        // A second tap hides the panel; opening it always rebuilds the bar.
        if (clipPanel.getVisibility()==View.VISIBLE){ clipPanel.setVisibility(View.GONE); return; }
        clipPanel.removeAllViews(); clipPanel.setVisibility(View.VISIBLE);
        LinearLayout bar=new LinearLayout(this); bar.setOrientation(LinearLayout.HORIZONTAL);
        Button paste=mkSpKey(arabic?"الصق من الجهاز":"paste");
        // Pastes the first item of the primary clip through coerceToText and commits it like a
        // typed key. The panel is hidden whether or not anything was pasted.
        paste.setOnClickListener(new View.OnClickListener(){ public void onClick(View v){ ClipboardManager cm=(ClipboardManager)getSystemService(Context.CLIPBOARD_SERVICE); if(cm!=null && cm.hasPrimaryClip()){ ClipData cd=cm.getPrimaryClip(); if(cd!=null && cd.getItemCount()>0){ CharSequence t=cd.getItemAt(0).coerceToText(KibordService.this); if(t!=null) commit(t.toString()); } } clipPanel.setVisibility(View.GONE); } });
        bar.addView(paste, new LinearLayout.LayoutParams(0, dp(42), 1f));
        Button close=mkSpKey("✕"); close.setOnClickListener(new View.OnClickListener(){ public void onClick(View v){ clipPanel.setVisibility(View.GONE); } });
        bar.addView(close, new LinearLayout.LayoutParams(dp(48), dp(42)));
        clipPanel.addView(bar);
    }

    /**
     * Like mkKey but with no layout params, so callers supply full-width params when adding it.
     */
    private Button rowButton(String label){ Button b=new Button(this); b.setText(label); b.setTextSize(14f); b.setTextColor(keyInk()); b.setBackgroundColor(keyBg()); b.setAllCaps(false); b.setPadding(0,0,0,0); return b; }

    private void toggleEmoji(){
        if (emojiPanel.getVisibility()==View.VISIBLE){ emojiPanel.setVisibility(View.GONE); return; }
        // Opening the emoji panel hides the other three panels, so only one panel shows at a time.
        clipPanel.setVisibility(View.GONE); settingsPanel.setVisibility(View.GONE); trPanel.setVisibility(View.GONE);
        emojiPanel.removeAllViews(); emojiPanel.setVisibility(View.VISIBLE);
        String[] rows = {
            "😀 😂 🥰 😍 😎 😉 😘 😊",
            "❤️ 💔 💕 💖 💘 💍 💋 👏",
            "👍 👌 👊 🙏 💪 👎 💅 🤝",
            "🔥 ✨ 🎉 🎊 💫 💙 💚 💛",
            "🌟 🌸 🌺 🌻 🌼 🍀 🌷 🌈",
            "☕ 🍕 🍟 🍽 🍩 🎂 🎁 🍰",
            "✈️ 🚗 🚕 🚙 🏡 🏠 ⚽ 🏆",
            "📱 💻 📷 🎵 🎧 📅 📣 💰",
            "🎁🏻 🎂🏻 🎃🏻 🎄🏻 🎅🏻 🎆🏻 🎇🏻 🎈🏻",
            "🎉🏻 🎊🏻 🎋🏻 🎌🏻 🎍🏻 🎎🏻 🎏🏻 🎐🏻"
        };
        for (String line : rows){
            LinearLayout r=new LinearLayout(this); r.setOrientation(LinearLayout.HORIZONTAL); r.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
            // Splits on single spaces and skips the empty tokens left by doubled spaces. Each
            // token is committed whole, so a sequence of several code points goes in as one unit.
            for (final String em : line.split(" ")) { if (em.length()==0) continue;
                Button b=new Button(this); b.setText(em); b.setTextSize(19f); b.setBackgroundColor(Color.TRANSPARENT); b.setPadding(0,0,0,0); b.setMinWidth(0); b.setMinHeight(0);
                b.setOnClickListener(new View.OnClickListener(){ public void onClick(View v){ commit(em); } });
                r.addView(b, new LinearLayout.LayoutParams(0, dp(40), 1f));
            }
            emojiPanel.addView(r);
        }
        Button close=mkSpKey(arabic?"قفل":"close"); close.setTextSize(13f);
        close.setOnClickListener(new View.OnClickListener(){ public void onClick(View v){ emojiPanel.setVisibility(View.GONE); } });
        emojiPanel.addView(close, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(34)));
    }

    /**
     * Reads up to 300 characters before the cursor and returns an empty string on a missing
     * connection, a null result or any exception.
     */
    private String currentLine(){
        try { InputConnection c = ic(); if (c == null) return "";
              CharSequence b = c.getTextBeforeCursor(300, 0);
              return b != null ? b.toString() : ""; } catch (Throwable t) { return ""; }
    }

    private void toggleTranslate(){
        if (trPanel.getVisibility()==View.VISIBLE){ trPanel.setVisibility(View.GONE); return; }
        // Like toggleEmoji, opening this panel hides the other panels.
        clipPanel.setVisibility(View.GONE); settingsPanel.setVisibility(View.GONE); emojiPanel.setVisibility(View.GONE);
        trPanel.removeAllViews(); trPanel.setVisibility(View.VISIBLE);
        // The direction is fixed when the panel opens, so switching language later does not change
        // a lookup that is already running.
        final boolean toEnglish = arabic;
        final String src = currentLine().trim();
        TextView head = new TextView(this);
        head.setText("ترجمة " + (toEnglish ? "عربي ← إنجليزي" : "إنجليزي ← عربي"));
        head.setTextSize(13f); head.setTextColor(spInk()); head.setPadding(0,0,0,dp(6));
        trPanel.addView(head);
        final TextView out = new TextView(this);
        out.setTextSize(15f); out.setTextColor(keyInk()); out.setPadding(dp(4),dp(4),dp(4),dp(8));
        // With no source text, no lookup runs and this message stays; otherwise it is a
        // placeholder until the background result arrives.
        out.setText(src.length()==0 ? "اكتب كلمة أو جملة الأول" : "بجهّز القاموس…");
        trPanel.addView(out);
        final TextView srcView;
        if (src.length()>0){
            srcView = new TextView(this); srcView.setText(src); srcView.setTextSize(12f);
            srcView.setTextColor(spInk()); srcView.setPadding(dp(4),0,dp(4),dp(6));
            trPanel.addView(srcView);
            // Dictionary loading and lookup run on a new thread so the keyboard stays responsive.
            // Results go back through View.post, because views may only be changed on the main
            // thread. An empty result is treated the same as not found.
            new Thread(new Runnable(){ public void run(){
                String result = null;
                try { Dictionary.load(KibordService.this);
                      result = Dictionary.line(src, toEnglish);
                      if (result != null && result.length() == 0) result = null;
                } catch (final Throwable t) {
                    // On failure, shows the exception's simple class name in the output line.
                    out.post(new Runnable(){ public void run(){
                        out.setText("مشكلة في القاموس: " + t.getClass().getSimpleName()); } });
                    return;
                }
                final String result2 = result;
                out.post(new Runnable(){ public void run(){
                    if (result2 == null){ out.setText("الكلمة دي مش في القاموس"); return; }
                    out.setText(result2);
                    // This runs after toggleTranslate has returned, so the insert button lands
                    // below the close button. Its label uses the arabic value current at that
                    // later moment.
                    Button insert = mkSpKey(arabic ? "حط الترجمة" : "insert");
                    insert.setTextSize(13f);
                    insert.setOnClickListener(new View.OnClickListener(){ public void onClick(View v){
                        commit(result2); trPanel.setVisibility(View.GONE); } });
                    trPanel.addView(insert, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(38)));
                } });
            } }).start();
        }
        // Added right away, so the panel can always be closed even if the lookup never finishes.
        Button close=mkSpKey(arabic?"قفل":"close"); close.setTextSize(13f);
        close.setOnClickListener(new View.OnClickListener(){ public void onClick(View v){ trPanel.setVisibility(View.GONE); } });
        trPanel.addView(close, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(34)));
    }

    private void toggleSettings(){
        if (settingsPanel.getVisibility()==View.VISIBLE){ settingsPanel.setVisibility(View.GONE); return; }
        // Opening settings hides only the clipboard panel before refilling itself.
        clipPanel.setVisibility(View.GONE); settingsPanel.removeAllViews(); settingsPanel.setVisibility(View.VISIBLE);
        TextView title=new TextView(this); title.setText("إعدادات الكيبورد"); title.setTextSize(14f); title.setTextColor(keyInk()); title.setPadding(dp(4),0,dp(4),dp(8));
        settingsPanel.addView(title);
        HorizontalScrollView scroll=new HorizontalScrollView(this); scroll.setHorizontalScrollBarEnabled(false);
        LinearLayout swRow=new LinearLayout(this); swRow.setOrientation(LinearLayout.HORIZONTAL);
        // One swatch per theme, painted in that theme's own key colors; the current theme is shown
        // with its accent color and white text.
        for (int i=0;i<Pal.count(); i++){
            final int idx=i; Button b=new Button(this); b.setText(Pal.name(i)); b.setTextSize(11f); b.setAllCaps(false);
            b.setTextColor(Pal.keyInk(i)); b.setBackgroundColor(Pal.key(i)); b.setPadding(dp(10),0,dp(10),0);
            LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, dp(38));
            lp.setMargins(dp(3),dp(2),dp(3),dp(2)); b.setLayoutParams(lp);
            if (i==themeIdx){ b.setBackgroundColor(Pal.accent(i)); b.setTextColor(Color.WHITE); }
            // Choosing a theme saves it and calls rebuildAll, which recolors the root and settings
            // background and redraws the keys and the suggestion bar.
            b.setOnClickListener(new View.OnClickListener(){ public void onClick(View v){ themeIdx=idx; savePrefs(); rebuildAll(); } });
            swRow.addView(b);
        }
        scroll.addView(swRow); settingsPanel.addView(scroll);
        // Calling toggleSettings twice closes and then reopens the panel, which rebuilds it so the
        // check mark shows the new value.
        Button rb=rowButton((numRow?"✓ ":"")+"صف الأرقام فوق الحروف"); rb.setOnClickListener(new View.OnClickListener(){ public void onClick(View v){ numRow=!numRow; savePrefs(); buildKeys(); toggleSettings(); toggleSettings(); } });
        LinearLayout.LayoutParams rblp=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(42)); rblp.setMargins(0,dp(8),0,0); settingsPanel.addView(rb, rblp);
        Button hb=rowButton((haptic?"✓ ":"")+"اهتزاز خفيف"); hb.setOnClickListener(new View.OnClickListener(){ public void onClick(View v){ haptic=!haptic; savePrefs(); toggleSettings(); toggleSettings(); } });
        LinearLayout.LayoutParams hblp=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(42)); hblp.setMargins(0,dp(6),0,0); settingsPanel.addView(hb, hblp);
        // FLAG_ACTIVITY_NEW_TASK is needed to start an activity from a service context; any
        // failure to launch is ignored.
        Button setup=rowButton("شاشة التفعيل والإعدادات"); setup.setOnClickListener(new View.OnClickListener(){ public void onClick(View v){ try { Intent i=new Intent(KibordService.this, SetupActivity.class); i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK); startActivity(i);} catch(Throwable ignored){} } });
        LinearLayout.LayoutParams slp=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(42)); slp.setMargins(0,dp(6),0,0); settingsPanel.addView(setup, slp);
    }

    /**
     * Writes all three settings in one edit; apply saves them asynchronously and does nothing when
     * prefs is still null.
     */
    private void savePrefs(){ if(prefs!=null) prefs.edit().putInt("themeidx",themeIdx).putBoolean("numrow",numRow).putBoolean("haptic",haptic).apply(); }
    /**
     * Clearing the cache forces the suggestion bar to redraw in the new colors even when the
     * suggestions themselves have not changed.
     */
    private void rebuildAll(){ suggCacheKey=null; if(root!=null) root.setBackgroundColor(bg()); if(settingsPanel!=null) settingsPanel.setBackgroundColor(bg()); buildKeys(); updateSuggestions(); }

    @Override public void onStartInputView(EditorInfo info, boolean restarting){
        super.onStartInputView(info, restarting);
        // Reads the stored theme each time input starts and rebuilds only if it differs from
        // themeIdx; an out-of-range value falls back to 0, the same as in onCreateInputView.
        try { if (prefs != null) { int fresh = prefs.getInt("themeidx", 0); if (fresh < 0 || fresh >= Pal.count()) fresh = 0; if (fresh != themeIdx) { themeIdx = fresh; rebuildAll(); } } } catch (Throwable ignored) {}
        // Refreshes suggestions for the new editor's text even when the theme has not changed.
        updateSuggestions();
    }
}
