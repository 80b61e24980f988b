package com.lantetor.sprinthub.driverapp.views.adapters

import android.content.Context
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.TextView
import androidx.core.widget.doAfterTextChanged
import com.lantetor.sprinthub.driverapp.R
import com.lantetor.sprinthub.driverapp.models.shared.ItemDetailsTotal
import com.lantetor.sprinthub.driverapp.utils.preferences.DebuggingPreferences

/**
 * Rows come from the given layout; each row shows an item name and an editable quantity field, and
 * Enter in the last row runs the enter callback.
 */
class ListQuantitiesAdapter(
    context: Context,
    layoutResource: Int,
    textViewResourceId: Int = 0,
    private val values: List<ItemDetailsTotal>,
    private val enter: () -> Unit
) : ArrayAdapter<ItemDetailsTotal>(context, layoutResource, textViewResourceId, values) {
    private val debuggingPrefs by lazy { DebuggingPreferences.getInstance(context) }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {

        val row = super.getView(position, convertView, parent)
        val name = row.findViewById<TextView>(R.id.itemQtyTxt)
        val result = row.findViewById<EditText>(R.id.itemQtyInp)

        val itemDetailsTotal = values[position]
        name.text = itemDetailsTotal.name
        name.contentDescription = itemDetailsTotal.id.toString()

        // The tag keeps the previous quantity on the field itself, so code reading the row later
        // can get it without the list.
        result.tag = itemDetailsTotal.previousQuantity.toString()
        result.hint = "0"
        // The hint shows the previous quantity only while blind counting is switched on in the
        // debugging settings; otherwise it stays "0".
        if (debuggingPrefs.showBlindCount) {
            result.hint = itemDetailsTotal.previousQuantity.toString()
        }

        // A null quantity clears the field, so a recycled row shows no text from an earlier
        // item. The typed count is kept on the item, so a row scrolled out of view keeps it.
        (result.getTag(R.id.itemQtyInp) as? TextWatcher)?.let { result.removeTextChangedListener(it) }
        itemDetailsTotal.quantity?.let {
            result.setText(it.toString())
        } ?: result.setText("")
        result.setTag(R.id.itemQtyInp, result.doAfterTextChanged { itemDetailsTotal.quantity = it.toString().toLongOrNull() })

        // On Enter in the last row, run the callback; the key is consumed only while the field is empty
        result.setOnKeyListener { v, keyCode, event ->
            if (event.action == KeyEvent.ACTION_DOWN &&
                keyCode == KeyEvent.KEYCODE_ENTER
            ) {
                if (values.lastIndex == position) {
                    enter.invoke()
                }

                // Returning true consumes the key; with text present it passes on, so the field's
                // own Enter handling still runs.
                result.text.toString().isEmpty()
            } else {
                false
            }
        }


        return row
    }
}
