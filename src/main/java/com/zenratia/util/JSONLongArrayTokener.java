/*
 * Reads non-negative integers one at a time from a compact JSON array string such as [12,345]. pos
 * is the cursor shared by the constructor, nextLong and readLiteral. Whitespace, signs and any
 * other unexpected character raise IllegalStateException.
 */
package com.zenratia.util;

/**
 * long 値の一次元JSON配列をパース可能なTokenizer。
 */
public class JSONLongArrayTokener {

    public final String in;
    public int pos = 0;

    public JSONLongArrayTokener(String in) {
        // Input that does not start with '[', including an empty string, puts pos at the end, so
        // the first nextLong returns -1.
        this.in = in;

        // 先頭の [ にポインタを進める
        pos = in.length() > 0 && this.in.charAt(pos) == '[' ? pos + 1 : in.length();
    }

    /**
     * 文字リテラルを返す
     *
     * @return リテラル
     */
    private String readLiteral() {
        // Scans digits from pos. At ',' or ']' it returns the digits and moves pos past the
        // delimiter; with no delimiter it returns the rest of the string.
        final int s = pos;
        for (; pos < in.length(); pos++) {
            char c = in.charAt(pos);
            switch (c) {
                case '0':
                case '1':
                case '2':
                case '3':
                case '4':
                case '5':
                case '6':
                case '7':
                case '8':
                case '9':
                    break;

                case ',':
                case ']':
                    return in.substring(s, pos++);

                default:
                    throw new IllegalStateException(
                            "String has illegal character: pos[" + pos + "][" + in + "]");
            }
        }
        return in.substring(s);
    }

    /**
     * 数値リテラルを long に変換する
     */
    private long readLong(String literal) {
        // More than 19 digits, or a value above Long.MAX_VALUE, makes parseLong throw
        // NumberFormatException.
        return Long.parseLong(literal, 10);
    }

    /**
     * 次の long 値を取得する
     *
     * @return long 値。空になったら -1
     */
    public long nextLong() {
        // Trace of [12,345]: from pos 1 the first call reads 12 and leaves pos at 4. The second
        // reads 345 and leaves pos at 8, past the closing bracket, so the third call returns -1
        // here. Negatives cannot be parsed, so -1 only ever means the end.
        if (pos >= in.length()) {
            return -1;
        }

        final char c = in.charAt(pos);
        switch (c) {
            case '0':
            case '1':
            case '2':
            case '3':
            case '4':
            case '5':
            case '6':
            case '7':
            case '8':
            case '9':
                return readLong(readLiteral());

            // Reached for [] or after a trailing comma such as [1,].
            case ']':
                pos = in.length();
                return -1;

            default:
                throw new IllegalStateException(
                        "String has illegal character: pos[" + pos + "][" + in + "]");
        }
    }

}
