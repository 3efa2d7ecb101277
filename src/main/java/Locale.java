/*
 * Loads UI strings for one language from a key=value text resource under /res/lng/ into a
 * Hashtable. The language comes from the device locale at construction and can be changed later by
 * code or by index into supportedLanguages. Each change clears the table and parses the file again
 * with a small character state machine, and get returns the string for a key, or null when the key
 * was not loaded.
 */
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Hashtable;

public class Locale {
    public String[] supportedLanguages = {"en", "de", "el"};
    private String encoding = "UTF-8";
    private String fallbackLanguage;
    Hashtable strings = null;
    public String languageCode = "en";

    /**
     * Uses the language part of the microedition.locale property; if the property is absent or
     * that language's file fails to load, falls back to English in UTF-8.
     */
    public Locale() {
        this.strings = new Hashtable();
        String language = System.getProperty("microedition.locale");
        if (!applySystemLocale(language)) {
            useDefaultLocale();
        }
    }

    /**
     * Returns the position of languageCode in supportedLanguages, or 0 when it is absent, so an
     * unsupported language maps to English.
     */
    public int findLanguageIndex() {
        int idx = 0;
        int idx2 = 0;
        while (true) {
            if (idx2 >= this.supportedLanguages.length) {
                break;
            } else if (!this.supportedLanguages[idx2].equals(this.languageCode)) {
                idx2++;
            } else {
                idx = idx2;
                idx2++;
                break;
            }
        }
        return idx;
    }

    public String get(String key) {
        return (String) this.strings.get(key);
    }

    /**
     * Reads /res/lng/<code>.txt one char at a time. State 0 skips spaces and newlines before a
     * key, 1 reads the key, 2 skips up to '=', 3 skips spaces before the value, 4 reads the value
     * until a newline stores the pair, and 5 stops. A pair is stored only when its newline
     * arrives, so the last line needs one. The table is cleared before the try, so a missing file
     * or bad encoding returns false with no strings.
     */
    public boolean loadStrings() {
        String filePath = new StringBuffer().append("/res/lng/").append(this.languageCode).append(".txt").toString();
        this.strings.clear();
        try {
            InputStream is = getClass().getResourceAsStream(filePath);
            InputStreamReader reader = new InputStreamReader(is, this.encoding);
            StringBuffer keyBuffer = new StringBuffer();
            StringBuffer valueBuffer = new StringBuffer();
            int parserState = 0;
            boolean breakLoop = false;
            while (true) {
                if (!reader.ready() || breakLoop) {
                    break;
                }
                char currentChar = (char) reader.read();
                switch (parserState) {
                    case 0:
                        if (currentChar == ' ' || currentChar == '\n') {
                            if (currentChar == '=') {
                                parserState = 5;
                                break;
                            } else {
                                break;
                            }
                        } else {
                            parserState = 1;
                            keyBuffer.append(currentChar);
                            break;
                        }
                    case 1:
                        if (currentChar == ' ') {
                            parserState = 2;
                            break;
                        } else if (currentChar == '=') {
                            parserState = 3;
                            break;
                        } else if (currentChar == '\n') {
                            // A newline inside a key or before '=' stops the whole parse, not just
                            // that line.
                            parserState = 5;
                            break;
                        } else {
                            keyBuffer.append(currentChar);
                            break;
                        }
                    case 2:
                        if (currentChar == '=') {
                            parserState = 3;
                            break;
                        } else if (currentChar == '\n') {
                            parserState = 5;
                            break;
                        } else {
                            break;
                        }
                    case 3:
                        // This branch has no break, so control falls into case 4 with the same
                        // char: a newline right after '=' stores the key with an empty value, and
                        // a second '=' stops parsing.
                        if (currentChar == '=' || currentChar == '\n') {
                            parserState = 5;
                        } else if (currentChar != ' ') {
                            parserState = 4;
                            valueBuffer.append(currentChar);
                            break;
                        } else {
                            break;
                        }
                    case 4:
                        if (currentChar == '\n') {
                            parserState = 0;
                            this.strings.put(new String(keyBuffer), new String(valueBuffer));
                            keyBuffer.delete(0, keyBuffer.length());
                            valueBuffer.delete(0, valueBuffer.length());
                            break;
                        } else if (currentChar == '=') {
                            // An '=' inside a value also stops parsing, and the value read so far
                            // is not stored.
                            parserState = 5;
                            break;
                        } else {
                            valueBuffer.append(currentChar);
                            break;
                        }
                    // State 5 is entered with the current char already used; the next read sets
                    // breakLoop and the loop ends.
                    case 5:
                        breakLoop = true;
                        break;
                }
            }
            reader.close();
            // True means the resource was read, even when parsing stopped early in state 5.
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public void useDefaultLocale() {
        this.languageCode = "en";
        this.encoding = "UTF-8";
        loadStrings();
    }

    public void setEncoding(String encoding) {
        this.encoding = encoding;
    }

    public boolean applySystemLocale(String systemLocale) {
        if (systemLocale != null) {
            // "fr-FR" gives "fr". A locale without '-' is the language code itself, so "de" alone
            // gives "de".
            int idx = systemLocale.indexOf('-');
            this.languageCode = idx != -1 ? systemLocale.substring(0, idx) : systemLocale;
            return loadStrings();
        }
        return false;
    }

    public boolean setLanguage(String languageCode) {
        if (languageCode != null) {
            this.languageCode = languageCode;
            return loadStrings();
        }
        return false;
    }

    /**
     * An index outside 0 to supportedLanguages.length - 1 throws ArrayIndexOutOfBoundsException.
     */
    public boolean setLanguageByIndex(int index) {
        return setLanguage(this.supportedLanguages[index]);
    }
}
