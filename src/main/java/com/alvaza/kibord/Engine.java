/*
 * Keeps two word-to-score lexicons, one English and one Arabic, built in the constructor from word
 * lists where earlier position means a higher score, plus one-word bigram maps and static typo
 * tables. suggest finds the partial word through currentWord, then ranks prefix matches, falls
 * back to one-edit neighbours through lev, or hands off to nextWords for prediction. fix runs
 * regex clean-ups and then corrects each token from the typo table, or splits long unknown words
 * with segment. translate greedily matches phrases of up to three tokens through lookup against
 * TR. learn changes the lexicons, so later suggest calls see learned entries.
 */
package com.alvaza.kibord;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

/**
 * Text helpers for Arabic and English: autocomplete, next-word prediction,
 * spell suggestions, autocorrect of typos and glued words, and a translation
 * based on a small phrase table. Words selected by the user can be learned
 * ({@link #learn}).
 */
public class Engine {

    // high -> low frequency (rank order => frequency score)
    static final String EN_WORDS = "the be to of and a in that have I it for not on with he as you do at this but his by from they we say her she or an will my one all would there their what so up out if about who get which go me when make can like time no just him know take people into year your good some could them see other than then now look only come its over think also back after use two how our work first well way even new want because any these give day most us is are was were been has had said did get may should am thanks thank please sorry hello hi hey ok okay yes yeah no not maybe sure great nice cool awesome perfect today tomorrow yesterday morning evening night later soon now here there where when what why how much many more less best better worse help need must can will won't can't don't doesn't didn't isn't aren't I'm you're we're they're he's she's it's that's what's let's gonna wanna gonna send message call email meeting time date place name number phone address home work school city country money price cost pay buy sell order ship arrive leave go come wait ready done finish start stop open close find search copy paste share link photo video file document note list plan idea problem question answer thanks regards best wishes congratulations welcome goodbye see you later talk soon take care";
    /**
     * Read the same way as EN_WORDS: split on whitespace, with score falling by 0.2 per position.
     * A word listed twice keeps its first position in the map but takes the score of its later
     * occurrence, because LinkedHashMap.put on an existing key keeps the order and replaces the
     * value.
     */
    static final String AR_WORDS = "مرحبا أهلا إزيك إزاي أخبارك عامل عاملة وحشتني تعبان مبسوط زعلان مشغول فاضي جاهز خلاص بكرة النهاردة امبارح دلوقتي حالا براحتك ممكن لو سمحت معلش مبروك ربنا يخليك تسلم يا رب إن شاء الله الحمد لله في من على إلى عن مع هذا هذه ذلك تلك الذي التي الذين كان كانت يكون تكون هو هي هم هن أنا أنت أنتم نحن لا نعم ما ماذا لماذا كيف متى أين كم كل بعض غير بين قبل بعد عند حتى أو ثم لكن إذا إن لأن قد لقد هل يا و أو الله السلام عليكم ورحمة بركاته صباح الخير مساء النور شكرا شكرًا عفوا آسف أسف تمام طيب حاضر ماشي خلاص كويس حلو جميل كبير صغير جديد قديم كثير قليل سريع بطيء اليوم غدا أمس الآن بعدين بكرة الصبح الضهر المغرب بالليل دوام شغل بيت مدرسة جامعة شارع مدينة بلد فلوس سعر سوق طلب شغل رسالة اتصال موعد اجتماع وقت تاريخ اسم رقم تليفون عنوان إيميل صورة فيديو ملف ورقة ملاحظة قائمة خطة فكرة سؤال جواب مشكلة حل نتيجة أحب عايز عايزة محتاج محتاجة أقدر تقدر نقدر أعمل تعمل نعمل أروح تروح نروح أجي تيجي نجيب هات خد روح تعال استنى جاهز خلص ابدأ وقف افتح اقفل لاقي دور انسخ الصق ابعت شارك لينك صور فيديو مش زي كمان برضو يعني بس ده دي إيه ليه عشان علشان";

