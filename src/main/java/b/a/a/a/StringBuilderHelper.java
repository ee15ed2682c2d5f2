/*
 * Wraps the given string in a new StringBuilder for callers to append to.
 */
package b.a.a.a;

/**
 * StringBuilder を作るだけのヘルパー
 */
public class StringBuilderHelper {

    public static StringBuilder create(String s) {
        return new StringBuilder(s);
    }
}
