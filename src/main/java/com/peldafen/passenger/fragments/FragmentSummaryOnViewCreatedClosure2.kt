/*
 * Opens a dialog for editing the flight number shown on the summary screen. The field starts with
 * the current text of the add_flight_number view, and only the OK button copies the edited text
 * back. Cancel has no listener, so it just closes and leaves the view unchanged.
 */
package com.peldafen.passenger.fragments

import android.content.DialogInterface
import android.text.InputType
import android.view.View
import android.view.WindowManager
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.peldafen.passenger.R
import com.peldafen.passenger.data.Utils
import java.util.Locale
import androidx.core.content.ContextCompat

class FragmentSummaryOnViewCreatedClosure2 (val fragment: FragmentSummary): View.OnClickListener {

    override fun onClick(view: View?) {
        val layout = TextInputLayout(fragment.requireContext())
        val editText = TextInputEditText(fragment.requireContext())//define input field
        editText.setTextColor(ContextCompat.getColor(fragment.requireContext(), R.color.text_app_primary))
        editText.setText(fragment.view!!.findViewById<TextView>(R.id.add_flight_number).text)//add the entered text to the editText
        // Asks the keyboard to capitalise every character; text that arrives another way, such as
        // a paste, keeps its case.
        editText.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS
        layout.hint = Utils.capitaliseString(fragment.getString("flight_number"))//Set Placeholder
        layout.setPadding(Utils.dpToPx(12), Utils.dpToPx(12), Utils.dpToPx(12), Utils.dpToPx(12))
        layout.addView(editText)//add input field to the view
        val alert = AlertDialog.Builder(fragment.requireContext()).setView(layout)
             .setPositiveButton(Utils.capitaliseString((fragment.getString("ok")).lowercase(
                Locale.getDefault())), object : DialogInterface.OnClickListener {
                override fun onClick(dialog: DialogInterface?, which: Int) {
                    // The view is looked up again at click time, so !! throws if the fragment's
                    // view is gone by then, and an empty field writes an empty string.
                    fragment.view!!.findViewById<TextView>(R.id.add_flight_number).text= editText.text.toString() //update the value on field after clicking ok
                }
            })
            .setNegativeButton(Utils.capitaliseString(fragment.getString("cancel")), null).show() //show the alert dialog
        alert.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE) //always show the keyboard
    }
}