    /**
     * Rows go in both directions, and lookup tells direction from the script of each side, not
     * from the row's place. The first matching row wins, so order matters. For example, "done"
     * translated to Arabic returns "خلاص" from the earlier Arabic-first row, not "خلصت" from the
     * later English-first row.
     */
    public static final String[][] TR = {
        {"صباح الخير","Good morning"},{"مساء الخير","Good evening"},{"السلام عليكم","Peace be upon you"},
        {"كيف حالك","How are you"},{"شكرا جزيلا","Thank you very much"},{"من فضلك","Please"},
        {"لو سمحت","Excuse me"},{"على فكرة","By the way"},{"بكرة","tomorrow"},{"النهاردة","today"},
        {"امبارح","yesterday"},{"دلوقتي","right now"},{"بعدين","later"},{"عايز","I want"},{"محتاج","I need"},
        {"ممكن","can"},{"مش","not"},{"كويس","good"},{"حلو","nice"},{"تمام","okay"},{"خلاص","done"},
        {"ماشي","alright"},{"طيب","okay"},{"بس","but"},{"عشان","because"},{"علشان","because"},
        {"شغل","work"},{"بيت","home"},{"مدرسه","school"},{"مدرسة","school"},{"جامعة","university"},
        {"شارع","street"},{"مدينة","city"},{"بلد","country"},{"فلوس","money"},{"سعر","price"},
        {"سوق","market"},{"موعد","appointment"},{"اجتماع","meeting"},{"وقت","time"},{"تاريخ","date"},
        {"اسم","name"},{"رقم","number"},{"عنوان","address"},{"رسالة","message"},{"صورة","photo"},
        {"فيديو","video"},{"ملف","file"},{"ملاحظة","note"},{"قائمة","list"},{"خطة","plan"},
        {"فكرة","idea"},{"سؤال","question"},{"جواب","answer"},{"مشكلة","problem"},{"حل","solution"},
        {"نتيجة","result"},{"أهلا","welcome"},{"مع السلامة","goodbye"},{"إلى اللقاء","see you"},
        {"تصبح على خير","good night"},{"عندي","I have"},{"عندك","you have"},{"فيه","there is"},
        {"مفيش","there is no"},{"لسه","still"},{"دائما","always"},{"أحيانا","sometimes"},
        {"كمان","also"},{"برضو","also"},{"زي","like"},{"أحسن","better"},{"أسرع","faster"},
        {"كبير","big"},{"صغير","small"},{"جديد","new"},{"قديم","old"},{"كثير","many"},{"قليل","few"},
        {"أنا","I"},{"أنت","you"},{"هو","he"},{"هي","she"},{"نحن","we"},{"هم","they"},{"إحنا","we"},
        {"اليوم","today"},{"غدا","tomorrow"},{"غدًا","tomorrow"},{"أمس","yesterday"},
        {"الصبح","morning"},{"الليل","night"},{"الأسبوع","week"},{"الشهر","month"},{"السنة","year"},
        {"ساعة","hour"},{"دقيقة","minute"},{"واحد","one"},{"اتنين","two"},{"تلاتة","three"},
        {"أربعة","four"},{"خمسة","five"},{"ستة","six"},{"سبعة","seven"},{"تمانية","eight"},
        {"تسعة","nine"},{"عشرة","ten"},{"أحب","I love"},{"أكره","I hate"},{"أظن","I think"},
        {"أعرف","I know"},{"أفهم","I understand"},{"أسأل","I ask"},{"تعال","come"},{"روح","go"},
        {"أروح","I go"},{"نروح","we go"},{"البيت","home"},{"الشغل","work"},{"المدرسه","school"},
        {"استنى","wait"},{"ابعت","send"},{"شارك","share"},{"افتح","open"},{"اقفل","close"},
        {"لاقي","find"},{"دور","search"},{"انسخ","copy"},{"الصق","paste"},{"اشتري","buy"},
        {"بيع","sell"},{"ادفع","pay"},
        {"good morning","صباح الخير"},{"good evening","مساء الخير"},{"how are you","إزيك"},
        {"thank you","شكرا"},{"thank you very much","شكرا جزيلا"},{"please","من فضلك"},
        {"excuse me","لو سمحت"},{"by the way","على فكرة"},{"tomorrow","بكرة"},{"today","النهاردة"},
        {"yesterday","امبارح"},{"right now","دلوقتي"},{"later","بعدين"},{"I want","عايز"},
        {"I need","محتاج"},{"can","ممكن"},{"not","مش"},{"good","كويس"},{"nice","حلو"},
        {"okay","تمام"},{"done","خلصت"},{"but","بس"},{"because","عشان"},{"work","شغل"},
        {"home","بيت"},{"school","مدرسة"},{"university","جامعة"},{"street","شارع"},
        {"city","مدينة"},{"country","بلد"},{"money","فلوس"},{"price","سعر"},{"market","سوق"},
        {"appointment","موعد"},{"meeting","اجتماع"},{"time","وقت"},{"date","تاريخ"},{"name","اسم"},
        {"number","رقم"},{"address","عنوان"},{"message","رسالة"},{"photo","صورة"},{"video","فيديو"},
        {"file","ملف"},{"note","ملاحظة"},{"list","قائمة"},{"plan","خطة"},{"idea","فكرة"},
        {"question","سؤال"},{"answer","جواب"},{"problem","مشكلة"},{"solution","حل"},
        {"result","نتيجة"},{"welcome","أهلا"},{"goodbye","مع السلامة"},{"good night","تصبح على خير"},
        {"I have","عندي"},{"you have","عندك"},{"also","كمان"},{"better","أحسن"},{"faster","أسرع"},
        {"big","كبير"},{"small","صغير"},{"new","جديد"},{"old","قديم"},{"many","كثير"},{"few","قليل"},
        {"I","أنا"},{"you","أنت"},{"he","هو"},{"she","هي"},{"we","إحنا"},{"they","هم"},
        {"week","أسبوع"},{"month","شهر"},{"year","سنة"},{"hour","ساعة"},{"minute","دقيقة"},
        {"I love","أحب"},{"I think","أظن"},{"I know","أعرف"},{"I understand","أفهم"},
        {"come","تعال"},{"go","روح"},{"wait","استنى"},{"send","ابعت"},{"share","شارك"},
        {"open","افتح"},{"close","اقفل"},{"find","لاقي"},{"search","دور"},{"copy","انسخ"},
        {"paste","الصق"},{"buy","اشتري"},{"sell","بيع"},{"pay","ادفع"},
        {"meeting today","اجتماع النهاردة"},{"call me","كلمني"},{"see you later","أشوفك بعدين"},
        {"see you","أشوفك"},{"no problem","مفيش مشكلة"},{"of course","طبعا"},{"I am sorry","أنا آسف"},
        {"sorry","آسف"},{"congratulations","مبروك"},{"happy birthday","كل سنة وأنت طيب"}
    };

