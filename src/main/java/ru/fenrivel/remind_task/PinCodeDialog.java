/*
 * Shows a four-digit PIN keypad dialog that either sets a new PIN or checks an entered one against
 * the PIN kept in shared preferences. The whole layout is built in code in onCreate; the digit and
 * backspace buttons edit whichever field has focus, and the confirm button drives the flow. In
 * create mode the first confirm reveals a repeat field, and a matching repeat saves the PIN; in
 * check mode a match succeeds, and the third mismatch in a row closes the dialog with a warning.
 * The listener receives true on success and false from the close button, and onStart resets the
 * fields each time the dialog is shown.
 */
package ru.fenrivel.remind_task;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputFilter;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridLayout;
import android.widget.LinearLayout;

public class PinCodeDialog extends AlertDialog {
    private final OnPinEnteredListener onPinEnteredListener;
    /**
     * True selects create mode (enter, repeat and save a PIN); false selects check mode against
     * the stored PIN.
     */
    private final boolean bolCreateCod;
    private EditText pinEditText;
    /**
     * Repeat field, created only in create mode, so it stays null in check mode and every use of
     * it checks for null first.
     */
    private EditText pinEditText_Two;
    /**
     * Number of the current wrong attempt in check mode, starting at 1; the confirm handler
     * compares it with 3 to decide when to lock out.
     */
    private int countIncorrectEnter;
    private SharedPreferences sPrefSETTING;

    public PinCodeDialog(Context context, boolean bolCreateCod, OnPinEnteredListener onPinEnteredListener) {
        super(context);
        this.onPinEnteredListener = onPinEnteredListener;
        this.bolCreateCod = bolCreateCod;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set here rather than in onStart, so the count carries over when the same dialog instance
        // is hidden and shown again, for example after the close button.
        countIncorrectEnter = 1;

        // The same preferences file and the key PINPRIVATE are used both to save the PIN in create
        // mode and to read it back in check mode.
        sPrefSETTING = getContext().getSharedPreferences("SONGFILE", Context.MODE_PRIVATE);

        // Создаем разметку
        LinearLayout mainLayout = new LinearLayout(getContext());
        mainLayout.setOrientation(LinearLayout.VERTICAL);
        mainLayout.setGravity(Gravity.CENTER);

        mainLayout.setPadding(20, 20, 20, 20);

        // Создаем EditText для вывода текущего введенного пин-кода
        pinEditText = new EditText(getContext());
        // Numeric password input masks the typed digits.
        pinEditText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);

