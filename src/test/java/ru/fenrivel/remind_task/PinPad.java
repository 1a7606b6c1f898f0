/*
 * Test helper that presses keypad buttons in a dialog by their visible text. It searches the
 * dialog window's view tree depth-first, and type() clicks one key per character, in order.
 */
package ru.fenrivel.remind_task;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

/** Presses the keys of a PinCodeDialog, whose buttons have no ids: they are found by their labels. */
final class PinPad {
    private PinPad() {
    }

    static Button key(Dialog dialog, String label) {
        return find(dialog.getWindow().getDecorView(), label);
    }

    static void type(Dialog dialog, String digits) {
        for (char c : digits.toCharArray()) key(dialog, String.valueOf(c)).performClick();
    }

    /**
     * Pre-order search that returns the first Button in child order whose text equals the label,
     * or null. type() then fails with a NullPointerException on any character that has no key.
     */
    private static Button find(View root, String label) {
        if (root instanceof Button && ((Button) root).getText().toString().equals(label)) return (Button) root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                Button found = find(((ViewGroup) root).getChildAt(i), label);
                if (found != null) return found;
            }
        }
        return null;
    }
}
