/*
 * Shows a one-button info dialog about card-back selection, reusing the generic message layout
 * with its second button hidden and OK dismissing it. The dialog fades in and out, and once its
 * activity exists it gets a fixed size and a transparent window background.
 */
package com.quabetra.freecell.fragments

import android.app.Dialog
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.quabetra.freecell.R
import com.quabetra.freecell.Utils
import com.quabetra.freecell.helper.FontHelper

class CardSelectorInfo : BaseDialogFragment<BaseDialogFragment.NoInterface>() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val v = inflater.inflate(R.layout.dialog_message, container)

        val title = v.findViewById<TextView>(R.id.title)
        title.typeface = FontHelper.getHelveticaNeueBold()
        title.text = getString(R.string.cardback_selector_title)

        val body = v.findViewById<TextView>(R.id.message)
        body.typeface = FontHelper.getHelveticaNeueMedium()
        body.text = getString(R.string.cardback_selector_message)
        body.gravity = Gravity.LEFT

        val ok = v.findViewById<TextView>(R.id.button1)
        ok.typeface = FontHelper.getHelveticaNeueMedium()
        ok.textSize = 18f
        ok.text = getString(R.string.ok)
        // dismissAllowingStateLoss lets a tap close the dialog even after the host's state was
        // saved, where plain dismiss would throw.
        ok.setOnClickListener { dismissAllowingStateLoss() }

        val button2 = v.findViewById<TextView>(R.id.button2)
        // GONE, unlike INVISIBLE, also frees the button's space, so OK is laid out alone.
        button2.visibility = View.GONE

        return v
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dlg = super.onCreateDialog(savedInstanceState)

        // When the window or its attributes are null, the safe calls skip this and the dialog
        // opens without the fade style.
        dlg.window?.attributes?.apply {
            windowAnimations = R.style.FadeDialogAnimation
        }

        return dlg
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // The size set here overrides the one the inflated layout asks for; dialog!! throws if the
        // fragment has no dialog at this point.
        val width = Utils.getDIP(320.0)
        val height = Utils.getDIP(400.0)
        dialog!!.window?.setLayout(width, height)

        // make the content area transparent
        dialog!!.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
    }
}