    /**
     * Maps a misspelling to its replacement. A value may hold spaces, so one token can expand into
     * several words.
     */
    static final Map<String,String> TYPOS_AR = new HashMap<>();
    /**
     * Keys are lowercase because fix looks them up with the token's lowercased letters. The
     * replacement is inserted as written, so "Teh" becomes "the".
     */
    static final Map<String,String> TYPOS_EN = new HashMap<>();
    static {
        TYPOS_AR.put("انشاء","إن شاء"); TYPOS_AR.put("انشالله","إن شاء الله");
        TYPOS_AR.put("ان شاء الله","إن شاء الله"); TYPOS_AR.put("ازيك","إزيك");
        TYPOS_AR.put("الي","إلى"); TYPOS_AR.put("انا","أنا"); TYPOS_AR.put("انت","أنت");
        TYPOS_AR.put("بقي","بقى"); TYPOS_AR.put("مش عرف","مش عارف");
        TYPOS_EN.put("teh","the"); TYPOS_EN.put("recieve","receive"); TYPOS_EN.put("seperate","separate");
        TYPOS_EN.put("definately","definitely"); TYPOS_EN.put("adress","address");
        TYPOS_EN.put("tomorow","tomorrow"); TYPOS_EN.put("thier","their");
        TYPOS_EN.put("wich","which"); TYPOS_EN.put("becuase","because");
        TYPOS_EN.put("alot","a lot"); TYPOS_EN.put("dont","don't"); TYPOS_EN.put("cant","can't");
    }

