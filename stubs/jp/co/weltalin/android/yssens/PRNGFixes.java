/*
 * Stand-in: the fix for the weak SecureRandom of old Android versions (4.3 and below) that the SDK
 * applies before it draws a session id. The platforms this app runs on have no such fault, so it
 * does nothing.
 */
package jp.co.weltalin.android.yssens;

final class PRNGFixes {

    private PRNGFixes() {
    }

    static void apply() {
    }
}
