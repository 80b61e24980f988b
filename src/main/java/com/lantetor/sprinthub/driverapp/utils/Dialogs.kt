/*
 * Builds AlertDialogs for three uses: a confirmation with up to three buttons, a list whose items
 * act as buttons, and a one-line text prompt. The first two configure a builder, create the dialog
 * and return it, showing it only when executeShow is true so callers can show it later. The text
 * prompt inflates a layout holding an EditText and always shows itself at once. It reports through
 * a lambda from the positive button, from the neutral button with a fixed value, or from the Enter
 * key.
 */
package com.lantetor.sprinthub.driverapp.utils

import android.content.Context
import android.content.DialogInterface
import android.view.KeyEvent
import android.view.WindowManager
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import com.lantetor.sprinthub.driverapp.R

class Dialogs {

    companion object {

        const val TAG = "Dialogs"

        fun showConfirmation(
            context: Context,
            title: String,
            message: String,
            cancelable: Boolean = true,
            positiveButton: String,
            negativeButton: String? = null,
            neutralButton: String? = null,
            executeShow: Boolean = true,
            listener: DialogInterface.OnClickListener
        ): AlertDialog {

            val builder = AlertDialog.Builder(context)

            builder.setTitle(title)
            builder.setCancelable(cancelable)
            builder.setMessage(message)
            // One listener serves every button, so callers tell them apart by the which argument
            // (BUTTON_POSITIVE, BUTTON_NEGATIVE or BUTTON_NEUTRAL).
            builder.setPositiveButton(positiveButton, listener)
            if (negativeButton != null) builder.setNegativeButton(negativeButton, listener)
            if (neutralButton != null) builder.setNeutralButton(neutralButton, listener)

            val dialog = builder.create()
            if (executeShow) dialog.show()

            return dialog
        }

        fun showConfirmationCustom(
            context: Context,
            title: String,
            message: String,
            cancelable: Boolean = true,
            buttons: Array<String>,
            executeShow: Boolean = true,
            listener: DialogInterface.OnClickListener
        ): AlertDialog {

            val builder = AlertDialog.Builder(context)

            builder.setTitle(title)
            builder.setCancelable(cancelable)
            // setItems needs a CharSequence array, and which in the listener is the index of the
            // tapped entry, so buttons[which] is the chosen label.
            builder.setItems(buttons.toList().toTypedArray<CharSequence>(), listener)

            val dialog = builder.create()
            if (executeShow) dialog.show()

            return dialog
        }

        fun inputConfirmation(
            context: Context,
            title: String,
            hint: String,
            type: Int? = null,
            value: String? = null,
            cancelable: Boolean = true,
            positiveButton: String,
            negativeButton: String,
            neutralButton: String? = null,
            neutralValue: String? = null,
            inputListener: (String) -> Unit
        ) {

            val view = ViewUtils.inflater(context, R.layout.dialog_inp)

            val editText = view.findViewById<EditText>(R.id.dialogInp)

            editText.hint = hint
            // type is an InputType bit mask; when it is null the layout's own input type is kept.
            if (type != null) editText.inputType = type
            if (value != null) editText.setText(value)

            val builder = AlertDialog.Builder(context)

            builder.setTitle(title)
            builder.setCancelable(cancelable)

            builder.setView(view)

            builder.setPositiveButton(positiveButton) { _, _ ->
                inputListener(editText.text.toString())
            }

            // The empty handler means the negative button only dismisses the dialog and never
            // calls inputListener.
            builder.setNegativeButton(negativeButton) { _, _ -> }

            // The neutral button sends neutralValue, or an empty string when that is null, rather
            // than the typed text.
            if (neutralButton != null) builder.setNeutralButton(neutralButton) { _, _ ->
                inputListener(neutralValue ?: "")
            }

            val dialog = builder.create()

            // This asks for the soft keyboard to be visible as soon as the dialog window appears,
            // so the user can type without first tapping the field.
            dialog.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE)

            editText.requestFocus()

            dialog.show()

            // Pressing Enter submits the current input and closes the dialog
            editText.setOnKeyListener { _, keyCode: Int, event: KeyEvent ->
                if (event.action == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER) {
                    inputListener(editText.text.toString())
                    dialog.dismiss()
                    // This return value tells the framework whether the key was consumed, and it
                    // is true only when the field is empty.
                    return@setOnKeyListener editText.text.toString().isEmpty()
                }
                // All other keys, and the key-up half of Enter, fall through to the EditText's
                // default handling.
                false
            }
        }
    }
}