    /**
     * Maps a word or learned phrase to its score. Insertion order matters: the one-edit fallback
     * and the top-up in suggest walk entries in this order, not in score order.
     */
    final LinkedHashMap<String,Float> en = new LinkedHashMap<>();
    /**
     * The Arabic counterpart of en, filled and read the same way.
     */
    final LinkedHashMap<String,Float> ar = new LinkedHashMap<>();
    /**
     * Holds one predicted word per previous word; a later put for the same key would replace the
     * earlier one.
     */
    final HashMap<String,String> bigEn = new HashMap<>();
    final HashMap<String,String> bigAr = new HashMap<>();
    /**
     * Insertion-ordered set used as a first-in, first-out record of learned snippets. Eviction
     * removes a snippet from this set only; its lexicon entry and 120 score stay.
     */
    final LinkedHashSet<String> learned = new LinkedHashSet<>();

    /**
     * Only the first char is tested against U+0600–U+06FF, so "5 أنا" counts as not Arabic. Null
     * and empty input return false.
     */
    public static boolean isArabic(String s) {
        return s != null && !s.isEmpty() && s.charAt(0) >= 0x0600 && s.charAt(0) <= 0x06FF;
    }

    /**
     * Score is 100 minus 0.2 per list index. For example, "the" at index 0 gets 100 and "it" at
     * index 10 gets 98.
     */
    public Engine() {
        String[] eW = EN_WORDS.split("\\s+");
        // The length guard skips the empty first element that split returns when a list starts
        // with whitespace.
        for (int i = 0; i < eW.length; i++) if (eW[i].length() > 0) en.put(eW[i], 100f - i * 0.2f);
        String[] aW = AR_WORDS.split("\\s+");
        for (int i = 0; i < aW.length; i++) if (aW[i].length() > 0) ar.put(aW[i], 100f - i * 0.2f);

        // bigrams: prev word -> most likely next word
        String[][] ben = {{"thanks","you"},{"thank","you"},{"how","are"},{"good","morning"},
            {"see","you"},{"i","am"},{"we","are"},{"you","are"},{"let","me"},{"do","you"},
            {"can","you"},{"what","is"},{"that","is"},{"it","is"},{"on","the"},{"in","the"},
            {"for","the"},{"at","the"},{"is","the"}};
        // Keys are lowercase, such as "i". nextWords lowercases the previous word first, so typing
        // "I " still predicts "am".
        for (String[] b : ben) bigEn.put(b[0], b[1]);
        String[][] bar = {{"السلام","عليكم"},{"صباح","الخير"},{"مساء","النور"},{"شكرا","جزيلا"},
            {"إن","شاء"},{"على","خير"},{"ما","شاء"},{"بعد","إذن"},{"لو","سمحت"},{"من","فضلك"},
            {"عايز","أقول"},{"محتاج","أسأل"}};
        // Lowercasing leaves Arabic unchanged, so these keys must match the typed word exactly.
        for (String[] b : bar) bigAr.put(b[0], b[1]);
        // extra vocabulary added at a lower score unless already present
        String[] eExtra = {"world","hello","morning","evening","meeting","tomorrow","today",
            "please","thanks","message","phone","keyboard","send","help","house","home","water",
            "food","work","time","good","great","okay","ready","friend","family","school","money",
            "price","order","place","name","number","question","answer","problem","solution",
            "idea","plan","list","note","photo","video","file","street","city","country","car",
            "bus","train","ticket","hotel","restaurant","coffee","tea"};
        // Extras start at 55 and drop 0.1 per index, and skipped words still use up an index. For
        // example, "keyboard" at index 11 gets 53.9, while "hello" at index 1 keeps its base
        // score.
        for (int i = 0; i < eExtra.length; i++) if (!en.containsKey(eExtra[i])) en.put(eExtra[i], 55f - i * 0.1f);
        String[] aExtra = {"الجو","مزاج","نوم","حال","صاحي","رايح","جاي","حاجة","حاجات","كلام","دنيا"};
        // Same scheme as the English extras but starting at 58; words already in the base list
        // keep their original score.
        for (int i = 0; i < aExtra.length; i++) if (!ar.containsKey(aExtra[i])) ar.put(aExtra[i], 58f - i * 0.1f);
    }