        // Caps the field at four characters; the filter also applies to the append calls made by
        // the keypad buttons, so a fifth digit press has no effect.
        pinEditText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(4)});
        pinEditText.setGravity(Gravity.CENTER);
        pinEditText.setHint(R.string.enter_cod);
        LinearLayout.LayoutParams pinEditTextParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        pinEditText.setLayoutParams(pinEditTextParams);
        mainLayout.addView(pinEditText);

        //повтор кода
        if (bolCreateCod) {
            pinEditText_Two = new EditText(getContext());
            pinEditText_Two.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
            pinEditText_Two.setFilters(new InputFilter[]{new InputFilter.LengthFilter(4)});
            pinEditText_Two.setGravity(Gravity.CENTER);
            pinEditText_Two.setHint(R.string.repeat_cod);
            LinearLayout.LayoutParams pin_Two_EditTextParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
            );
            pinEditText_Two.setLayoutParams(pin_Two_EditTextParams);
            mainLayout.addView(pinEditText_Two);
            // INVISIBLE rather than GONE keeps the field's space reserved, so the dialog does not
            // change height when the confirm button reveals it.
            pinEditText_Two.setVisibility(View.INVISIBLE);
        }

        // Создаем GridLayout
        GridLayout gridLayout = new GridLayout(getContext());
        // Twelve cells: digits 1 to 9 fill the first three rows in order, and backspace, 0 and
        // confirm fill the fourth row in that order of adding.
        gridLayout.setRowCount(4);
        gridLayout.setColumnCount(3);
        gridLayout.setUseDefaultMargins(true);

        // Создаем кнопки с цифрами от 1 до 9 и добавляем их в GridLayout
        for (int i = 1; i <= 9; i++) {
            Button button = createNumberButton(String.valueOf(i));
            gridLayout.addView(button);
        }

        // Добавляем кнопку "Backspace"
        Button backspaceButton = new Button(getContext());
        backspaceButton.setText("⌫");
        backspaceButton.setBackground(null);
        backspaceButton.setOnClickListener(v -> {
            // Deletes the character just before the cursor in the focused field; for example, text
            // 1234 with the cursor at 2 becomes 134 with the cursor at 1, while a cursor at 0
            // changes nothing.
            if (pinEditText.isFocused()) {
                String text = pinEditText.getText().toString();
                if (!text.isEmpty()) {
                    int selectionStart = pinEditText.getSelectionStart();
                    if (selectionStart > 0) {
                        text = text.substring(0, selectionStart - 1) + text.substring(selectionStart);
                        pinEditText.setText(text);
                        pinEditText.setSelection(selectionStart - 1);
                    }
                }
            }

            // Same deletion for the repeat field, which exists only in create mode.
            if (pinEditText_Two != null && pinEditText_Two.isFocused()) {
                String text = pinEditText_Two.getText().toString();
                if (!text.isEmpty()) {
                    int selectionStart = pinEditText_Two.getSelectionStart();
                    if (selectionStart > 0) {
                        text = text.substring(0, selectionStart - 1) + text.substring(selectionStart);
                        pinEditText_Two.setText(text);
                        pinEditText_Two.setSelection(selectionStart - 1);
                    }
                }
            }
        });
        gridLayout.addView(backspaceButton);

        // Добавляем кнопку "0"
        Button zeroButton = createNumberButton("0");
        gridLayout.addView(zeroButton);

        // Добавляем кнопку подтверждения ввода
        Button keyboardButton = new Button(getContext());
        keyboardButton.setText(R.string.butok);
        keyboardButton.setBackground(null);
        keyboardButton.setOnClickListener(v -> {

            if (pinEditText != null) {
                String enteredCodeOne = pinEditText.getText().toString();

                // Both modes need a full four digits before anything else happens; a shorter entry
                // only shakes the field and keeps the dialog open.
                if (enteredCodeOne.length() < 4) {
                    MYAnimationUtils.shakeEdit(pinEditText);
                } else {
                    if (bolCreateCod) {
                        //создание кода
                        if (pinEditText_Two != null) {
                            //первый код введен - показываем поле повтора
                            if (pinEditText_Two.getVisibility() == View.INVISIBLE) {
                                pinEditText_Two.setVisibility(View.VISIBLE);
                                pinEditText_Two.requestFocus();
                            } else {
                                String enteredCodeTwo = pinEditText_Two.getText().toString();
                                if (enteredCodeTwo.length() < 4) {
                                    MYAnimationUtils.shakeEdit(pinEditText_Two);
                                } else {
                                    //проверяем повтор кода
                                    if (enteredCodeOne.equals(enteredCodeTwo)) {
                                        SharedPreferences.Editor ed = sPrefSETTING.edit();
                                        ed.putString("PINPRIVATE", enteredCodeOne);
                                        ed.apply();

                                        if (onPinEnteredListener != null) {
                                            onPinEnteredListener.onPinEntered(true);
                                        }
                                        dismiss();
                                    } else {
                                        // On a mismatch only the repeat field is cleared, so the
                                        // first PIN is kept and just the repeat is retyped; the
                                        // normal hint and focus come back after 500 ms.
                                        pinEditText_Two.setText("");
                                        pinEditText_Two.setHint(R.string.noverifcod);
                                        pinEditText_Two.setHintTextColor(Color.RED);
                                        MYAnimationUtils.shakeEdit(pinEditText_Two);
                                        //пауза 0,5 сек
                                        new Handler().postDelayed(() -> {
                                            pinEditText_Two.setHint(getContext().getString(R.string.repeat_cod));
                                            pinEditText_Two.requestFocus();
                                        }, 500);
                                    }
                                }
                            }
                        }
                    } else {
                        //проверка пин-кода
                        String mySecretPIN = sPrefSETTING.getString("PINPRIVATE", "");
                        // The typed code is compared as a string with the saved one, so leading
                        // zeros count, as in 0123.
                        if (mySecretPIN.equals(enteredCodeOne)) {
                            if (onPinEnteredListener != null) {
                                onPinEnteredListener.onPinEntered(true);
                            }
                            dismiss();
                        } else {
                            // The wrong entry is cleared and the hint turns red; the delayed task
                            // restores the enter-code hint and focus half a second later.
                            pinEditText.setText("");
                            pinEditText.setHint(R.string.noverifcod);
                            pinEditText.setHintTextColor(Color.RED);
                            MYAnimationUtils.shakeEdit(pinEditText);
                            //пауза 0,5 сек
                            new Handler().postDelayed(() -> {
                                pinEditText.setHint(getContext().getString(R.string.enter_cod));
                                pinEditText.requestFocus();
                            }, 500);
                            // Counter trace: the first wrong entry finds 1 and raises it to 2, the
                            // second finds 2 and raises it to 3, the third finds 3, closes the
                            // dialog and shows the warning; the listener is not called on this
                            // path.
                            if (countIncorrectEnter >= 3) {
                                dismiss();
                                new AlertDialog.Builder(getContext())
                                        .setTitle(R.string.no_kod)
                                        .setIcon(R.drawable.ic_info)
                                        .setMessage(R.string.war_nocorect_cod)
                                        .setPositiveButton(R.string.butok, null)
                                        .show();
                                // Reset so the next time this dialog is shown the user again gets
                                // three tries.
                                countIncorrectEnter = 1;
                            } else {
                                countIncorrectEnter++;
                            }
                        }
                    }
                }
            }
        });
        gridLayout.addView(keyboardButton);

        // Добавляем GridLayout в основной макет
        FrameLayout gridLayoutParent = new FrameLayout(getContext());
        FrameLayout.LayoutParams gridLayoutParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT
        );
        // The grid sits in a frame that centres it, so the keypad keeps its own width while the
        // fields stretch to the full dialog width.
        gridLayoutParams.gravity = Gravity.CENTER;
        gridLayout.setLayoutParams(gridLayoutParams);
        gridLayoutParent.addView(gridLayout);
        mainLayout.addView(gridLayoutParent);

        // кнопка выхода из диалога
        Button closebtn = new Button(getContext());
        closebtn.setText(R.string.clos);
        closebtn.setBackground(null);
        closebtn.setTextColor(Color.RED);
        LinearLayout.LayoutParams closebtnParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        closebtnParams.gravity = Gravity.END;
        closebtnParams.setMarginEnd(10);
        closebtn.setLayoutParams(closebtnParams);
        // Closing reports false, letting the caller tell a cancelled dialog from a saved or
        // matched PIN.
        closebtn.setOnClickListener(v -> {
            if (onPinEnteredListener != null) {
                onPinEnteredListener.onPinEntered(false);
            }
            dismiss();
        });
        mainLayout.addView(closebtn);

        // устанавливаем разметку в кастомный диалог
        setContentView(mainLayout);
    }

    /**
     * Each digit button appends its digit to whichever of the two fields holds focus; if neither
     * does, the press is ignored.
     */
    private Button createNumberButton(final String number) {
        Button button = new Button(getContext());
        button.setText(number);
        button.setOnClickListener(v -> {
            if (pinEditText != null) {
                if (pinEditText.isFocused()) {
                    pinEditText.append(number);
                }
            }
            if (pinEditText_Two != null) {
                if (pinEditText_Two.isFocused()) {
                    pinEditText_Two.append(number);
                }
            }
        });
        return button;
    }

    // Интерфейс для обратного вызова при завершении ввода пин-кода
    public interface OnPinEnteredListener {
        /**
         * Called with true after a PIN is saved or matched and with false from the close button.
         */
        void onPinEntered(boolean success);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Runs on every show, so a reused dialog starts again at step one with an empty, focused
        // first field and the repeat field cleared and hidden.
        if (pinEditText != null) {
            pinEditText.setText("");
            pinEditText.requestFocus();
        }
        if (pinEditText_Two != null) {
            if (pinEditText_Two.getVisibility() == View.VISIBLE) {
                pinEditText_Two.setText("");
                pinEditText_Two.setVisibility(View.INVISIBLE);
            }
        }
    }
}
