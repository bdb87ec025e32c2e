/*
 * Matches text spans against one exact string and describes itself as a query. On an exact match
 * it marks the output glyph state, and a byte kind picks how toString renders. Comparison uses
 * TextUtils.equals, so a null text equals only a null span.
 */
package coroutines;

import android.text.TextUtils;

import glyphs.GlyphInfo;
import glyphs.MatchCallback;

import query.Query;
import query.QueryArguments;

import text.StringBuilders;

public final class ExactTextMatcher implements Query, MatchCallback {
    /**
     * Only kind 0 changes toString; every other value uses the Object default.
     */
    public final byte kind;
    public final String text;

    public ExactTextMatcher(String text, byte kind) {
        this.kind = kind;
        this.text = text;
    }

    @Override
    public final boolean handleMatch(CharSequence inputSequence, int start, int end, GlyphInfo outputState) {
        CharSequence fragment = inputSequence.subSequence(start, end);
        boolean equal = TextUtils.equals(fragment, text);
        if (equal) {
            // Keeps the two low bits, sets bit value 4 and clears the rest. Example: flags 11
            // (binary 1011) becomes 4 | 3 = 7.
            outputState.flags = 4 | (outputState.flags & 3);
            // Returns false after a match and true otherwise.
            return false;
        }
        return true;
    }

    /**
     * The matcher holds no query arguments, so binding leaves the target untouched.
     */
    @Override
    public final void bindTo(QueryArguments to) {
    }

    @Override
    public final String getText() {
        return text;
    }

    @Override
    public final String toString() {
        switch (kind) {
            case 0:
                // Kind 0 renders the text in angle brackets, e.g. "abc" becomes "<abc>".
                return StringBuilders.appendAndBuild(new StringBuilder("<"), text, '>');
            default:
                return super.toString();
        }
    }

    @Override
    public final Object getResult() {
        return this;
    }
}