    /** Learn a selected snippet with a high score; only the 400 most recent are remembered. */
    public void learn(String s) {
        // Null input is ignored. After trimming, snippets shorter than three chars are not
        // learned.
        if (s == null) return;
        s = s.trim(); if (s.length() < 3) return;
        if (learned.contains(s)) return;
        // The script of the first char picks the lexicon. A score of 120 ranks above every
        // constructor score (at most 100). If the word already exists, put raises its score but
        // keeps its position.
        learned.add(s);
        (isArabic(s) ? ar : en).put(s, 120f); // boost learned words/phrases
        // The check runs after the add, so the set briefly holds 401 entries before the oldest
        // insertion is dropped.
        if (learned.size() > 400) { learned.remove(learned.iterator().next()); }
    }

    /** current (possibly partial) word being typed before the cursor */
    public String currentWord(String before) {
        // Null yields "", which suggest treats as no partial word.
        if (before == null) return "";
        int i = before.length();
        while (i > 0 && isWordChar(before.charAt(i - 1))) i--;
        return before.substring(i);
    }

    /**
     * Covers the Arabic block, ASCII letters and the apostrophe, so "don't" stays one word. Digits
     * and accented Latin letters do not count.
     */
    static boolean isWordChar(char c) {
        return (c >= 0x0600 && c <= 0x06FF) || (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || c == '\'';
    }

    /** Spell-suggest the partial word; if empty, predict the next word. */
    public List<String> suggest(String before) {
        String word = currentWord(before);
        // A trailing whitespace char switches to prediction from the previous word: "thank you "
        // gives prev "you". If the trimmed text ends in punctuation, prev is empty and control
        // falls through to the empty-word path.
        if (word.isEmpty() && before != null && before.length() > 0
                && Character.isWhitespace(before.charAt(before.length() - 1))) {
            String t = before.trim();
            int i = t.length();
            while (i > 0 && isWordChar(t.charAt(i - 1))) i--;
            String prev = t.substring(i);
            if (!prev.isEmpty()) return nextWords(prev, isArabic(prev));
        }
        // The language comes from the partial word only, so an empty word always means the English
        // lexicon.
        boolean ar = isArabic(word);
        LinkedHashMap<String,Float> lex = ar ? this.ar : en;
        LinkedHashSet<String> out = new LinkedHashSet<>();
        if (!word.isEmpty()) {
            String w = word.toLowerCase(Locale.ROOT);
            // Sorted from high score to low; adding the same 40 to every score leaves that order
            // unchanged. Words that tie keep their lexicon order under one key.
            TreeMap<Float,List<String>> scored = new TreeMap<>(Collections.reverseOrder());
            for (Map.Entry<String,Float> e : lex.entrySet()) {
                // An entry equal to the typed word is skipped, so a complete word never suggests
                // itself.
                if (e.getKey().equals(w)) continue;
                if (e.getKey().startsWith(w) || e.getKey().toLowerCase(Locale.ROOT).startsWith(w)) {
                    List<String> tied = scored.get(e.getValue() + 40f);
                    if (tied == null) scored.put(e.getValue() + 40f, tied = new ArrayList<>());
                    tied.add(e.getKey());
                }
            }
            for (List<String> tied : scored.values()) out.addAll(tied);
            // One-edit fallback, used only when prefix matches gave fewer than three words. Trace
            // for "hel": prefix matches give hello and help; the first one-edit word in insertion
            // order is "he"; the result is [hello, help, he]. "teh" is not matched to "the",
            // because swapping letters costs 2.
            if (out.size() < 3) {
                for (Map.Entry<String,Float> e : lex.entrySet()) {
                    if (out.size() >= 3) break;
                    // The length-difference test is a cheap filter that runs before the full edit
                    // distance.
                    if (e.getKey().equals(w) || Math.abs(e.getKey().length() - w.length()) > 2) continue;
                    if (lev(e.getKey(), w) == 1) out.add(e.getKey());
                }
            }
            if (!out.isEmpty()) {
                List<String> res = new ArrayList<>(out);
                // top up to 3 with words from the lexicon
                for (Map.Entry<String,Float> e : lex.entrySet()) {
                    if (res.size() >= 3) break;
                    if (!res.contains(e.getKey())) res.add(e.getKey());
                }
                return res.subList(0, Math.min(3, res.size()));
            }
            // exact word typed but nothing else: show its likely next words
            if (lex.containsKey(w)) return nextWords(word, ar);
            return new ArrayList<>();
        }
        // Only reached with an empty word, and then ar is always false, so the most frequent
        // English words are shown.
        return nextWords(null, ar);
    }

    /**
     * Returns up to three words: the bigram prediction for prev first, then the highest-scored
     * words.
     */
    List<String> nextWords(String prev, boolean ar) {
        List<String> res = new ArrayList<>();
        if (prev != null) {
            String p = prev.toLowerCase(Locale.ROOT);
            // Tries the lowercased key first, then the word as typed.
            String n = (ar ? bigAr : bigEn).get(p);
            if (n == null) n = (ar ? bigAr : bigEn).get(prev);
            if (n != null) res.add(n);
        }
        // fill remaining slots with most frequent words (skip 1-letter & dup)
        List<Map.Entry<String,Float>> all = new ArrayList<>((ar ? this.ar : en).entrySet());
        all.sort(new Comparator<Map.Entry<String,Float>>() {
            public int compare(Map.Entry<String,Float> a, Map.Entry<String,Float> b) {
                return Float.compare(b.getValue(), a.getValue());
            }
        });
        for (Map.Entry<String,Float> e : all) {
            if (res.size() >= 3) break;
            // Single-char entries such as "a" and "I" are never offered as predictions.
            if (e.getKey().length() <= 1) continue;
            if (res.contains(e.getKey())) continue;
            // prev itself is not suggested again; this comparison is case-sensitive.
            if (e.getKey().equals(prev)) continue;
            res.add(e.getKey());
        }
        return res.subList(0, Math.min(3, res.size()));
    }

    /**
     * Levenshtein distance with two rolling rows, where p is the previous row. For example,
     * lev("helo","hello") is 1 (one insertion).
     */
    static int lev(String a, String b) {
        int n = a.length(), m = b.length();
        int[] p = new int[m + 1], c = new int[m + 1];
        for (int j = 0; j <= m; j++) p[j] = j;
        for (int i = 1; i <= n; i++) {
            c[0] = i;
            for (int j = 1; j <= m; j++) {
                int cost = a.charAt(i - 1) == b.charAt(j - 1) ? 0 : 1;
                c[j] = Math.min(Math.min(p[j] + 1, c[j - 1] + 1), p[j - 1] + cost);
            }
            // Swaps the rows, so after the last pass p holds row n and p[m] is the answer; when a
            // is empty, p[m] is m.
            int[] t = p; p = c; c = t;
        }
        return p[m];
    }

    /**
     * Fix text: normalise spaces and punctuation, replace listed typos, and
     * for every word of 6+ letters that is not a known word (in the lexicon, or in the
     * Dictionary glossary once it is loaded) try to split it
     * into known words. The first element of the returned array is the fixed
     * text; the rest are notes on each replacement, or a single note when
     * only spacing/punctuation changed.
     */
    public String[] fix(String text) {
        List<String> fixes = new ArrayList<>();
        // Null becomes "". The result is later compared with this trimmed text, so trimming alone
        // never produces a note.
        String t = text == null ? "" : text.trim();
        // The regexes run in order: collapse runs of spaces and tabs, remove whitespace before
        // punctuation, add a space after punctuation followed by a non-space ("hi,there" becomes
        // "hi, there") but not between two digits ("3.50", "10:30") or after a dot before a
        // lowercase letter ("file.txt"), and collapse immediately repeated words ("the the end"
        // becomes "the end"). The repeat check is case-sensitive.
        String spaced = t.replaceAll("[ \\t]{2,}", " ").replaceAll("\\s+([,.!?؛:،])", "$1")
                .replaceAll("([،,.!?؛:])(?=[^\\s])(?!(?<=[0-9\\u0660-\\u0669].)[0-9\\u0660-\\u0669])(?!(?<=\\.)[a-z])", "$1 ")
                .replaceAll("(^|\\s)([\\u0600-\\u06FFA-Za-z']{2,})(\\s+\\2)+(?=\\s|$)", "$1$2");
        // Typos of more than one word never match a single token, so they are replaced here.
        for (Map.Entry<String,String> e : TYPOS_AR.entrySet()) {
            String mended = e.getKey().indexOf(' ') < 0 ? spaced : spaced.replaceAll("(?<![\\u0600-\\u06FF])" + e.getKey() + "(?![\\u0600-\\u06FF])", e.getValue());
            if (!mended.equals(spaced)) { fixes.add(e.getKey() + " ← " + e.getValue()); spaced = mended; }
        }
        StringBuilder out = new StringBuilder();
        // Empty text splits to [""]; that token has no letters, so the result is "" with no notes.
        String[] toks = spaced.split("\\s+"), gaps = spaced.split("\\S+");
        for (int ti = 0; ti < toks.length; ti++) {
            String tok = toks[ti];
            // gaps[ti] is the whitespace before toks[ti]. Its line breaks are kept; any other gap
            // becomes one space.
            String gap = ti == 0 ? "" : gaps[ti].indexOf('\n') < 0 ? " " : gaps[ti].replaceAll("[^\\n]", "");
            // Only letters and the apostrophe are kept for lookup, so "teh," is looked up as
            // "teh".
            String core = tok.replaceAll("[^\\u0600-\\u06FFA-Za-z']", "");
            // Tokens with no letters, such as numbers or lone symbols, are copied unchanged.
            if (core.isEmpty()) { out.append(gap); out.append(tok); continue; }
            boolean ar = isArabic(core);
            Map<String,String> typos = ar ? TYPOS_AR : TYPOS_EN;
            LinkedHashMap<String,Float> lex = ar ? this.ar : en;
            String low = core.toLowerCase(Locale.ROOT);
            String repl = null;
            // The typo table wins over splitting. Only unknown words of six or more letters are
            // split; a glossary word such as "together" counts as known once Dictionary is loaded.
            // For example, "goodmorning" splits to "good morning", because "good" is the longest
            // known prefix and "morning" is known.
            if (typos.containsKey(low)) repl = typos.get(low);
            else if (core.length() >= 6 && !lex.containsKey(low) && Dictionary.word(low, ar) == null) {
                List<String> parts = segment(low, lex, typos);
                if (parts != null && parts.size() > 1) {
                    StringBuilder sb = new StringBuilder();
                    for (int j = 0; j < parts.size(); j++) {
                        if (j > 0) sb.append(' ');
                        String pw = parts.get(j);
                        // Each piece is also typo-corrected. For example, "alotof" splits to
                        // [alot, of] and becomes "a lot of".
                        String r2 = typos.get(pw); if (r2 != null) pw = r2;
                        sb.append(pw);
                    }
                    repl = sb.toString();
                }
            }
            out.append(gap);
            if (repl == null) out.append(tok);
            else {
                // Punctuation around the word, as in "teh,", stays around its replacement.
                int a = 0, b = tok.length();
                while (!isWordChar(tok.charAt(a))) a++;
                while (!isWordChar(tok.charAt(b - 1))) b--;
                fixes.add(core + " ← " + repl); out.append(tok, 0, a).append(repl).append(tok, b, tok.length());
            }
        }
        String result = out.toString();
        // The general note is added only when the text changed and no word was replaced.
        if (!result.equals(t) && fixes.isEmpty()) fixes.add("مسافات وعلامات");
        // ret[0] is always the fixed text, so callers can read it even when there are no notes.
        String[] ret = new String[1 + fixes.size()];
        ret[0] = result;
        for (int i = 0; i < fixes.size(); i++) ret[1 + i] = fixes.get(i);
        return ret;
    }

    /** Split a glued word into known dictionary words, longest prefix first, backtracking. */
    static List<String> segment(String s, Map<String,Float> lex, Map<String,String> typos) {
        // The empty remainder is the success case. Pieces are then added to the front as the
        // recursion unwinds, so the returned list is mutable.
        if (s.isEmpty()) return new ArrayList<>();
        // Tries heads from 14 chars down to 2, longest first. Single letters never count as
        // pieces, so "a" cannot absorb a char. On failure it backtracks to a shorter head; null
        // means no full split exists.
        for (int end = Math.min(s.length(), 14); end >= 2; end--) {
            String head = s.substring(0, end);
            if (lex.containsKey(head) || typos.containsKey(head)) {
                List<String> rest = segment(s.substring(end), lex, typos);
                if (rest != null) { rest.add(0, head); return rest; }
            }
        }
        return null;
    }

    /** best-effort translation matching the longest phrase (up to 3 words) in the phrase table */
    public String translate(String src, boolean toEnglish) {
        // Null or blank input returns "" without touching the table.
        if (src == null || src.trim().isEmpty()) return "";
        String[] toks = src.trim().split("\\s+");
        List<String> out = new ArrayList<>();
        int i = 0;
        while (i < toks.length) {
            String hit = null; int len = 1;
            // Tries three tokens, then two, then one. For example, "see you later" matches the
            // three-word row instead of "see you" plus "later". Punctuation stuck to a token stops
            // it matching, since lookup compares whole tokens.
            for (int L = Math.min(3, toks.length - i); L >= 1; L--) {
                StringBuilder seg = new StringBuilder();
                for (int k = 0; k < L; k++) { if (k > 0) seg.append(' '); seg.append(toks[i + k]); }
                String m = lookup(seg.toString(), toEnglish);
                if (m != null) { hit = m; len = L; break; }
            }
            // A token with no match is kept as written, and scanning moves on by one token.
            if (hit != null) { out.add(hit); i += len; }
            else { out.add(toks[i]); i += 1; }
        }
        // The tokens are joined, any space left before punctuation is removed, and repeated spaces
        // collapse.
        return String.join(" ", out).replaceAll("\\s+([,.!?،؟])", "$1").replaceAll("\\s{2,}", " ").trim();
    }

    String lookup(String seg, boolean toEnglish) {
        // Matching ignores case, which affects English only.
        String trimmed = seg.trim();
        for (String[] t : TR) {
            // Each side's script decides which column is the source. Rows whose two sides share a
            // script never match.
            boolean firstAr = isArabic(t[0]), secondAr = isArabic(t[1]);
            if (toEnglish) {
                if (firstAr && !secondAr && t[0].equalsIgnoreCase(trimmed)) return t[1];
                if (secondAr && !firstAr && t[1].equalsIgnoreCase(trimmed)) return t[0];
            } else {
                if (!firstAr && secondAr && t[0].equalsIgnoreCase(trimmed)) return t[1];
                if (firstAr && !secondAr && t[1].equalsIgnoreCase(trimmed)) return t[0];
            }
        }
        // strip the Arabic definite article ال and translate the rest
        if (toEnglish && seg.startsWith("ال") && seg.length() > 3) {
            String rest = lookup(seg.substring(2), true);
            if (rest != null) return "the " + rest;
        }
        return null;
    }
}
