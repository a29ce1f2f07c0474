/*
 * Opens a dialog for editing the note on the summary screen, prefilled from the add_note view.
 * Unlike the flight number dialog, it shows the keyboard on focus, makes the layout focusable and
 * requests focus, and uses a hint that is not capitalised. Only OK writes the text back.
 */
package com.peldafen.passenger.fragments

import android.content.DialogInterface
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

class FragmentSummaryOnViewCreatedClosure3 (val fragment: FragmentSummary): View.OnClickListener {

    override fun onClick(view: View?) {
        val layout = TextInputLayout(fragment.requireContext())
        val editText = TextInputEditText(fragment.requireContext())//define input field
        editText.setTextColor(ContextCompat.getColor(fragment.requireContext(), R.color.text_app_primary))
        editText.setText(fragment.view!!.findViewById<TextView>(R.id.add_note).text)//add the entered text to the editText
        editText.showSoftInputOnFocus = true
        layout.hint = fragment.getString("add_note_placeholder")//Set Placeholder
        layout.setPadding(Utils.dpToPx(12), Utils.dpToPx(12), Utils.dpToPx(12), Utils.dpToPx(12))
        layout.addView(editText)//add input field to the view
        layout.isFocusable = true
        layout.requestFocus()
        //Build the dialog
        val alertDialog = AlertDialog.Builder(fragment.requireContext())
            .setView(layout)
            .setPositiveButton(Utils.capitaliseString((fragment.getString("ok")).lowercase(
                Locale.getDefault())), object : DialogInterface.OnClickListener {
                override fun onClick(dialog: DialogInterface?, which: Int) {
                    // Looked up at click time, so empty input clears the note view, and a missing
                    // fragment view makes !! throw.
                    fragment.view!!.findViewById<TextView>(R.id.add_note).text= editText.text.toString()//update the value on field after clicking ok
                }
            })
            .setNegativeButton(Utils.capitaliseString(fragment.getString("cancel")),null).create()
        alertDialog.show()
        alertDialog.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE)
    }
}
